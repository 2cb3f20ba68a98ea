/* Stand-in for the Baidu map SDK's camera: centre, zoom, rotation and the box the view shows. */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public class MapStatus {
    public final float rotate;
    public final float zoom;
    public final LatLngBounds bound;
    /**
     * Package-private here; in the Baidu SDK target is a public field like the others.
     */
    final LatLng target;

    MapStatus(LatLng target, float zoom, float rotate, LatLngBounds bound) {
        this.target = target;
        this.zoom = zoom;
        this.rotate = rotate;
        this.bound = bound;
    }

    /** A status to move to; what is not set (null target, NaN zoom) stays as it is. */
    public static final class Builder {
        private LatLng target;
        private float zoom = Float.NaN;

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public Builder zoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        public MapStatus build() {
            return new MapStatus(target, zoom, 0, null);
        }
    }
}
