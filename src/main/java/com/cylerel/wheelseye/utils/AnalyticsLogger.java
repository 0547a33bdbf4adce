/*
 * Sends Firebase Analytics events, each with a bundle of context parameters gathered fresh on
 * every call. The bundle holds the stored driver id and latest trip consignment id from
 * SharedPreferenceManager, device build fields, time zone and UTC time, and location and battery
 * state read through Utils. logEvent is the entry point: it creates the shared FirebaseAnalytics
 * instance if init was not called first, builds the common bundle in getBundle, then overlays any
 * caller parameters. An exception thrown while collecting or sending is caught and printed, so it
 * does not reach the caller.
 */
package com.cylerel.wheelseye.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;

import com.cylerel.wheelseye.models.LatestTrip;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Analytics logger class. Logs analytical data to Firebase Analytics.
 */

public class AnalyticsLogger {

    /**
     * Static, so one instance serves every caller in the process; it is set by init, or by the
     * first logEvent when init was never called.
     */
    private static FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Sent as driver_id when getDriverID finds nothing stored, so the key is still present.
     */
    private static final int INVALID_USER_ID = -1;
    private static final int INVALID_CONSIGNMENT_ID = -1;

    /**
     * Event name strings for logEvent's event argument; as compile-time constants they are read
     * without creating an instance of this inner class.
     */
    public class Event {

        public static final String APP_OPEN = "app_open";
        public static final String APP_CLOSE = "app_close";
        public static final String LOGIN = "login";
        public static final String LOGOUT = "log_out_successful";

        public static final String LOCATION_ENABLED = "location_enabled";
        public static final String LOCATION_DISABLED = "location_disabled";
        public static final String DATE_TIME_CHANGED = "date_time_changed";
        public static final String WIFI_ENABLED = "wifi_enabled";
        public static final String WIFI_DISABLED = "wifi_disabled";
        public static final String MOBILE_DATA_ENABLED = "mobile_data_enabled";
        public static final String MOBILE_DATA_DISABLED = "mobile_data_disabled";
        public static final String AIRPLANE_MODE_ON = "airplane_mode_on";
        public static final String AIRPLANE_MODE_OFF = "airplane_mode_off";
        public static final String PHONE_SWITCHED_ON = "phone_switch_on";
        public static final String PHONE_SWITCHED_OFF = "phone_switch_off";

    }

    /**
     * Bundle keys written by getBundle; a caller parameter with the same key replaces the value
     * stored here.
     */
    private class Param {
        static final String DRIVER_ID = "driver_id";
        static final String CONSIGNMENT_ID = "consignment_id";

        static final String DEVICE_ID = "device_id";
        static final String OS_VERSION = "os_version";
        static final String DEVICE = "device";
        static final String MODEL = "model";
        static final String PRODUCT = "product";
        static final String BRAND = "brand";
        static final String MANUFACTURER = "manufacturer";
        static final String TIME_ZONE = "time_zone";
        static final String CURRENT_TIME = "current_time"; // yyyy-MM-dd'T'HH:mm:ss.SSS'Z'

        static final String LOCATION_ENABLED = "location_enabled";
        static final String LOCATION_ACCURACY = "location_accuracy";
        static final String LOCATION_PERMISSION = "location_permission";
        static final String LOCATION_PROVIDER = "location_provider";
        static final String LOCATION_MOCK_ENABLED = "location_mock_enabled";

        static final String BATTERY_PERCENTAGE = "battery_percentage";
        static final String BATTERY_CHARGING_STATUS = "battery_charging_status";
        static final String BATTERY_CHARGING_SOURCE = "battery_charging_source";
        static final String BATTERY_POWER_SAVER = "battery_power_saver"; // (API 21+)
        static final String BATTERY_IDLE_MODE = "battery_idle_mode"; // (API 23+)

    }

