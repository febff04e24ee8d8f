/*
 * Maps MIME types to file extensions through the platform MimeTypeMap and appends the extension to
 * a file name when the name lacks it.
 */
package app.files;

import android.webkit.MimeTypeMap;

public abstract class MimeUtils {
    static String defaultMimeType = "application/octet-stream";

    public static String getExtensionFromMime(String mimeType) {
        String extension = "";
        if (mimeType != null) {
            // The generic binary type is mapped to "bin" directly, and a null type yields an empty
            // extension.
            if (mimeType.equals(defaultMimeType)) {
                extension = "bin";
            } else {
                // The platform lookup can return null for unknown types; appendExtension checks
                // for null before it uses the result.
                extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            }
        }
        return extension;
    }

    public static String appendExtension(String fileName, String mimeType) {
        String extensionFromMime = getExtensionFromMime(mimeType);
        // For example, "report" with "application/octet-stream" becomes "report.bin", while
        // "report.bin" is returned unchanged. A null or empty extension also leaves the name as it
        // is.
        if (extensionFromMime != null && !extensionFromMime.isEmpty() && !fileName.endsWith("." + extensionFromMime)) {
            fileName = fileName + "." + extensionFromMime;
            if (fileName.endsWith(".")) {
                fileName = fileName.replaceAll("\\.+$", "");
            }
        }
        return fileName;
    }
}
