/*
 * Single SQLite access point for stored locations. getInstance lazily creates one helper, and its
 * constructor opens a writable database kept in a field. Each DataSource method makes sure that
 * database is open and forwards to the static LocationsTable helpers. Schema creation and upgrades
 * are delegated there too.
 */
package com.cylerel.wheelseye.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;
import android.util.Log;

import com.cylerel.wheelseye.location.LocationModel;

import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper implements DataSource {

    private static final String TAG = DatabaseHelper.class.getSimpleName();

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "com.cylerel.wheelseye.db";

    /**
     * Opened in the constructor; every public data method calls initializeDatabase first, so it is
     * reopened if still null.
     */
    private SQLiteDatabase database;
    /**
     * Shared instance; double-checked locking in getInstance creates it once.
     */
    private static DatabaseHelper databaseHelper = null;

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        initializeDatabase();
    }

    private void initializeDatabase() {
        if (database == null) {
            database = this.getWritableDatabase();
        }
    }

    /**
     * Only the first call's context builds the helper; later calls ignore their argument.
     */
    public static DatabaseHelper getInstance(Context context) {
        if (databaseHelper == null) {
            synchronized (DatabaseHelper.class) {
                if (databaseHelper == null) {
                    databaseHelper = new DatabaseHelper(context);
                }
            }
        }
        return databaseHelper;
    }

    @Override
    public long getCount(@NonNull Integer driverId) {
        initializeDatabase();
        return LocationsTable.getCount(database, driverId);
    }

    @Override
    public void addLocation(LocationModel location) {
        initializeDatabase();
        LocationsTable.addLocation(database, location);
    }

    @Override
    public void addLocations(List<LocationModel> locations) {
        initializeDatabase();
        LocationsTable.addLocations(database, locations);
    }

    /**
     * Counts first, so a driver with no rows gets null without running the read query. Errors,
     * including running out of memory, are caught and also give null. Callers must handle null and
     * get at most 50 rows per call.
     */
    @Override
    public List<LocationModel> getLocationsForDriverID(@NonNull Integer driverId) {
        List<LocationModel> locations = null;
        try {
            initializeDatabase();
            long totalLocationModels = getCount(driverId);
            if (totalLocationModels > 0) {
                locations = LocationsTable.getLocationsForDriverID(database, driverId);
            }
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
        } catch (Exception e) {
            Log.e(TAG, "Exception occurred while getLocationsForDriverID: " + e);
        }
        return locations;
    }

    @Override
    public void deleteLocations(List<LocationModel> locations) {
        initializeDatabase();
        LocationsTable.deleteLocations(database, locations);
    }

    @Override
    public void deleteAllLocations() {
        initializeDatabase();
        LocationsTable.deleteAllLocations(database);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        LocationsTable.onCreate(db);
        Log.i(TAG, "DatabaseHelper onCreate called.");
    }

    /**
     * The version change goes to LocationsTable, which drops and recreates the table, so stored
     * locations are lost.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LocationsTable.onUpgrade(db, oldVersion, newVersion);
        Log.i(TAG, "DatabaseHelper onUpgrade called.");
    }
}
