package app.hooks;

public class StringArgTask extends Ge.a_2 {
    public StringArgTask(Object[] args) {
        super(args);
    }

    @Override
    public Object d(Object[] args) {
        Object instance = this.a[0];
        return Ge.b_2.d(
                f_2.f(
                        (f_2) instance,
                        (String) args[0],
                        (String) args[1]
                )
        );
    }
}
