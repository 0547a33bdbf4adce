/*
 * Logs one analytics event for each airplane-mode broadcast it receives.
 */
package com.cylerel.wheelseye.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cylerel.wheelseye.utils.AnalyticsLogger;
import com.cylerel.wheelseye.utils.Utils;

public class AirplaneModeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Reads the current setting through Utils rather than the intent, so the logged event
        // matches the state when this runs.
        if (Utils.isAirplaneModeOn(context)) {
            AnalyticsLogger.logEvent(context, AnalyticsLogger.Event.AIRPLANE_MODE_ON);
        } else {
            AnalyticsLogger.logEvent(context, AnalyticsLogger.Event.AIRPLANE_MODE_OFF);
        }


    }
}
