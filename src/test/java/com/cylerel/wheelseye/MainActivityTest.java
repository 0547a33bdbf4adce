/*
 * Exercises MainActivity for a logged-in driver against the mock fleet API. It covers fetching and
 * caching the latest trip on resume, polling after a failed fetch, and starting and ending a trip
 * with the last known location. It also covers the GPS and internet health icons, and logout. A
 * driver with id 7 is stored before every test. Helpers cache a fixed trip and a last known
 * location in shared preferences, so each test controls what the screen reads during setup.
 */
package com.cylerel.wheelseye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import com.cylerel.wheelseye.location.LocationModel;
import com.cylerel.wheelseye.location.LocationService;
import com.cylerel.wheelseye.models.LatestTrip;
import com.cylerel.wheelseye.utils.SharedPreferenceManager;
import com.google.gson.Gson;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class MainActivityTest extends AppTestCase {

    /**
     * The consignmentId 502 and the coordinates in this trip are what the assertions check. The
     * same string is both cached locally and served as the getLatestTrip answer.
     */
    private static final String TRIP = "{\"consignmentId\":502,\"vehicleId\":41,\"startTimeInSecs\":1796100000,"
            + "\"source\":{\"name\":\"Delhi\",\"lat\":28.7,\"lng\":77.1},\"destination\":{\"name\":\"Lucknow\",\"lat\":26.8,\"lng\":80.9}}";

    @Before
    public void logIn() {
        storeDriver(7);
    }

    private void cacheTrip() {
        // Caches the trip as if an earlier fetch had stored it, so start and end have a
        // consignment without waiting on the server.
        SharedPreferenceManager.setLatestTrip(app, new Gson().fromJson(TRIP, LatestTrip.class));
    }

    /**
     * Saves a GPS Location with the given coordinates as the last known location. Start and end
     * send these coordinates, so 26.9124 and 75.7873 appear as lat and lng in the request body.
     */
    private void storeLastKnownLocation(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        SharedPreferenceManager.setLastKnownLocation(app, new LocationModel(7, null, location));
    }

    private View view(ActivityController<MainActivity> main, int id) {
        return main.get().findViewById(id);
    }

    /**
     * Reads the drawable resource an ImageView was created from, so icon checks compare resource
     * ids rather than images.
     */
    private int iconOf(ActivityController<MainActivity> main, int id) {
        return shadowOf(((ImageView) view(main, id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void resumingWithNoActiveTripCachesTheLatestTripAndEnablesStart() throws Exception {
        // setup triggers the fetch, and the start button becoming enabled marks that the callback
        // has run.
        enqueue(200, "{\"success\":true,\"data\":" + TRIP + "}");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> view(main, R.id.startTripButton).isEnabled());

        // With no active trip, resume asks for the latest trip of driver 7 and caches consignment
        // 502. Afterwards end stays disabled, the loading layout is hidden, and LocationService
        // has been started.
        assertEquals("/driver/getLatestTrip?driverId=7", server.takeRequest().getPath());
        assertEquals(Integer.valueOf(502), SharedPreferenceManager.getLatestTrip(app).getConsignmentId());
        assertFalse(view(main, R.id.endTripButton).isEnabled());
        assertEquals(View.GONE, view(main, R.id.main_loading_layout).getVisibility());
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aFailedFetchPollsEveryMinuteUntilPaused() throws Exception {
        // A dropped connection fails the first fetch and shows a toast.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        server.takeRequest();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.latest_trip_failed_msg)));

        // The retry's answer is held back two seconds, which keeps that call in flight. One looper
        // minute then has to produce exactly one more request.
        server.enqueue(new MockResponse().setBody("{}").setHeadersDelay(2, TimeUnit.SECONDS));
        idle(60_000);
        assertNotNull(server.takeRequest(5, TimeUnit.SECONDS));
        main.pause();
        Thread.sleep(300);
        // Three looper minutes after pause would cover three more polls if polling went on. None
        // arrives within three seconds of real time, and the total stays at two.
        idle(180_000);
        assertNull(server.takeRequest(3, TimeUnit.SECONDS));
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void startSendsTheTripsConsignmentAndLastLocationAndMakesTheDriverActive() throws Exception {
        // The cached trip supplies consignment 502 and the stored location supplies the
        // coordinates. The first queued answer serves the resume fetch, which takeRequest drains,
        // and the second answers the start update.
        cacheTrip();
        storeLastKnownLocation(26.9124, 75.7873);
        enqueue(200, "{\"success\":true,\"data\":" + TRIP + "}");
        enqueue(200, "{\"success\":true}");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        server.takeRequest();
        view(main, R.id.startTripButton).performClick();
        // End becoming enabled marks that the start callback has run.
        waitFor(() -> view(main, R.id.endTripButton).isEnabled());

        RecordedRequest update = server.takeRequest();
        // The update is a POST whose JSON has consignmentId, lat and lng adjacent and in that
        // order, plus action START. The contains check therefore depends on the request's field
        // order.
        assertEquals("POST /driver/updateConsignment HTTP/1.1", update.getRequestLine());
        String body = update.getBody().readUtf8();
        assertTrue(body, body.contains("\"consignmentId\":502,\"lat\":26.9124,\"lng\":75.7873"));
        assertTrue(body, body.contains("\"action\":\"START\""));
        // A successful start marks the driver active and disables start.
        assertTrue(SharedPreferenceManager.isDriverActive(app));
        assertFalse(view(main, R.id.startTripButton).isEnabled());
    }

    @Test
    public void startWithoutAUsableLocationOrARefusalKeepsTheState() throws Exception {
        cacheTrip();
        // A latitude of 0 counts as no usable location. The click only shows a toast and sends
        // nothing, so the request count stays at the single fetch.
        storeLastKnownLocation(0, 75.7873);
        enqueue(200, "{\"success\":true,\"data\":" + TRIP + "}");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        server.takeRequest();
        view(main, R.id.startTripButton).performClick();
        assertEquals(app.getString(R.string.location_unavailable_error), ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.getRequestCount());

        storeLastKnownLocation(26.9124, 75.7873);
        // A refused update shows update_consignment_failed_msg plus the server's message. The
        // driver stays inactive, start stays enabled and end stays disabled.
        enqueue(200, "{\"success\":false,\"errorMessage\":\"Consignment 502 is ENDED\"}");
        view(main, R.id.startTripButton).performClick();
        waitFor(() -> view(main, R.id.main_loading_layout).getVisibility() == View.GONE);
        assertEquals(app.getString(R.string.update_consignment_failed_msg) + " Consignment 502 is ENDED",
                ShadowToast.getTextOfLatestToast());
        assertFalse(SharedPreferenceManager.isDriverActive(app));
        assertTrue(view(main, R.id.startTripButton).isEnabled());
        assertFalse(view(main, R.id.endTripButton).isEnabled());
    }

    @Test
    public void endClearsTheActiveTripAndFetchesTheNextOne() throws Exception {
        // With the driver already active, start is disabled at once and the first request the
        // server sees is the END update. The second queued answer serves the latest-trip fetch
        // made after the trip ends.
        cacheTrip();
        storeLastKnownLocation(26.8467, 80.9462);
        SharedPreferenceManager.setDriverActive(app, true);
        enqueue(200, "{\"success\":true}");
        enqueue(200, "{\"success\":false,\"errorMessage\":\"No open trip\"}");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(view(main, R.id.startTripButton).isEnabled());
        view(main, R.id.endTripButton).performClick();

        String body = server.takeRequest().getBody().readUtf8();
        assertTrue(body, body.contains("\"consignmentId\":502,\"lat\":26.8467,\"lng\":80.9462"));
        assertTrue(body, body.contains("\"action\":\"END\""));
        waitFor(() -> !SharedPreferenceManager.isDriverActive(app));
        // After END succeeds the driver turns inactive and the next trip is requested. That fetch
        // is refused, the cached trip is gone, and end ends up disabled.
        assertEquals("/driver/getLatestTrip?driverId=7", server.takeRequest(5, TimeUnit.SECONDS).getPath());
        assertFalse(SharedPreferenceManager.isDriverActive(app));
        assertNull(SharedPreferenceManager.getLatestTrip(app));
        assertFalse(view(main, R.id.endTripButton).isEnabled());
    }

    @Test
    public void theHealthIconsFollowTheDeviceWhileTheScreenIsInFront() {
        // Any answer does for the resume fetch. Both icons start as checks because setup turned
        // location on.
        enqueue(200, "{}");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(R.drawable.ic_check_circle, iconOf(main, R.id.icon_gps_health));
        assertEquals(R.drawable.ic_check_circle, iconOf(main, R.id.icon_internet_health));

        // Turning location off and idling is enough to flip the GPS icon. The internet icon
        // changes only after the active network is cleared and CONNECTIVITY_ACTION is sent.
        setLocation(false);
        idle(10);
        assertEquals(R.drawable.ic_cancel, iconOf(main, R.id.icon_gps_health));
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(10);
        assertEquals(R.drawable.ic_cancel, iconOf(main, R.id.icon_internet_health));

        // Once paused, the screen stops following changes: location back on leaves the GPS icon on
        // cancel.
        main.pause();
        setLocation(true);
        idle(10);
        assertEquals(R.drawable.ic_cancel, iconOf(main, R.id.icon_gps_health));
    }

    /**
     * Fires the toolbar's logout item. The loading layout shows before the confirmation dialog is
     * answered, and the dialog is returned so the caller can press a button.
     */
    private AlertDialog clickLogout(ActivityController<MainActivity> main) {
        Toolbar toolbar = (Toolbar) view(main, R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.menu_logout, 0);
        assertEquals(View.VISIBLE, view(main, R.id.main_loading_layout).getVisibility());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void logoutClearsTheDriverStopsTrackingAndOpensLogin() {
        cacheTrip();
        WheelsEyeApplication.isAppOpen = true;
        // A running LocationService is created and started so the test can see logout stop it.
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        enqueue(200, "{}");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle(100);
        // Confirming clears the stored driver, its id and the cached trip, stops the service and
        // opens login. log_out_successful is the only event, and no app_close follows the destroy
        // even though isAppOpen was true.
        clickLogout(main).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);

        assertNull(SharedPreferenceManager.getDriver(app));
        assertNull(SharedPreferenceManager.getDriverID(app));
        assertNull(SharedPreferenceManager.getLatestTrip(app));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        main.pause().stop().destroy();
        assertEquals(Arrays.asList("log_out_successful"), eventNames());
    }

    @Test
    public void logoutIsRefusedDuringATripAndCancelHidesTheLoader() {
        // During an active trip, confirming logout is refused with a toast, driver 7 stays stored
        // and the screen stays open. Cancelling a second attempt hides the loading layout again.
        cacheTrip();
        SharedPreferenceManager.setDriverActive(app, true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle(100);
        clickLogout(main).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertEquals(app.getString(R.string.main_logout_error_active_trip_msg), ShadowToast.getTextOfLatestToast());
        assertEquals(Integer.valueOf(7), SharedPreferenceManager.getDriverID(app));
        assertFalse(main.get().isFinishing());

        clickLogout(main).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(10);
        assertEquals(View.GONE, view(main, R.id.main_loading_layout).getVisibility());
    }
}
