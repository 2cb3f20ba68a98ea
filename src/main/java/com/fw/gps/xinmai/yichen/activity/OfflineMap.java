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

import com.amap.api.maps.offlinemap.OfflineMapCity;
import com.amap.api.maps.offlinemap.OfflineMapManager;
import com.amap.api.maps.offlinemap.OfflineMapStatus;
import com.fw.gps.xinmai.yichen.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The Amap map's offline cities: each row shows the city, its size and its state. Tapping a city
 * not yet held downloads it; tapping a downloaded one asks before removing it.
 */
public class OfflineMap extends BaseActivity implements OfflineMapManager.OfflineMapDownloadListener {
	private OfflineMapManager manager;
	private List<OfflineMapCity> cities;
	private final List<String> rows = new ArrayList<String>();
	private ArrayAdapter<String> adapter;

	private void refresh() {
		rows.clear();
		for (OfflineMapCity city : cities) {
			String state = city.getState() == OfflineMapStatus.SUCCESS ? getString(R.string.offline_downloaded)
					: city.getState() == OfflineMapStatus.LOADING ? city.getcompleteCode() + "%" : getString(R.string.down_load);
			rows.add(String.format(Locale.US, "%s  %.1f MB  %s", city.getCity(), city.getSize() / 1048576.0, state));
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onDownload(int status, int completeCode, String cityName) {
		refresh();
	}

	@Override
	public void onRemove(boolean success, String cityName, String message) {
		refresh();
		Toast.makeText(this, success ? R.string.deleteSuccess : R.string.deleteFailed, 3000).show();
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

		manager = new OfflineMapManager(this, this);
		cities = manager.getOfflineMapCityList();
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows);
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(adapter);
		refresh();
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final String name = cities.get(position).getCity();
				int state = cities.get(position).getState();
				if (state == OfflineMapStatus.SUCCESS) {
					new AlertDialog.Builder(OfflineMap.this)
							.setMessage(getString(R.string.remove_str_a) + " " + name + getString(R.string.remove_str_b))
							.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									manager.remove(name);
								}
							})
							.setNegativeButton(R.string.cancel, null).show();
				} else if (state != OfflineMapStatus.LOADING) {
					manager.downloadByCityName(name);
					refresh();
				}
			}
		});
	}
}
