/*
 * A pair of static helpers that must be used together. The request call tags the system dialog
 * with its own request code. The activity's permission callback must then hand the results to the
 * result method, which ignores any other code.
 */
package com.fw.gps.xinmai.yichen.activity;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import com.fw.gps.util.SettingsStore;

/**
 * Asks for the location permissions and records each answer as the privacy check that the map
 * screens read before they show the own position.
 */
public class LocationPermissions {
	private static final int REQUEST_CODE = 101;
	private static final String[] PERMISSIONS = {
			Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

	public static void requestLocationPermission(Activity activity) {
		// Before API 23, permissions are granted at install time and there is no dialog, so
		// nothing is asked and no privacy check is written.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			activity.requestPermissions(PERMISSIONS, REQUEST_CODE);
		}
	}

	public static void onLocationPermissionResult(Activity activity, int requestCode, int[] grantResults) {
		if (requestCode != REQUEST_CODE) {
			return;
		}
		// Results pair with PERMISSIONS by index, so fine location comes first. Bounding the loop
		// by both lengths keeps an empty or short array from overrunning.
		for (int i = 0; i < grantResults.length && i < PERMISSIONS.length; i++) {
			SettingsStore.getInstance(activity).setPrivacyCheck(PERMISSIONS[i],
					grantResults[i] == PackageManager.PERMISSION_GRANTED);
		}
	}
}
