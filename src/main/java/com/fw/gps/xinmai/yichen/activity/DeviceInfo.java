/*
 * Shows and edits the detail record of the selected device. onCreate sends GetDeviceDetail with
 * request code 0, and onResponse fills both the read-only text views and the matching editors. The
 * edit button toggles editMode: the first press swaps the text views for editors, and the second
 * sends UpdateDevice3 with request code 1. That request carries the edited fields, both location
 * checkbox states and the carNumber kept from the load. A 2005 reply copies the edits back into
 * the text views and leaves edit mode. The LBS and WiFi checkboxes only keep changes while in edit
 * mode.
 */
package com.fw.gps.xinmai.yichen.activity;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.util.ServerRequest;
import com.fw.gps.util.SettingsStore;
import com.fw.gps.xinmai.yichen.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both server requests report to onResponse, which tells them apart by request code.
 */
public class DeviceInfo extends BaseActivity implements ServerRequest.ResponseListener {

	/**
	 * A tap on this row copies the text of imei_show, which the load fills from "iccid".
	 */
	private LinearLayout snRow;
	private TextView snText;
	private CheckBox lbsCheckBox;
	private CheckBox wifiCheckBox;
	
	/**
	 * requestCode tells the two requests apart: 0 is the GetDeviceDetail load built in onCreate, and
	 * anything else is the UpdateDevice3 reply built with 1.
	 */
	@Override
	public void onResponse(String method, int requestCode, String result) {
		// A JSONException is only logged, and the screen stays as it was.
		try {
			JSONObject json= new JSONObject(result);
			int state=json.getInt("state");
			if (requestCode==0) {
				if (state==0) {
					// Not shown or editable anywhere; it is kept only to be sent back as CarNum on
					// save.
					carNumber=json.getString("carNum");
					((TextView) findViewById(R.id.device_name_show))
							.setText(json.getString("name"));
					((TextView) findViewById(R.id.device_SN_show)).setText(json.getString("sn"));
					((TextView) findViewById(R.id.device_valid_show))
							.setText(json.getString("hireExpireTime"));
					((TextView) findViewById(R.id.device_info_show))
							.setText(json.getString("desc"));
					((TextView) findViewById(R.id.car_number_show))
							.setText(json.getString("type"));
					((TextView) findViewById(R.id.car_phone_show))
							.setText(json.getString("phone"));
					((TextView) findViewById(R.id.car_master_show))
							.setText(json.getString("userName"));
					((TextView) findViewById(R.id.car_master_phone_show))
							.setText(json.getString("cellPhone"));
					((TextView) findViewById(R.id.imei_show))
							.setText(json.getString("iccid"));
					
					((EditText) findViewById(R.id.device_mane_edit))
					.setText(json.getString("name"));
					((EditText) findViewById(R.id.device_info_edit))
					.setText(json.getString("desc"));
					((EditText) findViewById(R.id.car_phone_edit))
					.setText(json.getString("phone"));
					((EditText) findViewById(R.id.car_master_edit))
					.setText(json.getString("userName"));
					((EditText) findViewById(R.id.car_master_phone_edit))
					.setText(json.getString("cellPhone"));
					
					// An empty value leaves the box as it is, "1" checks it and any other integer
					// unchecks it. A non-numeric value throws from Integer.parseInt, which is not
					// caught here.
					if (json.getString("glLbs")!=null && json.getString("glLbs").length()>0) {
						lbsCheckBox.setChecked(Integer.parseInt(json.getString("glLbs"))==1);
					}
					if (json.getString("glWifi")!=null && json.getString("glWifi").length()>0) {
						wifiCheckBox.setChecked(Integer.parseInt(json.getString("glWifi"))==1);
					}
					
				} else {
					Toast.makeText(this, R.string.error_get_device_detail, 3000)
							.show();
				}
			}else {
				// 2003 shows the expired-account warning and 2005 counts as success; any other
				// state is a failure. Edit mode stays on unless the state is 2005, so the user can
				// save again.
				if (state==2003) {
					Toast.makeText(this, R.string.account_expref_warn, 3000).show();
				}else if (state==2005) {
					((TextView) findViewById(R.id.device_info_show)).setText(((EditText) findViewById(R.id.device_info_edit))
							.getText().toString().trim());
					((TextView) findViewById(R.id.device_name_show)).setText(((EditText) findViewById(R.id.device_mane_edit))
							.getText().toString().trim());
					((TextView) findViewById(R.id.car_phone_show)).setText(((EditText) findViewById(R.id.car_phone_edit))
							.getText().toString().trim());
					((TextView) findViewById(R.id.car_master_show)).setText(((EditText) findViewById(R.id.car_master_edit))
							.getText().toString().trim());
					((TextView) findViewById(R.id.car_master_phone_show)).setText(((EditText) findViewById(R.id.car_master_phone_edit))
							.getText().toString().trim());
					
					((TextView) findViewById(R.id.device_info_show)).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.device_name_show)).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.car_phone_show)).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.car_master_show)).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.car_master_phone_show)).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.imei_show)).setVisibility(View.VISIBLE);
					
					((EditText) findViewById(R.id.device_info_edit)).setVisibility(View.GONE);
					((EditText) findViewById(R.id.device_mane_edit)).setVisibility(View.GONE);
					
					((EditText) findViewById(R.id.car_phone_edit)).setVisibility(View.GONE);
					((EditText) findViewById(R.id.car_master_edit)).setVisibility(View.GONE);
					((EditText) findViewById(R.id.car_master_phone_edit)).setVisibility(View.GONE);
					Toast.makeText(this, R.string.update_device_success, 3000).show();
					((ImageButton) findViewById(R.id.editInfo))
					.setImageResource(R.drawable.edit_info);
					// The next press of the edit button enters edit mode again.
					editMode=false;
				}else {
					Toast.makeText(this, R.string.update_device_fail, 3000).show();
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}	
	

	/**
	 * False means view mode. It decides what the edit button does and whether checkbox taps keep
	 * their change.
	 */
	private boolean editMode;
	/**
	 * Null until a detail load succeeds, so an earlier save puts null into the CarNum entry.
	 */
	private String carNumber;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.device_infomation);
		findViewById(R.id.call_device).setOnClickListener(
				new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						startActivity(new Intent(DeviceInfo.this,PhotoUpload.class));
					}
				});
		findViewById(R.id.closeBtn).setOnClickListener(
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						finish();						
					}
				});
		
		lbsCheckBox=(CheckBox)findViewById(R.id.lbs_gl);
		wifiCheckBox=(CheckBox)findViewById(R.id.wifi_gl);
		
		findViewById(R.id.editInfo).setOnClickListener(
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The first press only swaps views and changes the icon; nothing is sent.
						if (!editMode) {
							((TextView) findViewById(R.id.device_info_show)).setVisibility(View.GONE);
							((TextView) findViewById(R.id.device_name_show)).setVisibility(View.GONE);
							((TextView) findViewById(R.id.car_phone_show)).setVisibility(View.GONE);
							((TextView) findViewById(R.id.car_master_show)).setVisibility(View.GONE);
							((TextView) findViewById(R.id.car_master_phone_show)).setVisibility(View.GONE);
							
							((EditText) findViewById(R.id.device_info_edit)).setVisibility(View.VISIBLE);
							((EditText) findViewById(R.id.device_mane_edit)).setVisibility(View.VISIBLE);
							((EditText) findViewById(R.id.car_phone_edit)).setVisibility(View.VISIBLE);
							((EditText) findViewById(R.id.car_master_edit)).setVisibility(View.VISIBLE);
							((EditText) findViewById(R.id.car_master_phone_edit)).setVisibility(View.VISIBLE);
							editMode=true;
							((ImageButton) findViewById(R.id.editInfo))
									.setImageResource(R.drawable.complates);
						}else {
							// Request code 1 makes onResponse treat the reply as an update. Edit
							// mode is left only when that reply reports 2005.
							ServerRequest request=new ServerRequest(DeviceInfo.this, 1, (String) getResources().getText(R.string.link_name), "UpdateDevice3");
							HashMap<String, String> params=new HashMap<String, String>();
							params.put("DeviceID", String.valueOf(SettingsStore.getInstance(DeviceInfo.this).getSelectedDevice()));
							params.put("DeviceName", ((EditText) findViewById(R.id.device_mane_edit))
									.getText().toString().trim());
							params.put("CarNum", carNumber);
							params.put("PhoneNumbe",  ((EditText) findViewById(R.id.car_phone_edit))
									.getText().toString().trim());
							params.put("CarUserName",  ((EditText) findViewById(R.id.car_master_edit))
									.getText().toString().trim());
							params.put("CellPhone",  ((EditText) findViewById(R.id.car_master_phone_edit))
									.getText().toString().trim());
							params.put("Desc",  ((EditText) findViewById(R.id.device_info_edit))
									.getText().toString().trim());
							// Checkbox states go out as "1" or "0", the same values the load reads
							// back.
							params.put("GlLBS", lbsCheckBox.isChecked()?"1":"0");
							params.put("GlWIFI", wifiCheckBox.isChecked()?"1":"0");
							request.setResponseListener(DeviceInfo.this);
							request.execute(params);
						}
					}
				});
		
		((EditText) findViewById(R.id.device_info_edit)).setVisibility(View.GONE);
		((EditText) findViewById(R.id.device_mane_edit)).setVisibility(View.GONE);
		((EditText) findViewById(R.id.car_phone_edit)).setVisibility(View.GONE);
		((EditText) findViewById(R.id.car_master_edit)).setVisibility(View.GONE);
		((EditText) findViewById(R.id.car_master_phone_edit)).setVisibility(View.GONE);

		snRow = (LinearLayout) findViewById(R.id.snRow);
		snText = (TextView)findViewById(R.id.imei_show);
		snRow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Blank or whitespace-only text copies nothing.
				if (TextUtils.isEmpty(snText.getText().toString().trim())) {
					return;
				}
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
				clipboard.setText(snText.getText().toString().trim());
				Toast.makeText(DeviceInfo.this, getResources().getString(R.string.sn_copyed), Toast.LENGTH_SHORT).show();
			}
		});
		// Request code 0 routes the reply to the detail-filling branch of onResponse.
		ServerRequest request=new ServerRequest(DeviceInfo.this, 0, (String) getResources().getText(R.string.link_name), "GetDeviceDetail");
		HashMap<String, String> params=new HashMap<String, String>();
		params.put("DeviceID", String.valueOf(SettingsStore.getInstance(DeviceInfo.this).getSelectedDevice()));
		params.put("TimeZones", SettingsStore.getInstance(DeviceInfo.this).getTimeZone());
		request.setResponseListener(this);
		request.execute(params);
		
		
		lbsCheckBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The click has already toggled the box, so outside edit mode it is toggled back
				// to the loaded value. In edit mode the new state stays and is read at save time.
				if (!editMode) {
					Toast.makeText(getApplicationContext(), R.string.lbs_wifi_disable, 3000).show();
					lbsCheckBox.setChecked(!lbsCheckBox.isChecked());
				}else {
					lbsCheckBox.isChecked();
				}
			}
		});
		wifiCheckBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same rule as the LBS box: outside edit mode the click is undone and the toast is
				// shown.
				if (!editMode) {
					Toast.makeText(getApplicationContext(), R.string.lbs_wifi_disable, 3000).show();
					wifiCheckBox.setChecked(!wifiCheckBox.isChecked());
				}else {
					wifiCheckBox.isChecked();
				}
			}
		});
		
	}

}
