/*
 * Drives AlarmSet's switches after a real login through the Login screen, then checks both sides:
 * the warnStr the server keeps for the account, and the flags SettingsStore holds on the phone.
 */
package com.fw.gps.xinmai.yichen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fw.gps.util.SettingsStore;
import com.fw.gps.util.StandInRule;
import com.fw.gps.xinmai.yichen.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AlarmSetTest {
	@Rule
	public StandInRule standIn = new StandInRule();

	/**
	 * A click may send a SetWarn request, so the wait lets its reply land before the checks run.
	 */
	private AlarmSet press(AlarmSet screen, int button) throws Exception {
		screen.findViewById(button).performClick();
		standIn.awaitReplies();
		return screen;
	}

	// A user account's switches go to the user, master Off turns all three off
	@Test
	public void userSwitchesAreSavedAndStored() throws Exception {
		standIn.logIn(standIn.userName, standIn.userPass);
		AlarmSet screen = press(Robolectric.buildActivity(AlarmSet.class).setup().get(), R.id.beep_off);
		// beep_off clears only the second dash-separated flag; the other twelve stay 1.
		assertEquals("1-0-1-1-1-1-1-1-1-1-1-1-1", standIn.state().user("1").get("warnStr").getAsString());
		assertFalse(store().isAlertSound());
		assertTrue(store().isAlertVibration());
		assertEquals(screen.getString(R.string.text_modify_success), ShadowToast.getTextOfLatestToast());

		press(screen, R.id.alarm_off);
		// The second flag was already 0, so only the first and third change here.
		assertEquals("0-0-0-1-1-1-1-1-1-1-1-1-1", standIn.state().user("1").get("warnStr").getAsString());
		assertFalse(store().isAlarmAlert());
		assertFalse(store().isAlertVibration());
		// Once the master switch is off, the sound switch can no longer be pressed.
		assertFalse(screen.findViewById(R.id.beep_on).isEnabled());
	}

	// A device account's switches go to its device; a refused SetWarn stores nothing
	@Test
	public void deviceSwitchesAreSavedOrRefused() throws Exception {
		standIn.logIn(standIn.deviceSn, standIn.devicePass);
		AlarmSet screen = press(Robolectric.buildActivity(AlarmSet.class).setup().get(), R.id.vibration_off);
		// vibration_off clears the third flag, this time on device 106's record rather than on a
		// user's.
		assertEquals("1-1-0-1-1-1-1-1-1-1-1-1-1", standIn.state().device("106").get("warnStr").getAsString());
		assertFalse(store().isAlertVibration());

		// Taking the device off the server makes the next SetWarn fail.
		standIn.state().devices.remove(standIn.state().device("106"));
		press(screen, R.id.vibration_on);
		assertFalse(store().isAlertVibration());
		assertEquals(screen.getString(R.string.text_fail_login), ShadowToast.getTextOfLatestToast());
	}

	private SettingsStore store() {
		return SettingsStore.getInstance(RuntimeEnvironment.getApplication());
	}
}
