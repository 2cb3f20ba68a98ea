/*
 * Lets a user register a tracking device by serial number and password, then refreshes the stored
 * device list and selection. onCreate wires the save, back and scan views to onClick. The scan
 * view starts the capture activity with request code 1, and onActivityResult copies its "result"
 * extra into the serial field. Save sends "SINMAOAddDevice". On state 1, loadDeviceList fetches
 * "GetDeviceList", rebuilds the DeviceInfo list in SettingsStore, restores or resets the selected
 * device and finishes the activity. Every failure only shows a toast or prints a stack trace, and
 * the screen stays open.
 */
package com.fw.gps.xinmai.yichen.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.fw.gps.util.Application;
import com.fw.gps.util.ServerRequest;
import com.fw.gps.util.SettingsStore;
import com.fw.gps.xinmai.yichen.R;
import com.fw.zxinglib.CaptureActivity;
import device.DeviceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddDevice extends Activity implements View.OnClickListener {

	/**
	 * Only the two inputs are read later; the save button is kept just to attach the listener.
	 */
	private EditText				devicePasswordInput;
	private EditText				deviceSnInput;
	private Button					addButton;

	/**
	 * Asks for the whole list in one page: PageNo 1 with PageCount 10000 returns up to 10000
	 * devices at once, so no paging is done here.
	 */
	private void loadDeviceList() {
		ServerRequest serverRequest = new ServerRequest(this, 1, true, "GetDeviceList");
		HashMap<String, Object> params = new HashMap<String, Object>();

		params.put("ID", SettingsStore.getInstance(this).getUserId());
		params.put("PageNo", 1);
		params.put("PageCount", 10000);
		params.put("TypeID", 0);
		params.put("IsAll", true);
		params.put("Language", getResources().getConfiguration().locale.getLanguage());

		serverRequest.setResponseListener(new ServerRequest.ResponseListener() {
			@Override
			public void onResponse(final String method, final int requestCode, final String data) {
				try {
					JSONObject jsonObject = new JSONObject(data);
					int status = jsonObject.getInt("state");
					// This call reports success as state 0, while the add call in onClick uses 1.
					if (status == 0) {
						((Application) getApplication()).setDeviceArray(jsonObject.getJSONArray("arr"), data);

						// The old list is read before setDeviceList overwrites it, so its select
						// flags can be copied onto the fresh entries.
						List<DeviceInfo> deviceInfoList = SettingsStore.getInstance(AddDevice.this).getDeviceList();
						List<DeviceInfo> list = new ArrayList<DeviceInfo>();

						JSONArray devicesArray = jsonObject.getJSONArray("arr");
						for (int i = 0; i < devicesArray.length(); i++) {
							DeviceInfo device = new DeviceInfo();

							JSONObject deviceJson = devicesArray.getJSONObject(i);
							// getString throws JSONException when a key is missing, which aborts
							// the whole handler: nothing is saved and the activity does not
							// finish.
							device.setId(deviceJson.getString("id"));
							device.setSn(deviceJson.getString("sn"));
							device.setModel(deviceJson.getString("model"));
							device.setIsXm(deviceJson.getString("isXm"));
							device.setIcon(deviceJson.getString("icon"));
							device.setIcon2(deviceJson.getString("icon2"));
							device.setSendCommand(deviceJson.getString("sendCommand"));
							device.setName(deviceJson.getString("name"));
							device.setStatus(deviceJson.getString("status"));
							device.setVIPAddress(deviceJson.getString("VIPAddress"));
							device.setVIPUpload(deviceJson.getString("VIPUpload"));
							device.setIsVIP(deviceJson.getString("IsVIP"));
							// keep the previous selection state of a device that was already known
							for (int j = 0; j < deviceInfoList.size(); j++) {
								// Matches on the id string and skips stored entries with a null
								// id. The first match ends the search, and setSelect is only
								// called to copy a true flag.
								if (deviceInfoList.get(j).getId() != null && deviceInfoList.get(j).getId().equals(deviceJson.getString("id"))) {
									if (deviceInfoList.get(j).getSelect()) {
										device.setSelect(true);
									}
									break;
								}
							}
							list.add(device);

						}
						// The stored list is replaced outright, so devices the server no longer
						// returns are dropped.
						SettingsStore.getInstance(AddDevice.this).setDeviceList(list);

						// The old id is read and the store reset to 0, so the loop below restores
						// it only if that id is still in the array. Example: previous id 57 with
						// returned ids 12 and 57 restores 57 with its name, command and model; if
						// only 12 comes back, the id stays 0 and the fallback below picks 12.
						int selectDeviceId = SettingsStore.getInstance(AddDevice.this).getSelectedDevice();
						SettingsStore.getInstance(AddDevice.this).setSelectedDevice(0);
						for (int j = 0; j < Application.getDeviceArray().length(); j++) {
							JSONObject deviceJson = Application.getDeviceArray().getJSONObject(j);
							// Here the id is read as an int, whereas the DeviceInfo loop above
							// reads it as a string.
							if (selectDeviceId == deviceJson.getInt("id")) {
								SettingsStore.getInstance(AddDevice.this).setSelectedDevice(deviceJson.getInt("id"));
								SettingsStore.getInstance(AddDevice.this).setSelectedDeviceName(deviceJson.getString("name"));
								SettingsStore.getInstance(AddDevice.this).setCommand(deviceJson.getString("sendCommand"));
								SettingsStore.getInstance(AddDevice.this).setSelectedDeviceModel(deviceJson.getInt("model"));
								break;
							}
						}
						// fall back to the first device when the previous selection is gone
						if (SettingsStore.getInstance(AddDevice.this).getSelectedDevice() == 0) {
							// With an empty array the selected device stays 0.
							if (Application.getDeviceArray().length() > 0) {
								JSONObject deviceJson = Application.getDeviceArray().getJSONObject(0);
								SettingsStore.getInstance(AddDevice.this).setSelectedDevice(deviceJson.getInt("id"));
								SettingsStore.getInstance(AddDevice.this).setSelectedDeviceName(deviceJson.getString("name"));
								SettingsStore.getInstance(AddDevice.this).setCommand(deviceJson.getString("sendCommand"));
								SettingsStore.getInstance(AddDevice.this).setSelectedDeviceModel(deviceJson.getInt("model"));
							}
						}
						// Reached only after the list and selection are saved; every other branch
						// leaves the screen open.
						finish();
					} else if (status == 2002) {
						// 2002 gets its own message; every other nonzero state shows the generic
						// failure text.
						Toast.makeText(AddDevice.this, R.string.error_message_2002, 3000).show();
					} else {
						Toast.makeText(AddDevice.this, R.string.text_fail_login, 3000).show();
					}
				} catch (JSONException e) {
					// Parse failures show nothing to the user.
					e.printStackTrace();
				}
			}
		});
		serverRequest.execute(params);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 1 is the one used when the scan view starts the capture activity in
		// onClick.
		if (requestCode == 1) {

			// getExtras is only read on RESULT_OK, so a cancelled scan leaves the serial field
			// untouched.
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				String scanResult = bundle.getString("result");
				deviceSnInput.setText(scanResult);
			}
		}
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
			case R.id.save:
				// The serial is checked before the password, and both only for zero length, so a
				// value of spaces passes.
				if (deviceSnInput.getText().toString().length() == 0) {
					Toast.makeText(AddDevice.this, R.string.text_input_device_sn_number, Toast.LENGTH_LONG).show();
				} else {
					if (devicePasswordInput.getText().toString().length() == 0) {
						Toast.makeText(AddDevice.this, R.string.text_input_device_password, Toast.LENGTH_LONG).show();
					} else {
						// Request code 0 here versus 1 for the list call; the listener ignores the
						// code either way.
						ServerRequest serverRequest = new ServerRequest(this, 0, true, "SINMAOAddDevice");
						HashMap<String, Object> params = new HashMap<String, Object>();

						params.put("UserID", SettingsStore.getInstance(this).getUserId());
						params.put("SN", deviceSnInput.getText().toString());
						params.put("DevicePass", devicePasswordInput.getText().toString());
						serverRequest.setResponseListener(new ServerRequest.ResponseListener() {
							@Override
							public void onResponse(final String method, final int requestCode, final String data) {
								try {
									JSONObject jsonObject = new JSONObject(data);
									int status = jsonObject.getInt("state");

									// On success, loadDeviceList runs and finishes this activity
									// once the list arrives.
									if (status == 1) {
										Toast.makeText(AddDevice.this, R.string.text_add_device_success, Toast.LENGTH_LONG).show();
										loadDeviceList();
									} else if (status == -5) {
										Toast.makeText(AddDevice.this, R.string.text_add_device_error_5, Toast.LENGTH_LONG).show();
									} else if (status == -4) {
										Toast.makeText(AddDevice.this, R.string.text_add_device_error_4, Toast.LENGTH_LONG).show();
									} else if (status == -3) {
										Toast.makeText(AddDevice.this, R.string.text_add_device_error_3, Toast.LENGTH_LONG).show();
									} else if (status == -2) {
										Toast.makeText(AddDevice.this, R.string.text_add_device_error_2, Toast.LENGTH_LONG).show();
									} else if (status == -1) {
										Toast.makeText(AddDevice.this, R.string.text_add_device_error_1, Toast.LENGTH_LONG).show();
									} else {
										// Any state other than 1 and -1 to -5 falls through to the
										// generic error text.
										Toast.makeText(AddDevice.this, R.string.text_add_device_error, Toast.LENGTH_LONG).show();
									}

								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
						serverRequest.execute(params);
					}
				}
				break;

			case R.id.back:
				// Back reports RESULT_CANCELED to the caller before closing.
				setResult(RESULT_CANCELED);
				finish();
				break;

			case R.id.qr_code:
				Intent openCameraIntent = new Intent(this, CaptureActivity.class);
				// The result comes back through onActivityResult with this same code, 1.
				startActivityForResult(openCameraIntent, 1);
				break;

		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.device_add);

		deviceSnInput = (EditText) findViewById(R.id.device_sn_number);
		devicePasswordInput = (EditText) findViewById(R.id.device_password);

		addButton = (Button) findViewById(R.id.save);
		addButton.setOnClickListener(this);

		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.qr_code).setOnClickListener(this);
	}

}
