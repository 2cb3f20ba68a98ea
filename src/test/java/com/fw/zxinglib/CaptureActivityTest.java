/*
 * Checks that CaptureActivity decodes a QR code from the camera frames queued in CameraStandIn and
 * returns its text, after first getting a frame with no code in it.
 */
package com.fw.zxinglib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {
    @Test
    public void scanReturnsTheTextOfTheQrCodeAfterAFrameWithoutOne() throws Exception {
        int size = 240;
        BitMatrix matrix = new QRCodeWriter().encode("860001234567", BarcodeFormat.QR_CODE, size, size);
        // Each frame has the size of a YUV 4:2:0 image: 240 * 240 luminance bytes plus half as
        // many chroma bytes, left zero, 86400 in all. Only the luminance plane is drawn, white 255
        // or black 0 for each QR module pixel.
        byte[] blank = new byte[size * size * 3 / 2];
        byte[] frame = new byte[size * size * 3 / 2];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                blank[y * size + x] = (byte) 255;
                frame[y * size + x] = (byte) (matrix.get(x, y) ? 0 : 255);
            }
        }
        CameraStandIn.addFrame(blank, size, size);
        CameraStandIn.addFrame(frame, size, size);

        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class).setup().get();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("860001234567", shadowOf(activity).getResultIntent().getStringExtra("result"));
    }
}
