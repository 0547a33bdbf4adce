/*
 * Stand-in for Crashlytics, which can't be had here: keys and exceptions are written to the log,
 * under the tag Crashlytics.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void setString(String key, String value) {
        Log.i(TAG, key + "=" + value);
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "Exception logged", throwable);
    }
}
