/*
 * Starts protection with one of two configurations and waits for what the native library reports
 * back through property reads, events and callbacks. Each test resets shared state first. The
 * reset can take fake system properties, and the property reads then return them. Events arrive
 * asynchronously, so tests wait with awaitEvent or await, or sleep before checking that something
 * did not happen.
 */
package app

import android.content.pm.PackageInfo
import app.TestSupport.app
import app.TestSupport.await
import app.TestSupport.awaitEvent
import app.TestSupport.names
import app.guard.HookIds
import app.guard.ProtectionManager
import app.guard.SystemProps
import app.guard.SystemProps.SystemProperty
import com.brisario.mobileprotect.test.R
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/** The native library's functions, reached as the library's start reaches them. */
@RunWith(RobolectricTestRunner::class)
class NativeTest {
    @Test
    fun systemPropertiesComeFromTheDevicesGetprop() {
        // Only the two listed properties are set, so an unset one reads back as an empty string.
        TestSupport.reset(mapOf("ro.secure" to "1", "ro.build.characteristics" to "emulator,tablet"))
        ProtectionManager.start(app, R.xml.relaxed)
        // getProperty is called inside runBlocking, as a suspending call needs a coroutine.
        runBlocking {
            assertEquals("1", SystemProps.getProperty(SystemProperty.RO_SECURE))
            assertEquals("emulator,tablet", SystemProps.getProperty(SystemProperty.RO_BUILD_CHARACTERISTICS))
            assertEquals("", SystemProps.getProperty(SystemProperty.RO_DEBUGGABLE))
        }
    }

    @Test
    fun anInstalledRootManagerIsFoundInThePackageList() {
        TestSupport.reset()
        val terminated = CopyOnWriteArrayList<Any>()
        // The callback collects each status passed to it; its second argument is ignored.
        ProtectionManager.addPropsCallback({ status, _ -> terminated.add(status) }, repeat = true)
        // Installing the package before start puts it in the package list that the detection
        // scans.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.topjohnwu.magisk" })

        ProtectionManager.start(app, R.xml.mobileprotect)

        // Both the detection and the block event carry the same detection method, and the callback
        // later receives the root-detected ID.
        assertEquals("MagiskFoundInPmList", awaitEvent("ROOT_DETECTED")?.data?.contextMap?.get("detection_method"))
        assertEquals("MagiskFoundInPmList", awaitEvent("ROOT_BLOCKED")?.data?.contextMap?.get("detection_method"))
        assertTrue(await { terminated.contains(HookIds.ROOT_DETECTED) })
    }

    @Test
    fun memoryProtectionReportsItsStartAndWithItsRuleItsEnd() {
        TestSupport.reset()
        ProtectionManager.start(app, R.xml.relaxed)
        // Under the relaxed configuration the end event stays absent even after a short wait.
        awaitEvent("MEMORY_PROTECTION_STARTED")
        Thread.sleep(200)
        assertFalse(names().contains("MEMORY_PROTECTION_ENDED"))

        ProtectionManager.start(app, R.xml.mobileprotect)
        awaitEvent("MEMORY_PROTECTION_ENDED")
        // b() keeps the process's memory out of core dumps.
        val coreLimit = File("/proc/self/limits").readLines().first { it.startsWith("Max core file size") }
        // Splitting the line on whitespace and skipping the four words of the name leaves the soft
        // and hard limits, both expected to be 0.
        assertEquals(listOf("0", "0"), coreLimit.split(Regex("\\s+")).drop(4).take(2))
    }

    @Test
    fun dynamicObfuscationReachesTheNativeCallOnFourKilobytePages() {
        TestSupport.reset()
        ShadowLog.clear()
        ProtectionManager.start(app, R.xml.mobileprotect)
        awaitEvent("MEMORY_PROTECTION_ENDED")
        // The pause gives background work time to log; no message mentioning native and no job
        // error may appear.
        Thread.sleep(200)
        val failures = ShadowLog.getLogs().filter { "native" in it.msg || it.msg == "Error in job" }
        assertEquals(emptyList<ShadowLog.LogItem>(), failures)
        // On other page sizes the native call is skipped, and nothing fails either.
    }
}
