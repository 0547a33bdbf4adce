/*
 * Stand-in for Google Play services' LocationSettingsRequest.
 */
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public class LocationSettingsRequest {

    private LocationSettingsRequest() {
    }

    public static class Builder {
        private final List<LocationRequest> requests = new ArrayList<>();

        public Builder addLocationRequest(LocationRequest request) {
            requests.add(request);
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
