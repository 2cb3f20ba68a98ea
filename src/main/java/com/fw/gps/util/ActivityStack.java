/*
 * A process-wide singleton list: activities add themselves, and finishAll ends them all at once.
 */
package com.fw.gps.util;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

/**
 * The activities that registered themselves, finished together when the app exits.
 */
public class ActivityStack {
	private static ActivityStack instance = new ActivityStack();
	private List<Activity> activities = new LinkedList<Activity>();

	public static ActivityStack getInstance() {
		return instance;
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	/**
	 * Skips activities that are already finishing and empties the list afterwards, so a second
	 * call does nothing.
	 */
	public void finishAll() {
		for (Activity activity : activities) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		activities.clear();
	}
}
