/*
 * Hosts an Amap map in a fragment and exposes it through MapCallbacks, so callers add markers and
 * polylines, move the camera and switch base maps without SDK types. Each element is kept in
 * overlayById under its id, and each marker also in markerInfo under its SDK Marker, so updates,
 * removals and clicks reach the same object. Positions are read from GeoCoordinate in the system
 * that coordSystem picks, and setMapMode sets it along with the tiles. The map exists from
 * onActivityCreated on, which replays the mode, status and location flag stored by earlier calls.
 */
package app.map;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapFragment;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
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
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.fw.gps.util.Application;
import com.fw.gps.util.SettingsStore;
import com.fw.gps.xinmai.yichen.activity.DeviceHistory;
import com.fw.gps.xinmai.yichen.activity.DeviceTracking;
import com.fw.gps.xinmai.yichen.activity.Setting;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import com.fw.gps.xinmai.yichen.R;

/**
 * The map calls back into this class through the interfaces it implements. onActivityCreated
 * registers the fragment as camera, marker-click and info-window-click listener and as the
 * location source.
 */
public class AmapMapFragment extends BaseMapFragment implements MapCallbacks, AMap.OnCameraChangeListener, LocationSource, AMap.OnMarkerClickListener, AMap.OnInfoWindowClickListener {
    BitmapDescriptor dottedLineTexture;
    private AMap aMap;
    private MapCallbacks.OnMapLoadedListener loadedListener;
    private MapCallbacks.OnMapStatusChangedListener statusListener;
    private MapCallbacks.OnMyLocationListener myLocationListener;
    private MapCallbacks.OnGeocodeListener geocodeListener;
    private MapCallbacks.OnPopClickListener popClickListener;
    private Context context;
    /**
     * This is the one status object the fragment keeps. setMapStatus stores the caller's object
     * itself, and onCameraChangeFinish, setZoomLevel and getMapStatus write into it. statusHandler
     * hands that same object to the listener, so a listener that holds on to it sees later
     * changes.
     */
    private MapStatus2 mapStatus;
    private OnLocationChangedListener locationChangedListener;
    private MyLocationStyle locationStyle;
    /**
     * The Tiles and Overlay fields of one source are filled together in setMapMode and then hidden
     * or shown as the mode changes. A pair built once is reused by later switches to its mode and
     * is not rebuilt.
     */
    private TileOverlay googleStandardTiles;
    private TileOverlay googleSatelliteTiles;
    private TileOverlay tdtVectorTiles;
    private TileOverlay tdtImageTiles;
    private TileOverlay tdtVectorMarkTiles;
    private TileOverlay tdtImageMarkTiles;
    private TileOverlay googleStandardOverlay;
    private TileOverlay googleSatelliteOverlay;
    private TileOverlay tdtVectorOverlay;
    private TileOverlay tdtImageOverlay;
    private TileOverlay tdtVectorMarkOverlay;
    private TileOverlay tdtImageMarkOverlay;
    private Polygon maskPolygon;
    private LocationClient locationClient;
    private Marker selectedMarker;
    /**
     * Keyed by element id. Values are MapMarker or Polyline2 objects, read back with casts. The
     * map holds the object last passed to addMarker or addPolyline for that id, not the first one.
     */
    private ConcurrentMap overlayById;
    /**
     * Keyed by the SDK Marker and valued by its MapMarker. onMarkerClick reads it to reach the
     * click listener.
     */
    private ConcurrentMap markerInfo;
    private Marker myLocationMarker;
    /**
     * The last requested my-location state. It is kept so that onActivityCreated and onResume can
     * apply it to a map that did not yet exist, or was paused, when it was set.
     */
    private boolean myLocationEnabled;
    /**
     * Set by setCompassEnabled and read by the location callback on each fix.
     */
    private boolean showMyLocationMarker;
    /**
     * The pending settle timer from the latest camera stop. The next stop cancels it.
     */
    private Timer cameraTimer;
    /**
     * 1 selects WGS-84 values, and every other value selects GCJ-02. It starts at 0 and stays
     * there until setMapMode runs mode 3, 4 or 5 on a map, so until then every position is placed
     * by its GCJ-02 values.
     */
    private int coordSystem;
    /**
     * The last mode and type given to setMapMode. onActivityCreated replays them.
     */
    private int mapMode;
    private int mapSubType;
    /**
     * The message content is ignored. Each message means mapStatus has settled and should be
     * pushed to statusListener.
     */
    private Handler statusHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The log, like the listener, reads mapStatus when the message is handled, so both see
            // the status as it stands at that moment.
            if (Application.debug) {
                Log.i("MapView", "GDMapView.OnFMapStatusChanged:" + mapStatus.toString());
            }

