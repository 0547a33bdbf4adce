/*
 * Logs a date-time-changed analytics event for every broadcast it receives, without looking at the
 * intent's action or extras.
 */
package com.cylerel.wheelseye.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cylerel.wheelseye.utils.AnalyticsLogger;

public class DateTimeChangedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AnalyticsLogger.logEvent(context, AnalyticsLogger.Event.DATE_TIME_CHANGED);
    }
}
