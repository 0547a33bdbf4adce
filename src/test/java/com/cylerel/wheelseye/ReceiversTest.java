/*
 * Sends system broadcasts to the app and checks what the manifest-registered receivers do. The
 * tests look at the analytics events they log, the local broadcasts they send, and the services
 * and screens they start. Some reactions depend on whether a driver is stored. So the boot,
 * location and network tests first broadcast with no driver, then call storeDriver and broadcast
 * again.
 */
package com.cylerel.wheelseye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.cylerel.wheelseye.location.LocationService;
import com.cylerel.wheelseye.utils.SharedPreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The receivers as the manifest registers them, reached by the system's broadcasts.
 */
public class ReceiversTest extends AppTestCase {

    /**
     * Holds the actions received through LocalBroadcastManager, in arrival order, so tests can see
     * a receiver relay a change inside the app.
     */
    private final List<String> localBroadcasts = new ArrayList<>();

    private void listenLocally(String action) {
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                localBroadcasts.add(intent.getAction());
            }
        }, new IntentFilter(action));
    }

    private void broadcast(String action) {
        // sendBroadcast only queues delivery on the main looper, and the short idle delivers it
        // before the next assertion.
        app.sendBroadcast(new Intent(action));
        idle(10);
    }

    private String nextStarted(boolean service) {
        // Both getters pop the oldest recorded start, so successive calls see successive starts.
        // null means nothing was started.
        Intent next = service ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void bootLogsAndReopensTheAppOnlyForAStoredDriver() {
        // Boot always logs phone_switch_on and starts BootService. The service's work, called
        // directly with a null intent, opens SplashScreen only once a driver is stored.
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(Arrays.asList("phone_switch_on"), eventNames());
        assertEquals(BootService.class.getName(), nextStarted(true));

        BootService bootService = Robolectric.buildService(BootService.class).create().get();
        bootService.onHandleIntent(null);
        assertNull(nextStarted(false));
        storeDriver(7);
        bootService.onHandleIntent(null);
        assertEquals(SplashScreen.class.getName(), nextStarted(false));
    }

    @Test
    public void aLocationSettingChangeStartsTrackingOrBringsTheAppForward() {
        listenLocally("LOCATION_CHANGED");
        // With no driver, a provider change is neither relayed nor logged. With driver 7 stored
        // and location on, the change sends LOCATION_CHANGED locally, starts LocationService and
        // logs location_enabled.
        broadcast("android.location.PROVIDERS_CHANGED");
        assertEquals(Collections.emptyList(), localBroadcasts);
        assertEquals(Collections.emptyList(), eventNames());

        storeDriver(7);
        broadcast("android.location.PROVIDERS_CHANGED");
        assertEquals(Arrays.asList("LOCATION_CHANGED"), localBroadcasts);
        assertEquals(LocationService.class.getName(), nextStarted(true));
        assertEquals(Arrays.asList("location_enabled"), eventNames());

        // No explicit broadcast is sent here: setLocation followed by an idle is enough. The
        // receiver brings SplashScreen forward and logs location_disabled last.
        setLocation(false);
        idle(10);
        assertEquals(SplashScreen.class.getName(), nextStarted(false));
        assertEquals("location_disabled", eventNames().get(eventNames().size() - 1));
    }

    @Test
    public void aNetworkChangeIsBroadcastForAStoredDriverAndAlwaysLogged() {
        listenLocally("NETWORK_CHANGED");
        // The events follow the mobile_data global setting and the Wi-Fi state at broadcast time,
        // so 0 with Wi-Fi on gives mobile_data_disabled then wifi_enabled. They are logged even
        // with no driver, while the NETWORK_CHANGED relay waits for a stored driver.
        Settings.Global.putInt(app.getContentResolver(), "mobile_data", 0);
        app.getSystemService(WifiManager.class).setWifiEnabled(true);
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        assertEquals(Collections.emptyList(), localBroadcasts);
        assertEquals(Arrays.asList("mobile_data_disabled", "wifi_enabled"), eventNames());

        storeDriver(7);
        Settings.Global.putInt(app.getContentResolver(), "mobile_data", 1);
        app.getSystemService(WifiManager.class).setWifiEnabled(false);
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        assertEquals(Arrays.asList("NETWORK_CHANGED"), localBroadcasts);
        assertEquals(Arrays.asList("mobile_data_disabled", "wifi_enabled", "mobile_data_enabled", "wifi_disabled"), eventNames());
    }

    @Test
    public void deviceEventsAreLogged() {
        // Airplane events follow AIRPLANE_MODE_ON at broadcast time: 1 gives airplane_mode_on and
        // 0 gives airplane_mode_off. Time and time-zone changes both log date_time_changed, and
        // shutdown logs phone_switch_off.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        broadcast(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        broadcast(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        broadcast(Intent.ACTION_TIME_CHANGED);
        broadcast(Intent.ACTION_TIMEZONE_CHANGED);
        broadcast(Intent.ACTION_SHUTDOWN);
        assertEquals(Arrays.asList("airplane_mode_on", "airplane_mode_off", "date_time_changed", "date_time_changed",
                "phone_switch_off"), eventNames());
    }
}
