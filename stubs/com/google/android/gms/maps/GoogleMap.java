/*
 * Stand-in for the Google Maps SDK's map (the SDK cannot be had here). It renders nothing but its
 * background: it keeps the markers, lines, info window and camera it is given, tells the camera
 * listener of each move, takes touches on a marker or its info window (tap, tapInfoWindow), and
 * reports this machine's location (the setting stub.location) when the own-location layer is on.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

import mapstub.Viewport;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;
    private static final float MAX_ZOOM = 21;
    private static final float MIN_ZOOM = 2;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Object> overlays = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private View view;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0);
    private InfoWindowAdapter infoWindowAdapter;
    private OnMyLocationChangeListener myLocationListener;
    private OnCameraChangeListener cameraListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private int mapType = MAP_TYPE_NORMAL;
    private Marker infoWindowMarker;
    private View infoWindow;

    View attach(View view) {
        this.view = view;
        setMapType(mapType);
        return view;
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public int getMapType() {
        return mapType;
    }

    /** The map type's background: hybrid dark, normal light. */
    public void setMapType(int type) {
        mapType = type;
        if (view != null) {
            view.setBackgroundColor(type == MAP_TYPE_HYBRID ? Color.rgb(0x3b, 0x4a, 0x2f) : Color.rgb(0xe8, 0xea, 0xed));
        }
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationListener = listener;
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

    /** The map is drawn at once: the callback comes on the main thread. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        handler.post(callback::onMapLoaded);
    }

    /**
     * No location-permission check here, where the SDK throws SecurityException without it. The
     * location is also reported once for each call that enables the layer, not again as it
     * changes.
     */
    public void setMyLocationEnabled(boolean enabled) {
        double[] here = Viewport.machineLocation();
        if (enabled && here != null) {
            Location location = new Location("gps");
            location.setLatitude(here[0]);
            location.setLongitude(here[1]);
            handler.post(() -> {
                if (myLocationListener != null) {
                    myLocationListener.onMyLocationChange(location);
                }
            });
        }
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        overlays.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, options);
        overlays.add(polyline);
        return polyline;
    }

    /** Called by a marker or line that removes itself. */
    public void remove(Object overlay) {
        overlays.remove(overlay);
        hideInfoWindow(overlay);
    }

    /** The markers and lines on the map. */
    public List<Object> getOverlays() {
        return new ArrayList<>(overlays);
    }

    /** A tap on the marker: its listener, then its info window unless the listener took the tap. */
    public void tap(Marker marker) {
        // Unlike the SDK, whose default handling also centres the camera on the marker, only the
        // info window opens here and the camera stays put.
        if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
            infoWindowMarker = marker;
            infoWindow = infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow(marker) : null;
        }
    }

    /** The view of the info window shown, or null. */
    public View getInfoWindow() {
        return infoWindow;
    }

    /** A tap on the info window shown. */
    public void tapInfoWindow() {
        if (infoWindowMarker != null && infoWindowClickListener != null) {
            infoWindowClickListener.onInfoWindowClick(infoWindowMarker);
        }
    }

    /** Called by a marker that shows its info window: the adapter makes the window's view. */
    public void showInfoWindow(Marker marker) {
        infoWindowMarker = marker;
        // Only getInfoWindow is asked, and a null answer leaves no window; the SDK falls back to
        // getInfoContents and then to its default window.
        infoWindow = infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow(marker) : null;
    }

    /** Called by a marker that hides its info window. */
    public void hideInfoWindow(Object marker) {
        if (infoWindowMarker == marker) {
            infoWindowMarker = null;
            infoWindow = null;
        }
    }

    /**
     * A bounds move before the view is laid out is fitted to a 256-pixel square here; the SDK
     * throws IllegalStateException for that move before layout.
     */
    public void moveCamera(CameraUpdate update) {
        double[] moved = Viewport.move(view, new double[]{camera.target.latitude, camera.target.longitude, camera.zoom},
                update.box, update.target, update.zoom, MIN_ZOOM, MAX_ZOOM);
        camera = new CameraPosition(new LatLng(moved[0], moved[1]), (float) moved[2], camera.bearing);
        if (cameraListener != null) {
            cameraListener.onCameraChange(camera);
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
        overlays.clear();
    }
}
