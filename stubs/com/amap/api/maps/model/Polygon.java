/* Stand-in for the Amap SDK's filled shape: it keeps its points, colour and visibility. */
package com.amap.api.maps.model;

import java.util.List;

public class Polygon {
    private final List<LatLng> points;
    private final int fillColor;
    private boolean visible;

    public Polygon(PolygonOptions options) {
        points = options.points;
        fillColor = options.fillColor;
        visible = options.visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
