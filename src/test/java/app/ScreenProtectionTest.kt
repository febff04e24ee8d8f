/*
 * Runs activities through their lifecycle with Robolectric after protection starts, then reads
 * their window flags and the recorded events. Protection applies its window changes after a delay,
 * so tests idle the main looper for one second before checking; show does this right after setup.
 * Screen-recording callbacks are kept per activity under weak keys. The clipboard tests copy text
 * and wait for the cleaner to report.
 */
package app

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.view.WindowManager
import app.TestSupport.app
import app.TestSupport.await
import app.TestSupport.awaitEvent
import app.TestSupport.names
import app.bradelio.ScreenProtector
import app.draroto.ActivityTracker
import app.ellenor.ClipboardCleaner
import app.guard.ProtectionManager
import com.brisario.mobileprotect.test.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Screen and clipboard protection on activities driven through their lifecycle. */
@RunWith(RobolectricTestRunner::class)
class ScreenProtectionTest {
    class PinActivity : Activity()

    class PlainActivity : Activity()

    /**
     * Sets FLAG_SECURE itself in onCreate, before protection looks at the window.
     */
    class SecureActivity : Activity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    @Before
    fun setUp() = TestSupport.reset()

    /**
     * setup runs the activity through resume, and the one-second idle lets delayed protection work
     * run before the caller reads the window.
     */
    private fun <T : Activity> show(cls: Class<T>): ActivityController<T> {
        val controller = Robolectric.buildActivity(cls).setup()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        return controller
    }

    /**
     * True when FLAG_SECURE is set among the window's flags.
     */
    private fun secure(activity: Activity) =
        activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0

    @Test
    fun aProtectedActivityGetsFlagSecureAndTapJackingProtectionAfterOneSecond() {
        ProtectionManager.start(app, R.xml.relaxed)
        val controller = Robolectric.buildActivity(PinActivity::class.java).setup()
        // Right after setup the flag is not yet set; it appears only once the looper has been
        // idled for one second.
        assertFalse(secure(controller.get()))

        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertTrue(secure(controller.get()))
        assertTrue(controller.get().window.decorView.filterTouchesWhenObscured)
        assertEquals(
            listOf("VIEW_PRESENTED", "ACTIVITY_WITH_APP_SCREEN_PROTECTION_ADDED_BY_MP", "ACTIVITY_WITH_TAP_JACKING_PROTECTION_ADDED_BY_MP"),
            names().filter { it.startsWith("VIEW") || it.startsWith("ACTIVITY") },
        )
        // The VIEW_PRESENTED event names the activity by its fully qualified class name.
        assertEquals(PinActivity::class.java.name, TestSupport.events.first { it.name == "VIEW_PRESENTED" }.data?.contextMap?.get("view_name"))
    }

    @Test
    fun anUnprotectedActivityIsReportedWithoutProtection() {
        ProtectionManager.start(app, R.xml.relaxed)
        val activity = show(PlainActivity::class.java).get()
        assertFalse(secure(activity))
        // Nothing is added to a plain activity, and both missing protections are reported.
        assertTrue(names().contains("ACTIVITY_WITHOUT_APP_SCREEN_PROTECTION"))
        assertTrue(names().contains("ACTIVITY_WITHOUT_TAP_JACKING_PROTECTION"))
    }

    @Test
    fun anActivityThatSecuredItselfIsReportedAndLeftAsItIs() {
        ProtectionManager.start(app, R.xml.relaxed)
        val activity = show(SecureActivity::class.java).get()
        assertTrue(secure(activity))
        // A window the activity secured itself counts as protected, and protection adds nothing of
        // its own.
        assertTrue(names().contains("ACTIVITY_WITH_APP_SCREEN_PROTECTION"))
        assertFalse(names().contains("ACTIVITY_WITH_APP_SCREEN_PROTECTION_ADDED_BY_MP"))
    }

    @Test
    fun screenRecordingIsReportedAsTheFlagAndTheConfigurationSay() {
        ProtectionManager.start(app, R.xml.relaxed)
        val plain = show(PlainActivity::class.java)
        val secureItself = show(SecureActivity::class.java)
        val pin = show(PinActivity::class.java)
        // record finds the activity's entry by weak key and passes it the visible-recording state.
        val callbacks = ScreenProtector.getRecordingCallbacks()
        fun record(activity: Activity) = callbacks.entries.first { it.key.get() === activity }.value
            .accept(WindowManager.SCREEN_RECORDING_STATE_VISIBLE)

        record(plain.get())
        record(secureItself.get())
        record(pin.get())
        // The plain activity is reported as recorded, the self-secured one as blocked by the OS,
        // and the protected one as blocked by protection.
        assertEquals(
            listOf("APP_SCREEN_RECORDED", "APP_SCREEN_RECORDING_BLOCKED_BY_OS", "APP_SCREEN_RECORDING_BLOCKED_BY_MP"),
            names().filter { it.startsWith("APP_SCREEN") },
        )

        // Stopping the activity removes its callback entry.
        plain.pause().stop()
        assertFalse(callbacks.keys.any { it.get() === plain.get() })
    }

    @Test
    fun theResumedActivityReachesTheTracker() {
        ProtectionManager.start(app, R.xml.relaxed)
        val activity = show(PlainActivity::class.java).get()
        // After show, the tracker's resumed activity is the very instance created.
        assertTrue(ActivityTracker.registry().resumedActivity() === activity)
    }

    private fun copy(text: String) {
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        clipboard.setPrimaryClip(ClipData.newPlainText("copied", text))
    }

    @Test
    fun copiedTextIsClearedAfterTheGivenDelayWhenTheRuleIsOn() {
        ProtectionManager.start(app, R.xml.mobileprotect)
        // Starts monitoring with a 200 ms delay; after a copy, the expiration is reported and the
        // clipboard ends up empty.
        ClipboardCleaner(app, ProtectionManager.config).startMonitoring(200)
        copy("4111 1111 1111 1111")
        assertNotNull(awaitEvent("MOBILE_PROTECT_ADDED_EXPIRATION"))
        assertFalse(app.getSystemService(ClipboardManager::class.java)!!.hasPrimaryClip())
    }

    @Test
    fun withTheRuleOffAPasteHasNoExpirationAndABlankClipStartsNothing() {
        ProtectionManager.start(app, R.xml.relaxed)
        // Blank text starts nothing, so after 700 ms no event has appeared.
        copy("   ")
        Thread.sleep(700)
        assertFalse(names().contains("PASTE_WITHOUT_EXPIRATION"))
        // Non-blank text triggers the report, and with the rule off the clip stays on the
        // clipboard.
        copy("secret")
        assertNotNull(awaitEvent("PASTE_WITHOUT_EXPIRATION"))
        assertTrue(app.getSystemService(ClipboardManager::class.java)!!.hasPrimaryClip())
    }
}
