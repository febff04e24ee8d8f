/*
 * Holds a file's name, MIME type and directory, and joins them into a path whose name carries an
 * extension derived from the MIME type.
 */
package app.files;

public class FileSpec {
    public String directory;
    public String mimeType;
    public String name;

    public FileSpec(String name, String mimeType, String directory) {
        this.name = name;
        // A null directory becomes empty, so getFullPath then returns a path that starts with the
        // slash, such as "/name".
        if (directory == null) {
            directory = "";
        }
        this.directory = directory;
        this.mimeType = mimeType;
    }

    public String getFullPath() {
        return this.directory + "/" + MimeUtils.appendExtension(this.name, this.mimeType);
    }
}
