/*
 * Shared by the map tests: open builds a screen, records its controller and waits for its map, and
 * closeAll later pauses, stops and destroys every recorded screen. amap, baidu and google find an
 * engine's map by the fragment id that engine uses and return null when the screen has no such
 * fragment. markers, position and tap try Amap, then Baidu, then Google, so the first engine whose
 * fragment is present answers. title matches a marker by the device name, and position and tap
 * look the marker up through it. The static setup helpers change the package manager, permissions
 * or settings and so must run before a screen is opened.
 */
package com.fw.gps.xinmai.yichen.activity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;

import com.amap.api.maps.AMap;
import com.baidu.mapapi.map.BaiduMap;
import com.google.android.gms.maps.GoogleMap;
import com.fw.gps.util.SettingsStore;
import com.fw.gps.xinmai.yichen.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Opens the map screens and reads what their map stand-ins show, whichever of them draws the map.
 * Every screen opened is closed (its pollers stopped) by closeAll.
 */
class MapScreens {
	/**
	 * Controllers in the order open built them; only screens recorded here are closed by closeAll.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<>();

	/**
	 * Builds the screen and lets its map load before the first reply comes (Baidu's map appears on
	 * a timer thread within 100 ms of its fragment's view).
	 */
	<T extends Activity> T open(Class<T> screen, Intent intent) throws InterruptedException {
		ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
		opened.add(c);
		// Runs the pending fragment transactions so the map fragment exists before the wait
		// starts.
		c.get().getFragmentManager().executePendingTransactions();
		// 250 ms leaves room beyond the 100 ms Baidu's timer thread can take.
		Thread.sleep(250);
		// Runs on the main thread whatever the map's load posted during the sleep.
		shadowOf(Looper.getMainLooper()).idle();
		return c.get();
	}

	void closeAll() {
		for (ActivityController<?> c : opened) {
			// Follows the lifecycle order: pause, then stop, then destroy.
			c.pause().stop().destroy();
		}
	}

