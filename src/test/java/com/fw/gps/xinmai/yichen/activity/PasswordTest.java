package com.fw.gps.xinmai.yichen.activity;

import static com.fw.gps.xinmai.yichen.activity.LoginTest.store;
import static com.fw.gps.xinmai.yichen.activity.LoginTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.fw.gps.util.StandInRule;
import com.fw.gps.xinmai.yichen.R;

import db.AccountDatabase;
import model.Notice;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.TrackerState;

@RunWith(RobolectricTestRunner.class)
public class PasswordTest {
	@Rule
	public StandInRule standIn = new StandInRule();

	// The user's password (isuser 0), with the checks the screen makes
	@Test
	public void userPasswordIsChangedAfterTheChecks() throws Exception {
		standIn.logIn(standIn.userName, standIn.userPass);
		Password screen = open("0");
		// The checks come in this order: empty old password, empty new password, a new one that is
		// too short ("abc"), a mismatched confirmation, and then a wrong old password that only
		// the server can reject.
		assertEquals(text(R.string.old_password_cannot_be_empty), submit(screen, "", "", ""));
		assertEquals(text(R.string.new_password_cannot_be_empty), submit(screen, standIn.userPass, "", ""));
		assertEquals(text(R.string.new_password_length_error), submit(screen, standIn.userPass, "abc", "abc"));
		assertEquals(text(R.string.confirm_password_error), submit(screen, standIn.userPass, "secret1", "secret2"));
		assertEquals(text(R.string.change_password_fail), submit(screen, "wrong", "secret1", "secret1"));
		assertEquals(text(R.string.change_password_success), submit(screen, standIn.userPass, "secret1", "secret1"));
		assertEquals("secret1 secret1", TrackerState.string(standIn.state().userByLogin(standIn.userName), "password") + " " + store().getUserPass());
		assertEquals(standIn.userName + "/secret1", saved());
		assertTrue(screen.isFinishing());
	}

	// The device's password (isuser 1) under a device login
	@Test
	public void devicePasswordIsChangedForTheLoggedInDevice() throws Exception {
		standIn.logIn(standIn.deviceSn, standIn.devicePass);
		assertEquals(text(R.string.change_password_success), submit(open("1"), standIn.devicePass, "secret1", "secret1"));
		assertEquals("secret1 secret1", TrackerState.string(standIn.state().deviceBySn(standIn.deviceSn), "password") + " " + store().getDevicePass());
		assertEquals(standIn.deviceSn + "/secret1", saved());
	}

	/**
	 * isuser is passed as a String extra, not an int.
	 */
	private static Password open(String isuser) {
		return Robolectric.buildActivity(Password.class, new Intent().putExtra("isuser", isuser)).setup().get();
	}

	/** "account/password" of the newest account that Login's drop-down offers. */
	private static String saved() {
		// The last entry is the account just saved. A Notice keeps the account in title and the
		// password in url.
		List accounts = new AccountDatabase(RuntimeEnvironment.getApplication()).getAccounts();
		Notice newest = (Notice) accounts.get(accounts.size() - 1);
		return newest.title + "/" + newest.url;
	}

	private String submit(Password screen, String old, String pass, String confirm) throws InterruptedException {
		// Toasts are cleared first so a toast left from an earlier submit cannot be taken for this
		// one's.
		ShadowToast.reset();
		((TextView) screen.findViewById(R.id.oldPassword)).setText(old);
		((TextView) screen.findViewById(R.id.newPassword)).setText(pass);
		((TextView) screen.findViewById(R.id.confirmPassword)).setText(confirm);
		screen.findViewById(R.id.btnSubmit).performClick();
		standIn.awaitReplies();
		return ShadowToast.getTextOfLatestToast();
	}
}
