/*
 * Turns a reported ThreatType into a stored ThreatEvent. report logs the threat name, passes the
 * threat to the replaceable listener, and saves an event with a random id and a seconds timestamp
 * through ThreatEventStore. When the threat has a display name, it then runs Guard.runHook on an
 * IO coroutine with CheckRegistry's callback and repeat values.
 */
package app.threat

import android.content.Context
import android.util.Log
import app.guard.Guard
import app.guard.CheckRegistry
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

internal class ThreatEvent {
    var eventId: String? = null
    var name: String? = null
    var data: ThreatData? = null
    var timestamp: Long = 0

    constructor()

    private constructor(name: String, data: ThreatData?) {
        eventId = UUID.randomUUID().toString()
        this.name = name
        this.data = data ?: ThreatData(null)
        // Milliseconds divided by 1000 with integer truncation, so 123456 ms becomes 123 seconds.
        timestamp = Date().time / 1000
    }

    companion object {
        var listener: (threat: ThreatType) -> Unit = {}

        @Synchronized
        private fun save(event: ThreatEvent, context: Context) {
            ThreatEventStore.getInstance(context).insert(event)
        }

        @JvmStatic
        fun report(event: ThreatType, context: Context?) {
            // Without a context nothing happens: no log, no listener call and no save.
            if (context == null) {
                return
            }
            Log.d("MP_ANDROID", event.name)
            listener(event)
            save(ThreatEvent(event.name, event.data), context)
            event.displayName?.let { displayName ->
                CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                    Guard.runHook(displayName, CheckRegistry.callback, CheckRegistry.repeat)
                }
            }
        }
    }
}
