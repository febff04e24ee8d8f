/*
 * Launches one coroutine that runs AppInitializer.initialize and then compares the first JCA
 * security provider from before the call with the one after. Each call reports exactly one
 * SecurityProvider event. The returned Job lets the caller wait for that report.
 */
package app.ellenor

import android.app.Application
import app.guard.HookIds
import app.draroto.CheckBase
import app.securityprovider.AppInitializer
import app.threat.ThreatEvent
import app.threat.ThreatType
import java.security.Security
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal object SecurityProviderCheck : CheckBase() {

    override val tag: String = HookIds.SECURITY_PROVIDER

    /**
     * The first provider is read at call time, before the coroutine starts. After initialize, the
     * current first provider is compared by name, info and version. A difference reports
     * UpdatedByMp, a match reports UpToDate.
     */
    internal fun launchSecurityProviderCheck(scope: CoroutineScope, appContext: Application) =
        with(Security.getProviders().firstOrNull()) {
            // The with receiver is evaluated before launch, so a provider inserted between this
            // call and initialize still shows up as a change.
            scope.launch {
                try {
                    AppInitializer.initialize(appContext)
                    // this@with is needed because a plain this inside launch is the
                    // CoroutineScope.
                    val initialProvider = this@with
                    val currentProvider = Security.getProviders().firstOrNull()
                    // one missing and the other present counts as a change
                    val providerChanged = if (initialProvider != null && currentProvider != null) {
                        (initialProvider.name != currentProvider.name
                                || initialProvider.info != currentProvider.info
                                || initialProvider.version != currentProvider.version)
                    } else {
                        // Reached when at least one provider is null. Both null compare equal and
                        // report UpToDate; one null reports UpdatedByMp.
                        initialProvider != currentProvider
                    }
                    // E.g. the same name and info with version 1.0 before and 1.1 after counts as
                    // changed.
                    if (providerChanged)
                        ThreatEvent.report(
                            ThreatType.SecurityProvider.SecurityProviderUpdatedByMp,
                            appContext
                        )
                    else
                        ThreatEvent.report(
                            ThreatType.SecurityProvider.SecurityProviderUpToDate,
                            appContext
                        )
                } catch (e: Exception) {
                    // Any Exception from initialize or from the provider reads ends here as
                    // Outdated instead of failing the coroutine.
                    ThreatEvent.report(
                        ThreatType.SecurityProvider.SecurityProviderOutdated,
                        appContext
                    )
                }
            }
        }

}
