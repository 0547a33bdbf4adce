package com.cylerel.wheelseye;

import android.app.Application;

/**
 * The app's Application, named in the manifest.
 */
public class WheelsEyeApplication extends Application {

    /**
     * Set by SplashScreen when it logs app_open, and cleared by whichever screen logs app_close
     * first, so app_close is logged at most once.
     */
    public static boolean isAppOpen = false;
}
