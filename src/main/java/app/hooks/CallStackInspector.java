/*
 * Inspects stack traces for the hook code. It checks whether any frame except the last has a class
 * name containing a marker, and it searches for the first frame whose class starts with none of a
 * list of skipped prefixes. Both methods log through Log.d with the "MP_ANDROID" tag, and
 * findCallerClass reads the package name from ProtectionManager.application only for its warning.
 */
package app.hooks;

import android.content.Context;
import android.util.Log;

public abstract class CallStackInspector {
    private static final String[] hookFrameClasses = {
            "java.lang.Thread.getStackTrace",
            "dalvik.system.VMStack.getThreadStackTrace",
            "com.brisario.android.dynamicscanner",
            "com.brisario.android.androidfindings",
            "com.brisario.android.xposed",
            "de.robv.android.xposed.",
            "com.swift.sandhook.",
            "SandHooker",
            "MobileProtect"
    };
    private static String logPrefix = " CallStackInspector";
    /**
     * A frame is skipped as soon as its class name starts with any of these entries, so their
     * order does not change the result.
     */
    private static final String[] skippedClassPrefixes = {
            "com.brisario.android.dynamicscanner.",
            "com.brisario.android.androidfindings",
            "com.brisario.android.xposed",
            "com.brisario.mobileprotect_antifraud",
            "com.brisario.mobileprotect",
            "de.robv.android.xposed.",
            "com.swift.sandhook.",
            "SandHooker",
            "com.jaredrummler.android.",
            "android.",
            "android.content.",
            "android.net.",
            "com.android.",
            "com.android.volley.",
            "com.android.volley.toolbox.",
            "com.android.volley.toolbox.BasicNetwork",
            "com.android.internal.os.ZygoteInit",
            "java.lang.",
            "java.io.",
            "java.security.",
            "dalvik.system.",
            "javax.",
            "java.util.",
            "java.util.concurrent.",
            "java.util.concurrent.ThreadPoolExecutor$Worker",
            "sun.reflect.",
            "org.junit.",
            "com.intellij.",
            "",
            "libcore.",
            "java.net.",
            "jdk.internal",
            "org.gradle.",
            "org.apache.",
            "org.chromium.",
            "",
            "com.koushikdutta.ion.",
            "org.springframework.",
            "com.google.android.gms",
            "",
            "com.squareup.picasso.",
            "",
            "com.google.api",
            "",
            "uk.co.chrisjenx.calligraphy.",
            "com.google.firebase",
            "MobileProtect",
            "com.brisario.hooks"
    };

    private static final int logDebug(String tag, String message) {
        return Log.d(tag, message);
    }

    /**
     * Only tagPrefix and text reach the log. The tag is built as tagPrefix plus "MP_ANDROID", and
     * the other parameters are ignored.
     */
    private static final int logDebugWithTag(String tag, String message, logging.ReportLogger debugLogger, String tagPrefix, String text, logging.LogAction hookArgs) {
        return logDebug(tagPrefix + "MP_ANDROID", text);
    }

    private static final int logDebugRaw(String tag, String message) {
        return Log.d(tag, message);
    }

    /**
     * Only tagPrefix and text reach the log, in the same way as logDebugWithTag.
     */
    private static final int logDebugWithContext(String tag, String message, logging.ReportLogger debugLogger, String tagPrefix, String text, logging.LogAction hookArgs) {
        return logDebugRaw(tagPrefix + "MP_ANDROID", text);
    }

    // The last frame is not checked.
    public static boolean stackContainsClass(StackTraceElement[] elements, String marker) {
        if (elements == null || elements.length == 0) {
            String message = logPrefix + " StackTrace null or empty";
            logDebugWithTag("MP_ANDROID", message, logging.ReportLogger.getInstance(), "MP_ANDROID", message, null);
            return false;
        }
        for (int i = 0; i < elements.length - 1; i++) {
            // The match is by substring, so the marker "gradle" matches a class such as
            // "org.gradle.x".
            if (elements[i].getClassName().contains(marker)) {
                return true;
            }
        }
        return false;
    }

    // Returns the first frame whose class does not start with a known framework or hook prefix.
    public static String findCallerClass(StackTraceElement[] elements, String marker) {
        if (elements == null || elements.length == 0) {
            return "";
        }
        Context context = app.guard.ProtectionManager.application;
        String packageName = context != null ? context.getPackageName() : "";
        for (StackTraceElement stackTraceElement : elements) {
            String className = stackTraceElement.getClassName();
            String[] prefixes = skippedClassPrefixes;
            int length = prefixes.length;
            int i = 0;
            while (true) {
                if (i >= length) {
                    return className;
                }
                // One named test class is never skipped, even when its name starts with a listed
                // prefix.
                if (className.startsWith(prefixes[i]) && !className.equals("com.brisario.android.dynamicscanner.scanner.CallStackInspectorTest$MockClass")) {
                    break;
                } else {
                    i++;
                }
            }
        }
        // Both outcomes return an empty string. The warning is logged only when the stack does not
        // end in a Thread frame or when some frame mentions "gradle".
        if ((elements[elements.length - 1].getClassName().contains(Thread.class.getName())) && !stackContainsClass(elements, "gradle")) {
            return "";
        }
        String message = logPrefix + " Error: The hook was most likely not triggered by " + packageName;
        logDebugWithContext("MP_ANDROID", message, logging.ReportLogger.getInstance(), "MP_ANDROID", message, null);
        return "";
    }
}
