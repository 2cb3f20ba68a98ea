/*
 * Paging works through three fields. pageNo is the page last asked for, totalPages is known only
 * after a reply, and loading is set while a request is out. The scroll listener asks for the next
 * page only when the last row is visible, a further page exists and nothing is loading. Each reply
 * appends its rows to records, which backs the SimpleAdapter directly.
 */
package com.fw.gps.xinmai.yichen.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.fw.gps.util.ServerRequest;
import com.fw.gps.util.SettingsStore;
import com.fw.gps.xinmai.yichen.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The selected device's command log, 30 commands a page; the next page loads when the list is
 * scrolled to its end. Each row shows the command with its parameters, then when the device
 * answered it.
 */
public class SettingRecord extends BaseActivity implements ServerRequest.ResponseListener {
	private List<Map<String, String>> records = new ArrayList<Map<String, String>>();
	private SimpleAdapter adapter;
	/**
	 * Starts at 1 and only grows. It is incremented before each later request.
	 */
	private int pageNo = 1;
	/**
	 * Stays zero until the first successful reply, which keeps the scroll check false before any
	 * page count is known.
	 */
	private int totalPages;
	private boolean loading;

	private void loadCommandList() {
		loading = true;
		ServerRequest request = new ServerRequest(this, 0, true, "GetCommandList");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("SN", "");
		params.put("DeviceID", SettingsStore.getInstance(this).getSelectedDevice());
		params.put("PageNo", pageNo);
		params.put("PageCount", 30);
		params.put("TimeZones", SettingsStore.getInstance(this).getTimeZone());
		params.put("Language", getResources().getConfiguration().locale.getLanguage());
		request.setResponseListener(this);
		request.execute(params);
	}

	@Override
	public void onResponse(String method, int requestCode, String result) {
		// Cleared first, before parsing, so that any reply, good or bad, lets scrolling ask for
		// the next page again.
		loading = false;
		try {
			JSONObject json = new JSONObject(result);
			int state = json.getInt("state");
			if (state == 0) {
				// Ceiling division by the page size of 30: 61 commands give (61 + 29) / 30 = 3
				// pages, and 60 give exactly 2.
				totalPages = (json.getInt("resSize") + 29) / 30;
				JSONArray commands = json.getJSONArray("commandArr");
				for (int i = 0; i < commands.length(); i++) {
					JSONObject command = commands.getJSONObject(i);
					Map<String, String> record = new HashMap<String, String>();
					record.put("command", command.getString("commandName") + "  " + command.getString("sendInfos"));
					// An empty responseDate means the device has not answered yet, so the row
					// shows the waiting text instead of a time.
					String responseDate = command.getString("responseDate");
					record.put("response", responseDate.length() > 0 ? getString(R.string.responsetime) + "  " + responseDate
							: getString(R.string.commandsendwaitresponse));
					records.add(record);
				}
				adapter.notifyDataSetChanged();
			} else if (state != 2002) {
				// 2002: the device has no command yet, and the list stays empty.
				Toast.makeText(this, R.string.app_error_data, 3000).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting_record);

		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ListView listView = (ListView) findViewById(R.id.list);
		adapter = new SimpleAdapter(this, records, android.R.layout.simple_list_item_2,
				new String[] { "command", "response" }, new int[] { android.R.id.text1, android.R.id.text2 });
		listView.setAdapter(adapter);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int first, int visible, int total) {
				// total > 0 stops a trigger on the empty list, and first + visible == total means
				// the last row is on screen. With 3 pages, the request for page 3 makes pageNo
				// equal to totalPages and paging stops.
				if (total > 0 && first + visible == total && pageNo < totalPages && !loading) {
					pageNo++;
					loadCommandList();
				}
			}
		});
		loadCommandList();
	}
}
