/*
 * An EditText that works as a combo box: a ListPopupWindow anchored to the field lists the
 * adapter's rows.
 */
package com.fw.gps.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;

/**
 * Text field with a drop-down list (Login's saved accounts): a tap on the field opens the rows of
 * the adapter given to setAdapter; the rows fill the field and close the list with dismissDropDown.
 */
public class DropEditText extends EditText {
	private ListPopupWindow dropDown;
	private ListAdapter adapter;

	public DropEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		dropDown = new ListPopupWindow(context);
		// Anchored to the field, so the list opens just below it.
		dropDown.setAnchorView(this);
	}

	public void setAdapter(ListAdapter adapter) {
		// Also kept here, so onTouchEvent can check the row count before opening the list.
		this.adapter = adapter;
		dropDown.setAdapter(adapter);
	}

	public void dismissDropDown() {
		dropDown.dismiss();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// An empty list opens nothing.
		if (event.getAction() == MotionEvent.ACTION_UP && adapter != null && adapter.getCount() > 0
				&& !dropDown.isShowing()) {
			// Opens only on finger release, and not again while already open; the touch still
			// reaches EditText, so the cursor and keyboard behave normally.
			dropDown.show();
		}
		return super.onTouchEvent(event);
	}
}
