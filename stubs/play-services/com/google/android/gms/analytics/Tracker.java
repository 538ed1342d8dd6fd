/*
 * Stand-in for Google Analytics' Tracker (Google Play services is not served here): screen names
 * and hits go nowhere.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

	public void setScreenName(String screenName) {
	}

	public void send(Map<String, String> hit) {
	}
}
