package app.files;

import android.content.ContentResolver;
import android.net.Uri;

public class DocumentQueryTask extends Ge.a_2 {
    public DocumentQueryTask(Object[] args) {
        super(args);
    }

    @Override
    public Object d(Object[] args) {
        Object[] state = this.a;
        return PathResolver.queryDownloadCursor(
                (ContentResolver) state[0],
                (Uri) state[1],
                (String[]) state[2],
                (String) state[3],
                (String[]) state[4],
                (String) state[5],
                (Ee.a_2) state[6]
        );
    }
}
