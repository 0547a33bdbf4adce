/*
 * Static SQL helpers for one table that stores each location as a Gson JSON string beside its
 * driver id, under an autoincrement row id. Writes serialize LocationModel objects; reads
 * deserialize them and copy the row id back into each model. Deletes remove rows by those ids, so
 * a batch read by getLocationsForDriverID can later be removed with deleteLocations. Each method
 * does nothing when the database is null, and most catch and log SQL errors instead of throwing
 * them.
 */
package com.cylerel.wheelseye.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.support.annotation.NonNull;
import android.util.Log;

import com.cylerel.wheelseye.location.LocationModel;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class LocationsTable {

    private static final String TAG = LocationsTable.class.getSimpleName();

    /**
     * Caps rows per read, so draining a driver's backlog takes repeated read-then-delete rounds;
     * for example, 120 stored rows need three reads of 50, 50 and 20.
     */
    private static final int LOCATIONS_REQUEST_QUERY_LIMIT = 50;

    private static final String TABLE_LOCATIONS = "locations";
    // Table column names
    private static final String COLUMN_ID = "_id";  // for storing row id in which locations are being stored
    /**
     * Reads and counts bind the driver id as its string form, so driver 7 is matched as "7".
     */
    private static final String COLUMN_DRIVER_ID = "driver_id";
    /**
     * Holds the whole serialized LocationModel; NOT NULL makes an insert without JSON fail.
     */
    private static final String COLUMN_LOCATION = "location";

    // Database creation sql statement
    private static final String DATABASE_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_LOCATIONS +
            " (" +
            COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COLUMN_DRIVER_ID + " TEXT, " +
            COLUMN_LOCATION + " TEXT NOT NULL" +
            ");";

    /**
     * Compiled once per batch in addLocations and reused for every row, with both placeholders
     * rebound each time.
     */
    private static final String BULK_INSERT_LOCATIONS_WITH_USER_ID = "INSERT INTO " + TABLE_LOCATIONS
            + " (" + COLUMN_DRIVER_ID + ", " + COLUMN_LOCATION + ") VALUES (?,?);";

    private static final Gson gson = new Gson();
    /**
     * Reflective type used to deserialize one LocationModel from a stored JSON string.
     */
    private static final Type type = new TypeToken<LocationModel>() {
    }.getType();

    static void onCreate(SQLiteDatabase database) {
        if (database != null) {
            try {
                database.execSQL(DATABASE_CREATE);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "LocationsTable: Exception occurred while onCreate: " + e);
            }
        }
    }

    /**
     * Discards all stored rows: the table is dropped and recreated whatever the old and new
     * versions are.
     */
    static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        if (database != null) {
            try {
                database.execSQL("DROP TABLE IF EXISTS " + TABLE_LOCATIONS);
                onCreate(database);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "LocationsTable: Exception occurred while onUpgrade: " + e);
            }
        }
    }

    /**
     * Returns 0 for a null database or a failed query, which DatabaseHelper treats as nothing to
     * read.
     */
    static long getCount(SQLiteDatabase database, @NonNull Integer driverId) {
        long totalLocations = 0;
        if (database != null) {
            try {
                totalLocations = DatabaseUtils.queryNumEntries(database, TABLE_LOCATIONS, COLUMN_DRIVER_ID + "=?", new String[]{driverId.toString()});
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "LocationsTable: Exception occurred while getCount: " + e);
            }
        }
        return totalLocations;
    }

    /**
     * Models without a driver id are skipped, as in addLocations, so rows from either insert path
     * carry one.
     */
    static void addLocation(SQLiteDatabase database, LocationModel location) {
        if (database != null && location != null && location.getDriverId() != null) {
            ContentValues values = new ContentValues();
            String locationJson = gson.toJson(location);
            values.put(COLUMN_LOCATION, locationJson);
            values.put(COLUMN_DRIVER_ID, location.getDriverId());
            try {
                database.insert(TABLE_LOCATIONS, null, values);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "LocationsTable: Exception occurred while addLocation: " + e.getMessage());
            }
        }
    }

    /**
     * Inserts the whole list in one transaction. If any insert throws, setTransactionSuccessful is
     * not reached and endTransaction rolls back the batch, so a failure on the third of five rows
     * stores none of them. Models without a driver id are skipped without failing the batch.
     */
    static void addLocations(SQLiteDatabase database, List<LocationModel> locations) {
        if (database != null && locations != null && !locations.isEmpty()) {
            SQLiteStatement statement = database.compileStatement(BULK_INSERT_LOCATIONS_WITH_USER_ID);
            try {
                database.beginTransaction();
                for (LocationModel location : locations) {
                    if (location.getDriverId() != null) {
                        String locationJson = gson.toJson(location);
                        statement.clearBindings();
                        statement.bindString(1, location.getDriverId().toString());
                        statement.bindString(2, locationJson);
                        statement.execute();
                    }
                }
                database.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "LocationsTable: Exception occurred while addLocations: " + e.getMessage());
            } finally {
                // Always close the transaction and the statement, also when an insert failed
                if (database.inTransaction()) {
                    // The inTransaction check covers the case where beginTransaction itself threw.
                    database.endTransaction();
                }
                statement.close();
            }
        }
    }

    /**
     * Returns null when no row matches. If parsing fails partway, the rows read before the failure
     * are still returned in the list.
     */
    static List<LocationModel> getLocationsForDriverID(SQLiteDatabase database, @NonNull Integer driverId) {
        List<LocationModel> locations = null;
        if (database != null) {
            Cursor cursor = database.query(TABLE_LOCATIONS, new String[]{COLUMN_ID, COLUMN_LOCATION},
                    COLUMN_DRIVER_ID + "=?", new String[]{driverId.toString()}, null, null, null,
                    String.valueOf(LOCATIONS_REQUEST_QUERY_LIMIT));
            if (cursor != null && !cursor.isClosed()) {
                try {
                    if (cursor.moveToFirst()) {
                        locations = new ArrayList<>();
                        do {
                            if (cursor.isClosed()) {
                                break;
                            }
                            LocationModel locationModel = gson.fromJson(cursor.getString(1), type);
                            // The row id is copied into the model so deleteLocations can later
                            // remove exactly these rows.
                            locationModel.setId(Integer.parseInt(cursor.getString(0)));
                            locations.add(locationModel);
                        } while (cursor.moveToNext());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "LocationsTable: Exception occurred while getLocationsFordriverID: " + e.getMessage());
                } finally {
                    cursor.close();
                }
            }
        }
        return locations;
    }

    /**
     * Builds a comma-separated id list, skipping null models and ids of 0 or below; for example,
     * ids 4 and 9 give "_id IN (4,9)". Nothing is deleted when no id qualifies.
     */
    static void deleteLocations(SQLiteDatabase database, List<LocationModel> locations) {
        if (database != null) {
            StringBuilder locationIds = new StringBuilder();
            for (LocationModel location : locations) {
                if (location != null && location.getId() > 0) {
                    locationIds.append(location.getId()).append(",");
                }
            }
            if (locationIds.length() != 0) {
                try {
                    String ids = locationIds.toString();
                    // Drops the trailing comma the loop leaves after the last id.
                    ids = ids.substring(0, ids.length() - 1);
                    String query = COLUMN_ID + " IN (" + ids + ")";
                    database.delete(TABLE_LOCATIONS, query, null);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "LocationsTable: Exception occurred while deleteLocations: " + e.getMessage());
                }
            }
        }
    }

    static void deleteAllLocations(SQLiteDatabase database) {
        if (database != null) {
            try {
                // A null where clause deletes every row but keeps the table.
                database.delete(TABLE_LOCATIONS, null, null);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "LocationsTable: Exception occurred while deleteAllLocations: " + e.getMessage());
            }
        }
    }
}
