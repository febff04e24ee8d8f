/*
 * Unchecked, so callers need not declare it; the message names the hook and the cause is kept for
 * the stack trace.
 */
package hooking;

/** A hook whose instance could not be created. */
public class HookInitError extends RuntimeException {
    public HookInitError(String hookName, Throwable cause) {
        super("Hook " + hookName + " failed to initialize", cause);
    }
}
