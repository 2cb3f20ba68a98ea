/* Stand-in for the Google Maps SDK's camera moves. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Works before the maps are initialized, unlike the SDK's factory, which then throws.
 */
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
