/*
 * Binds a LogAction to ExifHooks.logDebug. state[0] must be the ExifHooks instance, and run's
 * arguments are the tag and text that ReportLogger.debug passes.
 */
package app.hooks;

public class ExifLogAction extends logging.LogAction {
    public ExifLogAction(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object instance = this.state[0];
        return ExifHooks.logDebug(
                (ExifHooks) instance,
                (String) args[0],
                (String) args[1]
        );
    }
}
