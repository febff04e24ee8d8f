/*
 * Read anew on each call; logging stays on unless the configuration sets it to false.
 */
package featureflags

import app.guard.ProtectionManager

/** Flags read from the loaded configuration. */
object FeatureFlags {
    fun isLoggingDisabled(): Boolean = !ProtectionManager.config.loggingEnabled
}
