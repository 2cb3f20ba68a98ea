/*
 * Replays a device's recorded track on a map. When the map fragment reports it has loaded,
 * loadTrack parses the reply cached in SettingsStore.historyReply into the points list, draws the
 * route line and the markers, and shows the first point. The position seek bar decides which point
 * is shown: every progress change calls showPoint, and playback moves it one step at a time from a
 * background thread through playHandler. focusNextPoint is a one-shot flag: when set, the next
 * showPoint zooms to 16 and opens the info window, then clears it.
 */
package com.fw.gps.xinmai.yichen.activity;

import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Toast;

import com.fw.gps.util.Application;
import com.fw.gps.util.ColorUtil;
import com.fw.gps.util.SettingsStore;
import com.fw.gps.xinmai.yichen.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import model.DeviceInfo;

import org.json.JSONArray;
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

/**
 * Marker clicks come back here, so tapping any track marker moves the seek bar to that marker's
 * point.
 */
public class DeviceHistoryView extends BaseActivity implements MapMarker.OnMarkerClickListener {

	private BaseMapFragment mapFragment = null;
	/**
	 * Set by loadTrack and onMarkerClick just before they change the progress; read and reset by
	 * showPoint.
	 */
	boolean focusNextPoint = false;
	
	/**
	 * Comes from the intent extra "isDrawDot" and defaults to false; when true, each middle point
	 * that is not parked gets a dot marker.
	 */
	boolean drawDots;

	/**
	 * Holds model.DeviceInfo entries in reply order; a point's index is also its seek-bar progress
	 * and its marker tag.
	 */
	private List points;

	Polyline2 routeLine;

	/**
	 * The start and end markers are kept so that a reload can remove them before adding new ones;
	 * parking and dot markers are not kept.
	 */
	MapMarker startMarker;
	MapMarker endMarker;
	/**
	 * Created once and then moved to whichever point is shown.
	 */
	MapMarker currentMarker;
	/**
	 * Only used to tell the first location fix apart from later ones.
	 */
	private GeoCoordinate lastLocation;
	private CheckBox playCheckBox;
	private SeekBar progressBar;
	private SeekBar speedBar;
	/**
	 * Null when playback is not running.
	 */
	private Thread playThread = null;

	/**
	 * Fills points only when the reply's state is 0. Numbers arrive as strings and go through
	 * Double.parseDouble, and only JSONException is caught here.
	 */
	private void loadTrack(String result) {

		try {
			JSONObject object = new JSONObject(result);

			// Cleared first so that a second reply replaces the track rather than adding to it.
			points.clear();

			if (object.getInt("state") == 0) {


				JSONArray array = object.getJSONArray("devices");

				int deviceCount = array.length();

				double totalDistance = 0;


				for (int i = 0; i < deviceCount; i++) {
					JSONObject device = array.getJSONObject(i);

					DeviceInfo info = new DeviceInfo();
					
					// Id and name come from the device selected in settings, not from the reply
					// entries.
					info.deviceId = SettingsStore.getInstance(DeviceHistoryView.this).getSelectedDevice();
					info.deviceName = SettingsStore.getInstance(DeviceHistoryView.this).getSelectedDeviceName();
					info.pointTime = device.getString("pt");
					info.longitude = Double.parseDouble(device.getString("lng"));
					info.latitude = Double.parseDouble(device.getString("lat"));
					info.icon = device.getString("c");
					info.speed = Double.parseDouble(device.getString("s"));
					info.parked = device.getInt("stop") == 1;
					info.locationType = device.getInt("g");
					info.stopTime = device.getString("stm");
					
					// iconState 2 marks a parked point and 1 a moving one; showPoint passes it to
					// ColorUtil.getIconResource.
					if(info.parked) {
						info.iconState = 2;
					} else {
						info.iconState = 1;
					}
					points.add(info);

					// Running total, so each point stores its distance from the start. For
					// example, legs of 100 and 250 give the three points 0, 100 and 350.
					// points.get(i-1) is the previous entry because the list was cleared and
					// filled in order.
					if(i > 0) {
						totalDistance += GeoUtil.distance(info.latitude, info.longitude,
								((DeviceInfo)points.get(i-1)).latitude, ((DeviceInfo)points.get(i-1)).longitude);
					}
					
					info.distance = totalDistance;
				}
			}

			// A non-zero state or an empty device array ends up here and closes the screen.
			if(points.size() == 0) {
				Toast.makeText(this, R.string.device_point_not_found, Toast.LENGTH_LONG).show();
				finish();
			} else {
				buildRoute();
				addMarkers();
				// This is set before the progress reset so the first point shown zooms to 16 and
				// opens its info window. A progress already at 0 fires no change, so the first
				// point is shown here.
				focusNextPoint = true;
				progressBar.setProgress(0);
				showPoint(0);
				// Max is the last index, so progress runs from 0 to size-1; for example, 10 points
				// give a max of 9.
				progressBar.setMax(points.size()-1);
			}

		} catch (JSONException ex) {
			// On a parse error the map stays empty and the screen stays open.
			ex.printStackTrace();
		}
	}

