/*
 * Tests the Alert service, which polls for warnings on a repeating alarm and posts notifications.
 * start() logs in and builds the service. tick() fires the scheduled alarm's PendingIntent itself,
 * waits for the replies, and returns every notification shown. Warnings are put into
 * standIn.state() by addWarning, and the API key and the alarm switch are read and set through the
 * application's SettingsStore instance.
 */
package com.fw.gps.xinmai.yichen.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.fw.gps.util.SettingsStore;
import com.fw.gps.util.StandInRule;
import com.fw.gps.xinmai.yichen.R;
import com.fw.gps.xinmai.yichen.activity.Main;
import com.fw.gps.xinmai.yichen.activity.DeviceMessage;
import com.google.gson.JsonParser;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AlertTest {
	@Rule
	public StandInRule standIn = new StandInRule();
	private final Context app = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
	private final AlarmManager alarms = app.getSystemService(AlarmManager.class);

	/** Logs in; the service is built from the intent Login started, as the system would. */
	private ServiceController<Alert> start(String name, String pass) throws Exception {
		standIn.logIn(name, pass);
		return Robolectric.buildService(Alert.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
				.create().startCommand(0, 1);
	}

	/** One tick of the repeating alarm, as AlarmManager sends it; returns the notifications now shown. */
	private List<Notification> tick() throws Exception {
		// peekNextScheduledAlarm leaves the alarm scheduled, so every tick sends the same
		// repeating PendingIntent again.
		shadowOf(alarms).peekNextScheduledAlarm().operation.send();
		standIn.awaitReplies();
		return shadowOf(notifications).getAllNotifications();
	}

	private void addWarning(int id, String text) {
		// Every warning belongs to device 101 and carries the same createDate, which becomes the
		// notification text.
		standIn.state().warnings.add(JsonParser.parseString("{\"id\": " + id + ", \"deviceId\": 101, \"text\": \"" + text
				+ "\", \"createDate\": \"2024-05-02 10:00:00\"}").getAsJsonObject());
	}

	private static Notification last(List<Notification> shown) {
		return shown.get(shown.size() - 1);
	}

	// A new warning is notified on its tone's channel, tap opens Main; alarms off sends nothing
	@Test
	public void newWarningIsNotifiedOnItsChannel() throws Exception {
		// With the seeded warnings cleared, the first tick sees only warning 7.
		standIn.state().warnings.clear();
		ServiceController<Alert> service = start(standIn.userName, standIn.userPass);
		assertEquals("Notification", shadowOf(service.get()).getLastForegroundNotification().getChannelId());
		assertEquals(10 * 1000, shadowOf(alarms).peekNextScheduledAlarm().interval);

		addWarning(7, "求救报警");
		Notification n = last(tick());
		// On a user account the title is "Car" followed by the warning text. The device test shows
		// that a device account gets the text alone.
		assertEquals("Car求救报警", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("2024-05-02 10:00:00", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Notification_Sound_alarm4_Vibration", n.getChannelId());
		assertEquals("android.resource://" + app.getPackageName() + "/" + R.raw.warsign4,
				notifications.getNotificationChannel(n.getChannelId()).getSound().toString());
		assertEquals(Main.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		addWarning(8, "震动报警");
		n = last(tick());
		assertEquals("Notification_Sound_Vibration", n.getChannelId());
		assertEquals("Notification_Sound_Vibration", notifications.getNotificationChannel(n.getChannelId()).getName());

		store().setAlarmAlert(false);
		addWarning(9, "低电报警");
		// With alarms switched off, the last notification is still the one from warning 8, so
		// nothing new was posted.
		assertEquals(n, last(tick()));
	}

	// A device account's warning is titled by its text alone and opens the device's messages
	@Test
	public void deviceWarningOpensDeviceMessages() throws Exception {
		start(standIn.deviceSn, standIn.devicePass);
		Notification n = last(tick());
		assertEquals("求救报警", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(DeviceMessage.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	// State 3001 (session gone) logs in again and stores the new key; polling goes on; stop cancels
	// the notifications and the repeating alarm
	@Test
	public void expiredSessionLogsInAgainAndStopCancelsNotifications() throws Exception {
		ServiceController<Alert> service = start(standIn.userName, standIn.userPass);
		String key = store().getApiKey();
		// The next tick must log in again and save the key that the server then holds in key2018.
		standIn.state().user("1").remove("key2018");
		tick();
		assertNotEquals(key, store().getApiKey());
		assertEquals(standIn.state().user("1").get("key2018").getAsString(), store().getApiKey());

		// This tick still notifies, which shows polling went on after the renewed login.
		assertEquals("Car低电报警", last(tick()).extras.getString(Notification.EXTRA_TITLE));
		service.destroy();
		assertEquals(0, shadowOf(notifications).size());
		assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
	}

	// A device account's session is renewed with the device's login and password; the app lives on
	@Test
	public void expiredDeviceSessionLogsInAsTheDevice() throws Exception {
		start(standIn.deviceSn, standIn.devicePass);
		standIn.state().deviceBySn(standIn.deviceSn).remove("key2018");
		// tick() is wrapped because the lambda may not throw checked exceptions. The expected null
		// status is what the test reads as the app living on.
		assertEquals(null, StandInRule.exitStatus(() -> {
			try {
				tick();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}));
		assertEquals(standIn.state().deviceBySn(standIn.deviceSn).get("key2018").getAsString(), store().getApiKey());
	}

	private SettingsStore store() {
		return SettingsStore.getInstance(app);
	}
}
