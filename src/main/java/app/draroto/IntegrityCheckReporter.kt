/*
 * Reports root detection by running IntegrityChecks.detectThreat as its only async check through
 * SecurityCheckRunner. Each non-null result produces a detected event, a blocked event when
 * isEnabled() is true, and a tracking call.
 */
package app.draroto

import android.app.Application
import app.guard.HookIds
import app.threat.ThreatEvent
import app.threat.ThreatType
import com.brisario.mobileprotect.statuschecks.IntegrityChecks

object IntegrityCheckReporter : SecurityCheckRunner() {
    override val tag: String = HookIds.ROOT_DETECTED
    override val syncChecks: List<() -> Any?> = emptyList()
    override val asyncChecks: List<suspend () -> Any?> = listOf(IntegrityChecks::detectThreat)

    override fun reportResult(result: Any?, appContext: Application) {
        // The cast requires every check result to be an IntegrityChecks.CheckResult or null.
        reportIntegrityResult(result as IntegrityChecks.CheckResult?, appContext)
    }

    internal fun reportIntegrityResult(result: IntegrityChecks.CheckResult?, appContext: Application) {
        if (result == null) return
        // detection_method is always present, while additional_info is added only when detail is
        // non-null.
        val metadata = mutableMapOf("detection_method" to result.name).apply {
            result.detail?.let { put("additional_info", it) }
        }.toMap()
        ThreatEvent.report(ThreatType.Root.RootDetected(metadata), appContext)
        if (isEnabled()) ThreatEvent.report(ThreatType.Root.RootBlocked(metadata), appContext)
        // Tracking runs for every non-null result and records whether blocking was enabled.
        ActivityTracker.track(tag, isEnabled())
    }
}
