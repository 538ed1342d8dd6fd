package com.dorlevo.searchjobs.services.receivers;

import android.os.Handler;

/**
 * Result receiver for OfferService; works as SearchResultReceiver, whose Receiver it shares.
 */
public class OfferResultReceiver extends SearchResultReceiver {

	public OfferResultReceiver(Handler handler) {
		super(handler);
	}
}
