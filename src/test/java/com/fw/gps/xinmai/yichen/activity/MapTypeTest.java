/*
 * Checks which map engine the screens build from the login's map choice, the stored map type, the
 * default locale and the installed packages, and where each engine places a device. Screens are
 * opened through MapScreens and closed in close, which also restores BaseMapFragment.configure(1,
 * 1) and the US locale. Both are set through static calls, so these resets run after every test.
 */
package com.fw.gps.xinmai.yichen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.amap.api.maps.model.TileOverlay;
import com.fw.gps.util.SettingsStore;
import com.fw.gps.util.StandInRule;
import com.fw.gps.xinmai.yichen.R;

import java.util.Locale;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.map.BaseMapFragment;
import app.map.GeoCoordinate;

@RunWith(RobolectricTestRunner.class)
public class MapTypeTest {
	@Rule
	public StandInRule standIn = new StandInRule();
	private final MapScreens screens = new MapScreens();

	@After
	public void close() {
		screens.closeAll();
		BaseMapFragment.configure(1, 1);
		Locale.setDefault(Locale.US);
	}

	/** Logs in with the map chosen in Login's spinner (0 Google's, 1 Amap's) and opens the live map. */
	private Monitoring logInWithMap(int map) throws Exception {
		// Seeds the spinner, consent box and fields on a fresh Login, presses Login and opens the
		// live map once the replies are in.
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		standIn.awaitReplies();
		((Spinner) login.findViewById(R.id.loginmode)).setSelection(map);
		((CheckBox) login.findViewById(R.id.privacy_settings)).setChecked(true);
		((EditText) login.findViewById(R.id.autoCompleteTextView)).setText(standIn.userName);
		((EditText) login.findViewById(R.id.passwordInput)).setText(standIn.userPass);
		login.findViewById(R.id.button_log).performClick();
		standIn.awaitReplies();
		standIn.awaitReplies();
		Monitoring screen = screens.open(Monitoring.class, null);
		standIn.awaitReplies();
		return screen;
	}

	/** Amap's tile layers on the screen's map. */
	private static int tileLayers(Activity screen) {
		int n = 0;
		for (Object o : MapScreens.amap(screen).getOverlays()) {
			// Only Amap's TileOverlay objects count.
			n += o instanceof TileOverlay ? 1 : 0;
		}
		return n;
	}

	// Google's map with Play services outside a Chinese locale, else Amap with Google's tiles;
	// Baidu's for the other choice; each draws the devices where they are
	@Test
	public void loginMapChoiceLocaleAndPlayServicesPickTheEngine() throws Exception {
		// The car's test position, from which the expected latitude in each engine's datum is
		// derived.
		GeoCoordinate car = new GeoCoordinate(1, 22.5431, 114.0579);
		Monitoring screen = logInWithMap(0);
		// Choice 0 without Play services gives Amap with map type 4 and tile layers, the car at
		// its GCJ-02 latitude within 1e-9.
		assertEquals(4, MapScreens.amap(screen).getMapType());
		assertTrue(tileLayers(screen) > 0);
		assertEquals(car.getGcj02Lat(), MapScreens.position(screen, "Car")[0], 1e-9);

		MapScreens.installPlayServices();
		// With Play services installed the same choice builds Google's map, still at the GCJ-02
		// latitude.
		screen = logInWithMap(0);
		assertNotNull(MapScreens.google(screen));
		assertEquals(car.getGcj02Lat(), MapScreens.position(screen, "Car")[0], 1e-9);

		Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
		// Under a Simplified Chinese locale choice 0 gives Amap again, Play services or not.
		assertNotNull(MapScreens.amap(logInWithMap(0)));

		Monitoring baidu = logInWithMap(1);
		// a first reply that comes before Baidu's map has loaded is drawn at the next refresh
		MapScreens.until(() -> MapScreens.title(baidu, "Car") != null);
		// Choice 1 stores map type 2 and places the car at its BD-09 latitude on Baidu's map.
		assertEquals(2, store().getMapType());
		assertEquals(car.getBd09Lat(), MapScreens.position(baidu, "Car")[0], 1e-9);
		assertNotNull(MapScreens.baidu(baidu));
	}