	/**
	 * Needs at least two points; a single point only gets the current marker from showPoint. Index
	 * 0 gets the start icon and the last index the end icon. A middle point gets a parking icon,
	 * or a dot when drawDots is set. Each tag holds the index as a string, which onMarkerClick
	 * reads back.
	 */
	private void addMarkers() {
		if(points.size() < 2) {
			return;
		}
		// Start
		for(int i = 0; i < points.size(); i++){
			if( i==0 ) {
				if(startMarker != null) {
					mapFragment.removeMarker(startMarker);
				}

				startMarker = new MapMarker();
				startMarker.setId("start");
				startMarker.setTag(String.valueOf(i));
				startMarker.setType(MapElement.TYPE_ICON);
				startMarker.setOnMarkerClickListener(this);
				startMarker.setPosition(BaseMapFragment.toCoordinate(((DeviceInfo)points.get(i)).latitude, ((DeviceInfo)points.get(i)).longitude));
				startMarker.setIcon(R.drawable.start_marker);
				mapFragment.addMarker(startMarker);
			}

			// End point
			else if( i == points.size() - 1) {
				if(endMarker != null) {
					mapFragment.removeMarker(endMarker);
				}

				endMarker = new MapMarker();
				endMarker.setId("end");
				endMarker.setTag(String.valueOf(i));
				endMarker.setType(MapElement.TYPE_ICON);
				endMarker.setOnMarkerClickListener(this);
				endMarker.setPosition(BaseMapFragment.toCoordinate(((DeviceInfo)points.get(i)).latitude, ((DeviceInfo)points.get(i)).longitude));
				endMarker.setIcon(R.drawable.end_marker);
				mapFragment.addMarker(endMarker);
			} 
			else {
				// Parking wins over drawDots; a parked first or last point still shows the start
				// or end icon.
				if(((DeviceInfo)points.get(i)).parked) {
					MapMarker newMarker = new MapMarker();

					// The index in the id keeps ids distinct across middle markers.
					newMarker.setId("parking_"+i);
					newMarker.setTag(String.valueOf(i));
					newMarker.setType(MapElement.TYPE_ICON);
					newMarker.setOnMarkerClickListener(this);
					newMarker.setPosition(BaseMapFragment.toCoordinate(((DeviceInfo)points.get(i)).latitude, ((DeviceInfo)points.get(i)).longitude));
					newMarker.setIcon(R.drawable.parking_pointer);
					mapFragment.addMarker(newMarker);
				}else if (drawDots) {
					MapMarker newMarker = new MapMarker();

					newMarker.setId("drawDot"+i);
					newMarker.setTag(String.valueOf(i));
					newMarker.setType(MapElement.TYPE_ICON);
					newMarker.setOnMarkerClickListener(this);
					newMarker.setPosition(BaseMapFragment.toCoordinate(((DeviceInfo)points.get(i)).latitude, ((DeviceInfo)points.get(i)).longitude));
					newMarker.setIcon(R.drawable.device_dot);
					mapFragment.addMarker(newMarker);
				}
			}
		}
	}

