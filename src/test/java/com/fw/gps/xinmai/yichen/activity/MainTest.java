/*
 * Checks Main after a real login through StandInRule, reusing LoginTest's static dialog, click,
 * store and text helpers. open builds Main with the intent logIn returned and idles the main
 * looper so the work Main posts at start, such as its permission prompts, has run before the test
 * looks. Each test pauses Main when done.
 */
package com.fw.gps.xinmai.yichen.activity;

import static com.fw.gps.xinmai.yichen.activity.LoginTest.click;
import static com.fw.gps.xinmai.yichen.activity.LoginTest.dialog;
import static com.fw.gps.xinmai.yichen.activity.LoginTest.store;
import static com.fw.gps.xinmai.yichen.activity.LoginTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.TabWidget;

import com.fw.gps.util.StandInRule;
import com.fw.gps.xinmai.yichen.R;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	@Rule
	public StandInRule standIn = new StandInRule();

	// A new map type rebuilds the tabs
	@Test
	public void tabsAreRebuiltWhenTheMapTypeChanges() throws Exception {
		ActivityController<Main> main = open();
		// Robolectric's tab host has no tab widget or content for clearAllTabs to empty: give it both
		ReflectionHelpers.setField(main.get().getTabHost(), "mTabWidget", new TabWidget(main.get()));
		ReflectionHelpers.setField(main.get().getTabHost(), "mTabContent", new FrameLayout(main.get()));
		// Flips the stored type so it always differs from the current one: 2 becomes 1, anything
		// else becomes 2.
		store().setMapType(store().getMapType() == 2 ? 1 : 2);
		// The pause and resume make Main see the new type; the idle runs what the resume posted.
		main.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		// The rebuilt tabs include the tab_monitoring2 spec.
		assertEquals(true, shadowOf(main.get().getTabHost()).getSpecByTag("tab_monitoring2") != null);
		main.pause();
	}

	@Test
	public void permissionPromptsAskForLocationThenNotifications() throws Exception {
		// The location prompt comes first; its positive button requests fine and coarse location
		// together, then the notification prompt shows.
		ActivityController<Main> main = open();
		assertEquals(text(R.string.permission_gps), shadowOf(dialog()).getMessage().toString());
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals("[" + Manifest.permission.ACCESS_FINE_LOCATION + ", " + Manifest.permission.ACCESS_COARSE_LOCATION + "]",
				Arrays.toString(shadowOf(main.get()).getLastRequestedPermission().requestedPermissions));
		assertEquals(text(R.string.permission_notification), shadowOf(dialog()).getMessage().toString());
		click(DialogInterface.BUTTON_NEGATIVE);
		// Declining the notification prompt leaves POST_NOTIFICATIONS not marked as asked.
		assertEquals(false, store().isPermissionAsked(Manifest.permission.POST_NOTIFICATIONS));
		main.pause();
		// asked once: the next start shows no prompt
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(Main.class).setup().pause();
		assertEquals(null, dialog());
	}

	// SearchDevice's pick is broadcast while Main is paused behind it
	@Test
	public void pickedDeviceBroadcastShowsTheFirstTab() throws Exception {
		ActivityController<Main> main = open();
		// Tab 2 is made current first so that the return to tab 0 can be seen.
		main.get().getTabHost().setCurrentTab(2);
		main.pause();
		// The broadcast is sent while Main is paused; idling delivers it before the resume.
		main.get().sendBroadcast(new Intent("com.fw.gps.device"));
		shadowOf(Looper.getMainLooper()).idle();
		main.resume();
		assertEquals(0, main.get().getTabHost().getCurrentTab());
		main.pause();
	}

	// Back is Main's own, the volume keys are left to the system
	@Test
	public void volumeKeyIsLeftToTheSystem() throws Exception {
		ActivityController<Main> main = open();
		// false means Main did not consume the volume key.
		assertEquals(false, main.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		main.pause();
	}

	private ActivityController<Main> open() throws Exception {
		// The intent logIn returns is the one Main is built with.
		ActivityController<Main> main = Robolectric.buildActivity(Main.class, standIn.logIn(standIn.userName, standIn.userPass)).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}
}
