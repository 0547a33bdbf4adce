/*
 * Stand-in for Google Play services' LocationSettingsRequest.
 */
package com.google.android.gms.location;

public class LocationSettingsRequest {

    private LocationSettingsRequest() {
    }

    /**
     * The settings check answers from the device's location state alone, so the requests are not
     * kept.
     */
    public static class Builder {
        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public Builder setAlwaysShow(boolean show) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
