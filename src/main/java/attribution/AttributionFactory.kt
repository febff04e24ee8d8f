/*
 * Copies the caller's attribution maps, label, payload, flag and URI, plus an optional rectangle's
 * size and an optional point's coordinates, into a new AttributionData and returns it. No value is
 * checked or changed on the way.
 */
package attribution

import android.graphics.PointF
import android.graphics.Rect
import android.net.Uri

object AttributionFactory {

    @JvmStatic
    fun buildAttribution(
        componentAttribution: Map<*, *>,
        shortcutAttribution: Map<*, *>,
        campaignAttribution: Map<*, *>?,
        eventAttribution: Map<*, *>?,
        activityBounds: Rect?,
        label: String?,
        activityPos: PointF?,
        adAttribution: Map<*, *>?,
        payload: Any?,
        flag: Boolean,
        uri: android.net.Uri?
    ): com.example.infosec.attribution.Attribution.AttributionData {
        val attr = com.example.infosec.attribution.Attribution.AttributionData()
        // Only the rectangle's size is kept, not its origin: Rect(10, 20, 110, 70) gives width 100
        // and height 50. With a null rectangle, this method does not set width and height.
        if (activityBounds != null) {
            attr.width = activityBounds.width()
            attr.height = activityBounds.height()
        }
        attr.label = label
        if (activityPos != null) {
            attr.x = activityPos.x
            attr.y = activityPos.y
        }
        attr.payload = payload
        attr.flag = flag
        attr.uri = uri
        attr.campaignAttribution = campaignAttribution
        attr.adAttribution = adAttribution
        attr.shortcutAttribution = shortcutAttribution
        attr.componentAttribution = componentAttribution
        attr.eventAttribution = eventAttribution
        return attr
    }
}