	/**
	 * An index out of range, or an empty list, is ignored without any effect.
	 */
	private void showPoint(int index) {
		if(points.size() > 0 && index >= 0 && index < points.size()) {
			GeoCoordinate coord = BaseMapFragment.toCoordinate(((DeviceInfo)points.get(index)).latitude, ((DeviceInfo)points.get(index)).longitude);

			// The tag is only set when the marker is created; clicks on the "marker" id never read
			// it.
			if(currentMarker == null) {
				currentMarker = new MapMarker();
				currentMarker.setId("marker");
				currentMarker.setTag(String.valueOf(index));
				currentMarker.setType(MapElement.TYPE_LABELED_BOTTOM);
				currentMarker.setOnMarkerClickListener(this);
			}

			currentMarker.setPosition(coord);
			// The icon field must hold an integer string, otherwise Integer.parseInt throws.
			currentMarker.setIcon(ColorUtil.getIconResource(Integer.parseInt(((DeviceInfo)points.get(index)).icon), ((DeviceInfo)points.get(index)).iconState));
			String location_t="";
			// Turns the location type code into a label; a code with no case, such as 3, leaves
			// the label empty.
			switch (((DeviceInfo)points.get(index)).locationType) {
			case 0:
				location_t="LBS";
				break;
			case 1:
				location_t="北斗";
				break;
			case 2:
				location_t="WIFI";
				break;
			case 4:
				location_t="北斗";
				break;
			case 5:
				location_t="GLONASS";
				break;

			}
			
			String content = ((DeviceInfo) points.get(index)).deviceName + " "+location_t+"\n"+((DeviceInfo) points.get(index)).pointTime;
			if(((DeviceInfo) points.get(index)).parked) {
				// stop time is given in minutes
				int days=(Integer.parseInt(((DeviceInfo) points.get(index)).stopTime)/ 1440);
				int hours= (Integer.parseInt(((DeviceInfo) points.get(index)).stopTime)- days * 1440)/60;
				int mins=(Integer.parseInt(((DeviceInfo) points.get(index)).stopTime)- days * 1440- hours * 60);
				content += "\n"+getResources().getString(R.string.stop_time)+":"+(days>0?days
						+ getResources().getString(R.string.day):"")
						+(hours>0||days>0?hours+ getResources().getString(R.string.hour):"")+mins+getResources().getString(R.string.min);
			}else {
				content+="\n"+getResources().getString(R.string.speed)
						+":"+((DeviceInfo) points.get(index)).speed
						+"Km/h  ";
			}
			// The first point has distance 0 and gets no distance line. Below 5000 the value is
			// truncated to whole metres, so 4999.9 shows 4999m; 12345 shows 12.35km. String.format
			// uses the default locale, so the decimal mark can be a comma.
			if (((DeviceInfo) points.get(index)).distance>0) {
				if (((DeviceInfo) points.get(index)).distance<5000) {
					content+="\n"+getResources().getString(R.string.from_start)
							+":"+(int)((DeviceInfo) points.get(index)).distance+"m";
				}else {
					content+="\n"+getResources().getString(R.string.from_start)
							+":"+String.format("%.2f", ((DeviceInfo) points.get(index)).distance/1000)+"km";
				}
			}
			
			currentMarker.setTitle(content);
			// Without focus the map only re-centres and keeps the user's zoom.
			MapStatus2 status = new MapStatus2();
			status.setCenter(coord);
			if(focusNextPoint) {
				status.setZoom(16f);	
			}

			mapFragment.setMapStatus(status);

			mapFragment.addMarker(currentMarker);
			if(focusNextPoint) {
				mapFragment.showInfoWindow(currentMarker);
			}
			// Cleared on every call that shows a point, so only one point gets the zoom and the
			// info window.
			focusNextPoint = false;
		}
	}
	
	/**
	 * Created on the main thread, so ticks from playThread run on the UI thread. Each tick
	 * advances progress by one, which shows the next point through onProgressChanged. At the max
	 * it unchecks play, and the check listener then stops playback. Ticks that arrive after
	 * unchecking do nothing.
	 */
	private Handler playHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				if(playCheckBox.isChecked()) {
					if(progressBar.getProgress() < progressBar.getMax()) {
						progressBar.setProgress(progressBar.getProgress() + 1);
					} else {
						playCheckBox.setChecked(false);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
	};
	
	/**
	 * The loop only ends when an interrupt lands during sleep. speedBar is read on each pass, so a
	 * change applies to the next delay: progress 100 gives 20 ms, 50 gives about 113 ms and 0
	 * gives 640 ms.
	 */
	private void startPlayback() {
		
		playThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					
					while(true) {
						
						// higher speed bar value gives a shorter delay
						long wait = (long) (20 * (Math.pow(2.0, (100.0 - speedBar.getProgress()) / 100.0 * 5.0)));
						
						playHandler.sendEmptyMessage(0);
						Thread.sleep(wait);
					}
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		});
		
