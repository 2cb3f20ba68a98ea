/*
 * Opens Setting for devices of several models held in standIn's state and checks the menu each
 * model gets, the dialogs behind its entries and the command each dialog sends. open copies a
 * device's name, sendCommand string and model into SettingsStore the way DeviceList would, then
 * builds the activity. menu, row and tap find entries by their shown label, so they keep working
 * whatever order a model lists them in. answered presses a sending button, waits until the command
 * reaches the state, lets the reply through and returns the command as "TYPE param". Every
 * controller opened during a run is kept and torn down in close.
 */
package com.fw.gps.xinmai.yichen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.fw.gps.util.SettingsStore;
import com.fw.gps.util.StandInRule;
import com.fw.gps.xinmai.yichen.R;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.TrackerState;

/** Device settings and commands (Setting), run for each model group it branches on. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {
	/**
	 * Supplies logIn, awaitReplies and the editable state() that every helper and test below reads
	 * or changes.
	 */
	@Rule
	public StandInRule standIn = new StandInRule();
	/**
	 * Every controller built by open, so close can destroy all of them even when one run opens
	 * several devices; screen always points at the latest one.
	 */
	private final List<ActivityController<Setting>> opened = new ArrayList<>();
	private Setting screen;

	/**
	 * Every test starts logged in, because Setting's requests need the session that logIn sets up.
	 */
	@Before
	public void logIn() throws Exception {
		standIn.logIn(standIn.userName, standIn.userPass);
	}

	@After
	public void close() {
		// Tears down the controllers in the order they were opened; earlier screens stay alive
		// until here.
		for (ActivityController<Setting> c : opened) {
			c.pause().stop().destroy();
		}
	}

	/** Selects the device as DeviceList does, then opens Setting and waits for its settings. */
	private Setting open(String id) throws Exception {
		// The store is filled before buildActivity because Setting reads the selection while it is
		// created; parseInt throws if the device's model is missing or not a number.
		JsonObject d = standIn.state().device(id);
		store().setSelectedDevice(Integer.parseInt(id));
		store().setSelectedDeviceName(TrackerState.string(d, "name"));
		store().setCommand(TrackerState.string(d, "sendCommand"));
		store().setSelectedDeviceModel(Integer.parseInt(TrackerState.string(d, "model")));
		ActivityController<Setting> c = Robolectric.buildActivity(Setting.class).setup();
		// Added to opened before waiting, so the activity is still destroyed if awaitReplies
		// throws.
		opened.add(c);
		standIn.awaitReplies();
		return screen = c.get();
	}

	/** Gives a device a setting on the stand-in, as if it had answered a command. */
	private void setting(String id, String key, String value) {
		// Creates the settings object on first use; call it before open so the screen sees the
		// value when it loads.
		JsonObject d = standIn.state().device(id);
		if (!d.has("settings")) {
			d.add("settings", new JsonObject());
		}
		d.getAsJsonObject("settings").addProperty(key, value);
	}

	private List<String> menu() {
		// Builds a fresh row for every position with a null convertView, so labels come from the
		// adapter's current data rather than from views on screen.
		ListView list = (ListView) screen.findViewById(R.id.setting_list);
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// A row is either a plain entry or a switch entry; whichever of row_normal or the
			// switch layout is visible decides which name view holds the label.
			boolean normal = row.findViewById(R.id.row_normal).getVisibility() == View.VISIBLE;
			labels.add(((TextView) row.findViewById(normal ? R.id.setting_name : R.id.switch_name)).getText().toString());
		}
		return labels;
	}

	private List<String> strings(int... ids) {
		List<String> out = new ArrayList<>();
		for (int id : ids) {
			out.add(screen.getString(id));
		}
		return out;
	}

	/** The row of a menu entry, as the list shows it. */
	private View row(int label) {
		// The label must be in the menu: indexOf returns -1 otherwise, and that position is handed
		// straight to getView.
		ListView list = (ListView) screen.findViewById(R.id.setting_list);
		return list.getAdapter().getView(menu().indexOf(screen.getString(label)), null, list);
	}

	private void tap(int label) {
		ListView list = (ListView) screen.findViewById(R.id.setting_list);
		int i = menu().indexOf(screen.getString(label));
		// Position and id are both the menu index, then idle runs whatever the click posted, such
		// as showing a dialog.
		list.performItemClick(row(label), i, i);
		idle();
	}

	private void click(View v) {
		v.performClick();
		idle();
	}

	private static void idle() {
		// Runs every task queued on the main looper without moving its clock forward.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private AlertDialog dialog() {
		// Returns the newest AlertDialog, which stays the earlier one when a tap opens nothing;
		// permissionFlagsGateListedItems relies on this.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void ok() {
		ok(dialog());
	}

	private void ok(AlertDialog d) {
		click(d.getButton(AlertDialog.BUTTON_POSITIVE));
	}

	/**
	 * Walks the tree depth first and adds each view before its children, so the n in view() counts
	 * in that order.
	 */
	private static <T extends View> List<T> views(View root, Class<T> type, List<T> out) {
		if (type.isInstance(root)) {
			out.add(type.cast(root));
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			views(((ViewGroup) root).getChildAt(i), type, out);
		}
		return out;
	}

	private <T extends View> T view(Dialog d, Class<T> type, int n) {
		// get(n) throws IndexOutOfBoundsException when the dialog has fewer than n + 1 views of
		// that type.
		return views(d.getWindow().getDecorView(), type, new ArrayList<T>()).get(n);
	}

	/** Types into the latest dialog's field n and presses its OK button. */
	private void enter(int n, String text) {
		// The dialog's positive button does the checking, so an entry that is refused shows up as
		// a new dialog and not as an exception.
		view(dialog(), EditText.class, n).setText(text);
		ok();
	}

	/** Picks a time in the picker that a tap on the field opens. */
	private void pick(View field, int hour, int minute) {
		// The tap on the field opens the TimePickerDialog; its positive button writes the picked
		// time back into the field.
		click(field);
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(hour, minute);
		click(picker.getButton(AlertDialog.BUTTON_POSITIVE));
	}

	private String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private int sentCount() {
		// The commands list is locked while counting, the same way queued reads it, because the
		// screen's request may add to it while the loop below polls.
		synchronized (standIn.state()) {
			return standIn.state().commands.size();
		}
	}

	/** Waits until the stand-in holds the command the screen sent, without delivering its reply. */
	private JsonObject queued(int before) throws InterruptedException {
		// Polls every 10 ms for up to 1000 rounds, about 10 seconds; if nothing arrives,
		// get(before) throws IndexOutOfBoundsException.
		for (int i = 0; i < 1000 && sentCount() == before; i++) {
			Thread.sleep(10);
		}
		synchronized (standIn.state()) {
			return standIn.state().commands.get(before);
		}
	}

	/** Presses a button that sends a command, which the device answers at the first poll: "TYPE param". */
	private String answered(View button) throws InterruptedException {
		// Counts first, so the command this click sends is the one at index before.
		int before = sentCount();
		// Clears earlier toasts so that the success check below cannot pass on a toast left over
		// from an earlier command.
		ShadowToast.reset();
		// Flushes work still pending from the last step, so the single task run after the click is
		// the button's own listener.
		idle();
		button.performClick();
		if (button.isAttachedToWindow()) {
			// a dialog runs its button's listener through its handler; the reply must wait
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		// Waits until the command has reached the state, then lets the reply through, in that
		// order.
		JsonObject c = queued(before);
		standIn.awaitReplies();
		assertEquals(screen.getString(R.string.commandsendsuccess), toast());
		// An empty param still gives the separating space, as in "NOR ".
		return TrackerState.string(c, "type") + " " + TrackerState.string(c, "param");
	}

	private String answered() throws InterruptedException {
		// Presses the positive button of the newest dialog, the usual way a command is sent.
		return answered(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
	}

	/** A dialog came back in place of the one answered, and nothing was sent. */
	private void reopened(AlertDialog before, int sent) {
		// A different dialog object shows that the screen asked again instead of keeping the first
		// dialog open.
		assertNotSame(before, dialog());
		assertTrue(dialog().isShowing());
		assertEquals(sent, sentCount());
	}

	/** Enters a value that the item refuses, which asks again, then one that it sends. */
	private String refusedThenSent(int label, String refused, String sent) throws InterruptedException {
		// Counts before entering the refused value, so reopened can prove that the refusal sent
		// nothing.
		tap(label);
		AlertDialog first = dialog();
		int count = sentCount();
		enter(0, refused);
		reopened(first, count);
		// The value to send goes into field 0 of the new dialog, because the refused one is gone.
		view(dialog(), EditText.class, 0).setText(sent);
		return answered();
	}

	@Test
	public void settingsScreenShowsTheMenuOfTheDeviceModel() throws Exception {
		// Device 101's model lists twelve entries and shows neither level panel.
		open("101");
		assertEquals(strings(R.string.DeviceInfo, R.string.realtime_mode, R.string.timer_mode, R.string.upload_frequency,
				R.string.centernumber, R.string.penetrate, R.string.lspk, R.string.remote_reboot, R.string.change_device_password,
				R.string.Electronic, R.string.DeviceMessage, R.string.restore_factory_settings), menu());
		assertEquals(View.GONE, screen.findViewById(R.id.panel_a).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.panel_b).getVisibility());
		open("102");
		// Device 102 keeps the same menu but ends with SIM card query at index 11.
		assertEquals(screen.getString(R.string.SIM_card_query), menu().get(11));
		open("103");
		assertEquals(strings(R.string.DeviceInfo, R.string.positioning_mode_setting, R.string.timing_on_or_off_settings,
				R.string.centernumber, R.string.penetrate, R.string.lspk2, R.string.remote_reboot, R.string.low_power_mode,
				R.string.shutdown_lock, R.string.change_device_password, R.string.Electronic, R.string.DeviceMessage,
				R.string.SIM_card_query, R.string.restore_factory_settings), menu());
		open("106");
		assertEquals(strings(R.string.DeviceInfo, R.string.positioning_mode_setting, R.string.line_mode_setting, R.string.lspk,
				R.string.upload_bsd, R.string.devicerestart, R.string.low_power_mode_switch, R.string.device_shutdown_lock_switch,
				R.string.qjzc_switch, R.string.SIM_card_query, R.string.change_device_password, R.string.restore_factory_settings,
				R.string.centernumber, R.string.timer_switch, R.string.Electronic, R.string.DeviceMessage, R.string.penetrate), menu());
		// Device 106 shows panel_b, filled with its name and serial number from the state.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.panel_b).getVisibility());
		assertEquals("Kid watch", ((TextView) screen.findViewById(R.id.name_b)).getText().toString());
		assertEquals("860000000000106", ((TextView) screen.findViewById(R.id.sn_b)).getText().toString());
		open("108");
		// Device 108 lacks the qjzc switch and shows panel_a in place of panel_b.
		assertFalse(menu().contains(screen.getString(R.string.qjzc_switch)));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.panel_a).getVisibility());
		tap(R.string.DeviceInfo);
		assertEquals(DeviceInfo.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void commandWaitsForTheDevicesAnswer() throws Exception {
		open("101");
		// Centre number is sent from a text dialog; the wait dialog is found by scanning shown
		// dialogs for wait_text.
		tap(R.string.centernumber);
		enter(0, "13500000000");
		standIn.awaitReplies();
		Dialog wait = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Keeps the last shown dialog that has a wait_text view; earlier matches are
			// overwritten.
			wait = d.findViewById(R.id.wait_text) != null ? d : wait;
		}
		assertEquals(screen.getString(R.string.commandsendwaitresponse), ((TextView) wait.findViewById(R.id.wait_text)).getText().toString());
		// After the answer the wait dialog is closed and the success toast shows.
		assertFalse(wait.isShowing());
		assertEquals(screen.getString(R.string.commandsendsuccess), toast());
		assertEquals("S7101", TrackerState.string(standIn.state().commands.get(0), "type"));
		tap(R.string.centernumber);
		// Reopening the entry fills in the number that was last sent.
		assertEquals("13500000000", view(dialog(), EditText.class, 0).getText().toString());
	}

	@Test
	public void unansweredOrRefusedCommandsSaySo() throws Exception {
		open("101");
		tap(R.string.remote_reboot);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Running one task makes the dialog's button listener send the command without letting any
		// poll run yet.
		shadowOf(Looper.getMainLooper()).runOneTask(); // sends it; the reply, and so the first poll, wait
		queued(0);
		// The device goes to status "0" after the command is queued, so the polls that follow get
		// no answer.
		standIn.state().device("101").addProperty("status", "0");
		long start = System.nanoTime();
		standIn.awaitReplies();
		// awaitReplies must return within 5 s, which shows the screen waits between polls on the
		// looper and does not block.
		assertTrue(System.nanoTime() - start < 5_000_000_000L); // the screen is not held up between polls
		for (int i = 0; i < 2; i++) {
			// Two rounds of 5 s on the main looper's clock run the remaining polls until the
			// screen gives up and shows the timeout toast.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			standIn.awaitReplies();
		}
		assertEquals(screen.getString(R.string.commandsendtimeout), toast());

		tap(R.string.remote_reboot);
		// With status still "0", a new send is answered at once with the device_offline toast.
		ok();
		standIn.awaitReplies();
		assertEquals(screen.getString(R.string.device_offline), toast());
	}

	// A poll, or a command, lost to the network closes the wait dialog or shows none, and says so
	@Test
	public void lostPollOrCommandSaysSo() throws Exception {
		open("101");
		tap(R.string.remote_reboot);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).runOneTask();
		queued(0);
		// Port 1 on the local host refuses the connection, so the poll after the queued command
		// fails.
		store().setServerUrl("http://127.0.0.1:1");
		standIn.awaitReplies();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// No wait dialog may be left showing after the failed poll.
			assertFalse(d.findViewById(R.id.wait_text) != null && d.isShowing());
		}
		assertEquals(screen.getString(R.string.getdataerror), toast());
		ShadowToast.reset();
		tap(R.string.remote_reboot);
		ok();
		standIn.awaitReplies();
		// A command sent while the server cannot be reached gives the same getdataerror toast,
		// with no wait dialog.
		assertEquals(screen.getString(R.string.getdataerror), toast());
	}

	@Test
	public void restartIsSentWithoutWaitingForAnAnswer() throws Exception {
		open("106");
		tap(R.string.devicerestart);
		// Restart asks for confirmation with the sure_send_command message before sending.
		assertEquals(screen.getString(R.string.sure_send_command), shadowOf(dialog()).getMessage().toString());
		ok();
		standIn.awaitReplies();
		assertEquals(screen.getString(R.string.commandsending), toast());
		JsonObject c = standIn.state().commands.get(0);
		assertEquals("SLXKCQ", TrackerState.string(c, "type"));
		// An empty responseDate and the commandsending toast show the screen did not wait for the
		// device to answer.
		assertEquals("", TrackerState.string(c, "responseDate"));
		open("107");
		tap(R.string.devicerestart);
		ok();
		standIn.awaitReplies();
		// Device 107, from the same menu entry, gets the device_offline toast.
		assertEquals(screen.getString(R.string.device_offline), toast());
	}

	@Test
	public void intervalsOutsideTheirRangeAreAskedAgain() throws Exception {
		open("101");
		// Timer mode refuses an interval of 4 and accepts 60, sent as "TIM 60"; the next dialog is
		// filled with 60.
		assertEquals("TIM 60", refusedThenSent(R.string.timer_mode, "4", "60"));
		tap(R.string.timer_mode);
		assertEquals("60", view(dialog(), EditText.class, 0).getText().toString());
		// Upload frequency refuses 301 and accepts 300, which goes out wrapped in a TOUCHUAN freq
		// command.
		assertEquals("TOUCHUAN freq,123456,300", refusedThenSent(R.string.upload_frequency, "301", "300"));
		tap(R.string.realtime_mode);
		assertEquals("NOR ", answered());
	}

	@Test
	public void positioningIntervalIsPickedFromTheModelsList() throws Exception {
		open("103");
		tap(R.string.positioning_mode_setting);
		Spinner spinner = view(dialog(), Spinner.class, 0);
		// Index 6 of model 103's list shows the custom field, and the typed 600 is sent as "D1
		// 600".
		spinner.setSelection(6);
		idle();
		EditText custom = view(dialog(), EditText.class, 0);
		assertEquals(View.VISIBLE, custom.getVisibility());
		custom.setText("600");
		assertEquals("D1 600", answered());
		tap(R.string.positioning_mode_setting);
		// Reopening restores both the spinner position and the custom value that was sent.
		assertEquals(6, view(dialog(), Spinner.class, 0).getSelectedItemPosition());
		assertEquals("600", view(dialog(), EditText.class, 0).getText().toString());

		open("106");
		tap(R.string.positioning_mode_setting);
		// Device 106's list has 8 entries; index 3 sends 300 and is selected again when the dialog
		// reopens.
		assertEquals(8, view(dialog(), Spinner.class, 0).getCount());
		view(dialog(), Spinner.class, 0).setSelection(3);
		assertEquals("SLXKSCJG 300", answered());
		tap(R.string.positioning_mode_setting);
		assertEquals(3, view(dialog(), Spinner.class, 0).getSelectedItemPosition());
		open("107");
		tap(R.string.positioning_mode_setting);
		// Device 107's list has only 6 entries.
		assertEquals(6, view(dialog(), Spinner.class, 0).getCount());
	}

	// An empty custom interval asks again, for each model's list
	@Test
	public void emptyCustomIntervalIsAskedAgain() throws Exception {
		// Each device is opened fresh and nothing is ever sent, so sentCount stays 0 for every
		// round of the loop.
		for (String id : new String[] {"103", "107", "106"}) {
			open(id);
			tap(R.string.positioning_mode_setting);
			Spinner spinner = view(dialog(), Spinner.class, 0);
			// The last entry is the custom one, whatever the length of the model's list.
			spinner.setSelection(spinner.getCount() - 1);
			AlertDialog first = dialog();
			enter(0, "");
			reopened(first, 0);
		}
	}

	@Test
	public void centreNumberIsRequiredAndShownAgain() throws Exception {
		open("106");
		// An empty centre number is refused; the number sent is shown again when the dialog
		// reopens.
		assertEquals("SLXKDHB 13600000000", refusedThenSent(R.string.centernumber, "", "13600000000"));
		tap(R.string.centernumber);
		assertEquals("13600000000", view(dialog(), EditText.class, 0).getText().toString());
	}

	@Test
	public void passThroughTextGoesToTheDevice() throws Exception {
		open("101");
		// Device 101 sends pass-through text as TOUCHUAN, device 106 with the X11 prefix.
		assertEquals("TOUCHUAN STATUS#", refusedThenSent(R.string.penetrate, "", "STATUS#"));
		open("106");
		tap(R.string.penetrate);
		view(dialog(), EditText.class, 0).setText("STATUS#");
		assertEquals("X11TOUCHUAN STATUS#", answered());
	}

	@Test
	public void rebootAndFactoryResetAskFirst() throws Exception {
		open("101");
		tap(R.string.remote_reboot);
		assertEquals(screen.getString(R.string.sure_send_command), shadowOf(dialog()).getMessage().toString());
		// Cancelling the confirmation sends nothing.
		click(dialog().getButton(AlertDialog.BUTTON_NEGATIVE));
		assertEquals(0, sentCount());
		tap(R.string.remote_reboot);
		assertEquals("TOUCHUAN CQ", answered());
		tap(R.string.restore_factory_settings);
		assertEquals("TOUCHUAN FORMAT", answered());
		open("106");
		tap(R.string.restore_factory_settings);
		// Device 106's factory reset is a bare SLXKHFCC with an empty param.
		assertEquals("SLXKHFCC ", answered());
	}

	@Test
	public void listenInCommandsPerModel() throws Exception {
		open("101");
		tap(R.string.lspk);
		assertEquals("LSPK ", answered());
		open("103");
		// On model 103, listen-in is a switch row; its buttons are not in a dialog, so answered
		// skips the extra looper task.
		assertEquals("LSPK ", answered(row(R.string.lspk2).findViewById(R.id.btn_switch_on)));
		assertEquals("LSPKOFF ", answered(row(R.string.lspk2).findViewById(R.id.btn_switch_off)));
		open("106");
		tap(R.string.lspk);
		assertEquals("SLXKZXZD ", answered());
	}

	private int background(int label, int button) {
		// Identifies the drawable resource behind a switch button's background, which shows
		// whether that side is selected.
		return shadowOf(row(label).findViewById(button).getBackground()).getCreatedFromResId();
	}

	@Test
	public void switchRowsShowAndChangeTheDeviceState() throws Exception {
		// LPER "1" is set before open so the low power row loads already switched on.
		setting("103", "LPER", "1");
		open("103");
		assertEquals(R.drawable.switch_on_bg, background(R.string.low_power_mode, R.id.btn_switch_on));
		assertEquals(R.drawable.switch_off_bg, background(R.string.low_power_mode, R.id.btn_switch_off));
		assertEquals("LPER 0", answered(row(R.string.low_power_mode).findViewById(R.id.btn_switch_off)));
		// After LPER 0 is answered, the off button now has switch_on_bg: the selected side always
		// gets that drawable.
		assertEquals(R.drawable.switch_on_bg, background(R.string.low_power_mode, R.id.btn_switch_off));
		click(row(R.string.shutdown_lock).findViewById(R.id.btn_switch_on));
		// Turning on the shutdown lock asks first with shutdown_lock_prompt, and the command is
		// sent from that dialog.
		assertEquals(screen.getString(R.string.shutdown_lock_prompt), shadowOf(dialog()).getMessage().toString());
		assertEquals("SWIT 1", answered());
		assertEquals("SWIT 0", answered(row(R.string.shutdown_lock).findViewById(R.id.btn_switch_off)));

		open("106");
		// Device 106's switches use SLXK commands, and a switched-on row redraws with the on
		// button selected.
		assertEquals("SLXKQFKG 1", answered(row(R.string.qjzc_switch).findViewById(R.id.btn_switch_on)));
		assertEquals(R.drawable.switch_on_bg, background(R.string.qjzc_switch, R.id.btn_switch_on));
		assertEquals("SLXKDDMSKG 0", answered(row(R.string.low_power_mode_switch).findViewById(R.id.btn_switch_off)));
		click(row(R.string.device_shutdown_lock_switch).findViewById(R.id.btn_switch_on));
		assertEquals(screen.getString(R.string.device_shutdown_lock_switch_tips), shadowOf(dialog()).getMessage().toString());
		assertEquals("SLXKGJSKG 1", answered());
		assertEquals(R.drawable.switch_on_bg, background(R.string.device_shutdown_lock_switch, R.id.btn_switch_on));
	}

	@Test
	public void timedPowerOnAndOff() throws Exception {
		open("103");
		tap(R.string.timing_on_or_off_settings);
		AlertDialog times = dialog();
		// Only the start time is picked here.
		pick(view(times, EditText.class, 0), 8, 0);
		AlertDialog picker = dialog();
		ok(times);
		// With no end time, OK shows no new dialog: the latest dialog is still the picker.
		assertSame(picker, dialog());
		tap(R.string.timing_on_or_off_settings);
		times = dialog();
		pick(view(times, EditText.class, 0), 8, 0);
		pick(view(times, EditText.class, 1), 18, 30);
		ok(times);
		// With both times set, OK opens a confirmation whose field must be filled in; left empty
		// it sends nothing.
		assertEquals(screen.getString(R.string.timing_shutdown_prompt), shadowOf(dialog()).getMessage().toString());
		ok();
		assertEquals(0, sentCount());
		tap(R.string.timing_on_or_off_settings);
		times = dialog();
		pick(view(times, EditText.class, 0), 8, 0);
		pick(view(times, EditText.class, 1), 18, 30);
		ok(times);
		view(dialog(), EditText.class, 0).setText("123456");
		// Both times are sent as HH:mm joined by a comma.
		assertEquals("SPOF 08:00,18:30", answered());

		open("108");
		tap(R.string.timer_switch);
		times = dialog();
		pick(view(times, EditText.class, 0), 7, 30);
		pick(view(times, EditText.class, 1), 7, 30);
		ok(times);
		// Equal start and end times give the switches_cannot_same toast; the count stays at 1, the
		// SPOF sent above.
		assertEquals(screen.getString(R.string.switches_cannot_same), toast());
		assertEquals(1, sentCount());
		tap(R.string.timer_switch);
		times = dialog();
		pick(view(times, EditText.class, 0), 7, 30);
		pick(view(times, EditText.class, 1), 22, 0);
		// Device 108 sends its times joined by "#" with the trailing "-#-#", and reopening fills
		// in the end time that was sent.
		assertEquals("SLXKDSKGJ 07:30#22:00-#-#", answered(times.getButton(AlertDialog.BUTTON_POSITIVE)));
		tap(R.string.timer_switch);
		assertEquals("22:00", view(dialog(), EditText.class, 1).getText().toString());
	}

	@Test
	public void sleepScheduleIsSetAndListed() throws Exception {
		open("106");
		tap(R.string.timer_switch);
		standIn.awaitReplies();
		AlertDialog sleep = dialog();
		// The records list starts empty.
		assertEquals(0, ((ListView) sleep.findViewById(R.id.sleep_records)).getAdapter().getCount());
		pick(sleep.findViewById(R.id.sleep_start), 6, 0);
		pick(sleep.findViewById(R.id.sleep_end), 22, 0);
		// Swap exchanges the picked 06:00 start and 22:00 end, so the command carries 22:00 then
		// 06:00 after the on flag 1.
		click(sleep.findViewById(R.id.sleep_swap));
		click(sleep.findViewById(R.id.rb_sleep_on));
		assertEquals("SLXKDSXM 1,22:00,06:00", answered());
		// Sending closes the sleep dialog.
		assertFalse(sleep.isShowing());

		tap(R.string.timer_switch);
		standIn.awaitReplies();
		sleep = dialog();
		assertEquals("22:00", ((TextView) sleep.findViewById(R.id.sleep_start)).getText().toString());
		assertTrue(((RadioButton) sleep.findViewById(R.id.rb_sleep_on)).isChecked());
		ListView records = (ListView) sleep.findViewById(R.id.sleep_records);
		String row = ((TextView) records.getAdapter().getView(0, null, records)).getText().toString();
		// The record row ends with the on label, then 06:00 with the close label and 22:00 with
		// the open label.
		assertTrue(row, row.endsWith(screen.getString(R.string.xiumianon) + "  06:00" + screen.getString(R.string.close) + "/22:00"
				+ screen.getString(R.string.open)));
	}

	@Test
	public void levelStaysBetweenOneAndNine() throws Exception {
		open("108");
		TextView level = (TextView) screen.findViewById(R.id.level_a);
		// The level starts at 1, so minus gives the minimum toast; eight plus clicks reach 9 and
		// the ninth gives the maximum toast.
		click(screen.findViewById(R.id.level_minus_a));
		assertEquals(screen.getString(R.string.upload_djqdmin), toast());
		for (int i = 0; i < 9; i++) {
			click(screen.findViewById(R.id.level_plus_a));
		}
		assertEquals("9", level.getText().toString());
		assertEquals(screen.getString(R.string.upload_djqdmax), toast());
		click(screen.findViewById(R.id.level_ok_a));
		assertEquals("SLXKDJ 9", answered());
		open("108");
		// Opening 108 again shows 9, the level that was sent.
		assertEquals("9", ((TextView) screen.findViewById(R.id.level_a)).getText().toString());
		click(screen.findViewById(R.id.level_ls_a));
		assertEquals("SLXKLS ", answered());

		open("106");
		click(screen.findViewById(R.id.level_plus_b));
		// Panel b also starts at 1: one plus makes 2, which the automatic setting sends as
		// "SLXKZDXG 2" after its titled confirmation.
		click(screen.findViewById(R.id.level_auto_b));
		assertEquals(screen.getString(R.string.upload_zdxg), shadowOf(dialog()).getTitle().toString());
		assertEquals("SLXKZDXG 2", answered());
	}

	@Test
	public void permissionFlagsGateListedItems() throws Exception {
		// With this sendCommand string on device 101, tapping centre number opens no dialog, so
		// the latest dialog is unchanged.
		standIn.state().device("101").addProperty("sendCommand", "0-1-1-1-1-1-1-1-0-1");
		open("101");
		AlertDialog before = dialog();
		tap(R.string.centernumber);
		assertSame(before, dialog());
	}

	@Test
	public void trackLineSettingsAreKeptPerDevice() throws Exception {
		open("106");
		tap(R.string.line_mode_setting);
		AlertDialog d = dialog();
		assertEquals("860000000000106", ((TextView) d.findViewById(R.id.option_sn)).getText().toString());
		assertEquals("Kid watch", ((TextView) d.findViewById(R.id.option_name)).getText().toString());
		click(d.findViewById(R.id.opt_5));
		click(d.findViewById(R.id.opt_12));
		// The interval options behave as one group: picking 12 unchecks 5.
		assertFalse(((RadioButton) d.findViewById(R.id.opt_5)).isChecked());
		click(d.findViewById(R.id.opt_off));
		assertFalse(d.isShowing());
		// Picking opt_off closes the dialog and stores 12 and false under the device's serial
		// number.
		assertEquals(12, store().getIntValue("860000000000106"));
		assertFalse(store().getBooleanValue("860000000000106"));
		tap(R.string.line_mode_setting);
		assertTrue(((RadioButton) dialog().findViewById(R.id.opt_12)).isChecked());
		assertTrue(((RadioButton) dialog().findViewById(R.id.opt_off)).isChecked());
		// These choices are only stored locally; no command reaches the device.
		assertEquals(0, sentCount());
	}

	@Test
	public void commandLogListsTheDevicesCommandsByPage() throws Exception {
		open("101");
		tap(R.string.timer_mode);
		view(dialog(), EditText.class, 0).setText("60");
		answered();
		for (int i = 0; i < 30; i++) {
			JsonObject older = new JsonObject();
			older.addProperty("deviceId", "101");
			older.addProperty("type", "LSPK");
			// Thirty older commands are put before the TIM command, making 31 for device 101.
			standIn.state().commands.add(0, older);
		}
		click(screen.findViewById(R.id.setting_record));
		ActivityController<SettingRecord> c = Robolectric.buildActivity(SettingRecord.class, shadowOf(screen).getNextStartedActivity()).setup();
		standIn.awaitReplies();
		ListView list = (ListView) c.get().findViewById(R.id.list);
		// The first page holds 30 rows and starts with the TIM command just answered, so the log
		// lists newest first.
		assertEquals(30, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("TIM  60", ((TextView) first.findViewById(android.R.id.text1)).getText().toString());
		assertTrue(((TextView) first.findViewById(android.R.id.text2)).getText().toString().startsWith(screen.getString(R.string.responsetime)));
		list.setSelection(29);
		idle();
		standIn.awaitReplies();
		// Selecting row 29 loads the next page, adding the one remaining command; it has no
		// response, so its second line shows the waiting text.
		assertEquals(31, list.getAdapter().getCount());
		View last = list.getAdapter().getView(30, null, list);
		assertEquals(screen.getString(R.string.commandsendwaitresponse), ((TextView) last.findViewById(android.R.id.text2)).getText().toString());
		c.pause().stop().destroy();
	}

	@Test
	public void simCardOfAnOrdinaryDeviceIsShownInADialog() throws Exception {
		open("102");
		tap(R.string.SIM_card_query);
		standIn.awaitReplies();
		// A device with no card info gets the sim_no_iccid toast and no dialog.
		assertEquals(screen.getString(R.string.sim_no_iccid), toast());
		JsonObject card = standIn.state().device("101");
		// Both sim and iccid are copied from device 101; only then does the card dialog open.
		standIn.state().device("102").add("sim", card.get("sim"));
		standIn.state().device("102").add("iccid", card.get("iccid"));
		tap(R.string.SIM_card_query);
		standIn.awaitReplies();
		AlertDialog d = dialog();
		assertEquals("1440000000101", ((TextView) d.findViewById(R.id.sim_card_number)).getText().toString());
		assertEquals(screen.getString(R.string.sim_card_status_0), ((TextView) d.findViewById(R.id.sim_status)).getText().toString());
		click(d.findViewById(R.id.sim_copy));
		ClipboardManager clip = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
		// The copy button puts the card number on the clipboard and confirms with a toast.
		assertEquals("1440000000101", clip.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(screen.getString(R.string.copy_successed), toast());
		open("103");
		tap(R.string.SIM_card_query);
		// Model 103 opens the SIMQuery screen in place of the dialog.
		assertEquals(SIMQuery.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Uses the same SettingsStore instance that the screens under test read.
	 */
	private SettingsStore store() {
		return SettingsStore.getInstance(RuntimeEnvironment.getApplication());
	}
}
