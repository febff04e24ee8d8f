/*
 * One shared instance. debug passes the tag and text to the action as a two-element array, and
 * does nothing for a null action or while LogConfigKt.isEnabled returns false.
 */
package logging;

/** The hooks' debug logger: it runs a logging action only while logging is enabled. */
public class ReportLogger {
    private static final ReportLogger INSTANCE = new ReportLogger();

    public static ReportLogger getInstance() {
        return INSTANCE;
    }

    public void debug(String tag, String text, LogAction action) {
        if (app.debug.LogConfigKt.isEnabled() && action != null) {
            action.run(new Object[]{tag, text});
        }
    }
}
