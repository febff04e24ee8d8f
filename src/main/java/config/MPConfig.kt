/*
 * Implemented by HookIds, whose answer depends on the activity's class name.
 */
package config

import android.app.Activity

/** What screen protection reads from the loaded configuration. */
interface MPConfig {
    fun isScreenProtectionEnabled(activity: Activity): Boolean
}
