/*
 * Holds the driver record that Gson fills from the "data" object of a login reply; each field maps
 * to the JSON key of the same name, and toString gives a one-line dump for logs.
 */
package com.cylerel.wheelseye.models;

import com.google.gson.annotations.SerializedName;

public class Driver {

    @SerializedName("phoneNumber")
    private String phoneNumber;

    @SerializedName("driverName")
    private String driverName;

    /**
     * Boxed, so a reply without driverId leaves null here, but the int setter below can never put
     * null back.
     */
    @SerializedName("driverId")
    private Integer driverId;

    /**
     * Primitive, so a missing operatorId reads as 0.
     */
    @SerializedName("operatorId")
    private int operatorId;

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setDriverId(int driverId) {
        this.driverId = driverId;
    }

    public Integer getDriverId() {
        return driverId;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public String getDriverName() {
        return driverName;
    }

    public void setOperatorId(int operatorId) {
        this.operatorId = operatorId;
    }

    public int getOperatorId() {
        return operatorId;
    }

    @Override
    public String toString() {
        return "Driver{" +
                "phoneNumber = '" + phoneNumber + '\'' +
                ",driverId = " + driverId +
                ",driverName = '" + driverName + '\'' +
                ",operatorId = '" + operatorId + '\'' +
                '}';
    }
}
