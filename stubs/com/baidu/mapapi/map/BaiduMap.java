/*
 * Stand-in for the Baidu map SDK's map (the SDK cannot be had here). It renders nothing but its
 * background: it keeps the markers, lines, info window, own location and camera it is given,
 * and tells the status listener, on the main thread after the move, of each move that changes
 * the camera; tap() stands for a touch on a marker. A Baidu zoom level shows about what zoom
 * level - 1.744 shows on a 256-pixel-tile map.
 */
package com.baidu.mapapi.map;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

import mapstub.Viewport;

public class BaiduMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    private static final float MAX_ZOOM = 21;
    private static final float MIN_ZOOM = 4;
    private static final float TILE_ZOOM = -1.744f;

    private final List<Overlay> overlays = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private View view;
    private LatLng target = new LatLng(39.915, 116.404);
    private float zoom = 12;
    private OnMapStatusChangeListener statusListener;
    private OnMarkerClickListener markerClickListener;
    private MyLocationData myLocationData;
    private MyLocationConfiguration myLocationConfiguration;
    private boolean myLocationEnabled;
    private InfoWindow infoWindow;
    private int mapType = MAP_TYPE_NORMAL;

    void attach(View view) {
        this.view = view;
        setMapType(mapType);
    }

    /**
     * Has no onMapStatusChangeStart here, unlike the Baidu SDK, whose listener is also told when a
     * move starts.
     */
    public interface OnMapStatusChangeListener {
        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        statusListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setMyLocationData(MyLocationData data) {
        myLocationData = data;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setMyLocationConfiguration(MyLocationConfiguration configuration) {
        myLocationConfiguration = configuration;
    }

    /** A Marker for marker options, a line overlay for line options. */
    public Overlay addOverlay(OverlayOptions options) {
        // Line options give a plain Overlay here, where the Baidu SDK returns a Polyline.
        Overlay overlay = options instanceof MarkerOptions ? new Marker(this, (MarkerOptions) options) : new Overlay(this, options);
        overlays.add(overlay);
        return overlay;
    }

    void remove(Overlay overlay) {
        overlays.remove(overlay);
    }

    /** The markers and lines on the map. */
    public List<Overlay> getOverlays() {
        return new ArrayList<>(overlays);
    }

    /** A tap on the marker. */
    public void tap(Marker marker) {
        if (markerClickListener != null) {
            markerClickListener.onMarkerClick(marker);
        }
    }

    /** The view of the info window shown, or null. */
    public View getInfoWindow() {
        return infoWindow != null ? infoWindow.view : null;
    }

    public int getMapType() {
        return mapType;
    }

    public void showInfoWindow(InfoWindow window) {
        infoWindow = window;
    }

    public void hideInfoWindow(InfoWindow window) {
        if (infoWindow == window) {
            infoWindow = null;
        }
    }

    public void setMapStatus(MapStatusUpdate update) {
        LatLng was = target;
        float wasZoom = zoom;
        double[] moved = Viewport.move(view, new double[]{target.latitude, target.longitude, zoom + TILE_ZOOM}, update.box,
                update.target, update.zoom + TILE_ZOOM, MIN_ZOOM + TILE_ZOOM, MAX_ZOOM + TILE_ZOOM);
        target = new LatLng(moved[0], moved[1]);
        zoom = (float) moved[2] - TILE_ZOOM;
        if (target.latitude != was.latitude || target.longitude != was.longitude || zoom != wasZoom) {
            MapStatus status = getMapStatus();
            handler.post(() -> {
                if (statusListener != null) {
                    statusListener.onMapStatusChange(status);
                    statusListener.onMapStatusChangeFinish(status);
                }
            });
        }
    }

    public MapStatus getMapStatus() {
        double[] box = Viewport.bounds(view, target.latitude, target.longitude, zoom + TILE_ZOOM);
        // Rotation is always 0 here; the Baidu SDK reports the map's actual rotation.
        return new MapStatus(target, zoom, 0, new LatLngBounds(new LatLng(box[2], box[3]), new LatLng(box[0], box[1])));
    }

    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public float getMinZoomLevel() {
        return MIN_ZOOM;
    }

    public void clear() {
        overlays.clear();
        infoWindow = null;
    }

    /** MAP_TYPE_NORMAL or MAP_TYPE_SATELLITE; the background tells them apart. */
    public void setMapType(int type) {
        mapType = type;
        if (view != null) {
            view.setBackgroundColor(type == MAP_TYPE_SATELLITE ? Color.rgb(0x3b, 0x4a, 0x2f) : Color.rgb(0xf5, 0xf3, 0xf0));
        }
    }
}
