package com.fw.gps.xinmai.yichen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Polyline;
import com.fw.gps.util.ColorUtil;

import com.google.gson.JsonObject;
import com.fw.gps.util.SettingsStore;
import com.fw.gps.util.StandInRule;
import com.fw.gps.xinmai.yichen.R;
import com.google.android.gms.maps.GoogleMap;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.map.BaseMapFragment;
import app.map.GeoCoordinate;

@RunWith(RobolectricTestRunner.class)
public class MonitoringTest {
	/**
	 * Supplies the seeded accounts, the mutable server state and awaitReplies. The tests call
	 * awaitReplies after every action that sends a request.
	 */
	@Rule
	public StandInRule standIn = new StandInRule();
	/**
	 * Keeps every screen opened through it so close can shut them all, since a test may hold
	 * several at once.
	 */
	private final MapScreens screens = new MapScreens();

	@After
	public void close() {
		screens.closeAll();
		// These are static, process-wide settings. Leaving them changed would carry a different
		// map, a fixed position or a Chinese locale into the next test.
		BaseMapFragment.configure(1, 1);
		System.clearProperty("stub.location");
		Locale.setDefault(Locale.US);
	}

	/** Logs in as the seeded user (no Play services: Amap with Google tiles) and opens the live map. */
	private Monitoring open() throws Exception {
		// Login has to come first because the screen asks for the logged-in user's devices as it
		// opens. awaitReplies then waits for that list, so the markers exist when open returns.
		standIn.logIn(standIn.userName, standIn.userPass);
		Monitoring screen = screens.open(Monitoring.class, null);
		standIn.awaitReplies();
		return screen;
	}


