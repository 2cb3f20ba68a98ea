/*
 * Checks DeviceInfo, which loads, shows, copies and saves a device's details, and PhotoUpload,
 * which picks, crops, uploads and reloads two photos, against StandInRule's state. open stores the
 * selected device and builds DeviceInfo, and openPhotos reaches PhotoUpload through DeviceInfo's
 * call_device button. pickPhoto acts as the gallery or camera and then the crop app: it writes
 * JPEG files where the screen's intents point and hands the results back through ShadowActivity.
 * Uploads run off the main thread, so awaitToast idles the main looper until the expected toast
 * appears.
 */
package com.fw.gps.xinmai.yichen.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fw.gps.util.SettingsStore;
import com.fw.gps.util.StandInRule;
import com.fw.gps.xinmai.yichen.R;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
	@Rule
	public StandInRule standIn = new StandInRule();

	/** Logs in, makes the device current and opens its details as Setting does. */
	private DeviceInfo open(int deviceId) throws Exception {
		standIn.logIn(standIn.userName, standIn.userPass);
		SettingsStore.getInstance(RuntimeEnvironment.getApplication()).setSelectedDevice(deviceId);
		DeviceInfo info = Robolectric.buildActivity(DeviceInfo.class).setup().get();
		standIn.awaitReplies();
		return info;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String toast() {
		// String.valueOf turns a missing toast into "null", so a comparison fails instead of
		// throwing.
		return String.valueOf(ShadowToast.getTextOfLatestToast());
	}

	private static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private JsonObject device(String id) {
		return standIn.state().device(id);
	}

	// Details load (GetDeviceDetail); the flags are locked outside edit mode; the ICCID row copies; edits save (UpdateDevice3).
	@Test
	public void detailsShowCopyAndSaveEdits() throws Exception {
		DeviceInfo info = open(101);
		// Five shown fields are joined with spaces so that one assert checks them all.
		assertEquals("Car 860000000000101 2099-12-31 Sedan 89860000000000000101", text(info, R.id.device_name_show) + " "
				+ text(info, R.id.device_SN_show) + " " + text(info, R.id.device_valid_show) + " " + text(info, R.id.car_number_show)
				+ " " + text(info, R.id.imei_show));
		CheckBox lbs = info.findViewById(R.id.lbs_gl), wifi = info.findViewById(R.id.wifi_gl);
		// Outside edit mode the tap only shows lbs_wifi_disable; afterwards lbs reads checked and
		// wifi unchecked.
		lbs.performClick();
		assertEquals(str(R.string.lbs_wifi_disable), toast());
		assertEquals("true false", lbs.isChecked() + " " + wifi.isChecked());
		// Tapping the row copies the value shown in imei_show to the clipboard.
		info.findViewById(R.id.snRow).performClick();
		assertEquals(str(R.string.sn_copyed), toast());
		assertEquals("89860000000000000101",
				((ClipboardManager) info.getSystemService(Activity.CLIPBOARD_SERVICE)).getText().toString());
		// The first editInfo tap enters edit mode and the second one saves.
		info.findViewById(R.id.editInfo).performClick();
		((EditText) info.findViewById(R.id.device_mane_edit)).setText(" Bus ");
		wifi.performClick();
		info.findViewById(R.id.editInfo).performClick();
		standIn.awaitReplies();
		assertEquals(str(R.string.update_device_success), toast());
		// The name typed with surrounding spaces is saved and shown trimmed.
		assertEquals("Bus", text(info, R.id.device_name_show));
		assertEquals(View.GONE, info.findViewById(R.id.device_mane_edit).getVisibility());
		// After the save, the state holds the trimmed name, both flags set to "1" (wifi ticked
		// while editing) and the car number B-101.
		assertEquals("Bus 1 1 B-101", device("101").get("name").getAsString() + " " + device("101").get("glLbs").getAsString()
				+ " " + device("101").get("glWifi").getAsString() + " " + device("101").get("carNum").getAsString());
	}

	// An expired device refuses the update (2003); an unknown one loads nothing and fails to save.
	@Test
	public void expiredOrUnknownDeviceIsNotSaved() throws Exception {
		DeviceInfo info = open(102);
		info.findViewById(R.id.editInfo).performClick();
		info.findViewById(R.id.editInfo).performClick();
		standIn.awaitReplies();
		assertEquals(str(R.string.account_expref_warn), toast());
		// A refused save leaves the screen in edit mode.
		assertEquals(View.VISIBLE, info.findViewById(R.id.device_mane_edit).getVisibility());
		// No device 999 exists in the state, so the detail load fails and so does the save that
		// follows.
		SettingsStore.getInstance(info).setSelectedDevice(999);
		info = Robolectric.buildActivity(DeviceInfo.class).setup().get();
		standIn.awaitReplies();
		assertEquals(str(R.string.error_get_device_detail), toast());
		info.findViewById(R.id.editInfo).performClick();
		info.findViewById(R.id.editInfo).performClick();
		standIn.awaitReplies();
		assertEquals(str(R.string.update_device_fail), toast());
	}

	private PhotoUpload openPhotos() throws Exception {
		DeviceInfo info = open(101);
		// The call_device button is what starts PhotoUpload.
		info.findViewById(R.id.call_device).performClick();
		Intent next = shadowOf(info).getNextStartedActivity();
		PhotoUpload photos = Robolectric.buildActivity(PhotoUpload.class, next).setup().get();
		standIn.awaitReplies();
		return photos;
	}

	private static void writeJpeg(File file, int w, int h) throws Exception {
		// Creates the folders for the path the screen chose before writing.
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/** Taps a slot and answers the choice as the gallery (or camera) and then the crop app would. */
	private static File pickPhoto(PhotoUpload photos, int slot, boolean camera, boolean readable) throws Exception {
		photos.findViewById(slot).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((ViewGroup) shadowOf(dialog).getView()).getChildAt(camera ? 1 : 0).performClick();
		ShadowActivity shadow = shadowOf(photos);
		Intent asked = shadow.getNextStartedActivityForResult().intent;
		if (camera) {
			// Like a camera, the photo is written to the EXTRA_OUTPUT file and the result carries
			// no data.
			writeJpeg(new File(((Uri) asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 640, 480);
			shadow.receiveResult(asked, Activity.RESULT_OK, null);
		} else {
			File picture = new File(photos.getFilesDir(), "gallery.jpg");
			writeJpeg(picture, 640, 480);
			// Like a gallery, the result carries the picture's Uri.
			shadow.receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		}
		// Either answer makes the screen ask the crop app next.
		Intent crop = shadow.getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		File cropped = new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		if (readable) {
			writeJpeg(cropped, 800, 600);
		} else {
			// Three bytes that no image decoder can read.
			Files.write(cropped.toPath(), new byte[] {1, 2, 3});
		}
		// The crop result carries no data, so the screen has to read the cropped file from its
		// output path.
		shadow.receiveResult(crop, Activity.RESULT_OK, new Intent());
		return cropped;
	}

	/** Idles the main looper while the upload thread works, until the toast shows (10 s at most). */
	private static void awaitToast(int id) throws Exception {
		// Up to 1000 rounds of 10 ms gives the upload thread at most 10 s.
		for (int i = 0; i < 1000 && !str(id).equals(toast()); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(str(id), toast());
	}

	// Pick one photo from the gallery and take one, each cropped; upload them twice; the stand-in serves them back.
	@Test
	public void photosUploadAndShowAgain() throws Exception {
		PhotoUpload photos = openPhotos();
		File first = pickPhoto(photos, R.id.photo1, false, true), second = pickPhoto(photos, R.id.photo2, true, true);
		// The 800×600 crop is shown as a drawable 400 px wide.
		assertEquals(400, ((ImageView) photos.findViewById(R.id.photo1)).getDrawable().getIntrinsicWidth());
		for (int round = 0; round < 2; round++) {
			// Clearing the stored files and toasts each round makes the second round upload again
			// and keeps it from passing on the first round's toast.
			standIn.state().files.clear();
			ShadowToast.reset();
			photos.findViewById(R.id.uploadButton).performClick();
			awaitToast(R.string.upadload_done);
			// The file stored as install-101-1.jpg must match the cropped file byte for byte.
			assertArrayEquals(Files.readAllBytes(first.toPath()), standIn.state().files.get("install-101-1.jpg"));
			assertArrayEquals(Files.readAllBytes(second.toPath()), standIn.state().files.get("install-101-2.jpg"));
		}
		// Built without an intent, this screen loads the stored photos back.
		PhotoUpload again = Robolectric.buildActivity(PhotoUpload.class).setup().get();
		standIn.awaitReplies();
		ImageView shown = again.findViewById(R.id.photo2);
		for (int i = 0; i < 1000 && shown.getDrawable() == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The loaded photo keeps the 4:3 shape of the 800×600 crop.
		assertEquals(shown.getDrawable().getIntrinsicWidth() * 3, shown.getDrawable().getIntrinsicHeight() * 4);
	}

	// Uploading with no photo asks for one; a photo the upload page refuses (unknown SN) three times reports failure.
	@Test
	public void uploadNeedsPhotoAndReportsFailure() throws Exception {
		PhotoUpload photos = openPhotos();
		photos.findViewById(R.id.uploadButton).performClick();
		assertEquals(str(R.string.please_pick_photo), toast());
		pickPhoto(photos, R.id.photo1, false, true);
		// With a different SN, the upload page refuses the photo every time.
		device("101").addProperty("sn", "860000000000999");
		photos.findViewById(R.id.uploadButton).performClick();
		awaitToast(R.string.upian_fialed);
		// After the failure the upload button is enabled again.
		assertEquals(true, photos.findViewById(R.id.uploadButton).isEnabled());
	}

	// With the SN never loaded (no network at opening) an upload fails at once; a crop that cannot be read is not taken.
	@Test
	public void uploadWithoutSnFailsAndUnreadableCropIsSkipped() throws Exception {
		DeviceInfo info = open(101);
		// The tap comes before the URL change, so DeviceInfo loads normally and the started intent
		// exists.
		info.findViewById(R.id.call_device).performClick();
		// From here on requests fail to connect, so PhotoUpload never loads the SN.
		SettingsStore.getInstance(info).setServerUrl("http://127.0.0.1:1");
		PhotoUpload photos = Robolectric.buildActivity(PhotoUpload.class, shadowOf(info).getNextStartedActivity()).setup().get();
		standIn.awaitReplies();
		pickPhoto(photos, R.id.photo1, true, true);
		photos.findViewById(R.id.uploadButton).performClick();
		awaitToast(R.string.upian_fialed);
		// From here on, bytes that are not an image fail to decode.
		ShadowBitmapFactory.setAllowInvalidImageData(false); // decoding fails as on a device
		pickPhoto(photos, R.id.photo2, false, false);
		// The unreadable crop leaves the slot without a drawable.
		assertEquals(null, ((ImageView) photos.findViewById(R.id.photo2)).getDrawable());
	}
}
