/*
 * Handles one start intent at a time on a background worker thread. If a driver id is stored, it
 * relaunches the app's launcher activity; otherwise it only writes a debug log.
 */
package com.cylerel.wheelseye;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.cylerel.wheelseye.utils.SharedPreferenceManager;

public class BootService extends IntentService {

    public BootService() {
        super(BootService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(BootService.class.getSimpleName(), "Boot service started");

        Integer driverId = SharedPreferenceManager.getDriverID(getApplicationContext());
        if (driverId != null) {
            Intent launchIntent = getApplicationContext().getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName());
            // A service context has no task of its own, so FLAG_ACTIVITY_NEW_TASK is required to
            // start an activity from here.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            getApplicationContext().startActivity(launchIntent);
        }
    }

}
