/*
 * Turns on the secure-window flag for an activity when config asks for screen protection and
 * reports which protection state the activity ended up in. Errors are only logged, never rethrown.
 */
package app.bradelio

import android.app.Activity
import android.util.Log
import android.view.WindowManager
import config.MPConfig
import errors.errorDescription
import app.threat.ThreatEvent
import app.threat.ThreatType

object SecureFlagHelper {
  @JvmStatic
  fun applyScreenSecurity(activity: Activity, mpConfig: MPConfig) {
    try {
      val isScreenProtected = mpConfig.isScreenProtectionEnabled(activity)

      val flags = activity.window.attributes.flags

      // A flag already present wins: the config is not consulted in that case.
      if (flags and WindowManager.LayoutParams.FLAG_SECURE != 0) {
        // Looks like we got something claiming screen protection before we could have done it
        ThreatEvent.report(ThreatType.ActivityProtection.ActivityWithAppScreenProtection, activity)
        return
      }

      if (!isScreenProtected) {
        ThreatEvent.report(ThreatType.ActivityProtection.ActivityWithoutAppScreenProtection, activity)
        return
      }

      // Passing FLAG_SECURE as both value and mask turns that one flag on and leaves the other
      // window flags unchanged.
      activity.window.setFlags(
          WindowManager.LayoutParams.FLAG_SECURE,
          WindowManager.LayoutParams.FLAG_SECURE
        )
      ThreatEvent.report(ThreatType.ActivityProtection.ActivityWithAppScreenProtectionByMp, activity)
    } catch (ex: Exception) {
      // Falls back to errorDescription when the exception has no message.
      Log.d("MP_ANDROID", ex.message ?: ex.errorDescription())
    }
  }
}
