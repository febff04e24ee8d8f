/*
 * Decides whether the process runs on an emulator by reading build properties and checking for two
 * app data folders. On an emulator it reports detection, adds a blocked report when the inherited
 * enabled switch is on, and records the tag and that switch with the activity tracker. On a device
 * judged real it does nothing.
 */
package device.settings

import android.app.Application
import android.os.Build
import app.guard.HookIds
import app.threat.ThreatEvent
import app.threat.ThreatType
import app.draroto.ActivityTracker
import app.draroto.CheckBase
import java.io.File

/**
 * Emulator environment detector.
 */
object EmulatorDetector : CheckBase() {

    override val tag: String
        get() = HookIds.EMULATOR_DETECTED

    @JvmStatic
    fun initialize(hostApplication: Application) {
        if (!isEmulator()) return
        ThreatEvent.report(ThreatType.Emulator.EmulatorDetected, hostApplication)
        if (isEnabled())
            ThreatEvent.report(ThreatType.Emulator.EmulatorBlocked, hostApplication)
        ActivityTracker.track(tag, isEnabled())
    }

    private fun isEmulator(): Boolean {
        // The tests run in order and stop at the first match. Each is a plain prefix or substring
        // test on a Build field, so any device whose values contain these strings also counts as
        // an emulator.
        if (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) return true
        val fingerprint = Build.FINGERPRINT
        if (fingerprint.startsWith("generic") || fingerprint.startsWith("unknown")) return true
        if (Build.PRODUCT.contains("emulator") || Build.MODEL.contains("Emulator")) return true
        if (Build.PRODUCT.contains("simulator")) return true
        if (Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Android SDK built for x86")) return true
        if (Build.PRODUCT.contains("sdk_google") || Build.PRODUCT.contains("google_sdk") || Build.PRODUCT.contains("sdk") || Build.PRODUCT.contains("sdk_x86") || Build.PRODUCT.contains("sdk_gphone64_arm64")) return true
        if (Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu")) return true
        if (Build.MANUFACTURER.contains("Genymotion")) return true
        if (Build.HARDWARE.contains("vbox86") || Build.PRODUCT.contains("vbox86p")) return true
        // These tests lowercase the field first, so they ignore case. The earlier tests are
        // case-sensitive.
        if (Build.MODEL.lowercase().contains("droid4x")) return true
        if (Build.BOARD.lowercase().contains("nox") || Build.BOOTLOADER.lowercase().contains("nox") ||
            Build.HARDWARE.lowercase().contains("nox") || Build.PRODUCT.lowercase().contains("nox") ||
            Build.SERIAL.lowercase().contains("nox")) return true
        // The final tests are a "google" brand with an "unknown" manufacturer, or either of two
        // data folders existing on primary shared storage.
        return (Build.BRAND.contains("google") && Build.MANUFACTURER.contains("unknown")) ||
            File("/storage/emulated/0/Android/data/com.bluestacks.settings").exists() ||
            File("/storage/emulated/0/Android/data/com.bluestacks.home").exists()
    }
}
