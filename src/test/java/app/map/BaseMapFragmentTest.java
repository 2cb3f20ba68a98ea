/*
 * Checks the static map mode that configure sets: which provider fragment createMapFragment
 * builds, how toCoordinate reads its input, and that a marker added through the common interface
 * lands on the provider's own map.
 */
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
public class BaseMapFragmentTest {
    /**
     * The mode is static and outlives a test, so each test leaves it at (1, 1) for the next.
     */
    @After
    public void defaultMode() {
        BaseMapFragment.configure(1, 1);
    }

    /** The modes Login and the map-type dialogs configure, their provider and coordinate system. */
    @Test
    public void mapModePicksProviderAndCoordinates() {
        BaseMapFragment.configure(1, 1);
        assertTrue(BaseMapFragment.createMapFragment() instanceof BaiduMapFragment);
        // The delta is 0: in mode 1 the input is kept unchanged as BD-09, in mode 2 below as
        // GCJ-02, and in mode 5 as WGS-84.
        assertEquals(39.9, BaseMapFragment.toCoordinate(39.9, 116.4).getBd09Lat(), 0);

        BaseMapFragment.configure(2, 1);
        assertTrue(BaseMapFragment.createMapFragment() instanceof GoogleMapFragment);
        assertEquals("google", BaseMapFragment.getMapTypeName().toLowerCase());
        assertEquals(39.9, BaseMapFragment.toCoordinate(39.9, 116.4).getGcj02Lat(), 0);

        for (int mode = 3; mode <= 4; mode++) {
            BaseMapFragment.configure(mode, 1);
            assertTrue(BaseMapFragment.createMapFragment() instanceof AmapMapFragment);
        }
        BaseMapFragment.configure(5, 2);
        BaseMapFragment tianditu = BaseMapFragment.createMapFragment();
        assertTrue(tianditu instanceof AmapMapFragment);
        // Mode 5 reuses the Amap fragment, but the fragment still reports 5 as its map type.
        assertEquals(5, tianditu.getMapType());
        assertEquals(39.9, BaseMapFragment.toCoordinate(39.9, 116.4).getWgs84Lat(), 0);
    }

    @Test
    public void markerReachesProviderMap() {
        BaseMapFragment.configure(3, 1);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        // The fragment is placed by replace into the container with id 1, so that view must
        // already be in the activity.
        container.setId(1);
        activity.setContentView(container);
        BaseMapFragment map = BaseMapFragment.createMapFragment();
        activity.getFragmentManager().beginTransaction().replace(1, map).commit();
        // Runs the commit now, so the fragment and its map exist before addMarker is called.
        activity.getFragmentManager().executePendingTransactions();

        MapMarker marker = new MapMarker();
        marker.setId("7");
        marker.setType(MapElement.TYPE_ICON);
        marker.setIcon(R.drawable.start_marker);
        marker.setTitle("Car");
        marker.setPosition(BaseMapFragment.toCoordinate(39.9, 116.4));
        map.addMarker(marker);
        // The same marker, with id "7", is added twice at different positions; the map must end
        // with one marker at 39.95, not two.
        marker.setPosition(BaseMapFragment.toCoordinate(39.95, 116.4));
        map.addMarker(marker);

        // The Amap fragment hosts the SDK's MapFragment in R.id.amap_container, and the markers
        // are read back from there.
        MapFragment sdkFragment = (MapFragment) activity.getFragmentManager().findFragmentById(R.id.amap_container);
        List<Marker> onMap = sdkFragment.getMap().getMapScreenMarkers();
        assertEquals(1, onMap.size());
        assertEquals("Car", onMap.get(0).getTitle());
        assertEquals(39.95, onMap.get(0).getPosition().latitude, 1e-9);
    }
}
