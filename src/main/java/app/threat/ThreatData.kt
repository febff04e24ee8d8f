/*
 * Builds a fresh JSONObject on each toString, so a map of a to 1 gives {"a":"1"}.
 */
package app.threat

import org.json.JSONObject

/** The context map of a threat event; stored as a JSON object ("{}" without one). */
internal class ThreatData(val contextMap: Map<String, String>?) {
    override fun toString(): String = JSONObject(contextMap ?: emptyMap<String, String>()).toString()
}
