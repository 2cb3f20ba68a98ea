/* Stand-in for the Baidu map SDK's marker image: it keeps what the image was made from; nothing is drawn. */
package com.baidu.mapapi.map;

public class BitmapDescriptor {
    private Object source;

    BitmapDescriptor(Object source) {
        this.source = source;
    }

    public void recycle() {
        source = null;
    }
}
