/*
 * Stand-in for Google Play services' AppIndex (not served here): the views it is told of go
 * nowhere.
 */
package com.google.android.gms.appindexing;

import android.app.Activity;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.List;

public final class AppIndex {

	public static final Object APP_INDEX_API = new Object();

	public static final AppIndexApi AppIndexApi = new AppIndexApi() {
		public void view(GoogleApiClient client, Activity activity, Uri appUri, String title, Uri webUrl,
				List<AppIndexApi.AppIndexingLink> outLinks) {
		}

		public void viewEnd(GoogleApiClient client, Activity activity, Uri appUri) {
		}
	};
}
