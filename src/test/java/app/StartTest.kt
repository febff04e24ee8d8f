/*
 * Robolectric tests that drive ProtectionManager and MobileprotectModule through public calls and
 * check the results: the loaded configuration, stored event rows, a new activity's window flags,
 * log lines, and the values given to callbacks and to the JS emitter. Each test begins with
 * TestSupport.reset. Checks report asynchronously, so tests poll with await or awaitEvent, then
 * sleep a little before asserting that a count did not grow.
 */
package app

import android.app.Activity
import android.view.WindowManager
import app.TestSupport.app
import app.TestSupport.await
import app.TestSupport.awaitEvent
import app.TestSupport.names
import app.guard.HookIds
import app.guard.InitConfig
import app.guard.ProtectionManager
import app.threat.ThreatEventStore
import com.brisario.mobileprotect.test.R
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.jalsania.MobileprotectModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before
    fun setUp() = TestSupport.reset()

    @Test
    fun startLoadsTheConfigurationRunsTheChecksAndStoresTheirEvents() {
        ProtectionManager.start(app, R.xml.mobileprotect)

        // The flag is asserted with no waiting, so start sets it before returning.
        assertTrue(ProtectionManager.isInitialized)
        // The optional anti-fraud module is tried; it is absent here, and the start goes on.
        assertTrue(ShadowLog.getLogsForTag("MP_ANDROID").any { it.msg == "Antifraud not initialized" })
        // Comparing with true makes a missing rule (null) fail too, not only a disabled one.
        assertEquals(true, ProtectionManager.config.rules[HookIds.CLIPBOARD]?.isEnabled)
        assertNotNull(awaitEvent("SECURITY_PROVIDER_UP_TO_DATE"))
        val db = ThreatEventStore.getInstance(app).readableDatabase
        db.rawQuery("SELECT data, timestamp FROM ${ThreatEventStore.TABLE} WHERE name = ?", arrayOf("SECURITY_PROVIDER_UP_TO_DATE")).use {
            assertTrue(it.moveToFirst())
            // The event carries no details, so its stored data is an empty JSON object.
            assertEquals("{}", it.getString(0))
            assertTrue(it.getLong(1) > 0)
        }
    }

    @Test
    fun aCheckThatFailsLeavesScreenProtectionInstalled() {
        // The listener throws on security-provider events; start and its screen protection must
        // survive that.
        ProtectionManager.setThreatListener { if (it.startsWith("SECURITY_PROVIDER")) error("the host's listener failed") }
        ProtectionManager.start(app, R.xml.mobileprotect)

        // The activity is created after start, and the looper is advanced one second so posted
        // work runs before the flags are read.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
    }

    @Test
    fun aBadStartKeepsTheEarlierConfiguration() {
        ProtectionManager.start(app, R.xml.mobileprotect)
        val loaded = ProtectionManager.config

        // An id naming no resource, then a resource that is no configuration: both starts must
        // fail and log, keeping the same config object.
        ProtectionManager.start(app, -1)
        ProtectionManager.start(app, R.xml.not_a_configuration)

        assertTrue(ProtectionManager.config === loaded)
        assertTrue(ShadowLog.getLogsForTag("MP_ANDROID").any { it.msg.startsWith("Error initializing") })
    }

    @Test
    fun anInvalidSeedIsRefused() {
        ProtectionManager.start(app, R.xml.mobileprotect)
        val loaded = ProtectionManager.config
        // Seed -2 is refused, so even a valid configuration (relaxed) must not replace the loaded
        // one.
        ProtectionManager.initWithConfig(app, InitConfig(R.xml.relaxed, seed = -2))
        assertTrue(ProtectionManager.config === loaded)
    }

    @Test
    fun observabilityCallbackGetsEachEventsHookIdUntilRefreshed() {
        val codes = CopyOnWriteArrayList<String>()
        ProtectionManager.setObservabilityCallback { codes.add(it) }
        ProtectionManager.start(app, R.xml.mobileprotect)
        // The callback gets hook ids, not event names: SECURITY_PROVIDER_UP_TO_DATE arrives as
        // SecurityProviderUpToDate.
        assertTrue(await { codes.contains("SecurityProviderUpToDate") && codes.contains(HookIds.ROOT_DETECTED) })

        // After refreshChecks the callback must get nothing: a new start runs to its first event,
        // and 200 ms more pass before the count is compared.
        ProtectionManager.refreshChecks()
        val seen = codes.size
        ProtectionManager.start(app, R.xml.mobileprotect)
        awaitEvent("SECURITY_PROVIDER_UP_TO_DATE")
        Thread.sleep(200)
        assertEquals(seen, codes.size)
    }

    @Test
    fun observabilityCallbackWithoutRepeatRunsOnce() {
        val codes = CopyOnWriteArrayList<Any>()
        // With repeat = false only one status may arrive, even after more than two events have
        // been reported.
        ProtectionManager.addCallback({ status, _ -> codes.add(status) }, repeat = false)
        ProtectionManager.start(app, R.xml.mobileprotect)
        await { names().size > 2 }
        Thread.sleep(200)
        assertEquals(1, codes.size)
    }

    @Test
    fun terminationCallbackGetsTheIdOfACheckThatBlocks() {
        val codes = CopyOnWriteArrayList<Any>()
        ProtectionManager.addPropsCallback({ status, _ -> codes.add(status) }, repeat = true)
        // The relaxed configuration blocks nothing: no check terminates.
        ProtectionManager.start(app, R.xml.relaxed)
        // ROOT_DETECTED is reported under the relaxed configuration too; waiting for it shows the
        // checks ran without reaching the termination callback.
        awaitEvent("ROOT_DETECTED")
        Thread.sleep(200)
        assertTrue(codes.isEmpty())

        // Under mobileprotect.xml the same check blocks, so its id reaches the callback registered
        // above.
        ProtectionManager.start(app, R.xml.mobileprotect)
        assertTrue(await { codes.contains(HookIds.ROOT_DETECTED) })

        // Without repeat, only the first check that blocks gets through.
        val once = CopyOnWriteArrayList<String>()
        ProtectionManager.setTerminationCallback { once.add(it) }
        ProtectionManager.start(app, R.xml.mobileprotect)
        assertTrue(await { once.isNotEmpty() })
        Thread.sleep(300)
        assertEquals(1, once.size)
    }

    @Test
    fun aSessionIdIsReportedOnTheNextStart() {
        ProtectionManager.start(app, R.xml.mobileprotect)
        assertFalse(names().contains("USER_IDENTIFIER_SET"))
        // The id set here is reported only by the next start, as USER_IDENTIFIER_SET.
        ProtectionManager.getSessionStore().setSessionId("user-42")
        ProtectionManager.start(app, R.xml.mobileprotect)
        assertTrue(names().contains("USER_IDENTIFIER_SET"))
        // reset leaves the session store alone, so the id is emptied again before later tests run.
        ProtectionManager.getSessionStore().setSessionId("")
    }

    @Test
    fun monitorIsStoppedByStartAndResumedOnRequest() {
        ProtectionManager.start(app, R.xml.mobileprotect)
        // monitor is private with no getter, so reflection reads it by name; renaming the field
        // breaks this test.
        val monitor = ProtectionManager::class.java.getDeclaredField("monitor").apply { isAccessible = true }
        val current = monitor.get(ProtectionManager) as app.monitor.Monitor
        assertFalse(current.isRunning)
        ProtectionManager.resumeMonitor()
        assertTrue(current.isRunning)
    }

    @Test
    fun reactNativeModuleStartsTheLibraryAndSendsCallbacksToJs() {
        val sent = CopyOnWriteArrayList<Pair<String, Any?>>()
        val reactContext = ReactApplicationContext(app)
        reactContext.registerJSModule(
            DeviceEventManagerModule.RCTDeviceEventEmitter::class.java,
            object : DeviceEventManagerModule.RCTDeviceEventEmitter {
                override fun emit(eventName: String, data: Any?) { sent.add(eventName to data) }
            },
        )
        val module = MobileprotectModule(reactContext)
        module.enableTerminationCallback()
        module.enableObservabilityCallback()
        ProtectionManager.start(app, R.xml.mobileprotect)

        assertTrue(await { sent.any { it.first == "TerminationEvents" } })
        assertTrue(await { sent.contains("ObservabilityEvents" to "SecurityProviderUpToDate") })
        module.disableObservabilityCallback()
        module.disableTerminationCallback()
        module.onHostDestroy()
    }

    @Test
    fun reactNativeModuleWithoutTheConfigurationLogsAndStaysUsable() {
        // A context whose package name differs from the app's, so the lookup of mobileprotect.xml
        // fails, as the log check below expects.
        val elsewhere = object : android.content.ContextWrapper(app) {
            override fun getPackageName() = "com.example.without.configuration"
        }
        val module = MobileprotectModule(ReactApplicationContext(elsewhere))
        // The missing configuration is logged, not thrown: the constructor returns and the module
        // still answers getName and its callback calls.
        assertTrue(ShadowLog.getLogsForTag("MobileProtect").any { it.msg.startsWith("mobileprotect.xml not found") })
        assertEquals("MobileProtect", module.getName())
        module.enableObservabilityCallback()
        module.invalidate()
    }
}
