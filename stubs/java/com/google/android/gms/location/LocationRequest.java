/*
 * Stand-in for Google Play services' LocationRequest.
 */
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /**
     * Taken for the callers' sake: fixes come from the GPS provider whatever the priority.
     */
    public LocationRequest setPriority(int priority) {
        return this;
    }

    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    /**
     * Taken for the callers' sake: updates come at the interval.
     */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public long getInterval() {
        return interval;
    }
}
