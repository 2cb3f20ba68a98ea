/*
 * Runs the live monitoring map. A ticker thread posts to refreshHandler once a second, and each
 * time its countdown reaches zero the device list is requested. onResponse parses that list and
 * hands marker, camera and track drawing to updateMarkersHandler. viewMode decides what the camera
 * follows, and the map callbacks set up in onCreate keep re-centering to match. Selecting a device
 * stores it in SettingsStore and looks up its address, while sendCommand and the GetResponse poll
 * report a command's outcome through toasts.
 */
package com.fw.gps.xinmai.yichen.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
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
import com.fw.gps.xinmai.yichen.service.Alert;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;

import device.DeviceEntry;
import geo.GeoUtil;
import app.map.BaseMapFragment;
import app.map.MapCallbacks;
import app.map.GeoCoordinate;
import app.map.MapElement;
import app.map.MapMarker;
import app.map.MapStatus2;
import app.map.Polyline2;
import model.DeviceInfo;
import ui.TipDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the replies for the device list, address, command and poll requests, and handles marker
 * clicks. The lists and maps below are rebuilt from each device-list reply and read by the UI
 * handlers.
 */
public class Monitoring extends BaseActivity implements ServerRequest.ResponseListener, MapMarker.OnMarkerClickListener {

	private ImageView mapTypeIcon;

	private AlertDialog mapTypeDialog;

	private BaseMapFragment mapFragment = null;

	/**
	 * Set in onCreate so that the first marker update fits or zooms the camera;
	 * updateMarkersHandler clears it after one pass.
	 */
	boolean pendingFit = false;
	/**
	 * Twenty reusable polyline slots, one for each drawn track. drawTrack fills slot n for the
	 * n-th enabled track, and the clear-track button removes all of them from the map.
	 */
	Polyline2 track0;
	Polyline2 track1;
	Polyline2 track2;
	Polyline2 track3;
	Polyline2 track4;
	Polyline2 track5;
	Polyline2 track6;
	Polyline2 track7;
	Polyline2 track8;
	Polyline2 track9;
	Polyline2 track10;
	Polyline2 track11;
	Polyline2 track12;
	Polyline2 track13;
	Polyline2 track14;
	Polyline2 track15;
	Polyline2 track16;
	Polyline2 track17;
	Polyline2 track18;
	Polyline2 track19;
	/**
	 * True when any device in the latest list reported qfbj equal to 1; it decides whether the
	 * alarm bar is shown.
	 */
	boolean alarmFlag;

	/**
	 * Lets the first own-location update seen while resumed fit all markers in overview mode; it
	 * is cleared after that update.
	 */
	boolean firstLocation = false;

	private TextView countdownText;
	/**
	 * Seconds between device-list requests. countdown is the tick counter shown on screen and is
	 * reset to this value after each request.
	 */
	private int refreshSeconds = 5;
	private int countdown = refreshSeconds;
	/**
	 * Ticker thread, started in onResume and interrupted in onPause.
	 */
	private Thread refreshThread = null;

	private LinearLayout addressLayout;
	private TextView addressText;

	private LinearLayout alarmLayout;

	/**
	 * Index into devices for the list-track button. -1 means no device has been stepped to yet, so
	 * the next press starts at 0.
	 */
	private int trackIndex = -1;

	/**
	 * Camera targets: selectedLocation is followed in view mode 2, and myLocation, the phone's
	 * last accepted position, in mode 1.
	 */
	private GeoCoordinate selectedLocation;
	private GeoCoordinate myLocation;
	private MapMarker selectedMarker;

	/**
	 * Maps a device id to the DeviceInfo snapshots collected from each list reply, in arrival
	 * order. It is emptied only by the clear-track button.
	 */
	private HashMap deviceTracks;

	private Button modeButton;

	/**
	 * 0 fits all markers, 1 follows myLocation and 2 follows the selected device. The mode button
	 * cycles 0, 1, 2 and back to 0.
	 */
	private int viewMode = 0;

	/**
	 * Request codes passed to ServerRequest and handed back in onResponse. The device list uses 0
	 * and the address lookup uses 1.
	 */
	int codeCommand = 2;
	int codePoll = 3;
	int codeQuery = 4;

	private boolean autoZoom = true;

	private int ownDeviceId = 0;

	/**
	 * Markers added to the map in the last update. onResponse removes each one from the map before
	 * the next list is applied.
	 */
	private List markers;

	private List devices;

	/**
	 * deviceMap and markerMap are both keyed by device id: deviceMap holds the latest DeviceInfo
	 * and markerMap the cached MapMarker. onResponse clears both on a successful list reply.
	 */
	private HashMap deviceMap;

	private HashMap markerMap;

	private ProgressDialog progressDialog;

	Timer pollTimer;

	/**
	 * Number of extra GetResponse polls made for commandId. It is reset to 0 when a new command id
	 * arrives and stops growing at 3.
	 */
	private int retryCount;

	private String pendingStatus;

	String trackSn;

	private int commandId;

