package com.fw.gps.xinmai.yichen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Polyline;
import com.fw.gps.util.SettingsStore;
import com.fw.gps.util.StandInRule;
import com.fw.gps.xinmai.yichen.R;
import com.google.gson.JsonObject;

import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.map.BaseMapFragment;

@RunWith(RobolectricTestRunner.class)
public class DeviceZoneTest {
	@Rule
	public StandInRule standIn = new StandInRule();

	/**
	 * The fence test changes the map setting, which is global, so it is reset after each test.
	 */
	@After
	public void defaultMode() {
		BaseMapFragment.configure(1, 1);
	}

	private DeviceZone open() throws Exception {
		// setup() runs create, start and resume; the wait then lets the screen load the selected
		// device's fence from the server.
		DeviceZone zone = Robolectric.buildActivity(DeviceZone.class).setup().get();
		standIn.awaitReplies();
		return zone;
	}

	/** A device without a fence: the fence is centred on its position, saved and drawn, loaded again, removed. */
	@Test
	public void fenceAroundTheDeviceIsSavedLoadedAndRemoved() throws Exception {
		// The circle is read below as an AMap Polyline, so the screen is opened on that map.
		BaseMapFragment.configure(3, 1);
		SettingsStore.getInstance(RuntimeEnvironment.getApplication()).setSelectedDevice(102);
		DeviceZone zone = open();
		EditText radius = (EditText) zone.findViewById(R.id.txtRadius);
		radius.setText("50");
		// A 50 m radius is turned down before anything is sent, with the radius_error_100 toast.
		zone.findViewById(R.id.btnSave).performClick();
		assertEquals(zone.getString(R.string.radius_error_100), ShadowToast.getTextOfLatestToast());

		radius.setText("300");
		zone.findViewById(R.id.btnSave).performClick();
		standIn.awaitReplies();
		JsonObject fence = standIn.state().device("102").getAsJsonObject("fence");
		// With no fence yet, the new fence is centred on device 102's position, about 22.55,
		// 114.06.
		assertEquals(22.55, Double.parseDouble(fence.get("lat").getAsString()), 1e-4);
		assertEquals(114.06, Double.parseDouble(fence.get("lng").getAsString()), 1e-4);
		assertEquals("300", fence.get("radius").getAsString());
		List<LatLng> circle = ((Polyline) MapScreens.lines(zone).get(0)).getPoints();
		// Points 0 and 18 lie at opposite ends north to south: a 300 m radius spans 600 m, and at
		// about 111320 m per degree of latitude that is 600/111320 ≈ 0.00539°.
		assertEquals(600 / 111320.0, circle.get(0).latitude - circle.get(18).latitude, 1e-9);

		// A fresh screen reads the saved fence from the server, so its radius field shows 300.
		zone = open();
		assertEquals("300", ((EditText) zone.findViewById(R.id.txtRadius)).getText().toString());
		zone.findViewById(R.id.btnDelete).performClick();
		standIn.awaitReplies();
		assertNull(standIn.state().device("102").get("fence"));
		assertEquals(zone.getString(R.string.deleteSuccess), ShadowToast.getTextOfLatestToast());
	}

	// The fence screen opens from the device settings' "Electronic" item
	@Test
	public void fenceOpensFromDeviceSettings() throws Exception {
		standIn.logIn(standIn.userName, standIn.userPass);
		Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
		standIn.awaitReplies();
		// Clicks the first row whose text contains the Electronic label.
		shadowOf((ListView) setting.findViewById(R.id.setting_list)).clickFirstItemContainingText(setting.getString(R.string.Electronic));
		assertEquals(DeviceZone.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
	}
}
