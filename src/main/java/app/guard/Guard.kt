/*
 * Decides per call whether a callback may run, using one spent set that both channels share and
 * that is locked on itself.
 */
package app.guard

import java.util.Collections
import java.util.WeakHashMap

/** Runs a channel's callback with a code; a callback without repeat runs once only. */
object Guard {
    const val OBSERVATION = "OBSERVATION"
    const val TERMINATION = "TERMINATION"

    private val spent = Collections.newSetFromMap(WeakHashMap<Any, Boolean>())

    fun runHook(
        code: String,
        callback: (status: Any, reason: Any) -> Unit,
        repeat: Boolean,
        channel: String = OBSERVATION,
    ) {
        // The set is keyed by callback instance with weak keys. add returns false once that
        // callback is present, so without repeat its second call returns early; with repeat the
        // set is never touched.
        if (!repeat && !synchronized(spent) { spent.add(callback) }) return
        callback(code, channel)
    }
}
