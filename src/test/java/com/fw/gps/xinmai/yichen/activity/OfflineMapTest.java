/*
 * Checks the offline-map list screen against Baidu's MKOfflineMap. A tap on the first city starts
 * its download, which finishes within a second of looper time, and a second tap asks to delete it.
 * A separate MKOfflineMap instance reads the download record, so the assertions check the
 * library's state and not only the row text.
 */
package com.fw.gps.xinmai.yichen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ListView;

import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.fw.gps.xinmai.yichen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class OfflineMapTest {
	// The cities are Baidu's offline maps, the map of stored map type 2
	@Test
	public void cityIsDownloadedThenRemoved() {
		MKOfflineMap baidu = new MKOfflineMap();
		// The screen's first row is taken to be this first city of the offline list.
		int city = baidu.getOfflineCityList().get(0).cityID;
		OfflineMap screen = Robolectric.buildActivity(OfflineMap.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.list);
		assertTrue(list.getItemAtPosition(0).toString().endsWith(screen.getString(R.string.down_load)));

		list.performItemClick(null, 0, 0);
		// Right after the tap the row shows 0%. Idling the main looper for one simulated second
		// lets the download reach FINISHED.
		assertTrue(list.getItemAtPosition(0).toString().endsWith("0%"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(list.getItemAtPosition(0).toString().endsWith(screen.getString(R.string.offline_downloaded)));
		assertEquals(MKOLUpdateElement.FINISHED, baidu.getUpdateInfo(city).status);

		list.performItemClick(null, 0, 0);
		// Tapping a downloaded row asks before deleting. The positive button confirms, and
		// afterwards the library holds no record for the city.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(screen.getString(R.string.deleteSuccess), ShadowToast.getTextOfLatestToast());
		assertTrue(list.getItemAtPosition(0).toString().endsWith(screen.getString(R.string.down_load)));
		assertNull(baidu.getUpdateInfo(city));
	}
}
