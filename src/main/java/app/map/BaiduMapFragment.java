/*
 * Wraps the Baidu map SDK behind the MapCallbacks interface. It embeds a Baidu MapFragment and
 * polls with a timer until that fragment exposes its MapView and BaiduMap; mapHandler then
 * installs the listeners and replays any settings stored while the map was missing. Markers and
 * polylines are registered in overlayById by element id, and markerToItem maps SDK markers back to
 * their elements so clicks can be dispatched. Zoom values cross the interface in a scale form that
 * toScaleZoom and toBaiduZoom convert to and from Baidu zoom levels. Location fixes and
 * orientation-sensor readings both feed MyLocationData through the shared lastLocation and heading
 * fields.
 */
package app.map;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapFragment;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.fw.gps.util.Application;
import com.fw.gps.util.SettingsStore;
import com.fw.gps.xinmai.yichen.R;
import com.fw.gps.xinmai.yichen.activity.DeviceHistory;
import com.fw.gps.xinmai.yichen.activity.DeviceTracking;
import com.fw.gps.xinmai.yichen.activity.Setting;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Methods that touch baiduMap mostly check it for null, because it stays null until the polling
 * timer finds it; getMaxZoomLevel, getMinZoomLevel and setZoomLevel do not check, so callers must
 * use them only after the map has loaded.
 */
public class BaiduMapFragment extends BaseMapFragment implements MapCallbacks {

    private Context context;
    /**
     * Keyed by element id and shared by markers and polylines, so an id must not be reused across
     * the two kinds; each value's getOverlay holds the SDK object drawn for it.
     */
    private ConcurrentMap<Object, MapElement> overlayById = new ConcurrentHashMap<>();
    /**
     * Reverse lookup used by the marker click listener; removeMarker and clearOverlays drop
     * entries here along with overlayById.
     */
    private ConcurrentMap<Marker, MapMarker> markerToItem = new ConcurrentHashMap<>();

    private MapView mapView;
    private BaiduMap baiduMap;

    private MapFragment mapFragment;
    /**
     * setMapStatus stores the caller's own instance here, and onMapStatusChanged and setZoomLevel
     * update it in place, so the caller's object sees later camera changes.
     */
    private MapStatus2 mapState;
    /**
     * Polling timer started in onActivityCreated; onDestroy cancels it in case the map never
     * appeared.
     */
    private Timer timer;

    LocationClient locationClient;

    private TextView titleView;
    /**
     * Marker whose info window is currently showing; addMarker compares against it to refresh the
     * window after moving that marker.
     */
    private Marker selectedMarker;
    /**
     * Created on the first showInfoWindow call and then reused by moving and re-showing it;
     * clearInfoWindow hides it but keeps the instance.
     */
    private InfoWindow infoWindow;
    /**
     * Flat arrow drawn at the user's fix while the compass is on; it is kept turned to the map's
     * rotation.
     */
    private Marker locationMarker;

    /**
     * These three values are stored even before the map exists, so mapHandler can apply them once
     * it loads.
     */
    private boolean myLocationEnabled;
    private boolean compassEnabled;
    private int mapSubType;

    /**
     * Last accepted fix; the sensor listener reuses it to redraw the location with a new heading
     * between fixes.
     */
    private BDLocation lastLocation;

    private SensorManager sensorManager;
    /**
     * lastHeading holds the previous raw sensor reading, and heading holds the whole-degree
     * direction passed to MyLocationData.
     */
    private Double lastHeading = 0.0;
    private int heading = 0;

    /**
     * Arrow texture loaded on the first dotted polyline and shared by all later ones; onDestroy
     * recycles it.
     */
    BitmapDescriptor arrowIcon;

    private OnMapStatusChangedListener statusListener;
    private OnMapLoadedListener loadedListener;
    private OnMyLocationListener locationListener;
    private OnPopClickListener popClickListener;
    private OnGeocodeListener geocodeListener;

    private SensorEventListener sensorListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {

            // For an orientation sensor, values[0] is the azimuth in degrees.
            double degree = event.values[0];
            double diff = degree - lastHeading;

            // A reading updates heading only if it moves more than one degree from the previous
            // reading, e.g. 90.4 then 91.2 (diff 0.8) is ignored, while 90.4 then 92.0 sets
            // heading to 92.
            if (Math.abs(diff) > 1) {
                heading = (int) degree;

                // Before the first fix only heading is kept; the next location fix picks it up.
                if (lastLocation != null) {
                    MyLocationData locData = new MyLocationData.Builder()
                            .accuracy(lastLocation.getRadius())
                            // 此处设置开发者获取到的方向信息，顺时针0-360
                            .direction(heading).latitude(lastLocation.getLatitude())
                            .longitude(lastLocation.getLongitude()).build();
                    // 设置定位数据
                    baiduMap.setMyLocationData(locData);
                }
            }

            // Updated on every event, not just applied ones, so the one-degree test compares
            // consecutive readings rather than the last applied heading.
            lastHeading = degree;
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

    };

