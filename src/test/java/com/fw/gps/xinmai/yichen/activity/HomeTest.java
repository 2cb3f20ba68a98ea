package com.fw.gps.xinmai.yichen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fw.gps.util.SettingsStore;
import com.fw.gps.util.StandInRule;
import com.fw.gps.xinmai.yichen.R;
import com.fw.gps.xinmai.yichen.service.Alert;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	@Rule
	public StandInRule standIn = new StandInRule();
	/**
	 * Every Home opened in a test, so that stopPollers can destroy each one.
	 */
	private final List<ActivityController<Home>> opened = new ArrayList<>();

	/**
	 * Pausing, stopping and destroying each Home ends its poller with the test.
	 */
	@After
	public void stopPollers() {
		for (ActivityController<Home> c : opened) {
			c.pause().stop().destroy();
		}
	}

	/** Opens Home and waits for its poller's first GetDeviceStatus reply, which always adds to the device name on the status line. */
	private Home open() throws Exception {
		ActivityController<Home> c = Robolectric.buildActivity(Home.class).setup();
		opened.add(c);
		Home home = c.get();
		// Up to 500 rounds of 10 ms, about 5 s; a status line still equal to the bare device name
		// means no reply yet. isFinishing ends the wait early when Home logs out instead of
		// updating the line, as in unknownDeviceLogsOut.
		for (int i = 0; i < 500 && home.statusText.getText().toString().equals(store().getSelectedDeviceName()) && !home.isFinishing(); i++) {
			Thread.sleep(10);
			standIn.awaitReplies();
		}
		return home;
	}

	private static List<String> cells(Home home) {
		List<String> out = new ArrayList<>();
		ViewGroup table = (ViewGroup) home.findViewById(R.id.table_menu1);
		for (int r = 0; r < table.getChildCount(); r++) {
			ViewGroup row = (ViewGroup) table.getChildAt(r);
			for (int c = 0; c < row.getChildCount(); c++) {
				ViewGroup cell = (ViewGroup) row.getChildAt(c);
				// The label is each cell's last child; cells with an empty label are grid blanks
				// and are left out.
				String label = ((TextView) cell.getChildAt(cell.getChildCount() - 1)).getText().toString();
				if (!label.isEmpty()) {
					out.add(label);
				}
			}
		}
		return out;
	}

	/** Presses the cell with this label and returns the screen it opened. */
	static Intent press(Home home, int label) {
		ArrayList<View> found = new ArrayList<>();
		// Searches the flipper's pages for views with this text and clicks the first; returns null
		// when the click starts no activity.
		home.findViewById(R.id.flipper).findViewsWithText(found, home.getString(label), View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		return shadowOf(home).getNextStartedActivity();
	}

	private List<String> labels(Home home, int... ids) {
		List<String> out = new ArrayList<>();
		for (int id : ids) {
			out.add(home.getString(id));
		}
		return out;
	}

	@Test
	public void menuCellsFollowAccountKindAndMapType() throws Exception {
		standIn.logIn(standIn.userName, standIn.userPass);
		// The stored map type is part of what the expected cells below depend on.
		store().setMapType(2);
		Home home = open();
		assertEquals(labels(home, R.string.home_alarm, R.string.home_map, R.string.home_password, R.string.home_message,
				R.string.home_logout), cells(home));
		assertEquals(AlarmSet.class.getName(), press(home, R.string.home_alarm).getComponent().getClassName());
		assertEquals(OfflineMap.class.getName(), press(home, R.string.home_map).getComponent().getClassName());
		// The password screen is told isuser "0" for this user login.
		assertEquals("0", press(home, R.string.home_password).getStringExtra("isuser"));
		assertEquals(Messagecenter.class.getName(), press(home, R.string.home_message).getComponent().getClassName());
		// the white labels need a dark page: at least 4.5:1 against white
		assertTrue(Color.luminance(((ColorDrawable) home.findViewById(R.id.flipper).getBackground()).getColor()) < 0.18f);

		// Logging in with the device's serial gives the device account, whose menu is shorter.
		standIn.logIn(standIn.deviceSn, standIn.devicePass);
		store().setMapType(1);
		home = open();
		assertEquals(labels(home, R.string.home_history, R.string.home_alarm, R.string.home_logout), cells(home));
		assertEquals(DeviceHistory.class.getName(), press(home, R.string.home_history).getComponent().getClassName());
	}

	// Both status forms ("code" and "code-text"), the warning row shown and hidden
	@Test
	public void statusLineShowsDeviceStatusAndLatestWarning() throws Exception {
		standIn.logIn(standIn.userName, standIn.userPass);
		Home home = open();
		// The "code" form: the state shows as the home_static label, and the line ends in a space
		// with no text after it.
		assertEquals("Car " + home.getString(R.string.home_static) + " ", home.statusText.getText().toString());
		assertEquals(View.VISIBLE, home.warnLayout.getVisibility());
		assertEquals("2024-05-01 09:00:00 低电报警", home.warnText.getText().toString());

		// Device 104 reports the "code-text" form, so the server's own text "Moving" is shown; it
		// has no warning, so the row is hidden.
		store().setSelectedDevice(104);
		store().setSelectedDeviceName("Recorder");
		home = open();
		assertEquals("Recorder Moving", home.statusText.getText().toString());
		assertEquals(View.GONE, home.warnLayout.getVisibility());
	}

	// State 3001 logs out
	@Test
	public void unknownDeviceLogsOut() throws Exception {
		standIn.logIn(standIn.userName, standIn.userPass);
		store().setAutoLogin(true);
		standIn.state().devices.remove(standIn.state().device("101"));
		Home home = open();
		assertEquals(Login.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertTrue(home.isFinishing());
		assertFalse(store().isAutoLogin());
		assertEquals(Alert.class.getName(), shadowOf(home).getNextStoppedService().getComponent().getClassName());
	}

	// WarnStr field 4 off gives FilterWarn "0100"; a warning of that type stays off the row
	@Test
	public void filteredAlarmTypeStaysOffWarningRow() throws Exception {
		// Field 5 of warnStr, counting from one, is the 0 here.
		standIn.state().userByLogin(standIn.userName).addProperty("warnStr", "1-1-1-1-0-1-1-1-1-1-1-1-1");
		// This warning is newer than the 09:00 one but carries filter 1, so if the filter were
		// ignored the row would show it instead.
		standIn.state().warnings.add(JsonParser.parseString("{\"id\": 9, \"deviceId\": 101, \"text\": \"震动报警\","
				+ " \"createDate\": \"2024-05-01 11:00:00\", \"filter\": 1}").getAsJsonObject());
		standIn.logIn(standIn.userName, standIn.userPass);
		assertEquals("0100", store().getAlarmSet());
		assertEquals("2024-05-01 09:00:00 低电报警", open().warnText.getText().toString());
	}

	// A refused reset keeps Home open; the accepted one sets 123123 and closes it
	@Test
	public void testAccountPasswordIsResetToDefault() throws Exception {
		JsonObject user = standIn.state().userByLogin(standIn.userName);
		user.addProperty("loginName", "000test");
		standIn.logIn("000test", standIn.userPass);
		Home home = open();
		// The server's password no longer matches the app's, so the reset is refused and Home
		// stays open.
		user.addProperty("password", "changed");
		press(home, R.string.user_default_password);
		// In this dialog the negative button goes ahead with the reset, as the accepted case below
		// shows.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		standIn.awaitReplies();
		assertFalse(home.isFinishing());

		// With the password restored the reset goes through: the server stores 123123 and Home
		// closes.
		user.addProperty("password", standIn.userPass);
		press(home, R.string.user_default_password);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		standIn.awaitReplies();
		assertEquals("123123", user.get("password").getAsString());
		assertTrue(home.isFinishing());
	}

	private SettingsStore store() {
		return SettingsStore.getInstance(RuntimeEnvironment.getApplication());
	}
}
