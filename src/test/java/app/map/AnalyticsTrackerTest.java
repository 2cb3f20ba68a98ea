package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.FrameLayout;

import com.amap.api.maps.MapFragment;
import com.amap.api.maps.model.Marker;
import com.fw.gps.xinmai.yichen.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTrackerTest {
    @After
    public void defaultMode() {
        AnalyticsTracker.configure(1, 1);
    }

    /** The modes Login and the map-type dialogs configure, their provider and coordinate system. */
    @Test
    public void mapModePicksProviderAndCoordinates() {
        AnalyticsTracker.configure(1, 1);
        assertTrue(AnalyticsTracker.createMapFragment() instanceof BaiduMapFragment);
        assertEquals(39.9, AnalyticsTracker.toCoordinate(39.9, 116.4).getBd09Lat(), 0);

        AnalyticsTracker.configure(2, 1);
        assertTrue(AnalyticsTracker.createMapFragment() instanceof GoogleMapFragment);
        assertEquals("google", AnalyticsTracker.getMapTypeName().toLowerCase());
        assertEquals(39.9, AnalyticsTracker.toCoordinate(39.9, 116.4).getGcj02Lat(), 0);

        for (int mode = 3; mode <= 4; mode++) {
            AnalyticsTracker.configure(mode, 1);
            assertTrue(AnalyticsTracker.createMapFragment() instanceof AmapMapView);
        }
        AnalyticsTracker.configure(5, 2);
        AnalyticsTracker tianditu = AnalyticsTracker.createMapFragment();
        assertTrue(tianditu instanceof AmapMapView);
        assertEquals(5, tianditu.getMapType());
        assertEquals(39.9, AnalyticsTracker.toCoordinate(39.9, 116.4).getWgs84Lat(), 0);
    }

    @Test
    public void markerReachesProviderMap() {
        AnalyticsTracker.configure(3, 1);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        container.setId(1);
        activity.setContentView(container);
        AnalyticsTracker map = AnalyticsTracker.createMapFragment();
        activity.getFragmentManager().beginTransaction().replace(1, map).commit();
        activity.getFragmentManager().executePendingTransactions();

        MapMarker marker = new MapMarker();
        marker.setId("7");
        marker.setType(MapConstants.TYPE_ICON);
        marker.setIcon(R.drawable.start_marker);
        marker.setTitle("Car");
        marker.setPosition(AnalyticsTracker.toCoordinate(39.9, 116.4));
        map.addMarker(marker);
        marker.setPosition(AnalyticsTracker.toCoordinate(39.95, 116.4));
        map.addMarker(marker);

        MapFragment sdkFragment = (MapFragment) activity.getFragmentManager().findFragmentById(R.id.amap_container);
        List<Marker> onMap = sdkFragment.getMap().getMapScreenMarkers();
        assertEquals(1, onMap.size());
        assertEquals("Car", onMap.get(0).getTitle());
        assertEquals(39.95, onMap.get(0).getPosition().latitude, 1e-9);
    }
}