	/** Google Play services present, as Login and Monitoring check for them. */
	static void installPlayServices() {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.google.android.gms";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/** The user allowed the location permissions when the app asked, and the answers were stored. */
	static void allowLocation() {
		String[] both = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
		// Granting at the system level alone is not enough here: each answer is also recorded in
		// SettingsStore as a privacy check.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(both);
		for (String permission : both) {
			SettingsStore.getInstance(RuntimeEnvironment.getApplication()).setPrivacyCheck(permission, true);
		}
	}

	static AMap amap(Activity screen) {
		com.amap.api.maps.MapFragment f = (com.amap.api.maps.MapFragment) screen.getFragmentManager().findFragmentById(R.id.amap_container);
		// null when the screen has no Amap fragment, which lets markers and the others fall
		// through to the next engine.
		return f == null ? null : f.getMap();
	}

	static BaiduMap baidu(Activity screen) {
		com.baidu.mapapi.map.MapFragment f = (com.baidu.mapapi.map.MapFragment) screen.getFragmentManager().findFragmentById(R.id.map_fragment);
		return f == null ? null : f.getBaiduMap();
	}

	static GoogleMap google(Activity screen) {
		// A one-element array, because the lambda cannot assign a local variable.
		GoogleMap[] map = new GoogleMap[1];
		com.google.android.gms.maps.MapFragment f = (com.google.android.gms.maps.MapFragment) screen.getFragmentManager().findFragmentById(R.id.gg_Map);
		if (f != null) {
			f.getMapAsync(m -> map[0] = m);
			// Idling runs the getMapAsync callback; without a fragment, or before the callback
			// runs, the result is null.
			shadowOf(Looper.getMainLooper()).idle();
		}
		return map[0];
	}

	/** The stand-in markers with a title (the own position's has none), by title. */
	static Map<String, Object> markers(Activity screen) {
		Map<String, Object> out = new LinkedHashMap<>();
		List<Object> all = new ArrayList<>();
		if (amap(screen) != null) {
			all.addAll(amap(screen).getMapScreenMarkers());
		} else if (baidu(screen) != null) {
			all.addAll(baidu(screen).getOverlays());
		} else {
			all.addAll(google(screen).getOverlays());
		}
		for (Object m : all) {
			// Only the three engines' marker types have a title; any other overlay gives null and
			// is skipped.
			String title = m instanceof com.amap.api.maps.model.Marker ? ((com.amap.api.maps.model.Marker) m).getTitle()
					: m instanceof com.baidu.mapapi.map.Marker ? ((com.baidu.mapapi.map.Marker) m).getTitle()
					: m instanceof com.google.android.gms.maps.model.Marker ? ((com.google.android.gms.maps.model.Marker) m).getTitle() : null;
			if (title != null) {
				// The LinkedHashMap keeps the engine's overlay order; of two markers with the same
				// title, the later one is kept.
				out.put(title, m);
			}
		}
		return out;
	}

	/** The lines on the screen's map. */
	static List<Object> lines(Activity screen) {
		List<Object> out = new ArrayList<>();
		for (Object o : amap(screen) != null ? amap(screen).getOverlays() : google(screen).getOverlays()) {
			if (o instanceof com.amap.api.maps.model.Polyline || o instanceof com.google.android.gms.maps.model.Polyline) {
				out.add(o);
			}
		}
		return out;
	}

	/** The title of the device's marker: its name, with the distance in brackets when known. */
	static String title(Activity screen, String name) {
		for (String title : markers(screen).keySet()) {
			// For name "Car", "Car" and "Car[12m]" match, but "Cars" does not, since only an exact
			// match or a following "[" or space counts.
			if (title.equals(name) || title.startsWith(name + "[") || title.startsWith(name + " ")) {
				return title;
			}
		}
		return null;
	}

	/** {lat, lng} of the marker as the map places it. */
	static double[] position(Activity screen, String name) {
		Object m = markers(screen).get(title(screen, name));
		if (m instanceof com.amap.api.maps.model.Marker) {
			com.amap.api.maps.model.LatLng p = ((com.amap.api.maps.model.Marker) m).getPosition();
			return new double[]{p.latitude, p.longitude};
		} else if (m instanceof com.baidu.mapapi.map.Marker) {
			com.baidu.mapapi.model.LatLng p = ((com.baidu.mapapi.map.Marker) m).getPosition();
			return new double[]{p.latitude, p.longitude};
		}
		com.google.android.gms.maps.model.LatLng p = ((com.google.android.gms.maps.model.Marker) m).getPosition();
		return new double[]{p.latitude, p.longitude};
	}

	/** Taps the device's marker; returns the info window then shown, or null. */
	static View tap(Activity screen, String name) {
		Object m = markers(screen).get(title(screen, name));
		if (m instanceof com.amap.api.maps.model.Marker) {
			// The info window is read after the tap, because the tap is what shows it.
			amap(screen).tap((com.amap.api.maps.model.Marker) m);
			return amap(screen).getInfoWindow();
		} else if (m instanceof com.baidu.mapapi.map.Marker) {
			baidu(screen).tap((com.baidu.mapapi.map.Marker) m);
			return baidu(screen).getInfoWindow();
		}
		google(screen).tap((com.google.android.gms.maps.model.Marker) m);
		return google(screen).getInfoWindow();
	}

	/** The alert shown with this message. */
	static AlertDialog dialog(String message) {
		// Searches every shown dialog, not only the latest, so an alert covered by a later one is
		// still found; String.valueOf turns a missing message into "null" rather than throwing.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && d.isShowing() && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
				return (AlertDialog) d;
			}
		}
		throw new AssertionError("no dialog " + message);
	}

	/** Runs the main looper until the condition holds, for up to 8 s (the pollers tick every 5 s). */
	static void until(BooleanSupplier condition) throws InterruptedException {
		// 400 rounds of a 20 ms sleep plus a looper idle gives the 8 s limit.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Checked once more after the loop, so a condition that became true on the last idle still
		// passes.
		if (!condition.getAsBoolean()) {
			throw new AssertionError("not within 8 s");
		}
	}
}
