package com.fw.gps.xinmai.yichen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.util.SettingsStore;
import com.fw.gps.util.StandInRule;
import com.fw.gps.xinmai.yichen.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Polyline;
import com.google.gson.JsonObject;

import java.util.Locale;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import app.map.BaseMapFragment;
import app.map.GeoCoordinate;

@RunWith(RobolectricTestRunner.class)
public class DeviceTrackingTest {
	@Rule
	public StandInRule standIn = new StandInRule();
	/**
	 * MapScreens keeps every screen it opens so that close() can shut them all after each test.
	 */
	private final MapScreens screens = new MapScreens();

	/**
	 * The map setting, the stub.location property and the default locale are global to the JVM,
	 * and several tests change them, so each is put back here; otherwise a later test would open
	 * its screen with the wrong map, a fake position or a Chinese locale.
	 */
	@After
	public void close() {
		screens.closeAll();
		BaseMapFragment.configure(1, 1);
		System.clearProperty("stub.location");
		Locale.setDefault(Locale.US);
	}

	/** Logs in as the seeded user (Car selected) and opens the tracking screen, in Google's map when Play services are there. */
	private DeviceTracking open(boolean google) throws Exception {
		// Play services go in before login and before the screen opens, so the screen finds them
		// from its first start.
		if (google) {
			MapScreens.installPlayServices();
		}
		standIn.logIn(standIn.userName, standIn.userPass);
		DeviceTracking screen = screens.open(DeviceTracking.class, null);
		standIn.awaitReplies();
		return screen;
	}


	/**
	 * Throws ClassCastException if the id is not a TextView; the text is turned into a String so
	 * assertions compare content, not spans.
	 */
	private static String text(DeviceTracking screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}


