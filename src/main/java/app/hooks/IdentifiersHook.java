/*
 * Intercepts secure-settings lookups and applies the identifiers rule from ProtectionManager's
 * configuration to the "android_id" key only. Other keys, a missing application, a missing rule or
 * a caller on the allow list all pass straight through via chain.proceed with the unchanged
 * arguments. Otherwise a requested event is reported. When blocking is enabled, a blocked event
 * follows and a fixed string is returned instead of the real value. The single instance is built
 * in the static initializer, and any failure there is kept for getInstance to rethrow.
 */
package app.hooks;

import android.app.Application;
import android.content.ContentResolver;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import app.guard.HookIds;
import app.guard.HookRule;
import app.guard.ProtectionManager;
import app.threat.ThreatEvent;
import app.threat.ThreatType;
import hooking.HookChain;
import hooking.HookInitError;
import logging.LogAction;
import logging.ReportLogger;

public class IdentifiersHook {

    public static IdentifiersHook instance;

    private static Throwable initError;

    static {
        try {
            init();
        } catch (Throwable th) {
            initError = th;
        }
    }

    private static void init() {
        instance = new IdentifiersHook();
    }

    public static IdentifiersHook getInstance() {
        if (instance != null) {
            return instance;
        }
        throw new HookInitError("com.brisario.hooks.IdentifiersHook", initError);
    }

    private final static int logDebug(IdentifiersHook _this, String tag, String debugInfo) {
        return Log.d(tag, debugInfo);
    }

    /**
     * Only hnName and debugInfo are used: the log tag is hnName followed by "MP_ANDROID", e.g.
     * "MP_ANDROIDMP_ANDROID" for the call below.
     */
    private final static int logNotEnabled(IdentifiersHook _this, String tag, String message, ReportLogger logger, String hnName, String debugInfo, LogAction action) {
        return logDebug(_this, new StringBuilder(String.valueOf(hnName)).append("MP_ANDROID").toString(), debugInfo);
    }

    public Object interceptSecureSetting(HookChain chain, ContentResolver cr, String str) {
        // Calling equals on str means a null key throws NullPointerException here, before the
        // chain proceeds.
        if (str.equals("android_id")) {
            Application application = ProtectionManager.application;
            if (application == null) {
                return chain.proceed(chain.getArgs());
            }
            Map<String, HookRule> hookRules = ProtectionManager.config.getRules();
            HookRule rule = hookRules.get(HookIds.IDENTIFIERS);
            if (rule == null) {
                logNotEnabled(this, "MP_ANDROID", "identifiers not enabled", ReportLogger.getInstance(), "MP_ANDROID", "identifiers not enabled", null);
                return chain.proceed(chain.getArgs());
            }
            String apiCaller = CallStackInspector.findCallerClass(Thread.currentThread().getStackTrace(), "");
            // Set on the first allow-list entry that contains the caller name as a substring; a
            // match skips both reports.
            boolean found = false;
            // Callers on the rule's allow list are not checked
            for (String allowedCaller: rule.getAllowedCallers()) {
                if (allowedCaller.contains(apiCaller)) {
                    found = true;
                    break;
                }
            }
            if (found) {
                return chain.proceed(chain.getArgs());
            }
            HashMap hashMap = new HashMap();
            hashMap.put("sensitive_api_name", "ANDROID_ID");
            hashMap.put("context_marker", apiCaller);
            // Both reports share one event map, so the blocked event carries the same API name and
            // caller as the requested one.
            ThreatEvent.report(new ThreatType.SensitiveApi.SensitiveApiRequested(hashMap), application);
            if (rule.isBlockEnabled()) {
                ThreatEvent.report(new ThreatType.SensitiveApi.SensitiveApiBlocked(hashMap), application);
                // Returning here skips chain.proceed, so the real settings lookup never runs for a
                // blocked caller.
                return "0000000000000000";
            }
            return chain.proceed(chain.getArgs());
        }
        return chain.proceed(chain.getArgs());
    }
}
