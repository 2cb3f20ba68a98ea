/* Stand-in for the Baidu map SDK's own-location display settings. */
package com.baidu.mapapi.map;

public class MyLocationConfiguration {
    public enum LocationMode { NORMAL }

    private final LocationMode mode;
    private final boolean showDirection;

    public MyLocationConfiguration(LocationMode mode, boolean showDirection, BitmapDescriptor icon) {
        this.mode = mode;
        this.showDirection = showDirection;
    }
}
