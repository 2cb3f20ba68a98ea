/*
 * Drives the VoiceComm activity under Robolectric against the server state that the standIn rule
 * holds. Each test seeds or changes standIn.state(), logs in, and builds the activity through
 * show(). It then taps rows or the talk button and checks both the screen and the server state.
 * The helpers share screen and list, which only show() sets, so they may only be used after open()
 * or show(). Every action is followed by standIn.awaitReplies() or by idling the looper, because
 * the activity's requests and list updates finish asynchronously.
 */
package com.fw.gps.xinmai.yichen.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import com.fw.gps.util.StandInRule;
import com.fw.gps.util.VoiceListAdapter;
import com.fw.gps.util.model.VoiceItem;
import com.fw.gps.xinmai.yichen.R;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import standin.TrackerState;
import ui.TipDialog;

/** The voice chat of models 488/487 (seeded: device 106, a clip (id 3) and a picture (id 4) from the watch). */
@RunWith(RobolectricTestRunner.class)
public class VoiceCommTest {
	@Rule
	public StandInRule standIn = new StandInRule();
	/**
	 * Index 0 holds the VoiceComm under test and is set by show(). The talk-button test passes the
	 * array to AudioTest.firstTab and then reads slot 1, so that slot gets filled there. Slots
	 * that are never filled stay null, which close() skips.
	 */
	private ActivityController<?>[] opened = new ActivityController<?>[3];
	private VoiceComm screen;
	private ListView list;

	/** Stops the 5-s poll. */
	@After
	public void close() {
		for (ActivityController<?> c : opened) {
			if (c != null) {
				c.pause().stop().destroy();
			}
		}
	}

	/** The watch's own account logs in and opens the voice chat. */
	private void open() throws Exception {
		standIn.logIn(standIn.deviceSn, standIn.devicePass);
		show(Robolectric.buildActivity(VoiceComm.class).setup());
	}

	private void show(ActivityController<?> controller) throws Exception {
		opened[0] = controller;
		standIn.awaitReplies();
		screen = (VoiceComm) controller.get();
		list = (ListView) screen.findViewById(R.id.voice_listView);
	}

	/** The clip or picture view of a row as the list shows it now. */
	private ImageView row(int position) {
		// Running 100 ms of main-looper time lets the adapter lay out its rows. getChildAt counts
		// visible children, so the index matches the list position only while the first row is at
		// the top.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return (ImageView) list.getChildAt(position).findViewById(R.id.voice_image);
	}

	private void confirm() throws Exception {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		standIn.awaitReplies();
	}

