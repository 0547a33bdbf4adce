/*
 * A trip endpoint that Gson fills from the JSON keys name, lat and lng; toString renders all three
 * fields on one line.
 */
package com.cylerel.wheelseye.models;

import com.google.gson.annotations.SerializedName;

/**
 * A trip's source or destination.
 */
public class Place {

    @SerializedName("name")
    private String name;

    @SerializedName("lat")
    private double lat;

    @SerializedName("lng")
    private double lng;

    @Override
    public String toString() {
        return "Place{" +
                "name = '" + name + '\'' +
                ",lat = " + lat +
                ",lng = " + lng +
                '}';
    }
}
