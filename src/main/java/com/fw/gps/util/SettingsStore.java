/*
 * Keeps the app's settings in the private SharedPreferences file "config", with a typed getter and
 * setter per key; a getter returns its default when the key is absent. getInstance hands out one
 * shared instance built from the first caller's context. Each setter uses commit, so the value is
 * written before the setter returns. The device list is stored as one Gson JSON string and read
 * back as DeviceInfo objects. Some method pairs share a key, so writing through one changes what
 * the other reads.
 */
package com.fw.gps.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import device.DeviceInfo;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SettingsStore {
	private SharedPreferences prefs;
	/**
	 * Created lazily by getInstance under the lock below.
	 */
	private static SettingsStore instance;
	private static Lock lock = new ReentrantLock();
	/**
	 * These three statics live only in memory, not in the preferences file, so changes to them are
	 * lost when the process ends.
	 */
	public static String appTag = "EXAMPLECO";
	public static String wxAppId = "YOUR_WECHAT_APP_ID";
	public static String historyReply;
	/**
	 * The lock lets concurrent first calls build only one instance; the context passed on later
	 * calls is ignored.
	 */
	public static SettingsStore getInstance(Context context) {
		lock.lock();
		if (instance == null) {
			instance = new SettingsStore(context);
		}
		lock.unlock();
		return instance;
	}

	/**
	 * The constructor is public, so callers can also build their own instance; it reads and writes
	 * the same "config" file.
	 */
	public SettingsStore(Context context) {
		prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
	}


	public String getMapUrlTemplate() {
		return prefs.getString("gmapURL",  "http://mt{$s}.google.cn/vt/");
	}
	public boolean isPrivacyAccepted () {
		return prefs.getBoolean("Privacy", false);
	}
	public String getApiKey() {
		// Returns an empty string until setApiKey has stored a value.
		return prefs.getString("key2018", "");
	}
	public int getNewFlag () {
		return prefs.getInt("new201710", 0);
	}
	/**
	 * Where ServerRequest posts: the tracker server, and the two vendor services Pay and SIMQuery
	 * call, and PhotoUpload's upload page. Runs and tests point them at the stand-in.
	 */
	public String getServerUrl() {
		return prefs.getString("serverUrl", "http://www.tracker.example");
	}
	public void setServerUrl(String newValue) {
		prefs.edit().putString("serverUrl", newValue).commit();
	}
	public String getPayServiceUrl() {
		return prefs.getString("payServiceUrl", "http://pay.vendor.example/PayService.asmx");
	}
	public void setPayServiceUrl(String newValue) {
		prefs.edit().putString("payServiceUrl", newValue).commit();
	}
	public String getSimPayServiceUrl() {
		return prefs.getString("simPayServiceUrl", "https://pay.gps.example/SimPayService.asmx");
	}
	public void setSimPayServiceUrl(String newValue) {
		prefs.edit().putString("simPayServiceUrl", newValue).commit();
	}
	public String getUploadUrl() {
		return prefs.getString("uploadUrl", "http://www.upload-host.example/upload.aspx");
	}
	public void setUploadUrl(String newValue) {
		prefs.edit().putString("uploadUrl", newValue).commit();
	}
	public String getAfterSalesUrl() {
		return prefs.getString("shouhou",  "https://aftersales.example/");
	}
	public boolean isPopupShown() {
		// Reads true until setPopupShown stores false.
		return prefs.getBoolean("showpop", true);
	}

	public String getUserType() {
		return prefs.getString("userType", "1");
	}

	public void setAlarmAlert(boolean newValue) {
		prefs.edit().putBoolean("AlarmAlert", newValue).commit();
	}

	public void setAlarmSet(String newValue) {
		prefs.edit().putString("alarmset", newValue).commit();
	}

	public void setAlertSound(boolean newValue) {
		prefs.edit().putBoolean("AlertSound", newValue).commit();
	}

	public void setAlertVibration(boolean newValue) {
		prefs.edit().putBoolean("AlertVibration", newValue).commit();
	}

	public void setAutoLogin(boolean newValue) {
		prefs.edit().putBoolean("AutoLogin", newValue).commit();
	}


	public void setCommand(String newValue) {
		prefs.edit().putString("command", newValue).commit();
	}

	/**
	 * Serializes the whole list to one JSON string, replacing the stored one; getDeviceList reads
	 * it back as DeviceInfo, so the elements must map onto that type's fields.
	 */
	public void setDeviceList(List list) {
		Gson gson = new Gson();
		String json = gson.toJson(list);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putString("DeviceList", json);
		prefsEditor.commit();
	}

	public void setDeviceListArray(String newValue) {
		prefs.edit().putString("deviceListArray", newValue).commit();
	}

	public void setDeviceLogin(String newValue) {
		prefs.edit().putString("DeviceLogin", newValue).commit();
	}

	public void setDevicePass(String newValue) {
		prefs.edit().putString("DevicePass", newValue).commit();
	}

	public void setHasRisk(boolean newValue) {
		prefs.edit().putBoolean("HasRisk", newValue).commit();
	}

	public void setIntValue(String key,int newValue) {
		// The "Int1" prefix keeps these keys apart from the named ones; for example,
		// setIntValue("x", 5) stores 5 under "Int1x", which only getIntValue("x") reads back.
		prefs.edit().putInt("Int1" + key, newValue).commit();
	}

	public void setLoginRemember(boolean newValue) {
		prefs.edit().putBoolean("loginRemember", newValue).commit();
	}

	public void setLoginType(int newValue) {
		prefs.edit().putInt("loginType", newValue).commit();
	}

	public void setMapType(int newValue) {
		prefs.edit().putInt("mapType", newValue).commit();
	}

	public void setOuserId(int newValue) {
		prefs.edit().putInt("OuserId", newValue).commit();
	}

	public void setPrivacy(boolean newValue) {
		prefs.edit().putBoolean("Privacy", newValue).commit();
	}

	public void setPrivacyCheck(String id,boolean newValue) {
		// Stores one flag per id under "PrivacyCheck_" plus the id; isPermissionAsked and
		// setPermissionAsked use the same key.
		prefs.edit().putBoolean("PrivacyCheck_"+id, newValue).commit();
	}

	public void setRiskUrl(String newValue) {
		prefs.edit().putString("RiskUrl", newValue).commit();
	}

	public void setSelectedDevice(int newValue) {
		prefs.edit().putInt("selectedDevice", newValue).commit();
	}

	public boolean isAlarmAlert() {
		return prefs.getBoolean("AlarmAlert", false);
	}

	public void setSelectedDeviceModel(int newValue) {
		prefs.edit().putInt("SelectedDeviceModel", newValue).commit();
	}

	public String getAlarmSet() {
		// An unset alarm setting reads as the four-character string "0000".
		return prefs.getString("alarmset", "0000");
	}

	public void setSelectedDeviceName(String newValue) {
		prefs.edit().putString("selectedDeviceName", newValue).commit();
	}

	public boolean isAlertSound() {
		return prefs.getBoolean("AlertSound", false);
	}

	public void setTimeZone(String newValue) {
		prefs.edit().putString("timeZone", newValue).commit();
	}

	public boolean isAlertVibration() {
		return prefs.getBoolean("AlertVibration", false);
	}

	public void setUserId(int newValue) {
		prefs.edit().putInt("userId", newValue).commit();
	}

	public boolean isAutoLogin() {
		return prefs.getBoolean("AutoLogin", false);
	}

	public void setUserName(String newValue) {
		prefs.edit().putString("userName", newValue).commit();
	}


	public String getCommand() {
		return prefs.getString("command", "");
	}

	public String getCommandPermission() {
		// Reads the same "command" key as getCommand, so both return the same string.
		return getCommand();
	}

	public void setUserPass(String newValue) {
		prefs.edit().putString("userPass", newValue).commit();
	}

	/**
	 * Returns an empty list when nothing is stored; a JSON error is printed and also yields the
	 * empty list, because deviceList is replaced only when fromJson returns.
	 */
	public List getDeviceList() {
		List deviceList  = new ArrayList();
		String json = prefs.getString("DeviceList","");
		try {
			if(!TextUtils.isEmpty(json)) {
				Gson gson = new Gson();
				// The anonymous TypeToken subclass keeps the generic element type, so Gson builds
				// DeviceInfo objects rather than generic maps.
				Type listType = new TypeToken<List<DeviceInfo>>() {
				}.getType();
				deviceList = gson.fromJson(json, listType);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return deviceList;
	}

	public void setVoiceShowDevice(int newValue) {
		prefs.edit().putInt("VoiceShowDevice", newValue).commit();
	}


	public String getDeviceListArray() {
		return prefs.getString("deviceListArray", "");
	}

	public void setBooleanValue(String key, boolean newValue) {
		// Uses the prefix "boolean", so setBooleanValue("x", false) writes the key "booleanx".
		prefs.edit().putBoolean("boolean"+key, newValue).commit();
	}


	public String getDeviceLogin() {
		return prefs.getString("DeviceLogin", "");
	}

	public void setGmapUrl(String newValue) {
		prefs.edit().putString("gmapURL", newValue).commit();
	}
	public String getDevicePass() {
		return prefs.getString("DevicePass", "");
	}

	public void setInstructions(String newValue) {
		prefs.edit().putString("instructions", newValue).commit();
	}

	public String getInstructions() {
		return prefs.getString("instructions", "");
	}

	public int getIntValue(String key) {
		// The default of -1 tells an unset key apart from a stored 0.
		return prefs.getInt("Int1" + key, -1);
	}

	public void setPrivacyFlag(boolean newValue) {
		// Writes the same "Privacy" key as setPrivacy; isPrivacyFlag and isPrivacyAccepted both
		// read it.
		prefs.edit().putBoolean("Privacy", newValue).commit();
	}


	public boolean isLoginRemember() {
		// Defaults to true, so the login is remembered until this is set to false.
		return prefs.getBoolean("loginRemember", true);
	}

	public void setApiKey(String newValue) {
		prefs.edit().putString("key2018", newValue).commit();
	}

	public int getLoginType() {
		// An unset login type reads as 1, which also feeds getTabVersion.
		return prefs.getInt("loginType", 1);
	}

	public void setNewFlag(int newValue) {
		prefs.edit().putInt("new201710", newValue).commit();
	}


	public int getMapType() {
		return prefs.getInt("mapType", 0);
	}

	public void setAfterSalesUrl(String newValue) {
		prefs.edit().putString("shouhou", newValue).commit();
	}


	public int getOuserId() {
		return prefs.getInt("OuserId", 0);
	}
	public void setPopupShown(boolean newValue) {
		prefs.edit().putBoolean("showpop", newValue).commit();
	}
	public boolean isPrivacyFlag() {
		return prefs.getBoolean("Privacy", false);
	}
	public void setUserTypeValue(String newValue) {
		prefs.edit().putString("userType", newValue).commit();
	}
	public boolean isPrivacyCheck(String id) {
		return prefs.getBoolean("PrivacyCheck_"+id, false);
	}
	public boolean isPermissionAsked(String id) {
		return isPrivacyCheck(id);
	}
	public void setPermissionAsked(String id, boolean newValue) {
		setPrivacyCheck(id, newValue);
	}
	public int getSelectedDevice() {
		return prefs.getInt("selectedDevice", 0);
	}
	public int getSelectedDeviceModel() {
		return prefs.getInt("SelectedDeviceModel", 0);
	}
	public String getSelectedDeviceName() {
		return prefs.getString("selectedDeviceName", "");
	}
	public String getTimeZone() {
		return prefs.getString("timeZone", "");
	}
	public int getUserId() {
		return prefs.getInt("userId", 0);
	}
	public String getUserName() {
		return prefs.getString("userName","");
	}
	public String getUserPass() {
		return prefs.getString("userPass","");
	}
	public boolean getBooleanValue(String key) {
		// Unset keys read as true, unlike getIntValue, which returns -1.
		return prefs.getBoolean("boolean"+key, true);
	}
	/**
	 * True when Reg is to open for registering, false for a forgotten password.
	 */
	public void setRegisterMode(boolean newValue) {
		prefs.edit().putBoolean("registerMode", newValue).commit();
	}
	public boolean isRegisterMode() {
		return prefs.getBoolean("registerMode", false);
	}
	/**
	 * Main rebuilds its tabs when this changes: with the login type, which picks the tabs, and
	 * with the map type, which picks the map inside the first one. Never 0.
	 */
	public int getTabVersion() {
		// Login type 1 with map type 2 gives (1 + 1) * 100 + 2 = 202; login type 2 with map type 0
		// gives 300. A change to either value therefore changes the result.
		return (getLoginType() + 1) * 100 + getMapType();
	}
}
