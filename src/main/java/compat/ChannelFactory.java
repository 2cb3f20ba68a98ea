/*
 * Returns a new NotificationChannel with the given id, user-visible name and importance, and sets
 * nothing else on it.
 */
package compat;

import android.app.NotificationChannel;

/**
 * Builds notification channels; only called on API 26 and later.
 */
public class ChannelFactory {

	public static NotificationChannel create(String id, String name, int importance) {
		return new NotificationChannel(id, name, importance);
	}
}
