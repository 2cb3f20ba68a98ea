/* Stand-in for the Baidu map SDK's marker images. */
package com.baidu.mapapi.map;

import android.graphics.Bitmap;

public class BitmapDescriptorFactory {
    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return new BitmapDescriptor(bitmap);
    }

    public static BitmapDescriptor fromResource(int resId) {
        return new BitmapDescriptor(resId);
    }

    /**
     * Loads nothing; the SDK reads this asset.
     */
    public static BitmapDescriptor fromAsset(String name) {
        return new BitmapDescriptor(name);
    }
}
