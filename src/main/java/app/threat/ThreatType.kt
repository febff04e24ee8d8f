/*
 * Defines the catalogue of threat events as a sealed hierarchy under ThreatType, each with an
 * upper-snake-case name, optional ThreatData and a display name. Subclasses either pass a context
 * map to the base constructor, which wraps it in ThreatData, or override data with a one-entry map
 * built from their own argument. The display name defaults to the name converted to PascalCase.
 * Some variants replace it with a HookIds constant or a literal, and ThreatEvent.report uses it to
 * choose the hook to run.
 */
package app.threat

import app.guard.HookIds

/**
 * name is what ThreatEvent.report logs and stores. contextMap is read only by the data initializer
 * below, so it matters only for subclasses that keep the base data.
 */
internal abstract class ThreatType(
    val name: String,
    contextMap: Map<String, String>? = null
) {
    /**
     * Null when no map is passed, as for objects like DebugEnabledApk; ThreatEvent.report then
     * stores ThreatData(null) instead.
     */
    open val data: ThreatData? = contextMap?.let { ThreatData(it) }

    // "SOME_EVENT_NAME" -> "SomeEventName"
    open val displayName: String? = name
        .lowercase()
        .split("_")
        .joinToString("") { word ->
            word.replaceFirstChar { it.uppercase() }
        }

    /**
     * No data is attached and displayName stays derived, so
     * ACTIVITY_WITHOUT_TAP_JACKING_PROTECTION gives ActivityWithoutTapJackingProtection.
     */
    sealed class ActivityProtection(name: String) : ThreatType(name) {
        object ActivityWithAppScreenProtection : ActivityProtection("ACTIVITY_WITH_APP_SCREEN_PROTECTION")

        object ActivityWithAppScreenProtectionByMp :
            ActivityProtection("ACTIVITY_WITH_APP_SCREEN_PROTECTION_ADDED_BY_MP")

        object ActivityWithTapJackingProtectionByMp :
            ActivityProtection("ACTIVITY_WITH_TAP_JACKING_PROTECTION_ADDED_BY_MP")

        object ActivityWithoutAppScreenProtection : ActivityProtection("ACTIVITY_WITHOUT_APP_SCREEN_PROTECTION")

        object ActivityWithoutTapJackingProtection : ActivityProtection("ACTIVITY_WITHOUT_TAP_JACKING_PROTECTION")
    }

    sealed class AppCloner(name: String, clonerTool: String) : ThreatType(name) {
        /**
         * Replaces the base data, which is null because no map reaches ThreatType, with a
         * one-entry map keyed app_cloner that holds the tool name.
         */
        override val data = ThreatData(mapOf("app_cloner" to clonerTool))

        class Blocked(toolName: String) : AppCloner("APP_CLONER_BLOCKED", toolName)

        /**
         * Only the detected variant swaps in a HookIds constant; Blocked keeps the derived
         * AppClonerBlocked.
         */
        class Detected(toolName: String) : AppCloner("APP_CLONER_DETECTED", toolName) {
            override val displayName = HookIds.APP_CLONER_DETECTED
        }
    }

    sealed class AppScreenRecording(name: String) : ThreatType(name) {
        object AppScreenRecordingBlockedByMp : AppScreenRecording("APP_SCREEN_RECORDING_BLOCKED_BY_MP")

        object AppScreenRecordingBlockedByOs : AppScreenRecording("APP_SCREEN_RECORDING_BLOCKED_BY_OS")

        object AppScreenRecorded : AppScreenRecording("APP_SCREEN_RECORDED")
    }

    sealed class CheatEngine(name: String, cheatEngine: String) : ThreatType(name) {
        /**
         * Follows the same pattern as AppCloner, using the key cheat_engine. Neither variant
         * overrides displayName, so they derive CheatingAttemptBlocked and
         * CheatingAttemptDetected.
         */
        override val data = ThreatData(mapOf("cheat_engine" to cheatEngine))

        class CheatingAttemptBlocked(cheatEngineName: String) : CheatEngine("CHEATING_ATTEMPT_BLOCKED", cheatEngineName)

        class CheatingAttemptDetected(cheatEngineName: String) : CheatEngine("CHEATING_ATTEMPT_DETECTED", cheatEngineName)
    }

    object DebugEnabledApk : ThreatType("DEBUG_ENABLED_APK")

    sealed class Debugging(name: String) : ThreatType(name) {
        object Blocked : Debugging("DEBUGGING_ATTEMPT_BLOCKED")

        object Detected : Debugging("DEBUGGING_ATTEMPT_DETECTED") {
            override val displayName = HookIds.DEBUGGING_ATTEMPT_DETECTED
        }
    }

    object DeveloperOptionsOn : ThreatType("DEVELOPER_OPTIONS_ON")

    sealed class Emulator(name: String) : ThreatType(name) {
        object EmulatorBlocked : Emulator("EMULATOR_BLOCKED")

        object EmulatorDetected : Emulator("EMULATOR_DETECTED") {
            override val displayName = HookIds.EMULATOR_DETECTED
        }
    }

    sealed class GpsSpoofer(name: String, spooferApps: List<String>) : ThreatType(name) {
        /**
         * An empty list yields null data. Otherwise the names are comma-joined, so [a, b] becomes
         * "a, b".
         */
        override val data = if (spooferApps.isNotEmpty()) {
            ThreatData(mapOf("spoofer_apps" to spooferApps.joinToString(", ")))
        } else null

        class GpsSpooferBlocked(appsList: List<String>) : GpsSpoofer("GPS_SPOOFER_BLOCKED", appsList)

        class GpsSpooferDetected(appsList: List<String>) : GpsSpoofer("GPS_SPOOFER_DETECTED", appsList)
    }

    /**
     * The caller's map is wrapped as the event data.
     */
    class InsecureWebViewInitialized(contextMap: Map<String, String>) :
        ThreatType("INSECURE_WEBVIEW_INITIALIZED", contextMap)

    object MobileProtectAddedExpiration : ThreatType("MOBILE_PROTECT_ADDED_EXPIRATION")

    object PasteWithoutExpiration : ThreatType("PASTE_WITHOUT_EXPIRATION")

    /**
     * Root passes its map to the base constructor, so data is built by the base initializer rather
     * than overridden.
     */
    sealed class Root(name: String, contextMap: Map<String, String>) : ThreatType(name, contextMap) {
        class RootBlocked(contextMap: Map<String, String>) : Root("ROOT_BLOCKED", contextMap)

        class RootDetected(contextMap: Map<String, String>) : Root("ROOT_DETECTED", contextMap) {
            override val displayName = HookIds.ROOT_DETECTED
        }
    }

    object RunningAsRoot : ThreatType("RUNNING_AS_ROOT")

    sealed class SecureWebView(name: String, contextMap: Map<String, String>) : ThreatType(name, contextMap) {
        class SecureWebViewInitialized(contextMap: Map<String, String>) :
            SecureWebView("SECURE_WEBVIEW_INITIALIZED", contextMap)

        class SecureWebViewInitializedByMp(contextMap: Map<String, String>) :
            SecureWebView("SECURE_WEBVIEW_INITIALIZED_BY_MP", contextMap)
    }

    sealed class SecurityProvider(name: String) : ThreatType(name) {
        object SecurityProviderOutdated : SecurityProvider("SECURITY_PROVIDER_OUTDATED")

        object SecurityProviderUpToDate : SecurityProvider("SECURITY_PROVIDER_UP_TO_DATE")

        object SecurityProviderUpdatedByMp : SecurityProvider("SECURITY_PROVIDER_UPDATED_BY_MP")
    }

    object SeLinuxDisabled : ThreatType("SELINUX_DISABLED") {
        /**
         * The derived value would be SelinuxDisabled, because the whole name is lowercased before
         * each word is capitalized. This literal keeps the capital L.
         */
        override val displayName = "SeLinuxDisabled"
    }

    sealed class SensitiveApi(name: String, contextMap: Map<String, String>) : ThreatType(name, contextMap) {
        class SensitiveApiBlocked(contextMap: Map<String, String>) : SensitiveApi("SENSITIVE_API_BLOCKED", contextMap)

        class SensitiveApiRequested(contextMap: Map<String, String>) : SensitiveApi("SENSITIVE_API_REQUESTED", contextMap)
    }

    sealed class Tampering(name: String) : ThreatType(name) {
        object TamperingAttemptBlocked : Tampering("TAMPERING_ATTEMPT_BLOCKED")

        object TamperingAttemptDetected : Tampering("TAMPERING_ATTEMPT_DETECTED") {
            override val displayName = HookIds.TAMPERING_ATTEMPT_DETECTED
        }
    }

    object UnlockedBootloaderDetected : ThreatType("UNLOCKED_BOOTLOADER_DETECTED") {
        /**
         * Overrides the derived UnlockedBootloaderDetected and drops the Detected suffix.
         */
        override val displayName = "UnlockedBootloader"
    }

    object UsbDebuggingOn : ThreatType("USB_DEBUGGING_ON")

    object UserIdentifierSet : ThreatType("USER_IDENTIFIER_SET")

    /**
     * Neither VPN variant overrides displayName, so VPN_BLOCKED derives VpnBlocked and
     * VPN_DETECTED derives VpnDetected.
     */
    sealed class Vpn(name: String) : ThreatType(name) {
        object VpnBlocked : Vpn("VPN_BLOCKED")

        object VpnDetected : Vpn("VPN_DETECTED")
    }

    class ViewPresented(contextMap: Map<String, String>) : ThreatType("VIEW_PRESENTED", contextMap)

    sealed class VirtualizationApp(name: String, virtualizationApp: String) : ThreatType(name) {
        /**
         * Stores the app name under virtualization_app; only Detected replaces displayName, using
         * a HookIds constant.
         */
        override val data = ThreatData(mapOf("virtualization_app" to virtualizationApp))

        class Blocked(virtualizationAppName: String) :
            VirtualizationApp("VIRTUALIZATION_APP_BLOCKED", virtualizationAppName)

        class Detected(virtualizationAppName: String) :
            VirtualizationApp("VIRTUALIZATION_APP_DETECTED", virtualizationAppName) {
            override val displayName = HookIds.VIRTUALIZATION_APP_DETECTED
        }
    }
}
