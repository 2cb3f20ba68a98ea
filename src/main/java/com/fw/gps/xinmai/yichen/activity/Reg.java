/*
 * Runs the screen for registering an account or resetting a forgotten password, both keyed by
 * phone number and an SMS verification code. The same layout serves both modes; onCreate picks the
 * mode from SettingsStore and shows the matching button and fields. A successful register or reset
 * calls autoLogin, which posts a login request tagged 0. onResponse handles that reply, saves the
 * user's settings and asks for the device list (tag 1), then stores the devices, starts the Alert
 * service and opens Main. The countdown thread and countdownHandler disable the send-code button
 * for about a minute after a code is sent.
 */
package com.fw.gps.xinmai.yichen.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.util.Application;
import com.fw.gps.util.ServerRequest;
import com.fw.gps.util.SettingsStore;
import com.fw.gps.xinmai.yichen.R;
import com.fw.gps.xinmai.yichen.service.Alert;
import com.fw.zxinglib.CaptureActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import model.Notice;
import device.DeviceInfo;
import db.AccountDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.map.BaseMapFragment;

//注册界面
public class Reg extends Activity  implements View.OnClickListener , ServerRequest.ResponseListener {
	private EditText confirmPassEdit,phoneEdit,codeEdit,passwordEdit,snEdit,devicePassEdit;
	private CheckBox showPassCheck,showConfirmCheck,showDevicePassCheck;
	private TextView webLinkView;
	/**
	 * Saved accounts loaded from accountStore in onCreate; the login handler reads its size and
	 * first entry to keep the saved list at five accounts.
	 */
	private List accountList;
	private List storedAccounts;
	AccountDatabase accountStore;
	/**
	 * Background thread that drives the send-code countdown; kept so a new countdown or onDestroy
	 * can interrupt the old one.
	 */
	private Thread countdownThread = null;
	private Button registerButton, sendCodeButton,forgotButton;
	/**
	 * Sent to the server as TypeID when a code is requested: 0 in register mode, 1 in
	 * forgot-password mode. It also decides which message a -3 reply shows.
	 */
	int checkType = 0;
    /**
     * Opened by the update dialog; a version reply (tag 2) that has a "url" field replaces it.
     */
    String downloadUrl = "http://www.download.example/app.html";
	//倒计时
	private Handler countdownHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Both -1 and 0 put the button back to its idle text and enable it. The countdown ends
			// by sending 0, and an unexpected send-code reply sends -1. Any other value is the
			// number of seconds left, shown with the timer suffix while the button stays disabled.
			if (msg.what == -1 || msg.what == 0){
				sendCodeButton.setText(R.string.reg_send_code);
				sendCodeButton.setTextColor(Color.BLACK);
				sendCodeButton.setEnabled(true);
			} else {
				sendCodeButton.setText(msg.what + getResources().getString(R.string.timer));
                sendCodeButton.setTextColor(Color.rgb(27, 111, 174));
				sendCodeButton.setEnabled(false);
			}
		}
	};


	/**
	 * Logs in with the credentials just registered or reset. It sets up the map fragment, checks
	 * that a server host is set, then sends LoginByAndroidALL tagged 0 so onResponse can carry on.
	 */
	private void autoLogin(String name,String pass){
		int mapType = SettingsStore.getInstance(Reg.this).getMapType();
		// Map type 1 picks between two configurations: a zh/cn default locale, or a device without
		// Google Play services, gets the first. Types 2 and 3 each map to a fixed pair. Any other
		// value leaves BaseMapFragment untouched.
		if (mapType == 1){
			Locale l = Locale.getDefault();
			if (l.toString().toLowerCase().contains("zh") && l.toString().toLowerCase().contains("cn") || !isGooglePlayAvailable()){
				BaseMapFragment.configure(4,1);
			} else{
				BaseMapFragment.configure(2,1);
			}
		} else if (mapType == 2){
			BaseMapFragment.configure(1,1);
		} else if (mapType == 3){
			BaseMapFragment.configure(3,1);
		}
		// Strips "http", colons and slashes from the stored server URL. An empty result means no
		// server is set, so a toast is shown and no request is sent.
		String hostName = SettingsStore.getInstance(Reg.this).getServerUrl().replace("http","").replace(":","").replace("/","");
		if (hostName != null && hostName.length()!=0) {
			Calendar cal = Calendar.getInstance();
            // Builds the GMT parameter as hours:minutes from the zone and DST offsets. Example:
            // +5:30 gives 19,800,000 ms, which is 330 minutes, so hours=5 and
            // minutes=|330-300|=30, sent as "5:30". For -3:30, -210 minutes gives hours=-3 and
            // minutes=|-210+180|=30, sent as "-3:30".
            int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
            int gmt = offset / 60000;
            int hours = gmt/60;
            gmt = Math.abs(gmt - hours*60);
			// Tag 0 sends the reply to this class's onResponse, down the login branch.
			ServerRequest request = new ServerRequest(this, 0, (String)getResources().getText(R.string.loading), "LoginByAndroidALL");
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("Name", name);
			params.put("Pass", pass);
			params.put("LoginType", 1);
			params.put("AppID", "");
			params.put("ChannelType", "");
			params.put("GMT",hours+":"+String.format("%02d",gmt));
			params.put("LoginAPP", SettingsStore.appTag);
			request.setResponseListener(this);
			request.execute(params);
		} else {
			Toast.makeText(Reg.this, R.string.login_url_error, Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Offers to open downloadUrl in a browser; "later" only closes the dialog. It is shown only
	 * when the version check in onResponse finds a newer server version.
	 */
	protected void showUpdateDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.update_now);
		builder.setTitle(R.string.friendly_reminder);
		builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Uri uri = Uri.parse(downloadUrl);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.update_later, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	/**
	 * Shared handler for the login (0), device list (1) and version (2) replies. A JSONException
	 * anywhere stops processing and is only printed, so the screen stays as it was.
	 */
	public void onResponse(String source, int requestCode, String content) {
		try{
			JSONObject body = new JSONObject(content);
			// A reply without "state" counts as 1, which the login and device list branches treat
			// as failure.
			int state = 1;
			if (body.has("state")){
				state = body.getInt("state");
			}
			if (requestCode == 0 ) {
				// Any login state other than 0 is silently ignored; no message is shown.
				if ( state == 0) {
					if (body.getInt("loginType")==0){
						SettingsStore.getInstance(Reg.this).setLoginType(0);
					} else
						SettingsStore.getInstance(Reg.this).setLoginType(1);
					if (body.has("userType")) {
						SettingsStore.getInstance(Reg.this).setUserTypeValue(
								body.getString("userType"));
					}
					SettingsStore.getInstance(Reg.this).setUserName(phoneEdit.getText().toString());
					SettingsStore.getInstance(Reg.this).setUserPass(passwordEdit.getText().toString());

					// When remember-login is on, the saved list is capped at five: at five entries
					// the first one is deleted before the new account is saved. The password goes
					// into the url field and content is set to "1".
					if (SettingsStore.getInstance(Reg.this).isLoginRemember()) {
						if (accountList.size() == 5){
							accountStore.deleteAccount(((Notice) accountList.get(0)).title);
						}
						Notice notice = new Notice();
						notice.title = phoneEdit.getText().toString();
						notice.url = passwordEdit.getText().toString();
						notice.content = "1";
						accountStore.saveAccount(notice);
					}//记住密码
					// Only loginType 0 carries userInfo and goes on to fetch devices; loginType 1
					// stops after saving the name and password.
					if (body.getInt("loginType")==0){
						JSONObject userInfo = new JSONObject(body.getString("userInfo"));

						String warnStr = userInfo.getString("warnStr");
						// A missing or empty warnStr falls back to thirteen "1" fields. Indexes 0
						// to 12 are read below, so a shorter server string would throw.
						if (warnStr == null || warnStr.length() == 0){
							warnStr = "1-1-1-1-1-1-1-1-1-1-1-1-1";
						}
						String[] warns = warnStr.split("-");
						SettingsStore.getInstance(Reg.this).setAlarmAlert(
								(Integer.parseInt(warns[0]) == 1) ? true : false);
						SettingsStore.getInstance(Reg.this).setAlertSound(
								(Integer.parseInt(warns[1]) == 1) ? true : false);
						SettingsStore.getInstance(Reg.this).setAlertVibration(
								(Integer.parseInt(warns[2]) == 1) ? true : false);

						// Packs four flags into a four-character string in the order warns[10],
						// warns[4], warns[11], warns[12]. Each flag writes "0" when its field is 1
						// and "1" otherwise, so the all-ones default gives "0000".
						SettingsStore.getInstance(Reg.this).setAlarmSet(
								((Integer.parseInt(warns[10]) == 1) ? "0" : "1")
										+ ((Integer.parseInt(warns[4]) == 1) ? "0"
										: "1")
										+ ((Integer.parseInt(warns[11]) == 1) ? "0"
										: "1")
										+ ((Integer.parseInt(warns[12]) == 1) ? "0"
										: "1"));
						int uid = userInfo.getInt("userID");
						// When a different user logs in, the previously selected device is cleared
						// so another account's device is never carried over.
						if (SettingsStore.getInstance(Reg.this).getUserId() != uid){
							SettingsStore.getInstance(Reg.this).setSelectedDevice(0);
							SettingsStore.getInstance(Reg.this).setSelectedDeviceName(null);
						}
						SettingsStore.getInstance(Reg.this).setUserId(
								uid);
						SettingsStore.getInstance(Reg.this).setOuserId(uid);

						if (userInfo.has("new201710"))
						SettingsStore.getInstance(Reg.this).setNewFlag(
								userInfo.getInt("new201710"));
						else
							SettingsStore.getInstance(Reg.this).setNewFlag(0);

						if (userInfo.has("gmapURL"))
							SettingsStore.getInstance(Reg.this).setGmapUrl(
									userInfo.getString("gmapURL"));
						if (userInfo.has("key2018"))
							SettingsStore.getInstance(Reg.this).setApiKey(
									userInfo.getString("key2018"));
						else
							SettingsStore.getInstance(Reg.this).setApiKey("");
						SettingsStore.getInstance(Reg.this).setTimeZone(
								userInfo.getString("timeZone"));
						if (userInfo.has("fkurl")) {
							SettingsStore.getInstance(Reg.this).setRiskUrl(
									userInfo.getString("fkurl"));
							SettingsStore.getInstance(Reg.this).setHasRisk(true);
						} else {
							SettingsStore.getInstance(Reg.this).setHasRisk(false);
						}

						// If the saved password equals the fixed value "123456", the user is asked
						// whether to change it now. Accepting opens Password with isuser "0" and
						// closes this screen; postponing carries on with the device list request
						// exactly as the else branch does.
						if (SettingsStore
								.getInstance(Reg.this)
								.getUserPass()
								.equals("123456")) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									Reg.this);
							builder.setMessage(R.string.app_inner_pass);
							builder.setTitle(R.string.friendly_reminder);
							builder.setPositiveButton(
									R.string.app_inner_pass_ok,
									new android.content.DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
											Intent newIntent = new Intent();
											newIntent.putExtra("isuser", "0");
											newIntent.setClass(Reg.this,
													Password.class);
											startActivity(newIntent);
											finish();
										}
									});
							builder.setNegativeButton(
									R.string.app_inner_pass_later,
									new android.content.DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
											//获取设备列表
											ServerRequest request = new ServerRequest(
													Reg.this, 1,
													(String) getResources()
															.getText(
																	R.string.wait),
													"GetDeviceList");
											HashMap<String, Object> params = new HashMap<String, Object>();
											params.put("ID",
													SettingsStore
															.getInstance(
																	Reg.this)
															.getUserId());
											params.put("PageNo", 1);
											// Page 1 with a page size of 10000 and IsAll true asks
											// for all devices in one reply.
											params.put("PageCount", 10000);
											params.put("TypeID", 0);
											params.put("IsAll", true);
											params.put("Language", getResources().getConfiguration().locale.getLanguage());
											request.setResponseListener(Reg.this);
											request.execute(params);
										}
									});
							builder.create().show();
						} else {
							//获取设备列表
							ServerRequest request = new ServerRequest(
									Reg.this, 1,
									(String) getResources().getText(
											R.string.wait), "GetDeviceList");
							HashMap<String, Object> params = new HashMap<String, Object>();
							params.put("ID",
									SettingsStore.getInstance(Reg.this)
											.getUserId());
							params.put("PageNo", 1);
							params.put("PageCount", 10000);
							params.put("TypeID", 0);
							params.put("IsAll", true);
							params.put("Language", getResources().getConfiguration().locale.getLanguage());
							request.setResponseListener(Reg.this);
							request.execute(params);
						}
					}
				}
			} else if (requestCode ==1){
				if (state == 0){
					((Application)getApplication()).setDeviceData(body.getJSONArray("arr"),content);

					// Snapshot of the stored device list, taken before it is replaced, so each
					// device's selected flag can be carried over.
					List tmpList = SettingsStore.getInstance(Reg.this).getDeviceList();
					List devList = new ArrayList();
					JSONArray jarray = body.getJSONArray("arr");
					for (int i = 0; i < jarray.length(); i++) {
						DeviceInfo device = new DeviceInfo();

						JSONObject json = jarray.getJSONObject(i);
						device.setId(json.getString("id"));
						device.setSn(json.getString("sn"));
						device.setModel(json.getString("model"));
						device.setIsXm(json.getString("isXm"));
						device.setIcon(json.getString("icon"));
						device.setIcon2(json.getString("icon2"));
						device.setSendCommand(json.getString("sendCommand"));
						device.setName(json.getString("name"));
						device.setStatus(json.getString("status"));

						device.setVIPAddress(json.getString("VIPAddress"));
						device.setVIPUpload(json.getString("VIPUpload"));
						device.setIsVIP(json.getString("IsVIP"));

						// Matches by id against the old list and copies only a true select flag.
						// The break stops at the first id match, so duplicate ids in the old list
						// are never checked.
						for (int j = 0;j<tmpList.size();j++){
							if (((DeviceInfo)tmpList.get(j)).getId() != null && ((DeviceInfo) tmpList.get(j)).getId().equals(json.getString("id"))){
								if (((DeviceInfo) tmpList.get(j)).getSelect()){
									device.setSelect(true);
								}
								break;
							}
						}
						devList.add(device);
					}
                    SettingsStore.getInstance(Reg.this).setDeviceList(devList);
					// Clears the selection, then puts it back only if the saved id still appears
					// in the new data, copying that device's name, command and model.
					int selectId = SettingsStore.getInstance(Reg.this).getSelectedDevice();
					SettingsStore.getInstance(Reg.this).setSelectedDevice(0);
					for (int i=0;i<Application.getDeviceData().length();i++){
						JSONObject json = Application.getDeviceData().getJSONObject(i);
						if (selectId == json.getInt("id")){

							SettingsStore.getInstance(Reg.this).setSelectedDevice(json.getInt("id"));
							SettingsStore.getInstance(Reg.this).setSelectedDeviceName(json.getString("name"));
							SettingsStore.getInstance(Reg.this).setCommand(json.getString("sendCommand"));
							SettingsStore.getInstance(Reg.this).setSelectedDeviceModel(json.getInt("model"));

							break;
						}
					}
					// If the saved device is gone, or none was saved, the first device in the list
					// becomes the selection. With an empty list the selection stays 0.
					if (SettingsStore.getInstance(Reg.this).getSelectedDevice() == 0 && Application.getDeviceData().length() >0){
						JSONObject json = Application.getDeviceData().getJSONObject(0);
						SettingsStore.getInstance(Reg.this).setSelectedDevice(json.getInt("id"));
						SettingsStore.getInstance(Reg.this).setSelectedDeviceName(json.getString("name"));
						SettingsStore.getInstance(Reg.this).setCommand(json.getString("sendCommand"));
						SettingsStore.getInstance(Reg.this).setSelectedDeviceModel(json.getInt("model"));
					}

					// Android O and later need startForegroundService to start the service from
					// here; older versions use startService.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
						startForegroundService(new Intent().setClass(Reg.this,Alert.class));
                    else
						startService(new Intent().setClass(Reg.this,Alert.class));


					Intent intent = new Intent();
					intent.setClass(Reg.this, Main.class);
					startActivity(intent);
					finish();
				}
			} else if (requestCode == 2) {
				// The version reply can also update the download link, the instructions text and
				// the after-sales URL that link2 opens.
				if (body.has("url")) {
					downloadUrl = body.getString("url");
				}
				if (body.has("instructions")) {
					SettingsStore.getInstance(Reg.this).setInstructions(body.getString("instructions"));
				}
				if (body.has("shouhou")) {
					SettingsStore.getInstance(Reg.this).setAfterSalesUrl(body.getString("shouhou"));
				}
				if (body.has("version")) {
					String versionName = getVersionName();
					// Appending ".0.0" before splitting makes sure there are at least three parts.
					// Example: local "1.2" becomes [1,2,0,0], and server "1.3" becomes [1,3,0,0].
					// The first parts are equal and 3>2, so the update dialog is shown.
					// Non-numeric parts throw NumberFormatException, which the JSONException catch
					// does not handle.
					String[] cv = (versionName + ".0.0").split("\\.");
					String[] nv = (body.getString("version") + ".0.0").split("\\.");
					if (Integer.valueOf(nv[0]) > Integer.valueOf(cv[0]) || Integer.valueOf(nv[0]) == Integer.valueOf(cv[0]) && Integer.valueOf(nv[1]) > Integer.valueOf(cv[1]) || Integer.valueOf(nv[0]) == Integer.valueOf(cv[0]) && Integer.valueOf(nv[1]) == Integer.valueOf(cv[1]) && Integer.valueOf(nv[2]) > Integer.valueOf(cv[2])) {
						showUpdateDialog();
					}
				}
			}
		}catch (JSONException e1) {
			e1.printStackTrace();
		}
	}
	// 当前应用的版本名称
	public String getVersionName() {
		try {
			// ---get the package info---
			PackageManager pm = getPackageManager();
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			return pi.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returns null when the package lookup fails; the version check would then compare against
		// the string "null.0.0".
		return null;
	}
	/**
	 * True only when Play services reports SUCCESS. autoLogin uses this to choose the map
	 * configuration.
	 */
	public boolean isGooglePlayAvailable() {
		return GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is the barcode scan started from clear_button. On RESULT_OK, its "result"
		// extra fills the device SN field; a cancelled scan changes nothing.
		switch (requestCode) {
			case 1: {
				if (resultCode == RESULT_OK) {
					//获取到扫描内容
					Bundle bundle = data.getExtras();
					String scanResult = bundle.getString("result");
					snEdit.setText(scanResult);
					break;
				}
				break;
			}
			default:
				break;
		}
	}
	@Override
	public void onClick(View v) {
		// Dispatches every button on the screen. The send, register and forgot branches each post
		// their own request with an inline listener, so their replies never reach this class's
		// onResponse.
		switch (v.getId()){
			case R.id.link2:{
				Intent intent = new Intent();
				intent.setClass(this, Web.class);
				intent.putExtra("url", SettingsStore.getInstance(Reg.this).getAfterSalesUrl());
				intent.putExtra("title", getResources().getString(R.string.web_aftersales));
				startActivity(intent);
				break;
			}
			case R.id.back_button:{
				Intent intent = new Intent();
				intent.setClass(Reg.this, Login.class);
				startActivity(intent);
				finish();
				break;
			}
			case R.id.clear_button:{
				//打开扫描界面扫描条形码或二维码
				Intent openCameraIntent = new Intent(Reg.this,CaptureActivity.class);
				// Scans a barcode or QR code for the device serial; the reply comes back to
				// onActivityResult under code 1.
				startActivityForResult(openCameraIntent, 1);
				break;
			}
			case R.id.send_button: {
				if (phoneEdit.getText().toString().length() == 0) {
					Toast.makeText(this, R.string.vpn_empty, Toast.LENGTH_LONG).show();
				} else {
					// Asks the server to SMS a code to the phone number; TypeID tells it whether
					// this is a registration or a reset.
					ServerRequest request = new ServerRequest(Reg.this, 100, true, "SINMAOCheckCode");
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("PhoneNumber", phoneEdit.getText().toString());
					params.put("TypeID", checkType);
					request.setResponseListener(new ServerRequest.ResponseListener() {

						@Override
						public void onResponse(String source, int tag, String content) {
							try {
								JSONObject body = new JSONObject(content);
								int state = body.getInt("state");
								// State 1 means the code was sent. Any running countdown is
								// interrupted first so two threads never update the button at
								// once.
								if (state == 1) {
									if (countdownThread != null) {
										countdownThread.interrupt();
									}
									countdownThread = new Thread(new Runnable() {
										@Override
										public void run() {
											// Sends 59 down to 0, one second apart, because i is
											// decremented before each message. The final 0
											// re-enables the button. An interrupt during the sleep
											// ends the loop without re-enabling it.
											int i = 60;
											while (i > 0) {
												--i;
												try {
													countdownHandler.sendEmptyMessage(i);
													Thread.sleep(1000);
												} catch (InterruptedException e) {
													e.printStackTrace();
													break;
												}
											}
										}
									});
									countdownThread.start();
									Toast.makeText(Reg.this, R.string.sms_ok, Toast.LENGTH_LONG).show();
								} else if (state == -1) {
									Toast.makeText(Reg.this, R.string.app_unknown_error, Toast.LENGTH_LONG).show();
								} else if (state == -3) {
									if (checkType == 0) {
										Toast.makeText(Reg.this, R.string.reg_user_exist, Toast.LENGTH_LONG).show();
									} else {
										Toast.makeText(Reg.this, R.string.reg_user_no_exist, Toast.LENGTH_LONG).show();
									}
								} else if (state == -2) {
									Toast.makeText(Reg.this, R.string.reg_sms_value_error, Toast.LENGTH_LONG).show();
								} else if (state == 0) {
									Toast.makeText(Reg.this, R.string.reg_sms_error, Toast.LENGTH_LONG).show();
								}else {
									// States not listed above only reset the button through the -1
									// message, with no toast.
									countdownHandler.sendEmptyMessage(-1);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
					request.execute(params);
				}
				break;
			}
			case R.id.register_button: {
				// Checks in order: phone, code and password must be filled, the trimmed password
				// must be at least 6 characters, and the password must match the confirmation. The
				// first failing check shows its toast and nothing is sent.
				if (phoneEdit.getText().toString().length() == 0) {
					Toast.makeText(this, R.string.vpn_empty, Toast.LENGTH_LONG).show();
				} else if (codeEdit.getText().toString().length() == 0) {
					Toast.makeText(this, R.string.input_code, Toast.LENGTH_LONG).show();
				} else if (passwordEdit.getText().toString().length() == 0) {
					Toast.makeText(this, R.string.set_password_1, Toast.LENGTH_LONG).show();
				} else if ((trimmedPassword = passwordEdit.getText().toString().trim()).length() < 6) {
					Toast.makeText(this, R.string.password_length_error, Toast.LENGTH_SHORT).show();
				} else if (!passwordEdit.getText().toString().equals(confirmPassEdit.getText().toString())) {
					Toast.makeText(this, R.string.two_password, Toast.LENGTH_LONG).show();
				} else {
					// Sends the phone, SMS code, password and the optional device SN and device
					// password to register the account.
					ServerRequest request = new ServerRequest(Reg.this, 102, true, "SINMAORegsiter");
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("PhoneNumber", phoneEdit.getText().toString());
					params.put("CheckNumber", codeEdit.getText().toString());
					params.put("UserPass", passwordEdit.getText().toString());
					params.put("SN", snEdit.getText().toString());
					params.put("DevicePass", devicePassEdit.getText().toString());
					request.setResponseListener(new ServerRequest.ResponseListener() {

						@Override
						public void onResponse(String source, int tag, String content) {
							try {
								JSONObject body = new JSONObject(content);
								int state = body.getInt("state");
								// On state 1 the new account logs in at once with the same phone
								// and password. Each failure code maps to its own message, and any
								// unlisted code shows the device-not-found text.
								if (state == 1) {
									autoLogin(phoneEdit.getText().toString(),passwordEdit.getText().toString());
								} else if (state == -1) {
									Toast.makeText(Reg.this, R.string.app_unknown_error, Toast.LENGTH_LONG).show();
								} else if (state == -2) {
									Toast.makeText(Reg.this, R.string.reg_user_exists, Toast.LENGTH_LONG).show();
								} else if (state == -3) {
									Toast.makeText(Reg.this, R.string.reg_code_error, Toast.LENGTH_LONG).show();
								} else if (state == -4) {
									Toast.makeText(Reg.this, R.string.reg_user_exist, Toast.LENGTH_LONG).show();
								}else if (state == -5){
									Toast.makeText(Reg.this, R.string.reg_dev_bind, Toast.LENGTH_LONG).show();
								} else {
									Toast.makeText(Reg.this, R.string.reg_dev_no, Toast.LENGTH_LONG).show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
					request.execute(params);
				}
				break;
			}
			case R.id.forgot_button: {
				if (phoneEdit.getText().toString().length() == 0) {
					Toast.makeText(this, R.string.vpn_empty, Toast.LENGTH_LONG).show();
				} else if (codeEdit.getText().toString().length() == 0) {
					Toast.makeText(this, R.string.input_code, Toast.LENGTH_LONG).show();
				} else if (passwordEdit.getText().toString().length() == 0) {
					Toast.makeText(this, R.string.set_password_1, Toast.LENGTH_LONG).show();
				} else if ((trimmedPassword = passwordEdit.getText().toString().trim()).length() < 6) {
					Toast.makeText(this, R.string.password_length_error, Toast.LENGTH_SHORT).show();
				} else if (!passwordEdit.getText().toString().equals(confirmPassEdit.getText().toString())) {
					Toast.makeText(this, R.string.two_password, Toast.LENGTH_LONG).show();
				} else {
					// Same checks as registration, but only the phone, code and new password are
					// sent. Success also logs straight in.
					ServerRequest request = new ServerRequest(Reg.this, 101, true, "SINMAOForgotPass");
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("PhoneNumber", phoneEdit.getText().toString());
					params.put("CheckNumber", codeEdit.getText().toString());
					params.put("NewPass", passwordEdit.getText().toString());
					request.setResponseListener(new ServerRequest.ResponseListener() {

						@Override
						public void onResponse(String source, int tag, String content) {
							try {
								JSONObject body = new JSONObject(content);
								int state = body.getInt("state");
								if (state == 1) {
									autoLogin(phoneEdit.getText().toString(),passwordEdit.getText().toString());
								} else if (state == -1) {
									Toast.makeText(Reg.this, R.string.app_unknown_error, Toast.LENGTH_LONG).show();
								} else if (state == -2) {
									Toast.makeText(Reg.this, R.string.reg_user_exists, Toast.LENGTH_LONG).show();
								} else if (state == -3) {
									Toast.makeText(Reg.this, R.string.reg_code_error, Toast.LENGTH_LONG).show();
								} else if (state == -4) {
									Toast.makeText(Reg.this, R.string.reg_user_no_exist, Toast.LENGTH_LONG).show();
								} else {
									Toast.makeText(Reg.this, R.string.reg_not, Toast.LENGTH_LONG).show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
					request.execute(params);
				}
				break;
			}
		}
	}

	/**
	 * Written by the length checks in onClick; nothing else reads it.
	 */
	String trimmedPassword;

	/**
	 * Field rows whose visibility onCreate sets by mode. In forgot mode only the device row is
	 * hidden.
	 */
	RelativeLayout passwordRow,confirmRow;
	View codeRow,deviceRow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.reg_perfect);

		snEdit = (EditText) findViewById(R.id.reg_sn);
		devicePassEdit = (EditText) findViewById(R.id.reg_pass);

		phoneEdit = (EditText) findViewById(R.id.reg_phone);
		codeEdit = (EditText) findViewById(R.id.reg_code);

		passwordEdit = (EditText) findViewById(R.id.reg_password);
		showPassCheck = (CheckBox) findViewById(R.id.show_pass);

		confirmPassEdit = (EditText)findViewById(R.id.reg_confirm);
		showConfirmCheck = (CheckBox)findViewById(R.id.show_confirm);

		passwordRow = (RelativeLayout)findViewById(R.id.password_row);
		confirmRow = (RelativeLayout)findViewById(R.id.confirm_row);
		codeRow = findViewById(R.id.code_row);
		deviceRow = findViewById(R.id.device_info);
		showDevicePassCheck = (CheckBox)findViewById(R.id.show_devpass);
		passwordEdit.setTypeface(Typeface.DEFAULT);
		confirmPassEdit.setTypeface(Typeface.DEFAULT);
        findViewById(R.id.clear_button).setOnClickListener(this);
		// Copies every stored account into accountList, whether content is 0 or not. A non-numeric
		// content value would throw here.
		accountList = new ArrayList();
		accountStore = new AccountDatabase(this);
		storedAccounts = accountStore.getAccounts();
		for (int i = 0; i < storedAccounts.size(); i++) {
			Notice notice = (Notice) storedAccounts.get(i);
			if (Integer.parseInt(notice.content) == 0) {
				accountList.add(notice);
			} else {
				accountList.add(notice);
			}
		}
		registerButton = (Button) findViewById(R.id.register_button);
		sendCodeButton = (Button)findViewById(R.id.send_button);
		forgotButton = (Button)findViewById(R.id.forgot_button);
		webLinkView = (TextView)findViewById(R.id.link2);
		// Register mode shows the register button, the after-sales link and the device fields and
		// uses checkType 0. Otherwise the forgot button is shown with checkType 1.
		if (SettingsStore.getInstance(this).isRegisterMode()) {
			registerButton.setVisibility(View.VISIBLE);
            webLinkView.setVisibility(View.VISIBLE);
			checkType = 0;
			forgotButton.setVisibility(View.GONE);
			passwordRow.setVisibility(View.VISIBLE);
			confirmRow.setVisibility(View.VISIBLE);
			codeRow.setVisibility(View.VISIBLE);
			deviceRow.setVisibility(View.VISIBLE);
		} else {
			forgotButton.setVisibility(View.VISIBLE);
			registerButton.setVisibility(View.GONE);
            webLinkView.setVisibility(View.GONE);
			checkType = 1;
			passwordRow.setVisibility(View.VISIBLE);
			confirmRow.setVisibility(View.VISIBLE);
			codeRow.setVisibility(View.VISIBLE);
			deviceRow.setVisibility(View.GONE);
		}
		registerButton.setOnClickListener(this);
		sendCodeButton.setOnClickListener(this);
		forgotButton.setOnClickListener(this);
        webLinkView.setOnClickListener(this);

        findViewById(R.id.back_button).setOnClickListener(this);
		// Each checkbox switches its field between plain text and masked password display.
		showPassCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean showPassword) {
				if (showPassword) {
					passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				} else {
					passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
			}
		});

		showConfirmCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean showPassword) {
				if (showPassword) {
					confirmPassEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				} else {
					confirmPassEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
			}
		});

		showDevicePassCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean showPassword) {
				if (showPassword) {
					devicePassEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				} else {
					devicePassEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the countdown thread when the screen closes so it does not keep posting to the
		// handler.
		if (countdownThread != null) {
			countdownThread.interrupt();
		}
	}
}
