package com.prinevia.position;

import android.location.Location;

/**
 * A location fix: where and when.
 */
public class ZPosition {
    private final double latitude;
    private final double longitude;
    private final long time;

    public ZPosition(double latitude, double longitude, long time) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.time = time;
    }

    ZPosition(Location location) {
        this(location.getLatitude(), location.getLongitude(), location.getTime());
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * @return the time of the fix, in milliseconds since the epoch
     */
    public long getTime() {
        return time;
    }

    @Override
    public String toString() {
        return "ZPosition[" + latitude + "," + longitude + " @" + time + "]";
    }
}
