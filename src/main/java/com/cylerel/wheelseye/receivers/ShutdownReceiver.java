/*
 * Records a phone-switched-off analytics event for every broadcast it receives, without checking
 * the intent.
 */
package com.cylerel.wheelseye.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cylerel.wheelseye.utils.AnalyticsLogger;

public class ShutdownReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AnalyticsLogger.logEvent(context, AnalyticsLogger.Event.PHONE_SWITCHED_OFF);
    }
}
