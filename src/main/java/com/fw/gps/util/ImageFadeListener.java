package com.fw.gps.util;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ImageFadeListener extends b0.k_2 {

	/**
	 * Static and shared by all instances, so a URI fades in only once per process; entries are
	 * never removed.
	 */
	static final List loadedUrls = Collections.synchronizedList(new LinkedList());

    // Animates an image only the first time its URI is displayed
    @Override
    public void c(String imageUri, View view, Bitmap loadedImage) {
        if (loadedImage != null) {
            ImageView imageView = (ImageView) view;
            boolean firstDisplay = !loadedUrls.contains(imageUri);
            if (firstDisplay) {
            	d0.b_2.b(imageView, 500);
                loadedUrls.add(imageUri);
            }
        }
    }

}
