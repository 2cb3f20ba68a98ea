/*
 * Plain holder pairing a click handler with text and icon resource ids.
 */
package com.fw.gps.util;

import android.view.View;

public class ItemData {
    public View.OnClickListener onClickListener;
    public int textRes;
    public int iconRes;
}
