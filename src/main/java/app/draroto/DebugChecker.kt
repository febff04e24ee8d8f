/*
 * Both sync checks return a ThreatType or null through takeIf, and reportResult reports every
 * ThreatType it gets. Only Debugging.Detected also adds Blocked when the rule is enabled, and only
 * it goes on to the termination channel.
 */
package app.draroto

import android.app.Application
import android.content.pm.ApplicationInfo
import android.os.Debug
import app.guard.HookIds
import app.guard.ProtectionManager
import app.threat.ThreatEvent
import app.threat.ThreatType

/** A debugger attached to the app (Debugging, blocked by its rule) and a debuggable app build. */
object DebugChecker : SecurityCheckRunner() {
    override val tag: String = HookIds.DEBUGGING_ATTEMPT_DETECTED
    override val syncChecks: List<() -> Any?> = listOf(
        { ThreatType.Debugging.Detected.takeIf { Debug.isDebuggerConnected() || Debug.waitingForDebugger() } },
        {
            val flags = ProtectionManager.application.applicationInfo.flags
            ThreatType.DebugEnabledApk.takeIf { flags and ApplicationInfo.FLAG_DEBUGGABLE != 0 }
        },
    )
    override val asyncChecks: List<suspend () -> Any?> = emptyList()

    override fun reportResult(result: Any?, appContext: Application) {
        // A null from a passing check, or any non-ThreatType, reports nothing.
        if (result !is ThreatType) return
        ThreatEvent.report(result, appContext)
        if (result == ThreatType.Debugging.Detected) {
            if (isEnabled()) ThreatEvent.report(ThreatType.Debugging.Blocked, appContext)
            // Called even when the rule is disabled; ActivityTracker then gets false and no
            // termination runs.
            ActivityTracker.track(tag, isEnabled())
        }
    }
}
