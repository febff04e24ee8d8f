/*
 * Plain mutable holder with no logic: each field starts at zero, false or null until callers set
 * it. The attribution maps are untyped, so readers must cast their keys and values.
 */
package com.example.infosec.attribution

import android.net.Uri

/** Where an action came from: the screen area, the position and the attribution maps. */
class Attribution {
    class AttributionData {
        var width: Int = 0
        var height: Int = 0
        var label: String? = null
        var x: Float = 0f
        var y: Float = 0f
        var payload: Any? = null
        var flag: Boolean = false
        var uri: Uri? = null
        var campaignAttribution: Map<*, *>? = null
        var adAttribution: Map<*, *>? = null
        var shortcutAttribution: Map<*, *>? = null
        var componentAttribution: Map<*, *>? = null
        var eventAttribution: Map<*, *>? = null
    }
}
