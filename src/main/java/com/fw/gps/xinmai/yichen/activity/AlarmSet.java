/*
 * Shows three alarm switches, each an on/off button pair mirrored by a CheckBox: a master alert,
 * beep and vibration. Every button press updates the boxes and backgrounds, then calls
 * sendWarnSettings. That builds a dash-separated warn string from the three boxes and sends
 * "SetWarn". onResponse writes the box states to SettingsStore only when the server answers state
 * 0. onCreate loads the saved flags, and while the master is off the beep and vibration controls
 * start disabled.
 */
package com.fw.gps.xinmai.yichen.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import com.fw.gps.util.ServerRequest;
import com.fw.gps.util.SettingsStore;
import com.fw.gps.xinmai.yichen.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmSet extends BaseActivity implements ServerRequest.ResponseListener {
	/**
	 * The boxes hold the current choice that sendWarnSettings reads; the buttons show it through
	 * the button_ised and button_isnot backgrounds.
	 */
	CheckBox				masterAlarmBox, secondAlarmBox, thirdAlarmBox;
	Button					masterOnButton, secondOnButton, thirdOnButton, masterOffButton, secondOffButton, thirdOffButton;

	private void sendWarnSettings() {
		ServerRequest serverRequest = new ServerRequest(this, 1, false, "SetWarn");
		HashMap<String, Object> params = new HashMap<String, Object>();

		// Login type 0 sends the user id; any other type sends the selected device id, and TypeID
		// carries the login type itself.
		if (SettingsStore.getInstance(this).getLoginType() == 0) {
			params.put("ID", SettingsStore.getInstance(this).getUserId());
		} else {
			params.put("ID", SettingsStore.getInstance(this).getSelectedDevice());
		}
		params.put("TypeID", SettingsStore.getInstance(this).getLoginType());
		// The first three fields come from the boxes and ten fixed "1" fields follow. Example:
		// master on, beep off and vibration on give "1-0-1-1-1-1-1-1-1-1-1-1-1".
		params.put("WarnStr", (masterAlarmBox.isChecked() ? "1" : "0") + "-" + (secondAlarmBox.isChecked() ? "1" : "0") + "-" + (thirdAlarmBox.isChecked() ? "1" : "0") + "-1-1-1-1-1-1-1-1-1-1");
		// The activity handles its own response, so onResponse reads the boxes as they are when
		// the answer arrives.
		serverRequest.setResponseListener(this);
		serverRequest.execute(params);
	}

	@Override
	public void onResponse(final String requestMark, final int state, final String data) {
		try {
			JSONObject jsonObject = new JSONObject(data);

			int status = jsonObject.getInt("state");
			// On failure the boxes and buttons keep the new choice while the store keeps the old
			// one; reopening the screen reloads from the store.
			if (status == 0) {
				SettingsStore.getInstance(this).setAlarmAlert(masterAlarmBox.isChecked());
				SettingsStore.getInstance(this).setAlertSound(secondAlarmBox.isChecked());
				SettingsStore.getInstance(this).setAlertVibration(thirdAlarmBox.isChecked());
				Toast.makeText(this, R.string.text_modify_success, 3000).show();
			} else {
				Toast.makeText(this, R.string.text_fail_login, 3000).show();
			}
		} catch (JSONException e) {
			// Parse errors only print, with no toast and no saved change.
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alarm_set);

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				finish();
			}
		});

		masterAlarmBox = (CheckBox) findViewById(R.id.alarm_alert);
		secondAlarmBox = (CheckBox) findViewById(R.id.beep_alert);
		thirdAlarmBox = (CheckBox) findViewById(R.id.vibration_alert);

		masterAlarmBox.setChecked(SettingsStore.getInstance(this).isAlarmAlert());
		secondAlarmBox.setChecked(SettingsStore.getInstance(this).isAlertSound());
		thirdAlarmBox.setChecked(SettingsStore.getInstance(this).isAlertVibration());

		// With the master off the other two boxes are cleared and disabled here; the stored flags
		// are not changed.
		if (!masterAlarmBox.isChecked()) {
			secondAlarmBox.setChecked(false);
			thirdAlarmBox.setChecked(false);
			secondAlarmBox.setEnabled(false);
			thirdAlarmBox.setEnabled(false);
		}
		masterOnButton = (Button) findViewById(R.id.alarm_on);
		secondOnButton = (Button) findViewById(R.id.beep_on);
		thirdOnButton = (Button) findViewById(R.id.vibration_on);

		masterOffButton = (Button) findViewById(R.id.alarm_off);
		secondOffButton = (Button) findViewById(R.id.beep_off);
		thirdOffButton = (Button) findViewById(R.id.vibration_off);

		// These backgrounds come straight from the stored flags, not from the boxes just adjusted
		// above.
		if (SettingsStore.getInstance(this).isAlertSound()) {
			secondOnButton.setBackgroundResource(R.drawable.button_ised);
			secondOffButton.setBackgroundResource(R.drawable.button_isnot);
		} else {
			secondOnButton.setBackgroundResource(R.drawable.button_isnot);
			secondOffButton.setBackgroundResource(R.drawable.button_ised);
		}

		if (SettingsStore.getInstance(this).isAlertVibration()) {
			thirdOnButton.setBackgroundResource(R.drawable.button_ised);
			thirdOffButton.setBackgroundResource(R.drawable.button_isnot);
		} else {
			thirdOnButton.setBackgroundResource(R.drawable.button_isnot);
			thirdOffButton.setBackgroundResource(R.drawable.button_ised);
		}

		// The stored master flag decides whether the beep and vibration button pairs can be
		// pressed.
		if (SettingsStore.getInstance(this).isAlarmAlert()) {
			masterOnButton.setBackgroundResource(R.drawable.button_ised);
			masterOffButton.setBackgroundResource(R.drawable.button_isnot);

			secondOnButton.setEnabled(true);
			secondOffButton.setEnabled(true);

			thirdOnButton.setEnabled(true);
			thirdOffButton.setEnabled(true);
		} else {
			masterOnButton.setBackgroundResource(R.drawable.button_isnot);
			masterOffButton.setBackgroundResource(R.drawable.button_ised);

			secondOnButton.setEnabled(false);
			secondOffButton.setEnabled(false);

			thirdOnButton.setEnabled(false);
			thirdOffButton.setEnabled(false);
		}

		masterOnButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Turning the master on re-enables the other pairs but leaves their boxes as they
				// are, so the request may send "1-0-0-…".
				masterOnButton.setBackgroundResource(R.drawable.button_ised);
				masterOffButton.setBackgroundResource(R.drawable.button_isnot);

				secondOnButton.setEnabled(true);
				secondOffButton.setEnabled(true);

				thirdOnButton.setEnabled(true);
				thirdOffButton.setEnabled(true);

				masterAlarmBox.setChecked(true);
				sendWarnSettings();
			}
		});

		masterOffButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Master off resets all three pairs to off and clears all boxes before sending, so
				// the request begins "0-0-0".
				masterOffButton.setBackgroundResource(R.drawable.button_ised);
				masterOnButton.setBackgroundResource(R.drawable.button_isnot);

				secondOffButton.setBackgroundResource(R.drawable.button_ised);
				secondOnButton.setBackgroundResource(R.drawable.button_isnot);

				thirdOffButton.setBackgroundResource(R.drawable.button_ised);
				thirdOnButton.setBackgroundResource(R.drawable.button_isnot);

				secondOnButton.setEnabled(false);
				secondOffButton.setEnabled(false);

				thirdOnButton.setEnabled(false);
				thirdOffButton.setEnabled(false);

				masterAlarmBox.setChecked(false);
				secondAlarmBox.setChecked(false);
				thirdAlarmBox.setChecked(false);
				sendWarnSettings();
			}
		});

		secondOnButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The beep and vibration handlers are reachable only while the master is on,
				// because their buttons are disabled otherwise; each changes one box and sends the
				// full string.
				secondOnButton.setBackgroundResource(R.drawable.button_ised);
				secondOffButton.setBackgroundResource(R.drawable.button_isnot);
				secondAlarmBox.setChecked(true);
				sendWarnSettings();
			}
		});

		secondOffButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				secondOffButton.setBackgroundResource(R.drawable.button_ised);
				secondOnButton.setBackgroundResource(R.drawable.button_isnot);
				secondAlarmBox.setChecked(false);
				sendWarnSettings();
			}
		});

		thirdOnButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				thirdOnButton.setBackgroundResource(R.drawable.button_ised);
				thirdOffButton.setBackgroundResource(R.drawable.button_isnot);
				thirdAlarmBox.setChecked(true);
				sendWarnSettings();
			}
		});

		thirdOffButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				thirdOffButton.setBackgroundResource(R.drawable.button_ised);
				thirdOnButton.setBackgroundResource(R.drawable.button_isnot);
				thirdAlarmBox.setChecked(false);
				sendWarnSettings();
			}
		});
	}

}
