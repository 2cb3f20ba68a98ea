package com.fw.gps.util;

import android.view.View;

/**
 * Holds one item's label and icon resource IDs and its click handler.
 */
public class ItemData {
    public View.OnClickListener clickListener;
    public int labelResId;
    public int iconResId;
}
