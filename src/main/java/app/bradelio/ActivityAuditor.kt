/*
 * Reads the window's FLAG_SECURE bit once per call. A window without it is only reported; a secure
 * one has its decor view drop touches while another window obscures it, and is then reported as
 * protected.
 */
package app.bradelio

import android.app.Activity
import android.view.WindowManager
import app.threat.ThreatEvent
import app.threat.ThreatType
import config.MPConfig

/**
 * Tap-jacking protection: a secure window (FLAG_SECURE, set by the app or by screen protection)
 * gets its touches filtered while another window obscures it; any other window is reported
 * without that protection.
 */
internal object ActivityAuditor {
    fun audit(activity: Activity, mpConfig: MPConfig) {
        // Infix and binds tighter than !=, so this tests only the FLAG_SECURE bit of the flags
        // word.
        val secure = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0
        if (!secure) {
            ThreatEvent.report(ThreatType.ActivityProtection.ActivityWithoutTapJackingProtection, activity)
            return
        }
        activity.window.decorView.filterTouchesWhenObscured = true
        ThreatEvent.report(ThreatType.ActivityProtection.ActivityWithTapJackingProtectionByMp, activity)
    }
}
