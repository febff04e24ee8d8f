/*
 * Reads two global system settings, USB debugging and developer options, and reports a threat
 * event for each one that is switched on. Both checks run one after the other in a single
 * coroutine on the caller's scope, so the returned Job finishes only after both reads and any
 * reports.
 */
package device.settings

import android.content.Context
import android.provider.Settings
import app.threat.ThreatEvent
import app.threat.ThreatType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Device Settings Checker
 * Detects if USB Debugging (ADB) and Developer Mode are enabled.
 */
object DeviceSettingsChecker {

    fun launchCheck(scope: CoroutineScope, context: Context): Job = scope.launch {
        checkAdbEnabled(context)
        checkDevSettingsEnabled(context)
    }

    private fun checkAdbEnabled(context: Context) {
        // An absent setting defaults to 0, so a missing value or any value other than 1 counts as
        // off.
        val adbEnabled = Settings.Global.getInt(
            context.contentResolver,
            Settings.Global.ADB_ENABLED,
            0
        ) == 1

        if (adbEnabled) {
            ThreatEvent.report(ThreatType.UsbDebuggingOn, context)
        }
    }

    private fun checkDevSettingsEnabled(context: Context) {
        val devEnabled = Settings.Global.getInt(
            context.contentResolver,
            Settings.Global.DEVELOPMENT_SETTINGS_ENABLED,
            0
        ) == 1

        if (devEnabled) {
            ThreatEvent.report(ThreatType.DeveloperOptionsOn, context)
        }
    }
}
