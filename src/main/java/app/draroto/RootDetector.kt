/*
 * The sync uid check and the su-daemon coroutine both hand a Boolean to reportResult, and either
 * may call it. @Synchronized together with the reported flag makes RunningAsRoot reported and
 * tracked at most once per process.
 */
package app.draroto

import android.app.Application
import android.os.Process
import app.guard.HookIds
import app.guard.SystemProps
import app.threat.ThreatEvent
import app.threat.ThreatType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The root signs beside IntegrityCheckReporter's package, file and mount checks: the app's own
 * process running as root (launchChecks) and a running su daemon (launchRootCheck). Either reports
 * RunningAsRoot, once per process.
 */
object RootDetector : SecurityCheckRunner() {
    private var reported = false
    override val tag: String = HookIds.RUNNING_AS_ROOT
    override val syncChecks: List<() -> Any?> = listOf { Process.myUid() == 0 }
    override val asyncChecks: List<suspend () -> Any?> = emptyList()

    fun launchRootCheck(scope: CoroutineScope, appContext: Application): Job = scope.launch {
        val suDaemon = SystemProps.getProperty(SystemProps.SystemProperty.INIT_SVC_SUDEAMON)
        // Only the exact text "running" passes true; any other value passes false and reports
        // nothing.
        reportResult(suDaemon == "running", appContext)
    }

    @Synchronized
    override fun reportResult(result: Any?, appContext: Application) {
        // False, a non-Boolean result, or a second true all return here.
        if (result != true || reported) return
        reported = true
        ThreatEvent.report(ThreatType.RunningAsRoot, appContext)
        ActivityTracker.track(tag, isEnabled())
    }
}
