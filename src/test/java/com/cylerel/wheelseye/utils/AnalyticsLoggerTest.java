/*
 * Checks the parameters AnalyticsLogger.logEvent adds to every event by reading back the line the
 * FirebaseAnalytics class logs, which lists the keys in sorted order as key=value pairs. One test
 * sets the driver, trip, device id and a charging battery and expects each value; the other leaves
 * them unset and expects sentinel values, lets the caller's map override a common key, and fakes
 * an older SDK level.
 */
package com.cylerel.wheelseye.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;

import com.cylerel.wheelseye.AppTestCase;
import com.cylerel.wheelseye.models.LatestTrip;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;

public class AnalyticsLoggerTest extends AppTestCase {

    /**
     * Returns only the latest logged event, so each check sees the event it has just logged.
     */
    private String logEvent(HashMap<String, String> params) {
        AnalyticsLogger.logEvent(app, "trip_screen", params);
        return events().get(events().size() - 1);
    }

    @Test
    public void anEventCarriesTheCommonParametersAndTheCallersOwn() {
        storeDriver(7);
        SharedPreferenceManager.setLatestTrip(app, new Gson().fromJson("{\"consignmentId\":502}", LatestTrip.class));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // The sticky battery broadcast is what the logger reads: level 45 of scale 100 gives 45.0
        // percent.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        HashMap<String, String> params = new HashMap<>();
        params.put("screen", "main");

        String event = logEvent(params);
        // The trailing commas make each value match in full, so driver_id=7 cannot match
        // driver_id=70.
        for (String expected : new String[]{"trip_screen {", "driver_id=7,", "consignment_id=502,", "device_id=device-1,",
                "location_enabled=true,", "location_accuracy=location_high_accuracy,", "location_permission=true,",
                "location_provider=gps,", "battery_percentage=45.0,", "battery_charging_status=CHARGING,",
                "battery_charging_source=ac,", "screen=main", "time_zone=", "current_time="}) {
            assertTrue(event, event.contains(expected));
        }
    }

    @Test
    public void missingValuesGetSentinelsAndTheCallerOverridesACommonKey() {
        HashMap<String, String> params = new HashMap<>();
        params.put("consignment_id", "none");

        String event = logEvent(params);
        assertTrue(event, event.contains("driver_id=-1,"));
        assertTrue(event, event.contains("consignment_id=none,"));
        // With no battery broadcast sent in this test, no battery keys are expected.
        assertFalse(event, event.contains("battery_percentage"));

        storeDriver(7);
        // A trip with no consignment gives -1, the same sentinel as a missing driver.
        SharedPreferenceManager.setLatestTrip(app, new LatestTrip());
        assertTrue(logEvent(null).contains("consignment_id=-1,"));

        // Below API 23 the mock location setting may never have been written.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        // SDK_INT is saved and restored in finally so the faked level cannot leak into later
        // tests.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        try {
            String oldDevice = logEvent(null);
            assertTrue(oldDevice, oldDevice.contains("location_mock_enabled=false,"));
            // EXTRA_PLUGGED 0 means unplugged, which is reported as battery.
            assertTrue(oldDevice, oldDevice.contains("battery_charging_source=battery"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
