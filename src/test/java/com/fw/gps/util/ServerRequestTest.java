/*
 * Runs ServerRequest against the server that StandInRule starts. Each reply is recorded as method,
 * request code, whether it ran on the main looper, and body, so one string check covers the
 * delivery thread and the code.
 */
package com.fw.gps.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ServerRequestTest {
	@Rule
	public StandInRule standIn = new StandInRule();

	private final List<String> replies = new ArrayList<>();
	private final ServerRequest.ResponseListener listener = new ServerRequest.ResponseListener() {
		@Override
		public void onResponse(String method, int requestCode, String result) {
			replies.add(method + " " + requestCode + " " + (Looper.myLooper() == Looper.getMainLooper()) + " " + result);
		}
	};

	@Test
	public void repliesReachTheListenerOnTheMainThreadWithTheirCodesAndTheDialogGoes() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ServerRequest update = new ServerRequest(activity, 7, "Saving", "UpdateDevice3");
		update.setResponseListener(listener);
		Map<String, Object> params = new HashMap<>();
		params.put("DeviceID", 101);
		// The ampersand, equals sign and non-ASCII text must survive encoding: the server must
		// store the name exactly as sent.
		params.put("DeviceName", "Car & 车=1");
		update.execute(params);
		// The request with a message shows a progress dialog while it is in flight; the dialog
		// must be gone once the replies are in.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		ServerRequest meals = new ServerRequest(activity, SettingsStore.getInstance(activity).getPayServiceUrl(), 3, false, "GetSIMMeal");
		meals.setResponseListener(listener);
		Map<String, Object> login = new HashMap<>();
		login.put("LoginName", standIn.userName);
		login.put("Password", standIn.userPass);
		login.put("DeviceID", 101);
		// Both requests are in flight together, so their replies may arrive in either order.
		meals.execute(login);

		standIn.awaitReplies();

		assertFalse(dialog.isShowing());
		assertEquals(2, replies.size());
		assertTrue(replies.contains("UpdateDevice3 7 true {\"state\":\"2005\"}"));
		assertEquals("Car & 车=1", standIn.state().device("101").get("name").getAsString());
		// Picks the GetSIMMeal entry, whichever of the two came first.
		String meal = replies.get(replies.get(0).startsWith("GetSIMMeal") ? 0 : 1);
		assertTrue(meal.startsWith("GetSIMMeal 3 true "));
		// Cuts off the 18-character prefix "GetSIMMeal 3 true " (10 + 1 + 1 + 1 + 4 + 1) to leave
		// the JSON body.
		assertEquals(10000, new JSONObject(meal.substring(18)).getInt("code"));
	}

	@Test
	public void anUnreachableEndpointHandsTheListenerAnEmptyReply() throws Exception {
		int closedPort;
		// Binding port 0 gets a free port, and closing the socket at the end of the try leaves
		// nothing listening on it.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SettingsStore.getInstance(activity).setServerUrl("http://127.0.0.1:" + closedPort);
		ServerRequest request = new ServerRequest(activity, 5, true, "GetDeviceList");
		request.setResponseListener(listener);
		request.execute(new HashMap<String, Object>());
		Dialog dialog = ShadowDialog.getLatestDialog();

		standIn.awaitReplies();

		// A failed connection still reaches the listener on the main thread, with an empty body
		// after the trailing space.
		assertEquals("[GetDeviceList 5 true ]", replies.toString());
		assertFalse(dialog.isShowing());
	}
}
