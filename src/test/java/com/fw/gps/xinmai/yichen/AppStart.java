/*
 * Walks the app screen by screen. Each activity is built from the intent the previous one started,
 * given 1.5 s of looper time and all pending server replies, then dumped. The walk stops after ten
 * screens, or when a screen starts nothing and is not a TabActivity with a current tab.
 */
package com.fw.gps.xinmai.yichen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.fw.gps.util.StandInRule;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (README): Robolectric is the app's host. It starts the stand-in server, points
 * the app at it, launches the manifest's MAIN/LAUNCHER activity as Android does, runs the main
 * looper, and for each screen reached prints its name and visible texts and writes
 * target/screens/N-Name.png. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Rule
	public StandInRule standIn = new StandInRule();

	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
		// The first launcher match is taken; if there is none, get(0) throws and the run fails.
		Intent next = launch.setClassName(launch.getPackage(), found.get(0).activityInfo.name);
		for (int n = 1; next != null && n <= 10; n++) {
			Activity activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			// Moves the looper clock on by 1.5 s, so work posted with a delay of up to that long
			// runs too.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
			standIn.awaitReplies();
			show(n, activity.getClass().getSimpleName(), activity.getWindow().getDecorView());
			Dialog dialog = ShadowDialog.getLatestDialog();
			// A dialog that is still showing is dumped as a second file under the same screen
			// number.
			if (dialog != null && dialog.isShowing()) {
				show(n, activity.getClass().getSimpleName() + "-dialog", dialog.getWindow().getDecorView());
			}
			next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next == null && activity instanceof TabActivity) {
				// Robolectric's TabHost keeps the tabs without starting them: show the current one
				TabHost.TabSpec tab = shadowOf(((TabActivity) activity).getTabHost()).getCurrentTabSpec();
				next = tab == null ? null : shadowOf(tab).getContentAsIntent();
			}
		}
	}

	private static void show(int n, String name, View root) throws Exception {
		System.out.println("== " + name);
		printTexts(root);
		// A view not yet laid out reports 0, so 480x800 is used instead, since Bitmap.createBitmap
		// rejects a zero size.
		int width = root.getWidth() > 0 ? root.getWidth() : 480, height = root.getHeight() > 0 ? root.getHeight() : 800;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + n + "-" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// For PNG the quality value is ignored, because the output is lossless.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("   " + file);
	}

	private static void printTexts(View view) {
		// Skips INVISIBLE and GONE views together with their whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons and edit fields are TextViews too, so their texts are printed as well; empty
		// texts are left out.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("   " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
