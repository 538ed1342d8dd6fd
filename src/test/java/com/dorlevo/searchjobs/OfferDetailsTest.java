/*
 * Exercises OfferDetailsActivity in several ways: opening an offer from the results list, an
 * expired offer, an unknown offer, the favourite toggle, sharing and the apply page. The offer
 * helper builds the screen directly from an id hash with country "uk" and runs the started
 * services before returning, so the views are filled when tests read them. The two constants are
 * the id hashes of the offers these tests rely on.
 */
package com.dorlevo.searchjobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.dorlevo.searchjobs.activities.search.apply.OfferApplyActivity;
import com.dorlevo.searchjobs.activities.search.offer.OfferDetailsActivity;
import com.dorlevo.searchjobs.activities.search.results.SearchResultsActivity;
import com.dorlevo.searchjobs.model.Offer;
import com.dorlevo.searchjobs.model.Search;
import com.dorlevo.searchjobs.persistence.dao.FavouritesDAO;
import com.dorlevo.searchjobs.persistence.helper.DatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OfferDetailsTest extends AppTestSupport {

	/** "Java Developer" at Brightsoft, London, published today. */
	static final String JAVA_DEVELOPER = "f419ae19fd72";
	/** An expired "Nurse Practitioner" offer. */
	static final String EXPIRED_NURSE = "42124143d1f0";

	static OfferDetailsActivity offer(String idHash) throws Exception {
		Intent intent = new Intent(app(), OfferDetailsActivity.class)
				.putExtra(OfferDetailsActivity.PARAM_IDHASH, idHash).putExtra(OfferDetailsActivity.PARAM_COUNTRY, "uk");
		OfferDetailsActivity activity = Robolectric.buildActivity(OfferDetailsActivity.class, intent).setup().get();
		runStartedServices();
		return activity;
	}

	@Test
	public void offerOpenedFromTheResultsShowsItsDetailsAndIsMarkedVisited() throws Exception {
		// The "developer" search in uk lists the Java Developer offer first, so clicking row 0
		// opens it.
		ActivityController<SearchResultsActivity> results = SearchResultsTest.resultsScreen(new Search("developer", "", "uk"));
		ListView list = SearchResultsTest.offerList(results.get());
		shadowOf(list).performItemClick(0);
		OfferDetailsActivity details = startedActivity(results.get(), OfferDetailsActivity.class);
		runStartedServices();

		assertEquals("Java Developer", text(details, R.id.offerDetailsTitle));
		assertEquals("Brightsoft", text(details, R.id.offerDetailsCompany));
		assertEquals("London", text(details, R.id.offerDetailsLocation));
		assertEquals("£50,000 - £60,000", text(details, R.id.offerDetailsSalary));
		assertEquals("Full time", text(details, R.id.offerDetailsJobtype));
		assertEquals("Build Java services for a busy online shop.", text(details, R.id.offerDetailsDescription));
		// The site line combines how long ago the offer was published with the site it came from.
		assertEquals("Published today on jobs.example.co.uk", text(details, R.id.offerDetailsSite));

		// The results screen is paused and resumed, as when returning from details, before the
		// visited flags are read. Only the clicked row 0 becomes visited.
		results.pause().resume();
		assertTrue(((Offer) list.getAdapter().getItem(0)).isVisited());
		assertFalse(((Offer) list.getAdapter().getItem(1)).isVisited());
	}

	@Test
	public void expiredOfferShowsTheNoticeAndNoApplyButton() throws Exception {
		OfferDetailsActivity details = offer(EXPIRED_NURSE);
		assertEquals(app().getString(R.string.offer_details_offer_expired), text(details, R.id.offerDetailsSite));
		// For an expired offer, the notice replaces the site line and the apply button is GONE
		// rather than merely invisible.
		assertEquals(View.GONE, details.findViewById(R.id.offerDetailsApplyButton).getVisibility());
	}

	@Test
	public void unknownOfferShowsTheLoadingError() throws Exception {
		OfferDetailsActivity details = offer("unknown");
		// An id hash the data does not contain leads to the loading error text.
		assertEquals(app().getString(R.string.offer_details_loading_error), text(details, R.id.offerDetailsErrorMessage));
	}

	@Test
	public void favouriteAddedAndRemovedFromTheMenu() throws Exception {
		OfferDetailsActivity details = offer(JAVA_DEVELOPER);
		FavouritesDAO favourites = new FavouritesDAO(DatabaseManager.getInstance().getmDatabase(), app());
		// The same menu item toggles the favourite. The first click saves it with the offer's
		// country "uk", and the second click removes it.
		shadowOf(details).clickMenuItem(R.id.action_offer_details_fav);
		assertTrue(favourites.isFavourite(JAVA_DEVELOPER));
		assertEquals("uk", favourites.getAllFavourites().get(0).getCountry());
		shadowOf(details).clickMenuItem(R.id.action_offer_details_fav);
		assertFalse(favourites.isFavourite(JAVA_DEVELOPER));
	}

	@Test
	public void shareStartsAChooserWithTitleCompanyLocationAndLink() throws Exception {
		OfferDetailsActivity details = offer(JAVA_DEVELOPER);
		shadowOf(details).clickMenuItem(R.id.action_offer_details_share);
		// The share intent is wrapped in the chooser's EXTRA_INTENT.
		Intent chooser = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The text is laid out as the title, a newline, company " - " location, a blank line, then
		// the offer link ending in the id hash.
		assertEquals("Java Developer\nBrightsoft - London\n\nhttp://www.dorlevo.co.uk/offer/" + JAVA_DEVELOPER,
				share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void applyShowsTheOffersPage() throws Exception {
		OfferDetailsActivity details = offer(JAVA_DEVELOPER);
		details.findViewById(R.id.offerDetailsApplyButton).performClick();
		OfferApplyActivity apply = startedActivity(details, OfferApplyActivity.class);
		// The first child of the content root is the WebView. The URL it loaded ends with the
		// offer's id hash.
		WebView page = (WebView) ((ViewGroup) apply.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("https://jobs.example.co.uk/apply/" + JAVA_DEVELOPER, shadowOf(page).getLastLoadedUrl());
	}
}
