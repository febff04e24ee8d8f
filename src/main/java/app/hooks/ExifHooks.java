/*
 * Decides whether reading a GPS-related EXIF tag should be suppressed, and returns null for such a
 * tag when the location rule blocks access. getExifTag is the hook entry: it checks the tag
 * against the fixed GPS list first, so the rule lookup, stack walk and threat reports in
 * checkLocationAccess run only for GPS tags. A single instance is created in the static
 * initializer. If that throws, the error is kept and getInstance rethrows it wrapped in
 * HookInitError. checkLocationAccess reads the shared ProtectionManager application and
 * configuration rules.
 */
package app.hooks;

import android.app.Application;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.guard.HookIds;
import app.guard.HookRule;
import app.guard.ProtectionManager;
import app.threat.ThreatEvent;
import app.threat.ThreatType;
import hooking.HookChain;
import hooking.HookInitError;
import logging.ReportLogger;

public class ExifHooks {

    public static ExifHooks instance;

    /**
     * Fixed list of EXIF GPS tag names; List.contains compares with equals, so a tag must match
     * exactly, including case.
     */
    static List gpsTags = ListUtils.toUnmodifiableList(new String[]{"GPSVersionID", "GPSLatitudeRef", "GPSLatitude", "GPSLongitudeRef", "GPSLongitude", "GPSAltitudeRef", "GPSAltitude", "GPSTimeStamp", "GPSSatellites", "GPSStatus", "GPSMeasureMode", "GPSDOP", "GPSSpeedRef", "GPSSpeed", "GPSTrackRef", "GPSTrack", "GPSImgDirectionRef", "GPSImgDirection", "GPSMapDatum", "GPSDestLatitudeRef", "GPSDestLatitude", "GPSDestLongitudeRef", "GPSDestLongitude", "GPSDestBearingRef", "GPSDestBearing", "GPSDestDistanceRef", "GPSDestDistance", "GPSProcessingMethod", "GPSAreaInformation", "GPSDateStamp", "GPSDifferential", "GPSHPositioningError", "GPSInfoIFDPointer"});

    /**
     * Holds whatever the static initializer threw, so getInstance can attach it as the cause; it
     * stays null on success.
     */
    private static Throwable initError;

    public static List getGpsTags() {
        return gpsTags;
    }

    public static boolean isLocationBlocked(ExifHooks _this) {
        return _this.checkLocationAccess();
    }

    static {
        // Catching Throwable keeps class loading from failing, and the failure surfaces later from
        // getInstance instead.
        try {
            init();
        } catch (Throwable th) {
            initError = th;
        }
    }

    private static void init() {
        instance = new ExifHooks();
    }

    public static ExifHooks getInstance() {
        if (instance != null) {
            return instance;
        }
        throw new HookInitError("com.brisario.hooks.ExifHooks", initError);
    }

    final static int logDebug(ExifHooks _this, String tag, String debugInfo) {
        return Log.d(tag, debugInfo);
    }

    // GPS tags read as null while location access is blocked
    public Object getExifTag(HookChain chain, String tag) {
        // The && short-circuits, so a non-GPS tag never triggers the rule lookup or any threat
        // report.
        if (getGpsTags().contains(tag) && isLocationBlocked(this)) {
            return null;
        }
        return chain.proceed(chain.getArgs());
    }

    boolean checkLocationAccess() {
        Application application = ProtectionManager.application;
        // Without an application there is nothing to report to, so access is treated as not
        // blocked and the tag is read normally.
        if (application == null) {
            return false;
        }
        Map<String, HookRule> hookRules = ProtectionManager.config.getRules();
        HookRule rule = hookRules.get(HookIds.EXIF_LOCATION);
        // No EXIF location rule means the feature is off: a debug entry is logged and the read
        // passes through.
        if (rule == null) {
            ReportLogger logger = ReportLogger.getInstance();
            Object[] logArgs = {this, "MP_ANDROID", "exif location not enabled"};
            logger.debug("MP_ANDROID", "exif location not enabled", new ExifLogAction(logArgs));
            return false;
        }
        String apiCaller = CallStackInspector.findCallerClass(Thread.currentThread().getStackTrace(), "");
        HashMap hashMap = new HashMap();
        hashMap.put("context_marker", apiCaller);
        hashMap.put("sensitive_api_name", "PHOTO_EXIF");
        // Callers on the rule's allow list are not checked
        for (String allowedCaller: rule.getAllowedCallers()) {
            // An entry matches when it contains the caller name as a substring, e.g. an entry
            // "com.x.PhotoUtil" matches a caller "PhotoUtil".
            if (allowedCaller.contains(apiCaller)) {
                return false;
            }
        }
        // The request is reported before the block decision, so every read by a caller not on the
        // allow list produces a requested event, and a blocked read adds a second, blocked event
        // built from the same map.
        ThreatEvent.report(new ThreatType.SensitiveApi.SensitiveApiRequested(hashMap), application);
        if (rule.isBlockEnabled()) {
            ThreatEvent.report(new ThreatType.SensitiveApi.SensitiveApiBlocked(hashMap), application);
            return true;
        }
        return false;
    }
}
