/*
 * Reports each presented activity as a ViewPresented event. Its context map holds the activity's
 * class name and the configuration's screen-protection answer as the text "true" or "false".
 */
package app.bradelio

import android.app.Activity
import app.threat.ThreatEvent
import app.threat.ThreatType
import config.MPConfig

/** Reports each activity that is presented, with whether the configuration protects its screen. */
internal object ActivityScanner {
    fun scan(activity: Activity, mpConfig: MPConfig) {
        val context = mapOf(
            "view_name" to activity.javaClass.name,
            "screen_protection" to mpConfig.isScreenProtectionEnabled(activity).toString(),
        )
        ThreatEvent.report(ThreatType.ViewPresented(context), activity)
    }
}
