/*
 * Robolectric tests of leaving the app: logout from Home's menu, and the back-key dialog on four
 * screens. Each confirms with the dialog's positive button, then checks that the Alert service was
 * stopped; for logout also that auto-login is cleared, Login opens and Home finishes. Dialog
 * lookup, clicking, the started intent and the settings store come from LoginTest's static
 * helpers.
 */
package com.fw.gps.xinmai.yichen.activity;

import static com.fw.gps.xinmai.yichen.activity.LoginTest.click;
import static com.fw.gps.xinmai.yichen.activity.LoginTest.dialog;
import static com.fw.gps.xinmai.yichen.activity.LoginTest.next;
import static com.fw.gps.xinmai.yichen.activity.LoginTest.store;
import static com.fw.gps.xinmai.yichen.activity.LoginTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fw.gps.util.StandInRule;
import com.fw.gps.xinmai.yichen.R;
import com.fw.gps.xinmai.yichen.service.Alert;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Logging out and leaving the app from the screens' dialogs. */
@RunWith(RobolectricTestRunner.class)
public class ExitTest {
	@Rule
	public StandInRule standIn = new StandInRule();

	// Logout ends the auto-login
	@Test
	public void logoutStopsTheAlarmsAndReturnsToLogin() throws Exception {
		standIn.logIn(standIn.userName, standIn.userPass);
		// Auto-login is turned on first so that the test can show logout turning it off.
		store().setAutoLogin(true);
		ActivityController<Home> home = Robolectric.buildActivity(Home.class).setup();
		standIn.awaitReplies();
		// The logout cell may sit on a page not shown, so it is found by its text anywhere in the
		// view tree.
		find(home.get().getWindow().getDecorView(), text(R.string.home_logout)).performClick();
		assertEquals(text(R.string.active_logout), shadowOf(dialog()).getMessage().toString());
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(false, store().isAutoLogin());
		assertEquals(Alert.class.getName(), stoppedService());
		assertEquals(Login.class.getName(), next().getComponent().getClassName());
		assertTrue(home.get().isFinishing());
		// Runs the rest of the life cycle so the screen's work ends with the test.
		home.pause().stop().destroy();
	}

	// The volume keys are left to the system
	@Test
	public void backKeyDialogsStopTheAlarmsThenEndTheApp() throws Exception {
		standIn.logIn(standIn.userName, standIn.userPass);
		// The same exit flow is checked on each screen in turn, each with its own controller.
		for (Class<? extends Activity> screen : Arrays.asList(Home.class, DeviceList.class, Monitoring.class, Message.class)) {
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
			standIn.awaitReplies();
			// The screen name is joined to the result so a failure says which screen returned true
			// for volume up.
			assertEquals(screen.getSimpleName() + " false", screen.getSimpleName() + " " + controller.get().onKeyDown(KeyEvent.KEYCODE_VOLUME_UP,
					new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
			controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			// If no exit is reached the status is null, and string joining then shows "exits null"
			// in the failure.
			Integer status = StandInRule.exitStatus(() -> click(DialogInterface.BUTTON_POSITIVE));
			assertEquals(screen.getSimpleName() + " exits 0", screen.getSimpleName() + " exits " + status);
			assertEquals(Alert.class.getName(), stoppedService());
			controller.pause().stop().destroy();
		}
	}

	private static String stoppedService() {
		// Takes the next stopped service in order, so each call uses up one entry.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName();
	}

	/** The view showing the text, visible or not (Home's menu spreads over pages). */
	private static View find(View view, String text) {
		// Matches the whole text exactly, then searches children depth-first in order and returns
		// the first match, or null when no view has the text.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
