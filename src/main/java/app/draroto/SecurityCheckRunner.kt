package app.draroto

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async

abstract class SecurityCheckRunner : CheckBase() {
    /** Synchronous checks — run inside async(), result mapped on completion */
    abstract val syncChecks: List<() -> Any?>
    /** Suspend checks — called directly inside async() */
    abstract val asyncChecks: List<suspend () -> Any?>

    /**
     * All checks start at once on scope. Each result is reported from its own completion handler,
     * in finishing order. The returned list keeps sync checks before suspend ones.
     */
    open fun launchChecks(scope: CoroutineScope, appContext: Application): List<Job> {
        val deferreds = buildList {
            syncChecks.forEach { check -> add(scope.async { check() }) }
            asyncChecks.forEach { check -> add(scope.async { check() }) }
        }
        deferreds.forEach { deferred ->
            // A check that failed or was cancelled has no result to report.
            deferred.invokeOnCompletion { cause -> if (cause == null) reportResult(deferred.getCompleted(), appContext) }
        }
        return deferreds
    }

    abstract fun reportResult(result: Any?, appContext: Application)
}
