/*
 * Base for activities: each registers itself with ActivityStack on creation, and a touch that goes
 * down outside the focused EditText hides the soft keyboard before the touch is dispatched as
 * usual.
 */
package com.fw.gps.xinmai.yichen.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.fw.gps.util.ActivityStack;

public class BaseActivity extends Activity {

	// 得到是不是要隐藏键盘：触点在获得焦点的输入框之外时返回 true
	public boolean isTouchOutsideEditText(View view, MotionEvent motionEvent) {
		if (view != null
				&& (view instanceof EditText)) {

			int location[] = new int[] { 0, 0 };
			view.getLocationInWindow(location);
			int left = location[0];
			int top = location[1];
			int bottom = top + view.getHeight();
			int right = left + view.getWidth();

			// The comparisons are strict, so a touch exactly on an edge counts as outside.
			if ((motionEvent.getX() > left && motionEvent.getX() < right)
					&& (motionEvent.getY() > top && motionEvent.getY() < bottom)) {
				return false;
			} else {
				return true;
			}
		}

		// A null or non-EditText focus returns false, leaving the keyboard alone.
		return false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View currentFocus = getCurrentFocus();
			if (isTouchOutsideEditText(currentFocus, ev)) {
				InputMethodManager im = (InputMethodManager) this
						.getSystemService(INPUT_METHOD_SERVICE);
				if (im != null) {
					im.hideSoftInputFromWindow(
							currentFocus.getWindowToken(), 0);
				}
			}
			return super.dispatchTouchEvent(ev);
		}
		// Events other than down go to the window first and fall back to onTouchEvent when nothing
		// consumes them.
		if (getWindow().superDispatchTouchEvent(ev)) {
			return true;
		}

		return onTouchEvent(ev);

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ActivityStack.getInstance().addActivity(this);
	}

}
