/*
 * Plays a 500 ms fade-in on an image view when Universal Image Loader finishes loading a bitmap,
 * but only for a URI that has not been faded before.
 */
package com.fw.gps.util;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ImageFadeListener extends SimpleImageLoadingListener {

	/**
	 * Static, so every listener instance shares it. A URI faded through one listener is not faded
	 * again through another, and the shown code never removes entries.
	 */
	static final List loadedUrls = Collections.synchronizedList(new LinkedList());

    // Animates an image only the first time its URI is displayed
    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        if (loadedImage != null) {
            if (!loadedUrls.contains(imageUri)) {
            	FadeInBitmapDisplayer.animate(view, 500);
                loadedUrls.add(imageUri);
            }
        }
    }

}
