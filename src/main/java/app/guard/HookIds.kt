/*
 * Reads the configuration in one forward pass over the XML events into fields, then serves them
 * through getters. Until load succeeds the fields hold their defaults: logging on, everything else
 * off, no rules. CheckBase looks up the rule map by tag, and the companion's ids serve both as
 * those tags and as the codes checks hand to ActivityTracker.
 */
package app.guard

import android.app.Activity
import android.content.Context
import android.content.res.XmlResourceParser
import app.monitor.MonitorConfig
import config.MPConfig
import org.xmlpull.v1.XmlPullParser

/**
 * The loaded configuration, read from an XML resource such as res/xml/mobileprotect.xml:
 *
 * ```
 * <mobileprotect antiFraud="false" logging="true">
 *     <monitor enabled="true"/>
 *     <screenProtection enabled="true"><activity name="com.example.PinActivity"/></screenProtection>
 *     <rule id="Root" enabled="true" block="false"><allow>com.example.tool</allow></rule>
 * </mobileprotect>
 * ```
 *
 * A rule id is one of the constants below, which are also the ids a check reports to the
 * termination callback. Screen protection with no activity listed covers every activity.
 */
class HookIds : MPConfig {
    /**
     * Keyed by the id attribute; a later rule with the same id replaces the earlier one.
     */
    private val ruleMap = HashMap<String, HookRule>()
    /**
     * Filled from every activity element anywhere in the document, not only from those inside
     * screenProtection.
     */
    private val protectedActivities = mutableListOf<String>()
    private var screenProtection = false
    private var antiFraud = false
    private var monitorConfig = MonitorConfig(enabled = false)

    /** Whether the hooks' debug logging runs (FeatureFlags). */
    var loggingEnabled = true
        private set

    val rules: Map<String, HookRule>
        get() = ruleMap

    /**
     * Reads the configuration. [resId] must name an XML resource and [xmlResId] must hold a
     * `mobileprotect` element; otherwise IllegalArgumentException (or NotFoundException for an
     * unknown id) is thrown.
     */
    fun load(context: Context, resId: Int, xmlResId: Int) {
        // The type is checked on resId while the parser reads xmlResId; InitConfig returns the
        // same id for both.
        require(context.resources.getResourceTypeName(resId) == "xml") {
            "Resource $resId is not an XML configuration"
        }
        val parser = context.resources.getXml(xmlResId)
        try {
            parse(parser)
        } finally {
            parser.close()
        }
    }

    /**
     * A rule's values live in the locals below. Its start tag resets them, allow tags add to the
     * list, and its end tag stores them in ruleMap.
     */
    private fun parse(parser: XmlResourceParser) {
        var isConfiguration = false
        var rule: String? = null
        var ruleEnabled = false
        var ruleBlock = false
        val allowList = mutableListOf<String>()
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            // Handled before the START_TAG filter below, which would skip end tags. An end rule
            // with no open id stores nothing.
            if (parser.eventType == XmlPullParser.END_TAG && parser.name == "rule" && rule != null) {
                // toList copies, so clearing allowList for the next rule leaves this rule's list
                // as it is.
                ruleMap[rule] = HookRule(ruleEnabled, ruleBlock, allowList.toList())
                rule = null
            }
            if (parser.eventType != XmlPullParser.START_TAG) continue
            // Branches on the start tag's name. For allow, nextText leaves the parser on the end
            // tag and the text is trimmed, so " com.a " is stored as "com.a".
            when (parser.name) {
                "mobileprotect" -> {
                    isConfiguration = true
                    antiFraud = parser.flag("antiFraud", false)
                    loggingEnabled = parser.flag("logging", true)
                }
                "monitor" -> monitorConfig = MonitorConfig(enabled = parser.flag("enabled", true))
                "screenProtection" -> screenProtection = parser.flag("enabled", true)
                "activity" -> parser.getAttributeValue(null, "name")?.let { protectedActivities.add(it) }
                "rule" -> {
                    // A rule without an id throws IllegalArgumentException here, which ends load.
                    rule = requireNotNull(parser.getAttributeValue(null, "id")) { "A rule needs an id" }
                    ruleEnabled = parser.flag("enabled", true)
                    ruleBlock = parser.flag("block", false)
                    allowList.clear()
                }
                "allow" -> allowList.add(parser.nextText().trim())
            }
        }
        // Checked only after the whole pass, so a document without the root element is read
        // through and then rejected.
        require(isConfiguration) { "Not a MobileProtect configuration" }
    }

    /**
     * String.toBoolean is true only for "true" in any case, so "yes" or "1" give false rather than
     * the default.
     */
    private fun XmlResourceParser.flag(name: String, default: Boolean): Boolean =
        getAttributeValue(null, name)?.toBoolean() ?: default

    fun getMonitorConfig(): MonitorConfig = monitorConfig

    fun isAntiFraudEnabled(): Boolean = antiFraud

    /**
     * Class names are compared exactly, so a subclass of a listed activity is not covered;
     * screenProtection false turns protection off for every activity.
     */
    override fun isScreenProtectionEnabled(activity: Activity): Boolean =
        screenProtection && (protectedActivities.isEmpty() || activity.javaClass.name in protectedActivities)

    companion object {
        // Hook ids of the Detected events, which are also the rule ids of their checks
        const val ROOT_DETECTED = "Root"
        const val TAMPERING_ATTEMPT_DETECTED = "Tampering"
        const val EMULATOR_DETECTED = "Emulator"
        const val DEBUGGING_ATTEMPT_DETECTED = "Debugging"
        const val VIRTUALIZATION_APP_DETECTED = "VirtualizationApp"
        const val APP_CLONER_DETECTED = "AppCloner"

        // Rule ids of the other checks
        const val GPS_SPOOFER = "GpsSpoofer"
        const val VPN = "Vpn"
        const val DYNAMIC_OBFUSCATION = "DynamicObfuscation"
        const val MEMORY_PROTECTION = "MemoryProtection"
        const val RUNNING_AS_ROOT = "RunningAsRoot"
        const val HACK_TOOL_SCANNER = "HackTools"
        const val SECURITY_PROVIDER = "SecurityProvider"
        const val CLIPBOARD = "Clipboard"

        // Rule ids of the hooks
        const val EXIF_LOCATION = "ExifLocation"
        const val IDENTIFIERS = "Identifiers"
        const val WEBVIEWS = "WebViews"
        const val MICROPHONE = "Microphone"
        const val CAMERA = "Camera"
        const val PHOTOS = "Photos"
        const val VIDEOS = "Videos"
        const val DOWNLOADS = "Downloads"
        const val CALENDAR = "Calendar"
        const val CONTACTS = "Contacts"
        const val AUDIO = "Audio"
        const val CALL_LOG = "CallLog"
    }
}
