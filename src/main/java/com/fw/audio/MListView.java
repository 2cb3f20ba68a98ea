/*
 * Adds pull-to-refresh to a ListView without a header view by watching each gesture before the
 * list handles it. Every event is still passed on to the list, so scrolling and row clicks work as
 * usual.
 */
package com.fw.audio;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * List that asks for a refresh when it is pulled down at its top. onRefresh runs once per pull;
 * further pulls are ignored until the caller reports onRefreshComplete.
 */
public class MListView extends ListView {
	public interface OnRefreshListener {
		void onRefresh();
	}

	/**
	 * A distance in dp, converted to pixels on release: with density 2.0 the finger must travel
	 * more than 120 px downward.
	 */
	private static final int PULL_DP = 60;
	private OnRefreshListener refreshListener;
	private boolean refreshing;
	/**
	 * -1 means no pull is being tracked; any y of 0 or more marks where a pull started.
	 */
	private float startY = -1;

	public MListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		refreshListener = listener;
	}

	public void onRefreshComplete() {
		refreshing = false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Rows may take the touch themselves, so the pull is watched here rather than in onTouchEvent.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// A pull counts only when it starts with the first row fully in view.
			startY = atTop() ? ev.getY() : -1;
		} else if (ev.getAction() == MotionEvent.ACTION_UP) {
			if (startY >= 0 && !refreshing && refreshListener != null && atTop()
					&& ev.getY() - startY > PULL_DP * getResources().getDisplayMetrics().density) {
				refreshing = true;
				refreshListener.onRefresh();
			}
			// Reset after every release, so the next gesture is judged only from its own
			// ACTION_DOWN.
			startY = -1;
		}
		return super.dispatchTouchEvent(ev);
	}

	private boolean atTop() {
		// An empty list counts as being at the top.
		return getFirstVisiblePosition() == 0
				&& (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
	}
}