            if (statusListener != null) {
                statusListener.onMapStatusChanged(mapStatus);
            }
        }
    };

    /**
     * Like statusHandler, it is built with no Looper argument, so its messages run on the thread
     * that constructed the fragment rather than on the geocoding thread.
     */
    private Handler geocodeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Exceptions from the listener are caught and logged so they do not propagate out of
            // handleMessage.
            try {
                super.handleMessage(msg);
                // The listener is read when the message is handled, so a result goes to whichever
                // listener is set then, not to the one that was set when the lookup started.
                if (geocodeListener != null) {
                    geocodeListener.onGeocode((String) msg.obj);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public AmapMapFragment() {
        // The context comes from Application rather than from the hosting activity, so it is
        // available here in the constructor, before the fragment is attached.
        context = Application.getContext();
        // A failed initialize is only logged, and construction continues.
        try {
            MapsInitializer.initialize(context);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Both lookups exist from construction, not from map creation, so addPolyline and
        // clearOverlays can use them before onActivityCreated.
        overlayById = new ConcurrentHashMap();
        markerInfo = new ConcurrentHashMap();
    }

    /**
     * Opaque drawables (opacity -1) use RGB_565, and all others use ARGB_8888 to keep alpha. A
     * 48x48 ARGB_8888 bitmap takes 48*48*4 = 9216 bytes. The intrinsic size must be positive, or
     * createBitmap throws.
     */
    static Bitmap drawableToBitmap(Drawable drawable) {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        // setBounds must come before draw because the drawable paints only inside its bounds,
        // which here cover the whole bitmap.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Returns a new fragment with no map. The map appears only once the fragment manager has run
     * onActivityCreated.
     */
    public static AmapMapFragment create() {
        return new AmapMapFragment();
    }

    /**
     * Besides hiding the window, this resets the stored popup flag that onMarkerClick sets.
     */
    public void clearSelectedMarker() {
        // With no selection nothing happens, and the stored popup flag is left as it was.
        if (selectedMarker != null) {
            selectedMarker.hideInfoWindow();
            selectedMarker = null;
            SettingsStore.getInstance(context).setPopupShown(false);
        }

    }

    @Override
    public void addMarker(MapMarker marker) {
        // Without a map the call does nothing and records nothing. Unlike addPolyline, the marker
        // must therefore be added again once the map exists.
        if (aMap != null) {
            // The entry is found by id, so the passed marker may be a new object describing the
            // same element. When the stored entry already has an SDK Marker, that marker is
            // updated in place rather than a second one being created.
            MapMarker currentMarker = (MapMarker) overlayById.get(marker.getId());
            if (currentMarker != null && currentMarker.getOverlay() != null) {
                Marker amapMarker = (Marker) currentMarker.getOverlay();
                // An existing marker is reused. Its icon is rebuilt only when the icon resource
                // differs from the last one drawn, so a change of online state alone does not
                // redraw the icon.
                if (marker.getType() != MapElement.TYPE_ICON_ROTATED && marker.getType() != MapElement.TYPE_ICON) {
                    // The comparison uses the last icon recorded on the old entry. Name and label
                    // text are rewritten only inside this branch, so a label change with an
                    // unchanged icon leaves the old text on the map.
                    if (marker.getIconRes() != currentMarker.getLastIconRes()) {
                        View layout = LayoutInflater.from(getActivity()).inflate(R.layout.amap_marker, null);
                        ((ImageView) layout.findViewById(R.id.amap_icon)).setImageResource(marker.getIconRes());
                        ((TextView) layout.findViewById(R.id.amap_name)).setText(marker.getLabel());
                        ((TextView) layout.findViewById(R.id.amap_label)).setText(marker.getLabel());
                        ImageView iv_online = (ImageView) layout.findViewById(R.id.amap_online);
                        ImageView playing_iv = (ImageView) layout.findViewById(R.id.amap_playing_icon);
                        LinearLayout playing_ll = (LinearLayout) layout.findViewById(R.id.amap_playing_block);
                        // The playing icon and block are hidden on every redraw, so a redrawn
                        // marker never shows them.
                        playing_iv.setVisibility(View.GONE);
                        playing_ll.setVisibility(View.GONE);
                        // A fence status of 1 shows the amap_online view, and any other value
                        // hides it.
                        if (marker.getFenceStatus() == 1) {
                            iv_online.setVisibility(View.VISIBLE);
                        } else {
                            iv_online.setVisibility(View.GONE);
                        }
                        // The whole inflated view is rendered into the icon, so the size of the
                        // layout decides the size of the marker.
                        amapMarker.setIcon(BitmapDescriptorFactory.fromView(layout));
                    }
                } else {
                    // Icon types hide the name text, as they do on creation. The label view is
                    // left as the layout inflates it.
                    if (marker.getIconRes() != currentMarker.getLastIconRes()) {
                        View layout = LayoutInflater.from(getActivity()).inflate(R.layout.amap_marker, null);
                        ((ImageView) layout.findViewById(R.id.amap_icon)).setImageResource(marker.getIconRes());
                        ImageView iv_online = (ImageView) layout.findViewById(R.id.amap_online);
                        layout.findViewById(R.id.amap_name).setVisibility(View.GONE);
                        ImageView playing_iv = (ImageView) layout.findViewById(R.id.amap_playing_icon);
                        LinearLayout playing_ll = (LinearLayout) layout.findViewById(R.id.amap_playing_block);
                        playing_iv.setVisibility(View.GONE);
                        playing_ll.setVisibility(View.GONE);
                        if (marker.getFenceStatus() == 1) {
                            iv_online.setVisibility(View.VISIBLE);
                        } else {
                            iv_online.setVisibility(View.GONE);
                        }
                        amapMarker.setIcon(BitmapDescriptorFactory.fromView(layout));
                    }

                    // -1 means no heading, and the marker keeps its previous rotation. The map
                    // rotates the other way from a compass heading. For example, a direction of 90
                    // gives an angle of 270, and 0 gives (360 - 0) % 360 = 0.
                    if (marker.getRotation() != -1.0F) {
                        amapMarker.setRotateAngle((360.0F - marker.getRotation()) % 360.0F);
                    }
                }

                // An empty or null title leaves the previous title in place.
                if (marker.getTitle() != null && marker.getTitle().length() > 0) {
                    amapMarker.setTitle(marker.getTitle());
                }

                // coordSystem 1 places markers by their WGS-84 values and any other value by
                // GCJ-02, matching the tiles in use.
                amapMarker.setPosition(new LatLng(coordSystem == 1 ? marker.getPosition()
                        .getWgs84Lat() : marker.getPosition().getGcj02Lat(), coordSystem == 1 ? marker.getPosition()
                        .getWgs84Lon() : marker.getPosition().getGcj02Lon()));
                // The SDK Marker is handed to the new MapMarker, and markerInfo now points at it,
                // so clicks reach the latest object's click listener.
                marker.setOverlay(amapMarker);
                markerInfo.put(amapMarker, marker);
            } else {
                // No reusable SDK Marker exists for this id, so a new one is built from scratch.
                MarkerOptions options = new MarkerOptions();
                options.position(new LatLng(coordSystem == 1 ? marker.getPosition()
                        .getWgs84Lat() : marker.getPosition().getGcj02Lat(), coordSystem == 1 ? marker.getPosition()
                        .getWgs84Lon() : marker.getPosition().getGcj02Lon()));
                // The four types share one layout. They differ in which views are shown, which
                // text is set, whether a rotation is applied, and how the icon is anchored.
                View layout;
                // A type outside these four leaves options without an icon, so the map's default
                // marker is drawn.
                if (marker.getType() == MapElement.TYPE_ICON_ROTATED) {
                    layout = LayoutInflater.from(getActivity()).inflate(R.layout.amap_marker, null);
                    TextView tv_name = (TextView) layout.findViewById(R.id.amap_name);
                    ImageView iv_pic = (ImageView) layout.findViewById(R.id.amap_icon);
                    ImageView iv_online = (ImageView) layout.findViewById(R.id.amap_online);
                    tv_name.setVisibility(View.GONE);
                    if (marker.getFenceStatus() == 1) {
                        iv_online.setVisibility(View.VISIBLE);
                    } else {
                        iv_online.setVisibility(View.GONE);
                    }
                    ImageView playing_iv = (ImageView) layout.findViewById(R.id.amap_playing_icon);
                    LinearLayout playing_ll = (LinearLayout) layout.findViewById(R.id.amap_playing_block);
                    playing_iv.setVisibility(View.GONE);
                    playing_ll.setVisibility(View.GONE);
                    // getDrawable throws if the resource id is not found. That would end the whole
                    // call before the marker is added to the map or to either lookup.
                    Drawable drawable = context.getResources().getDrawable(marker.getIconRes());
                    iv_pic.setImageDrawable(drawable);
                    // The horizontal anchor is half the icon's width as a fraction of the layout's
                    // width, which puts the icon's centre on the point. For example, a 48 px icon
                    // in a 200 px layout gives 24 / 200 = 0.12.
                    options.icon(BitmapDescriptorFactory.fromView(layout)).anchor((float) ((float) drawable.getIntrinsicWidth() / 2.0D / (float) layout.getWidth()), 0.5F);
                    options.setInfoWindowOffset(0, 0);
                    // This uses the same heading-to-angle mapping as the update path, and -1 again
                    // means that no rotation is set.
                    if (marker.getRotation() != -1.0F) {
                        options.rotateAngle((360.0F - marker.getRotation()) % 360.0F);
                    }
                } else if (marker.getType() == MapElement.TYPE_ICON) {
                    // The same as the rotated type, except that no rotation is ever set.
                    layout = LayoutInflater.from(getActivity()).inflate(R.layout.amap_marker, null);
                    TextView tv_name = (TextView) layout.findViewById(R.id.amap_name);
                    ImageView iv_pic = (ImageView) layout.findViewById(R.id.amap_icon);
                    ImageView ivOnline = (ImageView) layout.findViewById(R.id.amap_online);
                    ImageView playing_iv = (ImageView) layout.findViewById(R.id.amap_playing_icon);
                    LinearLayout playing_ll = (LinearLayout) layout.findViewById(R.id.amap_playing_block);
                    playing_iv.setVisibility(View.GONE);
                    playing_ll.setVisibility(View.GONE);
                    tv_name.setVisibility(View.GONE);
                    if (marker.getFenceStatus() == 1) {
                        ivOnline.setVisibility(View.VISIBLE);
                    } else {
                        ivOnline.setVisibility(View.GONE);
                    }

                    Drawable drawable = context.getResources().getDrawable(marker.getIconRes());
                    iv_pic.setImageDrawable(drawable);
                    options.icon(BitmapDescriptorFactory.fromView(layout)).anchor((float) ((float) drawable.getIntrinsicWidth() / 2.0D / (float) layout.getWidth()), 0.5F);
                    options.setInfoWindowOffset(0, 0);
                } else if (marker.getType() == MapElement.TYPE_LABELED) {
                    // Labeled markers put the same label text into both the name view and the
                    // label view, beside the icon.
                    layout = LayoutInflater.from(getActivity()).inflate(R.layout.amap_marker, null);
                    TextView tv_name = (TextView) layout.findViewById(R.id.amap_name);
                    TextView tv_label = (TextView) layout.findViewById(R.id.amap_label);
                    ImageView image = (ImageView) layout.findViewById(R.id.amap_icon);
                    ImageView onlineOne = (ImageView) layout.findViewById(R.id.amap_online);
                    ImageView playingIv = (ImageView) layout.findViewById(R.id.amap_playing_icon);
                    LinearLayout playingLL = (LinearLayout) layout.findViewById(R.id.amap_playing_block);
                    playingIv.setVisibility(View.GONE);
                    playingLL.setVisibility(View.GONE);
                    if (marker.getFenceStatus() == 1) {
                        onlineOne.setVisibility(View.VISIBLE);
                    } else {
                        onlineOne.setVisibility(View.GONE);
                    }

                    Drawable drawable = context.getResources().getDrawable(marker.getIconRes());
                    image.setImageDrawable(drawable);
                    tv_name.setText(marker.getLabel());
                    tv_label.setText(marker.getLabel());
                    options.icon(BitmapDescriptorFactory.fromView(layout)).anchor((float) ((float) drawable.getIntrinsicWidth() / 2.0D / (float) layout.getWidth()), 0.5F);
                    options.setInfoWindowOffset(0, 0);
                } else if (marker.getType() == MapElement.TYPE_LABELED_BOTTOM) {
                    layout = LayoutInflater.from(getActivity()).inflate(R.layout.amap_marker, null);
                    TextView tv_name = (TextView) layout.findViewById(R.id.amap_name);
                    TextView tv_label = (TextView) layout.findViewById(R.id.amap_label);
                    ImageView pic = (ImageView) layout.findViewById(R.id.amap_icon);
                    ImageView olIv = (ImageView) layout.findViewById(R.id.amap_online);
                    ImageView playingIv = (ImageView) layout.findViewById(R.id.amap_playing_icon);
                    LinearLayout playingLL = (LinearLayout) layout.findViewById(R.id.amap_playing_block);
                    playingIv.setVisibility(View.GONE);
                    playingLL.setVisibility(View.GONE);
                    if (marker.getFenceStatus() == 1) {
                        olIv.setVisibility(View.VISIBLE);
                    } else {
                        olIv.setVisibility(View.GONE);
                    }

                    Drawable drawable = context.getResources().getDrawable(marker.getIconRes());
                    pic.setImageDrawable(drawable);
                    tv_name.setText(marker.getLabel());
                    tv_label.setText(marker.getLabel());
                    // Bottom labels anchor at the bottom edge (1.0), while the other types anchor
                    // at mid-height (0.5).
                    options.icon(BitmapDescriptorFactory.fromView(layout)).anchor((float) ((float) drawable.getIntrinsicWidth() / 2.0D / (float) layout.getWidth()), 1.0F);
                    // The info window is shifted horizontally by the distance from the layout's
                    // centre to the icon's centre, in integer pixels. With a 48 px icon and a 200
                    // px layout that is 24 - 100 = -76.
                    options.setInfoWindowOffset(drawable.getIntrinsicWidth() / 2 - layout.getWidth() / 2, 0);
                }

                // As in the update path, an empty or null title sets no title on the new marker.
                if (marker.getTitle() != null && marker.getTitle().length() > 0) {
                    options.title(marker.getTitle());
                }

                // Markers sit at zIndex 200, above polylines at 100, the location marker at 80,
                // and tiles at 40 to 60.
                options.zIndex(200.0F);
                Marker addedMarker = aMap.addMarker(options);
                // markerInfo maps the map's Marker back to its MapMarker for onMarkerClick.
                // overlayById maps ids for updates and removal. Both must be kept in step.
                markerInfo.put(addedMarker, marker);
                marker.setOverlay(addedMarker);
            }

            // The icon is recorded on every call, so the next update compares against the icon in
            // use now.
            marker.setLastIconRes(marker.getIconRes());
            // The passed object replaces the stored one, so later lookups by id see its overlay
            // and its icon record.
            overlayById.put(marker.getId(), marker);
            // If this marker is the selected one, its info window is shown again so it reflects
            // the new title and position.
            if (selectedMarker == marker.getOverlay()) {
                showInfoWindow(marker);
            }
        }
    }

    @Override
    public void activate(OnLocationChangedListener listener) {
        // The listener moves the map's location dot. It is stored before any client exists, so the
        // first fix delivered can already be forwarded.
        locationChangedListener = listener;
        // The client is created once per activate. deactivate nulls it, so the next activate
        // builds a new one.
        if (locationClient == null) {
            // onResume clears locationStyle, so the style is rebuilt and reapplied the first time
            // location is activated after each resume.
            if (locationStyle == null) {
                locationStyle = new MyLocationStyle();
                locationStyle.myLocationType(5);
                locationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.amap_my_location));
                locationStyle.interval(2000L);
                // The dot sits at zIndex 80, level with the own-position marker, and the accuracy
                // ring gets a transparent stroke and fill.
                locationStyle.setZIndex(80);
                locationStyle.strokeColor(Color.TRANSPARENT);
                locationStyle.radiusFillColor(Color.TRANSPARENT);
                locationStyle.showMyLocation(true);
                // Applying the style here means the map has it before the client starts delivering
                // fixes.
                aMap.setMyLocationStyle(locationStyle);
            }

            try {
                // Privacy consent must be set before the client is constructed.
                LocationClient.setAgreePrivacy(true);
                // The client is stored before its listener and options are set. If anything later
                // in this block throws, the field stays assigned, and later activate calls skip
                // setup until deactivate clears it.
                locationClient = new LocationClient(context);
                locationClient.registerLocationListener(new BDLocationListener() {
                    @Override
                    public void onReceiveLocation(BDLocation bdLocation) {
                        // A null fix, or one exactly at (0, 0), is dropped. This is checked before
                        // the 1e-8 band below.
                        if (bdLocation != null && (bdLocation.getLongitude() != 0.0D || bdLocation.getLatitude() != 0.0D)) {
                            // ignore fixes that lie practically at (0, 0)
                            if (bdLocation.getLongitude() < 1.0E-8D && bdLocation.getLatitude() < 1.0E-8D && bdLocation.getLongitude() > -1.0E-8D && bdLocation.getLatitude() > -1.0E-8D) {
                                // Returning here skips the map's dot, the marker and the app
                                // listener alike for such fixes.
                                return;
                            }

                            // Fixes that arrive after deactivate has cleared the listener are
                            // dropped at this point.
                            if (locationChangedListener != null) {
                                // A new Location is built for each fix. Its time is the phone's
                                // clock at delivery rather than the time of the fix, and accuracy,
                                // speed and bearing are copied from the reported radius, speed and
                                // direction.
                                Location myLocation = new Location(bdLocation.getGnssProvider());
                                myLocation.setLatitude(bdLocation.getLatitude());
                                myLocation.setLongitude(bdLocation.getLongitude());
                                myLocation.setAltitude(bdLocation.getAltitude());
                                myLocation.setTime(System.currentTimeMillis());
                                myLocation.setAccuracy(bdLocation.getRadius());
                                myLocation.setSpeed(bdLocation.getSpeed());
                                myLocation.setBearing(bdLocation.getDirection());
                                // The client is asked for gcj02 fixes, so the fix is wrapped as
                                // system 2 and read back as WGS-84 when the map uses coordSystem
                                // 1, keeping the location dot in the same system as the tiles.
                                if (coordSystem == 1) {
                                    // The constructor takes the system code first, then latitude
                                    // and longitude. Reading the result back as WGS-84 converts
                                    // the GCJ-02 fix.
                                    GeoCoordinate localLocation = new GeoCoordinate(2, myLocation.getLatitude(), myLocation.getLongitude());
                                    myLocation.setLatitude(localLocation.getWgs84Lat());
                                    myLocation.setLongitude(localLocation.getWgs84Lon());
                                }

                                // The map's dot receives the fix first, then the custom marker,
                                // then the app listener, in that order.
                                locationChangedListener.onLocationChanged(myLocation);
                                // The custom marker is only created when a fix arrives, so
                                // enabling it shows nothing until the next location update.
                                if (showMyLocationMarker) {
                                    if (myLocationMarker == null) {
                                        MarkerOptions options = new MarkerOptions();
                                        // The marker is placed at the same, possibly converted,
                                        // position the map's dot was just given.
                                        options.position(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
                                        options.icon(BitmapDescriptorFactory.fromBitmap(AmapMapFragment.drawableToBitmap(context.getResources().getDrawable(R.drawable.amap_location_marker)))).anchor(0.5F, 0.5F);
                                        options.zIndex(80.0F);
                                        // The marker is turned by the camera bearing, not the
                                        // device heading. onCameraChange keeps it in step as the
                                        // map rotates.
                                        options.rotateAngle(aMap.getCameraPosition().bearing);
                                        myLocationMarker = aMap.addMarker(options);
                                    } else {
                                        myLocationMarker.setPosition(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
                                        // An existing marker is moved and turned in place rather
                                        // than rebuilt.
                                        myLocationMarker.setRotateAngle(aMap.getCameraPosition().bearing);
                                    }
                                }

                                if (myLocationListener != null) {
                                    // Listeners receive the position tagged with the map's current
                                    // coordinate system, 1 or 2.
                                    GeoCoordinate myPosition = new GeoCoordinate(coordSystem == 1 ? 1 : 2, myLocation.getLatitude(), myLocation.getLongitude());
                                    myLocationListener.onMyLocation(myPosition);
                                }
                            }
                        }

                    }
                });
                LocationClientOption locationOption = new LocationClientOption();
                // The first fix favours speed, satellite positioning is on, and fixes are
                // requested in GCJ-02. The callback above relies on that when it tags each fix as
                // system 2.
                locationOption.setFirstLocType(LocationClientOption.FirstLocType.SPEED_IN_FIRST_LOC);
                locationOption.setOpenGnss(true);
                locationOption.setCoorType("gcj02");
                locationOption.setLocationNotify(true);
                // One fix every 10000 ms, that is, every 10 s. The on-map style interval above is
                // 2000 ms.
                locationOption.setScanSpan(10000);
                locationClient.setLocOption(locationOption);
                // start is the last step, after the listener and options are in place, so the very
                // first fix is handled with them.
                locationClient.start();
            } catch (Exception e) {
                // A failure anywhere in setup is only logged, and activate returns normally.
                e.printStackTrace();
            }
        }

    }

    @Override
    public void reverseGeocode(GeoCoordinate coordinate) {
        // Geocoder lookups block, so they run off the main thread, and the result returns through
        // geocodeHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each call creates its own thread and Geocoder, so overlapping lookups run in
                // parallel and their results may reach the listener in any order.
                Geocoder geoCoder = new Geocoder(context);

                try {
                    // Lookups always use GCJ-02 values, whatever coordSystem is. At most 5 results
                    // are requested and only the first address line is used.
                    List list = geoCoder.getFromLocation(coordinate.getGcj02Lat(), coordinate.getGcj02Lon(), 5);
                    // With no results or an IOException, geocodeListener is never called.
                    if (list.size() > 0) {
                        Address address = (Address) list.get(0);
                        String text = address.getAddressLine(0);
                        Message message = new Message();
                        message.obj = text;
                        geocodeHandler.sendMessage(message);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }

    @Override
    public void showInfoWindow(MapMarker marker) {
        // The lookup is by id, so any MapMarker that carries the id of an added marker will do.
        MapElement existing = (MapElement) overlayById.get(marker.getId());
        // Only overlays whose class is exactly Marker are handled. Ids with no overlay, or with a
        // polyline, are ignored.
        if (existing != null && existing.getOverlay() != null && existing.getOverlay().getClass() == Marker.class) {
            Marker newSelectedMarker = (Marker) existing.getOverlay();
            // Only one info window stays open: the previous selection is hidden before the new one
            // is shown.
            if (selectedMarker != null && selectedMarker != newSelectedMarker) {
                selectedMarker.hideInfoWindow();
            }

            selectedMarker = newSelectedMarker;
            // The window's view comes from MarkerInfoWindowAdapter, which fills it from this
            // marker's title.
            selectedMarker.showInfoWindow();
        }

    }

    @Override
    public void zoomToPoints(List points) {
        // With fewer than two points there is nothing to bound, so the camera is left where it is.
        // Elements must be GeoCoordinate.
        if (aMap != null && points.size() >= 2) {
            // The box grows to include every point, converted by coordSystem in the same way as
            // the drawn markers, so the fitted view matches what is on screen.
            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            for (int i = 0; i < points.size(); ++i) {
                builder.include(new LatLng(coordSystem == 1 ? ((GeoCoordinate) points.get(i))
                        .getWgs84Lat() : ((GeoCoordinate) points.get(i)).getGcj02Lat(), coordSystem == 1 ? ((GeoCoordinate) points.get(i))
                        .getWgs84Lon() : ((GeoCoordinate) points.get(i)).getGcj02Lon()));
            }

            aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100));
        }

    }

    /**
     * This stops and drops the client and the map's callback, so late fixes are not forwarded.
     */
    @Override
    public void deactivate() {
        locationChangedListener = null;
        // With no client the call only clears the listener, so onPause can call it whether or not
        // location was active.
        if (locationClient != null) {
            locationClient.stop();
        }

        locationClient = null;
    }

    @Override
    public void setMapStatus(MapStatus2 status) {
        if (Application.debug) {
            Log.i("MapView", "GDMapView.setMapStatus:" + status.toString());
        }

        // The caller's object is kept as it is, so later camera stops write into that same object.
        mapStatus = status;
        // Without a map the status is only stored, and onActivityCreated applies it later.
        if (aMap != null) {
            // The camera listener is detached while moving so a programmatic move does not come
            // back as a status change through onCameraChangeFinish. It is reattached afterwards,
            // even when no branch moved the camera.
            aMap.setOnCameraChangeListener(null);
            // While the listener is detached, onCameraChange is not called either, so the compass
            // and the own-position marker are not updated by this move.
            LatLngBounds.Builder builder;
            // Precedence is bounds, then centre with zoom, then centre alone, then zoom alone. A
            // zoom of 0 or below counts as unset.
            if (status.getNorthEast() != null && status.getSouthWest() != null) {
                // Only the two corners go into the builder, so the fitted box is their bounding
                // rectangle.
                builder = new LatLngBounds.Builder();
                builder.include(new LatLng(coordSystem == 1 ? status.getNorthEast()
                        .getWgs84Lat() : status.getNorthEast().getGcj02Lat(), coordSystem == 1 ? status.getNorthEast()
                        .getWgs84Lon() : status.getNorthEast().getGcj02Lon()));
                builder.include(new LatLng(coordSystem == 1 ? status.getSouthWest()
                        .getWgs84Lat() : status.getSouthWest().getGcj02Lat(), coordSystem == 1 ? status.getSouthWest()
                        .getWgs84Lon() : status.getSouthWest().getGcj02Lon()));
                // Padding 0 fits the bounds edge to edge, unlike the 100 px margin used by
                // zoomToPoints.
                aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 0));
            } else if (status.getCenter() != null && status.getZoom() > 0.0F) {
                aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(coordSystem == 1 ? status.getCenter()
                        .getWgs84Lat() : status.getCenter().getGcj02Lat(), coordSystem == 1 ? status.getCenter()
                        .getWgs84Lon() : status.getCenter().getGcj02Lon()), status.getZoom()));
            } else if (status.getCenter() != null) {
                aMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(coordSystem == 1 ? status.getCenter()
                        .getWgs84Lat() : status.getCenter().getGcj02Lat(), coordSystem == 1 ? status.getCenter()
                        .getWgs84Lon() : status.getCenter().getGcj02Lon())));
            } else if (status.getZoom() > 0.0F) {
                // A zoom alone keeps the camera's current target. A status with no bounds, no
                // centre and no positive zoom moves nothing but is still stored.
                aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(aMap.getCameraPosition().target, status.getZoom()));
            }

            aMap.setOnCameraChangeListener(AmapMapFragment.this);
        }

    }

    @Override
    public void removeMarker(MapMarker marker) {
        // Only markers with a drawn SDK Marker are removed. An id that is unknown, or that belongs
        // to a polyline, is left untouched in both lookups.
        MapElement existing = (MapElement) overlayById.get(marker.getId());
        // Both maps are cleared so a later click on a stale Marker finds no MapMarker.
        if (existing != null && existing.getOverlay() != null && existing.getOverlay().getClass() == Marker.class) {
            Marker amapMarker = (Marker) existing.getOverlay();
            amapMarker.remove();
            markerInfo.remove(amapMarker);
            overlayById.remove(marker.getId());
        }

    }

    @Override
    public void setZoomLevel(float level) {
        // The level is clamped to the map's range. For example, with a maximum of 19, a request
        // for 25 becomes 19.
        if (level > aMap.getMaxZoomLevel()) {
            level = aMap.getMaxZoomLevel();
        } else if (level < aMap.getMinZoomLevel()) {
            level = aMap.getMinZoomLevel();
        }

        // The camera moves only when the clamped level differs from the current zoom. The camera
        // listener stays attached here, so unlike in setMapStatus this move also comes back
        // through onCameraChangeFinish and statusListener.
        if (level != aMap.getCameraPosition().zoom) {
            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(aMap.getCameraPosition().target, level));
            // mapStatus is updated at once, before the camera callbacks write into it again.
            mapStatus.setZoom(level);
        }

    }

    @Override
    public MapStatus2 getMapStatus() {
        // Camera values fill the status only when any of centre, north-east or south-west is
        // missing. A complete status is returned unchanged.
        if (aMap != null && (mapStatus == null || mapStatus.getCenter() == null || mapStatus.getNorthEast() == null || mapStatus.getSouthWest() == null)) {
            // The visible region is read from the projection and tagged with the current system,
            // as in onCameraChangeFinish.
            GeoCoordinate northEast = new GeoCoordinate(coordSystem == 1 ? 1 : 2, aMap.getProjection().getVisibleRegion()
                    .latLngBounds.northeast.latitude, aMap.getProjection().getVisibleRegion().latLngBounds.northeast.longitude);
            GeoCoordinate southWest = new GeoCoordinate(coordSystem == 1 ? 1 : 2, aMap.getProjection().getVisibleRegion()
                    .latLngBounds.southwest.latitude, aMap.getProjection().getVisibleRegion().latLngBounds.southwest.longitude);
            GeoCoordinate center = new GeoCoordinate(coordSystem == 1 ? 1 : 2, aMap.getCameraPosition().target.latitude, aMap.getCameraPosition().target.longitude);
            mapStatus.setZoom(aMap.getCameraPosition().zoom);
            mapStatus.setCenter(center);
            mapStatus.setNorthEast(northEast);
            mapStatus.setSouthWest(southWest);
        }

        // The returned object is the shared mapStatus, so later camera stops keep changing it.
        return mapStatus;
    }

    @Override
    public float getMaxZoomLevel() {
        // Both zoom limits are read from the map each time, so they need onActivityCreated to have
        // run first.
        return aMap.getMaxZoomLevel();
    }

    @Override
    public float getMinZoomLevel() {
        return aMap.getMinZoomLevel();
    }

    @Override
    public void removePolyline(Polyline2 mapPolyline) {
        // The id is dropped even when no overlay was ever drawn, as happens when the polyline was
        // added before the map existed.
        MapElement existing = (MapElement) overlayById.get(mapPolyline.getId());
        if (existing != null) {
            overlayById.remove(mapPolyline.getId());
            // The stored overlay is cast to Polyline, so the id must belong to a polyline.
            if (existing.getOverlay() != null) {
                ((Polyline) existing.getOverlay()).remove();
            }
        }

    }

    @Override
    public void clearOverlays() {
        if (aMap != null) {
            aMap.clear();
        }

        // The own-position marker went with the rest, so the next fix draws it again.
        myLocationMarker = null;
        // The id and marker maps are cleared even without a map, so no stale entries survive.
        overlayById.clear();
        markerInfo.clear();
    }

    /**
     * This switches the custom own-position marker, not the map's compass, which onCameraChange
     * toggles from the camera bearing.
     */
    @Override
    public void setCompassEnabled(boolean show) {
        // Hiding removes the marker at once. Showing waits for the next fix to recreate it.
        showMyLocationMarker = show;
        if (!show && myLocationMarker != null) {
            myLocationMarker.remove();
            myLocationMarker = null;
        }

    }

    @Override
    public void addPolyline(Polyline2 mapPolyline) {
        if (aMap != null) {
            // A polyline re-added under the same id replaces the old drawing rather than adding a
            // second one.
            Polyline2 existing = (Polyline2) overlayById.get(mapPolyline.getId());
            if (existing != null && existing.getOverlay() != null) {
                ((Polyline) existing.getOverlay()).remove();
            }

            PolylineOptions options = new PolylineOptions();

            // Points are converted one by one with the same coordSystem rule as markers, and the
            // list is passed to the map whatever its length.
            for (int i = 0; i < mapPolyline.getPoints().size(); ++i) {
                options.add(new LatLng(coordSystem == 1 ? ((GeoCoordinate) mapPolyline.getPoints().get(i))
                        .getWgs84Lat() : ((GeoCoordinate) mapPolyline.getPoints().get(i)).getGcj02Lat(), coordSystem == 1 ? ((GeoCoordinate) mapPolyline.getPoints().get(i))
                        .getWgs84Lon() : ((GeoCoordinate) mapPolyline.getPoints().get(i)).getGcj02Lon()));
            }

            // Dotted lines use the shared texture at a fixed width of 32 and ignore the polyline's
            // color and width.
            if (mapPolyline.isDotted()) {
                if (dottedLineTexture == null) {
                    // The texture is created once and reused for every dotted line, then recycled
                    // in onDestroy.
                    dottedLineTexture = BitmapDescriptorFactory.fromResource(R.drawable.amap_dotted_line);
                }

                options.setDottedLine(true);
                options.setCustomTexture(dottedLineTexture);
                options.width(32.0F);
            } else {
                // Solid lines take their color and width from the Polyline2 as given, with no
                // defaults applied.
                options.color(mapPolyline.getColor());
                options.width(mapPolyline.getWidth());
            }

            options.zIndex(100.0F);
            // The new SDK polyline is stored on the passed object, which then replaces any older
            // entry under its id.
            mapPolyline.setOverlay(aMap.addPolyline(options));
        }

        // The entry is recorded even without a map, with no overlay, so removePolyline can still
        // find it.
        overlayById.put(mapPolyline.getId(), mapPolyline);
    }

    @Override
    public void setMapMode(int mode, int type) {
        mapMode = mode;
        mapSubType = type;
        // With no map yet, only the mode is stored; onActivityCreated applies it to the map.
        if (aMap != null) {
            PolygonOptions options;
            // Mode 3 uses the built-in base map with coordSystem 2. Mode 4 uses the google tile
            // pair with coordSystem 2, and mode 5 the tdt pairs with coordSystem 1. Any other mode
            // only records mapMode. Overlays already drawn keep the coordinates they were placed
            // with, so callers re-add them after a mode change.
            if (mode == 3) {
                coordSystem = 2;
                // A margin of 0 undoes the -150 that modes 4 and 5 set.
                aMap.getUiSettings().setLogoBottomMargin(0);
                aMap.showBuildings(true);
                aMap.showIndoorMap(false);
                aMap.showMapText(true);
                // The mask and every built web tile pair are hidden, so the built-in map is no
                // longer covered.
                if (maskPolygon != null) {
                    maskPolygon.setVisible(false);
                }

                if (googleStandardTiles != null) {
                    googleStandardTiles.setVisible(false);
                    googleStandardOverlay.setVisible(false);
                }

                if (googleSatelliteTiles != null) {
                    googleSatelliteTiles.setVisible(false);
                    googleSatelliteOverlay.setVisible(false);
                }

                if (tdtVectorTiles != null) {
                    tdtVectorTiles.setVisible(false);
                    tdtVectorOverlay.setVisible(false);
                }

                if (tdtVectorMarkTiles != null) {
                    tdtVectorMarkTiles.setVisible(false);
                    tdtVectorMarkOverlay.setVisible(false);
                }

                if (tdtImageTiles != null) {
                    tdtImageTiles.setVisible(false);
                    tdtImageOverlay.setVisible(false);
                }

                if (tdtImageMarkTiles != null) {
                    tdtImageMarkTiles.setVisible(false);
                    tdtImageMarkOverlay.setVisible(false);
                }

                // Only types 1 and 2 change the map type here. Any other value keeps the current
                // one.
                if (type == 2) {
                    aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
                } else if (type == 1) {
                    aMap.setMapType(AMap.MAP_TYPE_NORMAL);
                }
            } else if (mode == 4) {
                coordSystem = 2;
                if (maskPolygon == null) {
                    // The polygon spans the whole globe at zIndex 1, above the built-in base map
                    // and below the tile overlays at 40 to 60. It is created hidden and only shown
                    // for modes 4 and 5.
                    options = (new PolygonOptions()).zIndex(1.0F).visible(false).fillColor(-263949).strokeWidth(0.0F).add(new LatLng(-90.0D, -180.0D, false)).add(new LatLng(-90.0D, 180.0D, false)).add(new LatLng(90.0D, 180.0D, false)).add(new LatLng(90.0D, -180.0D, false));
                    maskPolygon = aMap.addPolygon(options);
                }

                // The mask is shown on every switch to this mode, including right after it has
                // been created hidden.
                maskPolygon.setVisible(true);
                // Map type 4, hidden text and buildings, and a negative logo margin leave only the
                // mask and tile overlays visible.
                aMap.getUiSettings().setLogoBottomMargin(-150);
                aMap.showBuildings(false);
                aMap.showIndoorMap(false);
                aMap.showMapText(false);
                aMap.setMapType(AMap.MAP_TYPE_NAVI);
                // The tdt pairs of mode 5 are hidden before the chosen google pair is shown.
                if (tdtVectorTiles != null) {
                    tdtVectorTiles.setVisible(false);
                    tdtVectorOverlay.setVisible(false);
                }

                if (tdtVectorMarkTiles != null) {
                    tdtVectorMarkTiles.setVisible(false);
                    tdtVectorMarkOverlay.setVisible(false);
                }

                if (tdtImageTiles != null) {
                    tdtImageTiles.setVisible(false);
                    tdtImageOverlay.setVisible(false);
                }

                if (tdtImageMarkTiles != null) {
                    tdtImageMarkTiles.setVisible(false);
                    tdtImageMarkOverlay.setVisible(false);
                }

                // Any type other than 1 or 2 leaves both google pairs as they were.
                if (type == 1) {
                    if (googleSatelliteTiles != null) {
                        googleSatelliteTiles.setVisible(false);
                        googleSatelliteOverlay.setVisible(false);
                    }

                    if (googleStandardTiles != null) {
                        googleStandardTiles.setVisible(true);
                        googleStandardOverlay.setVisible(true);
                    } else {
                        // Each tile source gets two overlays: the one built with true goes at
                        // zIndex 40, the one built with false at 50. The pair is always created
                        // and toggled together, which is why only the xxxTiles field is
                        // null-checked before both are used.
                        googleStandardOverlay = aMap.addTileOverlay((new TileOverlayOptions()).zIndex(40.0F).tileProvider(new WebTileProvider(context, "googlestandard", SettingsStore.getInstance(context).getMapUrlTemplate() + MapCallbacks.GOOGLE_STANDARD_TILE_PATH, 4, true)));
                        TileOverlayOptions overlay = new TileOverlayOptions();
                        overlay.zIndex(50.0F);
                        overlay.tileProvider(new WebTileProvider(context, "googlestandard", SettingsStore.getInstance(context).getMapUrlTemplate() + MapCallbacks.GOOGLE_STANDARD_TILE_PATH, 4, false));
                        googleStandardTiles = aMap.addTileOverlay(overlay);
                    }
                } else if (type == 2) {
                    if (googleStandardTiles != null) {
                        googleStandardTiles.setVisible(false);
                        googleStandardOverlay.setVisible(false);
                    }

                    if (googleSatelliteTiles != null) {
                        googleSatelliteTiles.setVisible(true);
                        googleSatelliteOverlay.setVisible(true);
                    } else {
                        // Same construction as the standard pair, using the satellite path.
                        googleSatelliteOverlay = aMap.addTileOverlay((new TileOverlayOptions()).zIndex(40.0F).tileProvider(new WebTileProvider(context, "googlesatelite", SettingsStore.getInstance(context).getMapUrlTemplate() + MapCallbacks.GOOGLE_SATELLITE_TILE_PATH, 4, true)));
                        TileOverlayOptions overlay = new TileOverlayOptions();
                        overlay.zIndex(50.0F);
                        overlay.tileProvider(new WebTileProvider(context, "googlesatelite", SettingsStore.getInstance(context).getMapUrlTemplate() + MapCallbacks.GOOGLE_SATELLITE_TILE_PATH, 4, false));
                        googleSatelliteTiles = aMap.addTileOverlay(overlay);
                    }
                }
            } else if (mode == 5) {
                coordSystem = 1;
                if (maskPolygon == null) {
                    options = (new PolygonOptions()).zIndex(1.0F).visible(false).fillColor(-263949).strokeWidth(0.0F).add(new LatLng(-90.0D, -180.0D, false)).add(new LatLng(-90.0D, 180.0D, false)).add(new LatLng(90.0D, 180.0D, false)).add(new LatLng(90.0D, -180.0D, false));
                    maskPolygon = aMap.addPolygon(options);
                }

                maskPolygon.setVisible(true);
                aMap.getUiSettings().setLogoBottomMargin(-150);
                aMap.showBuildings(false);
                aMap.showIndoorMap(false);
                aMap.showMapText(false);
                aMap.setMapType(AMap.MAP_TYPE_NAVI);
                // The google pairs of mode 4 are hidden before a tdt pair is shown.
                if (googleStandardTiles != null) {
                    googleStandardTiles.setVisible(false);
                    googleStandardOverlay.setVisible(false);
                }

                if (googleSatelliteTiles != null) {
                    googleSatelliteTiles.setVisible(false);
                    googleSatelliteOverlay.setVisible(false);
                }

                // Type 1 shows the vector base with its mark layer, and type 2 shows the image
                // base with its mark layer. Any other type changes no tdt layer.
                if (type == 1) {
                    if (tdtImageTiles != null) {
                        tdtImageTiles.setVisible(false);
                        tdtImageOverlay.setVisible(false);
                    }

                    if (tdtImageMarkTiles != null) {
                        tdtImageMarkTiles.setVisible(false);
                        tdtImageMarkOverlay.setVisible(false);
                    }

                    if (tdtVectorTiles != null && tdtVectorMarkTiles != null) {
                        tdtVectorTiles.setVisible(true);
                        tdtVectorOverlay.setVisible(true);
                        tdtVectorMarkTiles.setVisible(true);
                        tdtVectorMarkOverlay.setVisible(true);
                    } else {
                        // All four tdt vector overlays are created in one pass, so tdtVectorTiles
                        // and tdtVectorMarkTiles are either both null or both set. The mark layer
                        // sits at zIndex 60, above the base at 50.
                        tdtVectorOverlay = aMap.addTileOverlay((new TileOverlayOptions()).zIndex(40.0F).tileProvider(new WebTileProvider(context, "tdtstandardbase", "https://t{$s}.tianditu.gov.cn/vec_w/wmts?SERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0&LAYER=vec&STYLE=default&TILEMATRIXSET=w&FORMAT=tiles&TILECOL=%d&TILEROW=%d&TILEMATRIX=%d&tk=YOUR_TIANDITU_KEY", 8, true)));
                        tdtVectorMarkOverlay = aMap.addTileOverlay((new TileOverlayOptions()).zIndex(40.0F).tileProvider(new WebTileProvider(context, "tdtstandardmark", "https://t{$s}.tianditu.gov.cn/cva_w/wmts?SERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0&LAYER=cva&STYLE=default&TILEMATRIXSET=w&FORMAT=tiles&TILECOL=%d&TILEROW=%d&TILEMATRIX=%d&tk=YOUR_TIANDITU_KEY", 8, true)));
                        TileOverlayOptions overlay = new TileOverlayOptions();
                        overlay.zIndex(50.0F);
                        overlay.tileProvider(new WebTileProvider(context, "tdtstandardbase", "https://t{$s}.tianditu.gov.cn/vec_w/wmts?SERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0&LAYER=vec&STYLE=default&TILEMATRIXSET=w&FORMAT=tiles&TILECOL=%d&TILEROW=%d&TILEMATRIX=%d&tk=YOUR_TIANDITU_KEY", 8, false));
                        tdtVectorTiles = aMap.addTileOverlay(overlay);
                        TileOverlayOptions overlay1 = new TileOverlayOptions();
                        overlay1.zIndex(60.0F);
                        overlay1.tileProvider(new WebTileProvider(context, "tdtstandardmark", "https://t{$s}.tianditu.gov.cn/cva_w/wmts?SERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0&LAYER=cva&STYLE=default&TILEMATRIXSET=w&FORMAT=tiles&TILECOL=%d&TILEROW=%d&TILEMATRIX=%d&tk=YOUR_TIANDITU_KEY", 8, false));
                        tdtVectorMarkTiles = aMap.addTileOverlay(overlay1);
                    }
                } else if (type == 2) {
                    if (tdtVectorTiles != null) {
                        tdtVectorTiles.setVisible(false);
                        tdtVectorOverlay.setVisible(false);
                    }

                    if (tdtVectorMarkTiles != null) {
                        tdtVectorMarkTiles.setVisible(false);
                        tdtVectorMarkOverlay.setVisible(false);
                    }

                    if (tdtImageTiles != null && tdtImageMarkTiles != null) {
                        tdtImageTiles.setVisible(true);
                        tdtImageOverlay.setVisible(true);
                        tdtImageMarkTiles.setVisible(true);
                        tdtImageMarkOverlay.setVisible(true);
                    } else {
                        // Mirrors the vector branch, using the image base and its mark layer.
                        tdtImageOverlay = aMap.addTileOverlay((new TileOverlayOptions()).zIndex(40.0F).tileProvider(new WebTileProvider(context, "tdtsatelitebase", "https://t{$s}.tianditu.gov.cn/img_w/wmts?SERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0&LAYER=img&STYLE=default&TILEMATRIXSET=w&FORMAT=tiles&TILECOL=%d&TILEROW=%d&TILEMATRIX=%d&tk=YOUR_TIANDITU_KEY", 8, true)));
                        tdtImageMarkOverlay = aMap.addTileOverlay((new TileOverlayOptions()).zIndex(40.0F).tileProvider(new WebTileProvider(context, "tdtsatelitemark", "https://t{$s}.tianditu.gov.cn/cia_w/wmts?SERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0&LAYER=cia&STYLE=default&TILEMATRIXSET=w&FORMAT=tiles&TILECOL=%d&TILEROW=%d&TILEMATRIX=%d&tk=YOUR_TIANDITU_KEY_2", 8, true)));
                        TileOverlayOptions overlay = new TileOverlayOptions();
                        overlay.zIndex(50.0F);
                        overlay.tileProvider(new WebTileProvider(context, "tdtsatelitebase", "https://t{$s}.tianditu.gov.cn/img_w/wmts?SERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0&LAYER=img&STYLE=default&TILEMATRIXSET=w&FORMAT=tiles&TILECOL=%d&TILEROW=%d&TILEMATRIX=%d&tk=YOUR_TIANDITU_KEY", 8, false));
                        tdtImageTiles = aMap.addTileOverlay(overlay);
                        TileOverlayOptions overlay1 = new TileOverlayOptions();
                        overlay1.zIndex(60.0F);
                        overlay1.tileProvider(new WebTileProvider(context, "tdtsatelitemark", "https://t{$s}.tianditu.gov.cn/cia_w/wmts?SERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0&LAYER=cia&STYLE=default&TILEMATRIXSET=w&FORMAT=tiles&TILECOL=%d&TILEROW=%d&TILEMATRIX=%d&tk=YOUR_TIANDITU_KEY_2", 8, false));
                        tdtImageMarkTiles = aMap.addTileOverlay(overlay1);
                    }
                }
            }
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getMap is read right after commit, and everything below configures that map. The pending
        // mapStatus is applied before onMapLoaded, so the listener sees the restored camera.
        MapFragment map = new MapFragment();
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        // replace puts the SDK MapFragment into amap_container and drops whatever was there
        // before.
        fragmentTransaction.replace(R.id.amap_container, map);
        fragmentTransaction.commit();
        aMap = map.getMap();
        // The adapter inflates its view through getActivity, which is available from this point.
        aMap.setInfoWindowAdapter(new MarkerInfoWindowAdapter());
        // The camera listener is attached before setMapStatus below, which detaches and reattaches
        // it around its own move.
        aMap.setOnCameraChangeListener(this);
        aMap.getUiSettings().setMyLocationButtonEnabled(false);
        aMap.getUiSettings().setZoomControlsEnabled(false);
        aMap.getUiSettings().setScaleControlsEnabled(true);
        aMap.setOnMarkerClickListener(this);
        aMap.setOnInfoWindowClickListener(this);
        // Registering the fragment as location source sends the map's location requests to
        // activate and deactivate.
        aMap.setLocationSource(this);
        aMap.setMapTextZIndex(3);
        // This replays the flag that may have been set before the map existed.
        this.setMyLocationEnabled(myLocationEnabled);
        // setMapMode must run before setMapStatus because it sets coordSystem, which setMapStatus
        // uses to convert the stored centre and bounds. In the other order the status would be
        // converted with the previous system.
        setMapMode(mapMode, mapSubType);
        if (mapStatus != null) {
            setMapStatus(mapStatus);
        }

        if (loadedListener != null) {
            loadedListener.onMapLoaded();
        }

    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // The compass is shown only while the map is rotated.
        if (cameraPosition.bearing != 0.0F) {
            aMap.getUiSettings().setCompassEnabled(true);
        } else {
            aMap.getUiSettings().setCompassEnabled(false);
        }

        // This runs on every step of a camera move, so each step updates the marker angle and the
        // open window.
        if (myLocationMarker != null) {
            myLocationMarker.setRotateAngle(cameraPosition.bearing);
        }

        // The selected info window is shown again on every camera step so it follows the marker.
        if (selectedMarker != null) {
            selectedMarker.showInfoWindow();
        }

    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        // The bounds come from the projection's visible region at the moment the camera stops,
        // tagged 1 or 2 by coordSystem.
        GeoCoordinate northEast = new GeoCoordinate(coordSystem == 1 ? 1 : 2, aMap.getProjection().getVisibleRegion()
                .latLngBounds.northeast.latitude, aMap.getProjection().getVisibleRegion().latLngBounds.northeast.longitude);
        GeoCoordinate southWest = new GeoCoordinate(coordSystem == 1 ? 1 : 2, aMap.getProjection().getVisibleRegion()
                .latLngBounds.southwest.latitude, aMap.getProjection().getVisibleRegion().latLngBounds.southwest.longitude);
        // The centre is the camera target taken from the callback's position rather than read from
        // the map.
        GeoCoordinate center = new GeoCoordinate(coordSystem == 1 ? 1 : 2, cameraPosition.target.latitude, cameraPosition.target.longitude);
        // The cached status is refreshed on every stop, so getMapStatus afterwards returns the
        // live camera rather than the last applied one.
        mapStatus.setZoom(cameraPosition.zoom);
        mapStatus.setCenter(center);
        mapStatus.setNorthEast(northEast);
        mapStatus.setSouthWest(southWest);
        // A new stop cancels the previous stop's timer, so a run of stops less than 100 ms apart
        // notifies the listener once.
        if (cameraTimer != null) {
            cameraTimer.cancel();
        }

        // notify listeners only once the camera has settled for 100 ms; the task stops only its own
        // timer, as a later stop may already have set a new one
        final Timer settleTimer = new Timer();
        cameraTimer = settleTimer;
        cameraTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Only an empty message is sent. The handler reads mapStatus itself, on its own
                // thread.
                statusHandler.sendEmptyMessage(0);
                // Cancelling the Timer ends its background thread once the task has run.
                settleTimer.cancel();
            }
        }, 100L);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without attaching it, and the fragment manager adds it to
        // container.
        return inflater.inflate(R.layout.fragment_map_amap, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The client is stopped here even if deactivate was never called.
        if (locationClient != null) {
            locationClient.stop();
        }

        if (dottedLineTexture != null) {
            // The shared dotted-line texture is recycled once, at destroy, because every dotted
            // polyline uses the same instance.
            dottedLineTexture.recycle();
        }

    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Unlike clearSelectedMarker, this leaves the stored popup flag unchanged.
        marker.hideInfoWindow();
        // The tapped marker's window is hidden even if that marker is not the selected one, and
        // then the selection is dropped.
        if (selectedMarker != null) {
            selectedMarker.hideInfoWindow();
            selectedMarker = null;
        }

    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false lets the map run its default click handling. Returning true consumes the
        // click. A marker with no MapMarker or no listener is made unclickable and consumes the
        // click.
        MapMarker mapMarker = (MapMarker) markerInfo.get(marker);
        if (mapMarker != null) {
            // The listener is read from the stored MapMarker, which is the object last passed to
            // addMarker for this SDK Marker.
            MapMarker.OnMarkerClickListener listener = mapMarker.clickListener;
            if (listener != null) {
                listener.onMarkerClick(mapMarker);
                // selectedMarker is not changed here, so clearSelectedMarker and onCameraChange
                // know about this window only if the listener calls showInfoWindow.
                SettingsStore.getInstance(context).setPopupShown(true);
                return false;
            }
        }

        // The SDK marker stays unclickable when addMarker later reuses it, so later taps on it do
        // not reach this method even after a listener is set.
        marker.setClickable(false);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Disabling my-location and then deactivating stops fixes while paused. onResume restores
        // the stored flag.
        if (aMap != null) {
            aMap.setMyLocationEnabled(false);
        }

        // deactivate is also called directly, so the client stops even if the map does not call
        // it.
        this.deactivate();
    }

    @Override
    public void onResume() {
        super.onResume();
        locationStyle = null;
        if (aMap != null) {
            // Turning my-location back on leads to activate through the location source, which
            // restarts the client stopped in onPause.
            aMap.setMyLocationEnabled(myLocationEnabled);
        }

    }

    @Override
    public void setMyLocationEnabled(boolean enable) {
        myLocationEnabled = enable;
        if (aMap != null) {
            // On a live map this leads to activate or deactivate through the location source.
            aMap.setMyLocationEnabled(enable);
        }

    }

    @Override
    public void setOnFMapLoadedListener(MapCallbacks.OnMapLoadedListener listener) {
        // Each setter keeps a single listener. A new one replaces the old one, and null removes
        // it.
        loadedListener = listener;
    }

    @Override
    public void setOnFMapStatusChangedListener(MapCallbacks.OnMapStatusChangedListener listener) {
        // statusHandler reads this field when each settled message is handled, so a change takes
        // effect from the next notification.
        statusListener = listener;
    }

    @Override
    public void setOnFMyLocationListener(MapCallbacks.OnMyLocationListener listener) {
        // The location listener gets one call per accepted fix, after the map's dot and the
        // own-position marker.
        myLocationListener = listener;
    }

    @Override
    public void setOnGeocodeListener(MapCallbacks.OnGeocodeListener listener) {
        geocodeListener = listener;
    }

    @Override
    public void setOnPopClickListener(MapCallbacks.OnPopClickListener listener) {
        popClickListener = listener;
    }

    /**
     * One view is inflated per adapter and reused for every marker's info window. The layout is
     * chosen by Application.screenIndex when the adapter is built.
     */
    class MarkerInfoWindowAdapter implements AMap.InfoWindowAdapter {
        private final View infoView;

        MarkerInfoWindowAdapter() {
            if (Application.screenIndex == 1) {
                infoView = LayoutInflater.from(getActivity()).inflate(R.layout.amap_popup_many, null);
            } else {
                infoView = LayoutInflater.from(getActivity()).inflate(R.layout.amap_popup_one, null);
            }

        }

        /**
         * This fills the shared view for the given marker. The click listeners are set again on
         * each call and replace those from the previous marker.
         */
        private void fillInfoWindow(Marker marker, View view) {
            TextView tv_name = (TextView) view.findViewById(R.id.amap_title);
            // The title comes from the SDK marker, which addMarker sets only from a non-empty
            // MapMarker title.
            tv_name.setText(marker.getTitle());
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the window body closes it and clears the selection.
                    AmapMapFragment.this.clearSelectedMarker();
                }
            });
            // Buttons are wired only when screenIndex is 1, the same value that chose the many
            // layout in the constructor.
            if (Application.screenIndex == 1) {
                view.findViewById(R.id.btn_pop_tracking).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Each button starts its activity with a plain intent built from the
                        // fragment's context, with no extras.
                        AmapMapFragment.this.startActivity(new Intent(AmapMapFragment.this.context, DeviceTracking.class));
                    }
                });
                view.findViewById(R.id.btn_pop_history).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AmapMapFragment.this.startActivity(new Intent(AmapMapFragment.this.context, DeviceHistory.class));
                    }
                });
                view.findViewById(R.id.btn_pop_settings).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AmapMapFragment.this.startActivity(new Intent(AmapMapFragment.this.context, Setting.class));
                    }
                });
            }

        }

        @Override
        public View getInfoContents(Marker marker) {
            // getInfoWindow supplies the whole window, so no contents view is needed.
            return null;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            // A failure while filling the view is logged, and the view is still returned with
            // whatever it held before.
            try {
                // The shared view is refilled before it is returned, so the window shows the
                // marker being opened.
                this.fillInfoWindow(marker, this.infoView);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The same view instance is returned on every call.
            return this.infoView;
        }
    }
}
