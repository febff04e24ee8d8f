/*
 * Checks content-resolver queries against configured rules before they run. queryResolver asks
 * checkUriAccess whether the URI is blocked. checkUriAccess maps the URI to an AccessType, records
 * the calling class found by CallStackInspector, and asks checkAccessType for that type's rule. A
 * request is reported whenever a rule exists and the caller is not allowed, and a block is
 * reported as well when the rule enables blocking. Blocked queries return null instead of a
 * cursor.
 */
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
        // Any failure while building the singleton is captured, so class loading itself succeeds,
        // and getInstance later throws with the saved cause.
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
            throw new hooking.HookInitError(
                    "com.brisario.hooks.ContentResolverHook",
                    initError
            );
        }
        return instance;
    }

    private static final int logDebugRaw(ContentResolverHook contentResolverHook, String tag, String message) {
        return Log.d(tag, message);
    }

    private static final int logDebugWithPrefix(ContentResolverHook contentResolverHook, String tag, String message, logging.ReportLogger debugLogger, String tagPrefix, String text, logging.LogAction hookArgs) {
        return logDebugRaw(contentResolverHook, tagPrefix + "MP_ANDROID", text);
    }

    public static boolean isBlocked(ContentResolverHook contentResolverHook, Uri uri) {
        return contentResolverHook.checkUriAccess(uri);
    }

    /**
     * featureKey selects the rule in the protection config, and sensitiveApiName is the label
     * placed in the report map.
     */
    public enum AccessType {
        PHOTO_ACCESS_TYPE(app.guard.HookIds.PHOTOS, "PHOTO_ACCESS"),
        VIDEO_ACCESS_TYPE(app.guard.HookIds.VIDEOS, "VIDEO"),
        DOWNLOAD_ACCESS_TYPE(app.guard.HookIds.DOWNLOADS, "DOWNLOADS"),
        CALENDAR_ACCESS_TYPE(app.guard.HookIds.CALENDAR, "CALENDAR"),
        CONTACTS_ACCESS_TYPE(app.guard.HookIds.CONTACTS, "CONTACTS"),
        AUDIO_ACCESS_TYPE(app.guard.HookIds.AUDIO, "AUDIO"),
        CALL_LOG_ACCESS_TYPE(app.guard.HookIds.CALL_LOG, "CALL_LOG");

        final String featureKey;
        final String sensitiveApiName;

        AccessType(String featureKey, String sensitiveApiName) {
            this.featureKey = featureKey;
            this.sensitiveApiName = sensitiveApiName;
        }
    }

    /**
     * Without an application context, no query is blocked.
     */
    private boolean checkUriAccess(Uri uri) {
        Context context = app.guard.ProtectionManager.application;
        if (context == null) {
            return false;
        }
        HashMap hashMap = new HashMap();
        // The caller class is stored in the report map and also matched against each rule's
        // allowed callers.
        String callerClass = CallStackInspector.findCallerClass(Thread.currentThread().getStackTrace(), "");
        hashMap.put("context_marker", callerClass);
        boolean blocked = false;
        try {
            // Media, call-log and download URIs must equal the platform constants exactly.
            // Contacts and calendar match on the authority alone, so any path under those
            // authorities counts.
            if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
                blocked = checkAccessType(uri, callerClass, hashMap, context, AccessType.PHOTO_ACCESS_TYPE);
            } else if (uri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)) {
                blocked = checkAccessType(uri, callerClass, hashMap, context, AccessType.VIDEO_ACCESS_TYPE);
            } else if (uri.getAuthority().equals("com.android.contacts")) {
                blocked = checkAccessType(uri, callerClass, hashMap, context, AccessType.CONTACTS_ACCESS_TYPE);
            } else if (uri.getAuthority().equals("com.android.calendar")) {
                blocked = checkAccessType(uri, callerClass, hashMap, context, AccessType.CALENDAR_ACCESS_TYPE);
            } else if (uri.equals(CallLog.Calls.CONTENT_URI) || uri.equals(CallLog.Calls.CONTENT_URI_WITH_VOICEMAIL)) {
                blocked = checkAccessType(uri, callerClass, hashMap, context, AccessType.CALL_LOG_ACCESS_TYPE);
            } else if (uri.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)) {
                blocked = checkAccessType(uri, callerClass, hashMap, context, AccessType.AUDIO_ACCESS_TYPE);
            } else {
                // The Downloads collection exists only from Android Q, hence the version checks.
                // The Files URI is compared on every version.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && uri.equals(MediaStore.Downloads.EXTERNAL_CONTENT_URI)) {
                    blocked = checkAccessType(uri, callerClass, hashMap, context, AccessType.DOWNLOAD_ACCESS_TYPE);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && uri.equals(MediaStore.Downloads.getContentUri("external"))) {
                    blocked = checkAccessType(uri, callerClass, hashMap, context, AccessType.DOWNLOAD_ACCESS_TYPE);
                } else if (uri.equals(MediaStore.Files.getContentUri("external"))) {
                    blocked = checkAccessType(uri, callerClass, hashMap, context, AccessType.DOWNLOAD_ACCESS_TYPE);
                }
            }
        } catch (NullPointerException unused) {
        }
        // A block needs both a true result and a recorded API name. checkAccessType sets the name
        // before it returns the block flag.
        if (!blocked || hashMap.get("sensitive_api_name") == null) {
            return false;
        }
        app.threat.ThreatEvent.report(new app.threat.ThreatType.SensitiveApi.SensitiveApiBlocked(hashMap), context);
        return true;
    }

    private boolean checkAccessType(
            Uri uri,
            String callerClass,
            HashMap hashMap,
            Context context,
            AccessType accessType
    ) {
        // A missing rule means the feature is off: the call is logged and the query is allowed.
        app.guard.HookRule rule = app.guard.ProtectionManager.config.getRules().get(accessType.featureKey);
        if (rule == null) {
            String message = accessType.featureKey + " not enabled";
            logDebugWithPrefix(this, "MP_ANDROID", message, logging.ReportLogger.getInstance(), "MP_ANDROID", message, null);
            return false;
        }
        Iterator iterator = rule.getAllowedCallers().iterator();
        while (iterator.hasNext()) {
            // If the caller class appears inside any allowed-caller entry, the query is allowed
            // without a report.
            if (((String) iterator.next()).contains(callerClass)) {
                return false;
            }
        }
        hashMap.put("sensitive_api_name", accessType.sensitiveApiName);
        // The request is reported even when blocking is disabled. The returned flag only decides
        // whether the query is refused.
        app.threat.ThreatEvent.report(
                new app.threat.ThreatType.SensitiveApi.SensitiveApiRequested(hashMap),
                context
        );
        return rule.isBlockEnabled();
    }

    /**
     * The query parameters are not consulted. The check uses only the URI, and the chain proceeds
     * with its own stored arguments.
     */
    public Object queryResolver(
            hooking.HookChain chain,
            Uri uri,
            String[] projection,
            String selection,
            String[] selectionArgs,
            String sortOrder
    ) {
        if (isBlocked(this, uri)) {
            return null;
        }
        return chain.proceed(chain.getArgs());
    }
}
