/*
 * Starts the app the way a launcher would, under Robolectric, and prints what happens. It grants
 * fine location and turns location and both providers on, then builds the activity that the
 * package's launch intent names. It advances the main looper in 100 ms steps until that activity
 * starts another screen or the 60-second deadline passes. The started screen is then built from
 * its intent and idled two more seconds, and its action-bar title is printed. The only assertion
 * is that some screen opens.
 */
package com.cylerel.wheelseye;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.time.Duration;

/**
 * The host's part of a start (README: "Start the app"): a phone with the location permission
 * granted and location on in high accuracy starts the manifest's launcher activity in the app's
 * own Application, and runs until the next screen opens.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        // getLaunchIntentForPackage resolves the manifest's launcher activity, so the run follows
        // whichever activity the manifest names rather than a fixed class.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup drives the activity through create, start, postCreate and resume, so whatever it
        // posts while starting sits on the main looper before the loop begins.
        Activity launcher = Robolectric.buildActivity(launcherClass(launch), launch).setup().get();
        System.out.println("Started " + launcher.getLocalClassName() + " in " + app.getClass().getSimpleName());

        Intent next = null;
        // Idling in 100 ms steps lets delayed posts fire as their time comes.
        // getNextStartedActivity pops the oldest recorded startActivity intent, and null means
        // none has been started yet.
        long deadline = SystemClock.uptimeMillis() + 60_000;
        while (next == null && SystemClock.uptimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next = shadowOf(app).getNextStartedActivity();
        }
        if (next == null) {
            throw new AssertionError(launcher.getLocalClassName() + " opened no screen");
        }
        // The next screen is built from the recorded intent so it gets the same extras. Two more
        // seconds of idling let its startup posts run before the title is read.
        Activity screen = Robolectric.buildActivity(launcherClass(next), next).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The cast expects the next screen to be an AppCompatActivity with a support action bar;
        // any other screen throws here.
        CharSequence title = ((AppCompatActivity) screen).getSupportActionBar().getTitle();
        System.out.println("Opened " + screen.getLocalClassName() + ", titled \"" + title + "\"");
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> launcherClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
