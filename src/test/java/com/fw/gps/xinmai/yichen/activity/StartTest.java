/*
 * Checks how the app starts: the Loading splash hands over to Login after about a second, and a
 * login through standIn leads to Main with tabs that depend on the kind of account. After a user
 * login, the user's settings, the API key, the time zone and the first device are stored in
 * SettingsStore and the Alert service is started; an account with no device is sent to AddDevice.
 * A login with a device's serial number selects that device, stores user id 0 and shows device
 * tabs.
 */
package com.fw.gps.xinmai.yichen.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.fw.gps.util.SettingsStore;
import com.fw.gps.util.StandInRule;
import com.fw.gps.xinmai.yichen.service.Alert;
import com.google.gson.JsonObject;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTabHost;

import standin.TrackerState;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Rule
	public StandInRule standIn = new StandInRule();

	@Test
	public void splashOpensLoginAfterOneSecond() {
		ActivityController<Loading> splash = Robolectric.buildActivity(Loading.class).setup();
		// At 900 ms nothing has started yet; 200 ms more passes the one-second delay, and Login
		// starts while the splash finishes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Login.class.getName(), next.getComponent().getClassName());
		assertEquals(true, splash.get().isFinishing());
	}

	@Test
	public void userLoginOpensMainWithUserTabs() throws Exception {
		JsonObject user = standIn.state().userByLogin(standIn.userName);
		// The user's warnStr flags decide the alert values stored at login, asserted just after in
		// the order alarm, sound, vibration, alarm set.
		user.addProperty("warnStr", "0-1-0-1-1-1-1-1-1-1-0-1-1");
		assertEquals(".activity.Monitoring with list and home", tabsAfterLogin(standIn.userName, standIn.userPass));
		SettingsStore store = SettingsStore.getInstance(RuntimeEnvironment.getApplication());
		assertEquals("false true false 1000", store.isAlarmAlert() + " " + store.isAlertSound() + " " + store.isAlertVibration() + " " + store.getAlarmSet());
		assertEquals(TrackerState.string(user, "key2018") + " China Standard Time", store.getApiKey() + " " + store.getTimeZone());
		// The first device in the account, 101, is selected with its name and model.
		assertEquals("101 Car 100", store.getSelectedDevice() + " " + store.getSelectedDeviceName() + " " + store.getSelectedDeviceModel());
		assertEquals(Alert.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		// an account with no device yet is sent to add one
		standIn.state().device("110").addProperty("owner", 0);
		// logIn returns the intent that was started, here AddDevice and not Main.
		assertEquals(AddDevice.class.getName(), standIn.logIn("13800000002", "driver123").getComponent().getClassName());
	}

	@Test
	public void deviceLoginOpensMainWithDeviceTabs() throws Exception {
		assertEquals(".activity.DeviceTracking and home", tabsAfterLogin(standIn.deviceSn, standIn.devicePass));
		SettingsStore store = SettingsStore.getInstance(RuntimeEnvironment.getApplication());
		// A device login selects that device, 106 of model 488, and stores user id 0.
		assertEquals("106 Kid watch 488 0", store.getSelectedDevice() + " " + store.getSelectedDeviceName() + " " + store.getSelectedDeviceModel() + " " + store.getUserId());
		assertEquals(Alert.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
	}

	/** Robolectric's TabHost keeps the tab specs without starting them: the first tab's screen and whether the list tab is there. */
	private String tabsAfterLogin(String name, String pass) throws Exception {
		// The login must lead to Main before its tabs can be read.
		Intent main = standIn.logIn(name, pass);
		assertEquals(Main.class.getName(), main.getComponent().getClassName());
		ActivityController<Main> screen = Robolectric.buildActivity(Main.class, main).setup();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowTabHost tabs = shadowOf(screen.get().getTabHost());
		// The current tab's screen is named by the short class name of its intent, or "none" when
		// no tab is current.
		String first = tabs.getCurrentTabSpec() == null ? "none" : shadowOf(tabs.getCurrentTabSpec()).getContentAsIntent().getComponent().getShortClassName();
		screen.pause();
		// The result looks like ".activity.Monitoring with list and home": " with list" comes from
		// a tab_list spec and " and home" from a tab_message spec.
		return first + (tabs.getSpecByTag("tab_list") != null ? " with list" : "") + (tabs.getSpecByTag("tab_message") != null ? " and home" : "");
	}
}
