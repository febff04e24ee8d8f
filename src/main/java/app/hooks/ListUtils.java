/*
 * Copies an array into a read-only list. A null element throws NullPointerException before any
 * list is returned, and a null array throws as well.
 */
package app.hooks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public abstract class ListUtils {
    public static List toUnmodifiableList(Object[] arguments) {
        List resultList = new ArrayList(arguments.length);
        for (Object obj : arguments) {
            Objects.requireNonNull(obj);
            resultList.add(obj);
        }
        return Collections.unmodifiableList(resultList);
    }
}
