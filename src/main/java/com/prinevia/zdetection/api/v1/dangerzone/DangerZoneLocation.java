package com.prinevia.zdetection.api.v1.dangerzone;

/**
 * A geographic point, in degrees.
 */
public class DangerZoneLocation {
    private final double latitude;
    private final double longitude;

    public DangerZoneLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
