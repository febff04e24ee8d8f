/*
 * Runs the library as a host would and prints what comes out; its one assertion only requires that
 * at least one event reached JS. start is called twice: the first call comes before any module
 * exists, and the second runs after the module enabled its callbacks, so its events can reach JS.
 */
package example

import android.app.Activity
import app.guard.ProtectionManager
import com.brisario.mobileprotect.test.R
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.jalsania.MobileprotectModule
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.time.Duration

/**
 * The host's part, as an app and a React Native app play it: start the library with the shipped
 * configuration, show one activity, then create the React Native module and enable its callbacks.
 * It prints each threat event reported and each event sent to JS.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun run() {
        val application = RuntimeEnvironment.getApplication()
        ProtectionManager.setThreatListener { name -> println("threat event: $name") }
        ProtectionManager.start(application, R.xml.mobileprotect)

        Robolectric.buildActivity(Activity::class.java).setup()
        // Advances the main looper one second so the activity's posted work runs.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)

        val reactContext = ReactApplicationContext(application)
        var sent = 0
        reactContext.registerJSModule(
            DeviceEventManagerModule.RCTDeviceEventEmitter::class.java,
            object : DeviceEventManagerModule.RCTDeviceEventEmitter {
                override fun emit(eventName: String, data: Any?) {
                    sent++
                    println("sent to JS: $eventName $data")
                }
            },
        )
        val module = MobileprotectModule(reactContext)
        module.enableTerminationCallback()
        module.enableObservabilityCallback()
        ProtectionManager.start(application, R.xml.mobileprotect)

        // About three seconds of wall time in rounds that idle the main looper 50 ms and sleep 50
        // ms, so the asynchronous checks and their callbacks can finish before the count is read.
        val end = System.nanoTime() + Duration.ofSeconds(3).toNanos()
        while (System.nanoTime() < end) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS)
            Thread.sleep(50)
        }
        module.invalidate()
        assertTrue("no event reached JS", sent > 0)
    }
}
