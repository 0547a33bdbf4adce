/*
 * Static helpers that read device state for the rest of the app. They cover time, crash-report
 * keys, location settings and permission, connectivity, Play services status, battery and airplane
 * mode. Several helpers branch on the running API level and read an older setting or provider API
 * on earlier releases. AnalyticsLogger.getBundle calls the location, battery and time helpers to
 * fill its event parameters. The location mode and battery helpers turn platform int codes into
 * the string constants declared here, and unreadable or unmatched codes fall back to an off,
 * invalid or unknown value.
 */
package com.cylerel.wheelseye.utils;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.cylerel.wheelseye.models.Driver;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Utils {

    /**
     * Log tag used for the location setting read failures.
     */
    private static final String TAG = Utils.class.getSimpleName();

    /**
     * The trailing 'Z' is a literal character; getCurrentTime sets the UTC zone, which makes that
     * suffix match the formatted time.
     */
    public static final String HT_DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    public static final String HT_TIMEZONE_UTC = "UTC";

    public static long getCurrentTimeInSeconds() {
        // Integer division drops the remainder; for example, 12,345 ms gives 12.
        return System.currentTimeMillis() / 1000; // value is divided by 1000 to convert milliseconds to seconds.
    }

    /**
     * Sets the stored driver's id, name and phone and the device id on crash reports.
     */
    public static void setCrashlyticsKeys(Context context) {
        Driver driver = SharedPreferenceManager.getDriver(context);
        if (driver != null) {
            // getDriverId returns an object, so a null id is sent as the text "null".
            Crashlytics.setString(CrashlyticsKeys.USER_ID, String.valueOf(driver.getDriverId()));
            Crashlytics.setString(CrashlyticsKeys.USER_NAME, driver.getDriverName());
            Crashlytics.setString(CrashlyticsKeys.USER_PHONE, driver.getPhoneNumber());
        }
        // Set even when no driver is stored.
        Crashlytics.setString(CrashlyticsKeys.USER_DEVICE_ID, Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    /**
     * Key names for the values set in setCrashlyticsKeys.
     */
    public class CrashlyticsKeys {
        public static final String USER_ID = "id";
        public static final String USER_NAME = "name";
        public static final String USER_PHONE = "phone";
        public static final String USER_DEVICE_ID = "device_id";
    }

    /**
     * String results of getLocationAccuracy, which AnalyticsLogger also sends as
     * location_accuracy.
     */
    public static final String LOCATION_MODE_HIGH_ACCURACY = "location_high_accuracy";
    public static final String LOCATION_MODE_SENSORS_ONLY = "location_sensors_only";
    public static final String LOCATION_MODE_BATTERY_SAVING = "location_battery_saving";
    public static final String LOCATION_MODE_OFF = "location_mode_off";

    /**
     * isLocationEnabled() returns true if system level location permission is allowed or not.
     * NOTE: this is about system level permission (Settings => Location) and is not about given permission to app.
     * @param context Context
     * @return true if permission is given else false
     */
    public static boolean isLocationEnabled(Context context) {
        // Starts true; only the checks below change it to false.
        boolean isLocationEnabled = true;

        // if (unknown || off), return false
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            // If LOCATION_MODE cannot be read, the off default stands and the method returns
            // false.
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                Log.e(TAG, "Exception occurred while detecting isLocationEnabled: " + e.getMessage());
            }

            // (unknown || off) state corresponds to 0 so return false
            if (locationMode == Settings.Secure.LOCATION_MODE_OFF) {
                isLocationEnabled = false;
            }

        } else {

            // RECHECK: Proper way to check 'isLocationEnabled' for devices with Build.VERSION < KITKAT
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            // Below KitKat both the GPS and network providers must be on; if either is off the
            // result is false.
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                isLocationEnabled = false;
            }
        }

        return isLocationEnabled;
    }

    /**
     * Checked in the order GPS, passive, network, so a device with GPS and network both on reports
     * gps; null when none is enabled.
     */
    public static String getLocationProvider(Context context) {
        String provider = null;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            provider = LocationManager.GPS_PROVIDER;
        } else if (locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
            provider = LocationManager.PASSIVE_PROVIDER;
        } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            provider = LocationManager.NETWORK_PROVIDER;
        }

        return provider;
    }

    public static boolean isLocationAccuracyHigh(Context context) {
        // True only for high accuracy; sensors-only and battery-saving modes both give false.
        return LOCATION_MODE_HIGH_ACCURACY.equals(getLocationAccuracy(context));
    }

    public static String getLocationAccuracy(Context context) {
        // Off remains the result when the mode cannot be read or matches no case.
        String locationAccuracy = LOCATION_MODE_OFF;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {

            try {
                int locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

                switch(locationMode){
                    case Settings.Secure.LOCATION_MODE_OFF:
                        locationAccuracy = LOCATION_MODE_OFF;
                        break;
                    case Settings.Secure.LOCATION_MODE_SENSORS_ONLY:
                        locationAccuracy = LOCATION_MODE_SENSORS_ONLY;
                        break;
                    case Settings.Secure.LOCATION_MODE_BATTERY_SAVING:
                        locationAccuracy = LOCATION_MODE_BATTERY_SAVING;
                        break;
                    case Settings.Secure.LOCATION_MODE_HIGH_ACCURACY:
                        locationAccuracy = LOCATION_MODE_HIGH_ACCURACY;
                        break;
                }

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                Log.e(TAG, "Exception occurred while detecting getAccuracy: " + e.getMessage());
            }
        } else {

            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // Below KitKat the mode comes from the providers: GPS and network gives high accuracy,
            // GPS alone gives sensors only, network alone gives battery saving, and neither gives
            // off.
            if (isGpsEnabled) { // GPS enabled
                locationAccuracy = (isNetworkEnabled)
                        ? LOCATION_MODE_HIGH_ACCURACY // Network enabled
                        : LOCATION_MODE_SENSORS_ONLY; // GPS only


            } else { // Location off or low accuracy
                locationAccuracy = (isNetworkEnabled)
                        ? LOCATION_MODE_BATTERY_SAVING // Network only
                        : LOCATION_MODE_OFF;
            }
        }

        return locationAccuracy;
    }

    /**
     * isLocationPermissionAvailable() returns true if the app holds the fine location permission.
     * Below API 23 the permission is granted at install time, so true is returned.
     * @param context Context
     * @return true if permission is given else false
     */
    public static boolean isLocationPermissionAvailable(Context context) {
        // The short-circuit keeps Context.checkSelfPermission, which exists only from API 23, from
        // being called on older releases.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M // < M
                || context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED; // >= M (6.0^)
    }

    /**
     * Below API 23, any ALLOW_MOCK_LOCATION value other than 0 counts as enabled, and a setting
     * that was never written reads as 0. From API 23 on this always returns false.
     */
    public static boolean isMockLocationEnabled(Context context){
        //For API 23 we have AppOps for each app so better to check specific appOps
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, 0) != 0;

        return false;
    }

    /**
     * Asks Play services whether the device settings meet locationRequest. The answer is delivered
     * later to pendingResultCallback rather than returned.
     */
    public static void checkIfLocationIsEnabled(GoogleApiClient googleApiClient, LocationRequest locationRequest, ResultCallback<LocationSettingsResult> pendingResultCallback) {

        // setAlwaysShow(true) requests the location settings dialog to be always shown.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest
                .Builder()
                .addLocationRequest(locationRequest)
                .setAlwaysShow(true);


        PendingResult<LocationSettingsResult> pendingResult = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
        pendingResult.setResultCallback(pendingResultCallback);
    }

    public static boolean isInternetConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

        // False with no active network, and also when a network exists but is not connected.
        return activeNetwork != null
                && activeNetwork.isConnected();
    }

    @SuppressWarnings("ConstantConditions")
    public static boolean isMobileDataEnabled(Context context) {
        // Both branches overwrite this value. The default of 1 makes an unwritten setting count as
        // enabled. From API 17 it is read from the Global table, and from Secure before that.
        boolean mobileDataEnabled = true; // Assume enabled

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
            mobileDataEnabled = Settings.Global.getInt(context.getContentResolver(), "mobile_data", 1) == 1;
        else // < API 17
            mobileDataEnabled = Settings.Secure.getInt(context.getContentResolver(), "mobile_data", 1) == 1;

        return mobileDataEnabled;

    }

    public static boolean isWifiEnabled(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // A null WifiManager is treated as Wi-Fi off.
        return wifiManager != null && wifiManager.isWifiEnabled();
    }

    public static int isPlayServicesAvailable(Context context) {
        // Returns the Play services status code, not a boolean; ConnectionResult.SUCCESS means
        // available.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    }

    private static final int INVALID_BATTERY_PERCENTAGE = -1;

    public static double getBatteryPercentage(Intent batteryStatus) {
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        double batteryPct = INVALID_BATTERY_PERCENTAGE;
        // Both extras must be present and scale positive. For example, level 45 and scale 100 give
        // 0.45, returned as 45.0.
        if (level >= 0 && scale > 0) {
            batteryPct = level / (double) scale; // divide as double to avoid integer truncation
        }

        return batteryPct * 100;
    }

    private static final String BATTERY_STATUS_UNKNOWN = "UNKNOWN";
    private static final String BATTERY_STATUS_CHARGING = "CHARGING";
    private static final String BATTERY_STATUS_DISCHARGING = "DISCHARGING";
    private static final String BATTERY_STATUS_NOT_CHARGING = "NOT_CHARGING";
    private static final String BATTERY_STATUS_FULL = "FULL";
    private static final String BATTERY_STATUS_INVALID = "INVALID";

    public static String getBatteryChargingStatus(Intent batteryStatus) {
        String status = BATTERY_STATUS_INVALID;
        // A missing status extra reads as 0, which matches no BatteryManager status constant, so
        // the result is INVALID.
        int batteryPowerStatus = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, 0);

        switch (batteryPowerStatus) {
            case BatteryManager.BATTERY_STATUS_UNKNOWN:
                status = BATTERY_STATUS_UNKNOWN;
                break;
            case BatteryManager.BATTERY_STATUS_CHARGING:
                status = BATTERY_STATUS_CHARGING;
                break;
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                status = BATTERY_STATUS_DISCHARGING;
                break;
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                status = BATTERY_STATUS_NOT_CHARGING;
                break;
            case BatteryManager.BATTERY_STATUS_FULL:
                status = BATTERY_STATUS_FULL;
                break;
        }

        return status;
    }

    private static final String BATTERY_POWER_SOURCE_BATTERY = "battery";
    private static final String BATTERY_POWER_SOURCE_AC = "ac";
    private static final String BATTERY_POWER_SOURCE_USB = "usb";
    private static final String BATTERY_POWER_SOURCE_WIRELESS = "wireless";
    private static final String BATTERY_POWER_SOURCE_INVALID = "invalid";

    public static String getBatteryPowerSource(Intent batteryStatus) {
        String powerSource = BATTERY_POWER_SOURCE_INVALID;
        // A missing extra reads as -1 and, like any unlisted plug type, returns invalid; 0 means
        // not plugged in and is reported as battery.
        int batteryPowerSource = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

        switch (batteryPowerSource) {
            case BatteryManager.BATTERY_PLUGGED_AC:
                powerSource = BATTERY_POWER_SOURCE_AC;
                break;
            case BatteryManager.BATTERY_PLUGGED_USB:
                powerSource = BATTERY_POWER_SOURCE_USB;
                break;
            case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                powerSource = BATTERY_POWER_SOURCE_WIRELESS;
                break;
            case 0:
                powerSource = BATTERY_POWER_SOURCE_BATTERY;
                break;
        }

        return powerSource;
    }

    @SuppressWarnings("ConstantConditions")
    public static boolean isAirplaneModeOn(Context context) {
        boolean airplaneModeOn = false;

        // Below API 17 the setting is read from the System table under the same key name; in
        // either table any nonzero value means on.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            airplaneModeOn = Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;

        } else {
            airplaneModeOn = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        }

        return airplaneModeOn;
    }


    public static String getCurrentTime() {
        String currentTime = null;
        try {
            // A new formatter on each call means no SimpleDateFormat is shared between threads,
            // and Locale.US fixes the digits whatever the device locale.
            SimpleDateFormat sdf = new SimpleDateFormat(HT_DATETIME_FORMAT, Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone(HT_TIMEZONE_UTC));
            currentTime = sdf.format(new Date());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Null when formatting threw.
        return currentTime;
    }
}
