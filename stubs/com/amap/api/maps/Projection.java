/* Stand-in for the Amap SDK's projection: the region the map's view shows. */
package com.amap.api.maps;

import com.amap.api.maps.model.VisibleRegion;

public class Projection {
    private final VisibleRegion region;

    Projection(VisibleRegion region) {
        this.region = region;
    }

    public VisibleRegion getVisibleRegion() {
        return region;
    }
}
