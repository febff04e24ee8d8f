/*
 * Resets the library's process-wide state before each test and offers polling helpers for results
 * that arrive on other threads. reset routes every reported ThreatType into events, clears
 * detector and props-cache fields by reflection, cancels running checks and rewrites the file
 * named by GETPROP_FILE.
 */
package app

import android.app.Application
import android.os.Looper
import app.draroto.RootDetector
import app.draroto.TamperDetector
import app.draroto.VirtualizationProtection
import app.draroto.CheckState
import app.guard.CheckRegistry
import app.guard.ProtectionManager
import app.guard.SystemProps
import app.threat.ThreatEvent
import app.threat.ThreatType
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The library keeps its state in objects that live as long as the test JVM, as they live as long as
 * an app's process: each test starts from the defaults again.
 */
internal object TestSupport {
    val events = CopyOnWriteArrayList<ThreatType>()
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun reset(props: Map<String, String> = emptyMap()) {
        events.clear()
        ThreatEvent.listener = { events.add(it) }
        for (check in listOf(TamperDetector, RootDetector, VirtualizationProtection)) {
            // Private fields are reached by name, so renaming one in the library breaks reset at
            // runtime, not at compile time.
            setField(check, "reported", false)
        }
        setField(SystemProps, "propsCache", null)
        CheckRegistry.add(CheckState.current())
        CheckRegistry.setRepeat(true)
        ProtectionManager.cancelChecks()
        // Written as getprop lines, one per entry: mapOf("a" to "b") gives [a]: [b]. GETPROP_FILE
        // must be set, or File(null) throws.
        File(System.getenv("GETPROP_FILE")).writeText(props.entries.joinToString("\n") { "[${it.key}]: [${it.value}]" })
    }

    private fun setField(owner: Any, name: String, value: Any?) {
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(owner, value)
    }

    fun names(): List<String> = events.map { it.name }

    /** Waits up to five seconds for the condition, running the main looper meanwhile. */
    fun await(condition: () -> Boolean): Boolean {
        // Each round idles the main looper 20 ms and sleeps 20 ms; the condition gets one last
        // check at the deadline.
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end) {
            if (condition()) return true
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
        return condition()
    }

    fun awaitEvent(name: String): ThreatType? {
        await { names().contains(name) }
        return events.firstOrNull { it.name == name }
    }
}
