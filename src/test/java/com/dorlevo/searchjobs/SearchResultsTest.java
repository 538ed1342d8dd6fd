/*
 * Covers SearchResultsActivity against JobBoardServer: listing, the empty and error messages,
 * paging, did-you-mean rows, refining and alerts. resultsScreen starts the screen with a Search
 * extra and runs the started services, so the results are loaded when it returns. It also keeps
 * the controller so callers can drive the lifecycle. The expected counts come from the server's
 * data: 20 rows per page, 11 nurses in Leeds, 12 in London.
 */
package com.dorlevo.searchjobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View.MeasureSpec;
import android.widget.AbsListView;
import android.widget.ListView;

import com.dorlevo.searchjobs.activities.search.results.SearchResultsActivity;
import com.dorlevo.searchjobs.activities.search.results.refine.SearchRefineActivity;
import com.dorlevo.searchjobs.model.Search;
import com.dorlevo.searchjobs.persistence.dao.NotificationsDAO;
import com.dorlevo.searchjobs.persistence.helper.DatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import jobboard.JobBoardServer;

@RunWith(RobolectricTestRunner.class)
public class SearchResultsTest extends AppTestSupport {

	static ActivityController<SearchResultsActivity> resultsScreen(Search search) throws Exception {
		Intent intent = new Intent(app(), SearchResultsActivity.class).putExtra(SearchResultsActivity.PARAM_SEARCH, search);
		ActivityController<SearchResultsActivity> screen = Robolectric.buildActivity(SearchResultsActivity.class, intent).setup();
		runStartedServices();
		return screen;
	}

	static SearchResultsActivity results(Search search) throws Exception {
		return resultsScreen(search).get();
	}

	static ListView offerList(Activity activity) {
		return (ListView) activity.findViewById(R.id.offerList);
	}

	@Test
	public void listsTheOffersFound() throws Exception {
		SearchResultsActivity activity = results(new Search("developer", "", "uk"));
		ListView list = offerList(activity);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Java Developer / Brightsoft - London", row(list, 0));
		// The title combines the offer count with the what text.
		assertEquals("2 offers: developer", text(activity, R.id.searchTitleTV));
	}

	@Test
	public void noOffersShowsItsMessage() throws Exception {
		SearchResultsActivity activity = results(new Search("astronaut", "", "uk"));
		assertEquals(app().getString(R.string.search_results_no_results_message), text(activity, R.id.searchNoResults));
	}

	@Test
	public void errorStatusAndDeadConnectionShowTheirMessages() throws Exception {
		Search unknownPage = new Search("", "", "uk");
		unknownPage.setReverseUri("/nowhere");
		// The reverse URI "/nowhere" must show the generic error, not the no-results message.
		assertEquals(app().getString(R.string.global_error), text(results(unknownPage), R.id.searchNoResults));

		// With the server stopped, no connection can be made. The finally block restarts it even
		// if the assert fails, so later tests still find it running.
		JobBoardServer.stop();
		try {
			SearchResultsActivity activity = results(new Search("nurse", "", "uk"));
			assertEquals(app().getString(R.string.global_internet_connection_error), text(activity, R.id.searchNoResults));
		} finally {
			JobBoardServer.start();
		}
	}

	@Test
	public void scrollingToTheEndLoadsTheNextPage() throws Exception {
		SearchResultsActivity activity = results(new Search("nurse", "", "uk"));
		ListView list = offerList(activity);
		// The first page holds 20 rows.
		assertEquals(20, list.getAdapter().getCount());
		AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
		// onScroll takes first visible, visible count and total. 0 + 5 = 5 does not reach 20, but
		// 15 + 5 = 20 reaches the end and must load the next page, bringing the list to 40 rows.
		scroll.onScroll(list, 0, 5, 20);
		scroll.onScroll(list, 15, 5, 20);
		runStartedServices();
		assertEquals(40, list.getAdapter().getCount());
	}

	@Test
	public void didYouMeanRowSearchesTheSuggestedWord() throws Exception {
		SearchResultsActivity activity = results(new Search("nurze", "Leeds", "uk"));
		ListView list = offerList(activity);
		String header = row(list, 0);
		// "nurze" in Leeds finds nothing, so row 0 is a header naming the suggestion "nurse" and
		// its 11 offers.
		assertTrue(header, header.startsWith("No results for nurze\nDid you mean nurse? 11 offers"));

		shadowOf(list).performItemClick(0);
		// A frame lays the list out before the results arrive.
		list.forceLayout();
		list.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		runStartedServices();
		// After the click, the list holds the suggestion's 11 Leeds offers.
		assertEquals(11, list.getAdapter().getCount());
		assertTrue(row(list, 0), row(list, 0).endsWith(" - Leeds"));
	}

