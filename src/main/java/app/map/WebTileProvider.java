/*
 * Builds tile addresses for an Amap tile overlay from one address template and spreads the
 * requests over a source's numbered servers.
 */
package app.map;

import android.content.Context;

import com.amap.api.maps.model.TileProvider;

import java.util.Locale;

/**
 * Tiles of a web map source for an Amap tile overlay. In the address template {$s} stands for
 * one of the source's servers, taken in turn, and the three %d for the tile's x, y and zoom.
 */
public class WebTileProvider implements TileProvider
{
	private final String urlTemplate;
	private final int servers;

	/**
	 * name and flag tell apart the overlays the map layer makes of one source (a pair each); the
	 * tile addresses do not depend on them.
	 */
	public WebTileProvider(Context context, String name, String urlTemplate, int servers, boolean flag)
	{
		this.urlTemplate = urlTemplate;
		this.servers = servers;
	}

	@Override
	public String getTileUrl(int x, int y, int zoom)
	{
		// The server index is (x + y) % servers. With 4 servers, tile x=5, y=6 gets server 3 and
		// its right neighbour gets server 0. servers must be above 0, or the modulo throws
		// ArithmeticException. replace runs before format, so the template's %d are left for x, y
		// and zoom.
		return String.format(Locale.US, urlTemplate.replace("{$s}", String.valueOf((x + y) % servers)), x, y, zoom);
	}
}
