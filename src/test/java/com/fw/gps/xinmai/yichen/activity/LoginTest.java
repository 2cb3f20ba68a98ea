/*
 * Drives the Login activity under Robolectric against the replies StandInRule supplies, and checks
 * the toasts, dialogs, stored settings and started activities that follow. Each test builds a
 * fresh Login through open, which waits for the replies Login's startup asks for. It reads results
 * through the static helpers at the end (store, dialog, click, next, text), which MainTest also
 * imports. dialog() always returns the latest shown alert, so a test clicks the alert it asserts
 * before anything can show another. next() consumes started intents one at a time, so a null from
 * it means no screen was started since the last call.
 */
package com.fw.gps.xinmai.yichen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fw.gps.util.SettingsStore;
import com.fw.gps.util.StandInRule;
import com.fw.gps.xinmai.yichen.R;

import db.AccountDatabase;
import model.Notice;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	@Rule
	public StandInRule standIn = new StandInRule();

	@Test
	public void loginNamesTheMissingFieldOrTheRefusedPassword() throws Exception {
		Login login = open();
		// Consent is given first so that press reaches the field checks; without it the privacy
		// dialog of the next test appears instead of a toast.
		check(login, R.id.privacy_settings, true);
		// The same empty fields give a different message per tab: enter_account on the default
		// tab, input_account once tab_username is current.
		assertEquals(text(R.string.enter_account), press(login, "", ""));
		login.getTabHost().setCurrentTabByTag("tab_username");
		assertEquals(text(R.string.input_account), press(login, "", ""));
		assertEquals(text(R.string.enter_password), press(login, standIn.userName, ""));
		// A wrong password is reported as password_error on the username tab but as
		// invalid_account_password on the plate tab.
		assertEquals(text(R.string.password_error), press(login, standIn.userName, "wrong"));
		login.getTabHost().setCurrentTabByTag("tab_plate");
		assertEquals(text(R.string.invalid_account_password), press(login, standIn.userName, "wrong"));
		// None of the refused presses above started a screen.
		assertEquals(null, next());
		// With an empty server URL even the right name and password stop at HttpUrlErrorTips.
		store().setServerUrl("");
		assertEquals(text(R.string.HttpUrlErrorTips), press(login, standIn.userName, standIn.userPass));
	}

	// A login reply without fkurl keeps the consent
	@Test
	public void loginAndRegisterWaitForThePrivacyConsent() throws Exception {
		Login login = open();
		// The consent box starts unchecked when nothing is stored.
		assertEquals("not stored", false, ((CheckBox) login.findViewById(R.id.privacy_settings)).isChecked());
		press(login, standIn.userName, standIn.userPass);
		assertEquals(text(R.string.privacy_text_hint), shadowOf(dialog()).getTitle().toString());
		// Accepting the consent dialog starts no screen by itself, as the null from next shows.
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(null, next());
		login.findViewById(R.id.registered_text).performClick();
		// Declining the consent on the register path finishes Login.
		click(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(login.isFinishing());
		assertEquals(null, next());

		assertEquals(Main.class.getName(), standIn.logIn(standIn.userName, standIn.userPass).getComponent().getClassName());
		assertEquals(true, store().isPrivacyFlag());
	}

	@Test
	public void mapModeSpinnerShowsAndSetsTheMapType() throws Exception {
		// Stored type 2 shows as spinner position 1, and picking position 0 stores 1, so position
		// p stands for type p + 1 here; opening the screen leaves the stored type unchanged.
		store().setMapType(2);
		Spinner modes = (Spinner) open().findViewById(R.id.loginmode);
		assertEquals(1, modes.getSelectedItemPosition());
		assertEquals(2, store().getMapType());
		modes.setSelection(0);
		// Replies are awaited before the stored type is read back.
		standIn.awaitReplies();
		assertEquals(1, store().getMapType());
	}

	@Test
	public void savedAccountsFillTheFieldsAndAreDeletedOnConfirm() throws Exception {
		AccountDatabase accounts = new AccountDatabase(RuntimeEnvironment.getApplication());
		// Five accounts old1 to old5 are saved first; the login then adds the user's, and the list
		// keeps five, dropping old1, the oldest.
		for (int i = 1; i <= 5; i++) {
			Notice account = new Notice();
			account.title = "old" + i;
			account.url = "pass" + i;
			account.content = "1";
			accounts.saveAccount(account);
		}
		standIn.logIn(standIn.userName, standIn.userPass);
		assertEquals("[old2, old3, old4, old5, " + standIn.userName + "]", titles(accounts));

		Login login = open();
		EditText name = (EditText) login.findViewById(R.id.autoCompleteTextView);
		long now = SystemClock.uptimeMillis();
		// An ACTION_UP touch on the name field opens the popup list of saved accounts.
		name.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
		ListView rows = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
		// Row 0 is built fresh from the adapter; it holds old2, the oldest kept account.
		View row = rows.getAdapter().getView(0, null, rows);
		row.findViewById(R.id.key_item_name).performClick();
		// Tapping a row's name fills the name from the account's title and the password from its
		// url.
		assertEquals("old2/pass2", name.getText() + "/" + ((EditText) login.findViewById(R.id.passwordInput)).getText());
		row.findViewById(R.id.key_item_delete).performClick();
		assertEquals(text(R.string.delete_account), shadowOf(dialog()).getMessage().toString());
		// Cancelling the delete confirmation keeps all five accounts; the second press with the
		// positive button removes old2, both from the database and from the popup's adapter (4
		// rows).
		click(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(5, accounts.getAccounts().size());
		row.findViewById(R.id.key_item_delete).performClick();
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals("[old3, old4, old5, " + standIn.userName + "]", titles(accounts));
		assertEquals(4, rows.getAdapter().getCount());
	}

	// The device tab is filled with the device's login
	@Test
	public void rememberedLoginFillsTheFieldsAndLogsInByItself() throws Exception {
		standIn.logIn(standIn.deviceSn, standIn.devicePass);
		Login login = open();
		// After a device login both the default tab and the plate tab show the device's login,
		// while the username tab shows empty fields ("/").
		assertEquals(standIn.deviceSn + "/" + standIn.devicePass, fields(login));
		login.getTabHost().setCurrentTabByTag("tab_username");
		assertEquals("/", fields(login));
		login.getTabHost().setCurrentTabByTag("tab_plate");
		assertEquals(standIn.deviceSn + "/" + standIn.devicePass, fields(login));

		// With auto login checked, pressing Login starts Main; a later open of Login then goes to
		// Main without a press.
		check(login, R.id.autologin, true);
		login.findViewById(R.id.button_log).performClick();
		standIn.awaitReplies();
		assertEquals(Main.class.getName(), next().getComponent().getClassName());
		open();
		assertEquals(Main.class.getName(), next().getComponent().getClassName());
	}

	// The device login's own password is the one checked
	@Test
	public void defaultPasswordOffersTheChangeOrGoesOn() throws Exception {
		// A device login with 123456 shows the default-password caution; its positive button opens
		// Password with isuser set to "1".
		standIn.logIn("860000000000101", "123456");
		assertEquals(text(R.string.caution_default_password), shadowOf(dialog()).getMessage().toString());
		click(DialogInterface.BUTTON_POSITIVE);
		Intent change = next();
		assertEquals(Password.class.getName(), change.getComponent().getClassName());
		assertEquals("1", change.getStringExtra("isuser"));

		// The user's own password is set to 123456 on the server side, so the user's login also
		// stops at the caution and logIn returns no intent; the negative button then goes on to
		// Main.
		standIn.state().userByLogin(standIn.userName).addProperty("password", "123456");
		assertEquals(null, standIn.logIn(standIn.userName, "123456"));
		click(DialogInterface.BUTTON_NEGATIVE);
		standIn.awaitReplies();
		assertEquals(Main.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void newerAppVersionOffersTheDownload() throws Exception {
		// The server reports 1.0.1, newer than the app, so opening Login offers the download,
		// whose positive button views the download page.
		standIn.state().app.addProperty("version", "1.0.1");
		open();
		assertEquals(text(R.string.new_app_hint), shadowOf(dialog()).getMessage().toString());
		click(DialogInterface.BUTTON_POSITIVE);
		Intent download = next();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("http://download.example/app.html", download.getDataString());
	}

	// A two-part version of the app's own release offers nothing
	@Test
	public void twoPartVersionOfTheSameReleaseOffersNoDownload() throws Exception {
		standIn.state().app.addProperty("version", "1.0");
		open();
		// No alert of any kind is shown for version 1.0.
		assertEquals(null, dialog());
	}

	@Test
	public void exitFromLoginFinishesEveryScreen() throws Exception {
		// A Password screen opened before Login is finished by confirming exit on Login's back
		// key.
		Password other = Robolectric.buildActivity(Password.class).setup().get();
		Login login = open();
		login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(text(R.string.sure_exit_application), shadowOf(dialog()).getMessage().toString());
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(other.isFinishing());
	}

	/**
	 * Builds Login through setup and waits for the replies its startup requests, such as the
	 * version check.
	 */
	private Login open() throws InterruptedException {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		standIn.awaitReplies();
		return login;
	}

	/** Fills the fields, presses Login and returns the toast it shows. */
	private String press(Login login, String name, String pass) throws InterruptedException {
		// Resetting the toast record keeps an earlier press's toast from being returned for this
		// one.
		ShadowToast.reset();
		((EditText) login.findViewById(R.id.autoCompleteTextView)).setText(name);
		((EditText) login.findViewById(R.id.passwordInput)).setText(pass);
		login.findViewById(R.id.button_log).performClick();
		standIn.awaitReplies();
		return ShadowToast.getTextOfLatestToast();
	}

	private static String fields(Login login) {
		// Gives "name/password"; both empty gives "/".
		return ((TextView) login.findViewById(R.id.autoCompleteTextView)).getText() + "/" + ((TextView) login.findViewById(R.id.passwordInput)).getText();
	}

	private static void check(Login login, int id, boolean on) {
		((CheckBox) login.findViewById(id)).setChecked(on);
	}

	private static String titles(AccountDatabase accounts) {
		// Titles in the order getAccounts returns them, printed like "[old2, old3]".
		java.util.List<String> titles = new java.util.ArrayList<>();
		for (Object account : accounts.getAccounts()) {
			titles.add(((Notice) account).title);
		}
		return titles.toString();
	}

	static SettingsStore store() {
		// The settings the tests seed before opening screens and read back after.
		return SettingsStore.getInstance(RuntimeEnvironment.getApplication());
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void click(int button) {
		dialog().getButton(button).performClick();
		// Idling the main looper runs what the click posted (a started screen or the next dialog)
		// before the test asserts on it.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	static Intent next() {
		// Each call removes the intent it returns; null when no more screens were started.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
