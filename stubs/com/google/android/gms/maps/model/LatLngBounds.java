/* Stand-in for the Google Maps SDK's box of points. */
package com.google.android.gms.maps.model;

import mapstub.Viewport;

public class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public static final class Builder {
        private double[] box;

        public Builder include(LatLng point) {
            // Plain min/max of longitudes here; the SDK's builder may instead span the 180°
            // meridian when that box is narrower.
            box = Viewport.include(box, point.latitude, point.longitude);
            return this;
        }

        public LatLngBounds build() {
            return new LatLngBounds(new LatLng(box[2], box[3]), new LatLng(box[0], box[1]));
        }
    }
}
