/*
 * Builds the POST body that marks a consignment as started or ended at a given latitude and
 * longitude, and stamps the action time once, at construction.
 */
package com.cylerel.wheelseye.models;

import com.cylerel.wheelseye.utils.Utils;
import com.google.gson.annotations.SerializedName;

public class UpdateConsignmentRequest {

    private static final String CONSIGNMENT_ACTION_START = "START";
    private static final String CONSIGNMENT_ACTION_END = "END";

    @SerializedName("consignmentId")
    private int consignmentId;

    @SerializedName("lat")
    private double lat;

    @SerializedName("lng")
    private double lng;

    @SerializedName("actionTime")
    private long actionTime;

    @SerializedName("action")
    private String action;

    public UpdateConsignmentRequest(int consignmentId, double lat, double lng, boolean isStart) {
        this.consignmentId = consignmentId;
        this.lat = lat;
        this.lng = lng;
        // The time is set when the object is built, not when it is sent, so a queued or retried
        // request keeps this first time.
        this.actionTime = Utils.getCurrentTimeInSeconds();
        // isStart true sends action START and false sends END; no other value can be set.
        if (isStart) {
            this.action = CONSIGNMENT_ACTION_START;
        } else {
            this.action = CONSIGNMENT_ACTION_END;
        }
    }

    @Override
    public String toString() {
        return "UpdateConsignmentRequest{" + "consignmentId=" + consignmentId + ", lat=" + lat + ", lng=" + lng
                + ", actionTime=" + actionTime + ", action='" + action + '\'' + '}';
    }
}
