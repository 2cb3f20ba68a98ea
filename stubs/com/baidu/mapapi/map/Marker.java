/* Stand-in for the Baidu map SDK's marker: it keeps its place, image, rotation and title. */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class Marker extends Overlay {
    private LatLng position;
    private BitmapDescriptor icon;
    private String title;
    private float rotate;

    Marker(BaiduMap map, MarkerOptions options) {
        super(map, options);
        position = options.position;
        icon = options.icon;
        title = options.title;
        rotate = options.rotate;
    }

    public void setRotate(float rotate) {
        this.rotate = rotate;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }
}
