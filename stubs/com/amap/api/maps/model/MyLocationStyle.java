/* Stand-in for the Amap SDK's own-location style: the stand-in map does not draw the own location. */
package com.amap.api.maps.model;

public class MyLocationStyle {
    public MyLocationStyle myLocationType(int type) {
        return this;
    }

    public MyLocationStyle myLocationIcon(BitmapDescriptor icon) {
        return this;
    }

    /**
     * Ignored here; the Amap SDK takes it as milliseconds between location updates.
     */
    public MyLocationStyle interval(long interval) {
        return this;
    }

    public MyLocationStyle setZIndex(int zIndex) {
        return this;
    }

    public MyLocationStyle strokeColor(int color) {
        return this;
    }

    public MyLocationStyle radiusFillColor(int color) {
        return this;
    }

    public MyLocationStyle showMyLocation(boolean show) {
        return this;
    }
}
