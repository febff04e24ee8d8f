/*
 * Turns Android URIs into file-system paths. It sorts document URIs by provider authority
 * (external storage, downloads, media) and sorts other URIs by scheme. Depending on the case, it
 * builds the path from the document id, reads the "_data" column of a provider row, or copies the
 * stream into the cache directory. Every provider query goes through
 * ContentResolverHook.queryResolver, wrapped in a task whose stored arguments match the query, so
 * the hook can refuse a query by returning null. The static join-point descriptors must exist
 * before any query, which is why the static initializer sets them up.
 */
package app.files;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.ReactNativeBlobUtil.ReactNativeBlobUtilUtils;

import app.hooks.ContentResolverHook;
import logging.LogAction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public abstract class PathResolver {
    /**
     * A describes the query made in getDisplayName and B the one made in getDataColumnPath. Each
     * is passed to Factory.makeJP when its query is built.
     */
    private static org.aspectj.lang.JoinPoint.StaticPart queryCallSiteA;
    private static org.aspectj.lang.JoinPoint.StaticPart queryCallSiteB;

    static {
        initCallSites();
    }

    /**
     * Both signatures describe ContentResolver.query with the same five parameters and differ only
     * in the trailing number.
     */
    private static void initCallSites() {
        org.aspectj.runtime.reflect.Factory factory = new org.aspectj.runtime.reflect.Factory("PathResolver.java", PathResolver.class);
        queryCallSiteA = factory.makeSJP(
                "method-call",
                factory.makeMethodSig(
                        "11",
                        "query",
                        "android.content.ContentResolver",
                        "android.net.Uri:[Ljava.lang.String;:java.lang.String:[Ljava.lang.String;:java.lang.String",
                        "uri:projection:selection:selectionArgs:sortOrder",
                        "",
                        "android.database.Cursor"
                ),
                142
        );
        queryCallSiteB = factory.makeSJP(
                "method-call",
                factory.makeMethodSig(
                        "11",
                        "query",
                        "android.content.ContentResolver",
                        "android.net.Uri:[Ljava.lang.String;:java.lang.String:[Ljava.lang.String;:java.lang.String",
                        "uri:projection:selection:selectionArgs:sortOrder",
                        "",
                        "android.database.Cursor"
                ),
                174
        );
    }

    /**
     * Returns the "_display_name" of the first row of the query result, or null when that column
     * is absent.
     */
    private static String getDisplayName(ContentResolver resolver, Uri uri) {
        Object[] args = new Object[]{
                resolver,
                uri,
                null,
                null,
                null,
                null,
                org.aspectj.runtime.reflect.Factory.makeJP(queryCallSiteA, null, resolver, new Object[0])
        };
        // The query runs only if the hook lets the chain proceed. The wrapped task then calls
        // queryUriCursor with the arguments stored above.
        Cursor cursor = (Cursor) ContentResolverHook.getInstance().queryResolver(
                new ContentQueryTask(args).toChain(LogAction.TARGET_FIRST),
                uri,
                null,
                null,
                null,
                null
        );
        cursor.moveToFirst();
        int columnIndex = cursor.getColumnIndex("_display_name");
        if (columnIndex >= 0) {
            String displayName = cursor.getString(columnIndex);
            cursor.close();
            return displayName;
        }
        return null;
    }

    static final Cursor queryDownloadCursor(ContentResolver contentResolver, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, org.aspectj.lang.JoinPoint joinPoint) {
        return contentResolver.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    static final Cursor queryUriCursor(ContentResolver contentResolver, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, org.aspectj.lang.JoinPoint joinPoint) {
        return contentResolver.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    /**
     * The authority is compared exactly, so a URI with a null authority simply yields false.
     */
    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    /**
     * Tried in order: external-storage, downloads and media documents, then other document URIs by
     * scheme, then plain content and file URIs. An unmatched case returns null.
     */
    public static String resolvePath(Context context, Uri uri) {
        String idPart;
        if (DocumentsContract.isDocumentUri(context, uri)) {
            if (isExternalStorageDocument(uri)) {
                // For example, the id "primary:DCIM/a.jpg" splits into "primary" and "DCIM/a.jpg",
                // and the result is the app's external files directory plus "/DCIM/a.jpg". Ids of
                // non-primary volumes fall through to the final null.
                String[] split = DocumentsContract.getDocumentId(uri).split(":");
                if ("primary".equalsIgnoreCase(split[0])) {
                    // When the directory is unavailable, the method returns an empty string rather
                    // than null.
                    File externalFilesDir = context.getExternalFilesDir(null);
                    if (externalFilesDir != null) {
                        return externalFilesDir + "/" + split[1];
                    }
                    return "";
                }
            } else {
                Uri contentUri = null;
                if (isDownloadsDocument(uri)) {
                    try {
                        String documentId = DocumentsContract.getDocumentId(uri);
                        // An id such as "raw:/storage/x.pdf" already holds a path, so the path
                        // part of that id is returned without a query.
                        if (documentId != null && documentId.startsWith("raw:/")) {
                            return Uri.parse(documentId).getPath();
                        }
                        if (documentId == null || !documentId.startsWith("")) {
                            idPart = documentId;
                        } else {
                            idPart = documentId.split(":")[1];
                        }
                        // The id part must parse as a long. A non-numeric id throws
                        // NumberFormatException, which the catch below turns into null.
                        return getDataColumnPath(context, ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(idPart)), null, null);
                    } catch (Exception unused) {
                        return null;
                    }
                } else {
                    if (isMediaDocument(uri)) {
                        // An id such as "image:42" gives the type "image" and the selection
                        // argument "42". Any type other than image, video or audio leaves
                        // contentUri null.
                        String[] mediaParts = DocumentsContract.getDocumentId(uri).split(":");
                        String type = mediaParts[0];
                        if ("image".equals(type)) {
                            contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        } else if ("video".equals(type)) {
                            contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                        } else if ("audio".equals(type)) {
                            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                        }
                        return getDataColumnPath(context, contentUri, "", new String[]{mediaParts[1]});
                    } else if ("content".equalsIgnoreCase(uri.getScheme())) {
                        if (isGooglePhotosUri(uri)) {
                            return uri.getLastPathSegment();
                        }
                        return getDataColumnPath(context, uri, null, null);
                    } else {
                        // Copies the stream into the cache directory under its display name.
                        try {
                            // This step runs only when a display name is found. Otherwise it falls
                            // through to the final null.
                            InputStream openInputStream = context.getContentResolver().openInputStream(uri);
                            if (openInputStream != null) {
                                String displayName = getDisplayName(context.getContentResolver(), uri);
                                if (displayName != null) {
                                    // Taking only getName() drops any directory parts of the
                                    // display name, so the copy is written directly in the cache
                                    // directory.
                                    File file = new File(context.getCacheDir(), new File(displayName).getName());
                                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                                    // The stream is copied in 1024-byte chunks until read reports
                                    // 0 or -1.
                                    byte[] buffer = new byte[1024];
                                    int read;
                                    while (true) {
                                        read = openInputStream.read(buffer);
                                        if (read <= 0) {
                                            break;
                                        }
                                        fileOutputStream.write(buffer, 0, read);
                                    }
                                    fileOutputStream.close();
                                    openInputStream.close();
                                    return file.getAbsolutePath();
                                }
                            }
                        } catch (Exception e) {
                            // Any failure in the copy is reported as a warning event, and the
                            // method returns null instead of a partial path.
                            ReactNativeBlobUtilUtils.emitWarningEvent(e.toString());
                            return null;
                        }
                    }
                }
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            if (isGooglePhotosUri(uri)) {
                return uri.getLastPathSegment();
            }
            return getDataColumnPath(context, uri, null, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    public static boolean isGooglePhotosUri(Uri uri) {
        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }

    /**
     * Returns the "_data" value of the first row, or null when the hook refuses the query, when
     * the result is empty, or on any exception, including a missing column. The finally block
     * closes the cursor on every path.
     */
    public static String getDataColumnPath(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            String[] projection = {""};
            String path = null;
            ContentResolver contentResolver = context.getContentResolver();
            org.aspectj.lang.JoinPoint joinPoint = org.aspectj.runtime.reflect.Factory.makeJP(queryCallSiteB, null, contentResolver, new Object[0]);
            ContentResolverHook instance = ContentResolverHook.getInstance();
            // The element order must match the casts in DocumentQueryTask.run.
            Object[] args = {contentResolver, uri, projection, selection, selectionArgs, null, joinPoint};
            cursor = (Cursor) instance.queryResolver(new DocumentQueryTask(args).toChain(LogAction.TARGET_FIRST), uri, projection, selection, selectionArgs, null);
            // A refused query returns a null cursor, which leaves path null.
            if (cursor != null && cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
            }
            return path;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
