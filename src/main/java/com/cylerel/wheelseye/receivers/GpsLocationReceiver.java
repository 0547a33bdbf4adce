/*
 * Acts on location-provider changes, but only while a driver ID is stored. It first tells in-app
 * listeners through a local broadcast. It then either starts LocationService or brings the app's
 * launch activity forward, and finally logs whether location is on. Each location check calls
 * Utils again, so it reads the current state.
 */
package com.cylerel.wheelseye.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.cylerel.wheelseye.location.LocationService;
import com.cylerel.wheelseye.utils.AnalyticsLogger;
import com.cylerel.wheelseye.utils.SharedPreferenceManager;
import com.cylerel.wheelseye.utils.Utils;

public class GpsLocationReceiver extends BroadcastReceiver {

    /**
     * Action of the local broadcast sent on each provider change; in-app receivers must register
     * for this string with LocalBroadcastManager.
     */
    public static final String LOCATION_CHANGED = "LOCATION_CHANGED";

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d(GpsLocationReceiver.class.getSimpleName(), "LocationSettings Changed: " + Utils.isLocationEnabled(context));

        Integer driverId = SharedPreferenceManager.getDriverID(context);

        // With no stored driver ID the broadcast is ignored entirely: no local broadcast, no
        // service start and no analytics event.
        if (driverId == null) {
            return;
        }

        if (intent.getAction().matches(LocationManager.PROVIDERS_CHANGED_ACTION)) {

            Intent locationChangedIntent = new Intent(LOCATION_CHANGED);
            LocalBroadcastManager.getInstance(context).sendBroadcast(locationChangedIntent);

            // The service starts only with location on, permission held and high accuracy;
            // otherwise the launch activity comes forward.
            if (Utils.isLocationEnabled(context) && Utils.isLocationPermissionAvailable(context) && Utils.isLocationAccuracyHigh(context)) {
                Intent locationService = new Intent(context, LocationService.class);
                context.startService(locationService);
            } else {
                Intent startIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                // NEW_TASK is required to start an activity from a receiver's Context, and
                // REORDER_TO_FRONT brings an existing instance forward instead of stacking a new
                // one.
                startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                context.startActivity(startIntent);
            }

            if (Utils.isLocationEnabled(context)) {
                AnalyticsLogger.logEvent(context, AnalyticsLogger.Event.LOCATION_ENABLED);
            } else {
                AnalyticsLogger.logEvent(context, AnalyticsLogger.Event.LOCATION_DISABLED);
            }
        }
    }
}
