/*
 * Base for the app's Robolectric tests. Before each test it clears static singletons so no state
 * carries over from an earlier test in the same JVM. It also starts a MockWebServer, points the
 * network base-URL property at it, and gives the phone fine location with location on. After each
 * test it clears the property and shuts the server down. Subclasses queue server answers with
 * enqueue, advance the main looper with idle or waitFor, and read analytics through events and
 * eventNames.
 */
package com.cylerel.wheelseye;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.LocationManager;
import android.os.Looper;

import com.cylerel.wheelseye.database.DatabaseHelper;
import com.cylerel.wheelseye.location.LocationService;
import com.cylerel.wheelseye.models.Driver;
import com.cylerel.wheelseye.network.NetworkServiceGenerator;
import com.cylerel.wheelseye.utils.SharedPreferenceManager;
import com.google.gson.Gson;

import io.hypertrack.smart_scheduler.SmartScheduler;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Runs the app in its host: the manifest and the app's own Application under Robolectric, a phone
 * with the location permission and location on in high accuracy, and the fleet API on a
 * MockWebServer that the base-URL setting points at. The app's singletons start fresh each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected Application app;
    protected MockWebServer server;

    @Before
    public void startHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // DatabaseHelper and SmartScheduler hold static instances in the fields databaseHelper and
        // instance, which are nulled through reflection so each test builds them against the fresh
        // Application. isAppOpen is reset so app_open and app_close logging starts from closed.
        resetStatic(DatabaseHelper.class, "databaseHelper");
        resetStatic(SmartScheduler.class, "instance");
        LocationService.locationService = null;
        WheelsEyeApplication.isAppOpen = false;
        server = new MockWebServer();
        server.start();
        // createService reads this property each time it builds a service, so every service
        // created after this line talks to the mock server. server.url("/") supplies the trailing
        // slash Retrofit requires of a base URL.
        System.setProperty(NetworkServiceGenerator.BASE_URL_PROPERTY, server.url("/").toString());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        setLocation(true);
        // Drains whatever the setup posted to the main looper before the test body runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stopHost() throws Exception {
        System.clearProperty(NetworkServiceGenerator.BASE_URL_PROPERTY);
        server.shutdown();
    }

    /**
     * Nulls a static field by reflection. getDeclaredField sees only fields declared on the given
     * type itself, and a wrong name throws NoSuchFieldException, which fails the test during
     * setup.
     */
    private static void resetStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Location on in high accuracy, or off. */
    protected void setLocation(boolean on) {
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setLocationEnabled(on);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
    }

    /**
     * Saves a driver parsed from JSON as the logged-in driver, so screens and receivers that look
     * up the stored driver find one. For example, storeDriver(7) makes getDriverID return 7.
     */
    protected Driver storeDriver(int driverId) {
        Driver driver = new Gson().fromJson("{\"driverId\":" + driverId
                + ",\"driverName\":\"Ravi\",\"phoneNumber\":\"9876543210\",\"operatorId\":3}", Driver.class);
        SharedPreferenceManager.setDriver(app, driver);
        return driver;
    }

    /**
     * Each call queues one answer. MockWebServer hands the answers out in order, one per request,
     * so a test must enqueue before making the request it expects to be answered.
     */
    protected void enqueue(int code, String body) {
        server.enqueue(new MockResponse().setResponseCode(code).setBody(body));
    }

    protected void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, as network answers arrive from OkHttp. */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        // OkHttp answers on its own thread and Retrofit posts the callback to the main looper. So
        // each round sleeps 10 ms of real time, drains the looper, and checks the condition again.
        // Once 10 seconds of wall-clock time pass without the condition holding, the assertion
        // fails with "timed out".
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The analytics events that reached the FirebaseAnalytics stand-in, as it logs them. */
    protected List<String> events() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            events.add(item.msg);
        }
        return events;
    }

    /**
     * Takes the text before the first space of each logged message as the event name. A message
     * with no space makes indexOf return -1, and substring then throws.
     */
    protected List<String> eventNames() {
        List<String> names = new ArrayList<>();
        for (String event : events()) {
            names.add(event.substring(0, event.indexOf(' ')));
        }
        return names;
    }
}
