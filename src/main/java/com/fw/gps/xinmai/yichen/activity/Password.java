/*
 * submit checks the three fields in order and stops at the first failure, so each tap shows at
 * most one message. A valid form sends the user or device variant of the update, chosen once in
 * onCreate. onResponse then brings the local copies up to date. newPass is kept in a field because
 * the reply carries no password, and the store must receive exactly what was sent.
 */
package com.fw.gps.xinmai.yichen.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.util.ServerRequest;
import com.fw.gps.util.SettingsStore;
import com.fw.gps.xinmai.yichen.R;

import db.AccountDatabase;
import model.Notice;

import java.util.HashMap;

/**
 * Changes the user's password (extra isuser "0") or the selected device's password ("1"). The
 * server answers "1" when done and "0" when the old password is wrong; on success the stored
 * password of the login, and its saved account when the login is remembered, follow the new one.
 */
public class Password extends BaseActivity implements ServerRequest.ResponseListener {
	/**
	 * Only an isuser extra of exactly "0" means the user. Any other value, or no extra, means the
	 * device.
	 */
	private boolean isUser;
	private EditText oldText, newText, confirmText;
	/**
	 * Captured in submit just before the request and read back in onResponse.
	 */
	private String newPass;

	private void submit() {
		String oldPass = oldText.getText().toString();
		newPass = newText.getText().toString();
		if (oldPass.length() == 0) {
			Toast.makeText(this, R.string.old_password_cannot_be_empty, 3000).show();
		} else if (newPass.length() == 0) {
			Toast.makeText(this, R.string.new_password_cannot_be_empty, 3000).show();
		} else if (newPass.length() < 6) {
			// The minimum is six characters: "12345" is rejected here, while "123456" goes on to
			// the confirm check.
			Toast.makeText(this, R.string.new_password_length_error, 3000).show();
		} else if (!newPass.equals(confirmText.getText().toString())) {
			Toast.makeText(this, R.string.confirm_password_error, 3000).show();
		} else {
			ServerRequest request = new ServerRequest(this, 0, true, isUser ? "UpdateUserPass" : "UpdateDevicePass");
			HashMap<String, Object> params = new HashMap<String, Object>();
			if (isUser) {
				params.put("UserID", SettingsStore.getInstance(this).getUserId());
			} else {
				params.put("DeviceID", SettingsStore.getInstance(this).getSelectedDevice());
			}
			params.put("OldPass", oldPass);
			params.put("NewPass", newPass);
			request.setResponseListener(this);
			request.execute(params);
		}
	}

	@Override
	public void onResponse(String method, int requestCode, String result) {
		// Any result other than exactly "1", including the "0" for a wrong old password, shows the
		// failure toast and keeps the screen open.
		if ("1".equals(result)) {
			// A device password is the stored one only under a device login.
			Notice account = new Notice();
			if (isUser) {
				SettingsStore.getInstance(this).setUserPass(newPass);
				account.title = SettingsStore.getInstance(this).getUserName();
			} else if (SettingsStore.getInstance(this).getLoginType() != 0) {
				SettingsStore.getInstance(this).setDevicePass(newPass);
				account.title = SettingsStore.getInstance(this).getDeviceLogin();
			}
			// Only a remembered login has a saved account to overwrite. It is saved under the
			// stored login name, with the new password in url.
			if (account.title != null && SettingsStore.getInstance(this).isLoginRemember()) {
				account.url = newPass;
				account.content = "1";
				new AccountDatabase(this).saveAccount(account);
			}
			Toast.makeText(this, R.string.change_password_success, 3000).show();
			finish();
		} else {
			Toast.makeText(this, R.string.change_password_fail, 3000).show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.password);

		isUser = "0".equals(getIntent().getStringExtra("isuser"));
		((TextView) findViewById(R.id.txtTitle)).setText(isUser ? R.string.change_password : R.string.change_device_password);
		oldText = (EditText) findViewById(R.id.oldPassword);
		newText = (EditText) findViewById(R.id.newPassword);
		confirmText = (EditText) findViewById(R.id.confirmPassword);

		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.btnSubmit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}
}
