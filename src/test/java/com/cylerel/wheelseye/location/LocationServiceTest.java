/*
 * Runs LocationService under Robolectric and checks how it stores incoming fixes and uploads
 * stored ones. The first test feeds fixes through the shadow LocationManager, which the fused
 * location API here forwards to the service, then reads them back from DatabaseHelper and
 * SharedPreferenceManager. The second seeds the database for two drivers and answers the service's
 * upload requests from the inherited mock server, checking batch size and that rows are deleted
 * only after a successful answer.
 */
package com.cylerel.wheelseye.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.cylerel.wheelseye.AppTestCase;
import com.cylerel.wheelseye.R;
import com.cylerel.wheelseye.database.DatabaseHelper;
import com.cylerel.wheelseye.models.LatestTrip;
import com.cylerel.wheelseye.utils.SharedPreferenceManager;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class LocationServiceTest extends AppTestCase {

    private LocationService startService() {
        // startCommand(0, 1) passes flags 0 and start id 1; the idle then runs posted work such as
        // the client's deferred onConnected.
        LocationService service = Robolectric.buildService(LocationService.class).create().startCommand(0, 1).get();
        idle(10);
        return service;
    }

    /**
     * Builds a GPS fix with 5 m accuracy, stamped with the current wall-clock and elapsed-realtime
     * times.
     */
    private static Location fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /**
     * Latitudes rise by 0.001 from 26.001, so with 55 fixes the last is 26.055 and any row's
     * position in the batch can be read from its latitude.
     */
    private static List<LocationModel> fixes(int driverId, int count) {
        List<LocationModel> models = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            models.add(new LocationModel(driverId, null, fix(26 + i / 1000.0, 75.5)));
        }
        return models;
    }

    @Test
    public void validFixesAreStoredWithTheDriverAndTheActiveTripsConsignment() {
        storeDriver(7);
        SharedPreferenceManager.setLatestTrip(app, new Gson().fromJson("{\"consignmentId\":502}", LatestTrip.class));
        SharedPreferenceManager.setDriverActive(app, true);
        LocationService service = startService();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(R.mipmap.truck_icon, notification.getSmallIcon().getResId());
        assertEquals(app.getString(R.string.app_name), shadowOf(notification).getContentTitle());
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        // The request interval reaches LocationManager unchanged, so 10 000 ms here is the
        // interval the service asked for.
        assertEquals(10_000, shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());

        // Of the three fixes only the first has both coordinates non-zero; the test expects the
        // two with a zero latitude or longitude not to be stored.
        for (double[] latLng : new double[][]{{26.9124, 75.7873}, {0, 75.7873}, {26.9124, 0}}) {
            shadowOf(locationManager).simulateLocation(fix(latLng[0], latLng[1]));
            idle(10_000);
        }

        DatabaseHelper database = DatabaseHelper.getInstance(app);
        List<LocationModel> stored = database.getLocationsForDriverID(7);
        assertEquals(1, stored.size());
        // Because the driver is active, the stored fix carries the latest trip's consignment, 502.
        assertEquals(Integer.valueOf(502), stored.get(0).getConsignmentId());
        assertEquals(26.9124, stored.get(0).getLatitude(), 0);
        assertEquals(26.9124, SharedPreferenceManager.getLastKnownLocation(app).getLatitude(), 0);

        // Once the driver is inactive a new fix is still stored, as the second row, but with no
        // consignment.
        SharedPreferenceManager.setDriverActive(app, false);
        shadowOf(locationManager).simulateLocation(fix(27.0, 76.0));
        idle(10_000);
        assertNull(database.getLocationsForDriverID(7).get(1).getConsignmentId());
    }

    @Test
    public void everyMinuteUpToFiftyFixesOfTheDriverAreUploadedAndDeletedOnlyOnSuccess() throws Exception {
        storeDriver(7);
        DatabaseHelper database = DatabaseHelper.getInstance(app);
        // 55 rows for driver 7 are more than one batch of 50; the two rows for driver 8 must be
        // left alone.
        database.addLocations(fixes(7, 55));
        database.addLocations(fixes(8, 2));
        startService();

        // A 500 answer must leave all 55 rows in place.
        enqueue(500, "{}");
        // The upload repeats every minute, so one minute of looper time brings one request to the
        // mock server.
        idle(60_000);
        assertEquals("/driver/publishGps", server.takeRequest(5, TimeUnit.SECONDS).getPath());
        // The sleep gives the answer real time to arrive, and the idle runs whatever it posted to
        // the main looper before the count is read.
        Thread.sleep(300);
        idle(10);
        assertEquals(55, database.getCount(7));

        enqueue(200, "{\"success\":true}");
        idle(60_000);
        RecordedRequest publish = server.takeRequest(5, TimeUnit.SECONDS);
        JsonArray gpsList = new Gson().fromJson(publish.getBody().readUtf8(), JsonObject.class).getAsJsonArray("gpsList");
        assertEquals(50, gpsList.size());
        for (JsonElement point : gpsList) {
            assertEquals(7, point.getAsJsonObject().get("driverId").getAsInt());
        }
        // 55 - 50 leaves 5; waitFor polls because the deletion follows the answer rather than the
        // request.
        waitFor(() -> database.getCount(7) == 5);
        assertEquals(2, database.getCount(8));
        // The rows left are those with i from 51 to 55, latitudes 26.051 to 26.055, so the first
        // 50 rows were the ones sent and deleted.
        assertTrue(database.getLocationsForDriverID(7).get(0).getLatitude() > 26.05);
    }
}
