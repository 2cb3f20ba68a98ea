/*
 * Hosts the app's bottom tabs, whose set depends on the stored login type, and rebuilds them
 * whenever the stored tab version changes. While the activity is resumed, a background thread
 * posts an empty message to refreshHandler once a second. The handler runs on the main thread,
 * compares the stored tab version with lastCheckValue, and on a change clears and re-adds all
 * tabs. onPause interrupts that thread and onResume starts a fresh one. onCreate registers a
 * receiver that jumps to the first tab and walks the user through the location and notification
 * permission dialogs, and the back key asks before killing the process.
 */
package com.fw.gps.xinmai.yichen.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.fw.gps.util.SettingsStore;
import com.fw.gps.xinmai.yichen.R;

@TargetApi(Build.VERSION_CODES.M)
public class Main extends TabActivity {

	private TabHost tabHost;
	/**
	 * Raised on each setupTabs call so the monitoring tab's tag differs per rebuild, e.g.
	 * "tab_monitoring1" then "tab_monitoring2"; the other tabs reuse fixed tags.
	 */
	private int tabCounter;
	/**
	 * Tab version seen at the last rebuild. It starts at 0, so the handler builds tabs the first
	 * time the stored version is anything but 0.
	 */
	private int lastCheckValue;
	/**
	 * Request code passed with both the location and the notification permission requests.
	 */
	private int permissionRequestCode = 1;
	/**
	 * Polling thread started in onResume and interrupted in onPause; null until the first resume.
	 */
	private Thread refreshThread = null;

