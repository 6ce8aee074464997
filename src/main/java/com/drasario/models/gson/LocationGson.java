/*
 * Immutable latitude and longitude pair with no accessors.
 */
package com.drasario.models.gson;

public class LocationGson {
    private final double Latitude;
    private final double Longitude;

    public LocationGson() {
        // The int values -1 widen to -1.0 for both coordinates.
        this(-1, -1);
    }

    public LocationGson(double aLatitude, double aLongitude) {
        this.Latitude = aLatitude;
        this.Longitude = aLongitude;
    }
}
