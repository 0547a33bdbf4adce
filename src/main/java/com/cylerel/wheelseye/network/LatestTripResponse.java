/*
 * Parses the latest-trip reply, adding to the BaseApiResponse fields the "data" object as a
 * LatestTrip; getLatestTrip returns null when data is absent.
 */
package com.cylerel.wheelseye.network;

import com.cylerel.wheelseye.models.LatestTrip;
import com.google.gson.annotations.SerializedName;

public class LatestTripResponse extends BaseApiResponse {

    @SerializedName("data")
    private LatestTrip latestTrip;

    public LatestTrip getLatestTrip() {
        return latestTrip;
    }

    @Override
    public String toString() {
        return "LatestTripResponse{" +
                "latestTrip=" + latestTrip +
                '}';
    }
}
