/* Stand-in for the Amap SDK's tile source of a tile overlay: the address of each tile. */
package com.amap.api.maps.model;

public interface TileProvider {
    String getTileUrl(int x, int y, int zoom);
}
