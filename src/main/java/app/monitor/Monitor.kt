/*
 * Pairs the monitor settings with a volatile running flag. resume sets the flag from
 * config.enabled, so a disabled configuration keeps it false, while stop clears it either way.
 */
package app.monitor

import android.app.Application

/** The monitor settings of the configuration. */
data class MonitorConfig(val enabled: Boolean)

/** The library's monitor: stopped or running; it runs only when its configuration enables it. */
class Monitor(val application: Application, private val config: MonitorConfig) {
    @Volatile
    var isRunning = false
        private set

    fun stop() {
        isRunning = false
    }

    fun resume() {
        isRunning = config.enabled
    }
}
