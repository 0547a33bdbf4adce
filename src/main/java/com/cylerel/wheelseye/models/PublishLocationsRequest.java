/*
 * Wraps a batch of LocationModel points as the POST body for publishGps; Gson writes the list
 * under the key gpsList, not under the field name.
 */
package com.cylerel.wheelseye.models;

import com.cylerel.wheelseye.location.LocationModel;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PublishLocationsRequest {

    @SerializedName("gpsList")
    private List<LocationModel> locationsList;

    public PublishLocationsRequest(List<LocationModel> locationsList) {
        this.locationsList = locationsList;
    }

    @Override
    public String toString() {
        return "PublishLocationsRequest{" +
                "locationsList=" + locationsList +
                '}';
    }
}