	/**
	 * Switches to the first tab on a "com.fw.gps.device" broadcast. It is registered in onCreate
	 * and unregistered in onDestroy, so it also reacts while SearchDevice is in front.
	 */
	private BroadcastReceiver deviceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.fw.gps.device")) {
				tabHost.setCurrentTab(0);
			}
		}
	};

	// Rebuilds the tabs whenever the stored tab state changes
	private Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message message) {
			try {
				// The Handler was created on the main thread, so this runs there even when
				// refreshThread sends the message, which lets it touch the TabHost. Nothing
				// happens while the stored version still equals lastCheckValue.
				if (lastCheckValue != SettingsStore.getInstance(Main.this).getTabVersion()) {
					if (tabHost != null) {
						// Clearing first keeps the rebuild from appending a second set of tabs to
						// the old ones.
						tabHost.clearAllTabs();
					}
					setupTabs();
					// Recording the version makes later polls do nothing until the stored value
					// moves again.
					lastCheckValue = SettingsStore.getInstance(Main.this).getTabVersion();
				}
			} catch (Exception e) {
				// A failure while rebuilding is only logged. lastCheckValue keeps its old value,
				// so the next poll tries the rebuild again.
				e.printStackTrace();
			}
		}
	};

	private void setupTabs() {
		tabHost = getTabHost();
		tabCounter++;
		
		View monitoringTabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, null);
		TextView titleView = (TextView) monitoringTabIndicator.findViewById(R.id.txtTabTitle);
		ImageView iconView = (ImageView) monitoringTabIndicator.findViewById(R.id.imgTabIcon);
		iconView.setImageResource(R.drawable.icon_monitoring);
		
		Intent monitoringIntent 	= new Intent();
		// Login type 0 puts Monitoring on the first tab; any other type puts DeviceTracking there,
		// with the same icon.
		if(SettingsStore.getInstance(this).getLoginType() == 0){
			titleView.setText(R.string.monitoring);
			monitoringIntent.setClass(this, Monitoring.class);
		}else{
			titleView.setText(R.string.device_tracking);
			monitoringIntent.setClass(this, DeviceTracking.class);
		}
		
		tabHost.addTab(tabHost.newTabSpec("tab_monitoring" + tabCounter).setIndicator(monitoringTabIndicator).setContent(monitoringIntent));
		
		// Only login type 0 gets the device list tab, so type 0 shows four tabs (monitoring,
		// device list, chanping, home) and any other type shows three.
		if(SettingsStore.getInstance(this).getLoginType() == 0){

			View deviceListTabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, null);
			titleView = (TextView) deviceListTabIndicator.findViewById(R.id.txtTabTitle);
			iconView = (ImageView) deviceListTabIndicator.findViewById(R.id.imgTabIcon);
			titleView.setText(R.string.device_list);
			iconView.setImageResource(R.drawable.icon_device_list);
	
			Intent deviceListIntent 	= new Intent().setClass(this, DeviceList.class);
			tabHost.addTab(tabHost.newTabSpec("tab_list").setIndicator(deviceListTabIndicator).setContent(deviceListIntent));
			
		}
		
		View chanpingTabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, null);
		titleView = (TextView) chanpingTabIndicator.findViewById(R.id.txtTabTitle);
		iconView = (ImageView) chanpingTabIndicator.findViewById(R.id.imgTabIcon);
		titleView.setText(R.string.chanping);
		iconView.setImageResource(R.drawable.icon_map);
		
		Intent chanpingIntent 	= new Intent().setClass(this, Webchanping.class);
		tabHost.addTab(tabHost.newTabSpec("tab_chanping").setIndicator(chanpingTabIndicator).setContent(chanpingIntent));
		
		
		View homeTabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, null);
		titleView = (TextView) homeTabIndicator.findViewById(R.id.txtTabTitle);
		iconView = (ImageView) homeTabIndicator.findViewById(R.id.imgTabIcon);
		titleView.setText(R.string.home);
		iconView.setImageResource(R.drawable.icon_home);
		
		Intent homeIntent 		= new Intent().setClass(this, Home.class);
		tabHost.addTab(tabHost.newTabSpec("tab_message").setIndicator(homeTabIndicator).setContent(homeIntent));
		
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {

			}
		});

		// Start on the first tab
		tabHost.setCurrentTab(0);

	}
	
	private void checkPermissions(){
		// Runtime permissions exist only from API 23, so older versions return without asking.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
			
		// Any one of the five permissions missing is enough to go on to the dialogs.
		if ( this.checkSelfPermission( Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED || 
				this.checkSelfPermission( Manifest.permission.POST_NOTIFICATIONS ) != PackageManager.PERMISSION_GRANTED ||
				this.checkSelfPermission( Manifest.permission.CALL_PHONE ) != PackageManager.PERMISSION_GRANTED ||
				this.checkSelfPermission( Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED || 
				this.checkSelfPermission( Manifest.permission.VIBRATE ) != PackageManager.PERMISSION_GRANTED ) {
			
			// Dialogs appear only while fine or coarse location is not yet marked asked. Once both
			// are marked, nothing is shown even if notification permission is still missing,
			// because the notification prompt is reached only through the location dialog's
			// buttons.
			if ( !SettingsStore.getInstance(this).isPermissionAsked( Manifest.permission.ACCESS_FINE_LOCATION ) || !SettingsStore.getInstance(this).isPermissionAsked( Manifest.permission.ACCESS_COARSE_LOCATION ) ){
				AlertDialog.Builder alertDialog = new AlertDialog.Builder( this );
				alertDialog.setTitle( R.string.dialog_title );
				alertDialog.setMessage( R.string.permission_gps );
				alertDialog.setPositiveButton( R.string.permission_allow , new android.content.DialogInterface.OnClickListener() {
					
					@Override
					public void onClick( DialogInterface dialogInterface , int which ) {
						// Both are marked before the request, so later checks skip the location
						// dialog whatever the user answers in the system prompt.
						SettingsStore.getInstance(Main.this).setPermissionAsked( Manifest.permission.ACCESS_FINE_LOCATION , true );
						SettingsStore.getInstance(Main.this).setPermissionAsked( Manifest.permission.ACCESS_COARSE_LOCATION , true );
						requestPermissions( new String[]{ Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION } , permissionRequestCode );

						// Shown unless notifications are already marked asked. Deny stores false,
						// so this dialog comes back the next time the chain is reached.
						if ( !SettingsStore.getInstance(Main.this).isPermissionAsked( Manifest.permission.POST_NOTIFICATIONS ) ){
							AlertDialog.Builder alertDialog = new AlertDialog.Builder( Main.this );
							alertDialog.setTitle( R.string.dialog_title );
							alertDialog.setMessage( R.string.permission_notification );
							alertDialog.setPositiveButton( R.string.permission_allow , new android.content.DialogInterface.OnClickListener() {
								
								@Override
								public void onClick( DialogInterface dialogInterface , int which ) {
									SettingsStore.getInstance(Main.this).setPermissionAsked( Manifest.permission.POST_NOTIFICATIONS , true );
									requestPermissions( new String[]{ Manifest.permission.POST_NOTIFICATIONS } , permissionRequestCode );
								}
							});
				
							alertDialog.setNegativeButton(R.string.permission_deny, new android.content.DialogInterface.OnClickListener() {
								
								@Override
								public void onClick( DialogInterface dialogInterface , int which ) {
									SettingsStore.getInstance(Main.this).setPermissionAsked( Manifest.permission.POST_NOTIFICATIONS , false );
								}
							});

							Dialog dialog = alertDialog.create();
							dialog.setCancelable(false);
							dialog.show();
						}
					}
				});
	
				alertDialog.setNegativeButton(R.string.permission_deny, new android.content.DialogInterface.OnClickListener() {
					
					@Override
					public void onClick( DialogInterface dialogInterface , int which ) {
						// Only fine location is reset to false, so the location dialog returns on
						// the next check; coarse keeps whatever value it had.
						SettingsStore.getInstance(Main.this).setPermissionAsked( Manifest.permission.ACCESS_FINE_LOCATION , false );

						// Denying location still leads on to the notification dialog, built the
						// same way as in the allow branch.
						if ( !SettingsStore.getInstance(Main.this).isPermissionAsked( Manifest.permission.POST_NOTIFICATIONS ) ){
							AlertDialog.Builder alertDialog = new AlertDialog.Builder( Main.this );
							alertDialog.setTitle( R.string.dialog_title );
							alertDialog.setMessage( R.string.permission_notification );
							alertDialog.setPositiveButton( R.string.permission_allow , new android.content.DialogInterface.OnClickListener() {
								
								@Override
								public void onClick( DialogInterface dialogInterface , int which ) {
									SettingsStore.getInstance(Main.this).setPermissionAsked( Manifest.permission.POST_NOTIFICATIONS , true );
									requestPermissions( new String[]{ Manifest.permission.POST_NOTIFICATIONS } , permissionRequestCode );
								}
							});
				
							alertDialog.setNegativeButton(R.string.permission_deny, new android.content.DialogInterface.OnClickListener() {
								
								@Override
								public void onClick( DialogInterface dialogInterface , int which ) {
									SettingsStore.getInstance(Main.this).setPermissionAsked( Manifest.permission.POST_NOTIFICATIONS , false );
								}
							});

							Dialog dialog = alertDialog.create();
							dialog.setCancelable(false);
							dialog.show();
						}
					}
				});

				Dialog dialog = alertDialog.create();
				// Not cancelable, so the user has to pick one of the two buttons.
				dialog.setCancelable(false);
				dialog.show();
				
			}
			

		}
	}
	
	protected void showExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.app_exit_tip);
		builder.setTitle(R.string.app_hint);
		builder.setPositiveButton(R.string.app_ok, new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Kills this app's own process outright instead of finishing the activity.
				Process.killProcess(Process.myPid());
			}
		});
		builder.setNegativeButton(R.string.app_cancel, new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because requesting a window feature after the content
		// is set throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.root);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.fw.gps.device");
        // The flags overload of registerReceiver exists from API 26. RECEIVER_EXPORTED lets
        // broadcasts from other apps arrive, and older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(deviceReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(deviceReceiver, filter);
        }
		
		// Runs on every creation; the stored asked flags decide whether any dialog shows.
		checkPermissions();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in onCreate.
		unregisterReceiver( deviceReceiver );
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first event of a held back key opens the dialog, so auto-repeats don't stack
		// dialogs.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			showExitDialog();
		}
		
		// Back is always consumed, repeats included, so it never finishes the activity; other keys
		// get the default handling.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (refreshThread != null) {
			// The interrupt wakes the thread's sleep with InterruptedException, which ends its
			// loop, so no refreshes are posted while paused.
			refreshThread.interrupt();
		}
	}

	@Override
	public void onRequestPermissionsResult( int requestCode , String[] permissions , int[] grantResults ) {
		if ( grantResults.length == 1 ){
			int result = grantResults[ 0 ];
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Checks at once instead of waiting a second for the first poll.
		refreshHandler.sendEmptyMessage(0);

		// A new thread is made on each resume, since the previous one was ended by the interrupt
		// in onPause.
		refreshThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					while (true) {

						refreshHandler.sendEmptyMessage(0);
						// Polls once a second; an interrupt during this sleep leaves the loop
						// through the catch below.
						Thread.sleep(1000);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
		});
		refreshThread.start();

	}

}
