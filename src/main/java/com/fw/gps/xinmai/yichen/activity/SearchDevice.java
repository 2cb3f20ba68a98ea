/*
 * Lets the user find a device in the app-wide device list by name or serial number and make it the
 * selected device. onCreate copies the JSON list from Application into allDevices once; the search
 * button refills filteredDevices, which DeviceAdapter reads directly, and then notifies the list.
 * The list stays empty until the first search. Tapping a row stores the device's id, name, command
 * and model in SettingsStore, broadcasts "com.fw.gps.device" with the id and a fromSearch flag,
 * and closes.
 */
package com.fw.gps.xinmai.yichen.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.util.Application;
import com.fw.gps.util.SettingsStore;
import com.fw.gps.xinmai.yichen.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchDevice extends BaseActivity implements View.OnClickListener {
    /**
     * Filled once in onCreate; it is assigned before the null check, so searches never see null
     * even when the app list is absent.
     */
    List<DeviceInfo> allDevices;
    // 放搜索完毕的list, 扔给适配器
    List<DeviceInfo> filteredDevices = new ArrayList<DeviceInfo>();

    ListView deviceList;
    EditText searchInput;
    DeviceAdapter adapter;

    /**
     * Copies each entry of Application.getDeviceList() into a DeviceInfo; with no list, allDevices
     * stays empty and every search shows the empty toast.
     */
    private void loadDevices() {
        try {
            allDevices = new ArrayList<DeviceInfo>();
            if (Application.getDeviceList() == null)
                return;
            for (int i = 0; i < Application.getDeviceList()
                    .length(); i++) {
                JSONObject obj = Application.getDeviceList()
                        .getJSONObject(i);
                DeviceInfo deviceInfo = new DeviceInfo();
                // All six keys are required. A missing key stops loading at that entry and keeps
                // the devices already added.
                deviceInfo.deviceId = obj.getInt("id");
                deviceInfo.sn = obj.getString("sn");
                deviceInfo.sendCommand = obj.getString("sendCommand");
                deviceInfo.name = obj.getString("name");
                deviceInfo.status = obj.getString("status");
                deviceInfo.model = obj.getInt("model");
                allDevices.add(deviceInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Names match as a case-insensitive substring, serial numbers only when equal to the whole
     * text. Example: "car" matches name "My Car 2", but serial "ABC123" matches "abc123" and not
     * "abc".
     */
    void filterDevices(String searchText) {
        searchText = searchText.toLowerCase();
        // Cleared and refilled in place because the adapter reads this same field; it must be
        // followed by notifyDataSetChanged.
        filteredDevices.clear();
        for (int i = 0; i < allDevices.size(); i++) {
            if (allDevices.get(i).name.toLowerCase()
                    .contains(searchText)
                    || allDevices.get(i).sn.toLowerCase()
                            .equals(searchText))
                filteredDevices.add(allDevices.get(i));
        }
        // An empty result still refreshes the list, which then shows no rows.
        if (filteredDevices.size() <= 0) {
            Toast.makeText(this, R.string.str_device_empty, 2000)
                    .show();
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search: {
                String text = searchInput.getText()
                        .toString()
                        .trim();
                // Blank or whitespace-only input is ignored and the previous results stay.
                if (!TextUtils.isEmpty(text))
                    filterDevices(text);
            }
                break;
            case R.id.cancel:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        findViewById(R.id.search).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
        searchInput = (EditText) findViewById(R.id.search_input);
        deviceList = (ListView) findViewById(R.id.list);
        // Loaded before the adapter exists; the adapter starts with an empty filteredDevices.
        loadDevices();
        adapter = new DeviceAdapter(this);
        deviceList.setAdapter(adapter);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes filteredDevices, which matches the rows shown because both
                // change only together in filterDevices.
                SettingsStore.getInstance(SearchDevice.this)
                        .setSelectedDevice(filteredDevices.get(position).deviceId);
                SettingsStore.getInstance(SearchDevice.this)
                        .setSelectedDeviceName(filteredDevices.get(position).name);
                SettingsStore.getInstance(SearchDevice.this)
                        .setCommand(filteredDevices.get(position).sendCommand);
                SettingsStore.getInstance(SearchDevice.this)
                        .setSelectedDeviceModel(filteredDevices.get(position).model);
                Intent intent = new Intent();
                // Receivers of this action learn the new selection; fromSearch marks where it came
                // from.
                intent.setAction("com.fw.gps.device");
                intent.putExtra("deviceId", filteredDevices.get(position).deviceId);
                intent.putExtra("fromSearch", true);
                sendBroadcast(intent);
                finish();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Row count and rows come straight from filteredDevices of the enclosing activity.
     */
    private class DeviceAdapter extends BaseAdapter {

        private Context context;

        public DeviceAdapter(Context c) {
            context = c;
        }

        @Override
        public int getCount() {
            return filteredDevices.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself; the click handler reads filteredDevices instead of
            // using this.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = new ViewHolder();

            // A new row is inflated on every call and convertView is not reused, so the holder
            // lives only for this call.
            View itemView = LayoutInflater.from(context)
                    .inflate(R.layout.item_search, parent, false);

            holder.nameView = (TextView) itemView.findViewById(R.id.name);
            holder.statusView = (TextView) itemView.findViewById(R.id.status);

            holder.nameView.setText(filteredDevices.get(position).name);
            // Example: status "2-low" gives code 2 and text "low", shown as the str_status_2
            // string plus " low"; "3" gives the str_status_3 string plus a trailing space. Codes
            // outside 0 to 6 show only the extra text.
            int status;
            String statusText = "";
            // status is either "<code>" or "<code>-<extra text>"
            if (filteredDevices.get(position).status.indexOf("-") >= 0) {
                // With more than one dash, as in "5-a-b", only "a" is kept.
                String[] parts = filteredDevices.get(position).status.split("-");
                status = Integer.parseInt(parts[0]);
                if (parts.length > 1)
                    statusText = parts[1];
            } else {
                status = Integer.valueOf(filteredDevices.get(position).status);
            }
            switch (status) {
                case 0:
                    statusText = getResources().getString(R.string.str_status_0) + " "
                            + statusText;
                    break;
                case 1:
                    statusText = getResources().getString(R.string.str_status_1) + " "
                            + statusText;
                    break;
                case 2:
                    statusText = getResources().getString(R.string.str_status_2) + " "
                            + statusText;
                    break;
                case 3:
                    statusText = getResources().getString(R.string.str_status_3) + " "
                            + statusText;
                    break;
                case 4:
                    statusText = getResources().getString(R.string.str_status_4) + " "
                            + statusText;
                    break;
                case 5:
                    statusText = getResources().getString(R.string.str_status_5) + " "
                            + statusText;
                    break;
                case 6:
                    statusText = getResources().getString(R.string.str_status_6) + " "
                            + statusText;
                    break;
            }
            holder.statusView.setText(statusText);
            return itemView;
        }
    }

    /**
     * Holds the two text views of one row.
     */
    class ViewHolder {
        TextView nameView;
        TextView statusView;
    }

    /**
     * One entry of the device list; status keeps the raw server string and is decoded per row in
     * getView.
     */
    class DeviceInfo {
        int deviceId;
        String sn;
        String sendCommand;
        String name;
        String status;
        int model;
    }
}
