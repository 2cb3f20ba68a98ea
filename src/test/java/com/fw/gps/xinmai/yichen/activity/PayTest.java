package com.fw.gps.xinmai.yichen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowToast;

import standin.TrackerState;

/** Buying a SIM data package (Pay) with the WeChat pay stand-in, which answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {
	@Rule
	public StandInRule standIn = new StandInRule();

	/**
	 * An offer is the radio button in the first cell of its table's first row.
	 */
	private RadioButton offer(Pay screen, int table) {
		return (RadioButton) ((TableRow) ((TableLayout) screen.findViewById(table)).getChildAt(0)).getChildAt(0);
	}

	@Test
	public void dataPackageIsOrderedAndPaidThroughWeChat() throws Exception {
		standIn.logIn(standIn.userName, standIn.userPass);
		// DeviceID goes in as an int and SIM as a string, and the SIM is shown exactly as given.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Pay.class).putExtra("DeviceID", 106).putExtra("SIM", "1440000000101");
		ActivityController<Pay> c = Robolectric.buildActivity(Pay.class, intent).setup();
		standIn.awaitReplies();
		Pay screen = c.get();
		TextView desc = (TextView) screen.findViewById(R.id.text_pay_desc);
		assertEquals("1440000000101", ((TextView) screen.findViewById(R.id.text_sim)).getText().toString());
		assertTrue(offer(screen, R.id.table_renewal).isChecked());
		assertEquals("Service for 12 months\n1GB a month", desc.getText().toString());
		RadioButton topUp = offer(screen, R.id.table_comeon);
		assertEquals("1GB top-up\n10.00" + screen.getString(R.string.yuan), topUp.getText().toString());
		// Both tables act as one group. Checking the top-up unchecks the renewal, and the
		// description follows the checked offer.
		topUp.performClick();
		assertFalse(offer(screen, R.id.table_renewal).isChecked());
		assertEquals("Valid this month", desc.getText().toString());

		Button pay = (Button) screen.findViewById(R.id.btn_recharge);
		JsonObject meal = standIn.state().packages.getAsJsonArray("comeon").get(0).getAsJsonObject();
		meal.addProperty("renewals_price", 12.0);
		pay.performClick();
		standIn.awaitReplies();
		assertEquals("Order refused", ShadowToast.getTextOfLatestToast());
		assertTrue(standIn.state().orders.isEmpty());

		meal.addProperty("renewals_price", 10.0);
		pay.performClick();
		standIn.awaitReplies();
		JsonObject order = standIn.state().orders.get(0);
		// The fee is in fen, so 10.00 yuan becomes 1000. paid is 0 because nothing has marked the
		// order paid yet.
		assertEquals("F1 1000 106 0", TrackerState.string(order, "mealCode") + " " + TrackerState.string(order, "fee") + " "
				+ TrackerState.string(order, "deviceId") + " " + TrackerState.string(order, "paid"));
		assertTrue(pay.isEnabled());
		// The broadcast is delivered through the main looper, hence the idle before the button is
		// checked.
		screen.sendBroadcast(new Intent("com.yw.acsh.ats.pay").setPackage(screen.getPackageName()).putExtra("Result", 1));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(pay.isEnabled());

		// Runs the activity through pause, stop and destroy instead of leaving it alive into the
		// next test.
		c.pause().stop().destroy();
	}

	// A 33.30 package is booked at 3330 fen, not a cent less
	@Test
	public void feeIsRoundedToTheCent() throws Exception {
		// The price is changed before the screen opens so the offer loads at 33.3.
		standIn.state().packages.getAsJsonArray("comeon").get(0).getAsJsonObject().addProperty("renewals_price", 33.3);
		standIn.logIn(standIn.userName, standIn.userPass);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Pay.class).putExtra("DeviceID", 106);
		ActivityController<Pay> c = Robolectric.buildActivity(Pay.class, intent).setup();
		standIn.awaitReplies();
		offer(c.get(), R.id.table_comeon).performClick();
		c.get().findViewById(R.id.btn_recharge).performClick();
		standIn.awaitReplies();
		// 33.3 times 100 in double arithmetic is 3329.9999999999995, so truncating would give
		// 3329. The booked fee must be 3330.
		assertEquals("3330", TrackerState.string(standIn.state().orders.get(0), "fee"));
		c.pause().stop().destroy();
	}
}
