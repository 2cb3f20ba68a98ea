/*
 * A subclass that reuses Message's whole screen and changes only how it is left. Both exits call
 * finish, so the activity below it on the stack comes back.
 */
package com.fw.gps.xinmai.yichen.activity;

import android.os.Bundle;
import android.view.View;

import com.fw.gps.xinmai.yichen.R;

/**
 * Home's Messages: Message with a back button. Back, key or button, returns to the screen that
 * opened it instead of offering to end the app.
 */
public class Messagecenter extends Message {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Overriding this hook turns Message's quit prompt into a plain close.
	 */
	@Override
	protected void showQuitDialog() {
		finish();
	}
}
