package com.cylerel.wheelseye;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    @Test
    public void opensLogin() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(LocationManager.class);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        System.out.println("acc " + com.cylerel.wheelseye.utils.Utils.getLocationAccuracy(app) + " " + com.cylerel.wheelseye.utils.Utils.isLocationEnabled(app));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("app " + app.getClass() + " launch " + launch);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        Intent next = shadowOf(app).getNextStartedActivity();
        System.out.println("next " + next);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
