/*
 * On each broadcast it receives, starts BootService and then logs a phone-switched-on analytics
 * event.
 */
package com.cylerel.wheelseye.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.cylerel.wheelseye.BootService;
import com.cylerel.wheelseye.utils.AnalyticsLogger;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(BootReceiver.class.getSimpleName(), "Boot receiver called");
        Intent bootServiceIntent = new Intent(context, BootService.class);
        // The service is started before the event is logged, so a failure while logging cannot
        // keep it from starting.
        context.startService(bootServiceIntent);
        AnalyticsLogger.logEvent(context, AnalyticsLogger.Event.PHONE_SWITCHED_ON);
    }
}
