/*
 * Checks the home screen's history and favourites tabs. History rows are grouped under
 * country-name headers, and a click runs a search again. Favourites open their offer. In both
 * lists, a long press followed by confirmation deletes one entry, and the remove-all menu item
 * clears the list.
 */
package com.dorlevo.searchjobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.dorlevo.searchjobs.activities.search.offer.OfferDetailsActivity;
import com.dorlevo.searchjobs.activities.search.results.SearchResultsActivity;
import com.dorlevo.searchjobs.model.Favourite;
import com.dorlevo.searchjobs.model.LastSearch;
import com.dorlevo.searchjobs.model.Search;
import com.dorlevo.searchjobs.persistence.dao.FavouritesDAO;
import com.dorlevo.searchjobs.persistence.dao.LastSearchesDAO;
import com.dorlevo.searchjobs.persistence.helper.DatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class TabsTest extends AppTestSupport {

	/**
	 * Calls the list's long-click listener directly with a null view, passing the position as the
	 * id, then confirms the dialog it opens.
	 */
	static void longPress(ListView list, int position) {
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		confirmLatestDialog();
	}

	@Test
	public void historyListsSearchesUnderCountryNamesAndRunsOrDeletesThem() throws Exception {
		LastSearchesDAO history = new LastSearchesDAO(DatabaseManager.getInstance().getmDatabase(), app());
		// Execution times of 1000, 2000 and 3000 ms make java the newest search, koch the next and
		// nurse the oldest.
		history.saveOrUpdateLastSearch(new LastSearch("nurse", "Leeds", "uk", new Date(1000)));
		history.saveOrUpdateLastSearch(new LastSearch("koch", "", "de", new Date(2000)));
		history.saveOrUpdateLastSearch(new LastSearch("java", "", "uk", new Date(3000)));
		MainActivity home = MainActivityTest.home();
		ListView list = (ListView) home.findViewById(R.id.lastSearchesList);
		// Three searches plus two country headers make 5 rows. Germany comes first, then United
		// Kingdom with java above nurse.
		assertEquals(5, list.getAdapter().getCount());
		assertEquals("Germany", row(list, 0));
		assertTrue(row(list, 1).startsWith("koch / "));
		assertEquals("United Kingdom", row(list, 2));
		assertTrue(row(list, 3).startsWith("java / "));
		// A row reads "what - where / ". With an empty where, the " - where" part is left out.
		assertTrue(row(list, 4).startsWith("nurse - Leeds / "));

		shadowOf(list).performItemClick(4);
		SearchResultsActivity results = startedActivity(home, SearchResultsActivity.class);
		Search search = results.getIntent().getParcelableExtra(SearchResultsActivity.PARAM_SEARCH);
		assertEquals("nurse", search.getWhat());
		// Running a search from history moves its execution time past 3000 ms.
		assertTrue(history.getLastSearch("nurse", "Leeds", "uk").getExecutionDate().getTime() > 3000);

		// Deleting koch, the only German search, also drops the Germany header, so the list goes
		// from 5 rows to 3.
		longPress(list, 1);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("United Kingdom", row(list, 0));

		shadowOf(home).clickMenuItem(R.id.action_last_remove_all);
		confirmLatestDialog();
		assertEquals(0, list.getAdapter().getCount());
		// With no searches left, the no-results view becomes visible.
		assertEquals(View.VISIBLE, home.findViewById(R.id.lastSearchesNoResults).getVisibility());
	}

	/**
	 * Builds a favourite with a fixed company and location. Only the id hash, title, country and
	 * date vary.
	 */
	static Favourite favourite(String idHash, String title, String country, long date) {
		Favourite favourite = new Favourite();
		favourite.setIdHash(idHash);
		favourite.setOffTitle(title);
		favourite.setOffCompany("Brightsoft");
		favourite.setOffLocation("London");
		favourite.setCountry(country);
		favourite.setFavouriteDate(new Date(date));
		return favourite;
	}

	@Test
	public void favouritesListOpensAndRemovesThem() throws Exception {
		FavouritesDAO favourites = new FavouritesDAO(DatabaseManager.getInstance().getmDatabase(), app());
		favourites.saveFavourite(favourite(OfferDetailsTest.JAVA_DEVELOPER, "Java Developer", "uk", 1000));
		favourites.saveFavourite(favourite("ca59d84dda8b", "Krankenpfleger", "de", 2000));
		MainActivity home = MainActivityTest.home();
		// Selects tab 1, favourites. Idling lets that tab create its list.
		home.getSupportActionBar().setSelectedNavigationItem(1);
		idle();
		ListView list = (ListView) home.findViewById(R.id.favouritesList);
		assertEquals(2, list.getAdapter().getCount());
		// Krankenpfleger, saved later at 2000 ms, is listed first.
		assertEquals("Krankenpfleger / Brightsoft - London", row(list, 0));

		shadowOf(list).performItemClick(0);
		OfferDetailsActivity details = startedActivity(home, OfferDetailsActivity.class);
		assertEquals("ca59d84dda8b", details.getIntent().getStringExtra(OfferDetailsActivity.PARAM_IDHASH));
		// Opening a favourite passes its id hash and its stored country "de".
		assertEquals("de", details.getIntent().getStringExtra(OfferDetailsActivity.PARAM_COUNTRY));

		// The long press removes the favourite from both the list and the table, taking each from
		// 2 entries to 1.
		longPress(list, 0);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(1, favourites.getAllFavourites().size());

		shadowOf(home).clickMenuItem(R.id.action_favourite_remove_all);
		confirmLatestDialog();
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, favourites.getAllFavourites().size());
	}
}
