/*
 * Wraps a stored argument array so that a content query can run later as one step of a hook chain.
 * run ignores its own arguments and unpacks the stored state, in a fixed order, into
 * PathResolver.queryDownloadCursor.
 */
package app.files;

import android.content.ContentResolver;
import android.net.Uri;

public class DocumentQueryTask extends logging.LogAction {
    public DocumentQueryTask(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        // The casts follow the element order of the array that PathResolver.getDataColumnPath
        // builds. Reordering either side gives a ClassCastException at run time.
        return PathResolver.queryDownloadCursor(
                (ContentResolver) state[0],
                (Uri) state[1],
                (String[]) state[2],
                (String) state[3],
                (String[]) state[4],
                (String) state[5],
                (org.aspectj.lang.JoinPoint) state[6]
        );
    }
}
