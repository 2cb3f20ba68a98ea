/*
 * Checks DeviceList and the screens it starts against StandInRule's state: status filters and
 * refresh, unbinding by long press, AddDevice, SearchDevice, and switching to a sub-account in
 * UserList. open logs in and builds the list, keeping its controller in screen so the helpers read
 * the rows it shows now. start taps a button, checks which activity the started intent names and
 * builds it from that intent. rows turns each adapter row into "name status;" so a whole list is
 * compared as one string, and store gives the SettingsStore where the selection, the user and the
 * cached device list are kept.
 */
package com.fw.gps.xinmai.yichen.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.util.SettingsStore;
import com.fw.gps.util.StandInRule;
import com.fw.gps.xinmai.yichen.R;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
	@Rule
	public StandInRule standIn = new StandInRule();
	/**
	 * The list screen opened last; later tests resume it to make it reload.
	 */
	private ActivityController<DeviceList> screen;

	private DeviceList open(String name, String pass) throws Exception {
		standIn.logIn(name, pass);
		screen = Robolectric.buildActivity(DeviceList.class).setup();
		standIn.awaitReplies();
		return screen.get();
	}

	private <T extends Activity> T start(Activity from, int button, Class<T> expected) throws Exception {
		from.findViewById(button).performClick();
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		T shown = Robolectric.buildActivity(expected, next).setup().get();
		standIn.awaitReplies();
		return shown;
	}

	/** "name status;" for each row the list shows. */
	private static String rows(Activity a, int list, int name, int status) {
		ListView lv = a.findViewById(list);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// Passing null instead of a recycled view makes each row build afresh, rows off screen
			// included.
			View row = lv.getAdapter().getView(i, null, lv);
			sb.append(((TextView) row.findViewById(name)).getText()).append(' ')
					.append(((TextView) row.findViewById(status)).getText().toString().trim()).append(';');
		}
		return sb.toString();
	}

	private String rows() {
		return rows(screen.get(), R.id.lvDeviceList, R.id.deviceTextView, R.id.deviceStatusText);
	}

	private JsonObject device(String id) {
		return standIn.state().device(id);
	}

	private static String toast() {
		return String.valueOf(ShadowToast.getTextOfLatestToast());
	}

	private SettingsStore store() {
		return SettingsStore.getInstance(RuntimeEnvironment.getApplication());
	}

	// All/Online/Offline filters with status labels; the refresh button fetches GetDeviceList again.
	@Test
	public void listFiltersDevicesByStatusAndRefreshes() throws Exception {
		DeviceList list = open(standIn.userName, standIn.userPass);
		// The main account owns eight devices.
		assertEquals(8, screen.get().<ListView>findViewById(R.id.lvDeviceList).getAdapter().getCount());
		list.findViewById(R.id.btnOfflineDevice).performClick();
		assertEquals("Scooter Offline;Elder watch Sleeping;", rows());
		list.findViewById(R.id.btnOnlineDevice).performClick();
		assertEquals("Car Online;Van Online;Recorder Moving;Pet Online;Kid watch Online;Tag Online;", rows());
		// Setting device 103's status to "0" in the state drops Van from the online filter once
		// the list is fetched again.
		device("103").addProperty("status", "0");
		list.findViewById(R.id.btnRefresh).performClick();
		standIn.awaitReplies();
		assertEquals("Car Online;Recorder Moving;Pet Online;Kid watch Online;Tag Online;", rows());
	}

	// An account without the new flag has no add or sub-account button; its search button reloads.
	@Test
	public void plainAccountSearchButtonReloadsList() throws Exception {
		DeviceList list = open("13800000002", "driver123");
		assertEquals(View.GONE, list.findViewById(R.id.btnAddDevice).getVisibility());
		assertEquals(View.GONE, list.findViewById(R.id.btnMoreInfo).getVisibility());
		// The rename shows only if the search button fetches the list again.
		device("110").addProperty("name", "Lorry");
		list.findViewById(R.id.btnSearch).performClick();
		standIn.awaitReplies();
		assertEquals("Lorry Online;", rows());
	}

	// Tapping a device selects it and opens DeviceTracking; the stored list keeps the devices the filter hides.
	@Test
	public void tapOpensDeviceTracking() throws Exception {
		DeviceList list = open(standIn.userName, standIn.userPass);
		list.findViewById(R.id.btnOfflineDevice).performClick();
		ListView lv = list.findViewById(R.id.lvDeviceList);
		// Row 1 of the offline filter is device 107, with model 489.
		lv.performItemClick(null, 1, 1);
		assertEquals(DeviceTracking.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		assertEquals(107, store().getSelectedDevice());
		assertEquals(489, store().getSelectedDeviceModel());
		// The stored list keeps all eight devices, not just the two the filter shows.
		assertEquals(8, store().getDeviceList().size());
	}

	private void longPressAndConfirm(int position) {
		ListView lv = screen.get().findViewById(R.id.lvDeviceList);
		// The listener is called directly with a null view, at the given position.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, position, position);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	// Long press and OK unbind the device (SINMAODelDevice), then the list reloads.
	@Test
	public void longPressUnbindsDevice() throws Exception {
		open(standIn.userName, standIn.userPass);
		longPressAndConfirm(0);
		assertEquals("Remove this device from your account? Your login password confirms it.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		standIn.awaitReplies();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.action_ok), toast());
		// Owner "0" in the state marks the device as unbound.
		assertEquals("0", device("101").get("owner").getAsString());
		// The unbound device was the selected one, so the selection is reset to 0.
		assertEquals(0, store().getSelectedDevice());
		assertEquals(7, screen.get().<ListView>findViewById(R.id.lvDeviceList).getAdapter().getCount());
	}

	// The server's refusals: another owner, a device gone, a changed password.
	@Test
	public void unbindRefusalsShowTheirMessages() throws Exception {
		open(standIn.userName, standIn.userPass);
		// Owner 2 makes the server refuse with device_tooltip.
		device("101").addProperty("owner", 2);
		longPressAndConfirm(0);
		standIn.awaitReplies();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.device_tooltip), toast());
		standIn.state().devices.remove(device("102"));
		// The list is not reloaded after a refusal, so row 1 still shows device 102, which is now
		// gone from the state.
		longPressAndConfirm(1);
		standIn.awaitReplies();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.region_null), toast());
		// A stored password that no longer matches makes the server refuse with lockerror.
		store().setUserPass("other");
		longPressAndConfirm(2);
		standIn.awaitReplies();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.lockerror), toast());
		// After three refusals device 103 is still owned by the main account.
		assertEquals("1", device("103").get("owner").getAsString());
	}

	private void fillAndSave(AddDevice add, String sn, String pass) throws Exception {
		((EditText) add.findViewById(R.id.device_sn_number)).setText(sn);
		((EditText) add.findViewById(R.id.device_password)).setText(pass);
		add.findViewById(R.id.save).performClick();
		standIn.awaitReplies();
	}

	// Add a device by SN and password (SINMAOAddDevice), with the input checks and a refusal; the list reloads.
	@Test
	public void addDeviceBySnAndPassword() throws Exception {
		DeviceList list = open(standIn.userName, standIn.userPass);
		AddDevice add = start(list, R.id.btnAddDevice, AddDevice.class);
		fillAndSave(add, "", "");
		assertEquals(add.getString(R.string.text_input_device_sn_number), toast());
		fillAndSave(add, "860000000000109", "");
		assertEquals(add.getString(R.string.text_input_device_password), toast());
		// The right SN with a wrong password is refused with text_add_device_error_2.
		fillAndSave(add, "860000000000109", "654321");
		assertEquals(add.getString(R.string.text_add_device_error_2), toast());
		fillAndSave(add, "860000000000109", "123456");
		assertEquals(add.getString(R.string.text_add_device_success), toast());
		assertEquals(true, add.isFinishing());
		assertEquals("1", device("109").get("owner").getAsString());
		// Resuming the list makes it fetch again and show the added device, nine in all.
		screen.pause().resume();
		standIn.awaitReplies();
		assertEquals(9, list.<ListView>findViewById(R.id.lvDeviceList).getAdapter().getCount());
	}

	// Search the cached list by name or SN and make a result the current device.
	@Test
	public void searchPicksCurrentDevice() throws Exception {
		DeviceList list = open(standIn.userName, standIn.userPass);
		SearchDevice search = start(list, R.id.btnSearch, SearchDevice.class);
		EditText input = search.findViewById(R.id.search_input);
		input.setText("zzz");
		search.findViewById(R.id.search).performClick();
		assertEquals(search.getString(R.string.str_device_empty), toast());
		// The upper-case "WATCH" still finds both watches.
		input.setText("WATCH");
		search.findViewById(R.id.search).performClick();
		assertEquals("Kid watch Online;Elder watch Sleeping;", rows(search, R.id.list, R.id.name, R.id.status));
		input.setText("860000000000105");
		search.findViewById(R.id.search).performClick();
		search.<ListView>findViewById(R.id.list).performItemClick(null, 0, 0);
		assertEquals(105, store().getSelectedDevice());
		assertEquals(487, store().getSelectedDeviceModel());
		// Picking a result sends the com.fw.gps.device broadcast with the new deviceId.
		Intent picked = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals("com.fw.gps.device", picked.getAction());
		assertEquals(105, picked.getIntExtra("deviceId", 0));
		assertEquals(true, search.isFinishing());
	}

	// The sub-account list shows a sub-account's devices; "back superior" returns to the logged-in account.
	@Test
	public void subAccountListSwitchesAccount() throws Exception {
		DeviceList list = open(standIn.userName, standIn.userPass);
		UserList users = start(list, R.id.btnMoreInfo, UserList.class);
		// On the logged-in account's own list, the back-to-superior button is hidden.
		assertEquals(View.GONE, users.findViewById(R.id.btnSuperior).getVisibility());
		assertEquals("Driver 13800000002;", rows(users, R.id.list, android.R.id.text1, android.R.id.text2));
		// Picking the sub-account switches the stored user id to 2.
		users.<ListView>findViewById(R.id.list).performItemClick(null, 0, 0);
		assertEquals(2, store().getUserId());
		// Resuming the list makes it fetch the sub-account's devices.
		screen.pause().resume();
		standIn.awaitReplies();
		assertEquals("Truck Online;", rows());
		device("109").addProperty("owner", 2); // not its last device, whose unbinding would end the app
		// The list is not reloaded after 109 changes owner, so row 0 is still Truck, device 110.
		longPressAndConfirm(0);
		standIn.awaitReplies();
		assertEquals("0", device("110").get("owner").getAsString());
		users = start(list, R.id.btnMoreInfo, UserList.class);
		// The sub-account has no sub-accounts of its own.
		assertEquals(0, users.<ListView>findViewById(R.id.list).getAdapter().getCount());
		// Going back to the superior restores user id 1 and closes UserList.
		users.findViewById(R.id.btnSuperior).performClick();
		assertEquals(1, store().getUserId());
		assertEquals(true, users.isFinishing());
	}
}