	/** Picks the radio button in the map-type dialog the button opens. */
	private static void choose(Activity screen, int button, int choice) {
		// The button opens the map-type dialog; the choice is a view inside that latest alert.
		screen.findViewById(button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(choice).performClick();
	}

	// The map-type dialogs store the choice and set its engine, then restart Main (live map) or
	// the tracking screen (user account) so the map is built again
	@Test
	public void mapTypeDialogsSwitchEngineAndRestartTheScreen() throws Exception {
		standIn.logIn(standIn.userName, standIn.userPass);
		Monitoring live = screens.open(Monitoring.class, null);
		// default_map on the live map stores type 2, sets the engine name to Baidu, starts Main
		// and finishes the screen.
		choose(live, R.id.map_type, R.id.default_map);
		assertEquals(2, store().getMapType());
		assertEquals("Baidu", BaseMapFragment.getMapTypeName());
		assertEquals(Main.class.getName(), shadowOf(live).getNextStartedActivity().getComponent().getClassName());
		assertTrue(live.isFinishing());

		DeviceTracking tracking = screens.open(DeviceTracking.class, null);
		// rbMapType on the tracking screen stores type 1, makes new fragments map type 4 and
		// restarts DeviceTracking.
		choose(tracking, R.id.btnMapTypeSetting, R.id.rbMapType);
		assertEquals(1, store().getMapType());
		assertEquals(4, BaseMapFragment.createMapFragment().getMapType());
		assertEquals(DeviceTracking.class.getName(), shadowOf(tracking).getNextStartedActivity().getComponent().getClassName());
		assertTrue(tracking.isFinishing());

		// With the Google Maps app installed, the same rbMapType choice, taken after rbOffline,
		// makes new fragments map type 2 instead of 4.
		PackageInfo maps = new PackageInfo();
		maps.packageName = "com.google.android.apps.maps";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(maps);
		tracking = screens.open(DeviceTracking.class, null);
		choose(tracking, R.id.btnMapTypeSetting, R.id.rbOffline);
		choose(tracking, R.id.btnMapTypeSetting, R.id.rbMapType);
		assertEquals(2, BaseMapFragment.createMapFragment().getMapType());
	}

	// The test account gets Tianditu's tiles with positions in WGS84, the test label, and no
	// map-type or voice buttons on the map screens
	@Test
	public void testAccountGetsTiandituAndTestLayout() throws Exception {
		// The server user is renamed to 000test so that logIn with that name succeeds; the login
		// stores map type 5.
		standIn.state().userByLogin(standIn.userName).addProperty("loginName", "000test");
		standIn.logIn("000test", standIn.userPass);
		assertEquals(5, store().getMapType());
		Monitoring live = screens.open(Monitoring.class, null);
		standIn.awaitReplies();
		assertTrue(tileLayers(live) > 0);
		// The latitude is the raw 22.5431, with no datum conversion.
		assertEquals(22.5431, MapScreens.position(live, "Car")[0], 1e-9);
		assertEquals(View.GONE, live.findViewById(R.id.map_type).getVisibility());
		assertEquals(View.GONE, live.findViewById(R.id.audio_button).getVisibility());
		assertEquals(View.VISIBLE, live.findViewById(R.id.test_layout).getVisibility());

		DeviceTracking tracking = screens.open(DeviceTracking.class, null);
		assertEquals(View.GONE, tracking.findViewById(R.id.btnMapTypeSetting).getVisibility());
		assertEquals(View.GONE, tracking.findViewById(R.id.btnVoice).getVisibility());
		assertEquals(View.VISIBLE, tracking.findViewById(R.id.llTestAccount).getVisibility());
	}

	// Home's call link shows in Chinese locales only
	@Test
	public void callLinkShowsInChineseLocalesOnly() throws Exception {
		standIn.logIn(standIn.userName, standIn.userPass);
		// The default US locale, restored after each test, hides the call link; Traditional
		// Chinese shows it.
		assertEquals(View.GONE, screens.open(Home.class, null).findViewById(R.id.tv_call).getVisibility());
		Locale.setDefault(Locale.TRADITIONAL_CHINESE);
		assertEquals(View.VISIBLE, screens.open(Home.class, null).findViewById(R.id.tv_call).getVisibility());
	}

	private SettingsStore store() {
		return SettingsStore.getInstance(RuntimeEnvironment.getApplication());
	}
}
