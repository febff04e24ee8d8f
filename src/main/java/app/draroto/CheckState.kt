/*
 * Logs one info line under MP_ANDROID. Guard passes the code first and the channel second, so a
 * call with code Root on TERMINATION logs "TERMINATION: Root".
 */
package app.draroto

import android.util.Log

/** The default callback of both channels: it logs the code and its channel. */
object CheckState {
    fun current(): (status: Any, reason: Any) -> Unit = { status, reason ->
        Log.i("MP_ANDROID", "$reason: $status")
    }
}
