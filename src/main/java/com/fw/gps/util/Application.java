/*
 * Runs app-wide setup once per process and serves the cached device list. onCreate records the
 * instance and the application context first, because the static getters and getDeviceList rely on
 * them. It then sets up the image loader and the crash handler, and runs the consent-gated work
 * only if consent is already stored. The device list lives both in memory and in SettingsStore, as
 * the raw reply text.
 */
package com.fw.gps.util;

import android.content.Context;
import android.text.TextUtils;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The manifest's application class. It holds the device list of the last GetDeviceList reply,
 * which the three setters store and the three getters return, and the flags the screens share.
 */
public class Application extends android.app.Application {
	private static Application instance;
	private static Context context;
	/**
	 * Null until set or read; the first read after a restart takes the "arr" of the stored reply.
	 */
	private static JSONArray deviceArray;
	public static Collection ignoredDevices = new ArrayList();
	public static boolean debug;
	public static int appType;
	/**
	 * 1 on the multi-device map (Monitoring), 0 on the single-device screens; the map pop-ups
	 * offer tracking, history and settings only when it is 1.
	 */
	public static int screenIndex;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		context = getApplicationContext();
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		CrashHandler.getInstance().init(this);
		// Login calls onPrivacyAccepted only when the consent is first given
		if (SettingsStore.getInstance(this).isPrivacyFlag()) {
			onPrivacyAccepted();
		}
	}

	/**
	 * Start-up work that waits for the privacy consent.
	 */
	public void onPrivacyAccepted() {
	}

	public static Application getInstance() {
		return instance;
	}

	public static Context getContext() {
		return context;
	}

	public static JSONArray getDeviceList() {
		// Loads lazily. An empty array is assigned before parsing, so a missing or unparsable
		// stored reply leaves an empty list that later calls do not read again.
		if (deviceArray == null) {
			deviceArray = new JSONArray();
			try {
				String reply = SettingsStore.getInstance(context).getDeviceListArray();
				if (!TextUtils.isEmpty(reply)) {
					// Only the "arr" member of the stored reply is kept; a reply without it
					// throws, and the empty array stays.
					deviceArray = new JSONObject(reply).getJSONArray("arr");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return deviceArray;
	}

	/**
	 * Returns the same array as getDeviceList; all three getters hand out one shared, mutable
	 * object.
	 */
	public static JSONArray getDeviceArray() {
		return getDeviceList();
	}

	public static JSONArray getDeviceData() {
		return getDeviceList();
	}

	/**
	 * Keeps the reply's device array and stores the whole reply text for the next start.
	 */
	public void setDeviceArray(JSONArray devices, String reply) {
		// Passing null devices makes the next read parse the stored reply text again.
		deviceArray = devices;
		SettingsStore.getInstance(this).setDeviceListArray(reply);
	}

	public void setDeviceData(JSONArray devices, String reply) {
		setDeviceArray(devices, reply);
	}

	public void cacheDevices(JSONArray devices, String reply) {
		setDeviceArray(devices, reply);
	}
}
