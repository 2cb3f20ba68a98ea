/* Stand-in for the Amap SDK's shape description, which AMap.addPolygon turns into a Polygon. */
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

public class PolygonOptions {
    final List<LatLng> points = new ArrayList<>();
    boolean visible = true;
    int fillColor;

    public PolygonOptions zIndex(float zIndex) {
        return this;
    }

    public PolygonOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public PolygonOptions fillColor(int fillColor) {
        this.fillColor = fillColor;
        return this;
    }

    /**
     * Ignored here; in the Amap SDK it sets the width of the outline.
     */
    public PolygonOptions strokeWidth(float width) {
        return this;
    }

    public PolygonOptions add(LatLng point) {
        points.add(point);
        return this;
    }
}
