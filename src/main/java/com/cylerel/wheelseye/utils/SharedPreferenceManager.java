/*
 * Persists the logged-in driver, the driver id, an active flag, the latest trip and the last known
 * location in one private SharedPreferences file. Objects are stored as Gson JSON strings and
 * rebuilt by the matching getter, which returns null when nothing is stored. Setters write with
 * commit, which blocks until the write finishes. Clear methods use apply, which returns at once
 * and writes in the background. AnalyticsLogger reads the driver id and latest trip from here for
 * every event.
 */
package com.cylerel.wheelseye.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.cylerel.wheelseye.location.LocationModel;
import com.cylerel.wheelseye.models.Driver;
import com.cylerel.wheelseye.models.LatestTrip;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class SharedPreferenceManager {

    private static final String PREF_NAME = "com.cylerel.wheelseye:SharedPreference";
    private static final String DRIVER_KEY = "driver";
    /**
     * The id is kept apart from the driver JSON, so getDriverID reads an int without parsing.
     */
    private static final String DRIVER_ID_KEY = "driver_id";
    private static final String DRIVER_IS_ACTIVE_KEY = "is_active";
    private static final String LATEST_TRIP_KEY = "latest_trip";
    private static final String LAST_KNOWN_LOCATION_KEY = "last_known_location";

    public static void setDriver(Context context, Driver driver) {

        // A null driver leaves every stored value unchanged.
        if (driver != null) {

            SharedPreferences.Editor preferencesEditor = getEditor(context);

            Gson gson = new Gson();
            String driverJSON = gson.toJson(driver);

            preferencesEditor.putString(DRIVER_KEY, driverJSON);

            // When the id is null the previous DRIVER_ID_KEY value stays, so getDriverID can still
            // return an earlier driver's id.
            if (driver.getDriverId() != null) {
                preferencesEditor.putInt(DRIVER_ID_KEY, driver.getDriverId());
            }

            preferencesEditor.commit();
        }

    }

    public static Driver getDriver(Context context) {

        String driverJSON = getSharedPreferences(context).getString(DRIVER_KEY, null);

        Driver driver = null;
        if (driverJSON != null) {
            Gson gson = new Gson();
            Type driverType = new TypeToken<Driver>() {}.getType();
            // A stored string that Gson cannot parse throws from here instead of returning null.
            driver = gson.fromJson(driverJSON, driverType);
        }

        return driver;
    }

    public static void clearDriver(Context context) {
        SharedPreferences.Editor preferencesEditor = getEditor(context);
        // Only the JSON is removed; the id and the active flag have their own clear methods.
        preferencesEditor.remove(DRIVER_KEY);
        preferencesEditor.apply();
    }

    public static Integer getDriverID(Context context) {
        int userID = getSharedPreferences(context).getInt(DRIVER_ID_KEY, -1);
        // -1 marks a missing id, so a stored id of -1 also reads as null.
        return userID == -1 ? null : userID;
    }

    public static void clearDriverID(Context context) {
        SharedPreferences.Editor preferencesEditor = getEditor(context);
        preferencesEditor.remove(DRIVER_ID_KEY);
        preferencesEditor.apply();
    }

    public static void setDriverActive(Context context, boolean isActive) {
        SharedPreferences.Editor preferencesEditor = getEditor(context);
        preferencesEditor.putBoolean(DRIVER_IS_ACTIVE_KEY, isActive);
        preferencesEditor.commit();
    }

    public static boolean isDriverActive(Context context) {
        // False when the flag was never set or has been cleared.
        return getSharedPreferences(context).getBoolean(DRIVER_IS_ACTIVE_KEY, false);
    }

    public static void clearDriverActive(Context context) {
        SharedPreferences.Editor preferencesEditor = getEditor(context);
        preferencesEditor.remove(DRIVER_IS_ACTIVE_KEY);
        preferencesEditor.apply();
    }

    public static void setLatestTrip(Context context, LatestTrip latestTrip) {

        // A null trip leaves the stored trip unchanged.
        if (latestTrip != null) {

            SharedPreferences.Editor preferencesEditor = getEditor(context);

            Gson gson = new Gson();
            String latestTripJSON = gson.toJson(latestTrip);

            preferencesEditor.putString(LATEST_TRIP_KEY, latestTripJSON);

            preferencesEditor.commit();
        }

    }

    public static LatestTrip getLatestTrip(Context context) {

        String latestTripJSON = getSharedPreferences(context).getString(LATEST_TRIP_KEY, null);

        LatestTrip latestTrip = null;
        if (latestTripJSON != null) {
            Gson gson = new Gson();
            Type latestTripType = new TypeToken<LatestTrip>() {}.getType();
            // getLatestTrip supplies the consignment id that AnalyticsLogger sends with each
            // event.
            latestTrip = gson.fromJson(latestTripJSON, latestTripType);
        }

        return latestTrip;
    }

    public static void clearLatestTrip(Context context) {
        SharedPreferences.Editor preferencesEditor = getEditor(context);
        preferencesEditor.remove(LATEST_TRIP_KEY);
        preferencesEditor.apply();
    }


    public static void setLastKnownLocation(Context context, LocationModel locationModel) {

        // A null location leaves the last stored location in place.
        if (locationModel != null) {

            SharedPreferences.Editor preferencesEditor = getEditor(context);

            Gson gson = new Gson();
            String locationModelJSON = gson.toJson(locationModel);

            preferencesEditor.putString(LAST_KNOWN_LOCATION_KEY, locationModelJSON);

            preferencesEditor.commit();
        }

    }

    public static LocationModel getLastKnownLocation(Context context) {

        String locationModelJSON = getSharedPreferences(context).getString(LAST_KNOWN_LOCATION_KEY, null);

        LocationModel locationModel = null;
        if (locationModelJSON != null) {
            Gson gson = new Gson();
            Type locationModelType = new TypeToken<LocationModel>() {}.getType();
            locationModel = gson.fromJson(locationModelJSON, locationModelType);
        }

        return locationModel;
    }

    public static void clearLastKnownLocation(Context context) {
        SharedPreferences.Editor preferencesEditor = getEditor(context);
        preferencesEditor.remove(LAST_KNOWN_LOCATION_KEY);
        preferencesEditor.apply();
    }


    /**
     * Every accessor opens the same file by name, and the platform returns one shared instance per
     * name in a process, so any writer's changes are visible to all readers.
     */
    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns a fresh editor on each call; nothing is saved until commit or apply runs on that
     * editor.
     */
    private static SharedPreferences.Editor getEditor(Context context) {
        return getSharedPreferences(context).edit();
    }
}
