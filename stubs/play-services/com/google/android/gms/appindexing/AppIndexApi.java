/*
 * Stand-in for Google Play services' app indexing API (not served here).
 */
package com.google.android.gms.appindexing;

import android.app.Activity;
import android.net.Uri;
import android.view.View;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.List;

public interface AppIndexApi {

	/**
	 * Returns nothing in this stub, unlike Google Play services, where view and viewEnd return a
	 * PendingResult of Status.
	 */
	void view(GoogleApiClient client, Activity activity, Uri appUri, String title, Uri webUrl, List<AppIndexingLink> outLinks);

	void viewEnd(GoogleApiClient client, Activity activity, Uri appUri);

	class AppIndexingLink {
		public AppIndexingLink(Uri appIndexingUrl, Uri webUrl, View view) {
		}
	}
}
