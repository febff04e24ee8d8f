/*
 * Subclasses implement run over the shared state array, and toChain wraps this same action so hook
 * code can call proceed on it. The chain's getArgs returns state itself, not the arguments later
 * passed to proceed.
 */
package logging;

import hooking.HookChain;

/**
 * A closure over a state array: {@link #run} does its work, and {@link #toChain} hands it on as the
 * {@link HookChain} whose proceed runs it.
 */
public abstract class LogAction {
    /** With this flag the state's first element is the object the call is made on. */
    public static final int TARGET_FIRST = 16;

    protected final Object[] state;

    public LogAction(Object[] state) {
        this.state = state;
    }

    public abstract Object run(Object[] args);

    public HookChain toChain(int flags) {
        return new HookChain() {
            @Override
            public Object proceed(Object[] args) {
                return run(args);
            }

            @Override
            public Object[] getArgs() {
                return state;
            }

            @Override
            public Object getThisObject() {
                // E.g. flags 16 or 17 give state[0], and flags 0 give null.
                return (flags & TARGET_FIRST) != 0 ? state[0] : null;
            }
        };
    }
}
