package app.hooks;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.CallLog;
import android.provider.MediaStore;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

public class ContentResolverHook {
    public static ContentResolverHook instance;
    private static Throwable initError;

    static {
        try {
            initInstance();
        } catch (Throwable th) {
            initError = th;
        }
    }

    private static void initInstance() {
        instance = new ContentResolverHook();
    }

    public static ContentResolverHook getInstance() {
        if (instance == null) {
            throw new Ee.b_2(
                    "com.brisario.hooks.ContentResolverHook",
                    initError
            );
        }
        return instance;
    }

    private static final int logDebugRaw(ContentResolverHook contentResolverHook, String tag, String message) {
        return Log.d(tag, message);
    }

    private static final int logDebugWithPrefix(ContentResolverHook contentResolverHook, String tag, String message, unnamed.a_2 debugLogger, String tagPrefix, String text, Ge.a_2 hookArgs) {
        return logDebugRaw(contentResolverHook, tagPrefix + "MP_ANDROID", text);
    }

    public static boolean isBlocked(ContentResolverHook contentResolverHook, Uri uri) {
        return contentResolverHook.checkUriAccess(uri);
    }

    public enum AccessType {
        PHOTO_ACCESS_TYPE(l5.h_2.o, "PHOTO_ACCESS"),
        VIDEO_ACCESS_TYPE(l5.h_2.p, "VIDEO"),
        DOWNLOAD_ACCESS_TYPE(l5.h_2.q, "DOWNLOADS"),
        CALENDAR_ACCESS_TYPE(l5.h_2.r, "CALENDAR"),
        CONTACTS_ACCESS_TYPE(l5.h_2.w, "CONTACTS"),
        AUDIO_ACCESS_TYPE(l5.h_2.u, "AUDIO"),
        CALL_LOG_ACCESS_TYPE(l5.h_2.v, "CALL_LOG");

        final String featureKey;
        final String sensitiveApiName;

        AccessType(String featureKey, String sensitiveApiName) {
            this.featureKey = featureKey;
            this.sensitiveApiName = sensitiveApiName;
        }
    }

    private boolean checkUriAccess(Uri uri) {
        Context context = l5.g_2.b;
        if (context == null) {
            return false;
        }
        HashMap hashMap = new HashMap();
        String callerClass = CallStackInspector.findCallerClass(Thread.currentThread().getStackTrace(), "");
        hashMap.put("context_marker", callerClass);
        boolean z = false;
        try {
            if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
                z = checkAccessType(uri, callerClass, hashMap, context, AccessType.PHOTO_ACCESS_TYPE);
            } else if (uri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)) {
                z = checkAccessType(uri, callerClass, hashMap, context, AccessType.VIDEO_ACCESS_TYPE);
            } else if (uri.getAuthority().equals("com.android.contacts")) {
                z = checkAccessType(uri, callerClass, hashMap, context, AccessType.CONTACTS_ACCESS_TYPE);
            } else if (uri.getAuthority().equals("com.android.calendar")) {
                z = checkAccessType(uri, callerClass, hashMap, context, AccessType.CALENDAR_ACCESS_TYPE);
            } else if (uri.equals(CallLog.Calls.CONTENT_URI) || uri.equals(CallLog.Calls.CONTENT_URI_WITH_VOICEMAIL)) {
                z = checkAccessType(uri, callerClass, hashMap, context, AccessType.CALL_LOG_ACCESS_TYPE);
            } else if (uri.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)) {
                z = checkAccessType(uri, callerClass, hashMap, context, AccessType.AUDIO_ACCESS_TYPE);
            } else {
                int i = Build.VERSION.SDK_INT;
                if (i >= 29 && uri.equals(MediaStore.Downloads.EXTERNAL_CONTENT_URI)) {
                    z = checkAccessType(uri, callerClass, hashMap, context, AccessType.DOWNLOAD_ACCESS_TYPE);
                } else if (i >= 29 && uri.equals(MediaStore.Downloads.getContentUri("external"))) {
                    z = checkAccessType(uri, callerClass, hashMap, context, AccessType.DOWNLOAD_ACCESS_TYPE);
                } else if (uri.equals(MediaStore.Files.getContentUri("external"))) {
                    z = checkAccessType(uri, callerClass, hashMap, context, AccessType.DOWNLOAD_ACCESS_TYPE);
                }
            }
        } catch (NullPointerException unused) {
        }
        if (!z || hashMap.get("sensitive_api_name") == null) {
            return false;
        }
        n5.g_2.f(new n5.b_2.r_2.a_2(hashMap), context);
        return true;
    }

    private boolean checkAccessType(
            Uri uri,
            String callerClass,
            HashMap hashMap,
            Context context,
            AccessType accessType
    ) {
        l5.e_2 rule = (l5.e_2) l5.g_2.c.a().get(accessType.featureKey);
        if (rule == null) {
            String message = accessType.featureKey + " not enabled";
            logDebugWithPrefix(this, "MP_ANDROID", message, unnamed.a_2.d(), "MP_ANDROID", message, null);
            return false;
        }
        Iterator iterator = rule.b().iterator();
        while (iterator.hasNext()) {
            if (((String) iterator.next()).contains(callerClass)) {
                return false;
            }
        }
        hashMap.put("sensitive_api_name", accessType.sensitiveApiName);
        n5.g_2.f(
                new n5.b_2.r_2.b_3(hashMap),
                context
        );
        return rule.c();
    }

    public Object queryResolver(
            Ee.c_2 chain,
            Uri uri,
            String[] projection,
            String selection,
            String[] selectionArgs,
            String sortOrder
    ) {
        if (isBlocked(this, uri)) {
            return null;
        }
        return chain.b(chain.d());
    }
}
