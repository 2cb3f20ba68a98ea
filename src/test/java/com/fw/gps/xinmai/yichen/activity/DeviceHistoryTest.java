/*
 * Covers DeviceHistory, where the user picks a period, and DeviceHistoryView, which plays back the
 * track of device 101 on a Baidu map, using the track held in StandInRule's state. query logs in,
 * sets both ends of the period through pick, sends the query and returns the intent that
 * DeviceHistory starts. screens then opens the playback from that intent, and closeAll ends those
 * screens after each test. Playback takes its points from SettingsStore.historyReply, which the
 * query fills, so a test can also set that field directly.
 */
package com.fw.gps.xinmai.yichen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.fw.gps.util.SettingsStore;
import com.fw.gps.util.StandInRule;
import com.fw.gps.xinmai.yichen.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.map.BaseMapFragment;
import app.map.GeoCoordinate;

@RunWith(RobolectricTestRunner.class)
public class DeviceHistoryTest {
	@Rule
	public StandInRule standIn = new StandInRule();
	/**
	 * Keeps the map screens a test opens so that close can end them all.
	 */
	private final MapScreens screens = new MapScreens();

	@After
	public void close() {
		screens.closeAll();
		// Puts the map setting back as query sets it, so a test's change does not carry over into
		// the next one.
		BaseMapFragment.configure(1, 1);
	}

