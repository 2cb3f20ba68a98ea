/*
 * Reuses Web's onCreate by writing both extras into its own intent first, then hides the back
 * button once the layout exists.
 */
package com.fw.gps.xinmai.yichen.activity;

import android.os.Bundle;
import android.view.View;

import com.fw.gps.util.SettingsStore;
import com.fw.gps.xinmai.yichen.R;

/**
 * The products tab of Main: Web on the page address that GetAppVersion's reply stores
 * ("instructions"), with no back button since it is a tab.
 */
public class Webchanping extends Web {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getIntent().putExtra("url", SettingsStore.getInstance(this).getInstructions());
		getIntent().putExtra("title", getString(R.string.chanping));
		super.onCreate(savedInstanceState);
		// This only works after super.onCreate has set the layout; before that, findViewById would
		// return null.
		findViewById(R.id.btnBack).setVisibility(View.GONE);
	}
}
