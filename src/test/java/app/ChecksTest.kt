/*
 * Robolectric tests that start protection under chosen configurations, system properties, packages
 * and settings. Each test waits through TestSupport for named events and checks which hook ids
 * reached the terminated list. Checks report asynchronously, so each absence is asserted only
 * after waiting for a later event or sleeping.
 */
package app

import android.Manifest
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import app.TestSupport.app
import app.TestSupport.await
import app.TestSupport.awaitEvent
import app.TestSupport.names
import app.draroto.IntegrityCheckReporter
import app.draroto.NetworkWatcher
import app.guard.HookIds
import app.guard.ProtectionManager
import app.securityprovider.AppInitializer
import com.brisario.mobileprotect.test.R
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.io.FileInputStream
import java.security.Provider
import java.security.Security
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The environment checks that the start launches, each seen through the events it reports. */
@RunWith(RobolectricTestRunner::class)
class ChecksTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Copy-on-write because the callback adds from check threads while the test thread reads.
     */
    private val terminated = CopyOnWriteArrayList<Any>()

    /**
     * Order matters: reset with the test's properties first, then register the recording callback
     * with repeat = true, then start. This way the launched checks see this test's state and no
     * status is dropped.
     */
    private fun start(config: Int, props: Map<String, String> = emptyMap()) {
        TestSupport.reset(props)
        ProtectionManager.addPropsCallback({ status, _ -> terminated.add(status) }, repeat = true)
        ProtectionManager.start(app, config)
    }

    private fun install(packageName: String, apk: File? = null) {
        // sourceDir points at the given APK, or stays null when none is given.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = ApplicationInfo().apply { this.packageName = packageName; sourceDir = apk?.path }
        })
    }

    /**
     * Writes one zip entry per pair into a fresh temporary file, e.g. apk("classes.dex" to "x")
     * gives a single-entry archive.
     */
    private fun apk(vararg entries: Pair<String, String>): File = folder.newFile().also { file ->
        ZipOutputStream(file.outputStream()).use { zip ->
            for ((name, text) in entries) {
                zip.putNextEntry(ZipEntry(name))
                zip.write(text.toByteArray())
            }
        }
    }

    @Test
    fun tamperingInThreadNamesIsBlockedOncePerProcessAndSelinuxOffIsReported() {
        // A daemon thread named gmain runs through the start, and tampering is expected to be
        // detected. Being a daemon, it never keeps the JVM running.
        val fridaLoop = Thread { runCatching { Thread.sleep(3000) } }.apply { name = "gmain"; isDaemon = true; start() }
        start(R.xml.mobileprotect, mapOf("ro.build.selinux" to "0"))
        assertNotNull(awaitEvent("TAMPERING_ATTEMPT_DETECTED"))
        assertNotNull(awaitEvent("TAMPERING_ATTEMPT_BLOCKED"))
        assertNotNull(awaitEvent("SELINUX_DISABLED"))
        assertTrue(await { terminated.contains(HookIds.TAMPERING_ATTEMPT_DETECTED) })

        // A second start in the same process must not report tampering again. Waiting for the
        // provider event and then 300 ms gives the checks time in which they would have reported
        // it.
        TestSupport.events.clear()
        ProtectionManager.start(app, R.xml.mobileprotect)
        awaitEvent("SECURITY_PROVIDER_UP_TO_DATE")
        Thread.sleep(300)
        assertFalse(names().contains("TAMPERING_ATTEMPT_DETECTED"))
        // Interrupting ends the sleep, so the thread exits at once.
        fridaLoop.interrupt()
    }

    @Test
    fun checksOfACancelledScopeReportNothingAndRaiseNothing() {
        TestSupport.reset()
        val raised = CopyOnWriteArrayList<Throwable>()
        // The handler collects any uncaught failure, so an exception from a check of the cancelled
        // scope would appear in raised.
        val scope = CoroutineScope(Dispatchers.Default + SupervisorJob() + CoroutineExceptionHandler { _, e -> raised.add(e) })
        // Launching in a cancelled scope creates cancelled jobs whose bodies never run, so joinAll
        // returns at once.
        scope.cancel()
        runBlocking { IntegrityCheckReporter.launchChecks(scope, app).joinAll() }
        Thread.sleep(100)
        assertEquals(emptyList<Throwable>(), raised)
        assertTrue(TestSupport.events.isEmpty())
    }

    @Test
    fun aRunningSuDaemonMeansRunningAsRoot() {
        start(R.xml.relaxed, mapOf("init.svc.su_daemon" to "running"))
        assertNotNull(awaitEvent("RUNNING_AS_ROOT"))
        // The relaxed configuration is expected to report running as root without sending its id
        // to termination.
        assertFalse(terminated.contains(HookIds.RUNNING_AS_ROOT))
    }

    @Test
    fun aDebuggableAppIsReported() {
        // FLAG_DEBUGGABLE alone should give DEBUG_ENABLED_APK; with no debugger attached, no
        // Debugging event is expected.
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        start(R.xml.mobileprotect)
        assertNotNull(awaitEvent("DEBUG_ENABLED_APK"))
        assertFalse(names().contains("DEBUGGING_ATTEMPT_DETECTED"))
    }

    @Test
    fun filesInAVirtualizationAppsDataDirectoryGiveItAway() {
        val guestFile = File(folder.root, "data/data/io.va.exposed/virtual/data/user/0/app/files/state")
        guestFile.parentFile.mkdirs()
        guestFile.writeText("guest")
        // The stream keeps the guest file open through start and every assertion.
        FileInputStream(guestFile).use {
            start(R.xml.mobileprotect)
            val detected = awaitEvent("VIRTUALIZATION_APP_DETECTED")
            assertEquals("VirtualXposed", detected?.data?.contextMap?.get("virtualization_app"))
            assertNotNull(awaitEvent("VIRTUALIZATION_APP_BLOCKED"))
            assertTrue(await { terminated.contains(HookIds.VIRTUALIZATION_APP_DETECTED) })
        }
    }

    @Test
    fun hackToolsAreFoundByPackageOrByKeywordInTheirApk() {
        // The first APK holds no keyword and the second holds one in a layout; the detected event
        // is expected to name the tool that keyword belongs to.
        install("com.instagram.android", apk("classes.dex" to "nothing to see"))
        install("com.spotify.music", apk("res/layout/main.xml" to "<a href=\"https://wyflac.com\"/>"))
        start(R.xml.mobileprotect)
        assertEquals("Wyflac", awaitEvent("CHEATING_ATTEMPT_DETECTED")?.data?.contextMap?.get("cheat_engine"))
        assertTrue(await { terminated.contains(HookIds.HACK_TOOL_SCANNER) })

        // Installed without an APK, so it is found by package name alone; the tools_allowed
        // configuration reports it but must not block it.
        install("com.lulu.lulubox")
        start(R.xml.tools_allowed)
        assertEquals("LuluBox", awaitEvent("CHEATING_ATTEMPT_DETECTED")?.data?.contextMap?.get("cheat_engine"))
        Thread.sleep(200)
        assertFalse(names().contains("CHEATING_ATTEMPT_BLOCKED"))
    }

    @Test
    fun anAppBundlingTheLibraryIsNotScanned() {
        // An APK that bundles the library's own native file is skipped, even though its
        // classes.dex holds a keyword.
        install("com.spotify.music", apk("lib/arm64-v8a/libMobileProtect.so" to "", "classes.dex" to "wyflac.com"))
        start(R.xml.mobileprotect)
        awaitEvent("SECURITY_PROVIDER_UP_TO_DATE")
        Thread.sleep(300)
        assertFalse(names().contains("CHEATING_ATTEMPT_DETECTED"))
    }

    @Test
    fun aMockLocationReportsTheInstalledSpoofers() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        install("com.lexa.fakegps")
        val lm = app.getSystemService(LocationManager::class.java)!!
        // The detection here needs a mock last-known location, together with the permission and an
        // installed spoofer package.
        shadowOf(lm).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, Location("gps").apply { isMock = true })
        start(R.xml.mobileprotect)
        assertEquals("com.lexa.fakegps", awaitEvent("GPS_SPOOFER_DETECTED")?.data?.contextMap?.get("spoofer_apps"))
        assertNotNull(awaitEvent("GPS_SPOOFER_BLOCKED"))
    }

    @Test
    fun aVpnOnTheActiveNetworkIsReportedAndWithoutPermissionNothingWaits() {
        // Without ACCESS_NETWORK_STATE the returned job is already complete, so nothing waits for
        // a network.
        assertTrue(NetworkWatcher.awaitNetwork(CoroutineScope(Dispatchers.Default), app).isCompleted)

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val vpn = ShadowNetworkCapabilities.newInstance()
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, vpn)
        start(R.xml.mobileprotect)
        assertNotNull(awaitEvent("VPN_DETECTED"))
        assertFalse(names().contains("VPN_BLOCKED"))
    }

    @Test
    fun aDebuggableBuildMeansAnUnlockedBootloaderAndGenericBuildValuesAnEmulator() {
        // The test expects ro.debuggable set to 1 to mean an unlocked bootloader, and this generic
        // fingerprint to mean an emulator; both are reported but not blocked.
        ShadowBuild.setFingerprint("generic/sdk_gphone64_arm64/emu64a:15/AE3A.240806.005/1:userdebug/dev-keys")
        start(R.xml.mobileprotect, mapOf("ro.debuggable" to "1"))
        assertNotNull(awaitEvent("UNLOCKED_BOOTLOADER_DETECTED"))
        assertNotNull(awaitEvent("EMULATOR_DETECTED"))
        assertFalse(names().contains("EMULATOR_BLOCKED"))
    }

    @Test
    fun usbDebuggingAndDeveloperOptionsAreReported() {
        Settings.Global.putInt(app.contentResolver, Settings.Global.ADB_ENABLED, 1)
        Settings.Global.putInt(app.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1)
        start(R.xml.mobileprotect)
        assertNotNull(awaitEvent("USB_DEBUGGING_ON"))
        assertNotNull(awaitEvent("DEVELOPER_OPTIONS_ON"))
    }

    @Test
    fun theSecurityProviderIsUpdatedByTheLibraryOrOutdatedWhenTheInstallerFails() {
        val provider = object : Provider("MpTestProvider", "1.0", "a provider the installer puts first") {}
        // AppInitializer is set to put this provider first on the next initialize, so the first
        // provider changes.
        AppInitializer.updateOnNextInitialize(provider)
        start(R.xml.mobileprotect)
        assertNotNull(awaitEvent("SECURITY_PROVIDER_UPDATED_BY_MP"))
        // Removed so the next start begins from the earlier first provider.
        Security.removeProvider(provider.name)

        // The next initialize throws, which the check reports as outdated.
        AppInitializer.failOnNextInitialize(IllegalStateException("no installer"))
        start(R.xml.mobileprotect)
        assertNotNull(awaitEvent("SECURITY_PROVIDER_OUTDATED"))
    }
}
