/* Stand-in for the Amap SDK's tile layer description, which AMap.addTileOverlay turns into a TileOverlay. */
package com.amap.api.maps.model;

public class TileOverlayOptions {
    TileProvider provider;
    float zIndex;

    public TileOverlayOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public TileOverlayOptions tileProvider(TileProvider provider) {
        this.provider = provider;
        return this;
    }
}