	// The device's marker with its state, the line to me, the distance and the fence alarm;
	// the next 5-s refresh moves it and draws its track
	@Test
	public void trackingShowsStateLinkLineDistanceAndTrack() throws Exception {
		// The phone's own position; the device is 0.01° further east at the same latitude (its
		// navigation point below is 22.5431, 114.0579), and 0.01° of longitude at 22.54° N is
		// about 1.03 km, in line with the 1026m shown.
		System.setProperty("stub.location", "22.5431,114.0479");
		MapScreens.allowLocation();
		DeviceTracking screen = open(true);
		// The marker title joins several lines built from the device data and the app's string
		// resources: name and state, ACC, time of the fix, speed and height.
		assertEquals("Car 北斗 " + screen.getString(R.string.always_online) + "\nACC on\n2024-05-01 10:20:00\n"
				+ screen.getString(R.string.speed) + ":36.5Km/h  \n" + screen.getString(R.string.height) + "12 "
				+ screen.getString(R.string.meter), MapScreens.title(screen, "Car"));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_res_no_34).getVisibility());
		assertEquals(screen.getString(R.string.now_distance) + " 1026m", text(screen, R.id.txtDistance));
		// Before any refresh the only line is the one drawn from the phone to the device.
		assertEquals(1, MapScreens.lines(screen).size());

		// This moves the device on the server only; the screen learns of it at its next periodic
		// refresh, hence the polling below.
		standIn.state().device("101").addProperty("lat", "22.54400");
		// Exact equality holds because the expected value runs through the same GeoCoordinate
		// conversion as the marker's position on Google's map.
		MapScreens.until(() -> MapScreens.position(screen, "Car")[0] == new GeoCoordinate(1, 22.544, 114.0579).getGcj02Lat());
		// The new line is the device's track, drawn once it has moved.
		assertEquals(2, MapScreens.lines(screen).size());
	}

	// The address line is the map geocoder's in other locales, the server's in a Chinese one
	@Test
	public void addressLineFromMapGeocoderOrServer() throws Exception {
		standIn.logIn(standIn.userName, standIn.userPass);
		// No Play services are installed here, so the map chosen by configure supplies the
		// geocoder for the address line.
		BaseMapFragment.configure(1, 1);
		DeviceTracking screen = screens.open(DeviceTracking.class, null);
		standIn.awaitReplies();
		// The geocoder's answer arrives after the server replies, so the test polls rather than
		// asserting at once.
		MapScreens.until(() -> text(screen, R.id.txtTips).equals("Car:22.54604N 114.06956E"));

		// Only screens opened after this see the Chinese locale; the first screen is not checked
		// again.
		Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
		DeviceTracking chinese = screens.open(DeviceTracking.class, null);
		standIn.awaitReplies();
		// In a Chinese locale the line carries the server's coordinates text as is, in a format
		// unlike the geocoder's.
		assertEquals("Car:N 22.54310, E 114.05790", text(chinese, R.id.txtTips));
	}

	// Centre on me or on the device, and hand the device's position to a navigation app:
	// in WGS84, or in BD09 on Google's map in a zh-HK locale
	@Test
	public void centreOnMeOrTheDeviceAndNavigate() throws Exception {
		// A phone position well away from the device, so centring on one or the other moves the
		// camera.
		System.setProperty("stub.location", "22.6,114.2");
		MapScreens.allowLocation();
		DeviceTracking screen = open(true);
		GoogleMap map = MapScreens.google(screen);
		// Follow centres the camera on the phone, in the map's frame as getGcj02Lat gives it.
		screen.findViewById(R.id.btnFollow).performClick();
		assertEquals(new GeoCoordinate(1, 22.6, 114.2).getGcj02Lat(), map.getCameraPosition().target.latitude, 1e-9);
		screen.findViewById(R.id.btnMaps).performClick();
		// Reading the camera target back through GeoCoordinate(2, ...) yields WGS84, which must
		// equal the device's own latitude 22.5431.
		GeoCoordinate car = new GeoCoordinate(2, map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude);
		assertEquals(22.5431, car.getWgs84Lat(), 1e-6);
		assertEquals(16, map.getCameraPosition().zoom, 0);

		screen.findViewById(R.id.btnNav).performClick();
		// In the default US locale the navigation intent carries a geo: URI in WGS84.
		assertEquals("geo:" + car.getWgs84Lat() + "," + car.getWgs84Lon(), shadowOf(screen).getNextStartedActivity().getDataString());
		// The locale is changed on the already open screen, and the next click's intent switches
		// to BD09, so it is read at click time.
		Locale.setDefault(new Locale("zh", "HK"));
		screen.findViewById(R.id.btnNav).performClick();
		assertEquals("geo:" + car.getBd09Lat() + "," + car.getBd09Lon(), shadowOf(screen).getNextStartedActivity().getDataString());
	}

	// Google's map and Baidu's show the device at one place: one distance, one navigation point
	@Test
	public void twoMapsShowTheDeviceAtOnePlace() throws Exception {
		System.setProperty("stub.location", "22.5431,114.0479");
		MapScreens.allowLocation();
		// The second screen is opened after configure to get the other map, with the same phone
		// position and device.
		assertCarDistanceAndNavigation(open(true));
		BaseMapFragment.configure(1, 1);
		DeviceTracking baidu = screens.open(DeviceTracking.class, null);
		standIn.awaitReplies();
		assertCarDistanceAndNavigation(baidu);
	}

	/**
	 * Checks the values that must not depend on the map: the distance text and the geo: point,
	 * parsed from the URI's scheme-specific part as lat,lon and compared within 1e-6.
	 */
	private static void assertCarDistanceAndNavigation(DeviceTracking screen) {
		assertEquals(screen.getString(R.string.now_distance) + " 1026m", text(screen, R.id.txtDistance));
		screen.findViewById(R.id.btnNav).performClick();
		String[] geo = shadowOf(screen).getNextStartedActivity().getData().getSchemeSpecificPart().split(",");
		assertEquals(22.5431, Double.parseDouble(geo[0]), 1e-6);
		assertEquals(114.0579, Double.parseDouble(geo[1]), 1e-6);
	}

	// Back on the screen after picking another device in the list, the track is that device's alone
	@Test
	public void deviceSelectedElsewhereStartsItsOwnTrack() throws Exception {
		// No phone position is faked here, and the wait below is for a single line: the Car's
		// track after its move.
		DeviceTracking screen = open(true);
		standIn.state().device("101").addProperty("lat", "22.54400");
		MapScreens.until(() -> MapScreens.lines(screen).size() == 1);
		// Pausing stands in for leaving the screen; the selection then changes through DeviceList
		// as a user would.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(screen);
		DeviceList list = Robolectric.buildActivity(DeviceList.class).setup().get();
		standIn.awaitReplies();
		// Position and id 2 pick the row of device 103, shown as Van; the row's view is not
		// needed, hence null.
		list.<ListView>findViewById(R.id.lvDeviceList).performItemClick(null, 2, 2);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(screen);
		MapScreens.until(() -> MapScreens.title(screen, "Van") != null);
		standIn.state().device("103").addProperty("lat", "22.53500");
		// Waits for Van's move; only then does its track have two points.
		MapScreens.until(() -> MapScreens.position(screen, "Van")[0] == new GeoCoordinate(1, 22.535, 114.03).getGcj02Lat());
		Polyline track = (Polyline) MapScreens.lines(screen).get(0);
		assertEquals(2, track.getPoints().size());
		// The track starts at Van's earlier latitude 22.52, so none of the Car's track is carried
		// over.
		assertEquals(new GeoCoordinate(1, 22.52, 114.03).getGcj02Lat(), track.getPoints().get(0).latitude, 1e-9);
	}

	// Street view opens from Google's map only
	@Test
	public void streetViewOpensFromGoogleMapOnly() throws Exception {
		DeviceTracking screen = open(true);
		screen.findViewById(R.id.btnStreetView).performClick();
		assertEquals(PanoViewG.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		BaseMapFragment.configure(4, 1);
		screen = screens.open(DeviceTracking.class, null);
		// Drops intents started while the new screen opened, so the null below reflects the click
		// alone.
		shadowOf(screen).clearNextStartedActivities();
		screen.findViewById(R.id.btnStreetView).performClick();
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	// The lock button sends the pass-through command; an offline device refuses it
	@Test
	public void lockButtonSendsPassThroughCommand() throws Exception {
		DeviceTracking screen = open(false);
		screen.findViewById(R.id.btnLock).performClick();
		standIn.awaitReplies();
		assertEquals(screen.getString(R.string.send_cmd_succ), ShadowToast.getTextOfLatestToast());
		JsonObject command = standIn.state().commands.get(0);
		assertEquals("101 TOUCHUAN DMSC#", command.get("deviceId").getAsString() + " " + command.get("type").getAsString() + " " + command.get("param").getAsString());

		standIn.state().device("101").addProperty("status", "0");
		screen.findViewById(R.id.btnLock).performClick();
		standIn.awaitReplies();
		assertEquals(screen.getString(R.string.open_err), ShadowToast.getTextOfLatestToast());
	}

	// The voice button opens the voice messages, or the two-way chat for a 488/487 device
	@Test
	public void voiceButtonOpensTheScreenForTheModel() throws Exception {
		DeviceTracking screen = open(false);
		screen.findViewById(R.id.btnVoice).performClick();
		assertEquals(Audio.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// Logging in with the device's serial selects a device of the model that gets VoiceComm.
		standIn.logIn(standIn.deviceSn, standIn.devicePass);
		screen = screens.open(DeviceTracking.class, null);
		screen.findViewById(R.id.btnVoice).performClick();
		assertEquals(VoiceComm.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	// Once the user has allowed location, GPS off brings the prompt to open the location settings
	@Test
	public void gpsOffPromptOnceLocationIsAllowed() throws Exception {
		// Set before the screen opens, so it sees GPS off from its start.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		DeviceTracking screen = open(false);
		// The screen asks for location permission when it opens; the test grants exactly what was
		// asked.
		String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
		// Robolectric does not deliver the result on its own, so it is passed by hand; the two
		// GRANTED values assume two permissions were asked.
		screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, asked,
				new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

		// The prompt is checked on a screen opened after the grant, the case the test is about.
		screen = screens.open(DeviceTracking.class, null);
		AlertDialog prompt = MapScreens.dialog(screen.getString(R.string.gps_cfg_inf));
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work the button click posted to the main looper before the started intent is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
	}

	private SettingsStore store() {
		return SettingsStore.getInstance(RuntimeEnvironment.getApplication());
	}
}
