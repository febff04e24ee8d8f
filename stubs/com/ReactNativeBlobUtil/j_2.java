// Stand-in for react-native-blob-util's logging helper (here named j_2): a(String) logs a message.
package com.ReactNativeBlobUtil;

import android.util.Log;

public final class j_2 {
    private static final String TAG = "ReactNativeBlobUtil";

    private j_2() {}

    public static void a(String message) {
        Log.d(TAG, message == null ? "null" : message);
    }
}