	@Test
	public void aSuggestionStaysOnItsOwnScreen() throws Exception {
		results(new Search("nurze", "Leeds", "uk"));
		// Opening a second screen must not carry over the first screen's suggestion, so
		// "astronaut" still shows 0 rows.
		assertEquals(0, offerList(results(new Search("astronaut", "", "uk"))).getAdapter().getCount());
	}

	@Test
	public void suggestionWithoutOffersIsShownButNotSearched() throws Exception {
		SearchResultsActivity activity = results(new Search("cheff", "Leeds", "uk"));
		ListView list = offerList(activity);
		// The suggestion "chef" has no offers, so the header has no count part.
		assertEquals("No results for cheff\nDid you mean chef?", row(list, 0));
		int rows = list.getAdapter().getCount();
		shadowOf(list).performItemClick(0);
		// Clicking that header starts no service and leaves the row count unchanged.
		assertEquals(null, shadowOf(app()).getNextStartedService());
		assertEquals(rows, list.getAdapter().getCount());
	}

	@Test
	public void refiningRunsTheSearchAgainWithTheChosenValue() throws Exception {
		SearchResultsActivity activity = results(new Search("nurse", "London", "uk"));
		// The unrefined search lists 12 offers for nurse in London.
		assertEquals(12, offerList(activity).getAdapter().getCount());

		shadowOf(activity).clickMenuItem(R.id.action_search_results_refine);
		// The refine intent is used twice: to build SearchRefineActivity and, later, to hand its
		// result back.
		Intent refineIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
		SearchRefineActivity refine = Robolectric.buildActivity(SearchRefineActivity.class, refineIntent).setup().get();
		ListView facets = (ListView) refine.findViewById(R.id.facetList);
		// The company facet row is found by its title text.
		shadowOf(facets).performItemClick(shadowOf(facets).findIndexOfItemContainingText(app().getString(R.string.search_refine_facet_company_title)));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		ListView values = dialog.getListView();
		// The first company value is remembered and then picked. Dismissing and idling lets the
		// refine screen set its result.
		String company = values.getAdapter().getItem(0).toString();
		values.performItemClick(values.getAdapter().getView(0, null, values), 0, 0);
		dialog.dismiss();
		idle();

		// Delivers the refine screen's result code and intent to the results screen, as
		// onActivityResult would.
		shadowOf(activity).receiveResult(refineIntent, shadowOf(refine).getResultCode(), shadowOf(refine).getResultIntent());
		runStartedServices();
		ListView list = offerList(activity);
		// The refined list has to be non-empty and smaller than the original 12 rows, with the
		// chosen company in every row.
		assertTrue(list.getAdapter().getCount() > 0 && list.getAdapter().getCount() < 12);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			assertTrue(row(list, i), row(list, i).contains(company));
		}
	}

	@Test
	public void alertAddedAndRemovedFromTheMenuIsSynchronised() throws Exception {
		SearchResultsActivity activity = results(new Search("nurse", "Leeds", "uk"));
		NotificationsDAO alerts = new NotificationsDAO(DatabaseManager.getInstance().getmDatabase(), app());

		// The same menu item adds the alert and then removes it, and each action is confirmed in a
		// dialog. Both the local table and the server's alert list for this token must follow.
		shadowOf(activity).clickMenuItem(R.id.action_search_results_add_notification);
		confirmLatestDialog();
		runStartedServices();
		assertTrue(alerts.notificationExists("nurse", "Leeds", "uk"));
		assertEquals(1, JobBoardServer.alertsOf(token).size());
		assertEquals("nurse", JobBoardServer.alertsOf(token).get(0).getString("what"));

		shadowOf(activity).clickMenuItem(R.id.action_search_results_add_notification);
		confirmLatestDialog();
		runStartedServices();
		assertFalse(alerts.notificationExists("nurse", "Leeds", "uk"));
		assertEquals(0, JobBoardServer.alertsOf(token).size());
	}
}
