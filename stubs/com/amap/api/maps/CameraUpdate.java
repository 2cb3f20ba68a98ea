/*
 * Stand-in for the Amap SDK's camera move: a box {north, east, south, west, padding} to fit, or a
 * target {lat, lon} and a zoom (NaN keeps the zoom). AMap.moveCamera applies it.
 */
package com.amap.api.maps;

public class CameraUpdate {
    final double[] box;
    final double[] target;
    final float zoom;

    CameraUpdate(double[] box, double[] target, float zoom) {
        this.box = box;
        this.target = target;
        this.zoom = zoom;
    }
}
