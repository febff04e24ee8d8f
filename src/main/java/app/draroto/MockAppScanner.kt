/*
 * Checks whether the device's last known location is mocked, and only then matches installed
 * packages against a fixed list of location-spoofing apps. The scan runs in a coroutine on the
 * caller's scope. It reports a detected event with the matched package names, and when isEnabled()
 * is true it also reports a blocked event and tracks it.
 */
package app.draroto

import android.content.Context
import app.guard.HookIds
import app.threat.ThreatEvent
import app.threat.ThreatType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

object MockAppScanner : CheckBase() {
    override val tag: String = HookIds.GPS_SPOOFER

    /**
     * The Job is returned so the caller can cancel or join it. Each early return ends the job
     * without reporting anything.
     */
    fun launchScan(scope: CoroutineScope, context: Context): Job {
        return scope.launch {
            if (!LocationHelper.hasLocationPermission(context)) return@launch
            val lastLocation = LocationHelper.getLastLocation(context) ?: return@launch
            // with(LocationHelper) brings the isMockLocation extension into scope.
            if (!with(LocationHelper) { lastLocation.isMockLocation(context) }) return@launch

            // On Android 11 and later this list only holds packages visible to this app.
            val installedApps = context.packageManager.getInstalledPackages(0).map { it.packageName }
            val knownMockApps = MockLocationApp.getPackageNames()
            // The filter keeps install order, so installed [x, com.lexa.fakegps] yields
            // [com.lexa.fakegps]. An empty list is still reported.
            val installedMockApps = installedApps.filter { knownMockApps.contains(it) }
            ThreatEvent.report(ThreatType.GpsSpoofer.GpsSpooferDetected(installedMockApps), context)

            if (isEnabled()) {
                ThreatEvent.report(ThreatType.GpsSpoofer.GpsSpooferBlocked(installedMockApps), context)
                // Here tracking happens only when enabled, so isEnabled() is always true at this
                // call.
                ActivityTracker.track(tag, isEnabled())
            }
        }
    }

    /**
     * Only the package names are used, and they are exposed through getPackageNames.
     */
    enum class MockLocationApp(private val packageName: String) {
        FAKE_GPS_LOCATION("com.lexa.fakegps"),
        FAKE_GPS("com.blogspot.newapphorizons.fakegps"),
        FAKE_GPS_LOCATION_SPOOFER("com.hopefactory2021.fakegpslocation"),
        FAKE_GPS_LOCATION_LOCAEDIT("com.mobile.fakelocation"),
        LOCATION_CHANGER_FAKE_GPS_MOCK("fake.gps.location.emulator"),
        FAKE_GPS_MOCK_LOCATION("top.tinysoft.fakegps"),
        FAKE_GPS_LOCATION_PROFESSIONAL("com.just4funtools.fakegpslocationprofessional"),
        FLASH_GO_FAKE_GPS_LOCATION("fakegps.fakelocation.mocklocation.gpsfaker"),
        FAKE_GPS_JOYSTICK_AND_ROUTES_GO("com.incorporateapps.fakegps_route"),
        FAKE_GPS_LOCATION_SPOOFER_JIB("com.incorporateapps.fakegps.fre"),
        GPS_EMULATOR("com.rosteam.gpsemulator"),
        FAKE_GPS_JOYSTICK_AND_ROUTE_EVEZZON("com.evezzon.fakegps"),
        LOCATION_CHANGER_FAKE_GPS("com.locationchanger"),
        ANY_GO_GPS_EMUALTOR("com.luckydog.anygoapp"),
        LOCKITO_GPS_ITINERARY_FAKER("fr.dvilleneuve.lockito"),
        DS_FAKE_GPS_LOCATION("com.discipleskies.mock_location_spoofer"),
        FAKE_GPS_LOCATION_CHANGER("com.fakegpslocation.spoofer"),
        FAKE_GPS_JOYSTICK_AND_ROUTE("com.fakegps.fakelocation"),
        FAKE_GPS_JOYSTICK_POGOSKILL("com.pogoskill.fakegps"),
        IANYGO_JOYSTICK_FINGER_TRAVEL("com.tenorshare.ianygo.fakegps");

        companion object {
            /**
             * The list is built once, in declaration order, and shared by every scan.
             */
            private val packageNames: List<String> = entries.map { it.packageName }

            fun getPackageNames(): List<String> {
                return packageNames
            }
        }
    }
}
