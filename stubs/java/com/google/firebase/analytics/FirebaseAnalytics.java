/*
 * Stand-in for Firebase Analytics, which can't be had here: each event is written with all its
 * parameters to the log, under the tag FirebaseAnalytics.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeSet;

public class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    /**
     * Writes "event {key=value, ...}" with the keys in order.
     */
    public void logEvent(String name, Bundle params) {
        StringBuilder line = new StringBuilder(name).append(" {");
        if (params != null) {
            String separator = "";
            for (String key : new TreeSet<>(params.keySet())) {
                line.append(separator).append(key).append('=').append(params.get(key));
                separator = ", ";
            }
        }
        Log.i(TAG, line.append('}').toString());
    }
}
