/* Stand-in for the Amap SDK's marker images. */
package com.amap.api.maps.model;

import android.graphics.Bitmap;
import android.view.View;

public class BitmapDescriptorFactory {
    /**
     * Keeps the view undrawn; the SDK renders it.
     */
    public static BitmapDescriptor fromView(View view) {
        return new BitmapDescriptor(view);
    }

    public static BitmapDescriptor fromResource(int resId) {
        return new BitmapDescriptor(resId);
    }

    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return new BitmapDescriptor(bitmap);
    }
}
