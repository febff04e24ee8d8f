/*
 * Looks the rule up by tag in the configuration's map on every call rather than caching it, so
 * both methods follow the configuration loaded at that moment.
 */
package app.draroto

import app.guard.HookRule
import app.guard.ProtectionManager

/** The base of every check: its hook id, which is also the id of its rule in the configuration. */
abstract class CheckBase {
    abstract val tag: String

    fun hookRule(): HookRule? = ProtectionManager.config.rules[tag]

    /** A check without a rule, or with a disabled one, does not block. */
    fun isEnabled(): Boolean = hookRule()?.isEnabled == true
}
