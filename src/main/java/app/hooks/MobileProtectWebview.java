/*
 * Inspects a WebView's file-access settings when the hooked call runs and reports whether they are
 * secure. Under a blocking webviews rule it then turns all three file-access flags off before the
 * call continues. chain.getThisObject() must be a WebView, or the cast fails. Each return path
 * calls chain.proceed once with the original arguments, so only the settings can change, never the
 * call's inputs. As in the other hooks, a single instance comes from the static initializer, and
 * getInstance rethrows a stored init failure.
 */
package app.hooks;

import android.app.Application;
import android.util.Log;
import android.webkit.WebView;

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

public class MobileProtectWebview {

    public static MobileProtectWebview instance;

    private static Throwable initError;

    static {
        try {
            init();
        } catch (Throwable th) {
            initError = th;
        }
    }

    private static void init() {
        instance = new MobileProtectWebview();
    }

    public static MobileProtectWebview getInstance() {
        if (instance != null) {
            return instance;
        }
        throw new HookInitError("com.brisario.hooks.MobileProtectWebview", initError);
    }

    private final static int logDebug(MobileProtectWebview _this, String tag, String debugInfo) {
        return Log.d(tag, debugInfo);
    }

    private final static int logNotEnabled(MobileProtectWebview _this, String tag, String message, ReportLogger logger, String hnName, String debugInfo, LogAction action) {
        // Only hnName and debugInfo are used; the log tag is hnName with "MP_ANDROID" appended.
        return logDebug(_this, new StringBuilder(String.valueOf(hnName)).append("MP_ANDROID").toString(), debugInfo);
    }

    public void restrictWebViewFileAccess(HookChain chain) {
        Application application = ProtectionManager.application;
        if (application == null) {
            chain.proceed(chain.getArgs());
            return;
        }
        Map<String, HookRule> hookRules = ProtectionManager.config.getRules();
        HookRule rule = hookRules.get(HookIds.WEBVIEWS);
        // A missing webviews rule means the feature is off, so the settings are neither checked
        // nor changed.
        if (rule == null) {
            logNotEnabled(this, "MP_ANDROID", "webviews not enabled", ReportLogger.getInstance(), "MP_ANDROID", "webviews not enabled", null);
            chain.proceed(chain.getArgs());
            return;
        }
        String apiCaller = CallStackInspector.findCallerClass(Thread.currentThread().getStackTrace(), "");
        // Set on the first allow-list entry that contains the caller name; a match skips the
        // settings check, the reports and any hardening.
        boolean found = false;
        // Callers on the rule's allow list are not checked
        for (String allowedCaller: rule.getAllowedCallers()) {
            if (allowedCaller.contains(apiCaller)) {
                found = true;
                break;
            }
        }
        if (found) {
            chain.proceed(chain.getArgs());
            return;
        }
        HashMap hashMap = new HashMap();
        hashMap.put("context_marker", apiCaller);
        WebView webView = (WebView) chain.getThisObject();
        boolean allowFileAccess = webView.getSettings().getAllowFileAccess();
        boolean allowFileAccessFromFileURLs = webView.getSettings().getAllowFileAccessFromFileURLs();
        boolean allowUniversalAccessFromFileURLs = webView.getSettings().getAllowUniversalAccessFromFileURLs();
        // The settings count as secure only when all three flags are false; e.g. file access on
        // with both URL flags off is still reported as insecure.
        if (!allowFileAccess && !allowFileAccessFromFileURLs && !allowUniversalAccessFromFileURLs) {
            ThreatEvent.report(new ThreatType.SecureWebView.SecureWebViewInitialized(hashMap), application);
        } else {
            ThreatEvent.report(new ThreatType.InsecureWebViewInitialized(hashMap), application);
        }
        // The secure or insecure report above describes the settings as found. Blocking then
        // forces all three flags off and adds a second report, even when they were already off.
        if (rule.isBlockEnabled()) {
            webView.getSettings().setAllowFileAccess(false);
            webView.getSettings().setAllowFileAccessFromFileURLs(false);
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            ThreatEvent.report(new ThreatType.SecureWebView.SecureWebViewInitializedByMp(hashMap), application);
        }
        // Proceeds after any settings change, so the hooked method runs with the hardened
        // settings.
        chain.proceed(chain.getArgs());
    }
}