	// A marker per device titled with its distance from here, the alarm bar for the device
	// outside its fence, and a new position after the next 5-s refresh
	@Test
	public void liveMapShowsEveryDeviceWithDistanceAndRefreshes() throws Exception {
		// The stub.location property holds the phone's position as "lat,lng", and allowLocation
		// grants the location permission the distances rely on.
		System.setProperty("stub.location", "22.5431,114.0579");
		MapScreens.allowLocation();
		Monitoring screen = open();
		assertEquals(8, MapScreens.markers(screen).size());
		// Car's title carries the here string instead of a distance. Farther devices get metres
		// (796m) or whole kilometres (6km).
		assertEquals("Car[" + screen.getString(R.string.here) + "]", MapScreens.title(screen, "Car"));
		assertEquals("Scooter[796m]", MapScreens.title(screen, "Scooter"));
		assertEquals("Tag[6km]", MapScreens.title(screen, "Tag"));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.alarm_bar).getVisibility());

		standIn.state().device("103").addProperty("lat", "22.53000");
		MapScreens.until(() -> MapScreens.position(screen, "Van")[0] == new GeoCoordinate(1, 22.53, 114.03).getGcj02Lat());
	}

	// Refresh now, zoom out to the limit and back, satellite layer off; state 2002 empties the map
	@Test
	public void refreshZoomAndSatelliteLayer() throws Exception {
		MapScreens.installPlayServices();
		Monitoring screen = open();
		GoogleMap map = MapScreens.google(screen);
		// With Play services installed the map opens in hybrid, satellite with labels. The live
		// checkbox switches it to the plain map.
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
		screen.findViewById(R.id.live_checkbox).performClick();
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());

		// Here the button under id zoom_in steps the camera out. The loop stops once the button
		// disables, and the cap of 25 presses keeps it from spinning if it never does.
		View zoomOut = screen.findViewById(R.id.zoom_in);
		for (int i = 0; i < 25 && zoomOut.isEnabled(); i++) {
			zoomOut.performClick();
		}
		// The button disables exactly at the map's minimum zoom. One press of zoom_out then raises
		// the zoom by one level and enables the button again.
		assertFalse(zoomOut.isEnabled());
		assertEquals(map.getMinZoomLevel(), map.getCameraPosition().zoom, 0);
		screen.findViewById(R.id.zoom_out).performClick();
		assertTrue(zoomOut.isEnabled());
		assertEquals(map.getMinZoomLevel() + 1, map.getCameraPosition().zoom, 0);

		standIn.state().device("103").addProperty("lat", "22.53000");
		// The refresh button fetches at once, so the new latitude shows after awaitReplies without
		// waiting for the timer.
		screen.findViewById(R.id.home_refresh).performClick();
		standIn.awaitReplies();
		assertEquals(new GeoCoordinate(1, 22.53, 114.03).getGcj02Lat(), MapScreens.position(screen, "Van")[0], 1e-9);

		// Setting owner to "0" on every device leaves the logged-in user with none. The refresh
		// must then clear the markers already drawn rather than keep them.
		for (JsonObject device : standIn.state().devices) {
			device.addProperty("owner", "0");
		}
		screen.findViewById(R.id.home_refresh).performClick();
		standIn.awaitReplies();
		assertTrue(MapScreens.markers(screen).isEmpty());
	}

	// On Amap's and Google's maps the zoom-in button reaches the map's maximum; on
	// Google's the device the step button selects shows its info window
	@Test
	public void zoomInReachesTheMaximumAndTheSelectedDeviceShowsItsWindow() throws Exception {
		// This screen opens before Play services are installed, so it uses Amap while the second
		// one uses Google's map. Both stay open until close.
		Monitoring amap = open();
		MapScreens.installPlayServices();
		Monitoring google = open();
		for (Monitoring screen : Arrays.asList(amap, google)) {
			// Here the zoom_out id is the button that zooms in. Pressing it until it disables must
			// stop at each map's own maximum.
			View zoomIn = screen.findViewById(R.id.zoom_out);
			for (int i = 0; i < 25 && zoomIn.isEnabled(); i++) {
				zoomIn.performClick();
			}
			assertFalse(zoomIn.isEnabled());
		}
		assertEquals(MapScreens.amap(amap).getMaxZoomLevel(), MapScreens.amap(amap).getCameraPosition().zoom, 0);
		GoogleMap map = MapScreens.google(google);
		assertEquals(map.getMaxZoomLevel(), map.getCameraPosition().zoom, 0);

		// The step button selects the next device. The name field in Google's info window must
		// then equal the name SettingsStore now holds as selected.
		google.findViewById(R.id.list_track).performClick();
		assertEquals(store().getSelectedDeviceName(), ((TextView) map.getInfoWindow().findViewById(R.id.tvName)).getText().toString());
	}

	// The mode button goes all devices → my position → the selected device → all; the step
	// button selects the next device and centres on it
	@Test
	public void viewModesFollowMeOrTheSelectedDeviceAndStepThroughDevices() throws Exception {
		// The stub position and this coordinate are the same point, read back in GCJ-02 to match
		// the Amap camera.
		GeoCoordinate me = new GeoCoordinate(1, 22.6, 114.2);
		System.setProperty("stub.location", "22.6,114.2");
		MapScreens.allowLocation();
		Monitoring screen = open();
		AMap map = MapScreens.amap(screen);
		View mode = screen.findViewById(R.id.my_map_mode);
		// The first press follows the phone's position at zoom 16.
		mode.performClick();
		assertCamera(map, me.getGcj02Lat(), me.getGcj02Lon(), 16);
		map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(23, 115))); // dragged away, it comes back to me
		// until keeps polling, which gives the follow mode time to pull the camera back.
		MapScreens.until(() -> Math.abs(map.getCameraPosition().target.latitude - me.getGcj02Lat()) < 1e-6);
		// The second press centres on the selected device, Car at this point, at the same zoom.
		mode.performClick();
		double[] car = MapScreens.position(screen, "Car");
		assertCamera(map, car[0], car[1], 16);
		// The third press fits everything, so the zoom drops below 16. The visible box must reach
		// past Recorder to the south-west and past the phone to the north-east, so the phone's own
		// position counts in the fit as well as the devices.
		mode.performClick();
		assertTrue(map.getCameraPosition().zoom < 16);
		LatLngBounds shown = map.getProjection().getVisibleRegion().latLngBounds;
		double[] recorder = MapScreens.position(screen, "Recorder");
		assertTrue(shown.southwest.latitude < recorder[0] && shown.southwest.longitude < recorder[1]);
		assertTrue(shown.northeast.latitude > me.getGcj02Lat() && shown.northeast.longitude > me.getGcj02Lon());

		// Each step selects the next device in turn, 102 (Scooter) and then Van, and centres on it
		// at zoom 16.
		screen.findViewById(R.id.list_track).performClick();
		assertEquals(102, store().getSelectedDevice());
		double[] scooter = MapScreens.position(screen, "Scooter");
		assertCamera(map, scooter[0], scooter[1], 16);
		screen.findViewById(R.id.list_track).performClick();
		assertEquals("Van", store().getSelectedDeviceName());

		// On Baidu's map too the second press centres on the selected device
		BaseMapFragment.configure(1, 1);
		// The fresh screen starts from the selection stored above, Van, so two presses of the mode
		// button centre on it.
		Monitoring baidu = screens.open(Monitoring.class, null);
		standIn.awaitReplies();
		baidu.findViewById(R.id.my_map_mode).performClick();
		baidu.findViewById(R.id.my_map_mode).performClick();
		// Idling lets the posted map-status change land before its bound is read. The box's
		// midpoint is a derived centre in BD-09, so it is compared to 1e-4 only.
		shadowOf(Looper.getMainLooper()).idle();
		com.baidu.mapapi.model.LatLngBounds box = MapScreens.baidu(baidu).getMapStatus().bound;
		assertEquals(new GeoCoordinate(1, 22.52, 114.03).getBd09Lat(), (box.northeast.latitude + box.southwest.latitude) / 2, 1e-4);
	}

	/**
	 * Compares the Amap camera target to 1e-6 degrees and the zoom exactly.
	 */
	private static void assertCamera(AMap map, double lat, double lng, float zoom) {
		assertEquals(lat, map.getCameraPosition().target.latitude, 1e-6);
		assertEquals(lng, map.getCameraPosition().target.longitude, 1e-6);
		assertEquals(zoom, map.getCameraPosition().zoom, 0);
	}

	// A tapped device becomes the selected one with its info window and, in a Chinese
	// locale, the address the server gives; the window's buttons open tracking, history, settings
	@Test
	public void tappedDeviceIsSelectedWithInfoWindowAndServerAddress() throws Exception {
		// The locale is set before the screen is built so the screen built under it takes the
		// server-address path. close puts it back to US.
		Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
		Monitoring screen = open();
		View window = MapScreens.tap(screen, "Van");
		// The tap sends the address request, and awaitReplies lets the answer reach the location
		// bar before it is read.
		standIn.awaitReplies();
		assertEquals(103, store().getSelectedDevice());
		// The tap stores both the device id and its model number in SettingsStore.
		assertEquals(109, store().getSelectedDeviceModel());
		assertEquals("Van", ((TextView) window.findViewById(R.id.amap_title)).getText().toString());
		assertEquals("Van:N 22.52000, E 114.03000", ((TextView) screen.findViewById(R.id.location)).getText().toString());

		// Each button starts one activity, and nextScreen consumes one started intent per call, so
		// presses and checks must alternate in this order.
		window.findViewById(R.id.btn_pop_tracking).performClick();
		assertEquals(DeviceTracking.class.getName(), nextScreen());
		window.findViewById(R.id.btn_pop_history).performClick();
		assertEquals(DeviceHistory.class.getName(), nextScreen());
		window.findViewById(R.id.btn_pop_settings).performClick();
		assertEquals(Setting.class.getName(), nextScreen());
	}

	private String nextScreen() {
		// Takes the oldest unread activity intent the application started. It returns null when
		// none is left, so a screen that failed to start surfaces here as a NullPointerException.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName();
	}

	// Each device's moves draw its line in its stored colour, none for a device whose line is
	// switched off; the clear button removes them
	@Test
	public void deviceTracksAreDrawnInTheirColoursAndCleared() throws Exception {
		Monitoring screen = open();
		// The line for the device stored under this serial is switched off, which leaves a single
		// line for the two devices moved below.
		store().setBooleanValue("860000000000101", false);
		standIn.state().device("101").addProperty("lat", "22.54400");
		standIn.state().device("103").addProperty("lat", "22.53000");
		screen.findViewById(R.id.home_refresh).performClick();
		standIn.awaitReplies();
		List<Object> lines = MapScreens.lines(screen);
		assertEquals(1, lines.size());
		Polyline van = (Polyline) lines.get(0);
		// Van's line runs from its old position to the new marker position, two points for one
		// move.
		assertEquals(Arrays.asList(new GeoCoordinate(1, 22.52, 114.03).getGcj02Lat(), MapScreens.position(screen, "Van")[0]),
				Arrays.asList(van.getPoints().get(0).latitude, van.getPoints().get(1).latitude));
		assertEquals(ColorUtil.getColor(2), van.getColor());

		// After clear, MapScreens finds no line at all.
		screen.findViewById(R.id.clear_track).performClick();
		assertTrue(MapScreens.lines(screen).isEmpty());
	}


	// The picture command needs a followed device; an offline one refuses it, an
	// online one queues it and its answer is polled until the device gives it
	@Test
	public void pictureCommandIsQueuedAndItsAnswerPolled() throws Exception {
		Monitoring screen = open();
		// Nothing is selected yet. The toast is read without awaitReplies, so this refusal comes
		// without a server round trip.
		screen.findViewById(R.id.get_picture).performClick();
		assertEquals(screen.getString(R.string.need_select_watch_first), ShadowToast.getTextOfLatestToast());

		// The first step selects device 102, as in the step test, which is offline.
		screen.findViewById(R.id.list_track).performClick();
		screen.findViewById(R.id.get_picture).performClick();
		standIn.awaitReplies();
		assertEquals(screen.getString(R.string.device_offline), ShadowToast.getTextOfLatestToast());

		// A second step moves on to Van (103), which is online, so the command is queued.
		screen.findViewById(R.id.list_track).performClick();
		screen.findViewById(R.id.get_picture).performClick();
		standIn.awaitReplies();
		JsonObject command = standIn.state().commands.get(0);
		assertEquals("103 TOUCHUAN DMSC#", command.get("deviceId").getAsString() + " " + command.get("type").getAsString() + " " + command.get("param").getAsString());
		assertFalse(command.get("responseDate").getAsString().isEmpty());
		assertEquals(screen.getString(R.string.command_sent), ShadowToast.getTextOfLatestToast());
	}

	// The voice button opens the two-way chat for models 488/487, the voice messages for
	// others, and model 489 has none
	@Test
	public void voiceButtonOpensTheScreenForTheSelectedModel() throws Exception {
		// The device selected at login opens Audio. Tapping a marker changes the selection that
		// decides which screen the button opens.
		Monitoring screen = open();
		screen.findViewById(R.id.audio_button).performClick();
		assertEquals(Audio.class.getName(), nextScreen());
		MapScreens.tap(screen, "Kid watch");
		screen.findViewById(R.id.audio_button).performClick();
		assertEquals(VoiceComm.class.getName(), nextScreen());

		MapScreens.tap(screen, "Elder watch");
		// The visibility is read from a freshly opened screen, so it comes from the selection the
		// Elder watch tap stored.
		assertEquals(View.GONE, screens.open(Monitoring.class, null).findViewById(R.id.audio_button).getVisibility());
	}

	// On Google's map (map type 1, Play services, not a Chinese locale) a tap on the
	// info window opens the menu of tracking, history and settings
	@Test
	public void infoWindowMenuOpensTrackingHistoryAndSettings() throws Exception {
		MapScreens.installPlayServices();
		Monitoring screen = open();
		// Buttons and expected screens pair up by index: cancel opens tracking, ok opens history
		// and close opens settings.
		int[] buttons = {R.id.cancel, R.id.ok, R.id.close};
		String[] opened = {DeviceTracking.class.getName(), DeviceHistory.class.getName(), Setting.class.getName()};
		for (int i = 0; i < 3; i++) {
			// The menu closes after each choice, so every round taps Van and its info window
			// again.
			MapScreens.tap(screen, "Van");
			MapScreens.google(screen).tapInfoWindow();
			Dialog menu = ShadowDialog.getLatestDialog();
			assertEquals("Van", ((TextView) menu.findViewById(R.id.message)).getText().toString());
			menu.findViewById(buttons[i]).performClick();
			assertEquals(opened[i], nextScreen());
			assertFalse(menu.isShowing());
		}
	}

	// The seeded sub-account's live map shows its device
	@Test
	public void subAccountLiveMapShowsItsDevice() throws Exception {
		// This is a second seeded login. No location permission is granted here, so the title is
		// the bare name with no bracketed distance.
		standIn.logIn("13800000002", "driver123");
		Monitoring screen = screens.open(Monitoring.class, null);
		standIn.awaitReplies();
		assertEquals("Truck", MapScreens.title(screen, "Truck"));
	}

	// With location allowed but GPS off, the screen asks once to open the location settings
	@Test
	public void gpsOffPromptOpensLocationSettings() throws Exception {
		// Permission is granted but the GPS provider is switched off before the screen opens,
		// which is the case that raises the prompt.
		MapScreens.allowLocation();
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Monitoring screen = open();
		// MapScreens.dialog finds the shown alert by its message text.
		AlertDialog prompt = MapScreens.dialog(screen.getString(R.string.gps_disabled_prompt));
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets whatever the button posts run before the started intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
	}

	/**
	 * The same singleton the screens write their selection to, bound to the application context.
	 */
	private SettingsStore store() {
		return SettingsStore.getInstance(RuntimeEnvironment.getApplication());
	}
}