		playThread.start();
	}
	
	/**
	 * The interrupt wakes the sleep, and the InterruptedException leaves the loop.
	 */
	private void stopPlayback() {
		if(playThread != null) {
			playThread.interrupt();
		}
		
		playThread = null;
	}
	
	@Override
	public void onMarkerClick(MapMarker marker) {

		// "marker" is the current-position marker, which only reopens its info window. Any other
		// marker jumps to its tagged index; if progress already equals that index no change fires,
		// so the flag waits for the next showPoint.
		if (marker.getId().equals("marker")) {
			mapFragment.showInfoWindow(marker);
		} else {
			focusNextPoint=true;
			progressBar.setProgress(Integer.parseInt(marker.getTag()));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		points = new LinkedList();
		
		setContentView(R.layout.device_history_view);
		drawDots=getIntent().getBooleanExtra("isDrawDot", false);
		Application.screenIndex=0;
		findViewById(R.id.history_back).setOnClickListener(
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						finish();						
					}
				});

		mapFragment = BaseMapFragment.createMapFragment();

		
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.map_view, mapFragment);
		fragmentTransaction.commit();

		mapFragment.setOnFMapLoadedListener(new MapCallbacks.OnMapLoadedListener() {
			
			@Override
			public void onMapLoaded() {
				// historyReply is consumed once and then cleared.
				loadTrack(SettingsStore.getInstance(DeviceHistoryView.this).historyReply);
				
				SettingsStore.getInstance(DeviceHistoryView.this).historyReply = null;
				
			}
		});
		
		mapFragment.setOnFMyLocationListener(new MapCallbacks.OnMyLocationListener() {
			
			@Override
			public void onMyLocation(GeoCoordinate location) {
				
				// The first location fix shows the point the seek bar is at again.
				if(lastLocation == null) {
					showPoint(progressBar.getProgress());	
				}
				
				lastLocation = location;
				
			}
		});
		
		playCheckBox = (CheckBox) findViewById(R.id.play_check);
		
		playCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(playCheckBox.isChecked()) {
					
					// Playing from the end rewinds to 0 first. The bar is disabled during playback
					// so dragging cannot fight the ticks.
					if(progressBar.getProgress() >= progressBar.getMax()) {
						progressBar.setProgress(0);
					}
					progressBar.setEnabled(false);
					startPlayback();
					
				} else {
					progressBar.setEnabled(true);
					stopPlayback();
				}
				
			}
		});
		
		progressBar = (SeekBar)findViewById(R.id.posBar);
		speedBar = (SeekBar)findViewById(R.id.speedBar);

		progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Fires for both user drags and calls to setProgress, so every move of the bar
				// shows that point.
				showPoint(progress);
				
			}
		});
		
		findViewById(R.id.zoomIn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// Steps one zoom level; reaching the max disables zoom-in, and any zoom-in makes
				// zoom-out usable again.
				mapFragment.setZoomLevel(mapFragment.getMapStatus().getZoom() + 1.0f);
				if (mapFragment.getMapStatus().getZoom() >= mapFragment.getMaxZoomLevel()) {
					findViewById(R.id.zoomIn).setEnabled(false);
				}
				findViewById(R.id.zoomOut).setEnabled(true);	
				
			}
		});

		findViewById(R.id.zoomOut).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mapFragment.setZoomLevel(mapFragment.getMapStatus().getZoom()  - 1.0f);
				if (mapFragment.getMapStatus().getZoom() <= mapFragment
						.getMinZoomLevel()) {
					findViewById(R.id.zoomOut).setEnabled(false);
				}
				findViewById(R.id.zoomIn).setEnabled(true);

			}
		});

		CheckBox layersBox = (CheckBox)findViewById(R.id.checkHybird);
		layersBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				mapFragment.getMapStatus();
				// Mode 2 when the hybrid box is checked and 1 otherwise; the map type is kept.
				if (((CheckBox) findViewById(R.id.checkHybird)).isChecked()) {
					mapFragment.setMapMode(
							mapFragment.getMapType(),2);
				} else {
					mapFragment.setMapMode(mapFragment.getMapType(),1);
				}

			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Unchecking stops playback through the check listener before the map fragment is paused.
		playCheckBox.setChecked(false);
		if(playThread != null) {
			playThread.interrupt();
		}
		mapFragment.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mapFragment.onResume();
		super.onResume();

		// The my-location layer is enabled only when the GPS provider is on. Without it, no
		// location callback reaches showPoint.
		if (isGpsEnabled()) {
			mapFragment.setMyLocationEnabled(true);
			mapFragment.setCompassEnabled(true);
		}
	}

	/**
	 * Only the GPS provider counts; a network-only location setting returns false.
	 */
	public boolean isGpsEnabled() {
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			return false;
		}

		return true;
	}

	/**
	 * Needs at least two points and then at least two distinct consecutive positions. The polyline
	 * is created once and given a new point list on each call. Positions are compared by exact
	 * WGS84 values: A,A,B draws A to B, while A,A,A draws nothing.
	 */
	public void buildRoute() {
		if(points.size() < 2) {
			return;
		}
		if (routeLine == null) {

			routeLine = new Polyline2();

			routeLine.setColor(Color.rgb(0,255,51));// green
			routeLine.setWidth(5);

		}

		List<GeoCoordinate> lstGeo = new ArrayList<GeoCoordinate>();

		GeoCoordinate t;
		for (int i = 0; i < points.size(); i++) {
			t = BaseMapFragment.toCoordinate(((DeviceInfo)points.get(i)).latitude, ((DeviceInfo)points.get(i)).longitude);
			// skip consecutive duplicate positions
			if(lstGeo.size() > 0 && lstGeo.get(lstGeo.size() -1).getWgs84Lat() == t.getWgs84Lat() && lstGeo.get(lstGeo.size() -1).getWgs84Lon() == t.getWgs84Lon()) {
				continue;
			}
			lstGeo.add(t);
		}
		
		if(lstGeo.size() < 2) {
			return;
		}

		routeLine.setPoints(lstGeo);

		mapFragment.addPolyline(routeLine);
	}
}
