/*
 * Immutable value for one rule, built by the parser. The allow list is wrapped read-only once, and
 * getAllowedCallers and getAllowedPackages return that same list.
 */
package app.guard;

import java.util.Collections;
import java.util.List;

/**
 * One rule of the configuration: whether its check or hook runs, whether it blocks, and its allow
 * list (package names for the app scans, caller class names for the hooks).
 */
public class HookRule {
    private final boolean enabled;
    private final boolean blockEnabled;
    private final List<String> allowList;

    public HookRule(boolean enabled, boolean blockEnabled, List<String> allowList) {
        this.enabled = enabled;
        this.blockEnabled = blockEnabled;
        // A view, not a copy; the parser passes a fresh list from toList for each rule.
        this.allowList = Collections.unmodifiableList(allowList);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isBlockEnabled() {
        return blockEnabled;
    }

    public List<String> getAllowedCallers() {
        return allowList;
    }

    public List<String> getAllowedPackages() {
        return allowList;
    }
}
