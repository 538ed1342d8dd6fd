/*
 * Drives the Alerts tab against the local JobBoardServer. Alerts are saved first, then the home
 * screen opens on the tab, and the services the screens start are run by hand before results are
 * checked. The tests cover the list grouped by country with its counts, opening one alert's
 * results and storing its new action date both locally and on the server, asking again for a page
 * that failed, and deleting alerts synchronised to the server.
 */
package com.dorlevo.searchjobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.AbsListView;
import android.widget.ListView;

import com.dorlevo.searchjobs.activities.notification.results.NotificationResultsActivity;
import com.dorlevo.searchjobs.model.Notification;
import com.dorlevo.searchjobs.persistence.dao.NotificationsDAO;
import com.dorlevo.searchjobs.persistence.helper.DatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;

import jobboard.JobBoardServer;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest extends AppTestSupport {

	/**
	 * Worked out once when the class loads, in the yyyy-MM-dd form LocalDate.toString gives.
	 */
	static final String TEN_DAYS_AGO = LocalDate.now().minusDays(10).toString();

	static NotificationsDAO alerts() {
		return new NotificationsDAO(DatabaseManager.getInstance().getmDatabase(), app());
	}

	/**
	 * Both alerts are saved before the home screen is made, so the tab's first load lists them.
	 * Index 2 is the third tab added, Alerts. idle runs the pending tab transaction, and
	 * runStartedServices runs the services the tab started, which the counts depend on.
	 */
	static MainActivity alertsTab() throws Exception {
		alerts().saveOrUpdateNotification(new Notification("nurse", "Leeds", "uk", TEN_DAYS_AGO));
		alerts().saveOrUpdateNotification(new Notification("krankenpfleger", "", "de", TEN_DAYS_AGO));
		MainActivity home = MainActivityTest.home();
		home.getSupportActionBar().setSelectedNavigationItem(2);
		idle();
		runStartedServices();
		return home;
	}

	@Test
	public void alertsAreListedUnderCountriesWithTheirNewOfferCounts() throws Exception {
		ListView list = (ListView) alertsTab().findViewById(R.id.notificationsList);
		// A header row for each country comes before its alert. The German row shows what alone
		// because its where is "", while the British one joins both with " - ".
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("Germany", row(list, 0));
		assertEquals("krankenpfleger / 1 new offers", row(list, 1));
		assertEquals("United Kingdom", row(list, 2));
		assertEquals("nurse - Leeds / 3 new offers", row(list, 3));
	}

	@Test
	public void alertResultsListTheNewOffersAndStoreTheDate() throws Exception {
		MainActivity home = alertsTab();
		// Row 3 is the nurse alert. Clicking it starts NotificationResultsActivity, whose own
		// service is run next.
		shadowOf((ListView) home.findViewById(R.id.notificationsList)).performItemClick(3);
		NotificationResultsActivity results = startedActivity(home, NotificationResultsActivity.class);
		runStartedServices();
		assertEquals(3, ((ListView) results.findViewById(R.id.notResultsOfferLV)).getAdapter().getCount());
		assertEquals("3 offers: nurse Leeds", text(results, R.id.notResultsSearchTitleTV));
		String today = LocalDate.now().toString();
		assertEquals(today, alerts().getNotificationByWhatAndWhereAndCountry("nurse", "Leeds", "uk").getActionDate());
		// token is the random registration id stored before each test, so only this test's alerts
		// are read from the server.
		assertEquals(today, JobBoardServer.alertsOf(token).get(0).getString("date"));
	}

	@Test
	public void aPageThatFailedIsAskedAgainOnTheNextScroll() throws Exception {
		// Built directly with an alert dated 2000-01-01, so the first page comes back full, 20
		// rows.
		Intent intent = new Intent(app(), NotificationResultsActivity.class)
				.putExtra(NotificationResultsActivity.PARAM_NOTIFICATION, new Notification("nurse", "", "uk", "2000-01-01"));
		NotificationResultsActivity results = Robolectric.buildActivity(NotificationResultsActivity.class, intent).setup().get();
		runStartedServices();
		ListView list = (ListView) results.findViewById(R.id.notResultsOfferLV);
		assertEquals(20, list.getAdapter().getCount());
		AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();

		// With the server stopped the next page request fails. The finally starts it again even if
		// the assertion fails, so later tests still reach it.
		JobBoardServer.stop();
		try {
			// First visible 15 plus 5 visible reaches the total of 20, the end of the list, so the
			// next page is asked for.
			scroll.onScroll(list, 15, 5, 20);
			runStartedServices();
			assertEquals(app().getString(R.string.global_internet_connection_error), text(results, R.id.notResultsNoResultsTV));
		} finally {
			JobBoardServer.start();
		}
		// The same scroll after the restart adds 20 rows, 40 in all, so the failed page was not
		// treated as loaded.
		scroll.onScroll(list, 15, 5, 20);
		runStartedServices();
		assertEquals(40, list.getAdapter().getCount());
	}

	@Test
	public void deletingAlertsSynchronisesTheRest() throws Exception {
		MainActivity home = alertsTab();
		ListView list = (ListView) home.findViewById(R.id.notificationsList);
		// Row 1 is the German alert. Deleting it also removes its country header, leaving 2 rows,
		// and the server keeps only the nurse alert.
		TabsTest.longPress(list, 1);
		runStartedServices();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(1, JobBoardServer.alertsOf(token).size());
		assertEquals("nurse", JobBoardServer.alertsOf(token).get(0).getString("what"));

		// Removing all waits for the confirm dialog; afterwards the list, the table and the server
		// are all empty.
		shadowOf(home).clickMenuItem(R.id.action_alerts_remove_all);
		confirmLatestDialog();
		runStartedServices();
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, alerts().getAllNotifications().size());
		assertEquals(0, JobBoardServer.alertsOf(token).size());
	}
}
