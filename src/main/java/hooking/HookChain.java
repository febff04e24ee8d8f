/*
 * Implemented by LogAction.toChain: proceed runs the action, getArgs returns its state, and
 * getThisObject depends on the TARGET_FIRST flag.
 */
package hooking;

/**
 * The hooked call as the hook framework hands it to a hook: its arguments, the object it was made
 * on, and {@link #proceed} to run the original with the given arguments.
 */
public interface HookChain {
    Object proceed(Object[] args);

    Object[] getArgs();

    Object getThisObject();
}
