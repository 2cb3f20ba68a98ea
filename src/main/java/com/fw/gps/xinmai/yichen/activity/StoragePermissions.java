/*
 * Only asks for the permissions. Its request code keeps these results apart from the location
 * request, which uses its own code.
 */
package com.fw.gps.xinmai.yichen.activity;

import android.Manifest;
import android.app.Activity;
import android.os.Build;

/**
 * Asks for the camera and the pictures that the photo screen takes and picks.
 */
public class StoragePermissions {
	private static final int REQUEST_CODE = 102;

	public static void requestStoragePermission(Activity activity) {
		// From API 33, READ_MEDIA_IMAGES replaces the storage pair, so only the camera and image
		// reading are asked. From API 23 to 32, the older read and write storage permissions go
		// with the camera.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			activity.requestPermissions(new String[]{Manifest.permission.CAMERA,
					Manifest.permission.READ_MEDIA_IMAGES}, REQUEST_CODE);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			activity.requestPermissions(new String[]{Manifest.permission.CAMERA,
					Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
		}
	}

	/**
	 * Nothing is stored: the photo screen reads no permission flag.
	 */
	public static void onStoragePermissionResult(Activity activity, int requestCode, int[] grantResults) {
	}
}
