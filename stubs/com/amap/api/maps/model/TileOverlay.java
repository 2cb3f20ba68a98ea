/* Stand-in for the Amap SDK's tile layer: it keeps its source, level and visibility; no tile is fetched. */
package com.amap.api.maps.model;

public class TileOverlay {
    private final TileProvider provider;
    private final float zIndex;
    private boolean visible = true;

    public TileOverlay(TileOverlayOptions options) {
        provider = options.provider;
        zIndex = options.zIndex;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
