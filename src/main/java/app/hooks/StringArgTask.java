package app.hooks;

public class StringArgTask extends logging.LogAction {
    public StringArgTask(Object[] args) {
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
