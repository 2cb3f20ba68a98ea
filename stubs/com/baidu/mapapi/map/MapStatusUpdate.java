/*
 * Stand-in for the Baidu map SDK's camera move: a box {north, east, south, west, padding} to fit,
 * or a target {lat, lon} and a zoom (NaN keeps the zoom). BaiduMap.setMapStatus applies it.
 */
package com.baidu.mapapi.map;

public class MapStatusUpdate {
    final double[] box;
    final double[] target;
    final float zoom;

    MapStatusUpdate(double[] box, double[] target, float zoom) {
        this.box = box;
        this.target = target;
        this.zoom = zoom;
    }
}
