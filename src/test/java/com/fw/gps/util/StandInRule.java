/*
 * Order matters in before(). The SettingsStore singleton is dropped first so getInstance binds to
 * this test's application, then the server starts and its URLs are stored, then the seeded
 * credentials are read from its state. logIn and awaitReplies rely on ServerRequest.inFlight, and
 * after() stops the server and interrupts screen threads.
 */
package com.fw.gps.util;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.fw.gps.xinmai.yichen.R;
import com.fw.gps.xinmai.yichen.activity.Login;

import java.util.Map;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.TrackerServer;
import standin.TrackerState;

/**
 * Starts the stand-in tracker server on a free loopback port, points every SettingsStore endpoint
 * at it, and stops it after the test. The seeded accounts' names and passwords are offered as fields.
 */
public class StandInRule extends ExternalResource {
	public TrackerServer server;
	public String userName, userPass, deviceSn, devicePass;

	@Override
	protected void before() throws Throwable {
		// each test has a fresh application: the store must not keep the last one's preferences
		java.lang.reflect.Field last = SettingsStore.class.getDeclaredField("instance");
		last.setAccessible(true);
		last.set(null, null);
		// Port 0 lets the system choose a free port; baseUrl reports the port that was chosen.
		server = TrackerServer.start(0);
		String base = server.baseUrl();
		SettingsStore store = SettingsStore.getInstance(RuntimeEnvironment.getApplication());
		store.setServerUrl(base);
		store.setPayServiceUrl(base + "/PayService.asmx");
		store.setSimPayServiceUrl(base + "/SimPayService.asmx");
		store.setUploadUrl(base + "/upload.aspx");
		TrackerState state = server.state;
		// The accounts record names the seeded user and device; their passwords come from the
		// matching records.
		userName = TrackerState.string(state.accounts, "user");
		userPass = TrackerState.string(state.userByLogin(userName), "password");
		deviceSn = TrackerState.string(state.accounts, "device");
		devicePass = TrackerState.string(state.deviceBySn(deviceSn), "password");
		// A count left over from an earlier test would make awaitReplies wait for replies that
		// never come.
		ServerRequest.inFlight.set(0);
	}

	@Override
	protected void after() {
		server.stop();
		// the app's pollers of screens a test left open end on an interrupt, as onPause does it
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : t.getValue()) {
				// Any other thread with a frame from the activity package is interrupted once, and
				// the break ends its scan.
				if (t.getKey() != Thread.currentThread() && frame.getClassName().startsWith("com.fw.gps.xinmai.yichen.activity.")) {
					t.getKey().interrupt();
					break;
				}
			}
		}
	}

	public TrackerState state() {
		return server.state;
	}

	/**
	 * Logs in through the Login screen as its user does (consent ticked, fields filled, Login
	 * pressed) and returns the intent of the screen that Login opened, or null.
	 */
	public Intent logIn(String name, String pass) throws InterruptedException {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		// Login may send requests as it starts, so these are waited for before the form is filled.
		awaitReplies();
		((CheckBox) login.findViewById(R.id.privacy_settings)).setChecked(true);
		((EditText) login.findViewById(R.id.autoCompleteTextView)).setText(name);
		((EditText) login.findViewById(R.id.passwordInput)).setText(pass);
		login.findViewById(R.id.button_log).performClick();
		awaitReplies();
		// The second wait runs the looper again and waits for any request that the first round of
		// replies started.
		awaitReplies();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Runs the main looper until every ServerRequest sent has delivered its reply (about 10 s at most). */
	public void awaitReplies() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		// At most 1000 rounds of 10 ms, about 10 s; each idle runs whatever was posted to the main
		// looper, where replies are delivered.
		for (int i = 0; i < 1000 && ServerRequest.inFlight.get() > 0; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		if (ServerRequest.inFlight.get() > 0) {
			throw new AssertionError("no reply within 10 s");
		}
	}

	/** Runs the action with System.exit refused and returns the status it tried to exit with, or null. */
	public static Integer exitStatus(Runnable action) {
		final Integer[] status = {null};
		// Every permission is allowed except exit, which records the status and throws, so the
		// action ends instead of the JVM.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission perm) {
			}

			@Override
			public void checkExit(int code) {
				status[0] = code;
				throw new SecurityException("exit " + code);
			}
		});
		try {
			action.run();
		} catch (RuntimeException e) {
			// The SecurityException from a refused exit is swallowed, and any failure with no exit
			// attempted is rethrown. For example, System.exit(1) inside the action gives 1, and an
			// action that returns normally gives null.
			if (status[0] == null) {
				throw e;
			}
		} finally {
			System.setSecurityManager(null);
		}
		return status[0];
	}
}