	/** Picks a day (month from 0) and an hour for one end of the period in the date and time dialogs. */
	private static void pick(DeviceHistory screen, int end, int month, int day, int hour) {
		screen.findViewById(end).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The year is always 2024 and month is 0-based, so 4 means May.
		date.updateDate(2024, month, day);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming the date opens the time dialog, and idling lets it show before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// Minutes are always 0, so each end of the period falls on a whole hour.
		time.updateTime(hour, 0);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Logs in (Car selected), asks for Car's track of 1 May 2024 from 7:00 to 9:00 on Baidu's map, and returns the screen that opens. */
	private Intent query(boolean dots) throws Exception {
		standIn.logIn(standIn.userName, standIn.userPass);
		// The map choice must be set before DeviceHistory is built.
		BaseMapFragment.configure(1, 1);
		DeviceHistory screen = Robolectric.buildActivity(DeviceHistory.class).setup().get();
		pick(screen, R.id.txtStartTime, 4, 1, 7);
		pick(screen, R.id.txtEndTime, 4, 1, 9);
		((CheckBox) screen.findViewById(R.id.cbDrawDot)).setChecked(dots);
		screen.findViewById(R.id.btnQuery).performClick();
		standIn.awaitReplies();
		// Only the started intent is returned; the playback screen is not built here.
		return shadowOf(screen).getNextStartedActivity();
	}

	// The period picked opens the playback of its points, with dots when asked; a period
	// without points, or one that ends before it starts, says so
	@Test
	public void pickedPeriodOpensPlaybackOfItsPoints() throws Exception {
		Intent playback = query(true);
		assertEquals(DeviceHistoryView.class.getName(), playback.getComponent().getClassName());
		assertTrue(playback.getBooleanExtra("isDrawDot", false));
		// The stored reply holds a point at 08:30, which lies inside 7:00–9:00.
		assertTrue(SettingsStore.historyReply.contains("2024-05-01 08:30:00"));

		DeviceHistory screen = Robolectric.buildActivity(DeviceHistory.class).setup().get();
		pick(screen, R.id.txtStartTime, 4, 1, 9);
		pick(screen, R.id.txtEndTime, 4, 1, 10);
		screen.findViewById(R.id.btnQuery).performClick();
		standIn.awaitReplies();
		assertEquals(screen.getString(R.string.device_point_not_found), ShadowToast.getTextOfLatestToast());
		// An end of 30 April (month 3) at 10:00 falls before the start of 1 May at 9:00.
		pick(screen, R.id.txtEndTime, 3, 30, 10);
		screen.findViewById(R.id.btnQuery).performClick();
		// The check is made before any request, so no reply needs to be awaited.
		assertEquals(screen.getString(R.string.waring_start_time_is_after_end), ShadowToast.getTextOfLatestToast());
	}

	// The route with its start, end, parking and dot markers; the seek bar, the markers and
	// play move the device along it with its time, speed or stop time and distance from the start
	@Test
	public void playbackShowsRouteAndMovesAlongIt() throws Exception {
		JsonObject second = standIn.state().device("101").getAsJsonArray("history").get(1).getAsJsonObject();
		// stm is in minutes: 1565 = 1440 + 120 + 5, which the title below shows as 1 day, 2 hours,
		// 5 minutes.
		second.addProperty("stop", "1");
		second.addProperty("stm", "1565");
		Intent playback = query(true);
		DeviceHistoryView screen = screens.open(DeviceHistoryView.class, playback);
		BaiduMap map = MapScreens.baidu(screen);
		// The route line joins all four points of the 7:00–9:00 track.
		assertEquals(4, screen.routeLine.getPoints().size());
		assertEquals(6, map.getOverlays().size());

		SeekBar position = (SeekBar) screen.findViewById(R.id.posBar);
		// Progress 2 selects the third point, whose title shows its time, speed and 1663 m from
		// the start.
		position.setProgress(2);
		assertEquals("Car WIFI\n2024-05-01 08:20:00\n" + screen.getString(R.string.speed) + ":38.5Km/h  \n"
				+ screen.getString(R.string.from_start) + ":1663m", MapScreens.title(screen, "Car"));
		// Tapping point 1's marker moves the seek bar to that point; because it is a stop, the
		// title shows the stop time instead of a speed.
		map.tap(marker(map, 1));
		assertEquals(1, position.getProgress());
		assertEquals("Car 北斗\n2024-05-01 08:10:00\n" + screen.getString(R.string.stop_time) + ":1" + screen.getString(R.string.day)
				+ "2" + screen.getString(R.string.hour) + "5" + screen.getString(R.string.min) + "\n"
				+ screen.getString(R.string.from_start) + ":754m", MapScreens.title(screen, "Car"));

		((SeekBar) screen.findViewById(R.id.speedBar)).setProgress(100);
		CheckBox play = (CheckBox) screen.findViewById(R.id.play_check);
		// While play runs, the seek bar is disabled; play stops itself at the last point, index 3,
		// and the bar comes back.
		play.setChecked(true);
		assertFalse(position.isEnabled());
		MapScreens.until(() -> !play.isChecked());
		assertEquals(3, position.getProgress());
		assertTrue(position.isEnabled());

		screen.findViewById(R.id.checkHybird).performClick();
		assertEquals(BaiduMap.MAP_TYPE_SATELLITE, map.getMapType());
	}

	// A track of 101 points, which leaves the seek bar's range as it was, opens at its first point too
	@Test
	public void longTrackOpensAtItsFirstPoint() throws Exception {
		JsonArray history = standIn.state().device("101").getAsJsonArray("history");
		// 97 copies of the third point bring the track to 101 points.
		for (int i = 0; i < 97; i++) {
			history.add(history.get(2));
		}
		DeviceHistoryView screen = screens.open(DeviceHistoryView.class, query(false));
		// The title is that of point 0 at 08:00, which carries a stop time of 30 minutes.
		assertEquals("Car 北斗\n2024-05-01 08:00:00\n" + screen.getString(R.string.stop_time) + ":30" + screen.getString(R.string.min),
				MapScreens.title(screen, "Car"));
	}

	/** The marker standing at the point's place (the first of them: the start's, the parking's, a dot's). */
	private Marker marker(BaiduMap map, int point) {
		JsonObject p = standIn.state().device("101").getAsJsonArray("history").get(point).getAsJsonObject();
		for (Overlay o : map.getOverlays()) {
			// Only markers without a title are taken, and their latitude is compared exactly with
			// the same BD-09 conversion, so the values match to the bit; null is returned when
			// none matches.
			if (o instanceof Marker && ((Marker) o).getTitle() == null && ((Marker) o).getPosition().latitude
					== new GeoCoordinate(1, p.get("lat").getAsDouble(), p.get("lng").getAsDouble()).getBd09Lat()) {
				return (Marker) o;
			}
		}
		return null;
	}

	// A reply without points closes the playback with a message
	@Test
	public void playbackWithoutPointsCloses() throws Exception {
		// A reply with state 2002 and no points.
		SettingsStore.historyReply = "{\"state\":\"2002\"}";
		// An empty intent is enough, because the points come from historyReply.
		DeviceHistoryView screen = screens.open(DeviceHistoryView.class, new Intent());
		assertEquals(screen.getString(R.string.device_point_not_found), ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
	}
}
