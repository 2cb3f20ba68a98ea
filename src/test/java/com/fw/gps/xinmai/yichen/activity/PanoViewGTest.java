/*
 * Opens the street-view screen for device 101 and checks that the panorama stands at that device's
 * seeded position, converted to GCJ-02.
 */
package com.fw.gps.xinmai.yichen.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fw.gps.util.SettingsStore;
import com.fw.gps.util.StandInRule;
import com.fw.gps.xinmai.yichen.R;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.StreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.map.BaseMapFragment;
import app.map.GeoCoordinate;

@RunWith(RobolectricTestRunner.class)
public class PanoViewGTest {
	@Rule
	public StandInRule standIn = new StandInRule();

	@After
	public void defaultMode() {
		BaseMapFragment.configure(1, 1);
	}

	@Test
	public void panoramaStandsAtTheDevicePosition() throws Exception {
		// The map configuration is static, so it is set before the screen is built. defaultMode
		// puts it back to 1,1 for the next test.
		BaseMapFragment.configure(2, 1);
		SettingsStore.getInstance(RuntimeEnvironment.getApplication()).setSelectedDevice(101);
		PanoViewG screen = Robolectric.buildActivity(PanoViewG.class).setup().get();
		standIn.awaitReplies();

		// The panorama arrives through an async callback, so a one-slot array carries it out of
		// the lambda. Idling the main looper runs that callback.
		final StreetViewPanorama[] shown = new StreetViewPanorama[1];
		((StreetViewPanoramaFragment) screen.getFragmentManager().findFragmentById(R.id.panorama))
				.getStreetViewPanoramaAsync(panorama -> shown[0] = panorama);
		shadowOf(Looper.getMainLooper()).idle();
		LatLng position = shown[0].getPosition();
		// The expected value is the seeded position passed through GeoCoordinate's GCJ-02
		// conversion, to 1e-9.
		GeoCoordinate car = new GeoCoordinate(1, 22.5431, 114.0579);
		assertEquals(car.getGcj02Lat(), position.latitude, 1e-9);
		assertEquals(car.getGcj02Lon(), position.longitude, 1e-9);
	}
}