    /**
     * Runs once the poll sends its message; it wires up the loaded map and then tells
     * loadedListener.
     */
    private Handler mapHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);

                mapView.showScaleControl(true);
                mapView.showZoomControls(false);

                // Both onMapStatusChangeStart variants are left empty; only changes in progress
                // and finished changes are handled.
                baiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
                    public void onMapStatusChangeStart(MapStatus mapStatus, int i) {

                    }

                    public void onMapStatusChangeStart(MapStatus mapStatus) {

                    }

                    // Keeps the location arrow turned with the map while a gesture is still
                    // running.
                    public void onMapStatusChange(MapStatus mapStatus) {
                        if (locationMarker != null) {
                            locationMarker.setRotate(mapStatus.rotate);
                        }
                    }

                    public void onMapStatusChangeFinish(MapStatus mapStatus) {
                        if (locationMarker != null) {
                            locationMarker.setRotate(mapStatus.rotate);
                        }
                        // Only finished changes refresh mapState and reach statusListener.
                        onMapStatusChanged(mapStatus);
                    }

                });

                baiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        // Markers not registered here, such as the location arrow, look up null
                        // and are ignored.
                        final MapMarker mapMarker = markerToItem.get(marker);
                        if (mapMarker != null && mapMarker.clickListener != null) {
                            // The popup flag is set in SettingsStore before the element's own
                            // listener runs.
                            SettingsStore.getInstance(context).setPopupShown(true);
                            mapMarker.clickListener.onMarkerClick(mapMarker);
                        }
                        // Returning false leaves the click to the SDK's default handling as well.
                        return false;
                    }
                });

                // Replays the location and map-type settings stored while baiduMap was null;
                // setMapMode ignores its first argument.
                setMyLocationEnabled(myLocationEnabled);
                setMapMode(0, mapSubType);

                // A status set before loading is applied now; without one the map keeps its
                // default camera.
                if (mapState != null) {
                    setMapStatus(mapState);
                }

                if (loadedListener != null) {
                    loadedListener.onMapLoaded();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_map_baidu, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A fresh MapFragment replaces whatever sits in R.id.map_fragment each time this runs.
        mapFragment = new MapFragment();
        final FragmentManager fragmentManager = getFragmentManager();
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.map_fragment, mapFragment);
        fragmentTransaction.commit();

        // Poll until the embedded map fragment has created its view and map; the task stops its
        // own timer and leaves the field to the main thread
        final Timer pollTimer = new Timer();
        timer = pollTimer;
        // The first check runs after 100 ms and then every 100 ms on the Timer's own thread, which
        // is also where mapView and baiduMap are written.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                mapView = mapFragment.getMapView();
                baiduMap = mapFragment.getBaiduMap();
                if(mapView != null && baiduMap != null) {
                    // Cancelling stops further runs, so mapHandler receives exactly one message
                    // per poll.
                    pollTimer.cancel();

                    mapHandler.sendEmptyMessage(0);
                }
            }
        }, 100, 100);
    }


    /**
     * WGS84 equatorial radius in metres; pi times it is half the Earth's circumference, about
     * 20037508 m.
     */
    private int earthRadius = 6378137;
    private double pi = 3.1415926536;

    /**
     * Maps a Baidu zoom level to the scale form: log2(pi*R / (256 * 2^(19-z))) + 1 reduces to z -
     * 1.744, so Baidu zoom 19 becomes about 17.26.
     */
    private float toScaleZoom(float z) {
        final double v = 256 * Math.pow(2, 19 - z);
        return (float)(Math.log((pi * earthRadius) / v) / Math.log(2) + 1);
    }

    /**
     * Inverse of toScaleZoom, adding about 1.744: scale 17.26 gives 2^16.26 * 256 ≈ pi*R, the log
     * is 0, and the result is 19.
     */
    private float toBaiduZoom(float z) {
        final double dd = (Math.pow(2, (z - 1)) * 256);
        return (float)(19 - Math.log((pi * earthRadius) / dd) / Math.log(2));
    }

    /**
     * Refreshes mapState from an SDK status and notifies statusListener. The coordinates use the
     * same type 3 as location fixes.
     */
    private void onMapStatusChanged(MapStatus mapStatus) {
        final GeoCoordinate ne = new GeoCoordinate(3, mapStatus.bound.northeast.latitude, mapStatus.bound.northeast.longitude);
        final GeoCoordinate sw = new GeoCoordinate(3, mapStatus.bound.southwest.latitude, mapStatus.bound.southwest.longitude);
        // Center is the midpoint of the visible bounds, not mapStatus.target, e.g. NE longitude
        // 116.5 and SW longitude 116.3 give 116.4.
        final GeoCoordinate center = new GeoCoordinate(3, (mapStatus.bound.northeast.latitude + mapStatus.bound.southwest.latitude) / 2, (mapStatus.bound.northeast.longitude + mapStatus.bound.southwest.longitude) / 2);

        // Converts Baidu zoom to the scale form, e.g. 15 becomes about 13.26.
        mapState.setZoom(toScaleZoom(mapStatus.zoom));
        mapState.setNorthEast(ne);
        mapState.setSouthWest(sw);
        mapState.setCenter(center);

        if (Application.debug) {
            Log.i("MapView", "BDMapView.OnFMapStatusChanged:" + mapState.toString());
        }

        if (statusListener != null) {
            statusListener.onMapStatusChanged(mapState);
        }
    }

    /**
     * Uses the application context, so the sensor manager is available before the fragment is
     * attached to an activity.
     */
    public BaiduMapFragment() {
        context = Application.getContext();
        sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Does nothing if no window was ever created; otherwise it hides the window, clears the
     * selection and resets the popup flag.
     */
    public void clearInfoWindow() {
        if (infoWindow != null) {
            baiduMap.hideInfoWindow(infoWindow);
            selectedMarker = null;
            SettingsStore.getInstance(context).setPopupShown(false);
        }
    }

    /**
     * Adding 0.5 before truncation rounds to the nearest pixel, e.g. 10 dp at density 2.75 is 27.5
     * + 0.5 = 28 px.
     */
    public int dpToPx(float dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Measures with UNSPECIFIED specs so the view takes its natural size, lays it out at the
     * origin and returns its drawing cache; marker icons are rendered from inflated layouts this
     * way.
     */
    public static Bitmap captureViewBitmap(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache();
        return view.getDrawingCache();
    }

    public static BaiduMapFragment create() {
        return new BaiduMapFragment();
    }

    /**
     * Does nothing before the map loads. An id already drawn reuses its SDK marker and is updated
     * in place; a new id creates a marker.
     */
    @Override
    public void addMarker(MapMarker mapMarker) {

        if(baiduMap != null) {
            // Cast assumes the id belongs to a marker, which is why ids must not be shared with
            // polylines.
            MapMarker old = (MapMarker) overlayById.get(mapMarker.getId());

            if (old != null && old.getOverlay() != null) {
                Marker marker = (Marker) old.getOverlay();

                if (mapMarker.getType() == MapElement.TYPE_ICON_ROTATED || mapMarker.getType() == MapElement.TYPE_ICON) {
                    // The icon bitmap is rebuilt only when the icon resource differs from the one
                    // last drawn; a fence status change with the same icon does not redraw.
                    if (mapMarker.getIconRes() != old.getLastIconRes()) {
                        View markerView = LayoutInflater.from(getActivity()).inflate(R.layout.info_icon, null);

                        TextView markerText = (TextView) markerView.findViewById(R.id.marker_text);
                        ImageView markerImage = (ImageView) markerView.findViewById(R.id.marker_image);
                        ImageView markerStatus = (ImageView) markerView.findViewById(R.id.marker_status);
                        markerText.setVisibility(View.INVISIBLE);
                        if (mapMarker.getFenceStatus() == 1) {
                            markerStatus.setVisibility(View.VISIBLE);
                        } else {
                            markerStatus.setVisibility(View.INVISIBLE);
                        }

                        markerImage.setImageResource(mapMarker.getIconRes());

                        Bitmap bitmap = captureViewBitmap(markerView);
                        marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
                        old.setLastIconRes(mapMarker.getLastIconRes());
                    }
                    // A rotation of -1 leaves the marker's current rotation untouched.
                    if(mapMarker.getRotation() != -1) {
                        marker.setRotate(mapMarker.getRotation());
                    }
                }  else if (mapMarker.getType() == MapElement.TYPE_LABELED || mapMarker.getType() == MapElement.TYPE_LABELED_BOTTOM) {
                    // Labeled types show the label in both text views of the layout.
                    if (mapMarker.getIconRes() != old.getLastIconRes()) {
                        View markerView = LayoutInflater.from(getActivity()).inflate(R.layout.info_icon, null);

                        ImageView markerImage = (ImageView) markerView.findViewById(R.id.marker_image);
                        ImageView markerStatus = (ImageView) markerView.findViewById(R.id.marker_status);

                        if (mapMarker.getFenceStatus() == 1) {
                            markerStatus.setVisibility(View.VISIBLE);
                        } else {
                            markerStatus.setVisibility(View.INVISIBLE);
                        }

                        markerImage.setImageResource(mapMarker.getIconRes());
                        ((TextView) markerView.findViewById(R.id.marker_text)).setText(mapMarker.getLabel());
                        ((TextView) markerView.findViewById(R.id.marker_text_no)).setText(mapMarker.getLabel());

                        Bitmap bitmap = captureViewBitmap(markerView);
                        marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
                        old.setLastIconRes(mapMarker.getLastIconRes());
                    }
                }

                if (mapMarker.getTitle() != null && !mapMarker.getTitle().isEmpty()) {
                    marker.setTitle(mapMarker.getTitle());
                }

                // The new element takes over the existing SDK marker, and markerToItem is pointed
                // at it so clicks reach the new element's listener.
                marker.setPosition(new LatLng(mapMarker.getPosition().getBd09Lat(), mapMarker.getPosition().getBd09Lon()));
                mapMarker.setOverlay(marker);
                markerToItem.put(marker, mapMarker);
            } else {
                MarkerOptions markerOptions = new MarkerOptions();
                // Markers sit at z-index 200, above polylines (100) and the location arrow (9).
                markerOptions.zIndex(200);
                markerOptions.position(new LatLng(mapMarker.getPosition().getBd09Lat(), mapMarker.getPosition().getBd09Lon()));

                // The rotated type builds the same view as TYPE_ICON and also applies the rotation
                // unless it is -1.
                if (mapMarker.getType() == MapElement.TYPE_ICON_ROTATED) {
                    View markerView = LayoutInflater.from(getActivity()).inflate(R.layout.info_icon, null);

                    TextView markerText = (TextView) markerView.findViewById(R.id.marker_text);
                    ImageView markerImage = (ImageView) markerView.findViewById(R.id.marker_image);
                    ImageView markerStatus = (ImageView) markerView.findViewById(R.id.marker_status);
                    markerText.setVisibility(View.INVISIBLE);
                    if (mapMarker.getFenceStatus() == 1) {
                        markerStatus.setVisibility(View.VISIBLE);
                    } else {
                        markerStatus.setVisibility(View.INVISIBLE);
                    }

                    Drawable markerIcon = context.getResources().getDrawable(mapMarker.getIconRes());
                    markerImage.setImageDrawable(markerIcon);

                    // The x offset is minus half the drawable's intrinsic width and the y offset
                    // is plus half the same width, e.g. a 48 px icon gives -24 and 24.
                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(captureViewBitmap(markerView)))
                            .xOffset(-markerIcon.getIntrinsicWidth() / 2)
                            .yOffset(markerIcon.getIntrinsicWidth() / 2);
                    if(mapMarker.getRotation() != -1) {
                        markerOptions.rotate(mapMarker.getRotation());
                    }
                } else if (mapMarker.getType() == MapElement.TYPE_ICON) {
                    View markerView = LayoutInflater.from(getActivity()).inflate(R.layout.info_icon, null);

                    TextView markerText = (TextView) markerView.findViewById(R.id.marker_text);
                    ImageView markerImage = (ImageView) markerView.findViewById(R.id.marker_image);
                    ImageView markerStatus = (ImageView) markerView.findViewById(R.id.marker_status);
                    markerText.setVisibility(View.INVISIBLE);
                    if (mapMarker.getFenceStatus() == 1) {
                        markerStatus.setVisibility(View.VISIBLE);
                    } else {
                        markerStatus.setVisibility(View.INVISIBLE);
                    }

                    Drawable markerIcon = context.getResources().getDrawable(mapMarker.getIconRes());
                    markerImage.setImageDrawable(markerIcon);

                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(captureViewBitmap(markerView)))
                            .xOffset(-markerIcon.getIntrinsicWidth() / 2)
                            .yOffset(markerIcon.getIntrinsicWidth() / 2);
                } else if (mapMarker.getType() == MapElement.TYPE_LABELED) {
                    View markerView = LayoutInflater.from(getActivity()).inflate(R.layout.info_icon, null);

                    TextView markerText = (TextView) markerView.findViewById(R.id.marker_text);
                    TextView markerTextNo = (TextView) markerView.findViewById(R.id.marker_text_no);
                    ImageView markerImage = (ImageView) markerView.findViewById(R.id.marker_image);
                    ImageView markerStatus = (ImageView) markerView.findViewById(R.id.marker_status);
                    if (mapMarker.getFenceStatus() == 1) {
                        markerStatus.setVisibility(View.VISIBLE);
                    } else {
                        markerStatus.setVisibility(View.INVISIBLE);
                    }

                    Drawable markerIcon = context.getResources().getDrawable(mapMarker.getIconRes());
                    markerImage.setImageDrawable(markerIcon);

                    markerText.setText(mapMarker.getLabel());
                    markerTextNo.setText(mapMarker.getLabel());

                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(captureViewBitmap(markerView)))
                            .xOffset(-markerIcon.getIntrinsicWidth() / 2)
                            .yOffset(markerIcon.getIntrinsicWidth() / 2);
                } else if (mapMarker.getType() == MapElement.TYPE_LABELED_BOTTOM) {
                    View markerView = LayoutInflater.from(getActivity()).inflate(R.layout.info_icon, null);

                    TextView markerText = (TextView) markerView.findViewById(R.id.marker_text);
                    TextView markerTextNo = (TextView) markerView.findViewById(R.id.marker_text_no);
                    ImageView markerImage = (ImageView) markerView.findViewById(R.id.marker_image);
                    ImageView markerStatus = (ImageView) markerView.findViewById(R.id.marker_status);

                    if (mapMarker.getFenceStatus() == 1) {
                        markerStatus.setVisibility(View.VISIBLE);
                    } else {
                        markerStatus.setVisibility(View.INVISIBLE);
                    }

                    Drawable markerIcon = context.getResources().getDrawable(mapMarker.getIconRes());
                    markerImage.setImageDrawable(markerIcon);

                    markerText.setText(mapMarker.getLabel());
                    markerTextNo.setText(mapMarker.getLabel());

                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(captureViewBitmap(markerView)))
                            .xOffset(-markerIcon.getIntrinsicWidth() / 2)
                            .yOffset(markerIcon.getIntrinsicWidth() / 2);
                }

                if (mapMarker.getTitle() != null && !mapMarker.getTitle().isEmpty()) {
                    markerOptions.title(mapMarker.getTitle());
                }

                // A type matching none of the branches above is added with no icon set.
                Marker newMarker = (Marker) baiduMap.addOverlay(markerOptions);

                markerToItem.put(newMarker, mapMarker);

                mapMarker.setOverlay(newMarker);
            }

            // Records the drawn icon so the next update with the same resource skips rebuilding
            // the bitmap.
            mapMarker.setLastIconRes(mapMarker.getIconRes());
            overlayById.put(mapMarker.getId(), mapMarker);

            // If this marker's window is showing, it is moved and retitled to follow the update.
            if (selectedMarker == mapMarker.getOverlay()) {
                showInfoWindow(mapMarker);
            }
        }
    }

    /**
     * Forward geocode results are ignored; only reverse results reach geocodeListener.
     */
    OnGetGeoCoderResultListener geocodeCallback = new OnGetGeoCoderResultListener() {
        @Override
        public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {
            if (geoCodeResult != null && geoCodeResult.error == SearchResult.ERRORNO.NO_ERROR) {
            }
        }

        @Override
        public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {
            // A null or failed result sends no message, so the listener is never called for that
            // request.
            if (reverseGeoCodeResult != null && reverseGeoCodeResult.error == SearchResult.ERRORNO.NO_ERROR) {

                StringBuilder sb = new StringBuilder();

                sb.append(reverseGeoCodeResult.getAddress());

                // Append up to two nearby points of interest with direction and distance
                if (reverseGeoCodeResult.getPoiList() != null && reverseGeoCodeResult.getPoiList().size() > 0) {
                    // At most the first two POIs are appended, each as name, direction and
                    // distance, with a comma before each one.
                    for (int i = 0; i < 2 && i < reverseGeoCodeResult.getPoiList().size(); i++) {
                        sb.append(",");
                        // Distances below 2000 are shown in metres; others are divided by 1000 and
                        // shown with a km suffix.
                        if (reverseGeoCodeResult.getPoiList().get(i).getDistance() < 2000) {
                            sb.append(reverseGeoCodeResult.getPoiList().get(i).getName() + reverseGeoCodeResult.getPoiList().get(i).getDirection() + reverseGeoCodeResult.getPoiList().get(i).getDistance() + "m");
                        } else {
                            sb.append(reverseGeoCodeResult.getPoiList().get(i).getName() + reverseGeoCodeResult.getPoiList().get(i).getDirection() + reverseGeoCodeResult.getPoiList().get(i).getDistance() / 1000 + "km");
                        }
                    }
                }

                // Hands the text to geocodeHandler so the listener runs on that handler's thread
                // rather than in the SDK callback.
                Message msg = new Message();
                msg.obj = sb.toString();

                geocodeHandler.sendMessage(msg);
            }
        }
    };

    @Override
    public void reverseGeocode(final GeoCoordinate position) {
        // Each call starts a thread with its own GeoCoder, and the result comes back through
        // geocodeCallback.
        new Thread(new Runnable() {
            public void run() {
                GeoCoder geoCoder = GeoCoder.newInstance();
                geoCoder.setOnGetGeoCodeResultListener(geocodeCallback);
                geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(new LatLng(position.getBd09Lat(), position.getBd09Lon())));
            }
        }).start();
    }

    private Handler geocodeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);

                if (geocodeListener != null) {
                    geocodeListener.onGeocode((String) msg.obj);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void showInfoWindow(MapMarker element) {
        // Works only for an element already added with addMarker, and only when its overlay's
        // class is exactly Marker.
        MapElement overlay = overlayById.get(element.getId());

        if (overlay != null && overlay.getOverlay() != null) {
            if (overlay.getOverlay().getClass() == Marker.class) {
                Marker marker = (Marker) overlay.getOverlay();
                if (infoWindow == null) {
                    View infoView;

                    // screenIndex 1 selects the layout that also has tracking, history and
                    // settings buttons, which are wired up below.
                    if(Application.screenIndex == 1) {
                        infoView = LayoutInflater.from(getActivity()).inflate(R.layout.info_title_many, null);
                    } else {
                        infoView = LayoutInflater.from(getActivity()).inflate(R.layout.info_title_one, null);
                    }

                    titleView = (TextView) infoView.findViewById(R.id.info_title);

                    titleView.setText(element.getTitle());

                    // Tapping the window body closes it.
                    infoView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            clearInfoWindow();
                        }
                    });

                    if(Application.screenIndex == 1) {
                        infoView.findViewById(R.id.trackingButton).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivity(new Intent(context, DeviceTracking.class));
                            }
                        });

                        infoView.findViewById(R.id.historyButton).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivity(new Intent(context, DeviceHistory.class));
                            }
                        });

                        infoView.findViewById(R.id.settingsButton).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivity(new Intent(context, Setting.class));
                            }
                        });
                    }

                    // The window is anchored at the marker's position with a vertical offset of
                    // -10 dp converted to pixels.
                    infoWindow = new InfoWindow(infoView, marker.getPosition(), -dpToPx(10));
                    baiduMap.showInfoWindow(infoWindow);
                } else {
                    // Reuses the existing window by hiding it, changing its title and position,
                    // and showing it again.
                    baiduMap.hideInfoWindow(infoWindow);

                    titleView.setText(element.getTitle());
                    infoWindow.setPosition(marker.getPosition());

                    baiduMap.showInfoWindow(infoWindow);
                }

                // Remembered so addMarker can refresh the window when this marker changes.
                selectedMarker = marker;
            }
        }
    }

    @Override
    public void zoomToPoints(List<GeoCoordinate> points) {

        // With fewer than two points there are no bounds to fit, so the call is ignored.
        if (baiduMap == null || points.size() < 2) {
            return;
        }

        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        for (int i = 0; i < points.size(); i++) {
            LatLng point = new LatLng(points.get(i).getBd09Lat(), points.get(i).getBd09Lon());
            builder.include(point);
        }

        LatLngBounds bounds = builder.build();
        MapStatusUpdate update = MapStatusUpdateFactory.newLatLngBounds(bounds);

        baiduMap.setMapStatus(update);

        // Pushes the resulting status to mapState and statusListener without waiting for the
        // change callback.
        MapStatus mapStatus = baiduMap.getMapStatus();
        onMapStatusChanged(mapStatus);
    }

    @Override
    public void setMapStatus(MapStatus2 mapStatus) {
        if (Application.debug) {
            Log.i("MapView", "BDMapView.setMapStatus:" + mapStatus.toString());
        }

        // Stored even while the map is null, so mapHandler can apply it after loading.
        mapState = mapStatus;

        if (baiduMap != null) {
            MapStatus.Builder builder = new MapStatus.Builder();

            if (mapStatus.getCenter() != null) {
                builder.target(new LatLng(mapStatus.getCenter().getBd09Lat(), mapStatus.getCenter().getBd09Lon()));
            }

            // A zoom of zero or less leaves the map's zoom unchanged. Otherwise the value is
            // clamped to the map's range, e.g. scale 20 becomes Baidu 21.74; if the maximum were
            // 21, it would be clamped to 21.
            if (mapStatus.getZoom() > 0) {
                float zoom = toBaiduZoom(mapStatus.getZoom());
                if(zoom > baiduMap.getMaxZoomLevel()) {
                    zoom = baiduMap.getMaxZoomLevel();
                } else if(zoom < baiduMap.getMinZoomLevel()) {
                    zoom = baiduMap.getMinZoomLevel();
                }
                // Writes the clamped zoom back into the caller's object in scale form, e.g. Baidu
                // 21 is stored as about 19.26.
                mapStatus.setZoom(toScaleZoom(zoom));
                builder.zoom(zoom);
            }

            baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
        }
    }

    @Override
    public void removeMarker(MapMarker element) {
        // An unknown id, or one with no drawn overlay, is ignored.
        MapElement overlay = overlayById.get(element.getId());

        if (overlay != null && overlay.getOverlay() != null) {
            Marker marker = (Marker) overlay.getOverlay();

            marker.remove();

            markerToItem.remove(marker);
            overlayById.remove(element.getId());
        }
    }

    @Override
    public void setZoomLevel(float value) {
        // Uses the same conversion and clamping as setMapStatus, and acts only when the result
        // differs from the current Baidu zoom.
        float zoom = toBaiduZoom(value);

        if(zoom > baiduMap.getMaxZoomLevel()) {
            zoom = baiduMap.getMaxZoomLevel();
        } else if(zoom < baiduMap.getMinZoomLevel()) {
            zoom = baiduMap.getMinZoomLevel();
        }

        if (zoom != baiduMap.getMapStatus().zoom) {
            baiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(zoom));
            mapState.setZoom(toScaleZoom(zoom));
            // Recomputes the bounds and center for the new zoom and notifies statusListener.
            onMapStatusChanged(baiduMap.getMapStatus());
        }
    }

    @Override
    public MapStatus2 getMapStatus() {
        if (baiduMap != null) {
            // Refreshes from the live map when any of the center, north-east or south-west fields
            // is missing; otherwise it returns the stored object.
            if (mapState == null || mapState.getCenter() == null || mapState.getNorthEast() == null || mapState.getSouthWest() == null) {
                MapStatus mapStatus = baiduMap.getMapStatus();
                onMapStatusChanged(mapStatus);
            }
        }

        return mapState;
    }

    @Override
    public float getMaxZoomLevel() {
        return baiduMap.getMaxZoomLevel();
    }

    @Override
    public float getMinZoomLevel() {
        return baiduMap.getMinZoomLevel();
    }

    @Override
    public void removePolyline(Polyline2 element) {
        // The registry entry is removed even if no overlay was ever drawn for it.
        MapElement overlay = overlayById.get(element.getId());
        if (overlay != null) {

            overlayById.remove(element.getId());

            if (overlay.getOverlay() != null) {
                Overlay routeOverlay = (Overlay) overlay.getOverlay();
                routeOverlay.remove();
            }
        }
    }

    @Override
    public void clearOverlays() {
        if (baiduMap != null) {
            // Clears everything drawn on the map, including the location arrow.
            baiduMap.clear();
        }

        // The compass marker went with the rest, so the next fix draws it again.
        locationMarker = null;
        overlayById.clear();
        markerToItem.clear();
    }

    @Override
    public void setCompassEnabled(boolean enabled) {
        // Ignored entirely before the map loads, so compassEnabled is not stored then and
        // mapHandler has nothing to replay.
        if (baiduMap != null) {
            compassEnabled = enabled;

            if (enabled) {
                // Shows the location layer with direction enabled and the default icon, and
                // listens to the orientation sensor at game rate.
                baiduMap.setMyLocationConfiguration(new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true, null));
                sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
            } else {
                // Turning the compass off removes the arrow and stops sensor updates.
                if (locationMarker != null) {
                    locationMarker.remove();
                    locationMarker = null;
                }

                sensorManager.unregisterListener(sensorListener);
            }
        }
    }

    @Override
    public void addPolyline(Polyline2 element) {
        if (baiduMap != null) {
            // Adding an id that is already drawn removes the old line first, so the call works as
            // a replace.
            MapElement existing = overlayById.get(element.getId());
            if (existing != null && existing.getOverlay() != null) {
                Overlay routeOverlay = (Overlay) existing.getOverlay();
                routeOverlay.remove();
            }

            List<LatLng> latLngs = new ArrayList<>();
            for (int j = 0; j < element.getPoints().size(); j++) {
                // Points are cast to GeoCoordinate and drawn with their Baidu coordinates.
                latLngs.add(new LatLng(((GeoCoordinate) element.getPoints().get(j)).getBd09Lat(), ((GeoCoordinate) element.getPoints().get(j)).getBd09Lon()));
            }

            PolylineOptions options;
            // Dotted lines use the shared arrow texture at width 15; solid lines use the element's
            // color and width. Both sit at z-index 100, below markers.
            if (element.isDotted()) {
                if (arrowIcon == null) {
                    arrowIcon = BitmapDescriptorFactory.fromAsset("map_bd_road_green_arrow.png");
                }

                options = new PolylineOptions().points(latLngs).dottedLine(true).customTexture(arrowIcon).width(15).zIndex(100);
            } else {
                options = new PolylineOptions().points(latLngs).color(element.getColor()).width(element.getWidth()).zIndex(100);
            }

            element.setOverlay(baiduMap.addOverlay(options));
        }

        // Registered even before the map loads, in which case it has no overlay, and
        // removePolyline still accepts it.
        overlayById.put(element.getId(), element);
    }

    @Override
    public void setMapMode(int mode, int subType) {
        // subType 2 selects satellite and any other value normal; mode is not used. The value is
        // kept for replay after loading.
        mapSubType = subType;
        if (baiduMap != null) {
            if (subType == 2) {
                baiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
            } else {
                baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops the poll if the map never appeared before the fragment was destroyed.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (arrowIcon != null) {
            arrowIcon.recycle();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Location updates and sensor updates stop while paused; onResume restarts them only if
        // they are still enabled.
        if (locationClient != null) {
            locationClient.stop();
        }

        if (compassEnabled) {
            sensorManager.unregisterListener(sensorListener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (locationClient != null && myLocationEnabled) {
            locationClient.start();
        }

        if (compassEnabled) {
            sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
        }
    }

    /**
     * The location client is built once on the first enable; later calls only start, stop or
     * toggle the map's location layer.
     */
    @Override
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        if (enabled) {
            if (locationClient == null) {
                try {
                    // Privacy consent is set before the client is built, as the location SDK
                    // requires.
                    LocationClient.setAgreePrivacy(true);
                    locationClient = new LocationClient(context);

                    locationClient.registerLocationListener(new BDLocationListener() {
                        @Override
                        public void onReceiveLocation(BDLocation location) {

                            // Exact (0, 0) fixes fail the outer check; the inner check also drops
                            // fixes within 1e-8 of zero on both axes.
                            if (location != null && (location.getLongitude() != 0 || location.getLatitude() != 0)) {
                                // Ignore fixes that are effectively at (0, 0)
                                if (location.getLongitude() < 0.00000001 && location.getLatitude() < 0.00000001 && location.getLongitude() > -0.00000001 && location.getLatitude() > -0.00000001) {
                                    return;
                                }

                                lastLocation = location;

                                if (locationListener != null) {
                                    // Listeners get the raw fix as a type 3 coordinate, matching
                                    // the coordinates built in onMapStatusChanged.
                                    GeoCoordinate locationCoord = new GeoCoordinate(3, location.getLatitude(), location.getLongitude());
                                    locationListener.onMyLocation(locationCoord);
                                }

                                if (baiduMap != null) {
                                    // Combines the new fix with the latest sensor heading, so the
                                    // direction survives between sensor events.
                                    MyLocationData locData = new MyLocationData.Builder()
                                            .accuracy(location.getRadius())
                                            .direction(heading).latitude(location.getLatitude())
                                            .longitude(location.getLongitude()).build();

                                    baiduMap.setMyLocationData(locData);

                                    // The arrow is created at the first fix after the compass is
                                    // turned on, then moved and turned on each later fix.
                                    if (compassEnabled) {
                                        if (locationMarker == null) {
                                            BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.mipmap.ic_navigation);
                                            MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()))
                                                    .icon(bitmap)
                                                    .zIndex(9)
                                                    .anchor(0.5f, 0.5f)
                                                    .draggable(true)
                                                    .flat(true)
                                                    .rotate(baiduMap.getMapStatus().rotate);

                                            locationMarker = (Marker) baiduMap.addOverlay(markerOptions);
                                        } else {
                                            locationMarker.setPosition(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
                                            locationMarker.setRotate(baiduMap.getMapStatus().rotate);
                                        }
                                    }
                                }
                            }
                        }
                    });

                    LocationClientOption option = new LocationClientOption();
                    // Requests GNSS, bd09ll coordinates and a fix every 10000 ms (10 s).
                    option.setFirstLocType(LocationClientOption.FirstLocType.SPEED_IN_FIRST_LOC);
                    option.setOpenGnss(true);
                    option.setCoorType("bd09ll");
                    option.setLocationNotify(true);
                    option.setScanSpan(10000);
                    locationClient.setLocOption(option);

                    locationClient.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // If the map is still null, mapHandler turns the layer on after loading by replaying
            // myLocationEnabled.
            if (baiduMap != null) {
                baiduMap.setMyLocationEnabled(true);
            }
        } else {
            if (locationClient != null) {
                locationClient.stop();
            }

            if (baiduMap != null) {
                baiduMap.setMyLocationEnabled(false);
            }
        }
    }

    /**
     * loadedListener is read only in mapHandler, so a listener set after the map has loaded is
     * never called.
     */
    @Override
    public void setOnFMapLoadedListener(OnMapLoadedListener listener) {
        loadedListener = listener;
    }

    /**
     * The remaining listener fields are read when their events fire, so setting one to null stops
     * delivery from then on.
     */
    @Override
    public void setOnFMapStatusChangedListener(OnMapStatusChangedListener listener) {
        statusListener = listener;
    }

    @Override
    public void setOnFMyLocationListener(OnMyLocationListener listener) {
        locationListener = listener;
    }

    @Override
    public void setOnGeocodeListener(OnGeocodeListener listener) {
        geocodeListener = listener;
    }

    @Override
    public void setOnPopClickListener(OnPopClickListener listener) {
        popClickListener = listener;
    }
}