    /**
     * Initialise Analytics
     */
    public static void init(Context context) {
        // FirebaseAnalytics.getInstance hands back the library's shared instance, so every
        // logEvent after this reuses it.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Log only event
     */
    public static void logEvent(Context context, String event) {
        // With null params only the common bundle from getBundle is sent.
        logEvent(context, event, null);
    }

    /**
     * Log analytical event and its parameters
     */
    public static void logEvent(Context context, String event, HashMap<String, String> params) {
        try {
            // Lazy initialisation lets events be logged even when init was never called.
            if (mFirebaseAnalytics==null) {
                init(context);
            }

            // Common parameters go in first, so caller entries put afterwards override any key
            // they share; for example, a caller "device" entry replaces Build.DEVICE.
            Bundle bundle = getBundle(context);
            if (params != null && params.size() > 0){
                for (Map.Entry<String, String> paramEntry : params.entrySet()){
                    bundle.putString(paramEntry.getKey(), paramEntry.getValue());
                }
            }
            mFirebaseAnalytics.logEvent(event, bundle);

        } catch (Exception e) {
            // Any exception, including one from Firebase, is only printed, and the event is not
            // sent.
            e.printStackTrace();
        }

    }

    /**
     * Each step writes into the same bundle, so an exception part way stops collection, but the
     * keys already written are still returned and sent.
     */
    private static Bundle getBundle(Context context) {
        Bundle bundle = new Bundle();
        try {
            Integer driverID = SharedPreferenceManager.getDriverID(context);
            // A null from getDriverID is sent as -1.
            bundle.putInt(Param.DRIVER_ID, driverID != null ? driverID : INVALID_USER_ID);

            LatestTrip latestTrip = SharedPreferenceManager.getLatestTrip(context);
            // Comes from the stored latest trip; when no trip is stored or its id is null, -1 is
            // sent.
            bundle.putInt(Param.CONSIGNMENT_ID, (latestTrip != null && latestTrip.getConsignmentId() != null)
                    ? latestTrip.getConsignmentId() : INVALID_CONSIGNMENT_ID);

            bundle.putString(Param.DEVICE_ID, getDeviceId(context));
            bundle.putString(Param.OS_VERSION, android.os.Build.VERSION.RELEASE);
            bundle.putString(Param.DEVICE, android.os.Build.DEVICE);
            bundle.putString(Param.MODEL, android.os.Build.MODEL);
            bundle.putString(Param.PRODUCT, android.os.Build.PRODUCT);
            bundle.putString(Param.BRAND, Build.BRAND);
            bundle.putString(Param.MANUFACTURER, Build.MANUFACTURER);
            bundle.putString(Param.TIME_ZONE, TimeZone.getDefault().getID());
            // getCurrentTime returns null if formatting fails, and that null is put as the string
            // value.
            bundle.putString(Param.CURRENT_TIME, Utils.getCurrentTime());

            // Location
            bundle.putBoolean(Param.LOCATION_ENABLED, Utils.isLocationEnabled(context));
            bundle.putString(Param.LOCATION_ACCURACY, Utils.getLocationAccuracy(context));
            bundle.putBoolean(Param.LOCATION_PERMISSION, Utils.isLocationPermissionAvailable(context));
            bundle.putString(Param.LOCATION_PROVIDER, Utils.getLocationProvider(context));
            bundle.putBoolean(Param.LOCATION_MOCK_ENABLED, Utils.isMockLocationEnabled(context));

            // Battery
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Passing a null receiver for the sticky battery broadcast returns its last intent
            // without leaving a receiver registered. The application context keeps this from
            // depending on the caller component's lifetime.
            Intent batteryStatus = context.getApplicationContext().registerReceiver(null, ifilter);

            // When no sticky battery intent is available, all battery and power-saving keys are
            // left out.
            if (batteryStatus != null) {
                bundle.putDouble(Param.BATTERY_PERCENTAGE, Utils.getBatteryPercentage(batteryStatus));
                bundle.putString(Param.BATTERY_CHARGING_STATUS, Utils.getBatteryChargingStatus(batteryStatus));
                bundle.putString(Param.BATTERY_CHARGING_SOURCE, Utils.getBatteryPowerSource(batteryStatus));

                // The null check below guards both PowerManager calls, and the SDK checks keep
                // isPowerSaveMode and isDeviceIdleMode off releases that lack them.
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

                // (API 21+)
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP
                        && powerManager != null) {
                    bundle.putBoolean(Param.BATTERY_POWER_SAVER, powerManager.isPowerSaveMode());
                }

                // (API 23+)
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
                        && powerManager != null) {
                    bundle.putBoolean(Param.BATTERY_IDLE_MODE, powerManager.isDeviceIdleMode());
                }
            }

        } catch (Exception e) {
            // Reported to Crashlytics as a non-fatal exception; the partly filled bundle is still
            // returned.
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        return bundle;
    }

    private static String getDeviceId(Context context){
        // A null ANDROID_ID is replaced by an empty string, so DEVICE_ID always gets a non-null
        // string.
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (deviceId == null)
            deviceId = "";
        return deviceId;
    }

}
