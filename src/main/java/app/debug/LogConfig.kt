/*
 * Exposes the logger tag and a logging switch read once.
 */
package app.debug

import featureflags.FeatureFlags
import logging.ReportLogger

val tag = ReportLogger::class.simpleName
private val enabled = !FeatureFlags.isLoggingDisabled()

val isEnabled: Boolean
  get() = enabled
