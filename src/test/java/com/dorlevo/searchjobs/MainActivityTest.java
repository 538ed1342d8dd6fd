/*
 * Drives the home screen under Robolectric: each test builds MainActivity, enters a search or
 * opens a link, follows the activity it started and checks what that screen shows or what was
 * stored. The static helpers home, searchFromHome and openLink are package-visible, so other tests
 * here reuse them. Result lists are counted only after runStartedServices has been called. The
 * expected counts (11 for nurse in Leeds, 2 for the German search) are the numbers the searched
 * test data must yield.
 */
package com.dorlevo.searchjobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import com.dorlevo.searchjobs.activities.preferences.SearchSettingsActivity;
import com.dorlevo.searchjobs.activities.search.apply.OfferApplyActivity;
import com.dorlevo.searchjobs.activities.search.offer.OfferDetailsActivity;
import com.dorlevo.searchjobs.activities.search.results.SearchResultsActivity;
import com.dorlevo.searchjobs.constants.Constants;
import com.dorlevo.searchjobs.model.LastSearch;
import com.dorlevo.searchjobs.model.Search;
import com.dorlevo.searchjobs.persistence.dao.LastSearchesDAO;
import com.dorlevo.searchjobs.persistence.helper.DatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestSupport {

	/**
	 * setup() takes the activity through create, start and resume, so its views and action bar
	 * tabs exist when it is returned.
	 */
	static MainActivity home() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Fills both form fields and clicks search. Returns the SearchResultsActivity the click
	 * started, or null when the click started nothing.
	 */
	static SearchResultsActivity searchFromHome(MainActivity home, String what, String where) {
		((EditText) home.findViewById(R.id.homeWhat)).setText(what);
		((EditText) home.findViewById(R.id.homeWhere)).setText(where);
		home.findViewById(R.id.homeSearchButton).performClick();
		// Peeking only inspects the next started intent and does not remove it from the queue.
		Intent started = shadowOf(home).peekNextStartedActivity();
		return started == null ? null : startedActivity(home, SearchResultsActivity.class);
	}

	@Test
	public void startsWithFormAndTabs() {
		MainActivity home = home();
		assertNotNull(home.findViewById(R.id.homeWhat));
		assertEquals(3, home.getSupportActionBar().getTabCount());
		assertNotNull(home.findViewById(R.id.lastSearchesList));
	}

	@Test
	public void searchFromTheHomeFormIsSavedAndShown() throws Exception {
		MainActivity home = home();
		// A what of a single space with an empty where must not start the results screen, so the
		// helper returns null.
		assertNull(searchFromHome(home, " ", ""));

		SearchResultsActivity results = searchFromHome(home, "nurse", "Leeds");
		// The history entry is looked up by what, where and the default country "uk" before any
		// started service has run.
		LastSearch saved = new LastSearchesDAO(DatabaseManager.getInstance().getmDatabase(), app()).getLastSearch("nurse", "Leeds", "uk");
		assertNotNull(saved);
		runStartedServices();
		assertEquals(11, ((ListView) results.findViewById(R.id.offerList)).getAdapter().getCount());
	}

	@Test
	public void countryChosenInTheSettingsIsShownAndSearched() throws Exception {
		SearchSettingsActivity settings = Robolectric.buildActivity(SearchSettingsActivity.class).setup().get();
		ListPreference country = (ListPreference) settings.findPreference("country");
		// The summary is read twice: it first shows the default country name, and it must follow
		// the stored value without the settings screen being rebuilt.
		assertEquals("United Kingdom", country.getSummary());
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("country", "de").commit();
		assertEquals("Germany", country.getSummary());

		// A fresh home screen is built so the search picks up the country just committed. The
		// where field is left empty.
		SearchResultsActivity results = searchFromHome(home(), "krankenpfleger", "");
		Search search = results.getIntent().getParcelableExtra(SearchResultsActivity.PARAM_SEARCH);
		assertEquals("de", search.getCountry());
		runStartedServices();
		assertEquals(2, ((ListView) results.findViewById(R.id.offerList)).getAdapter().getCount());
	}

	@Test
	public void startWithoutRegistrationIdRegistersAndStoresIt() throws Exception {
		android.content.SharedPreferences prefs = app().getSharedPreferences(Constants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		// Clearing the app's private preferences removes any stored registration id, so starting
		// home has to obtain a new one.
		prefs.edit().clear().commit();
		home();
		// The id is stored asynchronously. The loop polls up to 100 times with 50 ms sleeps, about
		// 5 seconds in all, and stops as soon as a non-empty id is found.
		for (int i = 0; i < 100 && prefs.getString(Constants.PROPERTY_REG_ID, "").isEmpty(); i++) {
			Thread.sleep(50);
		}
		assertTrue(prefs.getString(Constants.PROPERTY_REG_ID, "").startsWith("stand-in-"));
	}

	/** A geocoder that finds Leeds wherever it is asked. */
	@Implements(Geocoder.class)
	public static class LeedsGeocoder {
		/**
		 * Reports that a geocoder is available, so code that checks isPresent goes on to call
		 * getFromLocation.
		 */
		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		/**
		 * Ignores the coordinates and maxResults and returns one Address in the UK locale whose
		 * locality is Leeds.
		 */
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address address = new Address(Locale.UK);
			address.setLocality("Leeds");
			return Collections.singletonList(address);
		}
	}

	@Test
	public void emptyWhereIsFilledWithTheCityOfTheLastKnownLocation() throws Exception {
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(53.8);
		location.setLongitude(-1.55);
		// The fix is set on the network provider. The coordinates only feed the geocoder, and
		// LeedsGeocoder.getFromLocation ignores them.
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
		MainActivity home = home();
		runStartedServices();
		// Nothing was typed into where, so the text Leeds has to come from the location lookup.
		assertEquals("Leeds", ((EditText) home.findViewById(R.id.homeWhere)).getText().toString());
	}

	/**
	 * Opens home as a link would: an ACTION_VIEW intent whose data is the parsed link.
	 */
	static MainActivity openLink(String link) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	@Test
	public void offerLinkOpensTheOfferAndGoesOnToApply() throws Exception {
		MainActivity home = openLink("https://www.dorlevo.de/offer/ca59d84dda8b");
		OfferDetailsActivity details = startedActivity(home, OfferDetailsActivity.class);
		// The details screen must be given country "de" for this offer link. Apply opens only
		// after the started services have loaded the offer.
		assertEquals("de", details.getIntent().getStringExtra(OfferDetailsActivity.PARAM_COUNTRY));
		runStartedServices();
		OfferApplyActivity apply = startedActivity(details, OfferApplyActivity.class);
		assertTrue(apply.getIntent().getParcelableExtra(OfferApplyActivity.PARAM_OFFER) != null);
	}

	@Test
	public void searchLinkIsResolvedByTheJobBoard() throws Exception {
		MainActivity home = openLink("http://www.dorlevo.co.uk/search?what=nurse&where=Leeds");
		SearchResultsActivity results = startedActivity(home, SearchResultsActivity.class);
		Search search = results.getIntent().getParcelableExtra(SearchResultsActivity.PARAM_SEARCH);
		// The search carries the link's path and query, unchanged, as its reverse URI.
		assertEquals("/search?what=nurse&where=Leeds", search.getReverseUri());
		runStartedServices();
		assertEquals(11, ((ListView) results.findViewById(R.id.offerList)).getAdapter().getCount());
	}
}
