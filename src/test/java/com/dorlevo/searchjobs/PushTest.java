/*
 * Simulates push messages. message builds a receive intent with the search fields. receive
 * broadcasts it, idles, runs the started services and returns the intent that tapping the posted
 * notification would start. Tests then act on that tap intent in one of three ways: they start
 * home with it, deliver it to a running home, or inspect its target. Per these tests, type "1"
 * opens alert results, "0" selects the alerts tab, and "2" opens the search.
 */
package com.dorlevo.searchjobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dorlevo.searchjobs.activities.notification.results.NotificationResultsActivity;
import com.dorlevo.searchjobs.activities.search.results.SearchResultsActivity;
import com.dorlevo.searchjobs.model.Notification;
import com.dorlevo.searchjobs.model.Search;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTestSupport {

	/**
	 * The extras are the notification type "nt", the message key "msg", title "3", and the alert's
	 * what, where, country and a date of ten days ago.
	 */
	static Intent message(String type, String msg) {
		return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("nt", type).putExtra("msg", msg)
				.putExtra("title", "3").putExtra("what", "nurse").putExtra("where", "Leeds").putExtra("cou", "uk")
				.putExtra("date", AlertsTest.TEN_DAYS_AGO);
	}

	/**
	 * Delivers the message as GCM does and returns the intent that tapping the notification posted
	 * for it starts, or null when none was posted.
	 */
	static Intent receive(Intent message) throws Exception {
		app().sendBroadcast(message);
		idle();
		runStartedServices();
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Only the notification posted under id 0 is read. A null means nothing was posted under
		// that id.
		android.app.Notification posted = shadowOf(manager).getNotification(0);
		if (posted == null) {
			return null;
		}
		// The content intent can hold a stack of several intents. The last one is the screen a tap
		// opens.
		Intent[] stack = shadowOf(posted.contentIntent).getSavedIntents();
		return stack[stack.length - 1];
	}

	@Test
	public void alertMessageOpensTheAlertsResults() throws Exception {
		// An alert for the same search is stored first, with an older date than the message
		// carries.
		AlertsTest.alerts().saveOrUpdateNotification(new Notification("nurse", "Leeds", "uk", "2000-01-01"));
		Intent tap = receive(message("1", "APNS_msg_alert_new_offers"));
		assertEquals("showNotificationResults", tap.getStringExtra(MainActivity.PARAM_COMMAND));

		MainActivity home = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
		// Home opens on navigation index 2, the third tab.
		assertEquals(2, home.getSupportActionBar().getSelectedNavigationIndex());
		NotificationResultsActivity results = startedActivity(home, NotificationResultsActivity.class);
		Notification shown = results.getIntent().getParcelableExtra(NotificationResultsActivity.PARAM_NOTIFICATION);
		// The alert results receive the date from the message, not the older stored date.
		assertEquals(AlertsTest.TEN_DAYS_AGO, shown.getDate());
	}

	@Test
	public void newOffersMessageSelectsTheAlertsTabOfTheRunningHome() throws Exception {
		Intent tap = receive(message("0", "APNS_msg_new_offers"));
		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(0, home.get().getSupportActionBar().getSelectedNavigationIndex());
		// newIntent delivers the tap to the already running activity, which moves from tab 0 to
		// tab 2 without being recreated.
		home.newIntent(tap);
		assertEquals(2, home.get().getSupportActionBar().getSelectedNavigationIndex());
	}

	@Test
	public void inactiveAlertMessageOpensItsSearch() throws Exception {
		Intent tap = receive(message("2", "APNS_msg_alert_inactive"));
		// An inactive-alert tap goes straight to SearchResultsActivity, carrying the message's
		// search.
		assertEquals(SearchResultsActivity.class.getName(), tap.getComponent().getClassName());
		Search search = tap.getParcelableExtra(SearchResultsActivity.PARAM_SEARCH);
		assertEquals("nurse", search.getWhat());
	}

	@Test
	public void messageWithoutItsKeysOrWithAnUnknownTextPostsNothing() throws Exception {
		// A blank country counts as a missing key. An empty message key posts nothing, and neither
		// does an unrecognised message key for any of the three types.
		assertNull(receive(message("1", "APNS_msg_alert_new_offers").putExtra("cou", " ")));
		assertNull(receive(message("0", "")));
		for (String type : new String[] {"0", "1", "2"}) {
			assertNull(receive(message(type, "APNS_msg_of_a_newer_server")));
		}
	}
}
