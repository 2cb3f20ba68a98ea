/*
 * Lists every offline city the map SDK offers and keeps each row's text in step with the SDK's own
 * download records. refresh rebuilds all the string rows from the city list, and it is called by
 * the SDK listener callback, by a tap and by a removal. The MKOfflineMap must be initialised in
 * onCreate before the city list is read, and it is destroyed with the activity.
 */
package com.fw.gps.xinmai.yichen.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.baidu.mapapi.map.offline.MKOLSearchRecord;
import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.baidu.mapapi.map.offline.MKOfflineMapListener;
import com.fw.gps.xinmai.yichen.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The Baidu map's offline cities (the map of stored map type 2): each row shows the city, its size
 * and its state. Tapping a city not yet held downloads it; tapping a downloaded one asks before
 * removing it.
 */
public class OfflineMap extends BaseActivity implements MKOfflineMapListener {
	private final MKOfflineMap offline = new MKOfflineMap();
	/**
	 * Set once in onCreate. List positions index straight into it, so refresh must build rows in
	 * the same order.
	 */
	private List<MKOLSearchRecord> cities;
	private final List<String> rows = new ArrayList<String>();
	private ArrayAdapter<String> adapter;

	private void refresh() {
		rows.clear();
		for (MKOLSearchRecord city : cities) {
			// A null record means the city was never started. Otherwise a FINISHED status reads as
			// downloaded, and any other status shows the progress percent.
			MKOLUpdateElement held = offline.getUpdateInfo(city.cityID);
			String state = held == null ? getString(R.string.down_load)
					: held.status == MKOLUpdateElement.FINISHED ? getString(R.string.offline_downloaded) : held.ratio + "%";
			// Size is in bytes: a city of 52,428,800 bytes shows as 50.0 MB. Locale.US keeps the
			// decimal separator a dot whatever the device language.
			rows.add(String.format(Locale.US, "%s  %.1f MB  %s", city.cityName, city.size / 1048576.0, state));
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * The SDK reports download progress and state changes here. Every report rebuilds all the
	 * rows, not just the row for the changed city.
	 */
	@Override
	public void onGetOfflineMapState(int type, int state) {
		refresh();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.offline_map);
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		offline.init(this);
		cities = offline.getOfflineCityList();
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows);
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(adapter);
		refresh();
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final String name = cities.get(position).cityName;
				final int city = cities.get(position).cityID;
				MKOLUpdateElement held = offline.getUpdateInfo(city);
				// A city that is held but not FINISHED, one still downloading, fails both
				// branches, so tapping it does nothing.
				if (held != null && held.status == MKOLUpdateElement.FINISHED) {
					new AlertDialog.Builder(OfflineMap.this)
							.setMessage(getString(R.string.remove_str_a) + " " + name + getString(R.string.remove_str_b))
							.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Toast.makeText(OfflineMap.this, offline.remove(city) ? R.string.deleteSuccess : R.string.deleteFailed, 3000).show();
									refresh();
								}
							})
							.setNegativeButton(R.string.cancel, null).show();
				} else if (held == null) {
					// Starts the download. The following refresh shows the city's first progress,
					// and later listener calls keep it current.
					offline.start(city);
					refresh();
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Releases the SDK instance before the activity goes away.
		offline.destroy();
		super.onDestroy();
	}
}
