/* Stand-in for the Google Maps SDK's marker image: it keeps what the image was made from; nothing is drawn. */
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
    private final Object source;

    BitmapDescriptor(Object source) {
        this.source = source;
    }
}
