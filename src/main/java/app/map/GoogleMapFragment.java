/*
 * Adapts a Google Maps view to the app's MapCallbacks interface: it places a MapFragment inside
 * its own layout, and once the map is ready it wires every map listener and replays any mode,
 * my-location flag and camera status that callers set earlier. Markers and polylines are drawn
 * from the app's own data objects, and two maps tie each drawn overlay back to that data, which
 * click callbacks then use. Camera moves are written back into one shared MapStatus2 object, and
 * the change listener is muted while a requested move runs. A compass-driven heading marker, the
 * my-location layer and reverse geocoding feed results back through the listeners that callers
 * register.
 */
package app.map;

import android.Manifest;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fw.gps.ofo.R;
import com.fw.gps.util.Application;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Registers itself as the map's location, camera, marker-click, info-window-click and loaded
 * callback, so each of those events arrives in one of the methods below.
 */
public class GoogleMapFragment extends BaseMapFragment implements MapCallbacks, GoogleMap.OnMyLocationChangeListener,
        GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener,
        GoogleMap.OnMapLoadedCallback {

    /**
     * Null until onMapReady runs; most methods do nothing while it is null, so settings given
     * earlier are only stored and are applied later.
     */
    private GoogleMap map;

    /**
     * Values are keyed by the data's id and hold both MapMarker and Polyline2. A marker and
     * a polyline with the same id overwrite each other's entry.
     */
    private ConcurrentMap markers;

    /**
     * Keyed by the Marker that addMarker returned, so click callbacks can find the MapMarker
     * behind a marker. Markers not added through addMarker, such as the heading marker, have no
     * entry.
     */
    private ConcurrentMap markerItems;

    /**
     * Told about every camera change that onCameraChange handles, but not about moves made by
     * setMapStatus while the listener is detached.
     */
    private MapCallbacks.OnMapStatusChangedListener statusListener;

    private MapCallbacks.OnMapLoadedListener mapLoadedListener;

    private MapCallbacks.OnPopClickListener popClickListener;

    private MapCallbacks.OnMyLocationListener myLocationListener;

    private MapCallbacks.OnGeocodeListener geocodeListener;

    /**
     * Shared camera state: setMapStatus stores the caller's object itself, and onCameraChange,
     * setZoomLevel and getMapStatus write into it in place, so the caller sees those updates too.
     */
    private MapStatus2 mapStatus;

    /**
     * Holds the latest one-shot timer from setMapStatus, so a newer call can cancel a pending
     * re-attach before it fires.
     */
    private Timer timer;

    /**
     * The application context rather than an activity, because the constructor runs before the
     * fragment is attached.
     */
    private Context context;

    /**
     * The marker whose info window was last opened through showInfoWindow; addMarker re-opens it
     * after an update, and an info-window click clears it.
     */
    private Marker selectedMarker;

    private SensorManager sensorManager;

    /**
     * Heading marker drawn only while the compass is on; it is created on the first valid location
     * fix and dropped by clearOverlays or when the compass is turned off.
     */
    private Marker locationMarker;

    /**
     * Also decides whether onPause and onResume unregister and register the sensor listener.
     */
    private boolean compassEnabled;

    /**
     * Stored so onMapReady and onResume can apply it once the map exists.
     */
    private boolean myLocationEnabled;
    /**
     * Map subtype kept for onMapReady; setMapMode shows 2 as hybrid and any other value as the
     * normal map.
     */
    private int mapSubMode;

    /**
     * Last orientation reading from sensorListener, in the sensor's units, overwritten on every
     * event.
     */
    private Double lastBearing = 0d;

    /**
     * Whole-number copy of the reading, updated only when the reading moved more than one unit
     * since the previous event.
     */
    private int lastBearingStep = 0;

    public static GoogleMapFragment newInstance() {
        return new GoogleMapFragment();
    }

    /**
     * Measures the view with UNSPECIFIED specs so it takes its natural size, lays it out at that
     * size and returns its drawing cache; the bitmap belongs to the view's cache and is what the
     * markers receive as their icon image.
     */
    public static Bitmap viewToBitmap(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache();
        return view.getDrawingCache();
    }

    /**
     * MapsInitializer runs here, before any marker is built, because BitmapDescriptorFactory can
     * only be used after the Maps library is initialized.
     */
    public GoogleMapFragment() {
        this.context = Application.getContext();

        MapsInitializer.initialize(context);

        markers = new ConcurrentHashMap();

        markerItems = new ConcurrentHashMap();

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Adds a marker or updates the one already stored under the same id; does nothing until the
     * map is ready.
     */
    @Override
    public void addMarker(final MapMarker markerData) {
        if (map != null) {
            MapMarker existing = (MapMarker) markers.get(markerData.getId());
            // Update path: the existing Google marker is changed in place, and its anchor and
            // info-window anchor stay as they were set at creation.
            if (existing != null && existing.getOverlay() != null) {
                final Marker ggMarker = (Marker) existing.getOverlay();
                // Both icon types take the same update path, so TYPE_ICON markers can be rotated
                // here even though creation ignores their rotation.
                if (markerData.getType() == MapElement.TYPE_ICON_ROTATED
                        || markerData.getType() == MapElement.TYPE_ICON) {
                    // The icon is rebuilt only when the icon resource differs from the one
                    // recorded last time, so position or title updates skip inflating and
                    // rendering the layout.
                    if (markerData.getIconRes() != existing.getLastIconRes()) {
                        final View infoLayout2 = LayoutInflater.from(getActivity()).inflate(R.layout.custom_info_window, null);
                        final View titleTextView2 = infoLayout2.findViewById(R.id.mo_windowTitleStr);
                        final ImageView imageView_top2 = (ImageView) infoLayout2.findViewById(R.id.mo_iconImageView);
                        final ImageView traceView2 = (ImageView) infoLayout2.findViewById(R.id.mo_traceView);
                        final ImageView supportView2 = (ImageView) infoLayout2.findViewById(R.id.mo_supportView);
                        final View descLayout = infoLayout2.findViewById(R.id.mo_windowDescLayout);

                        traceView2.setVisibility(View.GONE);
                        descLayout.setVisibility(View.GONE);

                        // A fence status of 1 shows the support badge next to the icon; any other
                        // value hides it.
                        if (markerData.getFenceStatus() == 1) {
                            supportView2.setVisibility(View.VISIBLE);
                        } else {
                            supportView2.setVisibility(View.GONE);
                        }

                        imageView_top2.setImageResource(markerData.getIconRes());
                        titleTextView2.setVisibility(View.GONE);

                        // Render the layout into the marker icon bitmap
                        Bitmap bitmap2 = GoogleMapFragment.viewToBitmap(infoLayout2);

                        // Replace the marker icon
                        ggMarker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap2));
                    }
                    // A rotation of -1 means no rotation was given, so the marker keeps its
                    // current angle.
                    if (markerData.getRotation() != -1) {
                        ggMarker.setRotation(markerData.getRotation());
                    }
                } else if (markerData.getType() == MapElement.TYPE_LABELED
                        || markerData.getType() == MapElement.TYPE_LABELED_BOTTOM) {
                    // Labeled types also rebuild only on a new icon resource, so a changed label
                    // with the same icon is not redrawn.
                    if (markerData.getIconRes() != existing.getLastIconRes()) {
                        final View infoLayout2 = LayoutInflater.from(getActivity()).inflate(R.layout.custom_info_window, null);
                        final ImageView imageView_top2 = (ImageView) infoLayout2.findViewById(R.id.mo_iconImageView);
                        final ImageView traceView2 = (ImageView) infoLayout2.findViewById(R.id.mo_traceView);
                        final ImageView supportView2 = (ImageView) infoLayout2.findViewById(R.id.mo_supportView);
                        final View descLayout = infoLayout2.findViewById(R.id.mo_windowDescLayout);
                        traceView2.setVisibility(View.GONE);
                        descLayout.setVisibility(View.GONE);

                        if (markerData.getFenceStatus() == 1) {
                            supportView2.setVisibility(View.VISIBLE);
                        } else {
                            supportView2.setVisibility(View.GONE);
                        }
                        imageView_top2.setImageResource(markerData.getIconRes());
                        ((TextView) infoLayout2.findViewById(R.id.mo_windowTitleStr)).setText(markerData.getLabel());
                        ((TextView) infoLayout2.findViewById(R.id.mo_markerDescStr)).setText(markerData.getLabel());
                        // Render the layout into the marker icon bitmap
                        Bitmap bitmap2 = GoogleMapFragment.viewToBitmap(infoLayout2);
                        // Replace the marker icon
                        ggMarker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap2));
                    }
                }
                // Set the marker title
                if (markerData.getTitle() != null
                        && markerData.getTitle().length() > 0) {
                    // An empty or null title leaves the marker's previous title in place rather
                    // than clearing it.
                    ggMarker.setTitle(markerData.getTitle());
                }
                // Update the marker position
                com.google.android.gms.maps.model.LatLng ggCoor = new com.google.android.gms.maps.model.LatLng(markerData.getPosition().getGcj02Lat(),
                        markerData.getPosition().getGcj02Lon());
                // The position is updated on every call, using the GCJ02 pair as all map
                // placements in this class do.
                ggMarker.setPosition(ggCoor);
                // The same overlay is stored again and the click lookup refreshed, so the lookup
                // now returns this newest data object.
                markerData.setOverlay(ggMarker);
                markerItems.put(ggMarker, markerData);

            } else {
                // Initialize the options for the new marker
                MarkerOptions markerOptions = new MarkerOptions();
                // Set the marker position
                com.google.android.gms.maps.model.LatLng ggCoor = new com.google.android.gms.maps.model.LatLng(markerData.getPosition().getGcj02Lat(),
                        markerData.getPosition().getGcj02Lon());
                // New markers are positioned from the GCJ02 pair, as the update path does.
                markerOptions.position(ggCoor);
                // Only this type takes a rotation when created. TYPE_ICON is rotated only by
                // later updates.
                if (markerData.getType() == MapElement.TYPE_ICON_ROTATED) {
                    // The icon is the whole custom_info_window layout rendered to a bitmap, with
                    // only the icon image and optional support badge visible.
                    final View infoLayout2 = LayoutInflater.from(getActivity()).inflate(R.layout.custom_info_window, null);
                    final View titleTextView2 = infoLayout2.findViewById(R.id.mo_windowTitleStr);
                    final ImageView imageView_top2 = (ImageView) infoLayout2.findViewById(R.id.mo_iconImageView);
                    final ImageView traceView2 = (ImageView) infoLayout2.findViewById(R.id.mo_traceView);
                    final ImageView supportView2 = (ImageView) infoLayout2.findViewById(R.id.mo_supportView);
                    final View descLayout = infoLayout2.findViewById(R.id.mo_windowDescLayout);
                    traceView2.setVisibility(View.GONE);
                    descLayout.setVisibility(View.GONE);

                    if (markerData.getFenceStatus() == 1) {
                        supportView2.setVisibility(View.VISIBLE);
                    } else {
                        supportView2.setVisibility(View.GONE);
                    }

                    // Loaded as a Drawable rather than by resource id because its intrinsic width
                    // is needed for the anchor below.
                    Drawable drawable = context.getResources().getDrawable(markerData.getIconRes());
                    imageView_top2.setImageDrawable(drawable);
                    titleTextView2.setVisibility(View.GONE);
                    // Render the layout into the marker icon bitmap
                    Bitmap bitmap2 = GoogleMapFragment.viewToBitmap(infoLayout2);
                    // Create the marker icon for the marker options
                    markerOptions
                            .icon(BitmapDescriptorFactory.fromBitmap(bitmap2))
                            .anchor(
                                    (float) drawable.getIntrinsicWidth() / 2
                                            / (float) bitmap2.getWidth(), 0.5f)
                            .infoWindowAnchor(
                                    (float) drawable.getIntrinsicWidth() / 2
                                            / (float) bitmap2.getWidth(), 0);
                    // As with updates, -1 means no rotation was given.
                    if (markerData.getRotation() != -1) {
                        markerOptions.rotation(markerData.getRotation());
                    }

                } else if (markerData.getType() == MapElement.TYPE_ICON) {
                    // Same icon as the rotated type, but no rotation is applied when the marker is
                    // created.
                    final View infoLayout2 = LayoutInflater.from(getActivity()).inflate(R.layout.custom_info_window, null);
                    final View titleTextView2 = infoLayout2.findViewById(R.id.mo_windowTitleStr);
                    final ImageView imageView_top2 = (ImageView) infoLayout2.findViewById(R.id.mo_iconImageView);
                    final ImageView traceView2 = (ImageView) infoLayout2.findViewById(R.id.mo_traceView);
                    final ImageView supportView2 = (ImageView) infoLayout2.findViewById(R.id.mo_supportView);
                    final View descLayout = infoLayout2.findViewById(R.id.mo_windowDescLayout);
                    traceView2.setVisibility(View.GONE);
                    descLayout.setVisibility(View.GONE);

                    if (markerData.getFenceStatus() == 1) {
                        supportView2.setVisibility(View.VISIBLE);
                    } else {
                        supportView2.setVisibility(View.GONE);
                    }

                    Drawable drawable = context.getResources().getDrawable(markerData.getIconRes());
                    imageView_top2.setImageDrawable(drawable);
                    titleTextView2.setVisibility(View.GONE);
                    // Render the layout into the marker icon bitmap
                    Bitmap bitmap2 = GoogleMapFragment.viewToBitmap(infoLayout2);
                    // Create the marker icon for the marker options
                    markerOptions
                            .icon(BitmapDescriptorFactory.fromBitmap(bitmap2))
                            .anchor(
                                    (float) drawable.getIntrinsicWidth() / 2
                                            / (float) bitmap2.getWidth(), 0.5f)
                            .infoWindowAnchor(
                                    (float) drawable.getIntrinsicWidth() / 2
                                            / (float) bitmap2.getWidth(), 0);

                } else if (markerData.getType() == MapElement.TYPE_LABELED) {
                    // Labeled markers render the label into both the title and the description
                    // views; the description layout itself stays hidden.
                    final View infoLayout2 = LayoutInflater.from(getActivity()).inflate(R.layout.custom_info_window, null);
                    final TextView titleTextView2 = (TextView) infoLayout2.findViewById(R.id.mo_windowTitleStr);
                    final TextView descTextView = (TextView) infoLayout2.findViewById(R.id.mo_markerDescStr);
                    final ImageView imageView_top2 = (ImageView) infoLayout2.findViewById(R.id.mo_iconImageView);
                    final ImageView traceView2 = (ImageView) infoLayout2.findViewById(R.id.mo_traceView);
                    final ImageView supportView2 = (ImageView) infoLayout2.findViewById(R.id.mo_supportView);
                    final View descLayout = infoLayout2.findViewById(R.id.mo_windowDescLayout);
                    traceView2.setVisibility(View.GONE);
                    descLayout.setVisibility(View.GONE);

                    if (markerData.getFenceStatus() == 1) {
                        supportView2.setVisibility(View.VISIBLE);
                    } else {
                        supportView2.setVisibility(View.GONE);
                    }

                    Drawable drawable = context.getResources().getDrawable(markerData.getIconRes());
                    imageView_top2.setImageDrawable(drawable);
                    // Set the marker label
                    titleTextView2.setText(markerData.getLabel());
                    descTextView.setText(markerData.getLabel());
                    // Render the layout into the marker icon bitmap
                    Bitmap bitmap2 = GoogleMapFragment.viewToBitmap(infoLayout2);
                    // Create the marker icon for the marker options
                    markerOptions
                            .icon(BitmapDescriptorFactory.fromBitmap(bitmap2))
                            .anchor(
                                    (float) drawable.getIntrinsicWidth() / 2
                                            / (float) bitmap2.getWidth(), 0.5f)
                            .infoWindowAnchor(
                                    (float) drawable.getIntrinsicWidth() / 2
                                            / (float) bitmap2.getWidth(), 0);

                } else if (markerData.getType() == MapElement.TYPE_LABELED_BOTTOM) {
                    // Same as TYPE_LABELED except for the vertical anchor below.
                    final View infoLayout2 = LayoutInflater.from(getActivity()).inflate(R.layout.custom_info_window, null);
                    final TextView titleTextView2 = (TextView) infoLayout2.findViewById(R.id.mo_windowTitleStr);
                    final ImageView imageView_top2 = (ImageView) infoLayout2.findViewById(R.id.mo_iconImageView);
                    final ImageView traceView2 = (ImageView) infoLayout2.findViewById(R.id.mo_traceView);
                    final ImageView supportView2 = (ImageView) infoLayout2.findViewById(R.id.mo_supportView);
                    final TextView descTextView = (TextView) infoLayout2.findViewById(R.id.mo_markerDescStr);
                    final View descLayout = infoLayout2.findViewById(R.id.mo_windowDescLayout);
                    traceView2.setVisibility(View.GONE);
                    descLayout.setVisibility(View.GONE);

                    if (markerData.getFenceStatus() == 1) {
                        supportView2.setVisibility(View.VISIBLE);
                    } else {
                        supportView2.setVisibility(View.GONE);
                    }

                    Drawable drawable = context.getResources().getDrawable(markerData.getIconRes());
                    imageView_top2.setImageDrawable(drawable);
                    // Set the marker label
                    descTextView.setText(markerData.getLabel());
                    titleTextView2.setText(markerData.getLabel());
                    // Render the layout into the marker icon bitmap
                    Bitmap bitmap2 = GoogleMapFragment.viewToBitmap(infoLayout2);
                    // Create the marker icon for the marker options
                    markerOptions
                            .icon(BitmapDescriptorFactory.fromBitmap(bitmap2))
                            .anchor(
                                    (float) drawable.getIntrinsicWidth() / 2
                                            / (float) bitmap2.getWidth(), 1.0f)
                            .infoWindowAnchor(
                                    (float) drawable.getIntrinsicWidth() / 2
                                            / (float) bitmap2.getWidth(), 0f);

                }
                // Set marker title if it was set
                if (markerData.getTitle() != null
                        && markerData.getTitle().length() > 0) {
                    // The title set here is what MarkerInfoAdapter uses to decide whether a custom
                    // info window appears.
                    markerOptions.title(markerData.getTitle());
                }
                // Add the marker and remember its data
                Marker added = map.addMarker(markerOptions);
                // Recorded by the Marker object so that onMarkerClick and onInfoWindowClick can
                // find the data behind a tapped marker.
                markerItems.put(added, markerData);
                markerData.setOverlay(added);
            }

            // Recorded on both paths so the next update can tell whether the icon changed.
            markerData.setLastIconRes(markerData.getIconRes());
            // Stored under its id, replacing any earlier element with that id.
            markers.put(markerData.getId(), markerData);
            // If this marker's window was open, it is shown again so the open window follows the
            // updated marker.
            if (selectedMarker == markerData.getOverlay()) {
                showInfoWindow(markerData);
            }
        }
    }

    /**
     * Runs Geocoder on a new thread because it does a blocking lookup, and hands the result back
     * through geocodeHandler.
     */
    @Override
    public void reverseGeocode(final GeoCoordinate position) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Geocoder geocoder = new Geocoder(context);
                try {
                    // Asks for up to 5 results but only the first line of the first address is
                    // passed on. An empty result or an IOException sends nothing, so the listener
                    // is not called at all in those cases.
                    List<Address> addresses = geocoder.getFromLocation(
                            position.getGcj02Lat(), position.getGcj02Lon(), 5);
                    if (addresses != null && addresses.size() > 0) {
                        Message msg = new Message();
                        msg.obj = addresses.get(0).getAddressLine(0);
                        geocodeHandler.sendMessage(msg);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }


        }).start();
    }

    /**
     * Looks up the stored entry by id, so the argument only supplies the id, and the marker must
     * already have been added.
     */
    @Override
    public void showInfoWindow(final MapMarker markerData) {
        MapElement existing = (MapElement) markers.get(markerData.getId());

        // The exact-class test skips polylines and any other overlay type stored under the same
        // id.
        if (existing != null && existing.getOverlay() != null && existing.getOverlay().getClass() == Marker.class) {
            final Marker marker = (Marker) existing.getOverlay();
            if (selectedMarker != null
                    && selectedMarker != marker) {
                // Cancel the former select callout.
                selectedMarker.hideInfoWindow();
            }
            selectedMarker = marker;
            selectedMarker.showInfoWindow();
        }
    }

    /**
     * Fits the camera to all given points with 100 pixels of padding; with fewer than two points,
     * or before the map is ready, the camera stays where it is.
     */
    @Override
    public void zoomToPoints(List points) {
        if (map != null) {
            if(points.size() >= 2) {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (int k = 0; k < points.size(); k++) {
                    builder.include(new com.google.android.gms.maps.model.LatLng(((GeoCoordinate) points
                            .get(k)).getGcj02Lat(), ((GeoCoordinate) points.get(k)).getGcj02Lon()));
                }
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100));
            }
        }
    }

    /**
     * Stores the status even before the map exists, so onMapReady can apply it later.
     */
    @Override
    public void setMapStatus(final MapStatus2 status) {
        if (Application.debug) {
            Log.i("MapView",
                    "GGMapView.setMapStatus:" + status.toString());
        }
        mapStatus = status;

        if (map != null) {
            // Detached so the move below does not come back through onCameraChange and overwrite
            // the stored status or notify statusListener.
            map.setOnCameraChangeListener(null);

            // Order of preference: the two corners win; then center with zoom; then center alone;
            // then zoom alone around the current target. A zoom of 0 or less counts as unset.
            if ((null != status.getNorthEast())
                    && (null != status.getSouthWest())) {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                builder.include(new com.google.android.gms.maps.model.LatLng(status.getNorthEast()
                        .getGcj02Lat(), status.getNorthEast().getGcj02Lon()));
                builder.include(new com.google.android.gms.maps.model.LatLng(status.getSouthWest()
                        .getGcj02Lat(), status.getSouthWest().getGcj02Lon()));
                // Zero padding so the corners land on the edges of the view.
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 0));
            } else if ((null != status.getCenter()) && (status.getZoom() > 0)) {
                com.google.android.gms.maps.model.LatLng ll = new com.google.android.gms.maps.model.LatLng(status.getCenter()
                        .getGcj02Lat(), status.getCenter().getGcj02Lon());
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(ll, status.getZoom()));
            } else if (null != status.getCenter()) {
                com.google.android.gms.maps.model.LatLng ll = new com.google.android.gms.maps.model.LatLng(status.getCenter()
                        .getGcj02Lat(), status.getCenter().getGcj02Lon());
                map.moveCamera(CameraUpdateFactory.newLatLng(ll));
            } else if (status.getZoom() > 0) {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(map.getCameraPosition().target, status.getZoom()));
            }
            if (timer != null) {
                timer.cancel();
            }

            // Re-attach the camera listener once the programmatic move has settled; the task
            // stops only its own timer, as a later call may already have set a new one.
            final Timer listenerTimer = new Timer();
            timer = listenerTimer;
            // After 100 ms the task posts to cameraHandler, which re-attaches the listener on the
            // handler's own thread instead of the timer thread.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    cameraHandler.sendEmptyMessage(0);
                    listenerTimer.cancel();
                }

            }, 100);

        }
    }

    /**
     * Removes only stored Google markers, checked by exact class; ids that are absent or hold a
     * polyline are ignored.
     */
    @Override
    public void removeMarker(MapMarker markerData) {
        MapElement existing = (MapElement) markers.get(markerData.getId());
        if (existing != null && existing.getOverlay() != null && existing.getOverlay().getClass() == Marker.class) {
            final Marker marker = (Marker) existing.getOverlay();
            marker.remove();
            // Both lookups are cleared so clicks can no longer reach the removed data.
            markerItems.remove(marker);
            markers.remove(markerData.getId());
        }
    }

    /**
     * Clamps the level into the map's range; for example, with a maximum of 21, a request for 25
     * becomes 21. The camera moves, and the stored zoom is updated, only when the level differs
     * from the current zoom. Needs the map from onMapReady and a status from setMapStatus.
     */
    @Override
    public void setZoomLevel(float level) {
        if (level > map.getMaxZoomLevel()) {
            level = map.getMaxZoomLevel();
        } else if (level < map.getMinZoomLevel()) {
            level = map.getMinZoomLevel();
        }
        if (level != map.getCameraPosition().zoom) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(map.getCameraPosition().target, level));
            mapStatus.setZoom(level);
        }

    }

    @Override
    public MapStatus2 getMapStatus() {

        if (map != null) {
            // The stored status is refilled from the live map when it lacks a center or a corner,
            // or when both corners have a WGS84 latitude of 0.
            if (mapStatus == null
                    || mapStatus.getCenter() == null
                    || mapStatus.getNorthEast() == null
                    || mapStatus.getSouthWest() == null
                    || ((mapStatus.getNorthEast().getWgs84Lat() == 0 && mapStatus.getSouthWest().getWgs84Lat() == 0))) {
                // Coordinates read back from the map are tagged with type 2, as onCameraChange
                // does.
                GeoCoordinate ne = new GeoCoordinate(2, map
                        .getProjection().getVisibleRegion().latLngBounds.northeast.latitude,
                        map.getProjection().getVisibleRegion().latLngBounds.northeast.longitude);

                GeoCoordinate sw = new GeoCoordinate(2, map
                        .getProjection().getVisibleRegion().latLngBounds.southwest.latitude,
                        map.getProjection().getVisibleRegion().latLngBounds.southwest.longitude);

                GeoCoordinate center = new GeoCoordinate(2, map
                        .getCameraPosition().target.latitude, map.getCameraPosition().target.longitude);

                // Written into the stored object, so later calls return these values without
                // reading the map again.
                mapStatus.setZoom(map.getCameraPosition().zoom);
                mapStatus.setCenter(center);
                mapStatus.setNorthEast(ne);
                mapStatus.setSouthWest(sw);
            }
        }

        return mapStatus;
    }

    @Override
    public float getMaxZoomLevel() {
        return map.getMaxZoomLevel();
    }

    @Override
    public float getMinZoomLevel() {
        return map.getMinZoomLevel();
    }

    /**
     * The stored entry is dropped even when it has no drawn overlay, which happens when it was
     * added before the map was ready.
     */
    @Override
    public void removePolyline(Polyline2 polyline) {
        MapElement existing = (MapElement) markers.get(polyline.getId());
        if (existing != null) {
            markers.remove(polyline.getId());
            if (existing.getOverlay() != null) {
                ((Polyline) existing.getOverlay()).remove();
            }
        }
    }

    /**
     * map.clear() removes every drawn overlay; both lookups are emptied so no entry points at a
     * removed marker.
     */
    @Override
    public void clearOverlays() {
        if (map != null) {
            map.clear();
        }
        // The heading marker went with the rest, so the next fix draws it again.
        locationMarker = null;
        markers.clear();
        markerItems.clear();
    }

    /**
     * Turning the compass on registers for the orientation sensor at game rate; turning it off
     * also removes the heading marker so it is not left on the map.
     */
    @Override
    public void setCompassEnabled(boolean enable) {
        this.compassEnabled = enable;
        if (enable) {
            Sensor sensor = sensorManager
                    .getDefaultSensor(Sensor.TYPE_ORIENTATION);
            sensorManager.registerListener(sensorListener, sensor,
                    SensorManager.SENSOR_DELAY_GAME);
        } else {
            if (locationMarker != null) {
                locationMarker.remove();
                locationMarker = null;
            }
            sensorManager.unregisterListener(sensorListener);
        }
    }

    /**
     * Replaces any polyline already drawn under the same id with a new one built from the GCJ02
     * points.
     */
    @Override
    public void addPolyline(Polyline2 polyline) {
        if (map != null) {
            Polyline2 existing = (Polyline2) markers.get(polyline.getId());
            if (existing != null && existing.getOverlay() != null) {
                ((Polyline) existing.getOverlay()).remove();
            }
            PolylineOptions plOptions = new PolylineOptions();
            for (int k = 0; k < polyline.getPoints().size(); k++) {
                plOptions.add(new com.google.android.gms.maps.model.LatLng(((GeoCoordinate) polyline.getPoints()
                        .get(k)).getGcj02Lat(), ((GeoCoordinate) polyline.getPoints().get(k)).getGcj02Lon()));
            }
            plOptions.color(polyline.getColor());
            plOptions.width(polyline.getWidth());
            polyline.setOverlay(map.addPolyline(plOptions));
        }
        // Recorded even when the map is not ready; such an entry has no overlay, and
        // removePolyline still accepts it.
        markers.put(polyline.getId(), polyline);
    }


    @Override
    public void setMapMode(int mode, int subType) {
        mapSubMode = subType;
        if (map != null) {
            if (subType == 2) {
                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            } else {
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
        }
    }

    /**
     * The Google map is a child MapFragment put into R.id.gg_Map, and everything that needs the
     * map waits for the getMapAsync callback.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MapFragment mapFragment = new MapFragment();
        FragmentTransaction fragmentTransaction = getFragmentManager()
                .beginTransaction();
        fragmentTransaction.replace(R.id.gg_Map, mapFragment);
        fragmentTransaction.commit();
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                // From here on, the null checks in the other methods pass.
                GoogleMapFragment.this.map = map;

                map.setInfoWindowAdapter(new MarkerInfoAdapter());
                map.setOnMyLocationChangeListener(GoogleMapFragment.this);
                map.setOnCameraChangeListener(GoogleMapFragment.this);
                // The built-in my-location button and zoom controls are hidden from the user.
                map.getUiSettings().setMyLocationButtonEnabled(false);
                map.getUiSettings().setZoomControlsEnabled(false);
                map.setOnMarkerClickListener(GoogleMapFragment.this);
                map.setOnInfoWindowClickListener(GoogleMapFragment.this);
                map.setOnMapLoadedCallback(GoogleMapFragment.this);

                // Settings given before the map existed are applied now, each through the same
                // method callers use.
                setMyLocationEnabled(myLocationEnabled);
                setMapMode(0, mapSubMode);

                // Goes through setMapStatus, so the listener just attached is detached again
                // during this first move and re-attached by the timer.
                if(mapStatus != null) {
                    setMapStatus(mapStatus);
                }
            }
        });
    }

    /**
     * Keeps the stored status in step with the camera and reports it. Expects mapStatus to have
     * been set already, because it writes into that object.
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        if (locationMarker != null) {
            // The heading marker is counter-rotated by the camera bearing whenever the camera
            // turns.
            locationMarker.setRotation(-cameraPosition.bearing);
        }
        GeoCoordinate ne = new GeoCoordinate(2, map.getProjection()
                .getVisibleRegion().latLngBounds.northeast.latitude, map
                .getProjection().getVisibleRegion().latLngBounds.northeast.longitude);
        GeoCoordinate sw = new GeoCoordinate(2, map.getProjection()
                .getVisibleRegion().latLngBounds.southwest.latitude, map
                .getProjection().getVisibleRegion().latLngBounds.southwest.longitude);
        GeoCoordinate center = new GeoCoordinate(2,
                cameraPosition.target.latitude,
                cameraPosition.target.longitude);

        // The same object given to setMapStatus is updated in place and then handed to
        // statusListener.
        mapStatus.setZoom(cameraPosition.zoom);
        mapStatus.setCenter(center);
        mapStatus.setNorthEast(ne);
        mapStatus.setSouthWest(sw);

        if (Application.debug) {
            Log.i("MapView",
                    "GGMapView.OnFMapStatusChanged:" + mapStatus.toString());
        }
        if (statusListener != null) {
            statusListener.onMapStatusChanged(mapStatus);
        }

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_google_map, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Closes the tapped window and clears the selection so addMarker stops re-opening it. The
     * listener gets null for markers not added through addMarker, such as the heading marker.
     */
    @Override
    public void onInfoWindowClick(Marker marker) {
        marker.hideInfoWindow();
        if (selectedMarker != null) {
            selectedMarker.hideInfoWindow();
            selectedMarker = null;
        }
        if (popClickListener != null) {
            popClickListener
                    .onPopClick((MapMarker) markerItems
                            .get(marker));
        }
    }

    @Override
    public void onMapLoaded() {
        if (mapLoadedListener != null) {
            mapLoadedListener.onMapLoaded();
        }
    }

    /**
     * Calls the data object's own click listener when it has one. Returning false lets the map run
     * its default action too, which centers on the marker and opens its info window.
     */
    @Override
    public boolean onMarkerClick(final Marker marker) {
        MapMarker mapMarker = (MapMarker) markerItems
                .get(marker);
        if (mapMarker != null
                && mapMarker.clickListener != null) {
            mapMarker.clickListener.onMarkerClick(mapMarker);
        }
        return false;
    }

    /**
     * Drops null fixes and fixes at or within 0.00000001 degrees of 0,0 on both axes. For example,
     * a latitude of 0.000000005 with a longitude of -0.000000003 is ignored, while a fix with
     * latitude 0 and longitude 5 still passes.
     */
    @Override
    public void onMyLocationChange(Location location) {
        if (location != null && (location.getLongitude() != 0 || location.getLatitude() != 0)) {
            // Ignore fixes that are practically at 0,0
            if (!(location.getLongitude() < 0.00000001
                    && location.getLatitude() < 0.00000001
                    && location.getLongitude() > -0.00000001
                    && location.getLatitude() > -0.00000001)) {
                // The heading marker is created on the first valid fix and then moved on later
                // ones. Its position uses the raw fix and its rotation cancels the camera bearing.
                if (compassEnabled) {
                    if (locationMarker == null) {
                        // Create the marker icon and add the marker to the map
                        MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.position(new com.google.android.gms.maps.model.LatLng(location
                                .getLatitude(), location.getLongitude()));
                        markerOptions.icon(BitmapDescriptorFactory
                                .fromResource(R.drawable.map_heading));
                        markerOptions.anchor(0.5f, 0.5f);
                        markerOptions.rotation(-map.getCameraPosition().bearing);
                        locationMarker = map.addMarker(markerOptions);
                    } else {
                        locationMarker
                                .setPosition(new com.google.android.gms.maps.model.LatLng(location.getLatitude(),
                                        location.getLongitude()));
                        locationMarker.setRotation(-map.getCameraPosition().bearing);
                    }
                }
                // Listeners are called on every valid fix, whether or not the compass is on.
                if (myLocationListener != null) {
                    // the location layer reports GPS (WGS84), not the map's GCJ02
                    GeoCoordinate gc = new GeoCoordinate(1, location.getLatitude(),
                            location.getLongitude());
                    myLocationListener.onMyLocation(gc);
                }
            }
        }
    }

    /**
     * Switching off the location layer and the sensor while paused stops location and sensor
     * updates until onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (map != null) {
            map.setMyLocationEnabled(false);
        }
        if (compassEnabled) {
            sensorManager.unregisterListener(sensorListener);
        }
    }

    /**
     * Location is only re-enabled when both location permissions are granted on Android M and
     * later; without them the stored flag stays unapplied.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (map != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (context.checkSelfPermission(Manifest
                    .permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager
                            .PERMISSION_GRANTED)) {
                map.setMyLocationEnabled(myLocationEnabled);
            }
        }

        if(compassEnabled){
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
            sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    /**
     * Stores the flag and applies it at once if the map is ready and permission allows; otherwise
     * onMapReady or onResume applies it later.
     */
    @Override
    public void setMyLocationEnabled(boolean myLocationEnabled) {
        this.myLocationEnabled = myLocationEnabled;

        if (map != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (context.checkSelfPermission(Manifest
                    .permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager
                            .PERMISSION_GRANTED)) {
                map.setMyLocationEnabled(this.myLocationEnabled);
            }
        }
    }

    @Override
    public void setOnFMapLoadedListener(
            OnMapLoadedListener mapLoadedListener) {
        this.mapLoadedListener = mapLoadedListener;
    }

    @Override
    public void setOnFMapStatusChangedListener(
            OnMapStatusChangedListener statusListener) {
        this.statusListener = statusListener;
    }

    @Override
    public void setOnFMyLocationListener(
            OnMyLocationListener myLocationListener) {
        this.myLocationListener = myLocationListener;
    }

    @Override
    public void setOnGeocodeListener(OnGeocodeListener listener) {
        this.geocodeListener = listener;

    }

    @Override
    public void setOnPopClickListener(OnPopClickListener popClickListener) {
        this.popClickListener = popClickListener;
    }

    /**
     * Supplies one info-window view, inflated once and refilled for each marker; appType 1 chooses
     * the lock layout, and any other value the plain popup.
     */
    class MarkerInfoAdapter implements GoogleMap.InfoWindowAdapter {
        private final View infoView;

        MarkerInfoAdapter() {
            if (Application.appType == 1) {
                infoView = LayoutInflater.from(getActivity()).inflate(
                        R.layout.popwindow_lock, null);
            } else {

                infoView = LayoutInflater.from(getActivity())
                        .inflate(R.layout.popwindow, null);
            }
        }

        /**
         * Only the name line comes from the marker, via its title. The lock layout also shows its
         * button and to-info views and hides its status and info views.
         */
        private void fillInfoWindow(final Marker marker, final View infoView) {
            if (Application.appType == 1) {
                TextView tv_lockname = (TextView) infoView.findViewById(R.id.tvName);
                tv_lockname.setText(marker.getTitle());
                ((TextView) infoView.findViewById(R.id.tvbtn))
                        .setVisibility(View.VISIBLE);
                infoView.findViewById(R.id.tvstatus).setVisibility(View.GONE);
                infoView.findViewById(R.id.tvinfo).setVisibility(View.GONE);
                infoView.findViewById(R.id.tvtoinfo).setVisibility(View.VISIBLE);
            } else {
                TextView tv_devicename = (TextView) infoView.findViewById(R.id.tvName);
                tv_devicename.setText(marker.getTitle());
            }
        }

        @Override
        public View getInfoContents(Marker marker) {
            // Returning null here and from getInfoWindow lets the map draw its default window.
            return null; // default InfoWindow
        }

        @Override
        public View getInfoWindow(final Marker marker) {
            // only markers with a title get the custom info window
            if (marker.getTitle() != null
                    && marker.getTitle().length() > 0) {
                fillInfoWindow(marker, infoView);
                return infoView;
            } else {
                return null;
            }
        }
    }

    /**
     * Created with the no-argument constructor, so messages run on the Looper of the thread that
     * built the fragment; setMapStatus's timer posts here to re-attach the camera listener.
     */
    private Handler cameraHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            map.setOnCameraChangeListener(GoogleMapFragment.this);
        }
    };

    /**
     * Delivers reverseGeocode's address string on the fragment's thread; any exception raised by
     * the listener is printed and swallowed.
     */
    private Handler geocodeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                if (GoogleMapFragment.this.geocodeListener != null) {
                    GoogleMapFragment.this.geocodeListener.onGeocode((String) msg.obj);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    };


    /**
     * Reads the first value of each orientation event as the bearing.
     */
    private SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            double bearing = sensorEvent.values[0];
            // Compared with the previous reading, not the last step. For example, from 10.0 a
            // reading of 11.5 sets the step to 11; a following 11.8 differs by only 0.3, so the
            // step stays 11.
            if (Math.abs(bearing - GoogleMapFragment.this.lastBearing) > 1) {
                GoogleMapFragment.this.lastBearingStep = (int) bearing;
            }
            GoogleMapFragment.this.lastBearing = bearing;
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {

        }
    };

}
