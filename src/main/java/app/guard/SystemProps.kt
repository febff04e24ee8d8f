package app.guard

import com.brisario.mobileprotect.runCommand
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import java.util.EnumMap
import java.util.regex.Pattern

/**
 * Helper class to store the SystemProperties
 */
object SystemProps {
    /**
     * getProperty before startLoading throws UninitializedPropertyAccessException.
     */
    private lateinit var deferredProps: Deferred<Map<SystemProperty, String>>
    private var propsCache: Map<SystemProperty, String>? = null
    private var scope: CoroutineScope? = null

    enum class SystemProperty(val propertyName: String) {
        RO_BUILD_SELINUX("ro.build.selinux"),
        RO_DEBUGGABLE("ro.debuggable"),
        RO_SECURE("ro.secure"),
        RO_SYSTEM_BUILD_TYPE("ro.system.build.type"),
        RO_BUILD_CHARACTERISTICS("ro.build.characteristics"),
        RO_BOOT_HARDWARE("ro.boot.hardware"),
        RO_HARDWARE_EGL("ro.hardware.egl"),
        RO_HARDWARE_GRALLOC("ro.hardware.gralloc"),
        VENDOR_RILD_LIBPATH("vendor.rild.libpath"),
        INIT_SVC_SUDEAMON("init.svc.su_daemon"),
        RO_SETUPWIZARD_MODE("ro.setupwizard.mode"),
        ARGH("ARGH")
    }

    /**
     * Reads the getprop output and maps the known properties to their values.
     */
    private fun readProperties(): Map<SystemProperty, String> {
        // getprop is bounded to 0.2 s. If that call exits non-zero, including on timeout, getprop
        // runs again with no limit.
        val getProp = "timeout 0.2s getprop || getprop"
        val getPropOutput = runCommand(getProp)

        val properties = EnumMap<SystemProperty, String>(SystemProperty::class.java)
        // Matches lines like "[ro.secure]: [1]". Empty values "[]" never match, so those
        // properties are absent and read back as "".
        val pattern = Pattern.compile("\\[([^]]+)]: \\[([^]]+)]")
        val matcher = pattern.matcher(getPropOutput)

        val entries = SystemProperty.values()

        while (matcher.find()) {
            val key = matcher.group(1)?.trim()
            val value = matcher.group(2)?.trim()

            if (key != null && value != null) {
                // Keys not in the enum are skipped. A key listed twice keeps its last value.
                for (property in entries) {
                    if (key == property.propertyName) {
                        properties[property] = value
                        break
                    }
                }
            }
        }

        return properties
    }

    /**
     * This method takes in a coroutine scope object as an args and will read the build props from the active device
     * asynchronously.
     *
     * @param scope The coroutine scope object.
     */
    fun startLoading(scope: CoroutineScope): Deferred<Map<SystemProperty, String>> {
        this.scope = scope
        deferredProps = scope.async { readProperties() }
        return deferredProps
    }

    /**
     * This method is used to get the value associated with the input SystemProperty, waiting for the
     * properties to be loaded if needed.
     *
     * @param property The value of type SystemProperty used to locate the associated data
     * at the current Device level
     *
     * @return The system property, or an empty string if it is not set
     */
    suspend fun getProperty(property: SystemProperty): String {
        // After the first await the map is cached and never reset, so a later startLoading does
        // not change what is returned.
        if (propsCache == null) {
            propsCache = deferredProps.await()
        }

        return propsCache?.get(property) ?: ""
    }
}
