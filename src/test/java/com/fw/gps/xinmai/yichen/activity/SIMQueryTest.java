/*
 * Drives the SIMQuery screen through three states of device 106's card, all edited in standIn's
 * state: no card, where only the chargePrompt text shows; a card copied from device 101, where the
 * card fields fill in and the pay button starts Pay with the device id and card number; and a
 * suspended card, where the screen opens the Web recharge page and finishes. After each change to
 * the state, a pause and resume makes the screen fetch again, and awaitReplies lets that fetch
 * finish before the asserts run.
 */
package com.fw.gps.xinmai.yichen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.fw.gps.util.SettingsStore;
import com.fw.gps.util.StandInRule;
import com.fw.gps.xinmai.yichen.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The SIM card screen that Setting opens for model 109 and the 487/488/489/492/495/496 group. */
@RunWith(RobolectricTestRunner.class)
public class SIMQueryTest {
	@Rule
	public StandInRule standIn = new StandInRule();

	/**
	 * Reads the text of a TextView on the screen by id; the cast fails if the id names another
	 * kind of view.
	 */
	private String text(SIMQuery screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void simCardScreenShowsTheCardAndLeadsToPayment() throws Exception {
		standIn.logIn(standIn.userName, standIn.userPass);
		// The screen takes its device from SettingsStore, so the selection is made before the
		// activity is built.
		SettingsStore.getInstance(RuntimeEnvironment.getApplication()).setSelectedDevice(106);
		ActivityController<SIMQuery> c = Robolectric.buildActivity(SIMQuery.class).setup();
		standIn.awaitReplies();
		SIMQuery screen = c.get();
		assertEquals("No SIM card on this device", text(screen, R.id.chargePrompt));
		assertEquals(View.GONE, screen.findViewById(R.id.content_view).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pay).getVisibility());

		// deepCopy gives 106 its own card object, so marking it suspended below leaves device
		// 101's card as it was.
		standIn.state().device("106").add("sim", standIn.state().device("101").get("sim").deepCopy());
		// Pausing and resuming makes the screen query the card again; without it the screen keeps
		// showing the empty state.
		c.pause().resume();
		standIn.awaitReplies();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.content_view).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.chargePrompt).getVisibility());
		assertEquals("1440000000101", text(screen, R.id.lastPeriod));
		assertEquals(screen.getString(R.string.sim_oType_smCmc_name), text(screen, R.id.cardType));
		assertEquals("1024MB", text(screen, R.id.totalFlow));
		assertEquals("300.50MB", text(screen, R.id.currentFlow));
		// The billing cycle is shown as start and end joined by a tab and a tilde.
		assertEquals("2024-05-01\t~2024-05-31", text(screen, R.id.cycleStart));
		assertEquals("88", text(screen, R.id.totalPrice));
		screen.findViewById(R.id.pay).performClick();
		Intent pay = shadowOf(screen).getNextStartedActivity();
		assertEquals(Pay.class.getName(), pay.getComponent().getClassName());
		// The Pay intent carries the same device id and card number that the screen shows.
		assertEquals(106, pay.getIntExtra("DeviceID", 0));
		assertEquals("1440000000101", pay.getStringExtra("SIM"));

		// With suspend set to "1", reloading sends the user to the recharge web page instead of
		// showing the card.
		standIn.state().device("106").getAsJsonObject("sim").addProperty("suspend", "1");
		c.pause().resume();
		standIn.awaitReplies();
		Intent web = shadowOf(screen).getNextStartedActivity();
		assertEquals(Web.class.getName(), web.getComponent().getClassName());
		assertTrue(web.getStringExtra("url").endsWith("/files/recharge.html"));
		assertEquals(screen.getString(R.string.str_pay_SIM), web.getStringExtra("title"));
		// The screen finishes itself after starting the recharge page, so only teardown is left.
		assertTrue(screen.isFinishing());
		c.pause().stop().destroy();
	}
}
