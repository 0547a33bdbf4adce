/*
 * Holds the latest trip that Gson reads from the "data" object of a latest-trip reply. Each field
 * maps to the JSON key of the same name, and the accessors simply store and return it. The source
 * and destination are nested Place objects, and toString prints them inline for logs.
 */
package com.cylerel.wheelseye.models;

import com.google.gson.annotations.SerializedName;

public class LatestTrip {

    /**
     * Boxed so a response without consignmentId or vehicleId leaves null, and the getters pass
     * that null on.
     */
    @SerializedName("consignmentId")
    private Integer consignmentId;

    @SerializedName("vehicleId")
    private Integer vehicleId;

    @SerializedName("source")
    private Place source;

    @SerializedName("destination")
    private Place destination;

    /**
     * Primitive, so a reply without startTimeInSecs gives 0 rather than null, and callers cannot
     * tell a missing start time from zero.
     */
    @SerializedName("startTimeInSecs")
    private int startTimeInSecs;

    /**
     * Takes an int, so after any call the getter can no longer return null.
     */
    public void setConsignmentId(int consignmentId) {
        this.consignmentId = consignmentId;
    }

    public Integer getConsignmentId() {
        return consignmentId;
    }

    public void setVehicleId(int vehicleId) {
        this.vehicleId = vehicleId;
    }

    public Integer getVehicleId() {
        return vehicleId;
    }

    public void setSource(Place source) {
        this.source = source;
    }

    public Place getSource() {
        return source;
    }

    public void setDestination(Place destination) {
        this.destination = destination;
    }

    public Place getDestination() {
        return destination;
    }

    public void setStartTimeInSecs(int startTimeInSecs) {
        this.startTimeInSecs = startTimeInSecs;
    }

    public int getStartTimeInSecs() {
        return startTimeInSecs;
    }

    @Override
    public String toString() {
        return "LatestTrip{" +
                "consignmentId = '" + consignmentId + '\'' +
                ",vehicleId = '" + vehicleId + '\'' +
                ",source = '" + source + '\'' +
                ",destination = '" + destination + '\'' +
                ",startTimeInSecs = '" + startTimeInSecs + '\'' +
                '}';
    }
}
