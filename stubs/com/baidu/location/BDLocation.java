/* Stand-in for the Baidu location SDK's fix: a position in the coordinate type the client was asked for. */
package com.baidu.location;

public class BDLocation {
    private final double latitude;
    private final double longitude;

    BDLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** The fixed point has no height, speed or heading, and its accuracy is unknown (0). */
    public double getAltitude() {
        return 0;
    }

    /**
     * The Baidu SDK gives the accuracy radius in metres here.
     */
    public float getRadius() {
        return 0;
    }

    public float getSpeed() {
        return 0;
    }

    public float getDirection() {
        return 0;
    }

    public String getGnssProvider() {
        return "gps";
    }
}
