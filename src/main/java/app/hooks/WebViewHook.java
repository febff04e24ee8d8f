/*
 * Filters WebView permission requests. Audio capture is checked against the microphone rule and
 * video capture against the camera rule; each such resource gets a requested event and is dropped
 * from the list when its rule blocks. The hooked call then proceeds with a
 * PermissionRequestWrapper whose getResources returns only the remaining resources, while origin,
 * grant and deny still go to the original request. With no application set, the wrapper carries
 * every resource. Any throwable during filtering is logged, and the chain proceeds with the
 * untouched original arguments. There is no allow-list check here.
 */
package app.hooks;

import android.app.Application;
import android.net.Uri;
import android.util.Log;
import android.webkit.PermissionRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import app.guard.HookIds;
import app.guard.HookRule;
import app.guard.ProtectionManager;
import app.threat.ThreatEvent;
import app.threat.ThreatType;
import hooking.HookChain;
import hooking.HookInitError;

public class WebViewHook {

    public static WebViewHook instance;

    private static Throwable initError;

    static {
        try {
            init();
        } catch (Throwable th) {
            initError = th;
        }
    }

    private static void init() {
        instance = new WebViewHook();
    }

    public static WebViewHook getInstance() {
        if (instance != null) {
            return instance;
        }
        throw new HookInitError("com.brisario.hooks.WebViewHook", initError);
    }

    public void onPermissionRequest(HookChain chain, PermissionRequest request) {
        // Captured before the try so the fallback path can proceed with the original arguments
        // unchanged.
        Object[] chainArgs = chain.getArgs();
        Object[] newArgs;
        try {
            Application application = ProtectionManager.application;
            // A mutable copy: removals happen here while the loop walks the request's own array,
            // so the list is never modified during its own iteration.
            ArrayList resources = new ArrayList(Arrays.asList(request.getResources()));
            if (application != null) {
                Map<String, HookRule> hookRules = ProtectionManager.config.getRules();
                String apiCaller = CallStackInspector.findCallerClass(Thread.currentThread().getStackTrace(), "");
                // Resources other than audio and video capture are neither reported nor removed.
                for (String r : request.getResources()) {
                    boolean blocked = false;
                    if (r.equals("android.webkit.resource.AUDIO_CAPTURE")) {
                        HookRule hookRule = hookRules.get(HookIds.MICROPHONE);
                        // containsKey guards the rule lookup. A rule with blocking off still
                        // produces a requested event, but the resource stays.
                        if (hookRules.containsKey(HookIds.MICROPHONE) && hookRule.isBlockEnabled()) {
                            blocked = true;
                        }
                        HashMap hashMap = new HashMap();
                        hashMap.put("sensitive_api_name", "MICROPHONE");
                        hashMap.put("context_marker", apiCaller);
                        ThreatEvent.report(new ThreatType.SensitiveApi.SensitiveApiRequested(hashMap), application);
                        if (blocked) {
                            // Each loop pass removes one equal entry, so a request of [AUDIO,
                            // AUDIO, VIDEO] under a microphone block loses both AUDIO entries
                            // across two passes.
                            resources.remove(r);
                            ThreatEvent.report(new ThreatType.SensitiveApi.SensitiveApiBlocked(hashMap), application);
                        }
                    } else if (r.equals("android.webkit.resource.VIDEO_CAPTURE")) {
                        HookRule hookRule = hookRules.get(HookIds.CAMERA);
                        if (hookRules.containsKey(HookIds.CAMERA) && hookRule.isBlockEnabled()) {
                            blocked = true;
                        }
                        HashMap hashMap = new HashMap();
                        hashMap.put("sensitive_api_name", "CAMERA");
                        hashMap.put("context_marker", apiCaller);
                        ThreatEvent.report(new ThreatType.SensitiveApi.SensitiveApiRequested(hashMap), application);
                        if (blocked) {
                            resources.remove(r);
                            ThreatEvent.report(new ThreatType.SensitiveApi.SensitiveApiBlocked(hashMap), application);
                        }
                    }
                }
            }
            // toArray with a zero-length array returns a String[] sized to what remains, e.g. an
            // empty array when every requested resource was blocked.
            newArgs = new Object[]{new PermissionRequestWrapper(request, (String[]) resources.toArray(new String[0]))};
        } catch (Throwable t) {
            // The finally makes the chain proceed even if logging itself throws.
            try {
                Log.e("MP_ANDROID", "Error during webview permission request", t);
            } finally {
                chain.proceed(chainArgs);
            }
            return;
        }
        chain.proceed(newArgs);
    }

    // Forwards to the original request but reports only the still permitted resources
    private static class PermissionRequestWrapper extends PermissionRequest {

        /**
         * Filtered list returned by getResources; grant does not consult it and forwards its own
         * argument unchanged to the original request.
         */
        String[] resources;
        PermissionRequest original;

        public PermissionRequestWrapper(PermissionRequest originalRequest, String[] resources) {
            this.original = originalRequest;
            this.resources = resources;
        }

        @Override
        public Uri getOrigin() {
            return original.getOrigin();
        }

        @Override
        public String[] getResources() {
            return resources;
        }

        @Override
        public void grant(String[] resources) {
            original.grant(resources);
        }

        @Override
        public void deny() {
            original.deny();
        }
    }
}
