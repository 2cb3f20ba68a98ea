/* Stand-in for the Amap SDK's camera moves. */
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public class CameraUpdateFactory {
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(new double[]{bounds.northeast.latitude, bounds.northeast.longitude,
                bounds.southwest.latitude, bounds.southwest.longitude, padding}, null, Float.NaN);
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate(null, new double[]{target.latitude, target.longitude}, zoom);
    }

    public static CameraUpdate newLatLng(LatLng target) {
        return newLatLngZoom(target, Float.NaN);
    }
}
