/*
 * Runs the login screen: two tabs share one account and password field pair, the user picks a map
 * mode, accepts a privacy notice and presses login. onClick validates the input and calls doLogin,
 * which configures BaseMapFragment and sends a LoginByAndroidALL request. Every ServerRequest here
 * reports back to onResponse, which routes by request code: 0 for login, 1 for the device list
 * fetched after a user login, and 2 for the version check started in onCreate. A successful login
 * writes account, alarm and device settings into SettingsStore, may save the account to
 * AccountDatabase, starts the Alert service and opens Main. AccountListAdapter shows the saved
 * accounts in the drop-down of accountInput and shares its list object with displayedAccounts.
 */
package com.fw.gps.xinmai.yichen.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.util.Application;
import com.fw.gps.util.ActivityStack;
import com.fw.gps.util.DropEditText;
import com.fw.gps.util.ServerRequest;
import com.fw.gps.util.SettingsStore;
import com.fw.gps.xinmai.yichen.R;
import com.fw.gps.xinmai.yichen.service.Alert;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import app.map.BaseMapFragment;
import device.DeviceInfo;
import db.AccountDatabase;
import model.Notice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Login extends TabActivity implements View.OnClickListener, ServerRequest.ResponseListener {

	/**
	 * Written by showProgressHandler and read by hideProgressHandler, so a hide message dismisses
	 * only the most recently shown dialog.
	 */
	private ProgressDialog progressDialog = null;

	/**
	 * Stores remembered accounts as Notice rows: title holds the account name, url the password
	 * and content a flag string.
	 */
	AccountDatabase accountDatabase;
	private DropEditText accountInput;
	private EditText passwordInput;

	private Spinner loginModeSpinner;

	private CheckBox rememberPasswordCheck;
	private CheckBox autoLoginCheck;

	private Button loginButton;
	private TabHost tabHost;

	/**
	 * Raw rows read once from the database in onCreate.
	 */
	private List savedAccounts;
	/**
	 * List handed to accountAdapter; the adapter keeps this same object, so deletions made from
	 * the drop-down also shrink this list and change the five-entry check in onResponse.
	 */
	private List displayedAccounts;

	private Notification.Builder notificationBuilder = null;
	int pendingLoginType=1;

	/**
	 * Each message builds and shows a new spinner dialog that the user cannot cancel, so it stays
	 * until hideProgressHandler dismisses it; the Handler is created while the activity is
	 * constructed on the main thread, so messages run there.
	 */
	private Handler showProgressHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);

				progressDialog = new ProgressDialog(Login.this);
				progressDialog.setMessage(getResources().getString(
						R.string.loading_data));
				progressDialog.setCancelable(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.show();

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	/**
	 * Dismisses whatever dialog progressDialog currently points to; a message before any dialog
	 * was shown does nothing.
	 */
	private Handler hideProgressHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);

				if (progressDialog != null) {
					progressDialog.dismiss();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};
	/**
	 * Any message shows the network timeout toast; the message contents are ignored.
	 */
	private Handler toastHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				Toast.makeText(
						Login.this,
						Login.this.getResources().getString(
								R.string.network_timeout), Toast.LENGTH_LONG)
						.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	AccountListAdapter accountAdapter;

	/**
	 * Replaced by the url field of the GetAppVersion reply; showUpdateDialog opens whatever value
	 * it holds when the user taps update.
	 */
	String downloadUrl = "http://download.example/app.html";

	/**
	 * Chooses the map configuration from the stored map type, then sends the login request. Type 1
	 * picks one configuration when the locale matches or Google Play services are missing, and
	 * another otherwise; types 2, 3 and 5 map to fixed configurations, and any other value leaves
	 * BaseMapFragment untouched.
	 */
	private void doLogin(String username, String password) {

		switch (SettingsStore.getInstance(Login.this).getMapType()) {
		case 1:
			// Operator precedence makes this (zh and cn) or no Play services; for example the
			// default locale zh_CN lowercases to zh_cn and matches both parts.
			if (Locale.getDefault().toString().toLowerCase().contains("zh")
					&& Locale.getDefault().toString().toLowerCase()
							.contains("cn")
					|| !isGooglePlayAvailable()) {
				BaseMapFragment.configure(4, 1);
			} else {
				BaseMapFragment.configure(2, 1);
			}
			break;
		case 2:
			BaseMapFragment.configure(1, 1);
			break;
		case 3:
			BaseMapFragment.configure(3, 1);
			break;
		case 5:
			BaseMapFragment.configure(5, 2);
			break;
		}

        String httpUrl=SettingsStore.getInstance(this).getServerUrl().replace("http", "").replace(":", "").replace("/", "");
		if(httpUrl==null || httpUrl.length()==0){
			Toast.makeText(this,
					R.string.HttpUrlErrorTips, Toast.LENGTH_LONG).show();
		} else{
			// DST_OFFSET plus ZONE_OFFSET gives the current offset including daylight saving, in
			// milliseconds, before the division below.
			Calendar cal = Calendar.getInstance();
			// 当前时区偏移，单位为分钟
			int offset = (cal.get(Calendar.DST_OFFSET) + cal.get(Calendar.ZONE_OFFSET)) / (60 * 1000);
			// Integer division truncates toward zero, so hours and leftover minutes keep the same
			// sign: UTC+5:30 gives offset 330, hours 5 and minutes 30, sent as 5:30, while
			// UTC-3:30 gives -210, hours -3 and an absolute 30, sent as -3:30.
			int hours = offset / 60;

			// Request code 0 routes the reply to the login branch of onResponse.
			ServerRequest request = new ServerRequest(Login.this, 0, (String) getResources().getText(R.string.logging_in), "LoginByAndroidALL");
			HashMap<String, Object>args=new HashMap<String, Object>();
			args.put("Name", username);
			args.put("Pass", password);
			// LoginType is always sent as 1 whichever tab is active; the loginType field of the
			// reply is what decides between user and device handling.
			args.put("LoginType", 1);
			args.put("AppID", "");
			args.put("ChannelType", "");
			args.put("GMT", hours + ":" + String.format("%02d", Math.abs(offset - hours * 60)));
			args.put("LoginAPP", SettingsStore.appTag);
			request.setResponseListener(this);
			request.execute(args);
		}
	}

	/**
	 * Asks for the latest app version under request code 2; onResponse compares the reply with the
	 * installed version and may offer an update.
	 */
	public void requestAppVersion() {
		ServerRequest request = new ServerRequest(Login.this, 2, null, "GetAppVersion");
		HashMap<String, Object>args=new HashMap<String, Object>();
		args.put("LoginAPP", SettingsStore.appTag);
		request.setResponseListener(this);
		request.execute(args);
	}
	//=================================================================
	//Respond for Request
	//=================================================================
	@Override
	public void onResponse(String action, int requestCode, String response){
        // Parses the reply once and dispatches on requestCode. state defaults to 1 when the reply
        // has none, so such a reply is handled as a failure by the login and device-list branches.
        // A JSONException, such as from a missing required field, is printed and the rest of the
        // branch is skipped, leaving the screen as it is.
        try {
			JSONObject data = new JSONObject(response);
			int state = 1;
			if(data.has("state")){
				state = data.getInt("state");
			}
            if(requestCode == 0){
                // state 0 means the login succeeded; the stored login type is taken from the
                // reply, not from the active tab.
                if(state == 0) {
                    if (data.getInt("loginType") == 0)
                        SettingsStore.getInstance(Login.this).setLoginType(0);
                    else
                        SettingsStore.getInstance(Login.this).setLoginType(1);
                    // Empties Application.ignoredDevices on each successful login so nothing
                    // collected before this login is kept.
                    Application.ignoredDevices.clear();
                    if (data.has("userType"))
                        SettingsStore.getInstance(Login.this).setUserTypeValue(data.getString("userType"));
                    // User logins store the pair under the user name keys and device logins under
                    // the device keys, so each type remembers its own credentials.
                    if (SettingsStore.getInstance(Login.this).getLoginType() == 0) {
                        SettingsStore.getInstance(Login.this).setUserName(accountInput.getText().toString());
                        SettingsStore.getInstance(Login.this).setUserPass(passwordInput.getText().toString());
                        // The account 000test also forces map type 5 and reconfigures the map to
                        // match.
                        if (accountInput.getText().toString().equals("000test")) {
                            SettingsStore.getInstance(Login.this).setMapType(5);
                            BaseMapFragment.configure(5, 2);
                        }
                    } else {
                        SettingsStore.getInstance(Login.this).setDeviceLogin(accountInput.getText().toString());
                        SettingsStore.getInstance(Login.this).setDevicePass(passwordInput.getText().toString());
                    }
                    SettingsStore.getInstance(Login.this).setLoginRemember(rememberPasswordCheck.isChecked());
                    // Remembered accounts are capped at five: when the drop-down already holds
                    // five, its first entry is deleted from the database before the new one is
                    // saved. Auto-login is stored only inside this branch, so it is saved only
                    // when remember is ticked.
                    if (rememberPasswordCheck.isChecked()) {
                        //保存记录
                        if (displayedAccounts.size() == 5) {
                            accountDatabase.deleteAccount(((Notice) displayedAccounts.get(0)).title);
                        }
                        Notice notice = new Notice();
                        notice.title = accountInput.getText().toString();
                        notice.url = passwordInput.getText().toString();
                        // content 1 flags the row; onCreate parses this field as an integer when
                        // loading.
                        notice.content = "1";
                        accountDatabase.saveAccount(notice);
						//保存自动登录的状态
						SettingsStore.getInstance(Login.this).setAutoLogin(autoLoginCheck.isChecked());
                    }
                    // loginType 0 is a user account whose settings come from userInfo, followed by
                    // a device-list request; otherwise deviceInfo describes a single device and
                    // Main opens directly.
                    if (data.getInt("loginType") == 0) {
												JSONObject userInfo = new JSONObject(data.getString("userInfo"));
												String warnStr = userInfo.getString("warnStr");
												// An empty warnStr falls back to thirteen fields of
												// 1, so every flag below reads as enabled.
												if (warnStr == null || warnStr.length() == 0) {
														warnStr = "1-1-1-1-1-1-1-1-1-1-1-1-1";
												}
												// warnStr must split into at least thirteen
												// dash-separated integers because index 12 is read;
												// fields 0 to 2 map directly to the alert, sound and
												// vibration switches.
												String[] temp = warnStr.split("-");
                        SettingsStore.getInstance(Login.this).setAlarmAlert(Integer.parseInt(temp[0]) == 1);
                        SettingsStore.getInstance(Login.this).setAlertSound(Integer.parseInt(temp[1]) == 1);
                        SettingsStore.getInstance(Login.this).setAlertVibration(Integer.parseInt(temp[2]) == 1);
                        // The alarm set string takes fields 10, 4, 11 and 12 in that order and
                        // inverts each, 1 becoming 0 and anything else 1; for
                        // 1-1-1-1-0-1-1-1-1-1-1-0-1 it becomes 0110, and the default all-1 string
                        // gives 0000.
                        String t = "";
                        t += (Integer.parseInt(temp[10]) == 1 ? "0" : "1");
                        t += (Integer.parseInt(temp[4]) == 1 ? "0" : "1");
                        t += (Integer.parseInt(temp[11]) == 1 ? "0" : "1");
                        t += (Integer.parseInt(temp[12]) == 1 ? "0" : "1");
                        SettingsStore.getInstance(Login.this).setAlarmSet(t);

												int userId = userInfo.getInt("userID");
												// Logging in as a different user id clears the
												// selected device and its name, so a device from the
												// previous account is not kept; the comparison must
												// happen before the new id is stored below.
												if(SettingsStore.getInstance(Login.this).getUserId() != userId) {
														SettingsStore.getInstance(Login.this).setSelectedDevice(0);
														SettingsStore.getInstance(Login.this).setSelectedDeviceName(null);
												}
												SettingsStore.getInstance(Login.this).setUserId(userId);
												SettingsStore.getInstance(Login.this).setOuserId(userId);
                        // new201710 defaults to 0 and key2018 to an empty API key when missing, so
                        // those values never survive from an earlier login; gmapURL instead keeps
                        // its old value when absent.
                        if (userInfo.has("new201710"))
                            SettingsStore.getInstance(Login.this).setNewFlag(userInfo.getInt("new201710"));
                        else
                            SettingsStore.getInstance(Login.this).setNewFlag(0);
                        if(userInfo.has("gmapURL")){
                            SettingsStore.getInstance(Login.this).setGmapUrl(userInfo.getString("gmapURL"));
                        }
												if(userInfo.has("key2018")){
														SettingsStore.getInstance(Login.this).setApiKey(userInfo.getString("key2018"));
												} else {
														SettingsStore.getInstance(Login.this).setApiKey("");
												}
												// timeZone is required; if it is missing, getString
												// throws and the device list is never requested.
												SettingsStore.getInstance(Login.this).setTimeZone(userInfo.getString("timeZone"));

												// fkurl both sets the risk URL and turns on the risk
												// flag; when absent only the flag is cleared and the
												// old URL stays stored.
												if(userInfo.has("fkurl")){
														SettingsStore.getInstance(Login.this).setRiskUrl(userInfo.getString("fkurl"));
														SettingsStore.getInstance(Login.this).setHasRisk(true);
												} else {
														SettingsStore.getInstance(Login.this).setHasRisk(false);
												}

												// Compares the password just stored against a fixed
												// value. On a match, a dialog offers to change it:
												// the change button opens Password with isuser 0 and
												// finishes this screen, while the other button sends
												// the same device-list request as the else branch.
												if (SettingsStore.getInstance(Login.this)
                                .getUserPass().equals("123456")) {

                            AlertDialog.Builder dialog = new AlertDialog.Builder (
																Login.this);
                            dialog.setMessage(R.string.caution_default_password);
                            dialog.setTitle(R.string.accounts);
                            dialog.setPositiveButton(
                                    R.string.change_password,

                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick( DialogInterface dialog,
                                                             int which) {
                                            dialog.dismiss();
                                            Intent intent = new Intent();
                                            intent.putExtra("isuser", "0");
                                            intent.setClass(Login.this,
																												Password.class);
                                            startActivity(intent);
                                            Login.this.finish();
                                        }
                                    });

                            dialog.setNegativeButton(
                                    R.string.not_change,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            dialog.dismiss();

                                            // Request code 1 routes the reply to the device-list
                                            // branch; PageCount 10000 asks for every device in one
                                            // page.
                                            ServerRequest request = new ServerRequest(Login.this, 1, (String) getResources().getText(R.string.loading_data), "GetDeviceList");
                                            HashMap<String, Object>args=new HashMap<String, Object>();
                                            args.put("ID", SettingsStore.getInstance(Login.this).getUserId());
                                            args.put("PageNo", 1);
                                            args.put("PageCount", 10000);
                                            args.put("TypeID", 0);
                                            args.put("IsAll", true);
                                            args.put("Language", getResources().getConfiguration().locale.getLanguage());
                                            request.setResponseListener(Login.this);
                                            request.execute(args);
                                        }
                                    });

                            dialog.create().show();

                        } else {

                            // Same device-list request as the dialog's negative button, sent at
                            // once when the password does not match.
                            ServerRequest request = new ServerRequest(Login.this, 1, (String) getResources().getText(R.string.loading_data), "GetDeviceList");
                            HashMap<String, Object>args=new HashMap<String, Object>();
                            args.put("ID", SettingsStore.getInstance(Login.this).getUserId());
                            args.put("PageNo", 1);
                            args.put("PageCount", 10000);
                            args.put("TypeID", 0);
                            args.put("IsAll", true);
                            args.put("Language", getResources().getConfiguration().locale.getLanguage());
                            request.setResponseListener(this);
                            request.execute(args);
                        }

                    } else {

												// Device login: the single device in deviceInfo
												// becomes the selected device directly, and the user
												// id is stored as 0. deviceID, deviceName, model,
												// sendCommand and timeZone are all required fields.
												JSONObject deviceInfo = new JSONObject(data.getString("deviceInfo"));
												String warnStr = deviceInfo.getString("warnStr");
												if (warnStr == null || warnStr.length() == 0)
														warnStr = "1-1-1-1-1-1-1-1-1-1-1-1-1";
												String[] temp = warnStr.split("-");
                        SettingsStore.getInstance(Login.this).setAlarmAlert(Integer.parseInt(temp[0]) == 1);
                        SettingsStore.getInstance(Login.this).setAlertSound(Integer.parseInt(temp[1]) == 1);
                        SettingsStore.getInstance(Login.this).setAlertVibration(Integer.parseInt(temp[2]) == 1);
                        String t = "";
                        t += (Integer.parseInt(temp[10]) == 1 ? "0" : "1");
                        t += (Integer.parseInt(temp[4]) == 1 ? "0" : "1");
                        t += (Integer.parseInt(temp[11]) == 1 ? "0" : "1");
                        t += (Integer.parseInt(temp[12]) == 1 ? "0" : "1");
                        SettingsStore.getInstance(Login.this).setAlarmSet(t);

                        int deviceId = deviceInfo.getInt("deviceID") ;
                        SettingsStore.getInstance(Login.this).setSelectedDevice(deviceId);
                        SettingsStore.getInstance(Login.this).setSelectedDeviceName(deviceInfo.getString("deviceName"));
                        SettingsStore.getInstance(Login.this).setSelectedDeviceModel(deviceInfo.getInt("model"));
                        if (deviceInfo.has("new201710"))
                            SettingsStore.getInstance(Login.this).setNewFlag(deviceInfo.getInt("new201710"));
                        else
                            SettingsStore.getInstance(Login.this).setNewFlag(0);
                        if(deviceInfo.has("gmapURL")){
                            SettingsStore.getInstance(Login.this).setGmapUrl(deviceInfo.getString("gmapURL"));
                        }
												if(deviceInfo.has("key2018")){
														SettingsStore.getInstance(Login.this).setApiKey(deviceInfo.getString("key2018"));
												} else {
														SettingsStore.getInstance(Login.this).setApiKey("");
												}

												if(deviceInfo.has("fkurl")){
														SettingsStore.getInstance(Login.this).setRiskUrl(deviceInfo.getString("fkurl"));
														SettingsStore.getInstance(Login.this).setHasRisk(true);
												} else {
														SettingsStore.getInstance(Login.this).setHasRisk(false);
												}

                        SettingsStore.getInstance(Login.this).setCommand(deviceInfo.getString("sendCommand"));
                        SettingsStore.getInstance(Login.this).setUserId(0);
												SettingsStore.getInstance(Login.this).setTimeZone(deviceInfo.getString("timeZone"));

                        Intent intent = new Intent();// 启动Serve
                        // The Alert service is started before Main opens, whichever dialog path
                        // follows.
                        intent.setClass(Login.this, Alert.class);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//8.0以上
                            Login.this.startForegroundService(intent);
                        } else {
                            Login.this.startService(intent);
                        }

                        // Device passwords get the same fixed-value check; here the change button
                        // opens Password with isuser 1, and the other button goes straight to Main
                        // because no device list is needed.
                        if (SettingsStore.getInstance(Login.this)
                                .getDevicePass().equals("123456")) {
                            AlertDialog.Builder dialog = new AlertDialog.Builder (
																Login.this);
                            dialog.setMessage(R.string.caution_default_password);
                            dialog.setTitle(R.string.accounts);
                            dialog.setPositiveButton(
                                    R.string.change_password,

                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {

                                            dialog.dismiss();
                                            Intent intent = new Intent();
                                            intent.putExtra("isuser", "1");
                                            intent.setClass(Login.this,
																												Password.class);
                                            startActivity(intent);
                                            Login.this.finish();
                                        }
                                    });

                            dialog.setNegativeButton(
                                    R.string.not_change,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            dialog.dismiss();
																						Intent intent = new Intent();
																						intent.setClass(Login.this, Main.class);
																						startActivity(intent);
																						finish();
                                        }
                                    });

                            dialog.create().show();

                        } else {
																Intent intent2 = new Intent();
																intent2.setClass(this, Main.class);
																startActivity(intent2);
																finish();
                        }
                    }
					}else{
						// Tab index 1 shows password_error; the other tab shows the combined
						// account and password message.
						if (tabHost.getCurrentTab() == 1)
							Toast.makeText(this, R.string.password_error, Toast.LENGTH_LONG)
									.show();
						else
							Toast.makeText(this,  R.string.invalid_account_password, Toast.LENGTH_LONG).show();
					}
				} else if(requestCode == 1){
					// Device-list branch: the array is cached in Application together with the raw
					// reply, then rebuilt as DeviceInfo objects for SettingsStore.
					if (state == 0) {
						((Application) getApplication()).setDeviceArray(data.getJSONArray("arr"), response);

						// Earlier list from SettingsStore; only its selection flags are carried
						// over, matched by id.
						List tempDeviceList = SettingsStore.getInstance(Login.this).getDeviceList();
						List richDeviceList = new ArrayList();
						JSONArray arr = data.getJSONArray("arr");
						//对已经选择了的设备重新赋值
						for (int i = 0; i < arr.length(); i++) {
								// Every field read here is required; a missing one throws
								// JSONException and aborts the whole branch, so Main is not
								// opened.
								DeviceInfo device = new DeviceInfo();
								JSONObject obj = arr.getJSONObject(i);
								device.setId(obj.getString("id"));
								device.setSn(obj.getString("sn"));
								device.setModel(obj.getString("model"));
								device.setIsXm(obj.getString("isXm"));
								device.setIcon(obj.getString("icon"));
								device.setIcon2(obj.getString("icon2"));
								device.setSendCommand(obj.getString("sendCommand"));
								device.setName(obj.getString("name"));
								device.setStatus(obj.getString("status"));
								device.setVIPAddress(obj.getString("VIPAddress"));
								device.setVIPUpload(obj.getString("VIPUpload"));
                device.setIsVIP(obj.getString("IsVIP"));
                // Linear search for the same id in the old list; a device keeps select only if its
                // old entry had it, new devices start unselected, and old entries with a null id
                // are skipped.
                for (int k = 0; k < tempDeviceList.size(); k++) {
                		if(((DeviceInfo) tempDeviceList.get(k)).getId()!=null
												&& ((DeviceInfo) tempDeviceList.get(k)).getId().equals(obj.getString("id"))) {
                    		if (((DeviceInfo) tempDeviceList.get(k)).getSelect()) {
                            device.setSelect(true);
                        }
                        break;
                    }
                }
                richDeviceList.add(device);
            }

						SettingsStore.getInstance(Login.this).setDeviceList(richDeviceList);

						//保留选择的设备
						int oldSelectedDevice = SettingsStore.getInstance(Login.this).getSelectedDevice();
						// Resetting to 0 first means the previous selection survives only if the
						// loop finds its id in the new array, with its name, command and model
						// refreshed from the server copy. Example: an old selection of 42 with ids
						// 7 and 42 returned keeps 42; with ids 7 and 9 it falls through to the
						// next block and picks 7.
						SettingsStore.getInstance(Login.this).setSelectedDevice(0);
						for (int i = 0; i < Application.getDeviceArray().length(); i++) {
								JSONObject obj = Application.getDeviceArray().getJSONObject(i);
								if (oldSelectedDevice == obj.getInt("id")) {
										SettingsStore.getInstance(Login.this).setSelectedDevice(obj.getInt("id"));
										SettingsStore.getInstance(Login.this).setSelectedDeviceName(obj.getString("name"));
										SettingsStore.getInstance(Login.this).setCommand(obj.getString("sendCommand"));
										SettingsStore.getInstance(Login.this).setSelectedDeviceModel(obj.getInt("model"));
										break;
								}
						}
						// Falls back to the first device; with an empty array the selection stays
						// 0.
						if (SettingsStore.getInstance(Login.this).getSelectedDevice() == 0 && Application.getDeviceArray().length() > 0) {
								JSONObject obj = Application.getDeviceArray().getJSONObject(0);
								SettingsStore.getInstance(Login.this).setSelectedDevice(obj.getInt("id"));
								SettingsStore.getInstance(Login.this).setSelectedDeviceName(obj.getString("name"));
								SettingsStore.getInstance(Login.this).setCommand(obj.getString("sendCommand"));
								SettingsStore.getInstance(Login.this).setSelectedDeviceModel(obj.getInt("model"));
						}

						Intent intent = new Intent();//启动Serve
						intent.setClass(this, Alert.class);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//8.0以上
								Login.this.startForegroundService(intent);
						} else {
								Login.this.startService(intent);
						}

						// 已选好设备，进入主页
						Intent intent2 = new Intent();
						intent2.setClass(Login.this, Main.class);
						startActivity(intent2);
						finish();

					} else if (state == 2002) {
						// 2002 opens AddDevice without finishing this screen, so it stays beneath
						// the new activity.
						Intent intent2 = new Intent();
						intent2.setClass(Login.this, AddDevice.class);
						startActivity(intent2);
					} else {
						// Any other state keeps the user here with a message; the login settings
						// have already been stored.
						Toast.makeText(Login.this, R.string.login_success_devicelist_failure, Toast.LENGTH_LONG).show();
					}
				} else if(requestCode == 2){
					// Each field is optional and only overwrites its stored value when present.
					if (data.has("url")) {
						downloadUrl = data.getString("url");
					}
					if (data.has("instructions")) {
						SettingsStore.getInstance(Login.this).setInstructions(data.getString("instructions"));
					}
					if (data.has("shouhou")) {
						SettingsStore.getInstance(Login.this).setAfterSalesUrl(data.getString("shouhou"));
					}
					if (data.has("version")) {
						String version = getVersionName();
						// Appending .0.0 guarantees at least three parts, so 2 becomes 2.0.0 and
						// 1.4 becomes 1.4.0.0.0. Major, minor and patch are compared in turn:
						// installed 1.2.3 against server 1.3 opens the dialog because minor 3
						// beats 2, while 1.2.3 against 1.2 shows nothing. Parts beyond the third
						// are ignored.
						String[] oldV = (version + ".0.0").split("\\.");
						String newVersion = data.getString("version");
						String[] newV = (newVersion + ".0.0").split("\\.");
						if (Integer.valueOf(newV[0]) > Integer.valueOf(oldV[0])) {
							showUpdateDialog();
						} else if (Integer.valueOf(newV[0]) == Integer.valueOf(oldV[0])) {
							if (Integer.valueOf(newV[1]) > Integer.valueOf(oldV[1])) {
								showUpdateDialog();
							} else if (Integer.valueOf(newV[0]) == Integer.valueOf(oldV[0])
														&& Integer.valueOf(newV[1]) == Integer.valueOf(oldV[1])
														&& Integer.valueOf(newV[2]) > Integer.valueOf(oldV[2])) {
								showUpdateDialog();
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	/**
	 * Update opens downloadUrl with ACTION_VIEW in whatever app handles it, reading the field when
	 * the button is tapped; later just closes the dialog.
	 */
	protected void showUpdateDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(Login.this);
		dialog.setMessage(R.string.new_app_hint);
		dialog.setTitle(R.string.accounts);
		dialog.setPositiveButton(
				R.string.update,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(
							DialogInterface dialog,
							int which ) {
						Uri uri = Uri.parse(downloadUrl);
						Intent intent = new Intent(
								Intent.ACTION_VIEW, uri);
						startActivity(intent);
						dialog.dismiss();
					}
				});

		dialog.setNegativeButton(
				R.string.leter,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(
							DialogInterface dialog,
							int which) {
						dialog.dismiss();
					}
				});

		dialog.create().show();
	}

	/**
	 * On a press, hides the keyboard when the focused view is an EditText and the touch lands
	 * outside it, then lets normal dispatch continue so the touch still reaches its target. Other
	 * actions go to the window first and reach onTouchEvent only when no view consumed them.
	 */
	@Override
	public boolean dispatchTouchEvent( MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// 获得当前得到焦点的View
			View v = getCurrentFocus();
			if (isTouchOutsideEditText(v, event)) {
				InputMethodManager imm = (InputMethodManager) getSystemService (Context.INPUT_METHOD_SERVICE);
				if (imm != null)
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
			return super.dispatchTouchEvent(event);
		}
		// 必不可少，否则所有的组件都不会有TouchEvent了
		if (getWindow().superDispatchTouchEvent(event)) {
			return true;
		}
		return onTouchEvent(event);
	}

	// 退出应用程序
	protected void showExitDialog() {
		// Confirming finishes every activity tracked by ActivityStack and then kills the process;
		// cancel only closes the dialog.
		AlertDialog.Builder dialog = new AlertDialog.Builder(Login.this);
		dialog.setMessage(R.string.sure_exit_application);
		dialog.setTitle(R.string.accounts);
		dialog.setPositiveButton(
				R.string.sure,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog,
														int which) {
						dialog.dismiss();
						ActivityStack.getInstance().finishAll();
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				});

		dialog.setNegativeButton(
				R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(
							DialogInterface dialog,
							int which) {
						dialog.dismiss();
					}
				});
		dialog.create().show();
	}

	/**
	 * Returns null if the package lookup throws.
	 */
	public String getVersionName() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Same lookup as getVersionName but returns an empty string on failure, so the version label
	 * never receives null.
	 */
	public String getVersionNameOrEmpty() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	// 判断Google Play服务是否可用
	public boolean isGooglePlayAvailable() {
		// Only SUCCESS counts; any other status makes doLogin choose the same configuration as a
		// Chinese locale.
		return GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
	}

	// 判断是不是在EditText上面点击的
	public  boolean isTouchOutsideEditText(View v, MotionEvent event) {
		// Compares the raw event coordinates with the view's window position. For an EditText at
		// 40,300 sized 200 by 50, a touch at 100,320 is inside and returns false, while 100,400 is
		// outside and returns true; exact edges count as outside. A null or non-EditText focus
		// returns false, so the keyboard is left alone.
		if (v != null && (v instanceof EditText)) {
			int[] location = { 0, 0 };
			v.getLocationInWindow(location);
			int left = location[0], top = location[1], bottom = top + v.getHeight(), right = left
					+ v.getWidth();
			if (event.getX() > left && event.getX() < right
					&& event.getY() > top && event.getY() < bottom) {

				// 点击的是输入框区域，保留点击事件
				return false;
			} else {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onClick(View view) {
		// Only the login button uses this listener, so the view is not checked. Both fields are
		// trimmed before the empty checks, and the toast for an empty account depends on the
		// active tab tag.
		String name=null;
		String pass=null;
		name=accountInput.getText().toString().trim();
		pass=passwordInput.getText().toString().trim();
		if (name == null || name.length() == 0) {
			if (tabHost.getCurrentTabTag()=="tab_username"){
				Toast.makeText(this, R.string.input_account,
						Toast.LENGTH_LONG).show();
			}else{
				Toast.makeText(this, R.string.enter_account, Toast.LENGTH_LONG).show();
			}
			return;
		}
		if (pass == null || pass.length() == 0) {
			Toast.makeText(this, R.string.enter_password, Toast.LENGTH_LONG).show();
			return;
		}

		// With the privacy box unticked, login stops and a dialog that cannot be cancelled shows
		// the privacy text with clickable links. Sure only closes it and leaves the box unticked,
		// so the user must tick it and press login again; cancel clears the stored privacy flag
		// and finishes the activity.
		CheckBox ps = (CheckBox) findViewById(R.id.privacy_settings);
		if(!ps.isChecked()){
					TextView tv = new TextView(this);
					tv.setPadding(20,20,20,20); // 设置TextView距离父窗口的间距
					String content = getResources().getString(R.string.privacy_text_message);
					tv.setMovementMethod(LinkMovementMethod.getInstance());
					tv.setText(Html.fromHtml(content));
					AlertDialog.Builder dialog = new AlertDialog.Builder(Login.this);
					dialog.setTitle(R.string.privacy_text_hint);
					dialog.setView(tv);
					dialog.setPositiveButton(
									R.string.sure, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
											}
									});
					dialog.setNegativeButton(
									R.string.cancel,
									new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
													SettingsStore.getInstance(Login.this).setPrivacyFlag(false);
													//退出应用程序
													finish();
											}
									});
					Dialog dialog2 = dialog.create();
					dialog2.setCancelable(false);
					dialog2.show();
					return;
			}
			// The first login with the box ticked records acceptance and calls onPrivacyAccepted
			// once; later logins skip this because the flag is already set.
			if (!SettingsStore.getInstance(this).isPrivacyFlag()) {
					SettingsStore.getInstance(this).setPrivacyFlag(true);
					((Application)getApplication()).onPrivacyAccepted();
      }
			doLogin(name, pass);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, which Android enforces.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login) ;
		// Tab 0 is tab_plate, showing titleUser, and tab 1 is tab_username, showing titleDevice;
		// onResponse and the tab listener rely on these indices.
		tabHost = getTabHost();

		View titleDevice = LayoutInflater.from(this).inflate(
				R.layout.titlebar_tabhost, null);
		TextView deviceTab = (TextView) titleDevice
				.findViewById(R.id.titlebar_text);
		ImageView img = (ImageView) titleDevice.findViewById(R.id.titlebar_icon);
		img.setImageResource(R.drawable.terminal);
		deviceTab.setText(R.string.username_login);

		View titleUser = LayoutInflater.from(this).inflate(
				R.layout.titlebar_tabhost, null);
		TextView username = (TextView) titleUser.findViewById(R.id.titlebar_text);
		img = (ImageView) titleUser.findViewById(R.id.titlebar_icon);
		img.setImageResource(R.drawable.login_icon);
		username.setText(R.string.plate_login);

		tabHost.addTab(tabHost
				.newTabSpec("tab_plate").setIndicator(titleUser)
				.setContent(R.id.keyup_layout_account));
		tabHost.addTab(tabHost
				.newTabSpec("tab_username").setIndicator(titleDevice)
				.setContent(R.id.keyup_layout_username));
		// Both tabs get the same hint and account list. When remember is on and the stored login
		// type differs from the current tab index, the remembered pair of that type is filled in;
		// otherwise both fields are cleared. For example, with login type 1 saved, tab 0 shows the
		// device credentials and tab 1 shows empty fields.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				if (tabId == "tab_username") {
					accountInput.setHint(R.string.device_account_hint);
					accountAdapter.setAccounts(displayedAccounts);
				} else {
					accountInput.setHint(R.string.device_account_hint);
					accountAdapter.setAccounts(displayedAccounts);
				}
				if (SettingsStore.getInstance(Login.this).isLoginRemember() && SettingsStore.getInstance(Login.this).getLoginType() != tabHost.getCurrentTab()) {
					accountInput.setText(SettingsStore.getInstance(Login.this).getLoginType() == 0 ? SettingsStore.getInstance(Login.this).getUserName() : SettingsStore.getInstance(Login.this).getDeviceLogin());
					passwordInput.setText(SettingsStore.getInstance(Login.this).getLoginType() == 0 ? SettingsStore.getInstance(Login.this).getUserPass() : SettingsStore.getInstance(Login.this).getDevicePass());
				} else {
					accountInput.setText("");
					passwordInput.setText("");
				}
			}
		});

		accountInput = (DropEditText) findViewById(R.id.autoCompleteTextView);
		passwordInput = (EditText) findViewById(R.id.passwordInput) ;

        // The spinner offers two entries and stores position plus 1 as the map type, so the
        // entries become types 1 and 2; a stored type of 5 or 0 leaves it on its first entry.
        loginModeSpinner = (Spinner) findViewById(R.id.loginmode);
        String []mapMode={getResources().getString(R.string.google_mode),getResources().getString(R.string.gaodemap)};
        ArrayAdapter<String>mapModeAdapter=new ArrayAdapter<String>(Login.this,android.R.layout.simple_spinner_item,mapMode);
        loginModeSpinner.setAdapter(mapModeAdapter);
        if (SettingsStore.getInstance(Login.this).getMapType() != 5 && SettingsStore.getInstance(Login.this).getMapType() > 0) {
            loginModeSpinner.setSelection(SettingsStore.getInstance(Login.this).getMapType() - 1);
        }
        loginModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                SettingsStore.getInstance(Login.this).setMapType(position + 1);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

		displayedAccounts = new ArrayList();

		accountDatabase = new AccountDatabase(Login.this);
		savedAccounts = accountDatabase.getAccounts();
		// Every stored account is added to displayedAccounts; content must parse as an integer or
		// onCreate throws.
		for (int i = 0; i < savedAccounts.size(); i++) {
			Notice account = (Notice) savedAccounts.get(i);
			if (Integer.parseInt(account.content) == 0) {
				displayedAccounts.add(account);
			} else {
				displayedAccounts.add(account);
			}
		}
		// The adapter starts with an empty list and receives displayedAccounts further down.
		accountAdapter = new AccountListAdapter(this);
		accountInput.setAdapter(accountAdapter);

		rememberPasswordCheck = (CheckBox) findViewById(R.id.remember_password);
		// Both checkboxes start from the stored settings, so auto-login below depends on them.
		rememberPasswordCheck.setChecked(SettingsStore.getInstance(this).isLoginRemember());

		autoLoginCheck = (CheckBox) findViewById(R.id.autologin);
		autoLoginCheck.setChecked(SettingsStore.getInstance(this).isAutoLogin());

		loginButton = (Button) findViewById(R.id.button_log);
		loginButton.setOnClickListener(this);

		accountInput.setHint(R.string.device_account_hint);
		accountAdapter.setAccounts(displayedAccounts);

		// The privacy box reflects the stored flag, so after one accepted login it starts ticked.
		CheckBox ps = (CheckBox) findViewById(R.id.privacy_settings);
		ps.setChecked(SettingsStore.getInstance(this).isPrivacyFlag());

		TextView link = (TextView) findViewById(R.id.privacy_text);
		View registerLink = findViewById(R.id.registered_text);
		// Register checks the same privacy box and shows the same dialog as onClick; with the box
		// ticked it sets register mode, opens Reg and finishes this screen.
		registerLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox ps = (CheckBox) findViewById(R.id.privacy_settings);
				if(!ps.isChecked()){
					TextView tv = new TextView(Login.this);
					tv.setPadding(20,20,20,20); // 设置TextView距离父窗口的间距
					String content = getResources().getString(R.string.privacy_text_message);
					tv.setMovementMethod(LinkMovementMethod.getInstance());
					tv.setText(Html.fromHtml(content));
					AlertDialog.Builder dialog = new AlertDialog.Builder(Login.this);
					dialog.setTitle(R.string.privacy_text_hint);
					dialog.setView(tv);
					dialog.setPositiveButton(
							R.string.sure, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							});
					dialog.setNegativeButton(
							R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									SettingsStore.getInstance(Login.this).setPrivacyFlag(false);
									//退出应用程序
									finish();
								}
							});
					Dialog dialog2 = dialog.create();
					dialog2.setCancelable(false);
					dialog2.show();
				} else {
					SettingsStore.getInstance(Login.this).setRegisterMode(true);
					Intent intent = new Intent();
					intent.setClass(Login.this, Reg.class);
					startActivity(intent);
					finish();
				}
			}
		});
		// Forget password opens the same Reg screen with register mode off and does not check the
		// privacy box.
		View forgetPasswordLink = findViewById(R.id.forget_password);
		forgetPasswordLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SettingsStore.getInstance(Login.this).setRegisterMode(false);
				Intent intent = new Intent();
				intent.setClass(Login.this, Reg.class);
				startActivity(intent);
				finish();
			}
		});
		link.setMovementMethod(LinkMovementMethod.getInstance());

		link.setMovementMethod(LinkMovementMethod.getInstance());
		// agree_text is HTML; the first ForegroundColorSpan in it, if any, sets the link color so
		// the links match the styled text.
		Spanned sp = Html.fromHtml(getResources().getString(R.string.agree_text));
		ForegroundColorSpan[] spans = sp.getSpans(0, sp.length(), ForegroundColorSpan.class);
		if (spans.length > 0) {
			link.setLinkTextColor(spans[0].getForegroundColor());
		}
		link.setText(sp);

		// Restores the credentials of the stored login type. With auto-login ticked, performClick
		// runs onClick immediately, including the empty-field and privacy checks, so an unticked
		// privacy box shows its dialog instead of logging in.
		if (SettingsStore.getInstance(this).isLoginRemember()) {
			if (SettingsStore.getInstance(this).getLoginType() == 0) {
				accountInput.setText(SettingsStore.getInstance(this).getUserName());
				passwordInput.setText(SettingsStore.getInstance(this).getUserPass());
			} else {
				accountInput.setText(SettingsStore.getInstance(this).getDeviceLogin());
				passwordInput.setText(SettingsStore.getInstance(this).getDevicePass());
			}
			if (autoLoginCheck.isChecked()) {
				loginButton.performClick();
			}
		}

		// The version check runs on every start, after any auto-login request has been sent.
		requestAppVersion();

		TextView versionLabel = (TextView) this.findViewById(R.id.apkversion);
		// Uses the empty-string variant so a failed lookup leaves the label blank.
		versionLabel.setText(getVersionNameOrEmpty());
	}

	// 控制后退键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed, so it never closes the activity directly; only the first event
		// of a press opens the exit dialog, so holding the key does not stack dialogs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getRepeatCount() == 0) {
							showExitDialog();
            }
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	/**
	 * Backs the accountInput drop-down. setAccounts keeps the caller's list object, so removals
	 * made here also change displayedAccounts.
	 */
	private class AccountListAdapter extends BaseAdapter {
		private Context context = null;
		private List accounts;

		public AccountListAdapter(Context context) {
			this.context = context;
			accounts = new ArrayList();
		}

		public void setAccounts(List accounts) {
			this.accounts = accounts;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return accounts.size();
		}

		/**
		 * Returns the position itself, not the Notice; rows read the Notice from accounts by
		 * index.
		 */
		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Inflates key_item only when no recycled view is given and caches the two child views
			// in an AccountRowHolder tag. Listeners are reattached on every call because a
			// recycled row may now stand for another position.
			View view = null;
			AccountRowHolder holder = null;
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				holder = new AccountRowHolder();
				view = inflater.inflate(R.layout.key_item, parent, false);
				holder.nameLabel = (TextView) view.findViewById(R.id.key_item_name);
				holder.deleteButton = (ImageButton) view.findViewById(R.id.key_item_delete);

				view.setTag(holder);
			} else {
				view = convertView;
				holder = (AccountRowHolder) view.getTag();
			}

			holder.nameLabel.setText(((Notice) accounts.get(position)).title);

			// Tapping the name fills both fields from the saved row, title as account and url as
			// password, and closes the drop-down.
			holder.nameLabel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					accountInput.setText(((Notice)accounts.get(position)).title);
					passwordInput.setText(((Notice) accounts.get(position)).url);
					accountInput.dismissDropDown();
				}
			});

			// Delete asks first; confirming removes the row from the database by title and from
			// the shared list by position, then refreshes the list. Cancelling or dismissing only
			// closes the drop-down.
			holder.deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog dialog = new AlertDialog.Builder(Login.this,
							AlertDialog.THEME_HOLO_LIGHT).setTitle(R.string.accounts)
							.setMessage(R.string.delete_account)
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									dialog.dismiss();
									accountInput.dismissDropDown();
								}
							}).create();
					dialog.setButton(getResources().getString(R.string.sure),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									accountDatabase.deleteAccount(((Notice) accounts.get(position)).title);
									accounts.remove(position);
									accountAdapter.notifyDataSetChanged();
									accountInput.dismissDropDown();
								}
							});
					dialog.setButton2(getResources().getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									accountInput.dismissDropDown();
								}
							});
					dialog.show();
				}
			});

			return view;
		}
	}

	/**
	 * View holder stored as each row's tag, so getView skips findViewById on reused rows.
	 */
	class AccountRowHolder {
		TextView nameLabel;
		ImageButton deleteButton;
	}

}
