/*
 * Two asynchronous results must both arrive before the panorama moves: the street-view fragment's
 * ready callback and the GetTracking reply. Each stores its piece in a field and then calls show,
 * which acts only once both the panorama and the position are set, so either may arrive first. A
 * non-zero state or an unparsable reply leaves the view unmoved and shows a toast.
 */
package com.fw.gps.xinmai.yichen.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.fw.gps.util.ServerRequest;
import com.fw.gps.util.SettingsStore;
import com.fw.gps.xinmai.yichen.R;
import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.StreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import app.map.BaseMapFragment;
import app.map.GeoCoordinate;

/**
 * Street view at the selected device's position, which is asked of the server as DeviceTracking
 * does. Opened in the Google map mode, whose LatLng are GCJ02 as on GoogleMapFragment.
 */
public class PanoViewG extends BaseActivity implements ServerRequest.ResponseListener {
	private StreetViewPanorama panorama;
	private GeoCoordinate position;

	private void show() {
		// Guards against arrival order: whichever callback comes second is the one that moves the
		// view.
		if (panorama != null && position != null) {
			panorama.setPosition(new LatLng(position.getGcj02Lat(), position.getGcj02Lon()));
		}
	}

	@Override
	public void onResponse(String method, int requestCode, String result) {
		try {
			JSONObject json = new JSONObject(result);
			if (json.getInt("state") == 0) {
				// Only lat and lng are read from the reply. show later reads the coordinate's
				// GCJ02 form.
				position = BaseMapFragment.toCoordinate(json.getDouble("lat"), json.getDouble("lng"));
				show();
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached on a non-zero state or on a JSON error, because the success path returns early.
		Toast.makeText(this, R.string.no_panorama, 3000).show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pano_view);
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		StreetViewPanoramaFragment fragment = new StreetViewPanoramaFragment();
		// The fragment fills R.id.panorama. Its panorama object is delivered later through the
		// callback below, not returned here.
		getFragmentManager().beginTransaction().replace(R.id.panorama, fragment).commit();
		fragment.getStreetViewPanoramaAsync(new OnStreetViewPanoramaReadyCallback() {
			@Override
			public void onStreetViewPanoramaReady(StreetViewPanorama streetViewPanorama) {
				panorama = streetViewPanorama;
				show();
			}
		});

		ServerRequest request = new ServerRequest(this, 0, true, "GetTracking");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", SettingsStore.getInstance(this).getSelectedDevice());
		params.put("Model", 0);
		params.put("TimeZones", SettingsStore.getInstance(this).getTimeZone());
		params.put("MapType", BaseMapFragment.getMapTypeName());
		params.put("Language", Locale.getDefault().toString());
		request.setResponseListener(this);
		request.execute(params);
	}
}
