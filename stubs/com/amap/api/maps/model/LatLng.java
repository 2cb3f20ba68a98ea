/* Stand-in for the Amap SDK's point; checked points keep the latitude in range and wrap the longitude. */
package com.amap.api.maps.model;

public class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this(latitude, longitude, true);
    }

    public LatLng(double latitude, double longitude, boolean check) {
        this.latitude = check ? Math.max(-90, Math.min(90, latitude)) : latitude;
        this.longitude = check && (longitude < -180 || longitude >= 180) ? ((longitude + 180) % 360 + 360) % 360 - 180 : longitude;
    }
}
