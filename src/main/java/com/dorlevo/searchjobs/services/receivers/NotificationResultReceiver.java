package com.dorlevo.searchjobs.services.receivers;

import android.os.Handler;

/**
 * Result receiver for NotificationService; works as SearchResultReceiver, whose Receiver it shares.
 */
public class NotificationResultReceiver extends SearchResultReceiver {

	public NotificationResultReceiver(Handler handler) {
		super(handler);
	}
}
