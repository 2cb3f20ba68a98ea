/*
 * A single GetUserList request for the current user id fills users with each sub-account's name
 * and login name. users is a list of maps that backs the SimpleAdapter. Both a tap and the
 * superior button go through showUser, which rewrites the stored user id and closes the screen, so
 * the stored id is the only thing passed back. The superior button is hidden when the current id
 * already equals getOuserId.
 */
package com.fw.gps.xinmai.yichen.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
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
 * The sub-accounts of the account whose devices are shown. Picking one makes it that account, and
 * DeviceList reloads on the changed user id; "back superior" returns to the logged-in account.
 */
public class UserList extends BaseActivity implements ServerRequest.ResponseListener {
	/**
	 * Each map holds id as an Integer, read back by a cast on tap, plus name and loginName, which
	 * fill the row's two text lines.
	 */
	private List<Map<String, Object>> users = new ArrayList<Map<String, Object>>();
	private SimpleAdapter adapter;

	/** As Login does for a new user id, the selected device is dropped. */
	private void showUser(int userId) {
		// Picking the account already shown changes nothing but still closes the screen. Any other
		// id first clears the device selection, so no device of the previous account stays
		// selected.
		if (userId != SettingsStore.getInstance(this).getUserId()) {
			SettingsStore.getInstance(this).setSelectedDevice(0);
			SettingsStore.getInstance(this).setSelectedDeviceName(null);
			SettingsStore.getInstance(this).setUserId(userId);
		}
		finish();
	}

	@Override
	public void onResponse(String method, int requestCode, String result) {
		try {
			JSONObject json = new JSONObject(result);
			int state = json.getInt("state");
			if (state == 0) {
				JSONArray arr = json.getJSONArray("arr");
				for (int i = 0; i < arr.length(); i++) {
					JSONObject obj = arr.getJSONObject(i);
					Map<String, Object> user = new HashMap<String, Object>();
					user.put("id", obj.getInt("id"));
					user.put("name", obj.getString("name"));
					user.put("loginName", obj.getString("loginName"));
					users.add(user);
				}
				adapter.notifyDataSetChanged();
			} else if (state != 2002) {
				// 2002: no sub-account, and the list stays empty.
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
		setContentView(R.layout.user_list);

		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		View superior = findViewById(R.id.btnSuperior);
		// Equal ids mean the screen already lists the children of the getOuserId account, so there
		// is no level above to return to.
		if (SettingsStore.getInstance(this).getUserId() == SettingsStore.getInstance(this).getOuserId()) {
			superior.setVisibility(View.GONE);
		}
		superior.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The id is read when the button is clicked, so it reflects the store at that
				// moment.
				showUser(SettingsStore.getInstance(UserList.this).getOuserId());
			}
		});

		ListView listView = (ListView) findViewById(R.id.list);
		adapter = new SimpleAdapter(this, users, android.R.layout.simple_list_item_2,
				new String[] { "name", "loginName" }, new int[] { android.R.id.text1, android.R.id.text2 });
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions match users because the adapter shows that list in order. The boxed
				// Integer unboxes to the int that showUser takes.
				showUser((Integer) users.get(position).get("id"));
			}
		});

		ServerRequest request = new ServerRequest(this, 0, true, "GetUserList");
		HashMap<String, Object> params = new HashMap<String, Object>();
		// Sub-accounts are fetched for the account currently shown, not for the logged-in one, so
		// the list can descend one level at a time.
		params.put("UserID", SettingsStore.getInstance(this).getUserId());
		request.setResponseListener(this);
		request.execute(params);
	}
}