	/**
	 * Each message is one tick: countdown drops by one, and at zero the list is requested and the
	 * count restarts. Example: onResume sets countdown to 1, so its first tick requests at once
	 * and shows 5; later ticks show 4, 3, 2 and 1 before the next request.
	 */
	private Handler refreshHandler = new Handler() {
		public void handleMessage(Message msg) {

			try {
				super.handleMessage(msg);

				countdown--;
				if (countdown <= 0) {
					requestMonitorList();
					countdown = refreshSeconds;
				}
				// The resource text holds a #n placeholder, which is replaced with the remaining
				// seconds.
				countdownText.setText(getResources().getString(R.string.auto_refresh_in).replace("#n", String.valueOf(countdown)));

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Passed as the third ServerRequest argument for the device list. It is true only for the
	 * first request and for the one after a refresh press.
	 */
	private boolean firstRequest = true;
	// shows the resolving hint until an address request is sent
	private boolean addressPending = true;
	private boolean isResumed;
	boolean active = true;

	private Handler showProgressHandler = new Handler() {
		public void handleMessage(Message msg) {

			try {
				super.handleMessage(msg);

				progressDialog = new ProgressDialog(Monitoring.this);
				progressDialog.setMessage(getResources().getString(R.string.loading));
				progressDialog.setCancelable(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.show();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Dismisses the progress dialog if one is open and nulls the field, so a second post does
	 * nothing.
	 */
	private Handler hideProgressHandler = new Handler() {
		public void handleMessage(Message msg) {

			try {
				super.handleMessage(msg);

				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Sends one GetResponse poll for commandId with the user's time zone. The reply comes back to
	 * onResponse under codePoll, which may post this handler again to poll once more.
	 */
	private Handler requestHandler = new Handler() {
		public void handleMessage(Message msg) {

			try {
				super.handleMessage(msg);

				ServerRequest request = new ServerRequest(Monitoring.this, codePoll, false, "GetResponse");
				HashMap params = new HashMap();
				params.put("CommandID", commandId);
				params.put("TimeZones", SettingsStore.getInstance(Monitoring.this).getTimeZone());
				request.setResponseListener(Monitoring.this);
				request.execute(params);

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	private Handler refreshDistanceHandler = new Handler() {
		public void handleMessage(Message msg) {

			try {
				super.handleMessage(msg);

				if (myLocation == null || myLocation.getWgs84Lat() == 0.0d || myLocation.getWgs84Lon() == 0.0d || myLocation.getWgs84Lat() == -1.0 || myLocation.getWgs84Lon() == -1.0) {
					return;
				}
				System.out.println("refreshDistancehandler ::: " + myLocation.getWgs84Lat() + "    " + myLocation.getWgs84Lon());
				for (int i = 0; i < devices.size(); i++) {
					int deviceId = ((DeviceInfo) devices.get(i)).id;
					GeoCoordinate deviceLoc = BaseMapFragment.toCoordinate(((DeviceInfo) devices.get(i)).lat, ((DeviceInfo) devices.get(i)).lng);
					MapMarker marker = (MapMarker) markerMap.get(deviceId);
					if (marker == null) {
						continue;
					}

					String distance = "";
					double dis = GeoUtil.distance(deviceLoc.getWgs84Lat(), deviceLoc.getWgs84Lon(), myLocation.getWgs84Lat(), myLocation.getWgs84Lon());
					if (dis < 3E06) {
						if (dis <= 15) {
							distance = getResources().getString(R.string.here);
						} else if (dis < 5000) {
							distance = (int) dis + "m";
						} else {
							distance = (int) (dis / 1000) + "km";
						}
					}

					if (TextUtils.isEmpty(distance)) {
						marker.setTitle(((DeviceInfo) devices.get(i)).name);
					} else {
						marker.setTitle(((DeviceInfo) devices.get(i)).name + "[" + distance + "]");
					}
					mapFragment.addMarker(marker);

				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Applies the latest devices list to the map on the handler's thread: markers are updated, the
	 * camera moves according to viewMode, and enabled tracks are redrawn. Any exception is printed
	 * and ends the pass early.
	 */
	private Handler updateMarkersHandler = new Handler() {
		public void handleMessage(Message msg) {

			try {
				super.handleMessage(msg);

				if (alarmFlag) {
					alarmLayout.setVisibility(View.VISIBLE);
				} else {
					alarmLayout.setVisibility(View.GONE);
				}
				// Moves the stored selected device to the end of the list so its marker is added
				// to the map after all the others. A device id of 0 is never treated as selected.
				for (int i = 0; i < devices.size(); i++) {
					if (((DeviceInfo) devices.get(i)).id != 0 && ((DeviceInfo) devices.get(i)).id == SettingsStore.getInstance(Monitoring.this).getSelectedDevice()) {

						DeviceInfo device = (DeviceInfo) devices.get(i);
						devices.remove(i);
						devices.add(devices.size(), device);
					}
				}

				for (int i = 0; i < devices.size(); i++) {

					int deviceId = ((DeviceInfo) devices.get(i)).id;
					// A device whose stored entry matches on status, course, latitude and
					// longitude keeps its current marker and is skipped.
					if (deviceMap.containsKey(deviceId)) {
						if (((DeviceInfo) deviceMap.get(deviceId)).status == ((DeviceInfo) devices.get(i)).status && ((DeviceInfo) deviceMap.get(deviceId)).course == ((DeviceInfo) devices.get(i)).course
								&& ((DeviceInfo) deviceMap.get(deviceId)).lat == ((DeviceInfo) devices.get(i)).lat && ((DeviceInfo) deviceMap.get(deviceId)).lng == ((DeviceInfo) devices.get(i)).lng) {
							continue;
						}
					}

					GeoCoordinate location = BaseMapFragment.toCoordinate(((DeviceInfo) devices.get(i)).lat, ((DeviceInfo) devices.get(i)).lng);

					// Markers are created once per id and cached in markerMap; clicking one
					// selects that device.
					MapMarker marker = (MapMarker) markerMap.get(deviceId);
					if (marker == null) {
						marker = new MapMarker();
						marker.setId(deviceId + "");
						marker.setType(MapElement.TYPE_ICON);
						marker.setOnMarkerClickListener(new MapMarker.OnMarkerClickListener() {

							@Override
							public void onMarkerClick(MapMarker insMarker) {
								selectDevice(deviceId);
							}
						});
						markerMap.put(deviceId, marker);
					}

					// Distance is added only when myLocation is set and neither of its coordinates
					// is 0 or -1. Up to 15 shows the here string, under 5000 shows whole metres,
					// and under 3,000,000 shows truncated kilometres. For example, 4200 gives
					// 4200m and 12,345 gives 12km. At 3,000,000 or more the title is the plain
					// name.
					String distance = "";
					if (myLocation != null && myLocation.getWgs84Lat() != 0.0d && myLocation.getWgs84Lon() != 0.0d && myLocation.getWgs84Lat() != -1.0d && myLocation.getWgs84Lon() != -1.0d) {
						double dis = GeoUtil.distance(location.getWgs84Lat(), location.getWgs84Lon(), myLocation.getWgs84Lat(), myLocation.getWgs84Lon());
						if (dis < 3E06) {

							if (dis <= 15) {
								distance = getResources().getString(R.string.here);
							} else if (dis < 5000) {
								distance = (int) dis + "m";
							} else {
								distance = (int) (dis / 1000) + "km";
							}
						}
					}
					if (TextUtils.isEmpty(distance)) {
						marker.setTitle(((DeviceInfo) devices.get(i)).name);
					} else {
						marker.setTitle(((DeviceInfo) devices.get(i)).name + "[" + distance + "]");
					}
					marker.setPosition(location);
					// course must parse as an integer; otherwise the NumberFormatException ends
					// the whole update. The icon is chosen from course and status.
					marker.setIcon(ColorUtil.getIconResource(Integer.parseInt(((DeviceInfo) devices.get(i)).course), ((DeviceInfo) devices.get(i)).status));

					marker.setFenceStatus(((DeviceInfo) devices.get(i)).qfbj);

					// The stored selected device sets selectedLocation and selectedMarker, which
					// the mode 2 camera step below centers on.
					if (SettingsStore.getInstance(Monitoring.this).getSelectedDevice() == ((DeviceInfo) devices.get(i)).id) {

						selectedLocation = location;
						selectedMarker = marker;

					}

					// Status codes 1, 0, 5, 3, 4 and 6 map to their strings; any other code gets
					// no text. A non-empty statusDetail is appended after a space.
					String status = "";
					switch (((DeviceInfo) devices.get(i)).status) {
					case 1:
						status = getResources().getString(R.string.status_on);
						break;
					case 0:
						status = getResources().getString(R.string.status_off);
						break;
					case 5:
						status = getResources().getString(R.string.status_alarm);
						break;
					case 3:
						status = getResources().getString(R.string.status_on_acc);
						break;
					case 4:
						status = getResources().getString(R.string.status_idling);
						break;
					case 6:
						status = getResources().getString(R.string.status_stop_GPS);
						break;
					default:
						status = "";
						break;
					}

					if (((DeviceInfo) devices.get(i)).statusDetail != null && ((DeviceInfo) devices.get(i)).statusDetail.length() > 0) {
						status += " " + ((DeviceInfo) devices.get(i)).statusDetail;
					}
					// Position-source label chosen from gpsType. Codes 1 and 4 share a label, and
					// unmatched codes leave it empty.
					String gps = "";
					switch (((DeviceInfo) devices.get(i)).gpsType) {
					case 0:
						gps = "LBS";
						break;
					case 1:
						gps = "北斗";
						break;
					case 2:
						gps = "WIFI";
						break;
					case 4:
						gps = "北斗";
						break;
					case 5:
						gps = "GLONASS";
						break;
					}

					// The snippet lines are: name with source and status, then work, position
					// time, and speed in Km/h. Altitude and stop time are added below when
					// present.
					String snippet = ((DeviceInfo) devices.get(i)).name + " " + gps + " " + status + "\n" + ((DeviceInfo) devices.get(i)).work + "\n" + ((DeviceInfo) devices.get(i)).positionTime + "\n"
							+ getResources().getString(R.string.speed) + ":" + ((DeviceInfo) devices.get(i)).speed + "Km/h  ";

					if (((DeviceInfo) devices.get(i)).altitude != "" && ((DeviceInfo) devices.get(i)).altitude.length() > 0) {
						snippet += "\n" + getResources().getString(R.string.altitude) + ((DeviceInfo) devices.get(i)).altitude + " " + getResources().getString(R.string.m);
					}
					// stm is a count of minutes split into days, hours and minutes. For example,
					// 1565 gives 1 day (1565/60/24), 2 hours (125/60) and 5 minutes. Hours are
					// shown when either hours or days are non-zero, and minutes are always shown.
					if (((DeviceInfo) devices.get(i)).stopped && ((DeviceInfo) devices.get(i)).stm != null && ((DeviceInfo) devices.get(i)).stm.length() > 0) {
						int day = Integer.parseInt(((DeviceInfo) devices.get(i)).stm) / 60 / 24;
						int hour = (Integer.parseInt(((DeviceInfo) devices.get(i)).stm) - day * 24 * 60) / 60;
						int minute = Integer.parseInt(((DeviceInfo) devices.get(i)).stm) - day * 24 * 60 - hour * 60;

						snippet += "\n" + getResources().getString(R.string.stop_duration) + ":" + (day > 0 ? day + getResources().getString(R.string.day) : "")
								+ (hour > 0 || day > 0 ? hour + getResources().getString(R.string.hour) : "") + minute + getResources().getString(R.string.min_short);
					}
					marker.setSnippet(snippet);
					mapFragment.addMarker(marker);

					// Records the device as drawn and keeps the marker in markers so that the next
					// list reply removes it from the map.
					deviceMap.put(((DeviceInfo) devices.get(i)).id, ((DeviceInfo) devices.get(i)));
					markers.add(marker);

				}
				// In mode 2 the camera centers on the selected device, zooming to 16 only on the
				// first pass. The device is then selected again so its info window and address
				// refresh. In overview mode, all markers are fitted only on the first pass.
				if (viewMode == 2 && selectedLocation != null) {

					MapStatus2 ms = new MapStatus2();
					ms.setCenter(selectedLocation);
					if (pendingFit) {
						ms.setZoom(16);
					}

					mapFragment.setMapStatus(ms);
					selectDevice(SettingsStore.getInstance(Monitoring.this).getSelectedDevice());
				} else if (viewMode == 0 && pendingFit) {
					fitAllMarkers();
				}
				pendingFit = false;
				// Draws at most 20 tracks. Slots 0 to 19 go, in map iteration order, to tracks
				// whose first snapshot's sn has its boolean setting true. A track with that
				// setting off takes no slot.
				Iterator iter = deviceTracks.entrySet().iterator();
				int num = 0;

				while (iter.hasNext() && num < 20) {
					Map.Entry entry = (Map.Entry) iter.next();
					List track = (List) entry.getValue();
					if (SettingsStore.getInstance(Monitoring.this).getBooleanValue(((DeviceInfo) track.get(0)).sn)) {
						drawTrack(track, num);
						num++;
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Replaces any open menu with a new TipDialog titled with the selected device name. Each of
	 * its three buttons closes the dialog and opens the track, history or settings screen.
	 */
	private void showMenuDialog() {
		if (menuDialog != null) {
			menuDialog.cancel();
		}
		menuDialog = new TipDialog(this, SettingsStore.getInstance(this).getSelectedDeviceName());
		// The buttons exist once the dialog is shown.
		menuDialog.show();
		menuDialog.leftButton.setText(R.string.device_track);
		menuDialog.rightButton.setText(R.string.device_history);
		menuDialog.closeButton.setText(R.string.settings);
		menuDialog.leftButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				menuDialog.cancel();
				Intent intent = new Intent(Monitoring.this, DeviceTracking.class);
				startActivity(intent);
			}
		});
		menuDialog.rightButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				menuDialog.cancel();
				Intent intent = new Intent(Monitoring.this, DeviceHistory.class);
				startActivity(intent);
			}
		});
		menuDialog.closeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				menuDialog.cancel();
				Intent intent = new Intent(Monitoring.this, Setting.class);
				startActivity(intent);
			}
		});
	}

	TipDialog menuDialog;

	int statusIndex;

	private String statusText;

	/**
	 * The collections are created here, before onResume starts the ticker whose handlers read
	 * them. The map fragment is committed before its listeners are attached.
	 */
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		firstLocation = true;
		pendingFit = true;
		markers = new LinkedList();
		devices = new LinkedList();
		deviceMap = new HashMap();
		markerMap = new HashMap();

		deviceTracks = new HashMap();

		setContentView(R.layout.monitor_view);
		ownDeviceId = SettingsStore.getInstance(this).getSelectedDevice();

		// Popups start enabled, so selecting a device opens its info window.
		SettingsStore.getInstance(this).setPopupShown(true);
		Application.screenIndex = 1;

		View refreshButton = findViewById(R.id.home_refresh);
		refreshButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With countdown at 1, the posted tick requests the list at once. Resetting
				// firstRequest and addressPending brings back the first-request flag and the
				// resolving hint.
				firstRequest = true;
				addressPending = true;
				countdown = 1;
				refreshHandler.sendEmptyMessage(0);
			}
		});

		countdownText = (TextView) findViewById(R.id.count_down);

		addressLayout = (LinearLayout) findViewById(R.id.bottom_layout);
		// The address bar stays hidden until a device is selected.
		addressLayout.setVisibility(View.INVISIBLE);
		addressText = (TextView) findViewById(R.id.location);
		addressText.setText("");

		alarmLayout = (LinearLayout) findViewById(R.id.alarm_bar);

		View menuButton = findViewById(R.id.show_menu);
		menuButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Monitoring.this, Home.class);
				startActivity(intent);
			}
		});

		mapTypeIcon = (ImageView) findViewById(R.id.map_type_icon);
		// A literal test user name shows the test layout and a terrain icon instead of the map
		// type and audio buttons.
		if (SettingsStore.getInstance(Monitoring.this).getUserName().equals("000test")) {
			findViewById(R.id.map_type).setVisibility(View.GONE);
			findViewById(R.id.test_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.audio_button).setVisibility(View.GONE);
			mapTypeIcon.setVisibility(View.VISIBLE);
			mapTypeIcon.setImageResource(R.drawable.ic_terrain);
		} else {
			findViewById(R.id.test_layout).setVisibility(View.GONE);
			// Model 489 hides the audio button; every other model shows it.
			if (SettingsStore.getInstance(Monitoring.this).getSelectedDeviceModel() == 489) {
				findViewById(R.id.audio_button).setVisibility(View.GONE);
			} else {
				findViewById(R.id.audio_button).setVisibility(View.VISIBLE);
			}
			// Any stored map type other than 1 is rewritten to 2, so later code sees only 1 or 2.
			// Only type 1 shows the public icon.
			if (SettingsStore.getInstance(Monitoring.this).getMapType() != 1) {
				SettingsStore.getInstance(Monitoring.this).setMapType(2);
			}
			if (SettingsStore.getInstance(Monitoring.this).getMapType() == 1) {
				mapTypeIcon.setVisibility(View.VISIBLE);
				mapTypeIcon.setImageResource(R.drawable.ic_public);
			} else {
				mapTypeIcon.setVisibility(View.INVISIBLE);
			}
		}

		View mapTypeButton = findViewById(R.id.map_type);
		mapTypeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(Monitoring.this);
				LayoutInflater inflater = LayoutInflater.from(Monitoring.this);
				View view = inflater.inflate(R.layout.map_type, null);
				// A map type dialog that is still open is dismissed before the new one is built.
				if (mapTypeDialog != null) {
					mapTypeDialog.dismiss();
				}

				final RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.map_group);

				switch (SettingsStore.getInstance(Monitoring.this).getMapType()) {
				case 2:
					radioGroup.check(R.id.default_map);
					break;
				case 1:
					radioGroup.check(R.id.public_traffic);
					break;

				}

				radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Any choice closes the dialog, saves the map type, configures
						// BaseMapFragment, opens Main and finishes this screen.
						mapTypeDialog.dismiss();

						Intent intent;
						switch (radioGroup.getCheckedRadioButtonId()) {
						case R.id.default_map:
							SettingsStore.getInstance(Monitoring.this).setMapType(2);
							BaseMapFragment.configure(1, 1);
							if (SettingsStore.getInstance(Monitoring.this).getLoginType() == 0) {
								intent = new Intent(Monitoring.this, Main.class);
							} else {
								intent = new Intent(Monitoring.this, Main.class);
							}
							startActivity(intent);
							finish();
							break;
						case R.id.public_traffic:
							SettingsStore.getInstance(Monitoring.this).setMapType(1);
							// Type 1 uses configure(4, 1) when the locale string contains both zh
							// and cn, or when Google Play services is not available. Otherwise it
							// uses configure(2, 1).
							if ((Locale.getDefault().toString().toLowerCase().contains("zh")) && (Locale.getDefault().toString().toLowerCase().contains("cn")) || !isPlayServicesAvailable()) {
								BaseMapFragment.configure(4, 1);
							} else {
								BaseMapFragment.configure(2, 1);
							}
							if (SettingsStore.getInstance(Monitoring.this).getLoginType() == 0) {
								intent = new Intent(Monitoring.this, Main.class);
							} else {
								intent = new Intent(Monitoring.this, Main.class);
							}
							startActivity(intent);
							finish();
							break;
						}
					}
				});

				builder.setTitle(R.string.map_type);
				builder.setView(view);
				mapTypeDialog = builder.create();
				mapTypeDialog.show();
			}
		});

		mapFragment = BaseMapFragment.createMapFragment();

		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.full_map, mapFragment);
		fragmentTransaction.commit();
		// In modes 1 and 2 the map snaps back whenever its center drifts more than 0.00001 degrees
		// in latitude or longitude from the followed point, so panning away re-centers it. Mode 0
		// leaves panning alone.
		mapFragment.setOnFMapStatusChangedListener(new MapCallbacks.OnMapStatusChangedListener() {

			@Override
			public void onMapStatusChanged(MapStatus2 mapStatus) {
				GeoCoordinate selected = null;
				if (viewMode == 1) {
					selected = myLocation;
				} else if (viewMode == 2) {
					selected = selectedLocation;
				}
				if (selected != null && (Math.abs((selected.getWgs84Lat() - mapStatus.getCenter().getWgs84Lat())) > 0.00001 || Math.abs(selected.getWgs84Lon() - mapStatus.getCenter().getWgs84Lon()) > 0.00001)) {
					MapStatus2 ms = new MapStatus2();
					ms.setCenter(selected);
					mapFragment.setMapStatus(ms);
				}
			}
		});
		mapFragment.setOnFMyLocationListener(new MapCallbacks.OnMyLocationListener() {

			@Override
			public void onMyLocation(GeoCoordinate point) {
				// Updates that are null or within 0.00000001 degrees of 0,0 on both axes are
				// ignored, so myLocation only takes real positions.
				if (point == null || ((point.getWgs84Lat() == 0 && point.getWgs84Lon() == 0) || (((point.getWgs84Lat() < 0.00000001 && point.getWgs84Lon() < 0.00000001) && (point.getWgs84Lat() > -0.00000001 && point.getWgs84Lon() > -0.00000001))))) {
					return;
				}
				myLocation = point;
				// The camera moves only while the screen is resumed. The first such update fits
				// all markers in mode 0, and firstLocation is cleared in every mode.
				if (isResumed) {
					if (viewMode == 0 && firstLocation) {
						fitAllMarkers();
					} else if (viewMode == 1) {
						MapStatus2 ms = new MapStatus2();
						ms.setCenter(myLocation);
						mapFragment.setMapStatus(ms);
					}
					firstLocation = false;
				}

			}
		});

		mapFragment.setOnPopClickListener(new MapCallbacks.OnPopClickListener() {

			@Override
			public void onPopClick(MapMarker marker) {
				Log.e("aaa", "onPop执行了");
				// Tapping a popup returns to overview mode and drops the selection. The menu
				// dialog opens only for map type 1, with a locale containing neither zh nor cn,
				// and with Google Play services available.
				trackIndex = -1;
				viewMode = 0;
				modeButton.setBackgroundResource(R.drawable.button_earth);
				addressLayout.setVisibility(View.INVISIBLE);
				selectedMarker = null;
				if (SettingsStore.getInstance(Monitoring.this).getMapType() == 1 && !Locale.getDefault().toString().toLowerCase().contains("zh")
						&& !(Locale.getDefault().toString().toLowerCase().contains("cn")) && isPlayServicesAvailable()) {
					showMenuDialog();
				}

			}
		});
		mapFragment.setOnGeocodeListener(new MapCallbacks.OnGeocodeListener() {

			@Override
			public void onGeocode(String address) {
				// An empty geocoder result hides the address bar; otherwise the bar shows the
				// selected device name and the address.
				if (address.length() > 0) {
					addressLayout.setVisibility(View.VISIBLE);
					addressText.setText(SettingsStore.getInstance(Monitoring.this).getSelectedDeviceName() + ":" + address);
				} else {
					addressLayout.setVisibility(View.INVISIBLE);
				}

			}
		});

		findViewById(R.id.zoom_out).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Raises the zoom by one and disables this button once the maximum is reached. The
				// opposite zoom button is enabled again.
				mapFragment.setZoomLevel(mapFragment.getMapStatus().getZoom() + 1);
				if (mapFragment.getMapStatus().getZoom() >= mapFragment.getMaxZoomLevel()) {
					findViewById(R.id.zoom_out).setEnabled(false);
				}
				findViewById(R.id.zoom_in).setEnabled(true);
			}
		});

		findViewById(R.id.zoom_in).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Lowers the zoom by one and disables this button at the minimum, then enables the
				// opposite button again.
				mapFragment.setZoomLevel(mapFragment.getMapStatus().getZoom() - 1);
				if (mapFragment.getMapStatus().getZoom() <= mapFragment.getMinZoomLevel()) {
					findViewById(R.id.zoom_in).setEnabled(false);
				}
				findViewById(R.id.zoom_out).setEnabled(true);
			}
		});

		// When checked, 2 is passed as the second setMapMode argument; when unchecked, 1 is
		// passed. The current map type is kept in both cases.
		final CheckBox liveCheckBox = (CheckBox) findViewById(R.id.live_checkbox);

		liveCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				mapFragment.getMapStatus();
				if (liveCheckBox.isChecked()) {
					mapFragment.setMapMode(mapFragment.getMapType(), 2);
				} else {
					mapFragment.setMapMode(mapFragment.getMapType(), 1);
				}
			}
		});

		liveCheckBox.setChecked(true);

		modeButton = (Button) findViewById(R.id.my_map_mode);
		// Each press moves to the next view mode. Entering 1 turns popups off and jumps to
		// myLocation at zoom 16 if it is known. Entering 2 turns popups on, selects the stored
		// device again and jumps to it. Leaving 2 returns to overview and fits all markers.
		modeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (viewMode == 0) {
					SettingsStore.getInstance(Monitoring.this).setPopupShown(false);
					if (myLocation != null) {
						MapStatus2 ms = new MapStatus2();
						ms.setCenter(myLocation);
						ms.setZoom(16);
						mapFragment.setMapStatus(ms);
					}
					viewMode = 1;
					trackIndex = -1;
					addressLayout.setVisibility(View.INVISIBLE);
					selectedMarker = null;
					modeButton.setBackgroundResource(R.drawable.button_get_my_location);
				} else if (viewMode == 1) {
					SettingsStore.getInstance(Monitoring.this).setPopupShown(true);
					selectDevice(SettingsStore.getInstance(Monitoring.this).getSelectedDevice());
					if (selectedLocation != null) {
						MapStatus2 ms = new MapStatus2();
						ms.setCenter(selectedLocation);
						ms.setZoom(16);
						mapFragment.setMapStatus(ms);
					}
					viewMode = 2;
					modeButton.setBackgroundResource(R.drawable.button_selected_device);
				} else if (viewMode == 2 || devices.size() < 0) {
					SettingsStore.getInstance(Monitoring.this).setPopupShown(false);
					trackIndex = -1;
					viewMode = 0;
					modeButton.setBackgroundResource(R.drawable.button_earth);
					addressLayout.setVisibility(View.INVISIBLE);
					fitAllMarkers();
					selectedMarker = null;
				}
			}
		});

		View listTrack = findViewById(R.id.list_track);
		listTrack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (devices.size() > 0) {
					SettingsStore.getInstance(Monitoring.this).setPopupShown(true);
					// Steps through devices in list order and wraps. With 3 devices, an index of 2
					// resets to -1, and the increment then gives 0.
					if (trackIndex >= devices.size() - 1) {
						trackIndex = -1;
					}
					trackIndex++;
					selectDevice(((DeviceInfo) devices.get(trackIndex)).id);
					if (selectedLocation != null) {
						MapStatus2 ms = new MapStatus2();
						ms.setCenter(selectedLocation);
						ms.setZoom(16);
						mapFragment.setMapStatus(ms);
					}
					viewMode = 2;
					modeButton.setBackgroundResource(R.drawable.button_selected_device);

				}
			}
		});

		View pictureButton = findViewById(R.id.get_picture);
		pictureButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The fixed command is sent only when a device is selected (mode 2); otherwise a
				// toast asks the user to select one first.
				if (viewMode == 2) {
					sendCommand("TOUCHUAN", "DMSC#");
				} else {
					Toast.makeText(Monitoring.this, R.string.need_select_watch_first, Toast.LENGTH_LONG).show();
				}

			}
		});

		View audio = findViewById(R.id.audio_button);
		audio.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Models 488 and 487 open VoiceComm; every other model opens Audio.
				if (SettingsStore.getInstance(Monitoring.this).getSelectedDeviceModel() == 488 || SettingsStore.getInstance(Monitoring.this).getSelectedDeviceModel() == 487) {
					Intent intent = new Intent(Monitoring.this, VoiceComm.class);
					startActivity(intent);
					return;
				}
				Intent intent = new Intent(Monitoring.this, Audio.class);
				startActivity(intent);
			}
		});

		View clearTrack = findViewById(R.id.clear_track);
		clearTrack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The track history is dropped and all twenty polylines are removed from the map.
				// The Polyline2 objects stay in their fields, and drawTrack reuses them.
				deviceTracks.clear();
				if (track0 != null) {
					mapFragment.removePolyline(track0);
				}
				if (track1 != null) {
					mapFragment.removePolyline(track1);
				}
				if (track2 != null) {
					mapFragment.removePolyline(track2);
				}
				if (track3 != null) {
					mapFragment.removePolyline(track3);
				}
				if (track4 != null) {
					mapFragment.removePolyline(track4);
				}
				if (track5 != null) {
					mapFragment.removePolyline(track5);
				}
				if (track6 != null) {
					mapFragment.removePolyline(track6);
				}
				if (track7 != null) {
					mapFragment.removePolyline(track7);
				}
				if (track8 != null) {
					mapFragment.removePolyline(track8);
				}
				if (track9 != null) {
					mapFragment.removePolyline(track9);
				}
				if (track10 != null) {
					mapFragment.removePolyline(track10);
				}
				if (track11 != null) {
					mapFragment.removePolyline(track11);
				}
				if (track12 != null) {
					mapFragment.removePolyline(track12);
				}
				if (track13 != null) {
					mapFragment.removePolyline(track13);
				}
				if (track14 != null) {
					mapFragment.removePolyline(track14);
				}
				if (track15 != null) {
					mapFragment.removePolyline(track15);
				}
				if (track16 != null) {
					mapFragment.removePolyline(track16);
				}
				if (track17 != null) {
					mapFragment.removePolyline(track17);
				}
				if (track18 != null) {
					mapFragment.removePolyline(track18);
				}
				if (track19 != null) {
					mapFragment.removePolyline(track19);
				}
			}
		});

	}

	protected void onDestroy() {

		super.onDestroy();

	}

	/**
	 * Returns true only when both location privacy checks pass and the GPS provider is on. When
	 * GPS is off, the prompt is offered at most once per screen instance, because gpsDialogAllowed
	 * is cleared before it shows. Yes opens the system location settings.
	 */
	public boolean checkGpsEnabled() {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (SettingsStore.getInstance(Monitoring.this).isPrivacyCheck(Manifest.permission.ACCESS_FINE_LOCATION) && SettingsStore.getInstance(this).isPrivacyCheck(Manifest.permission.ACCESS_COARSE_LOCATION)) {
			if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				if (gpsDialogAllowed) {
					gpsDialogAllowed = false;
					AlertDialog.Builder builder = new AlertDialog.Builder(Monitoring.this);
					builder.setMessage(R.string.gps_disabled_prompt);
					builder.setTitle(R.string.tip);
					builder.setPositiveButton(R.string.yes, new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							startActivityForResult(intent, 0);
						}
					}).setNegativeButton(R.string.no, null);
					builder.create().show();
				}
				return false;
			} else {
				return true;
			}

		} else {
			return false;
		}
	}

	boolean gpsDialogAllowed = true;

	/**
	 * Back is consumed; other keys get their default handling. Only the first back press, not
	 * repeats, opens the exit dialog.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			showExitDialog();
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	/**
	 * Yes stops the Alert service and then ends the whole process, not just this screen. No only
	 * closes the dialog.
	 */
	protected void showExitDialog() {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
		builder.setMessage(R.string.exit);
		builder.setTitle(R.string.tip);
		builder.setPositiveButton(R.string.yes, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				Intent alarmService = new Intent();

				alarmService.setClass(Monitoring.this, Alert.class);

				stopService(alarmService);

				Process.killProcess(Process.myPid()); // 获取PID

				System.exit(0); // 常规java、c#的标准退出法，返回值为0代表正常退出
			}
		}).setNegativeButton(R.string.no, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

			}
		});
		builder.create().show();
	}

	/**
	 * Clearing isResumed stops own-location updates from moving the camera. The interrupt ends the
	 * ticker loop at its next sleep, so no new ticks are posted while paused.
	 */
	protected void onPause() {
		isResumed = false;
		if (refreshThread != null) {
			refreshThread.interrupt();
		}

		super.onPause();
	}

	/**
	 * Turns one device's snapshots into polyline points, dropping any point equal to the one just
	 * before it, and shows them in slot trackNum. Nothing is drawn with fewer than two entries or
	 * fewer than two distinct points: A, A, B gives A, B, while A, A gives one point and returns.
	 * Slot numbers outside 0 to 19 draw nothing.
	 */
	public void drawTrack(List track, int trackNum) {

		if (track.size() < 2) {
			return;
		}

		List points = new ArrayList();

		for (int i = 0; i < track.size(); i++) {
			// trackSn ends as the last snapshot's sn, and the int stored for it picks the line
			// color below.
			trackSn = ((DeviceInfo) track.get(i)).sn;
			GeoCoordinate loc = BaseMapFragment.toCoordinate(((DeviceInfo) track.get(i)).lat, ((DeviceInfo) track.get(i)).lng);
			if (points.size() > 0 && ((GeoCoordinate) points.get(points.size() - 1)).getWgs84Lat() == loc.getWgs84Lat() && ((GeoCoordinate) points.get(points.size() - 1)).getWgs84Lon() == loc.getWgs84Lon()) {
				continue;
			}
			points.add(loc);

		}
		if (points.size() < 2) {
			return;
		}
		// Each slot keeps one Polyline2 of width 5. It is created on first use and refilled with
		// new points and color on later passes.
		switch (trackNum) {
		case 0:
			if (track0 == null) {
				track0 = new Polyline2();
				track0.setWidth(5);
			}
			track0.setPoints(points);

			track0.setColor(ColorUtil.getColor(SettingsStore.getInstance(Monitoring.this).getIntValue(trackSn)));
			mapFragment.addPolyline(track0);
			break;
		case 1:

			if (track1 == null) {
				track1 = new Polyline2();
				track1.setWidth(5);
			}
			track1.setPoints(points);

			track1.setColor(ColorUtil.getColor(SettingsStore.getInstance(Monitoring.this).getIntValue(trackSn)));
			mapFragment.addPolyline(track1);
			break;
		case 2:

			if (track2 == null) {
				track2 = new Polyline2();
				track2.setWidth(5);
			}
			track2.setPoints(points);

			track2.setColor(ColorUtil.getColor(SettingsStore.getInstance(Monitoring.this).getIntValue(trackSn)));
			mapFragment.addPolyline(track2);
			break;
		case 3:

			if (track3 == null) {
				track3 = new Polyline2();
				track3.setWidth(5);
			}
			track3.setPoints(points);

			track3.setColor(ColorUtil.getColor(SettingsStore.getInstance(Monitoring.this).getIntValue(trackSn)));
			mapFragment.addPolyline(track3);
			break;
		case 4:

			if (track4 == null) {
				track4 = new Polyline2();
				track4.setWidth(5);
			}
			track4.setPoints(points);

			track4.setColor(ColorUtil.getColor(SettingsStore.getInstance(Monitoring.this).getIntValue(trackSn)));
			mapFragment.addPolyline(track4);
			break;
		case 5:

			if (track5 == null) {
				track5 = new Polyline2();
				track5.setWidth(5);
			}
			track5.setPoints(points);

			track5.setColor(ColorUtil.getColor(SettingsStore.getInstance(Monitoring.this).getIntValue(trackSn)));
			mapFragment.addPolyline(track5);
			break;
		case 6:

			if (track6 == null) {
				track6 = new Polyline2();
				track6.setWidth(5);
			}
			track6.setPoints(points);

			track6.setColor(ColorUtil.getColor(SettingsStore.getInstance(Monitoring.this).getIntValue(trackSn)));
			mapFragment.addPolyline(track6);
			break;
		case 7:

			if (track7 == null) {
				track7 = new Polyline2();
				track7.setWidth(5);
			}
			track7.setPoints(points);

			track7.setColor(ColorUtil.getColor(SettingsStore.getInstance(Monitoring.this).getIntValue(trackSn)));
			mapFragment.addPolyline(track7);
			break;
		case 8:

			if (track8 == null) {
				track8 = new Polyline2();
				track8.setWidth(5);
			}
			track8.setPoints(points);

			track8.setColor(ColorUtil.getColor(SettingsStore.getInstance(Monitoring.this).getIntValue(trackSn)));
			mapFragment.addPolyline(track8);
			break;
		case 9:

			if (track9 == null) {
				track9 = new Polyline2();
				track9.setWidth(5);
			}
			track9.setPoints(points);

			track9.setColor(ColorUtil.getColor(SettingsStore.getInstance(Monitoring.this).getIntValue(trackSn)));
			mapFragment.addPolyline(track9);
			break;
		case 10:

			if (track10 == null) {
				track10 = new Polyline2();
				track10.setWidth(5);
			}
			track10.setPoints(points);

			track10.setColor(ColorUtil.getColor(SettingsStore.getInstance(Monitoring.this).getIntValue(trackSn)));
			mapFragment.addPolyline(track10);
			break;
		case 11:

			if (track11 == null) {
				track11 = new Polyline2();
				track11.setWidth(5);
			}
			track11.setPoints(points);

			track11.setColor(ColorUtil.getColor(SettingsStore.getInstance(Monitoring.this).getIntValue(trackSn)));
			mapFragment.addPolyline(track11);
			break;
		case 12:

			if (track12 == null) {
				track12 = new Polyline2();
				track12.setWidth(5);
			}
			track12.setPoints(points);

			track12.setColor(ColorUtil.getColor(SettingsStore.getInstance(Monitoring.this).getIntValue(trackSn)));
			mapFragment.addPolyline(track12);
			break;
		case 13:

			if (track13 == null) {
				track13 = new Polyline2();
				track13.setWidth(5);
			}
			track13.setPoints(points);

			track13.setColor(ColorUtil.getColor(SettingsStore.getInstance(Monitoring.this).getIntValue(trackSn)));
			mapFragment.addPolyline(track13);
			break;
		case 14:

			if (track14 == null) {
				track14 = new Polyline2();
				track14.setWidth(5);
			}
			track14.setPoints(points);

			track14.setColor(ColorUtil.getColor(SettingsStore.getInstance(Monitoring.this).getIntValue(trackSn)));
			mapFragment.addPolyline(track14);
			break;
		case 15:

			if (track15 == null) {
				track15 = new Polyline2();
				track15.setWidth(5);
			}
			track15.setPoints(points);

			track15.setColor(ColorUtil.getColor(SettingsStore.getInstance(Monitoring.this).getIntValue(trackSn)));
			mapFragment.addPolyline(track15);
			break;
		case 16:

			if (track16 == null) {
				track16 = new Polyline2();
				track16.setWidth(5);
			}
			track16.setPoints(points);

			track16.setColor(ColorUtil.getColor(SettingsStore.getInstance(Monitoring.this).getIntValue(trackSn)));
			mapFragment.addPolyline(track16);
			break;
		case 17:

			if (track17 == null) {
				track17 = new Polyline2();
				track17.setWidth(5);
			}
			track17.setPoints(points);

			track17.setColor(ColorUtil.getColor(SettingsStore.getInstance(Monitoring.this).getIntValue(trackSn)));
			mapFragment.addPolyline(track17);
			break;
		case 18:

			if (track18 == null) {
				track18 = new Polyline2();
				track18.setWidth(5);
			}
			track18.setPoints(points);

			track18.setColor(ColorUtil.getColor(SettingsStore.getInstance(Monitoring.this).getIntValue(trackSn)));
			mapFragment.addPolyline(track18);
			break;
		case 19:

			if (track19 == null) {
				track19 = new Polyline2();
				track19.setWidth(5);
			}
			track19.setPoints(points);

			track19.setColor(ColorUtil.getColor(SettingsStore.getInstance(Monitoring.this).getIntValue(trackSn)));
			mapFragment.addPolyline(track19);
			break;

		}
	}

	public boolean isPlayServicesAvailable() {
		// True only when the Google Play services check returns SUCCESS.
		return GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
	}

	/**
	 * Sends a command for the stored selected device, with SN left empty and Model 0. The reply
	 * arrives in onResponse under codeCommand, where a non-negative id starts GetResponse polling.
	 */
	private void sendCommand(String command, String para) {

		ServerRequest request = new ServerRequest(this, codeCommand, true, "SendCommandByAPP");
		HashMap params = new HashMap();
		params.put("SN", "");
		params.put("DeviceID", SettingsStore.getInstance(Monitoring.this).getSelectedDevice());
		params.put("CommandType", command);
		params.put("Model", 0);
		params.put("Paramter", para);
		request.setResponseListener(this);
		request.execute(params);
	}

	/**
	 * Only ids with a cached marker can be selected. That marker becomes the selection and camera
	 * target, its info window opens if popups are on, and the address bar is cleared and shown.
	 */
	public void selectDevice(int markerId) {

		MapMarker marker = (MapMarker) markerMap.get(markerId);
		if (marker == null) {
			return;
		}
		selectedMarker = marker;
		selectedLocation = marker.getPosition();
		if (SettingsStore.getInstance(Monitoring.this).isPopupShown()) {
			mapFragment.showInfoWindow(selectedMarker);
		}
		addressText.setText("");
		addressLayout.setVisibility(View.VISIBLE);
		// The marker id is the device id as a string, set when the marker was created. Without a
		// deviceMap entry, nothing is stored and no address is requested.
		DeviceInfo deviceInfo = (DeviceInfo) deviceMap.get(Integer.parseInt(marker.getId()));
		if (deviceInfo == null) {
			return;
		}
		SettingsStore.getInstance(Monitoring.this).setSelectedDevice(deviceInfo.id);
		SettingsStore.getInstance(Monitoring.this).setSelectedDeviceName(deviceInfo.name);
		SettingsStore.getInstance(Monitoring.this).setSelectedDeviceModel(deviceInfo.model);

		boolean commandFound = false;
		// Copies the sendCommand string from the first entry in Application's device array whose
		// id matches the newly stored device.
		for (int i = 0; i < Application.getDeviceArray().length(); i++) {

			JSONObject device;
			try {
				device = Application.getDeviceArray().getJSONObject(i);
				if (SettingsStore.getInstance(Monitoring.this).getSelectedDevice() == device.getInt("id")) {
					SettingsStore.getInstance(Monitoring.this).setCommand(device.getString("sendCommand"));
					commandFound = true;
					break;
				}
			} catch (JSONException e) {
				// A malformed entry is skipped and the search goes on.
				e.printStackTrace();
			}
		}
		// When no entry matches, the fixed default string is stored instead.
		if (!commandFound) {
			SettingsStore.getInstance(Monitoring.this).setCommand("0-0-0-0-0");
		}

		// requestAddress does nothing unless the address bar is visible, which the steps above
		// ensure.
		requestAddress(selectedLocation);

	}

	/**
	 * Switches to mode 2 with popups on and selects the clicked device by its numeric marker id.
	 */
	@Override
	public void onMarkerClick(MapMarker marker) {
		trackIndex = -1;
		viewMode = 2;
		SettingsStore.getInstance(Monitoring.this).setPopupShown(true);
		modeButton.setBackgroundResource(R.drawable.button_selected_device);
		selectDevice(Integer.parseInt(marker.getId()));
		MapStatus2 mapStatus = new MapStatus2();
		mapFragment.setMapStatus(mapStatus);

	}

	/**
	 * Sets countdown to 1 and posts a tick, so the list is requested at once. It then starts a
	 * thread that posts a tick every second until onPause interrupts it. The location and compass
	 * layers are turned on only when checkGpsEnabled returns true.
	 */
	protected void onResume() {
		super.onResume();
		Application.screenIndex = 1;
		isResumed = true;
		countdown = 1;
		refreshHandler.sendEmptyMessage(0);

		refreshThread = new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						refreshHandler.sendEmptyMessage(0);
						Thread.sleep(1000);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		refreshThread.start();

		mapFragment.onResume();

		if (checkGpsEnabled()) {
			mapFragment.setMyLocationEnabled(true);
			mapFragment.setCompassEnabled(true);
		}
	}

	@Override
	public void onResponse(String method, int code, String response) {
		try {

			// The code is the request code given to ServerRequest. 0 is the device list, 1 is the
			// address lookup, codeCommand is sendCommand and codePoll is GetResponse.
			if (code == 0) {
				try {
					JSONObject jsonResponse = new JSONObject(response);
					int state = jsonResponse.getInt("state");
					// Markers from the previous reply are removed from the map before state is
					// checked, so they disappear even on an error reply. Any failure in this
					// removal is ignored.
					try {
						for (int i = 0; i < markers.size(); i++) {
							mapFragment.removeMarker((MapMarker) markers.get(i));
						}
						markers.clear();
					} catch (Exception e) {
					}

					if (state == 0) {

						// Only a successful reply clears the device list and both id maps; they
						// are then refilled from the devices array.
						devices.clear();
						deviceMap.clear();
						markerMap.clear();

						JSONArray jsonArray = jsonResponse.getJSONArray("devices");
						int length;
						length = jsonArray.length();

						statusText = "";
						statusIndex = 0;
						alarmFlag = false;

						for (int i = 0; i < length; i++) {
							JSONObject deviceJson = jsonArray.getJSONObject(i);

							DeviceInfo deviceInfo = new DeviceInfo();
							deviceInfo.id = deviceJson.getInt("id");

							deviceInfo.name = deviceJson.getString("name");
							deviceInfo.positionTime = deviceJson.getString("positionTime");
							deviceInfo.model = deviceJson.getInt("model");
							// lng, lat and speed arrive as strings and are parsed as doubles. A
							// missing key or bad number throws and drops the rest of the reply.
							deviceInfo.lng = Double.parseDouble(deviceJson.getString("lng"));
							deviceInfo.lat = Double.parseDouble(deviceJson.getString("lat"));

							deviceInfo.sn = deviceJson.getString("sn");

							// An sn with no stored color (-1) is given i % 21. For example, the
							// 23rd device (i = 22) gets color 1.
							if (SettingsStore.getInstance(Monitoring.this).getIntValue(deviceInfo.sn) == -1) {
								SettingsStore.getInstance(Monitoring.this).setIntValue(deviceInfo.sn, (i % 21));
							}

							deviceInfo.course = deviceJson.getString("course");
							deviceInfo.altitude = deviceJson.getString("altitude");
							deviceInfo.work = deviceJson.getString("work");
							// qfbj is read only when it is present and non-empty, and any device
							// with the value 1 turns the alarm bar on.
							if (deviceJson.has("qfbj") && deviceJson.getString("qfbj").length() > 0) {
								deviceInfo.qfbj = deviceJson.getInt("qfbj");
								if (deviceJson.getInt("qfbj") == 1) {
									alarmFlag = true;
								}
							}
							deviceInfo.speed = Double.parseDouble(deviceJson.getString("speed"));
							deviceInfo.gpsType = deviceJson.getInt("isGPS");
							deviceInfo.stopped = deviceJson.getInt("isStop") == 1;
							deviceInfo.stm = deviceJson.getString("stm");
							deviceInfo.statusDetail = "";
							// A status with a hyphen is split there. For example, 3-x gives status
							// 3 and detail x, and two resource strings are then removed from the
							// detail. A status without a hyphen is read as an int.
							if (deviceJson.getString("status").indexOf("-") >= 0) {
								String[] words = deviceJson.getString("status").split("-");
								deviceInfo.status = Integer.parseInt(words[0]);
								if (words.length > 1) {
									deviceInfo.statusDetail = words[1];
								}
								deviceInfo.statusDetail = deviceInfo.statusDetail.replace(getString(R.string.cmgp_status1), "").replace(getString(R.string.cmgp_status2), "");
							} else {
								deviceInfo.status = deviceJson.getInt("status");
							}

							devices.add(deviceInfo);

							// Each snapshot is appended to its device's track, so tracks grow by
							// one point per reply until they are cleared.
							List track = (List) deviceTracks.get(deviceInfo.id);
							if (track == null) {
								track = new LinkedList();
								deviceTracks.put(deviceInfo.id, track);
							}
							track.add(deviceInfo);

						}
						pendingStatus = statusText;

						// Marker work is posted to updateMarkersHandler instead of being done
						// here.
						updateMarkersHandler.sendEmptyMessage(0);

					} else if (state == 2002) {
						if (pollTimer != null) {
							pollTimer.cancel();
							pollTimer.purge();
						}
						hideProgressHandler.sendEmptyMessage(0);
						markers.clear();

						return;
					} else {
						if (pollTimer != null) {
							pollTimer.cancel();
							pollTimer.purge();
						}
						hideProgressHandler.sendEmptyMessage(0);

					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (code == 1) {
				// An empty address hides the text line; otherwise the line shows the device name
				// followed by the address.
				if (response.length() > 0) {
					addressText.setVisibility(View.VISIBLE);
					addressText.setText(SettingsStore.getInstance(Monitoring.this).getSelectedDeviceName() + ":" + response);
				} else {
					addressText.setVisibility(View.GONE);
				}
			} else if (code == codeCommand) {

				// The response must parse as an integer. A negative value is shown as device
				// offline; anything else is the queued command's id, whose answer is polled.
				if (Integer.valueOf(response) < 0) {
					Toast.makeText(Monitoring.this, R.string.device_offline, Toast.LENGTH_LONG).show();
				} else {
					commandId = Integer.parseInt(response);
					retryCount = 0;
					requestHandler.sendEmptyMessage(0);
				}
			} else if (code == codePoll) {

				// A state-0 reply with isResponse 0 retries up to three more times, waiting five
				// seconds on the calling thread before each post. A command therefore gets at most
				// four polls before the no-response toast. A reply with isResponse set reports the
				// command as sent.
				JSONObject jsonResponse = new JSONObject(response);
				int state = jsonResponse.getInt("state");
				if (state == 0) {
					boolean isResponse = jsonResponse.getInt("isResponse") != 0;
					if (!isResponse) {
						if (retryCount < 3) {
							retryCount++;
							try {
								Thread.sleep(5000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							requestHandler.sendEmptyMessage(0);
						} else {
							Toast.makeText(Monitoring.this, R.string.device_no_response, Toast.LENGTH_LONG).show();
							if (pollTimer != null) {
								pollTimer.cancel();
								pollTimer.purge();
							}
							hideProgressHandler.sendEmptyMessage(0);
						}
					} else {
						Toast.makeText(Monitoring.this, R.string.command_sent, Toast.LENGTH_LONG).show();
						if (pollTimer != null) {
							pollTimer.cancel();
							pollTimer.purge();
						}
						hideProgressHandler.sendEmptyMessage(0);
					}

				} else if (state == 2002) {
					if (pollTimer != null) {
						pollTimer.cancel();
						pollTimer.purge();
					}
					hideProgressHandler.sendEmptyMessage(0);
					Toast.makeText(Monitoring.this, R.string.login_timeout, Toast.LENGTH_LONG).show();
					return;
				} else {
					if (pollTimer != null) {
						pollTimer.cancel();
						pollTimer.purge();
					}

					hideProgressHandler.sendEmptyMessage(0);
					Toast.makeText(Monitoring.this, R.string.command_sending_failed, Toast.LENGTH_LONG).show();

				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Fits the camera to every cached marker plus myLocation when there are at least two points;
	 * one device with a known own location gives two points and a fit. With a single point that is
	 * myLocation, only zoom 16 is set. A single marker with no own location, or no points at all,
	 * moves nothing.
	 */
	private void fitAllMarkers() {
		List points = new LinkedList();
		Iterator iter = markerMap.entrySet().iterator();

		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			points.add(((MapMarker) entry.getValue()).getPosition());
		}
		if (myLocation != null) {

			points.add(myLocation);
		}

		if (points.size() > 1) {
			mapFragment.zoomToPoints(points);
		} else if (myLocation != null) {
			MapStatus2 mapStatus = new MapStatus2();
			mapStatus.setZoom(16);
			mapFragment.setMapStatus(mapStatus);
		}

	}

	/**
	 * Works only while the address bar is visible, and the resolving hint shows while
	 * addressPending is set. A locale containing zh or cn asks the server (reply code 1) and
	 * clears addressPending, so later lookups keep the old text until the reply arrives. Other
	 * locales use the map's reverse geocoder, whose result reaches the onGeocode listener.
	 */
	private void requestAddress(GeoCoordinate location) {
		if (addressLayout.getVisibility() == View.VISIBLE) {

			if (addressPending) {
				addressText.setText(SettingsStore.getInstance(Monitoring.this).getSelectedDeviceName() + ":" + getResources().getString(R.string.resolving));
			}
			String currentLanguage = Locale.getDefault().toString().toLowerCase();
			if (currentLanguage.toLowerCase().contains("zh") || (Locale.getDefault().toString().toLowerCase().contains("cn"))) {
				ServerRequest request = new ServerRequest(Monitoring.this, 1, false, "GetAddressByLatlng");
				HashMap params = new HashMap();
				// The coordinates are sent in their input form rather than WGS84, together with
				// the current map type name and locale.
				params.put("Lat", String.valueOf(location.getInputLat()));
				params.put("Lng", String.valueOf(location.getInputLon()));
				params.put("MapType", BaseMapFragment.getMapTypeName());
				params.put("Language", Locale.getDefault().toString());
				request.setResponseListener(this);
				request.execute(params);
				addressPending = false;
			} else {
				mapFragment.reverseGeocode(location);
			}
		}
	}

	/**
	 * Asks for the user's device list with time zone, map type and locale. DeviceIDs lists, joined
	 * by commas, the devices with non-empty ids that are not selected in the stored list. For
	 * example, unselected 7 and 12 with 9 selected gives 7,12; when none are unselected it is an
	 * empty string.
	 */
	private void requestMonitorList() {
		ServerRequest request = new ServerRequest(Monitoring.this, 0, firstRequest, "GetMonitorByUserIDSINMO");
		HashMap params = new HashMap();
		params.put("UserID", SettingsStore.getInstance(this).getUserId());
		params.put("TimeZones", SettingsStore.getInstance(this).getTimeZone());
		params.put("MapType", BaseMapFragment.getMapTypeName());
		params.put("Language", Locale.getDefault().toString());
		List deviceList = SettingsStore.getInstance(Monitoring.this).getDeviceList();
		String disabledList = "";
		for (int i = 0; i < deviceList.size(); i++) {
			if (!TextUtils.isEmpty(((DeviceEntry) deviceList.get(i)).getId()) && !((DeviceEntry) deviceList.get(i)).getSelect()) {
				disabledList += (((DeviceEntry) deviceList.get(i)).getId() + ",");
			}
		}
		params.put("DeviceIDs", (disabledList.length() > 0 ? disabledList.substring(0, disabledList.length() - 1) : disabledList));

		request.setResponseListener(this);
		request.execute(params);
		// Timed requests after this pass false until a refresh press sets the flag again.
		firstRequest = false;
	}
}
