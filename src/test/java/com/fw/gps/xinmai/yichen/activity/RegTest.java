package com.fw.gps.xinmai.yichen.activity;

import static com.fw.gps.xinmai.yichen.activity.LoginTest.next;
import static com.fw.gps.xinmai.yichen.activity.LoginTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fw.gps.util.SettingsStore;
import com.fw.gps.util.StandInRule;
import com.fw.gps.xinmai.yichen.R;
import com.fw.gps.xinmai.yichen.service.Alert;
import com.fw.zxinglib.CaptureActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import standin.TrackerState;

@RunWith(RobolectricTestRunner.class)
public class RegTest {
	@Rule
	public StandInRule standIn = new StandInRule();

	@Test
	public void registerWithTheSmsCodeLogsIntoMain() throws Exception {
		Reg reg = open(R.id.registered_text);
		assertEquals(text(R.string.vpn_empty), press(reg, R.id.send_button));
		fill(reg, R.id.reg_phone, standIn.userName);
		assertEquals(text(R.string.reg_user_exist), press(reg, R.id.send_button));
		fill(reg, R.id.reg_phone, "13900000009");
		assertEquals(text(R.string.sms_ok), press(reg, R.id.send_button));
		TextView send = (TextView) reg.findViewById(R.id.send_button);
		// The countdown runs on real time, so the loop sleeps 10 ms and idles the looper until the
		// send button disables, for at most about a second. The button must then be disabled with
		// a count starting with 5.
		for (int i = 0; i < 100 && send.isEnabled(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("5", send.getText().subSequence(0, 1) + (send.isEnabled() ? " enabled" : ""));

		assertEquals(text(R.string.input_code), press(reg, R.id.register_button));
		fill(reg, R.id.reg_code, "x");
		fill(reg, R.id.reg_password, "12345");
		assertEquals(text(R.string.password_length_error), press(reg, R.id.register_button));
		fill(reg, R.id.reg_password, "secret1");
		fill(reg, R.id.reg_confirm, "secret2");
		assertEquals(text(R.string.two_password), press(reg, R.id.register_button));
		fill(reg, R.id.reg_confirm, "secret1");
		assertEquals(text(R.string.reg_code_error), press(reg, R.id.register_button));
		fill(reg, R.id.reg_code, standIn.state().smsCodes.get("13900000009"));
		assertEquals(text(R.string.reg_dev_no), press(reg, R.id.register_button));
		// A device that already has an owner is refused. A free one completes registration, starts
		// Main and the Alert service, and makes the new user the device's owner.
		fill(reg, R.id.reg_sn, "860000000000101");
		fill(reg, R.id.reg_pass, "123456");
		assertEquals(text(R.string.reg_dev_bind), press(reg, R.id.register_button));
		fill(reg, R.id.reg_sn, "860000000000109");
		press(reg, R.id.register_button);
		assertEquals(Main.class.getName(), next().getComponent().getClassName());
		assertEquals(Alert.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		assertEquals(TrackerState.string(standIn.state().userByLogin("13900000009"), "id"), TrackerState.string(standIn.state().deviceBySn("860000000000109"), "owner"));
	}

	@Test
	public void forgottenPasswordIsResetWithTheSmsCode() throws Exception {
		Reg reg = open(R.id.forget_password);
		// In reset mode the confirmation row is visible, and sending a code needs a number that is
		// already registered.
		assertEquals(View.VISIBLE, reg.findViewById(R.id.confirm_row).getVisibility());
		fill(reg, R.id.reg_phone, "13900000009");
		assertEquals(text(R.string.reg_user_no_exist), press(reg, R.id.send_button));
		fill(reg, R.id.reg_phone, standIn.userName);
		assertEquals(text(R.string.sms_ok), press(reg, R.id.send_button));
		fill(reg, R.id.reg_code, standIn.state().smsCodes.get(standIn.userName));
		fill(reg, R.id.reg_password, "newpass1");
		fill(reg, R.id.reg_confirm, "newpass1");
		// A correct code resets the stored password and logs straight into Main.
		press(reg, R.id.forgot_button);
		assertEquals("newpass1", TrackerState.string(standIn.state().userByLogin(standIn.userName), "password"));
		assertEquals(Main.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void scannedCodeFillsTheSerialNumber() throws Exception {
		// Both Reg and AddDevice take the serial from the scanner's result.
		assertEquals("860000000000109", scan(open(R.id.registered_text), R.id.clear_button, R.id.reg_sn));
		assertEquals("860000000000109", scan(Robolectric.buildActivity(AddDevice.class).setup().get(), R.id.qr_code, R.id.device_sn_number));
	}

	@Test
	public void afterSalesLinkOpensThePageTheServerNames() throws Exception {
		standIn.state().app.addProperty("shouhou", "http://aftersales.test/page");
		open(R.id.registered_text).findViewById(R.id.link2).performClick();
		Intent web = next();
		assertEquals(Web.class.getName(), web.getComponent().getClassName());
		assertEquals("http://aftersales.test/page " + text(R.string.web_aftersales), web.getStringExtra("url") + " " + web.getStringExtra("title"));
	}

	// The login after a reset checks the stored server address
	@Test
	public void loginAfterResetNeedsTheServerAddress() throws Exception {
		Reg reg = open(R.id.forget_password);
		fill(reg, R.id.reg_phone, standIn.userName);
		press(reg, R.id.send_button);
		fill(reg, R.id.reg_code, standIn.state().smsCodes.get(standIn.userName));
		fill(reg, R.id.reg_password, "newpass1");
		fill(reg, R.id.reg_confirm, "newpass1");
		// The reset is clicked without waiting, and the server address is blanked before the
		// replies are handled. The login that follows the reset then finds the address empty and
		// stops with the URL error.
		reg.findViewById(R.id.forgot_button).performClick();
		SettingsStore.getInstance(reg).setServerUrl("");
		standIn.awaitReplies();
		assertEquals(text(R.string.login_url_error), ShadowToast.getTextOfLatestToast());
	}

	/** Opens Login, ticks the consent, follows one of its links and opens the Reg screen it starts. */
	private Reg open(int link) throws InterruptedException {
		// Login is built fresh, and its first requests are answered before the consent box is
		// ticked and a link followed.
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		standIn.awaitReplies();
		((CheckBox) login.findViewById(R.id.privacy_settings)).setChecked(true);
		login.findViewById(link).performClick();
		// Following a link finishes Login. Reg is built from the intent Login started, so any
		// extras it carries reach Reg.
		assertTrue(login.isFinishing());
		return Robolectric.buildActivity(Reg.class, next()).setup().get();
	}

	private static void fill(Activity screen, int id, String value) {
		((TextView) screen.findViewById(id)).setText(value);
	}

	/** Presses a button and returns the toast it led to. */
	private String press(Activity screen, int id) throws InterruptedException {
		// Clears earlier toasts so a stale one cannot be returned for this press.
		ShadowToast.reset();
		screen.findViewById(id).performClick();
		standIn.awaitReplies();
		return ShadowToast.getTextOfLatestToast();
	}

	/** Presses the scan button and hands the scanner's answer back to the screen. */
	private static String scan(Activity screen, int button, int field) {
		screen.findViewById(button).performClick();
		// The scanner must be started for a result with request code 1.
		ShadowActivity.IntentForResult scanner = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(CaptureActivity.class.getName() + " 1", scanner.intent.getComponent().getClassName() + " " + scanner.requestCode);
		// The serial travels in the "result" extra, and receiveResult delivers it with RESULT_OK
		// to the screen's onActivityResult.
		shadowOf(screen).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra("result", "860000000000109"));
		return ((TextView) screen.findViewById(field)).getText().toString();
	}
}
