/*
 * Handles connectivity broadcasts: when a driver ID is stored it forwards a NETWORK_CHANGED local
 * broadcast to in-app listeners, and it always logs the mobile-data and Wi-Fi states.
 */
package com.cylerel.wheelseye.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.cylerel.wheelseye.utils.AnalyticsLogger;
import com.cylerel.wheelseye.utils.SharedPreferenceManager;
import com.cylerel.wheelseye.utils.Utils;

public class NetworkChangeReceiver extends BroadcastReceiver {

    public static final String NETWORK_CHANGED = "NETWORK_CHANGED";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(NetworkChangeReceiver.class.getSimpleName(), "Network Changed: " + Utils.isInternetConnected(context));

        Integer driverId = SharedPreferenceManager.getDriverID(context);

        // Unlike the GPS receiver, a missing driver ID only skips this local broadcast; the
        // analytics below still run.
        if (driverId != null) {
            Intent networkChangedIntent = new Intent(NETWORK_CHANGED);
            LocalBroadcastManager.getInstance(context).sendBroadcast(networkChangedIntent);
        }

        // Both checks read the current settings, so one change logs both radios; for example,
        // Wi-Fi turning on with mobile data off logs MOBILE_DATA_DISABLED and then WIFI_ENABLED.
        if (Utils.isMobileDataEnabled(context)) {
            AnalyticsLogger.logEvent(context, AnalyticsLogger.Event.MOBILE_DATA_ENABLED);
        } else {
            AnalyticsLogger.logEvent(context, AnalyticsLogger.Event.MOBILE_DATA_DISABLED);
        }

        if (Utils.isWifiEnabled(context)) {
            AnalyticsLogger.logEvent(context, AnalyticsLogger.Event.WIFI_ENABLED);
        } else {
            AnalyticsLogger.logEvent(context, AnalyticsLogger.Event.WIFI_DISABLED);
        }
    }
}
