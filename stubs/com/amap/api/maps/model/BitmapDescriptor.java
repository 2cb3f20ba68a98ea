/* Stand-in for the Amap SDK's marker image: it keeps what the image was made from; nothing is drawn. */
package com.amap.api.maps.model;

public class BitmapDescriptor {
    private Object source;

    BitmapDescriptor(Object source) {
        this.source = source;
    }

    public void recycle() {
        source = null;
    }
}
