// Stand-in for react-native-blob-util's ReactNativeBlobUtilUtils: emitWarningEvent(String) logs the
// warning.
package com.ReactNativeBlobUtil;

import android.util.Log;

public final class ReactNativeBlobUtilUtils {
    private static final String TAG = "ReactNativeBlobUtil";

    private ReactNativeBlobUtilUtils() {}

    public static void emitWarningEvent(String message) {
        // Only logs at debug level here; react-native-blob-util sends the warning to JS as a
        // device event.
        Log.d(TAG, message == null ? "null" : message);
    }
}
