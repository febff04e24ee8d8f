/*
 * Polls the active network every five seconds until it carries a VPN transport, then reports the
 * detection, adds a block report when the check is enabled, records the outcome in ActivityTracker
 * and stops. Without the ACCESS_NETWORK_STATE permission no polling starts and an already
 * completed job is returned, so callers can join or cancel either result the same way.
 */
package app.draroto

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.core.content.ContextCompat
import app.guard.HookIds
import app.threat.ThreatEvent
import app.threat.ThreatType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Отслеживает подключение через VPN-транспорт.
 */
object NetworkWatcher : CheckBase() {

    override val tag = HookIds.VPN

    fun awaitNetwork(scope: CoroutineScope, appContext: Application): Job {
        return if (ContextCompat.checkSelfPermission(
                appContext,
                Manifest.permission.ACCESS_NETWORK_STATE,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // При отсутствии разрешения сразу возвращаем завершённую задачу
            SupervisorJob().apply { complete() }
        } else {
            scope.launch {
                while (true) {
                    // Any exception from the service lookup counts as no VPN, and so does a null
                    // active network or capabilities, so the loop keeps polling instead of
                    // failing.
                    val hasVpn = runCatching {
                        val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                        val caps = cm.getNetworkCapabilities(cm.activeNetwork)
                        caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
                    }.getOrDefault(false)

                    if (hasVpn) {
                        ThreatEvent.report(ThreatType.Vpn.VpnDetected, appContext)
                        // VpnDetected is always sent first; VpnBlocked follows only when the check
                        // is enabled.
                        if (isEnabled()) {
                            ThreatEvent.report(ThreatType.Vpn.VpnBlocked, appContext)
                        }
                        ActivityTracker.track(tag, isEnabled())
                        // Leaving the loop ends the coroutine, so each call reports at most once.
                        break
                    }
                    // The delay is a suspension point, so cancelling the scope stops the polling
                    // here.
                    delay(5000)
                }
            }
        }
    }
}
