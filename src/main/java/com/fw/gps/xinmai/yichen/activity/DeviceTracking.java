/*
 * Shows one tracked device on a map, polls the server for its latest position, and draws its path
 * and its distance from the phone's own location. A background thread posts a message every second
 * to timerHandler, which counts down and calls requestTracking at zero. onResponse parses the
 * reply into deviceInfo and posts to updateHandler. updateHandler redraws the marker, track and
 * link line, builds the info text and moves the camera. Shared fields such as devicePosition,
 * myLocation, followMode and the zoom flags decide how the camera reacts to each update. onResume
 * picks the device from SettingsStore and starts the ticker; onPause stops it.
 */
package com.fw.gps.xinmai.yichen.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.util.Application;
import com.fw.gps.util.ColorUtil;
import com.fw.gps.util.ServerRequest;
import com.fw.gps.util.SettingsStore;
import com.fw.gps.xinmai.yichen.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

import model.DeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

import app.map.BaseMapFragment;
import app.map.GeoCoordinate;
import app.map.MapCallbacks;
import app.map.MapElement;
import app.map.MapMarker;
import app.map.MapStatus2;
import app.map.Polyline2;

import geo.GeoUtil;

public class DeviceTracking extends BaseActivity implements View.OnClickListener, ServerRequest.ResponseListener,
		MapMarker.OnMarkerClickListener {

	/**
	 * Selected device id; 0 until the first onResume, which compares it with the stored selection
	 * to tell whether a different device is now tracked.
	 */
	private int deviceId = 0;

	private TextView timerText;
	private DeviceInfo deviceInfo;
	private TextView tipsText;

	private GeoCoordinate myLocation;
	private AlertDialog mapTypeDialog;

	private ImageView logoImage;


	private BaseMapFragment mapFragment = null;
	/**
	 * Seconds between position requests; the countdown restarts from this value after each
	 * request.
	 */
	private int refreshInterval = 5;
	/**
	 * Ticks left before the next request; setting it to 1 and posting one message makes the next
	 * tick request at once.
	 */
	private int countdown = 5;
	/**
	 * When true, the next position update opens the info window and zooms; updateHandler clears it
	 * after one update, so only the first update after creation or a manual refresh moves the
	 * zoom.
	 */
	boolean zoomOnUpdate = false;
	/**
	 * Lets the first usable own-location fix fit the camera to both points when followMode is 0;
	 * cleared after that fix.
	 */
	boolean zoomOnMyLocation = false;
	private Thread timerThread = null;
	/**
	 * Camera mode: 0 fits device and own location on key events, 1 keeps the map centered on the
	 * own location, 2 keeps it centered on the device.
	 */
	private int followMode = 0;
	private GeoCoordinate devicePosition;
	int deviceModel;
	/**
	 * Points are appended, so the track covers every distinct position of the tracked device
	 * since creation or since another device was selected.
	 */
	List<GeoCoordinate> trackPoints = new ArrayList<GeoCoordinate>();

	// Ticks once per second; reloads the position when the countdown reaches zero
	private Handler timerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				countdown--;
				// Example: onResume sets countdown to 1 and posts one message, so this tick takes
				// it to 0, requests at once and restarts from refreshInterval; with 5, the later
				// per-second ticks show 4, 3, 2, 1 and then request again.
				if (countdown <= 0) {
					requestTracking();
					countdown = refreshInterval;
				}
				// Runs on every tick so the on-screen countdown stays current; the resource text
				// carries a #n placeholder replaced by the seconds left.
				timerText.setText(getResources().getString(R.string.auto_refresh).replace("#n", String.valueOf(countdown)));
			} catch (Exception ex){
				ex.printStackTrace();
			}
		}
	};
	/**
	 * Passed with the next tracking request; requestTracking clears it after each request, so only
	 * the first request after creation or a manual refresh carries true.
	 */
	private boolean showProgress = true;
	/**
	 * While true, loadAddress first shows the loading text; only the server address lookup path
	 * clears it.
	 */
	private boolean showLoadingTip = true;
	/**
	 * Set in onResume and cleared in onPause; own-location fixes that arrive while it is false are
	 * stored but do not move the camera or redraw.
	 */
	private boolean resumed;
	boolean fenceAlarm;
	LinearLayout fenceAlarmLayout;
	/**
	 * Created once on the first update and reused, so each update moves the same marker instead of
	 * adding a new one.
	 */
	MapMarker deviceMarker;
	Polyline2 linkLine;
	Polyline2 trackLine;
	/**
	 * Request code for SendCommandByAPP; its reply arrives in onResponse as case 2.
	 */
	int commandRequestId = 2;
	int responseRequestId = 3;
	/**
	 * Limits the enable-GPS dialog to one showing per activity instance.
	 */
	boolean askEnableGps = true;
	private int responseRetryCount;
	private int commandId;
	private ProgressDialog progressDialog;
	/**
	 * Applies the deviceInfo parsed by onResponse to the map and the views; every step runs on the
	 * UI thread because it is reached through a Handler.
	 */
	private Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				String title;
				if (fenceAlarm) {
					fenceAlarmLayout.setVisibility(View.VISIBLE);

				} else {
					fenceAlarmLayout.setVisibility(View.GONE);

				}
				// Fixes the latest position first, because the address lookup, track, marker,
				// camera, link line and distance below all read devicePosition.
				devicePosition = BaseMapFragment.toCoordinate(deviceInfo.lat, deviceInfo.lng);
				loadAddress(devicePosition);
				addTrackPoint(devicePosition);
				drawTrackLine();
				if (deviceMarker == null) {
					deviceMarker = new MapMarker();
					deviceMarker.setId("marker_" + deviceId);
					deviceMarker.setType(MapElement.TYPE_ICON);
					deviceMarker.setOnMarkerClickListener(DeviceTracking.this);
				}
				deviceMarker.setPosition(devicePosition);
				// The course string must parse as an integer; otherwise the exception skips the
				// rest of this update.
				deviceMarker.setIcon((ColorUtil.getIconResource(Integer.parseInt(deviceInfo.course), deviceInfo.status)));
				deviceMarker.setFenceStatus(deviceInfo.fenceStatus);
				String status = "";
				// Status codes without a case here, such as 2, leave the status text empty.
				switch (deviceInfo.status) {
					case 0:
						status = getResources().getString(R.string.offline);
						break;
					case 1:
						status = getResources().getString(R.string.always_online);
						break;
					case 3:
						status = getResources().getString(R.string.expired);
						break;
					case 4:
						status = getResources().getString(R.string.slow);
						break;
					case 5:
						status = getResources().getString(R.string.unlimit_time);
						break;
					case 6:
						status = getResources().getString(R.string.virbration);
						break;
				}

				if (null != deviceInfo.statusSuffix && deviceInfo.statusSuffix.length() > 0) {
					status += deviceInfo.statusSuffix;
				}

				String gpsType = "";
				// Maps the positioning source code to a label; codes 1 and 4 share the same label,
				// and unknown codes give an empty one.
				switch (deviceInfo.gpsType) {
					case 0:
						gpsType = "LBS";
						break;
					case 1:
						gpsType = "北斗";
						break;
					case 2:
						gpsType = "WIFI";
						break;
					case 4:
						gpsType = "北斗";
						break;
					case 5:
						gpsType = "GLONASS";
						break;
				}

				// The title text holds the name, source, status, an optional work line, the
				// position time and the speed, with one item per line where line breaks are
				// inserted.
				title = deviceInfo.name + " " + gpsType + " " + status + "\n" +
						(TextUtils.isEmpty(deviceInfo.work) ? ""
								: deviceInfo.work + "\n") + deviceInfo.positionTime + "\n" + getResources().getString(R.string.speed) + ":"
						+ deviceInfo.speed
						+ "Km/h  ";

				if (deviceInfo.altitude != "" && deviceInfo.altitude.length() > 0) {
					title += "\n" + getResources().getString(R.string.height) + deviceInfo.altitude + " "
							+ getResources().getString(R.string.meter);
				}

				// ofl and stm are durations in minutes
				if (deviceInfo.status == 3 && deviceInfo.ofl != null && deviceInfo.ofl.length() > 0) {
					// Splits a minute count into days, hours and minutes. Example: 3000 gives 2
					// days (2880), 2 hours (120) and 0 minutes; 60 days or more (86400 minutes)
					// shows a single too-long message instead.
					int day = Integer.parseInt(deviceInfo.ofl) / 1440;
					int hour = (Integer.parseInt(deviceInfo.ofl) - day * 1440) / 60;
					int minute = Integer.parseInt(deviceInfo.ofl) - (day * 1440) - (hour * 60);

					if (day >= 60) {
						title += "\n" + getResources().getString(R.string.expired_too_long);
					} else {
						// Days appear only when nonzero, and hours when they or days are nonzero,
						// so 75 minutes reads as 1 hour 15 minutes and 5 minutes reads as just 5
						// minutes.
						title +=
								"\n" + getResources().getString(R.string.expired) + ":"
										+ (day > 0 ? day + getResources().getString(R.string.day)
										: "")
										+ (hour > 0 || day > 0 ? hour + getResources().getString(R.string.hour)
										: "")
										+ minute + getResources().getString(R.string.minute);

					}
				} else if (deviceInfo.stopped && deviceInfo.stm != null && deviceInfo.stm.length() > 0) {
					int day = Integer.parseInt(deviceInfo.stm) / 1440;
					int hour = (Integer.parseInt(deviceInfo.stm) - day * 1440) / 60;
					int minute = Integer.parseInt(deviceInfo.stm) - (day * 1440) - (hour * 60);

					title +=
							"\n" + getResources().getString(R.string.stop_time) + ":"
									+ (day > 0 ? day + getResources().getString(R.string.day)
									: "")
									+ (hour > 0 || day > 0 ? hour + getResources().getString(R.string.hour)
									: "")
									+ minute + getResources().getString(R.string.minute);
				}

				deviceMarker.setTitle(title);
				// Adding the reused marker again refreshes its icon, position and title on the
				// map.
				mapFragment.addMarker(deviceMarker);
				if (zoomOnUpdate) {
					mapFragment.showInfoWindow(deviceMarker);
				}


				// In mode 2 each update recenters on the device; the zoom is set to 16 only on the
				// first update after creation or a refresh, so the user's zoom is kept otherwise.
				if (followMode == 2) {
					MapStatus2 variMapStatus = new MapStatus2();
					variMapStatus.setCenter(devicePosition);
					if (zoomOnUpdate) {
						variMapStatus.setZoom(16);
					}
					mapFragment.setMapStatus(variMapStatus);
				} else if (followMode == 0) {
					if (zoomOnUpdate) {
						fitMarkers();
					}
				}
				// Cleared here so later polls update the marker without taking the camera away
				// from the user.
				zoomOnUpdate = false;
				drawLinkLine();
				updateDistance();
			} catch (Exception ex){
				ex.printStackTrace();
			}
		}
	};

	/**
	 * Shows a modal spinner that cannot be cancelled while a command reply is awaited;
	 * dismissProgressHandler removes it.
	 */
	private Handler showProgressHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				progressDialog = new ProgressDialog(DeviceTracking.this);
				progressDialog.setMessage(getResources().getString(R.string.waiting_return));
				progressDialog.setCancelable(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.show();
			} catch (Exception ex){
				ex.printStackTrace();
			}
		}
	};

	/**
	 * Checks for null so repeated dismiss messages, which several result paths send, do nothing
	 * after the first.
	 */
	private Handler dismissProgressHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			} catch (Exception ex){
				ex.printStackTrace();
			}
		}
	};

	/**
	 * Closes the spinner and stops commandTimer on both outcomes; msg.what of 1 means success, and
	 * any other value shows the failure text.
	 */
	private Handler commandResultHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				dismissProgressHandler.sendEmptyMessage(0);
				if (msg.what == 1) {
					Toast.makeText(DeviceTracking.this, R.string.open_success, Toast.LENGTH_LONG).show();
					if (null != commandTimer) {
						commandTimer.cancel();
						commandTimer.purge();
					}
				} else {
					Toast.makeText(DeviceTracking.this, R.string.open_wrong, Toast.LENGTH_LONG).show();
					if (null != commandTimer) {
						commandTimer.cancel();
						commandTimer.purge();
					}
				}
			} catch (Exception ex){
				ex.printStackTrace();
			}
		}
	};

	/**
	 * Asks the server whether the device has answered the command in commandId; the reply goes
	 * back to onResponse through this listener.
	 */
	private Handler queryResponseHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);

				ServerRequest request = new ServerRequest(DeviceTracking.this, 2, false, "GetResponse");
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("CommandID", commandId);
				params.put("TimeZones", SettingsStore.getInstance(DeviceTracking.this).getTimeZone());
				request.setResponseListener(DeviceTracking.this);
				request.execute(params);
			} catch (Exception ex){
				ex.printStackTrace();
			}
		}
	};

	Timer commandTimer;

	@Override
	public void onResponse(String methodName, int requestCode, String result) {
		switch (requestCode) {
			case 0:
				try {
					JSONObject jsonObject = new JSONObject(result);
					// The update message below is posted whatever the state, so a state other than
					// 0 redraws with the deviceInfo kept from the last good poll.
					if (jsonObject.getInt("state") == 0) {
						deviceInfo = new DeviceInfo();
						deviceInfo.deviceId = SettingsStore.getInstance(DeviceTracking.this).getSelectedDevice();
						deviceInfo.name = SettingsStore.getInstance(DeviceTracking.this).getSelectedDeviceName();
						deviceInfo.positionTime = jsonObject.getString("positionTime");
						deviceInfo.lng = Double.parseDouble(jsonObject.getString("lng"));
						deviceInfo.lat = Double.parseDouble(jsonObject.getString("lat"));
						deviceInfo.course = jsonObject.getString("course");
						deviceInfo.altitude = jsonObject.getString("altitude");
						// An absent or empty fence field leaves fenceAlarm unchanged from the
						// previous poll.
						if (jsonObject.has("qfbj") && jsonObject.getString("qfbj").length() > 0) {
							deviceInfo.fenceStatus = jsonObject.getInt("qfbj");
							if (jsonObject.getInt("qfbj") == 1) {
								fenceAlarm = true;
							} else {
								fenceAlarm = false;
							}
						}
						deviceInfo.speed = Double.parseDouble(jsonObject.getString("speed"));
						deviceInfo.stopped = jsonObject.getInt("isStop") == 1;
						// The stop and offline durations are optional; a missing key leaves the
						// field unset, and the duration text checks for null.
						try {
							deviceInfo.stm = jsonObject.getString("stm");
						} catch (Exception ex) {

						}

						try {
							deviceInfo.ofl = jsonObject.getString("ofl");
						} catch (Exception ex) {

						}
						try {
							deviceInfo.gpsType = jsonObject.getInt("isGPS");

							deviceInfo.statusSuffix = "";
							// A status such as 3-abc yields code 3 and suffix abc, with the
							// before-expiry and end resource strings removed from the suffix; a
							// plain number is read directly.
							if (jsonObject.getString("status").indexOf("-") >= 0) {
								String status[] = jsonObject.getString("status").split("-");
								deviceInfo.status = Integer.parseInt(status[0]);
								if (status.length > 1) {
									deviceInfo.statusSuffix = status[1];
								}
								deviceInfo.statusSuffix =
										deviceInfo.statusSuffix.replace(getString(R.string.before_expire), "").replace(
												getString(R.string.the_end), "");
							} else {
								deviceInfo.status = jsonObject.getInt("status");
							}
							if (jsonObject.has("iccid")) {
								deviceInfo.iccid = jsonObject.getString("iccid");
							}
							if (jsonObject.has("work") && jsonObject.getString("work").length() > 0) {
								// Keeps only the text before the first comma; for example a,b
								// gives a.
								if (jsonObject.getString("work").indexOf(",") > -1) {
									deviceInfo.work = jsonObject.getString("work").substring(0,
											jsonObject.getString("work").indexOf(","));
								} else {
									deviceInfo.work = jsonObject.getString("work");
								}
							}
						} catch (JSONException ex) {
							ex.printStackTrace();
							// Returns without posting the update, so a malformed reply leaves the
							// screen as it was.
							return;
						}
					}

					updateHandler.sendEmptyMessage(0);
				} catch (final JSONException ex) {
					ex.printStackTrace();
				}
				break;
			case 200:
				if (result.length() > 0) {
					tipsText.setText(SettingsStore.getInstance(DeviceTracking.this).getSelectedDeviceName() + ":" + result);
				}
				break;
			case 2:
				// The reply body is a bare integer; a negative value means sending failed. Text
				// that is not a number throws.
				int state = Integer.valueOf(result).intValue();
				if (state < 0) {
					Toast.makeText(this, R.string.open_err, Toast.LENGTH_LONG).show();
				} else {

					Toast.makeText(this, R.string.send_cmd_succ, Toast.LENGTH_LONG).show();
				}
				break;
			case 3:
				JSONObject jsonObject = null;
				try {
					jsonObject = new JSONObject(result);
					int s = jsonObject.getInt("state");
					if (s == 0) {
						int response = jsonObject.getInt("isResponse");
						if (response == 0) {
							// When the device has not answered yet, waits 5000 ms (3000 * 1000 /
							// 600) and asks again while the count of retries stays below 3.
							if (responseRetryCount < 3) {
								try {
									Thread.sleep(3000 * 1000 / 600);
								} catch (InterruptedException ex) {
									ex.printStackTrace();
								}
								queryResponseHandler.sendEmptyMessage(0);
							} else {
								Toast.makeText(DeviceTracking.this, R.string.open_wrong, Toast.LENGTH_LONG).show();
								if (null != commandTimer) {
									commandTimer.cancel();
									commandTimer.purge();
								}
								dismissProgressHandler.sendEmptyMessage(0);

							}
						} else {
							Toast.makeText(DeviceTracking.this, R.string.open_success, Toast.LENGTH_LONG).show();
							if (null != commandTimer) {
								commandTimer.cancel();
								commandTimer.purge();
							}
							dismissProgressHandler.sendEmptyMessage(0);

						}
					} else if (s == 2002) {
						if (null != commandTimer) {
							commandTimer.cancel();
							commandTimer.purge();
						}
						dismissProgressHandler.sendEmptyMessage(0);
						Toast.makeText(this, R.string.wait_device_online, Toast.LENGTH_LONG).show();

					} else {
						if (null != commandTimer) {
							commandTimer.cancel();
							commandTimer.purge();
						}
						dismissProgressHandler.sendEmptyMessage(0);
						Toast.makeText(DeviceTracking.this, R.string.ask_time_too_long, Toast.LENGTH_LONG).show();

					}
				} catch (final JSONException ex) {
					ex.printStackTrace();
				}
				break;
		}
	}

	// Skips a point equal to the last recorded one
	private void addTrackPoint(GeoCoordinate latlng) {
		// Appends only when the new point differs from the last stored one, so repeated polls of a
		// stationary device do not grow the track.
		if (null != trackPoints && trackPoints.size() > 0) {
			if (latlng.getWgs84Lat() == trackPoints.get(trackPoints.size() - 1).getWgs84Lat()
					&& latlng.getBd09Lon() == trackPoints.get(trackPoints.size() - 1).getBd09Lon()) {
			} else {
				trackPoints.add(latlng);
			}
		} else {
			trackPoints.add(latlng);
		}
	}

	/**
	 * Sends a command to the stored selected device; the reply arrives in onResponse under
	 * commandRequestId.
	 */
	private void sendCommand(String command, String paramter) {
		ServerRequest request = new ServerRequest(DeviceTracking.this, commandRequestId, true, "SendCommandByAPP");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("SN", "");
		params.put("DeviceID", SettingsStore.getInstance(DeviceTracking.this).getSelectedDevice());
		params.put("CommandType", command);
		params.put("Model", 0);
		params.put("Paramter", paramter);
		request.setResponseListener(DeviceTracking.this);
		request.execute(params);

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btnBack:
				finish();
				break;
			case R.id.btnHome:
				startActivity(new Intent(DeviceTracking.this, Home.class));
				break;
			case R.id.btnRefresh:
				// A manual refresh forces the progress display, the loading text and a zoom on the
				// next update, and requests at once through the countdown.
				showProgress = true;
				zoomOnUpdate = true;
				showLoadingTip = true;
				countdown = 1;
				timerHandler.sendEmptyMessage(0);
				break;
			case R.id.btnSetting:
				startActivity(new Intent(this, Setting.class));
				break;
			case R.id.btnMaps:
				if (null != devicePosition) {
					MapStatus2 variMapStatus = new MapStatus2();
					variMapStatus.setZoom(16);
					variMapStatus.setCenter(devicePosition);
					mapFragment.setMapStatus(variMapStatus);
				}
				break;
			case R.id.btnFollow:
				if (null != myLocation) {
					MapStatus2 variMapStatus = new MapStatus2();
					variMapStatus.setZoom(16);
					variMapStatus.setCenter(myLocation);
					mapFragment.setMapStatus(variMapStatus);
				}
				break;
			case R.id.btnNav:
				try {
					if (null == devicePosition) {
						return;
					}
					Uri uri;
					// For a locale containing both zh and hk with the google map type, the URI
					// uses the BD09 coordinates; in every other case it uses WGS84.
					if (Locale.getDefault().toString().toLowerCase().contains("zh")
							&& Locale.getDefault().toString().toLowerCase().contains("hk")) {
						if (BaseMapFragment.getMapTypeName().toLowerCase().equals("google")) {
							uri = Uri.parse("geo:" + devicePosition.getBd09Lat() + "," + devicePosition.getBd09Lon());
						} else {
							uri = Uri.parse("geo:" + devicePosition.getWgs84Lat() + "," + devicePosition.getWgs84Lon());
						}
					} else {
						uri = Uri.parse("geo:" + devicePosition.getWgs84Lat() + "," + devicePosition.getWgs84Lon());
					}
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				} catch (final ActivityNotFoundException ex) {
					ex.printStackTrace();
				}
				break;
			case R.id.btnStreetView:
				// Street view opens only for map type 2.
				if (mapFragment.getMapType() == 2) {
					startActivity(new Intent(DeviceTracking.this, PanoViewG.class));
				}
				break;
			case R.id.btnVoice:
				// Models 488 and 487 open the voice chat screen; every other model opens the audio
				// screen.
				if (deviceModel == 488 || deviceModel == 487) {
					startActivity(new Intent(DeviceTracking.this, VoiceComm.class));
				} else {
					startActivity(new Intent(DeviceTracking.this, Audio.class));
				}
				break;
		}
	}

	@Override
	public void onMarkerClick(MapMarker marker) {
		mapFragment.showInfoWindow(marker);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Both zoom flags start true so the first device update and the first own-location fix
		// each frame the map.
		zoomOnUpdate = true;
		zoomOnMyLocation = true;

		setContentView(R.layout.activity_device_tracing);

		Application.screenIndex = 0;

		findViewById(R.id.btnBack).setOnClickListener(this);

		findViewById(R.id.btnRefresh).setOnClickListener(this);

		findViewById(R.id.btnMaps).setOnClickListener(this);

		findViewById(R.id.btnFollow).setOnClickListener(this);

		findViewById(R.id.btnNav).setOnClickListener(this);

		findViewById(R.id.btnSetting).setOnClickListener(this);
		findViewById(R.id.btnVoice).setOnClickListener(this);
		findViewById(R.id.btnStreetView).setOnClickListener(this);
		findViewById(R.id.btnHome).setOnClickListener(this);
		fenceAlarmLayout = (LinearLayout) findViewById(R.id.ll_res_no_34);

		// Login type 0 finds the model by matching the selected id in the cached device list; any
		// other login type reads the stored model.
		if (0 == SettingsStore.getInstance(DeviceTracking.this).getLoginType()) {
			for (int i = 0; i < Application.getDeviceList().length(); i++) {
				try {
					JSONObject jsonObject = Application.getDeviceList().getJSONObject(i);
					if (SettingsStore.getInstance(DeviceTracking.this).getSelectedDevice() == jsonObject.getInt("id")) {
						deviceModel = jsonObject.getInt("model");
						break;
					}
				} catch (final JSONException ex) {
					ex.printStackTrace();
				}
			}
		} else {
			deviceModel = SettingsStore.getInstance(DeviceTracking.this).getSelectedDeviceModel();
		}

		logoImage = (ImageView) findViewById(R.id.aIco);

		// This user name hides the map-type and voice buttons and shows the test-account panel
		// with the plain logo.
		if (SettingsStore.getInstance(DeviceTracking.this).getUserName().equals("000test")) {
			findViewById(R.id.btnMapTypeSetting).setVisibility(View.GONE);
			findViewById(R.id.llTestAccount).setVisibility(View.VISIBLE);
			findViewById(R.id.btnVoice).setVisibility(View.GONE);
			logoImage.setVisibility(View.VISIBLE);

			logoImage.setImageResource(R.drawable.logo);

		} else {
			findViewById(R.id.llTestAccount).setVisibility(View.GONE);
			if (SettingsStore.getInstance(DeviceTracking.this).getMapType() == 1) {
				logoImage.setVisibility(View.VISIBLE);
				logoImage.setImageResource(R.drawable.logo_watermark);
			} else {
				logoImage.setVisibility(View.INVISIBLE);
			}
		}

		tipsText = (TextView) findViewById(R.id.txtTips);
		tipsText.setText(SettingsStore.getInstance(DeviceTracking.this).getSelectedDeviceName() + ":"
				+ getResources().getString(R.string.loading));
		timerText = (TextView) findViewById(R.id.txtTimer);
		mapFragment = BaseMapFragment.createMapFragment();
		FragmentTransaction mMapFragmentTransaction = getFragmentManager().beginTransaction();
		mMapFragmentTransaction.replace(R.id.map, mapFragment);
		mMapFragmentTransaction.commit();
		// In modes 1 and 2, any pan that moves the center more than 0.00001 degrees from the
		// followed point snaps the map back to it; in mode 0 the user can pan freely.
		mapFragment.setOnFMapStatusChangedListener(new MapCallbacks.OnMapStatusChangedListener() {
			@Override
			public void onMapStatusChanged(MapStatus2 mapStatus) {
				GeoCoordinate latlng = null;

				if (followMode == 1) {
					latlng = myLocation;
				} else if (followMode == 2) {
					latlng = devicePosition;
				}

				if (null != latlng && (Math.abs(latlng.getWgs84Lat() - mapStatus.getCenter().getWgs84Lat()) > 0.00001
						|| Math.abs(latlng.getWgs84Lon() - mapStatus.getCenter().getWgs84Lon()) > 0.00001)) {
					MapStatus2 variMapStatus = new MapStatus2();
					variMapStatus.setCenter(latlng);
					mapFragment.setMapStatus(variMapStatus);
				}
			}
		});

		mapFragment.setOnFMyLocationListener(new MapCallbacks.OnMyLocationListener() {
			@Override
			public void onMyLocation(GeoCoordinate location) {

				if (null != location && (location.getWgs84Lat() != 0 || location.getWgs84Lon() != 0)) {
					// Ignore fixes that are practically at 0,0
					if (location.getWgs84Lat() < 0.00000001
							&& location.getWgs84Lon() < 0.00000001
							&& location.getWgs84Lat() > -0.00000001
							&& location.getWgs84Lon() > -0.00000001) {
						return;
					}
					myLocation = location;
					// The fix is stored even when paused, so the link line and distance can use it
					// after resume.
					if (resumed) {
						if (followMode == 0 && zoomOnMyLocation) {
							fitMarkers();
						} else if (followMode == 1) {
							MapStatus2 variMapStatus = new MapStatus2();
							variMapStatus.setCenter(myLocation);
							mapFragment.setMapStatus(variMapStatus);
						}
						zoomOnMyLocation = false;
						drawLinkLine();
						updateDistance();
					}
				}
			}

		});

		mapFragment.setOnGeocodeListener(new MapCallbacks.OnGeocodeListener() {

			@Override
			public void onGeocode(String address) {
				// The reverse geocoding result replaces the tips text; an empty address hides the
				// text view.
				if (address.length() > 0) {
					tipsText.setVisibility(View.VISIBLE);
					tipsText.setText(SettingsStore.getInstance(DeviceTracking.this).getSelectedDeviceName() + ":" + address);

				} else {
					tipsText.setVisibility(View.GONE);
				}
			}
		});

		findViewById(R.id.btnZoomIn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each tap changes the zoom by one level and disables the button at the fragment's
				// limit, while enabling the opposite button.
				mapFragment.setZoomLevel(mapFragment.getMapStatus().getZoom() + 1);
				if (mapFragment.getMapStatus().getZoom() >= mapFragment.getMaxZoomLevel()) {
					findViewById(R.id.btnZoomIn).setEnabled(false);
				}
				findViewById(R.id.btnZoomOut).setEnabled(true);
			}
		});

		findViewById(R.id.btnZoomOut).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mapFragment.setZoomLevel(mapFragment.getMapStatus().getZoom() - 1);
				if (mapFragment.getMapStatus().getZoom() <= mapFragment.getMinZoomLevel()) {
					findViewById(R.id.btnZoomOut).setEnabled(false);
				}

				findViewById(R.id.btnZoomIn).setEnabled(true);
			}
		});


		((CheckBox) findViewById(R.id.chkTerrain)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mapFragment.getMapStatus();
				// Checked selects mode 2 and unchecked mode 1, keeping the current map type.
				if (((CheckBox) findViewById(R.id.chkTerrain)).isChecked()) {
					mapFragment.setMapMode(mapFragment.getMapType(), 2);
				} else {
					mapFragment.setMapMode(mapFragment.getMapType(), 1);
				}
			}
		});

		((CheckBox) findViewById(R.id.chkTerrain)).setChecked(true);

		// Sends the TOUCHUAN command with the DMSC# parameter to the selected device.
		findViewById(R.id.btnLock).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				sendCommand(
						"TOUCHUAN",
						"DMSC#");
			}
		});

		findViewById(R.id.btnHistory).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				startActivity(new Intent(DeviceTracking.this, DeviceHistory.class));
			}
		});

		findViewById(R.id.btnMapTypeSetting).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				AlertDialog.Builder builder = new AlertDialog.Builder(DeviceTracking.this);
				View activityView =
						LayoutInflater.from(DeviceTracking.this).inflate(R.layout.fragment_screen_setting, null);
				// Dismisses a dialog left from an earlier tap before building a new one.
				if (null != mapTypeDialog) {
					mapTypeDialog.dismiss();
				}
				final RadioGroup settingsRadioGroup = (RadioGroup) activityView.findViewById(R.id.rgSettings);
				int mapType = SettingsStore.getInstance(DeviceTracking.this).getMapType();
				switch (mapType) {
					case 2:
						settingsRadioGroup.check(R.id.rbOffline);
						break;
					case 1:
						settingsRadioGroup.check(R.id.rbMapType);
						break;
				}
				settingsRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(final RadioGroup group, final int checkedId) {
						// Either choice saves the map type, configures the map fragment and
						// restarts this screen (login type 0) or the main screen, then finishes,
						// so the new map applies on a fresh fragment.
						mapTypeDialog.dismiss();
						switch (settingsRadioGroup.getCheckedRadioButtonId()) {
							case R.id.rbOffline:
								// Stored type 2 maps to map mode 1. Stored type 1 maps to
								// map mode 4 for zh-CN locales or when Google Maps is absent,
								// and to 2 otherwise.
								SettingsStore.getInstance(DeviceTracking.this).setMapType(2);
								BaseMapFragment.configure(1, 1);
								Intent intent;
								if (0 == SettingsStore.getInstance(DeviceTracking.this).getLoginType()) {
									intent = new Intent(DeviceTracking.this, DeviceTracking.class);
								} else {
									intent = new Intent(DeviceTracking.this, Main.class);
								}

								startActivity(intent);
								finish();

								break;

							case R.id.rbMapType:

								SettingsStore.getInstance(DeviceTracking.this).setMapType(1);
								if ((Locale.getDefault().toString().toLowerCase().contains("zh") && Locale
										.getDefault().toString().toLowerCase().contains("cn")) || !isGoogleMapsInstalled()) {
									BaseMapFragment.configure(4, 1);
								} else {
									BaseMapFragment.configure(2, 1);
								}
								if (0 == SettingsStore.getInstance(DeviceTracking.this).getLoginType()) {
									intent = new Intent(DeviceTracking.this, DeviceTracking.class);
								} else {
									intent = new Intent(DeviceTracking.this, Main.class);
								}

								startActivity(intent);
								finish();
								break;
						}
					}
				});

				builder.setTitle(R.string.map_type);
				builder.setView(activityView);
				mapTypeDialog = builder.create();
				mapTypeDialog.show();
			}
		});


		// Both login types hide the home button; only login type 0 shows the back button.
		if (0 == SettingsStore.getInstance(DeviceTracking.this).getLoginType()) {
			findViewById(R.id.btnHome).setVisibility(View.GONE);
			findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.btnHome).setVisibility(View.GONE);
			findViewById(R.id.btnBack).setVisibility(View.GONE);
		}

		LocationPermissions.requestLocationPermission(this);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		this.resumed = false;
		// Stops the one-second ticker; onResume starts a new thread each time.
		if (null != this.timerThread) {
			this.timerThread.interrupt();
		}
		mapFragment.onPause();
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String[] permissions,
			int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Passes the permission result on to LocationPermissions.
		LocationPermissions.onLocationPermissionResult(this, requestCode, grantResults);
	}

	@Override
	protected void onResume() {
		this.resumed = true;
		// Re-read on every resume, so a device selected elsewhere is the one tracked, with a
		// track of its own.
		if (deviceId != SettingsStore.getInstance(DeviceTracking.this).getSelectedDevice()) {
			// Switching devices clears the old track and removes its line, so points from two
			// devices are never joined.
			trackPoints.clear();
			if (null != trackLine) {
				mapFragment.removePolyline(trackLine);
			}
		}
		deviceId = SettingsStore.getInstance(DeviceTracking.this).getSelectedDevice();
		countdown = 1;
		timerHandler.sendEmptyMessage(0);
		// Posts one tick per second until interrupted; the handler does the counting on the UI
		// thread.
		timerThread = new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						timerHandler.sendEmptyMessage(0);
						Thread.sleep(1000);
					}
				} catch (final InterruptedException ex) {
					ex.printStackTrace();
				}
			}
		});
		timerThread.start();
		mapFragment.onResume();
		// The own-location layer and compass are turned on only when location consent is recorded
		// and the GPS provider is on.
		if (checkGpsEnabled()) {
			mapFragment.setMyLocationEnabled(true);
			mapFragment.setCompassEnabled(true);
		}
		super.onResume();
	}

	public boolean checkGpsEnabled() {
		LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);

		// Returns false without any prompt when consent for either location permission is not
		// recorded in SettingsStore.
		if (!SettingsStore.getInstance(this).isPrivacyCheck(Manifest.permission.ACCESS_FINE_LOCATION)
				|| !SettingsStore.getInstance(this).isPrivacyCheck(Manifest.permission.ACCESS_COARSE_LOCATION)) {
			return false;
		}

		boolean isGpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (!isGpsEnabled) {
			if (askEnableGps) {
				askEnableGps = false;
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder.setMessage(R.string.gps_cfg_inf);
				builder.setTitle(R.string.confirm_gps_title);
				builder.setPositiveButton(
						R.string.confirm_settings,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								dialog.dismiss();
								Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								startActivityForResult(intent, 0);
							}
						});
				builder.setNegativeButton(R.string.confirm_cancel, null);
				builder.create().show();
			}
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Draws a two-point green line from the device to the own location; the single Polyline2 is
	 * reused and re-added, so only one link line exists.
	 */
	public void drawLinkLine() {
		if (null != myLocation && null != devicePosition) {
			if (null == linkLine) {
				linkLine = new Polyline2();
				linkLine.setColor(Color.rgb(0, 0xFF, 0x33));
				linkLine.setWidth(5);
			}
			List<GeoCoordinate> pts = new ArrayList<GeoCoordinate>();
			pts.add(devicePosition);
			pts.add(myLocation);
			linkLine.setPoints(pts);
			mapFragment.addPolyline(linkLine);
		}
	}

	public void drawTrackLine() {
		// A track needs at least two points, so nothing is drawn until the device has moved once.
		if (trackPoints.size() < 2) {
			return;
		}
		if (null == trackLine) {
			trackLine = new Polyline2();
			trackLine.setColor(Color.rgb(0x20, 0x4A, 0xFF));
			trackLine.setWidth(5);
		}
		trackLine.setPoints(trackPoints);
		mapFragment.addPolyline(trackLine);
	}

	/**
	 * Frames both points when both are known, otherwise centers at zoom 16 on whichever is known,
	 * and does nothing when neither is.
	 */
	private void fitMarkers() {
		if (null != myLocation && null != devicePosition) {
			List<GeoCoordinate> pts = new LinkedList<GeoCoordinate>();
			pts.add(devicePosition);
			pts.add(myLocation);
			mapFragment.zoomToPoints(pts);
		} else if (null != devicePosition) {
			MapStatus2 variMapStatus;
			variMapStatus = new MapStatus2();
			variMapStatus.setZoom(16);
			variMapStatus.setCenter(devicePosition);
			mapFragment.setMapStatus(variMapStatus);
		} else if (null != myLocation) {
			MapStatus2 variMapStatus;
			variMapStatus = new MapStatus2();
			variMapStatus.setZoom(16);
			variMapStatus.setCenter(myLocation);
			mapFragment.setMapStatus(variMapStatus);
		}

	}

	private void updateDistance() {
		// The row is shown only when both points are known and the own location is not at 0 or -1
		// in either axis.
		if (null != devicePosition && null != myLocation && myLocation.getWgs84Lat() != 0 && myLocation.getWgs84Lon() != 0 && myLocation.getWgs84Lat() != -1 && myLocation.getWgs84Lon() != -1) {
			findViewById(R.id.ll_res_no_13).setVisibility(View.VISIBLE);
			double distance =
					GeoUtil.distance(devicePosition.getWgs84Lat(), devicePosition
							.getWgs84Lon(), myLocation.getWgs84Lat(), myLocation.getWgs84Lon());
			// Example: 12345.6 m gives 12km; 4999 m gives 4999m; 15 m or less shows the very-close
			// text; more than 3,000,000 m hides the row.
			if (distance <= 3000000) {
				if (distance <= 15) {
					((TextView) findViewById(R.id.txtDistance)).setText(getResources().getString(R.string.now_distance)
							+ " "
							+ getResources().getString(R.string.really_close));
				} else if (distance < 5000) {
					((TextView) findViewById(R.id.txtDistance)).setText(getResources().getString(R.string.now_distance)
							+ " " + ((int) distance) + "m");
				} else {
					((TextView) findViewById(R.id.txtDistance)).setText(getResources().getString(R.string.now_distance)
							+ " "
							+ ((int) (distance / 1000)) + "km");
				}
			} else {
				findViewById(R.id.ll_res_no_13).setVisibility(View.GONE);
			}
		} else {
			findViewById(R.id.ll_res_no_13).setVisibility(View.GONE);
		}
	}

	private void loadAddress(GeoCoordinate latlng) {
		if (showLoadingTip) {
			tipsText.setText(SettingsStore.getInstance(DeviceTracking.this).getSelectedDeviceName() + ":"
					+ getResources().getString(R.string.loading));
		}

		// Locales containing zh or cn use the server lookup, whose result arrives in onResponse as
		// case 200; others use the map fragment's reverse geocoding, reported through onGeocode.
		if (Locale.getDefault().toString().toLowerCase().contains("zh")
				|| Locale.getDefault().toString().toLowerCase().contains("cn")) {
			ServerRequest request = new ServerRequest(DeviceTracking.this, 200, false, "GetAddressByLatlng");
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("Lat", String.valueOf(latlng.getInputLat()));
			params.put("Lng", String.valueOf(latlng.getInputLon()));
			params.put("MapType", BaseMapFragment.getMapTypeName());
			params.put("Language", Locale.getDefault().toString());
			request.setResponseListener(DeviceTracking.this);
			request.execute(params);
			showLoadingTip = false;
		} else {
			mapFragment.reverseGeocode(latlng);
		}
	}

	private void requestTracking() {
		// Request code 0 routes the reply to the tracking case of onResponse; it queries deviceId
		// as fixed in onResume.
		ServerRequest request = new ServerRequest(DeviceTracking.this, 0, this.showProgress, "GetTracking");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", deviceId);
		params.put("Model", 0);
		params.put("TimeZones", SettingsStore.getInstance(DeviceTracking.this).getTimeZone());
		params.put("MapType", BaseMapFragment.getMapTypeName());
		params.put("Language", Locale.getDefault().toString());
		request.setResponseListener(DeviceTracking.this);
		request.execute(params);
		this.showProgress = false;
	}

	/**
	 * Reports whether the Google Maps package is installed by trying to load its application info;
	 * the package manager throws NameNotFoundException when it is absent.
	 */
	public boolean isGoogleMapsInstalled() {
		boolean checkGoogleApp = false;
		try {
			getPackageManager()
					.getApplicationInfo("com.google.android.apps.maps", 0);
			checkGoogleApp = true;

		} catch (PackageManager.NameNotFoundException e) {
			checkGoogleApp = false;
		}

		return checkGoogleApp;

	}

	void checkVersion() {
	}
}
