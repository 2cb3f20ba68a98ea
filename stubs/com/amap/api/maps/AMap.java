/*
 * Stand-in for the Amap SDK's map (the SDK cannot be had here). It renders nothing but its
 * background: it keeps the markers, lines, shapes, tile layers, info window, own location and
 * camera it is given, and tells the camera listener of each move; tap() stands for a touch on a marker.
 */
package com.amap.api.maps;

import android.graphics.Color;
import android.location.Location;
import android.view.View;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.maps.model.TileOverlay;
import com.amap.api.maps.model.TileOverlayOptions;
import com.amap.api.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

import mapstub.Viewport;

public class AMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_NAVI = 4;
    private static final float MAX_ZOOM = 20;
    private static final float MIN_ZOOM = 3;

    private final List<Marker> markers = new ArrayList<>();
    private final List<Object> overlays = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private View view;
    private CameraPosition camera = new CameraPosition(new LatLng(39.9, 116.4), 10, 0);
    private InfoWindowAdapter infoWindowAdapter;
    private OnCameraChangeListener cameraListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private LocationSource locationSource;
    private MyLocationStyle myLocationStyle;
    private boolean myLocationEnabled;
    private Location myLocation;
    private Marker infoWindowMarker;
    private View infoWindow;
    private int mapType = MAP_TYPE_NORMAL;

    View attach(View view) {
        this.view = view;
        setMapType(mapType);
        return view;
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setLocationSource(LocationSource source) {
        locationSource = source;
    }

    /**
     * This stub ignores the argument, as do showBuildings, showIndoorMap and showMapText below. In
     * the Amap SDK these calls change how the rendered map draws its labels, buildings and indoor
     * maps.
     */
    public void setMapTextZIndex(int zIndex) {
    }

    /** Turning it on activates the location source, whose fixes become the own location. */
    public void setMyLocationEnabled(boolean enabled) {
        if (locationSource != null && enabled != myLocationEnabled) {
            if (enabled) {
                locationSource.activate(location -> myLocation = location);
            } else {
                locationSource.deactivate();
            }
        }
        myLocationEnabled = enabled;
    }

    public void setMyLocationStyle(MyLocationStyle style) {
        myLocationStyle = style;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    /** The markers on the map. */
    public List<Marker> getMapScreenMarkers() {
        // Returns every marker added, wherever the camera points. The Amap SDK returns only the
        // markers within the current screen area.
        return new ArrayList<>(markers);
    }

    /** The lines, shapes and tile layers on the map. */
    public List<Object> getOverlays() {
        return new ArrayList<>(overlays);
    }

    /** A tap on the marker: its listener, then its info window unless the listener took the tap. */
    public void tap(Marker marker) {
        if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
            showInfoWindow(marker);
        }
    }

    /** The view of the info window shown, or null. */
    public View getInfoWindow() {
        return infoWindow;
    }

    public Polyline addPolyline(PolylineOptions options) {
        return add(new Polyline(this, options));
    }

    public Polygon addPolygon(PolygonOptions options) {
        return add(new Polygon(options));
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        return add(new TileOverlay(options));
    }

    private <T> T add(T overlay) {
        overlays.add(overlay);
        return overlay;
    }

    /** Called by a marker or line that removes itself. */
    public void remove(Object overlay) {
        markers.remove(overlay);
        overlays.remove(overlay);
        if (infoWindowMarker == overlay) {
            hideInfoWindow(infoWindowMarker);
        }
    }

    /** Called by a marker that shows its info window: the adapter makes the window's view. */
    public void showInfoWindow(Marker marker) {
        infoWindowMarker = marker;
        infoWindow = infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow(marker) : null;
    }

    public void hideInfoWindow(Marker marker) {
        if (infoWindowMarker == marker) {
            infoWindowMarker = null;
            infoWindow = null;
        }
    }

    public void moveCamera(CameraUpdate update) {
        double[] moved = Viewport.move(view, new double[]{camera.target.latitude, camera.target.longitude, camera.zoom},
                update.box, update.target, update.zoom, MIN_ZOOM, MAX_ZOOM);
        camera = new CameraPosition(new LatLng(moved[0], moved[1]), (float) moved[2], camera.bearing);
        if (cameraListener != null) {
            cameraListener.onCameraChange(camera);
            cameraListener.onCameraChangeFinish(camera);
        }
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        double[] box = Viewport.bounds(view, camera.target.latitude, camera.target.longitude, camera.zoom);
        return new Projection(new VisibleRegion(new LatLngBounds(new LatLng(box[2], box[3]), new LatLng(box[0], box[1]))));
    }

    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public float getMinZoomLevel() {
        return MIN_ZOOM;
    }

    public void clear() {
        markers.clear();
        overlays.clear();
        hideInfoWindow(infoWindowMarker);
    }

    public void showBuildings(boolean show) {
    }

    public void showIndoorMap(boolean show) {
    }

    public void showMapText(boolean show) {
    }

    public int getMapType() {
        return mapType;
    }

    /** MAP_TYPE_SATELLITE, or any other type drawn as normal; the background tells them apart. */
    public void setMapType(int type) {
        mapType = type;
        if (view != null) {
            view.setBackgroundColor(type == MAP_TYPE_SATELLITE ? Color.rgb(0x3b, 0x4a, 0x2f) : Color.rgb(0xf2, 0xef, 0xe9));
        }
    }
}
