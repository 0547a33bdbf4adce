/*
 * Holds one location sample for a driver, optionally tied to a consignment, and maps each field to
 * its JSON key (lat, lng, time and so on) through Gson's @SerializedName. The constructor fills it
 * from an Android Location plus the ids, while frequency and id are set only through setters.
 */
package com.cylerel.wheelseye.location;

import android.location.Location;
import android.support.annotation.NonNull;

import com.cylerel.wheelseye.utils.Utils;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LocationModel {
    @SerializedName("lat")
    private double latitude;
    @SerializedName("lng")
    private double longitude;
    @SerializedName("time")
    private long time;
    @SerializedName("accuracy")
    private Float accuracy;
    @SerializedName("driverId")
    private Integer driverId;
    @SerializedName("consignmentId")
    private Integer consignmentId;
    @SerializedName("frequency")
    private String frequency;
    @Expose(serialize = false, deserialize = false)
    private int id;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }


    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public Float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(Float accuracy) {
        this.accuracy = accuracy;
    }

    public Integer getDriverId() {
        return driverId;
    }

    public void setDriverId(int driverId) {
        this.driverId = driverId;
    }

    public Integer getConsignmentId() {
        return consignmentId;
    }

    public void setConsignmentId(int consignmentId) {
        this.consignmentId = consignmentId;
    }

    public String getFrequency() {
        return frequency;
    }

    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }


    /**
     * driverId must not be null; consignmentId may be null when no trip applies. The timestamp is
     * the device time in seconds at construction, read through Utils.getCurrentTimeInSeconds, not
     * the fix's own Location.getTime(). A fix handled late therefore carries the time it became a
     * model.
     */
    public LocationModel(@NonNull Integer driverId, Integer consignmentId, @NonNull Location location) {
        this.driverId = driverId;
        this.consignmentId = consignmentId;
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
        this.accuracy = location.getAccuracy();
        this.time = Utils.getCurrentTimeInSeconds();
    }

    /**
     * Numeric fields other than latitude and longitude print inside quotes, and null ids, accuracy
     * or frequency print as null.
     */
    @Override
    public String toString() {
        return "LocationModel{" +
                "latitude=" + latitude +
                ", longitude=" + longitude +
                ", time='" + time + '\'' +
                ", accuracy='" + accuracy + '\'' +
                ", driverId='" + driverId + '\'' +
                ", consignmentId='" + consignmentId + '\'' +
                ", frequency='" + frequency + '\'' +
                '}';
    }
}