	private void talk(int heldMillis, int releaseY, byte[] clip) throws Exception {
		View button = screen.findViewById(R.id.record_button);
		long t = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// The recorder writes its clip while the button is held; here the test does.
		File file = new File(screen.getFilesDir(), "TestRecord/SendVoice.amr");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), clip);
		// The UP event is stamped t + heldMillis and the thread also sleeps that long, so the
		// press lasts heldMillis both by the events' times and by the wall clock.
		Thread.sleep(heldMillis);
		button.dispatchTouchEvent(MotionEvent.obtain(t, t + heldMillis, MotionEvent.ACTION_UP, 10, releaseY, 0));
		standIn.awaitReplies();
	}

	// A clip from the watch is downloaded and played, then deleted; a clip gone from the server stays.
	@Test
	public void clipPlaysAndIsDeleted() throws Exception {
		// The seeded clip (id 3) is row 0 and the seeded picture is row 1. The added item comes
		// third, and its id is kept so it can be found after the deletes.
		String gone = AudioTest.addItem(standIn, "106", "voice");
		MediaPlayer[] player = new MediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
		// MediaInfo(2000, 0) gives every source a 2-second duration and no preparation delay, so
		// the shadow player can start whatever file it is handed.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		open();
		ImageView clip = row(0);
		clip.performClick();
		// The loop runs at most 250 passes of 20 ms, about 5 seconds of real time. Each pass idles
		// the main looper so that callbacks posted by the download get to run.
		for (int i = 0; i < 250 && !player[0].isPlaying(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		File copy = new File(screen.getFilesDir(), "TestRecord/voice-1.amr");
		assertEquals(DataSource.toDataSource(copy.getAbsolutePath()), shadowOf(player[0]).getDataSource());
		assertTrue(player[0].isPlaying());
		assertArrayEquals(standIn.state().files.get("voice-1.amr"), Files.readAllBytes(copy.toPath()));

		clip.performLongClick();
		confirm();
		assertEquals(screen.getString(R.string.deleteSuccess), ShadowToast.getTextOfLatestToast());
		assertNull(TrackerState.find(standIn.state().voices, "id", "3"));
		assertEquals(gone, AudioTest.id(list, 1));

		// Removing the item from the server state first makes its delete request fail, so the row
		// must stay and the list must keep its 2 rows.
		standIn.state().voices.remove(TrackerState.find(standIn.state().voices, "id", gone));
		row(1).performLongClick();
		confirm();
		assertEquals(screen.getString(R.string.deleteFailed), ShadowToast.getTextOfLatestToast());
		assertEquals(2, list.getCount());
	}

	// A clip whose download breaks off partway is fetched whole on the next tap.
	@Test
	public void brokenDownloadIsFetchedAgain() throws Exception {
		MediaPlayer[] player = new MediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		open();
		// The clip's connection carries 3 bytes and then drops.
		ServerSocket cut = new ServerSocket(0);
		Thread network = new Thread(() -> {
			try (Socket s = cut.accept()) {
				// The request is read before any answer is sent. The reply announces chunked
				// encoding and sends one 3-byte chunk with no closing zero-length chunk, and
				// closing the socket then cuts the body short.
				s.getInputStream().read(new byte[4096]);
				s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n3\r\n#!A\r\n".getBytes());
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		});
		network.start();
		ProxySelector direct = ProxySelector.getDefault();
		// Only paths under /files/ go through the socket as an HTTP proxy. Every other request,
		// such as the API calls, goes direct.
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				return List.of(uri.getPath().startsWith("/files/") ? new Proxy(Proxy.Type.HTTP, cut.getLocalSocketAddress()) : Proxy.NO_PROXY);
			}

			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		});
		try {
			row(0).performClick();
			// The test waits up to 5 seconds for the cut connection to be served, then 300 ms more
			// so the activity is done with the failed download before the next tap.
			network.join(5000);
			Thread.sleep(300);
		} finally {
			ProxySelector.setDefault(direct);
			cut.close();
		}
		// This tap goes direct again. The final assert fails if the 3 bytes from the cut download
		// were kept as the local copy.
		row(0).performClick();
		for (int i = 0; i < 250 && !player[0].isPlaying(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(player[0].isPlaying());
		File copy = new File(screen.getFilesDir(), "TestRecord/voice-1.amr");
		assertArrayEquals(standIn.state().files.get("voice-1.amr"), Files.readAllBytes(copy.toPath()));
	}

	// A picture opens full size and is deleted; "delete all pictures" keeps the clips.
	@Test
	public void pictureOpensFullSizeAndPicturesAreDeleted() throws Exception {
		AudioTest.addItem(standIn, "106", "image");
		open();
		row(1).performClick();
		Intent full = shadowOf(screen).getNextStartedActivity();
		assertEquals(((VoiceItem) list.getItemAtPosition(1)).getUrl(), full.getStringExtra("url"));
		ImageShow show = Robolectric.buildActivity(ImageShow.class, full).setup().get();
		show.findViewById(R.id.iv_pic).performClick();
		assertTrue(show.isFinishing());

		row(1).performLongClick();
		((TipDialog) ShadowDialog.getLatestDialog()).leftButton.performClick();
		confirm();
		assertEquals(screen.getString(R.string.del_suc), ShadowToast.getTextOfLatestToast());
		assertNull(TrackerState.find(standIn.state().voices, "id", "4"));

		row(1).performLongClick();
		((TipDialog) ShadowDialog.getLatestDialog()).rightButton.performClick();
		confirm();
		assertEquals(1, list.getCount());
		assertEquals("1", ((VoiceItem) list.getItemAtPosition(0)).getFlag());
		assertEquals(3, standIn.state().voices.size());
	}

	// A ticked row stays ticked when the list is drawn again.
	@Test
	public void selectionSurvivesRedraw() throws Exception {
		open();
		VoiceListAdapter adapter = (VoiceListAdapter) list.getAdapter();
		// Selection mode is set again after the tick, and row(0) idles the looper, so the rows are
		// drawn again. The checkbox must then come back from the adapter's own record, and
		// getSelectedIds gives the clip's id "3".
		adapter.setSelectionMode(true);
		((CheckBox) list.getChildAt(0).findViewById(R.id.voice_check)).setChecked(true);
		adapter.setSelectionMode(true);
		row(0);
		assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.voice_check)).isChecked());
		assertEquals("3", adapter.getSelectedIds());
	}

	// The watch's tab opens the chat; a held talk button sends the clip, which comes back as own.
	@Test
	public void heldTalkButtonSendsClipBackIntoList() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		AudioTest.firstTab(standIn, standIn.deviceSn, standIn.devicePass, opened).findViewById(R.id.btnVoice).performClick();
		show(Robolectric.buildActivity(VoiceComm.class, shadowOf(opened[1].get()).getNextStartedActivity()).setup());

		byte[] clip = "#!AMR\nspoken".getBytes();
		// Held for 1600 ms and released on the button, the clip is sent. It becomes the third row,
		// marked own, and the server file voice-<id>.amr holds its exact bytes. Its length is "2",
		// so 1.6 seconds is rounded up rather than cut down to 1.
		talk(1600, 10, clip);
		assertEquals(3, list.getCount());
		VoiceItem sent = (VoiceItem) list.getItemAtPosition(2);
		assertTrue(sent.isOwn());
		assertArrayEquals(clip, standIn.state().files.get("voice-" + sent.getId() + ".amr"));
		assertEquals("2", TrackerState.string(TrackerState.find(standIn.state().voices, "id", sent.getId()), "length"));
	}

	// Without the microphone it asks for it; a short press or a slide off the button sends nothing.
	@Test
	public void shortOrSlidOffTalkIsDropped() throws Exception {
		open();
		talk(0, 10, new byte[] {1});
		assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		talk(0, 10, new byte[] {1});
		assertEquals(screen.getString(R.string.record_too_short), ShadowToast.getTextOfLatestToast());
		// The button is held 1100 ms, but the release at y -200 is off the button, so nothing is
		// sent. The server keeps its 4 voices, and the temporary SendVoice.amr is removed.
		talk(1100, -200, new byte[] {1});
		assertEquals(4, standIn.state().voices.size());
		assertFalse(new File(screen.getFilesDir(), "TestRecord/SendVoice.amr").exists());
	}
}
