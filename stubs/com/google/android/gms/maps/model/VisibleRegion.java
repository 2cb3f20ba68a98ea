/* Stand-in for the Google Maps SDK's visible region: the box the map's view shows. */
package com.google.android.gms.maps.model;

public class VisibleRegion {
    /**
     * Only the box is kept here; the SDK's region also holds its four corner points.
     */
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
