/*
 * Declares the map operations the screens use, whichever provider draws the map. Screens build
 * MapMarker and Polyline2 values and pass them to the add, remove and info-window calls. The
 * camera, zoom and layer calls steer the view. Answers come back later through the five nested
 * listener interfaces, each registered by its own setter; DeviceZone, for one, follows the camera
 * through the status-changed listener.
 */
package app.map;

import java.util.List;

/**
 * What a screen asks of its map, whichever provider draws it, and the listeners it gets answers
 * through. Requests made before the map is ready are kept and applied when it is.
 */
public interface MapCallbacks
{
	/** Google tile paths, appended to SettingsStore.getMapUrlTemplate(): %d are x, y and zoom. */
	String GOOGLE_STANDARD_TILE_PATH = "lyrs=m&gl=cn&x=%d&y=%d&z=%d";
	/**
	 * Takes the same three %d in the same order as the standard path and differs only in its lyrs
	 * value, so either path can be formatted with the same call.
	 */
	String GOOGLE_SATELLITE_TILE_PATH = "lyrs=y&gl=cn&x=%d&y=%d&z=%d";

	interface OnMapLoadedListener
	{
		void onMapLoaded();
	}

	interface OnMapStatusChangedListener
	{
		/**
		 * DeviceZone's listener skips statuses whose centre is null, so an implementation may pass
		 * one.
		 */
		void onMapStatusChanged(MapStatus2 mapStatus);
	}

	interface OnMyLocationListener
	{
		void onMyLocation(GeoCoordinate location);
	}

	interface OnGeocodeListener
	{
		void onGeocode(String address);
	}

	interface OnPopClickListener
	{
		void onPopClick(MapMarker marker);
	}

	/** Adds the marker, or moves and redraws the one with its id. */
	void addMarker(MapMarker marker);

	void removeMarker(MapMarker marker);

	void showInfoWindow(MapMarker marker);

	void addPolyline(Polyline2 polyline);

	void removePolyline(Polyline2 polyline);

	void clearOverlays();

	/** Moves the camera to the status's bounds, or its centre and zoom; zoom 0 or less is unset. */
	void setMapStatus(MapStatus2 mapStatus);

	MapStatus2 getMapStatus();

	void zoomToPoints(List<GeoCoordinate> points);

	void setZoomLevel(float level);

	float getMaxZoomLevel();

	float getMinZoomLevel();

	/** mode as BaseMapFragment.configure takes it; subType 1 is the normal layer, 2 satellite. */
	void setMapMode(int mode, int subType);

	void setMyLocationEnabled(boolean enabled);

	/** Shows the own position as a marker turned with the compass. */
	void setCompassEnabled(boolean enabled);

	/** Looks up the address of the point; it arrives through OnGeocodeListener. */
	void reverseGeocode(GeoCoordinate position);

	void setOnFMapLoadedListener(OnMapLoadedListener listener);

	void setOnFMapStatusChangedListener(OnMapStatusChangedListener listener);

	void setOnFMyLocationListener(OnMyLocationListener listener);

	void setOnGeocodeListener(OnGeocodeListener listener);

	void setOnPopClickListener(OnPopClickListener listener);
}
