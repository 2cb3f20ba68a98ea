/*
 * Runs the Audio voice-message screen under Robolectric against the tracker state held by
 * StandInRule, and checks paging, polling, record commands with their timeouts and failures, and
 * delete-all. A test reaches Audio either as the app does, through login, Main's first tab and the
 * audio button, or directly through open, which picks the device in SettingsStore first. Every
 * controller a test builds goes into opened so that close can end it after the test. A test adds a
 * clip from the device's side with addItem and then waits with awaitRows for Audio's periodic poll
 * to show it. After each action that sends a request, awaitReplies lets the reply arrive before
 * any assertion reads the screen or the state.
 */
package com.fw.gps.xinmai.yichen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;

import com.fw.gps.util.SettingsStore;
import com.fw.gps.util.StandInRule;
import com.fw.gps.util.model.VoiceItem;
import com.fw.gps.xinmai.yichen.R;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.TrackerState;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {
	@Rule
	public StandInRule standIn = new StandInRule();
	/**
	 * Slot 0 holds Audio, slot 1 the tab screen and slot 2 Main; open fills only slot 0, so close
	 * skips the null slots.
	 */
	private ActivityController<?>[] opened = new ActivityController<?>[3];

	/** Stops Audio's 5-s poll thread and the screens behind it. */
	@After
	public void close() {
		// Walking the array in index order ends Audio before the tab and Main screens that led to
		// it.
		for (ActivityController<?> c : opened) {
			if (c != null) {
				c.pause().stop().destroy();
			}
		}
	}

	/** A device's new item in the stand-in, a copy of the seeded clip from the device; returns its id. */
	static String addItem(StandInRule standIn, String deviceId, String kind) {
		TrackerState state = standIn.state();
		// Locking the state makes the copy, the new id and the append one step for any other code
		// that synchronizes on the same object.
		synchronized (state) {
			// The new clip copies the first seeded voice, so at least one voice must be seeded;
			// deepCopy keeps the later edits off that seeded entry.
			JsonObject v = state.voices.get(0).deepCopy();
			v.addProperty("id", state.nextId());
			v.addProperty("deviceId", deviceId);
			v.addProperty("kind", kind);
			state.voices.add(v);
			return v.get("id").getAsString();
		}
	}

	/** Runs the main looper until the list holds count rows (the poll asks every 5 s). */
	static void awaitRows(StandInRule standIn, ListView list, int count) throws InterruptedException {
		// At most 80 rounds of 100 ms gives about 8 s, which is longer than one 5-s poll; the loop
		// stops as soon as the list reaches count.
		for (int i = 0; i < 80 && list.getCount() < count; i++) {
			Thread.sleep(100);
			standIn.awaitReplies();
		}
		// This fails both when the poll never delivered and when the list went past count.
		assertEquals(count, list.getCount());
	}

	static String id(ListView list, int position) {
		// The cast assumes every adapter row is a VoiceItem.
		return ((VoiceItem) list.getItemAtPosition(position)).getId();
	}

	/** Logs in and opens Main's first tab as the user arrives there; Main goes to opened[2], the tab to opened[1]. */
	static Activity firstTab(StandInRule standIn, String name, String pass, ActivityController<?>[] opened) throws Exception {
		// The intent that logIn returns starts Main, and setup takes it through create, start and
		// resume.
		opened[2] = Robolectric.buildActivity(Main.class, standIn.logIn(name, pass)).setup();
		// Main's queued startup work must run before its tab host is read.
		shadowOf(Looper.getMainLooper()).idle();
		// The current tab's content is an intent, read through the shadows of the TabHost and its
		// TabSpec.
		Intent tab = shadowOf(shadowOf(((Main) opened[2].get()).getTabHost()).getCurrentTabSpec()).getContentAsIntent();
		// The tab's activity class is taken from that intent, so this follows whatever screen Main
		// shows first.
		opened[1] = Robolectric.buildActivity(Class.forName(tab.getComponent().getClassName()).asSubclass(Activity.class), tab).setup();
		standIn.awaitReplies();
		return (Activity) opened[1].get();
	}

	/** The user logs in, picks the device in the list, and opens its voice messages. */
	private Audio open(int deviceId) throws Exception {
		// Only the login's effect is used here; the intent it returns is dropped.
		standIn.logIn(standIn.userName, standIn.userPass);
		// The device is stored before setup so that Audio's first load asks for this device.
		SettingsStore.getInstance(RuntimeEnvironment.getApplication()).setSelectedDevice(deviceId);
		opened[0] = Robolectric.buildActivity(Audio.class).setup();
		standIn.awaitReplies();
		return (Audio) opened[0].get();
	}

	// The newest page, older pages on a pull at the top, new clips within 5 s.
	@Test
	public void voiceListPagesBackAndFollowsNewClips() throws Exception {
		// The 31 added clips plus the two seeded for device 101 make 33, which is more than one
		// page of 30.
		for (int i = 0; i < 31; i++) {
			addItem(standIn, "101", "voice");
		}
		// Login keeps the device picked last time (the settings outlive a test).
		SettingsStore.getInstance(RuntimeEnvironment.getApplication()).setSelectedDevice(101);
		firstTab(standIn, standIn.userName, standIn.userPass, opened).findViewById(R.id.audio_button).performClick();
		// Audio is built from the intent the tab actually started, so it gets the same extras as
		// in the app.
		opened[0] = Robolectric.buildActivity(Audio.class, shadowOf(opened[1].get()).getNextStartedActivity()).setup();
		standIn.awaitReplies();

		ListView list = (ListView) opened[0].get().findViewById(R.id.voice_listView);
		// The newest page holds 30 of the 33 clips, newest last, so row 29 is the newest of them.
		assertEquals(30, list.getCount());
		assertEquals("1030", id(list, 29));
		list.setSelection(0); // scrolled up to the oldest row shown
		// Letting 100 ms pass lets the list lay out at its new scroll position before the drag.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		long t = SystemClock.uptimeMillis();
		// The finger goes down at y=10 and lifts at y=400, a 390-px downward pull at the top of
		// the list.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 400, 0));
		standIn.awaitReplies();
		// The three older clips are added above the 30 already shown, giving 33 rows with the
		// oldest, id "1", first.
		assertEquals(33, list.getCount());
		assertEquals("1", id(list, 0));

		// A clip that arrives after paging is added at the bottom, at row 33, once the poll picks
		// it up.
		String fromDevice = addItem(standIn, "101", "voice");
		awaitRows(standIn, list, 34);
		assertEquals(fromDevice, id(list, 33));
	}

	// A device with no clips gets the server's timeout notice; the poll loads the whole list again.
	@Test
	public void emptyListIsLoadedAgainByThePoll() throws Exception {
		Audio audio = open(103);
		// For device 103, which has no clips, the latest toast is the command_absolute_timeout
		// text.
		assertEquals(audio.getString(R.string.command_absolute_timeout), ShadowToast.getTextOfLatestToast());
		String first = addItem(standIn, "103", "voice");
		ListView list = (ListView) audio.findViewById(R.id.voice_listView);
		// The single new clip only shows up if the poll loads the list again after the empty first
		// load.
		awaitRows(standIn, list, 1);
		assertEquals(first, id(list, 0));
	}

	// A generic model asks for 15 or 30 s, sends SREC, waits for the device; then the cooldown.
	@Test
	public void recordCommandWakesTheDevice() throws Exception {
		Audio audio = open(101);
		audio.findViewById(R.id.record_button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((Spinner) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setSelection(1);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		standIn.awaitReplies();
		JsonObject command = standIn.state().commands.get(0);
		assertEquals("SREC 30", TrackerState.string(command, "type") + " " + TrackerState.string(command, "param"));
		// A filled responseDate shows that the device answered the command before the success
		// toast.
		assertFalse(TrackerState.string(command, "responseDate").isEmpty());
		assertTrue(ShadowToast.showedToast(audio.getString(R.string.device_wake_success)));
		assertFalse(ShadowToast.showedToast(audio.getString(R.string.device_wake_failed)));

		// A second tap inside the cooldown only toasts, and the count of commands stays at one.
		audio.findViewById(R.id.record_button).performClick();
		assertEquals(audio.getString(R.string.voice_cooldown), ShadowToast.getTextOfLatestToast());
		assertEquals(1, standIn.state().commands.size());
	}

	// A device silent past the 5-s timeout: the screen is not held up, the timeout fails the
	// command on its own thread's end, and a later answer is not shown as success.
	@Test
	public void silentDeviceTimesOutOnce() throws Exception {
		Audio audio = open(101);
		audio.findViewById(R.id.record_button).performClick();
		// Idling lets the duration dialog appear before its OK button is pressed.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// runOneTask runs only the task that sends the command, so the reply and the first poll
		// stay queued.
		shadowOf(Looper.getMainLooper()).runOneTask(); // sends it; the reply, and so the first poll, wait
		// Waits up to 10 s, in 10-ms steps, for the command to reach the state.
		for (int i = 0; i < 1000 && standIn.state().commands.isEmpty(); i++) {
			Thread.sleep(10);
		}
		// With status "0" the device does not answer, so only the timeout can end the command.
		standIn.state().device("101").addProperty("status", "0");
		long start = System.nanoTime();
		standIn.awaitReplies();
		// Handling the replies must take less than 5 s, which shows that the screen does not wait
		// on the silent device.
		assertTrue(System.nanoTime() - start < 5_000_000_000L);
		String failed = audio.getString(R.string.device_wake_failed);
		// The failure toast comes from the timeout's own thread, so the main looper is idled for
		// up to 10 s until it is shown.
		for (int i = 0; i < 100 && !ShadowToast.showedToast(failed); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(ShadowToast.showedToast(failed));
		standIn.state().device("101").addProperty("status", "1");
		// With the device back online, moving the looper 5 s ahead lets a poll run; a late answer
		// must not turn into a success toast.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		standIn.awaitReplies();
		assertFalse(ShadowToast.showedToast(audio.getString(R.string.device_wake_success)));
		// No live thread may still be a TimerThread running code from an inner class of Audio, so
		// the timeout's timer has ended.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			String frames = Arrays.toString(stack);
			assertFalse(frames.contains("TimerThread") && frames.contains(".Audio$"));
		}
	}

	// A record command lost to the network says so
	@Test
	public void lostRecordCommandSaysSo() throws Exception {
		Audio audio = open(108);
		// Port 1 on the loopback address refuses the connection, so the record command never
		// reaches the server.
		SettingsStore.getInstance(audio).setServerUrl("http://127.0.0.1:1");
		audio.findViewById(R.id.record_button).performClick();
		standIn.awaitReplies();
		assertEquals(audio.getString(R.string.command_failed), ShadowToast.getTextOfLatestToast());
	}

	// The six-model group records 30 s with SLXKVOICE; an offline device is refused.
	@Test
	public void smartModelsSendSlxkvoiceAndOfflineDevicesAreRefused() throws Exception {
		Audio audio = open(108);
		Button record = (Button) audio.findViewById(R.id.record_button);
		assertEquals(audio.getString(R.string.button_seek_smart_aspect), record.getText().toString());
		// This model has no duration dialog, so the tap sends the command at once.
		record.performClick();
		standIn.awaitReplies();
		JsonObject command = standIn.state().commands.get(0);
		assertEquals("SLXKVOICE 30", TrackerState.string(command, "type") + " " + TrackerState.string(command, "param"));

		// The first Audio is destroyed before open overwrites opened[0], so its poll does not keep
		// running.
		opened[0].pause().stop().destroy();
		audio = open(102);
		audio.findViewById(R.id.record_button).performClick();
		// Device 102 is a model that asks for the duration, so its dialog is confirmed with the
		// default choice.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		standIn.awaitReplies();
		assertEquals(audio.getString(R.string.reset_send_failed_pending), ShadowToast.getTextOfLatestToast());
	}

	// Delete all clips of the device, on the server and on the screen.
	@Test
	public void deleteAllClearsServerAndList() throws Exception {
		Audio audio = open(101);
		ListView list = (ListView) audio.findViewById(R.id.voice_listView);
		assertEquals(2, list.getCount());
		audio.findViewById(R.id.delete_imageview).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		standIn.awaitReplies();
		assertEquals(audio.getString(R.string.delete_all_success), ShadowToast.getTextOfLatestToast());
		assertEquals(0, list.getCount());
		assertEquals(2, standIn.state().voices.size());

		// Once device 101 is gone from the state, the same request gets the delete_all_failed
		// answer.
		standIn.state().devices.remove(standIn.state().device("101"));
		audio.findViewById(R.id.delete_imageview).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		standIn.awaitReplies();
		assertEquals(audio.getString(R.string.delete_all_failed), ShadowToast.getTextOfLatestToast());
	}
}
