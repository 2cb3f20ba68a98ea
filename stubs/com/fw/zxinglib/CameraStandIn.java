/*
 * Stand-in for the camera device, where there is none (as under Robolectric): it hands
 * CaptureActivity the preview frames it was given, in the camera's NV21 preview format.
 */
package com.fw.zxinglib;

import java.util.ArrayList;
import java.util.List;

public class CameraStandIn {
	private static final List<Object[]> frames = new ArrayList<Object[]>();

	/** Queues one frame: width x height luminance bytes first, as a camera's preview frame. */
	public static synchronized void addFrame(byte[] nv21, int width, int height) {
		frames.add(new Object[] { nv21, width, height });
	}

	/** Hands the queued frames to the scanner, each once. */
	static synchronized void deliverFrames(CaptureActivity activity) {
		for (Object[] frame : frames) {
			activity.decodeFrame((byte[]) frame[0], (Integer) frame[1], (Integer) frame[2]);
		}
		frames.clear();
	}
}
