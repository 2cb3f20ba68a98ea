/*
 * Checks the two ways into the Web activity: Main's Products tab and Reg's after-sales link. Each
 * test builds the next activity from the intent the previous screen started. shown() joins the
 * title text and the WebView's last loaded URL with one space, so a single string compare checks
 * both.
 */
package com.fw.gps.xinmai.yichen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fw.gps.util.StandInRule;
import com.fw.gps.xinmai.yichen.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WebTest {
	@Rule
	public StandInRule standIn = new StandInRule();

	private static String shown(Web page) {
		return ((TextView) page.findViewById(R.id.txtTitle)).getText() + " " + shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
	}

	// The Products tab shows the page GetAppVersion names, with no back button
	@Test
	public void productsTabShowsThePageTheServerNames() throws Exception {
		ActivityController<Main> main = Robolectric.buildActivity(Main.class, standIn.logIn(standIn.userName, standIn.userPass)).setup();
		shadowOf(Looper.getMainLooper()).idle();
		// The tab's content intent is read from Main's tab host by its tag. Main is torn down
		// before Webchanping is built from that intent, so only the page runs.
		Intent tab = shadowOf(shadowOf(main.get().getTabHost()).getSpecByTag("tab_chanping")).getContentAsIntent();
		main.pause().stop().destroy();
		Web page = Robolectric.buildActivity(Webchanping.class, tab).setup().get();
		assertEquals("Products https://products.example/", shown(page));
		assertEquals(View.GONE, page.findViewById(R.id.btnBack).getVisibility());
	}

	// Reg's after-sales link opens Web on that page under its title; Back closes it
	@Test
	public void afterSalesLinkOpensWebPage() throws Exception {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		standIn.awaitReplies();
		((CheckBox) login.findViewById(R.id.privacy_settings)).setChecked(true);
		login.findViewById(R.id.registered_text).performClick();
		// Reg, and then Web, are each built from the intent the previous activity started on the
		// click, as the system would start them.
		Reg reg = Robolectric.buildActivity(Reg.class, shadowOf(login).getNextStartedActivity()).setup().get();
		reg.findViewById(R.id.link2).performClick();
		Web page = Robolectric.buildActivity(Web.class, shadowOf(reg).getNextStartedActivity()).setup().get();
		assertEquals("After-sales service https://aftersales.example/", shown(page));
		page.findViewById(R.id.btnBack).performClick();
		assertTrue(page.isFinishing());
	}
}
