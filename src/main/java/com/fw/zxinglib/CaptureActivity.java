/*
 * The camera opens only when the preview surface exists and the CAMERA permission is held. So
 * openCamera is tried from surfaceCreated and again after the permission answer, and whichever
 * comes last succeeds. Preview frames then pass through onPreviewFrame to decodeFrame, which ends
 * the activity on the first frame that decodes. surfaceDestroyed gives the camera back, and a
 * later surface opens it again.
 */
package com.fw.zxinglib;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Process;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

/**
 * QR and bar-code scanner. It decodes the camera's preview frames and finishes with RESULT_OK and
 * the decoded text under "result". Where the device has no camera, CameraStandIn hands it the frames.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	/**
	 * Set by openCamera and cleared in surfaceDestroyed; while it is set, openCamera does nothing.
	 */
	private Camera camera;
	private SurfaceHolder holder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SurfaceView preview = new SurfaceView(this);
		preview.getHolder().addCallback(this);
		setContentView(preview);
		// Below Android 6 the permission is granted at install, so this asks only where it may.
		if (checkPermission(Manifest.permission.CAMERA, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { Manifest.permission.CAMERA }, 0);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (Camera.getNumberOfCameras() == 0) {
			CameraStandIn.deliverFrames(this);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The grant results are not read: openCamera checks the permission itself, so a refusal
		// leaves the camera closed.
		openCamera();
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		holder = surfaceHolder;
		openCamera();
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		holder = null;
		if (camera != null) {
			// The callback is removed before the preview stops and the camera is released, so no
			// further frame reaches this activity.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	private void openCamera() {
		if (camera != null || holder == null || Camera.getNumberOfCameras() == 0
				|| checkPermission(Manifest.permission.CAMERA, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		try {
			// Camera 0 is the device's first camera; the guard above has already made sure at
			// least one exists.
			camera = Camera.open(0);
			camera.setPreviewDisplay(holder);
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera previewCamera) {
		Camera.Size size = previewCamera.getParameters().getPreviewSize();
		decodeFrame(data, size.width, size.height);
	}

	/**
	 * Decodes one preview frame (NV21: the luminance plane first). A frame without a readable code
	 * is dropped and the scan goes on with the next one.
	 */
	void decodeFrame(byte[] data, int width, int height) {
		// Frames already queued can still arrive after the first successful decode, and they must
		// not set a second result or finish again.
		if (isFinishing()) {
			return;
		}
		try {
			// The crop is the whole frame, and only the first width*height bytes, the luminance
			// plane, are read; false means no horizontal flip.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
			String text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
			setResult(RESULT_OK, new Intent().putExtra("result", text));
			finish();
		} catch (ReaderException e) {
			// no code in this frame
		}
	}
}
