/*
 * Holds the app's shared constants: analytics screen names, URL scheme prefixes, networking and
 * storage settings, server host strings and messaging preference keys. All of them are static
 * final, and the refine and favourites screens import their screen names statically.
 */
package com.dorlevo.searchjobs.constants;

public class Constants {

	/**
	 * Screen names for GA
	 */
	public static final String HOME_SCREEN = "Home Screen";
	/**
	 * A screen name is passed to the tracker's setScreenName in that screen's onResume, followed
	 * by a screen-view hit, as the refine and favourites screens do.
	 */
	public static final String SEARCH_RESULTS = "Results Screen";
	public static final String REFINE_RESULTS_SCREEN = "Refine Screen";
	public static final String OFFER_SCREEN = "Offer Screen";
	public static final String APPLY_SCREEN = "Apply Screen";
	public static final String SETTINGS_SCREEN = "Settings screen";
	public static final String LAST_SEARCHES_SCREEN = "History Screen";
	public static final String FAVOURITES_SCREEN = "Favourites Screen";
	public static final String NOTIFICATIONS_SCREEN = "Alerts Screen";
	public static final String NOTIFICATION_RESULTS_SCREEN = "Alert Results Screen";
	
	// HTTP PROTOCOLS
	public static final String HTTP = "http://";
	public static final String HTTPS = "https://";
	/**
	 * These prefixes carry the http or https scheme as a path segment after the package name,
	 * rather than as the URI scheme.
	 */
	public static final String ANDROID_APP_HTTP = "android-app://com.dorlevo.searchjobs/http/";
	public static final String ANDROID_APP_HTTPS = "android-app://com.dorlevo.searchjobs/https/";
	
	// NETWORKING
	public static final int CONNECTION_TIMEOUT = 30000;
	
	// Max number of visited offers
	public static final int MAX_VISITED_OFFERS = 100;
	
	// Preferences
	public static final String SHARED_PREFERENCES_NAME = "SearchJobs";
	
	// Servers
	public static final String JIJ_SERVER = "www.jobboard";
	/**
	 * The index server reuses the same host string. The notification server prepends HTTP and
	 * appends a suffix, so it is the only one of the three that includes a scheme.
	 */
	public static final String JIJ_INDEX_SERVER = JIJ_SERVER;
	public static final String JIJ_NOTIFICATION_SERVER = HTTP + JIJ_SERVER + ".example";
	
	// Google cloud messaging
	public static final String PROPERTY_REG_ID = "registration_id";
	/**
	 * Keys for the stored messaging registration state.
	 */
	public static final String PROPERTY_CONFIGURED = "configured";
	public static final int APP_VERSION = 5;
	
}
