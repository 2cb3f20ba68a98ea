/*
 * Edits a circular fence around the map's centre for the selected device. All four server calls go
 * through request and carry a code: 0 GetGeofence, 1 GetTracking, 2 SaveGeofence, 3 DelGeofence.
 * onResponse branches on that code. The camera centre is the fence centre: the status listener
 * copies it into centre and redraws the red circle. drawFence removes the circle whenever the
 * radius field does not hold a valid radius.
 */
package com.fw.gps.xinmai.yichen.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.fw.gps.util.ServerRequest;
import com.fw.gps.util.SettingsStore;
import com.fw.gps.xinmai.yichen.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import app.map.BaseMapFragment;
import app.map.GeoCoordinate;
import app.map.MapCallbacks;
import app.map.MapStatus2;
import app.map.Polyline2;

/**
 * The selected device's electronic fence: a circle around the map's centre. The fence the server
 * holds is shown at start, else the map centres on the device's position; Save sends the centre
 * and the radius typed in metres, Delete removes the fence.
 */
public class DeviceZone extends BaseActivity implements View.OnClickListener, ServerRequest.ResponseListener {
	private BaseMapFragment mapFragment;
	private EditText radiusText;
	private GeoCoordinate centre;
	/**
	 * One Polyline2 serves the whole screen, so its id stays fixed and each redraw replaces the
	 * same drawn line.
	 */
	private final Polyline2 circle = new Polyline2();

	private void request(int id, String method, HashMap<String, Object> params) {
		ServerRequest request = new ServerRequest(this, id, true, method);
		// Puts DeviceID and MapType into the caller's map, so every request carries both.
		params.put("DeviceID", SettingsStore.getInstance(this).getSelectedDevice());
		params.put("MapType", BaseMapFragment.getMapTypeName());
		request.setResponseListener(this);
		request.execute(params);
	}

	/** The radius typed, or -1 after its toast when it is empty, not a number or under 100 m. */
	private int radius(boolean tell) {
		int message;
		try {
			int radius = Integer.parseInt(radiusText.getText().toString().trim());
			if (radius >= 100) {
				return radius;
			}
			message = R.string.radius_error_100;
		} catch (NumberFormatException e) {
			message = radiusText.getText().toString().trim().length() == 0 ? R.string.radius_empty : R.string.radius_error;
		}
		if (tell) {
			Toast.makeText(this, message, 3000).show();
		}
		return -1;
	}

	/** The circle as a closed line of 36 points, offsets in degrees of the server's coordinates. */
	private void drawFence() {
		int radius = radius(false);
		// With no centre yet, or no valid radius, the circle is removed instead of drawn.
		if (centre == null || radius < 0) {
			mapFragment.removePolyline(circle);
			return;
		}
		List<GeoCoordinate> points = new ArrayList<GeoCoordinate>();
		// A point every 10°, with i running from 0 to 36, so the last point repeats the first and
		// the ring closes.
		for (int i = 0; i <= 36; i++) {
			double angle = Math.toRadians(i * 10);
			// 111320 m per degree of latitude, and longitude degrees shrink by the cosine of the
			// latitude. For 100 m at latitude 60, the northward step gives dLat 0.000898 and the
			// eastward step gives dLng 100/(111320*0.5) = 0.001797.
			double dLat = radius * Math.cos(angle) / 111320;
			double dLng = radius * Math.sin(angle) / (111320 * Math.cos(Math.toRadians(centre.getInputLat())));
			// The offsets are added to getInputLat and getInputLon, and the sum goes back through
			// BaseMapFragment.toCoordinate, the same call that onResponse uses on server
			// coordinates.
			points.add(BaseMapFragment.toCoordinate(centre.getInputLat() + dLat, centre.getInputLon() + dLng));
		}
		circle.setPoints(points);
		mapFragment.addPolyline(circle);
	}

	private void moveTo(GeoCoordinate position) {
		centre = position;
		MapStatus2 status = new MapStatus2();
		status.setCenter(position);
		// Zoom 15 on every move, whether the position comes from the stored fence or from the
		// device.
		status.setZoom(15);
		mapFragment.setMapStatus(status);
		drawFence();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnBack) {
			finish();
		} else if (v.getId() == R.id.btnDelete) {
			request(3, "DelGeofence", new HashMap<String, Object>());
		} else if (radius(true) > 0 && centre != null) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("Lat", String.valueOf(centre.getInputLat()));
			params.put("Lng", String.valueOf(centre.getInputLon()));
			// Parsed again without a message; it matches the value just checked.
			params.put("Radius", radius(false));
			request(2, "SaveGeofence", params);
		}
	}

	@Override
	public void onResponse(String method, int requestCode, String result) {
		if (requestCode == 2) {
			// Save and delete replies are compared with the plain text "1" rather than parsed as
			// JSON.
			if ("1".equals(result)) {
				drawFence();
			}
			Toast.makeText(this, "1".equals(result) ? R.string.saveSucess : R.string.savefailed, 3000).show();
		} else if (requestCode == 3) {
			if ("1".equals(result)) {
				// Clearing the field makes radius(false) return -1, so the drawFence call that
				// follows removes the circle.
				radiusText.setText("");
				drawFence();
			}
			Toast.makeText(this, "1".equals(result) ? R.string.deleteSuccess : R.string.deleteFailed, 3000).show();
		} else {
			try {
				JSONObject json = new JSONObject(result);
				if (json.getInt("state") != 0) {
					// No fence yet (2002): the map starts at the device's position, as DeviceTracking asks for it.
					if (requestCode == 0) {
						HashMap<String, Object> params = new HashMap<String, Object>();
						params.put("Model", 0);
						params.put("TimeZones", SettingsStore.getInstance(this).getTimeZone());
						params.put("Language", Locale.getDefault().toString());
						request(1, "GetTracking", params);
					}
					// A failed GetTracking reply (code 1) also ends here and leaves the map where
					// it was.
					return;
				}
				// Only the GetGeofence reply carries a radius. After GetTracking the field stays
				// empty, so moveTo centres the map but draws no circle.
				if (requestCode == 0) {
					radiusText.setText(json.getString("radius"));
				}
				moveTo(BaseMapFragment.toCoordinate(json.getDouble("lat"), json.getDouble("lng")));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.device_zone);
		radiusText = (EditText) findViewById(R.id.txtRadius);
		circle.setColor(Color.RED);
		circle.setWidth(5);
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnSave).setOnClickListener(this);
		findViewById(R.id.btnDelete).setOnClickListener(this);

		mapFragment = BaseMapFragment.createMapFragment();
		getFragmentManager().beginTransaction().replace(R.id.zoneMap, mapFragment).commit();
		// The camera centre is the fence's centre.
		mapFragment.setOnFMapStatusChangedListener(new MapCallbacks.OnMapStatusChangedListener() {
			@Override
			public void onMapStatusChanged(MapStatus2 mapStatus) {
				// Statuses without a centre are skipped, so centre keeps its last value.
				if (mapStatus.getCenter() != null) {
					centre = mapStatus.getCenter();
					drawFence();
				}
			}
		});
		// Starts the chain: GetGeofence first, then GetTracking if the server holds no fence.
		request(0, "GetGeofence", new HashMap<String, Object>());
	}
}
