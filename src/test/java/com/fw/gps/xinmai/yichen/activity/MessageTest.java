/*
 * Tests the warning list screens against the warnings seeded in standIn.state(), after a user or
 * device login. open builds the Message class, or the subclass the intent names, and waits for its
 * first reply. row reads a row through the adapter as the user sees it, and delete long-presses a
 * row, confirms and waits for the delete reply. fromSetting finds Setting's Device Message item by
 * its text and returns the intent it starts, which open then builds.
 */
package com.fw.gps.xinmai.yichen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.util.StandInRule;
import com.fw.gps.xinmai.yichen.R;
import com.google.gson.JsonParser;

import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.TrackerState;

@RunWith(RobolectricTestRunner.class)
public class MessageTest {
	@Rule
	public StandInRule standIn = new StandInRule();

	/** Builds the screen the intent names (Message without one). */
	private Message open(Intent intent) throws Exception {
		// asSubclass throws when the intent names a class that is not a Message.
		Class<? extends Message> kind = intent == null ? Message.class : Class.forName(intent.getComponent().getClassName()).asSubclass(Message.class);
		Message screen = Robolectric.buildActivity(kind, intent).setup().get();
		standIn.awaitReplies();
		return screen;
	}

	private static ListView list(Message screen) {
		return (ListView) screen.findViewById(R.id.list);
	}

	/** Row i as the user reads it: device, warning, time. */
	private static String row(Message screen, int i) {
		// getView with no recycled view builds the row fresh from the adapter's data.
		View v = list(screen).getAdapter().getView(i, null, list(screen));
		return ((TextView) v.findViewById(R.id.txtDeviceName)).getText() + " " + ((TextView) v.findViewById(R.id.txtWarnMessage)).getText()
				+ " " + ((TextView) v.findViewById(R.id.txtWarnTime)).getText();
	}

	private void delete(Message screen, int i) throws Exception {
		// The listener is called directly, with no row view and an id equal to the position.
		list(screen).getOnItemLongClickListener().onItemLongClick(list(screen), null, i, i);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		standIn.awaitReplies();
	}

	// The user's warnings of all devices, newest first; long press deletes one
	@Test
	public void userSeesAndDeletesWarningsOfAllDevices() throws Exception {
		standIn.logIn(standIn.userName, standIn.userPass);
		Message screen = open(null);
		// Three warnings across the user's devices, newest first: row 0 at 10:00, row 2 at 09:00.
		assertEquals(3, list(screen).getCount());
		assertEquals("Kid watch 求救报警 2024-05-01 10:00:00", row(screen, 0));
		assertEquals("Car 低电报警 2024-05-01 09:00:00", row(screen, 2));

		// Deleting row 1 removes warning id 2 from the server state.
		delete(screen, 1);
		assertEquals(2, list(screen).getCount());
		assertNull(TrackerState.find(standIn.state().warnings, "id", "2"));
	}

	// Scrolling to the bottom loads the next page of 30; Reload starts again at page 1
	@Test
	public void scrollLoadsNextPageAndReloadRestarts() throws Exception {
		// Forty more warnings, ids 100 to 139, for device 101, all dated after the seeded three,
		// so 43 in all.
		for (int id = 100; id < 140; id++) {
			standIn.state().warnings.add(JsonParser.parseString("{\"id\": " + id + ", \"deviceId\": 101, \"text\": \"低电报警\","
					+ " \"createDate\": \"2024-05-02 10:00:00\"}").getAsJsonObject());
		}
		standIn.logIn(standIn.userName, standIn.userPass);
		Message screen = open(null);
		assertEquals(30, list(screen).getCount());
		// Read by reflection, because ListView offers no getter for its scroll listener.
		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list(screen), "mOnScrollListener");
		// First visible 20 plus 10 visible reaches the total of 30, the last loaded row; going
		// idle there asks for page 2.
		scroll.onScroll(list(screen), 20, 10, 30);
		scroll.onScrollStateChanged(list(screen), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		standIn.awaitReplies();
		// Page 2 adds the remaining 13 (30 + 13 = 43); the oldest, the seeded Car warning, is last
		// at row 42.
		assertEquals(43, list(screen).getCount());
		assertEquals("Car 低电报警 2024-05-01 09:00:00", row(screen, 42));

		screen.findViewById(R.id.btnReload).performClick();
		standIn.awaitReplies();
		assertEquals(30, list(screen).getCount());
	}

	// An account the server no longer knows is asked to log in again; its reload leaves no rows
	@Test
	public void unknownAccountIsAskedToLogIn() throws Exception {
		standIn.logIn(standIn.userName, standIn.userPass);
		Message screen = open(null);
		// Removing user 1 makes the server no longer know the logged-in account.
		standIn.state().users.remove(standIn.state().user("1"));
		screen.findViewById(R.id.btnReload).performClick();
		standIn.awaitReplies();
		assertEquals(0, list(screen).getCount());
		assertEquals(screen.getString(R.string.login_tip), ShadowToast.getTextOfLatestToast());
	}

	// A device account opens its messages from Setting and deletes one by its device id
	@Test
	public void deviceMessagesFromSetting() throws Exception {
		// A device account sees only its own device's one warning.
		standIn.logIn(standIn.deviceSn, standIn.devicePass);
		Message screen = open(fromSetting());
		assertEquals(1, list(screen).getCount());
		assertEquals("Kid watch 求救报警 2024-05-01 10:00:00", row(screen, 0));

		delete(screen, 0);
		assertEquals(0, list(screen).getCount());
		// Deleting it removes warning id 3 from the server state.
		assertNull(TrackerState.find(standIn.state().warnings, "id", "3"));
	}

	// Home's Messages and Setting's Device Message go back to them; a user's Device Message holds the selected device's warnings
	@Test
	public void messageScreensGoBackAndDeviceMessageIsTheSelectedDevices() throws Exception {
		standIn.logIn(standIn.userName, standIn.userPass);
		// The intent Home's Messages item starts opens the message center with all three warnings.
		Message center = open(HomeTest.press(Robolectric.buildActivity(Home.class).setup().get(), R.string.home_message));
		assertEquals(3, list(center).getCount());
		center.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(center.isFinishing());

		// For a user, Setting's Device Message lists only the selected device's warning, the
		// Car's.
		Message device = open(fromSetting());
		assertEquals(1, list(device).getCount());
		assertEquals("Car 低电报警 2024-05-01 09:00:00", row(device, 0));
		device.findViewById(R.id.btnBack).performClick();
		assertTrue(device.isFinishing());
	}

	/** Presses Setting's Device Message item and returns the screen it opened. */
	private Intent fromSetting() throws Exception {
		Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
		standIn.awaitReplies();
		ListView items = (ListView) setting.findViewById(R.id.setting_list);
		// Every row is built and searched for the Device Message text, because the list is clicked
		// by position; if no row matches, nothing is clicked and the returned intent is null.
		for (int i = 0; i < items.getCount(); i++) {
			ArrayList<View> found = new ArrayList<>();
			items.getAdapter().getView(i, null, items).findViewsWithText(found, setting.getString(R.string.DeviceMessage),
					View.FIND_VIEWS_WITH_TEXT);
			if (!found.isEmpty()) {
				items.performItemClick(null, i, i);
			}
		}
		return shadowOf(setting).getNextStartedActivity();
	}
}
