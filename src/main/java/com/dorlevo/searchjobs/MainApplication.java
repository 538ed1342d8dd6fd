package com.dorlevo.searchjobs;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;
import com.dorlevo.searchjobs.model.Notification;
import com.dorlevo.searchjobs.persistence.helper.DatabaseManager;
import com.dorlevo.searchjobs.persistence.helper.SearchJobsDbHelper;

import java.util.HashSet;

/**
 * Opens the database once for DatabaseManager, gives the one analytics tracker and remembers the
 * alerts already offered to the user in this process.
 */
public class MainApplication extends Application {

	private Tracker tracker;

	/**
	 * Keys of the alerts offered automatically: what, where, country and date.
	 */
	private final HashSet<String> requestedNotifications = new HashSet<String>();

	@Override
	public void onCreate() {
		super.onCreate();
		DatabaseManager.initializeInstance(new SearchJobsDbHelper(this));
	}

	public synchronized Tracker getTracker() {
		if (tracker == null) {
			tracker = new Tracker();
		}
		return tracker;
	}

	public boolean notificationWasRequested(Notification notification) {
		return requestedNotifications.contains(requestKey(notification));
	}

	public void addRequestedNotification(Notification notification) {
		requestedNotifications.add(requestKey(notification));
	}

	private static String requestKey(Notification notification) {
		return notification.getNotificationKey() + "|" + notification.getDate();
	}
}
