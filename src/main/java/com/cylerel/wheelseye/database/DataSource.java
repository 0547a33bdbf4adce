/*
 * Storage contract for queued LocationModel records keyed by driver id: count, add one or many,
 * read a driver's batch, delete given records or all.
 */
package com.cylerel.wheelseye.database;

import android.support.annotation.NonNull;

import com.cylerel.wheelseye.location.LocationModel;

import java.util.List;

public interface DataSource {

    long getCount(@NonNull Integer driverId);

    void addLocation(LocationModel location);

    void addLocations(List<LocationModel> locations);

    List<LocationModel> getLocationsForDriverID(@NonNull Integer driverId);

    void deleteLocations(List<LocationModel> locations);

    void deleteAllLocations();
}
