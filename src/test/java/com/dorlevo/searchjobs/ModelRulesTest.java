/*
 * Checks model rules that need no screens. Search, Notification and Facet must keep their fields
 * through a Parcel round trip. The application must remember which alerts were requested per
 * search and date. Two SearchJobsUtils text helpers are also covered. throughParcel performs the
 * same round trip for every model tested.
 */
package com.dorlevo.searchjobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorlevo.searchjobs.model.Facet;
import com.dorlevo.searchjobs.model.FacetItem;
import com.dorlevo.searchjobs.model.Notification;
import com.dorlevo.searchjobs.model.Search;
import com.dorlevo.searchjobs.utils.SearchJobsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest extends AppTestSupport {

	/**
	 * Writes the value into a fresh Parcel, rewinds, rebuilds it with the creator and recycles the
	 * parcel.
	 */
	static <T extends Parcelable> T throughParcel(T value, Parcelable.Creator<T> creator) {
		Parcel parcel = Parcel.obtain();
		value.writeToParcel(parcel, 0);
		// Without the rewind to position 0, reading would begin after the written data.
		parcel.setDataPosition(0);
		T copy = creator.createFromParcel(parcel);
		parcel.recycle();
		return copy;
	}

	@Test
	public void searchesAlertsAndFacetsKeepEveryFieldThroughAParcel() {
		Search search = new Search("nurse", null, "uk");
		search.setReverseUri("/search?what=nurse");
		search.setCompany("A^B");
		search.setDate("7");
		Search searchCopy = throughParcel(search, Search.CREATOR);
		// The six fields are joined with "|" so that one assert covers all of them. The null where
		// comes back as an empty string, giving "nurse||uk". A null would concatenate as "null".
		assertEquals("nurse||uk|/search?what=nurse|A^B|7", searchCopy.getWhat() + "|" + searchCopy.getWhere() + "|"
				+ searchCopy.getCountry() + "|" + searchCopy.getReverseUri() + "|" + searchCopy.getCompany() + "|" + searchCopy.getDate());

		Notification alert = new Notification("nurse", "Leeds", "uk", "2026-01-01");
		alert.setNumOffers(3);
		Notification alertCopy = throughParcel(alert, Notification.CREATOR);
		assertEquals(alert.getNotificationKey(), alertCopy.getNotificationKey());
		// Both getDate and getActionDate return the date given to the constructor, and the offer
		// count of 3 survives the round trip.
		assertEquals("2026-01-01 2026-01-01 3", alertCopy.getDate() + " " + alertCopy.getActionDate() + " " + alertCopy.getNumOffers());

		FacetItem item = new FacetItem();
		item.setName("Brightsoft");
		item.setUrlParameter("brightsoft");
		Facet facet = new Facet();
		facet.setFacetName("Company");
		facet.setFacetType(Facet.FACET_TYPE.COMPANY);
		// The items are handed over as a mutable ArrayList holding a single item.
		facet.setFacetItems(new ArrayList<FacetItem>(java.util.Collections.singletonList(item)));
		Facet facetCopy = throughParcel(facet, Facet.CREATOR);
		assertEquals("brightsoft", facetCopy.getFacetItems().get(0).getUrlParameter());
		assertEquals("Brightsoft", facetCopy.getFacetItems().get(0).getName());
	}

	@Test
	public void anAlertIsOfferedOncePerSearchAndDate() {
		MainApplication application = app();
		application.addRequestedNotification(new Notification("nurse", "Leeds", "uk", "2026-01-01"));
		// A request matches only the same search and date. Changing only the date, or only the
		// city, gives false.
		assertTrue(application.notificationWasRequested(new Notification("nurse", "Leeds", "uk", "2026-01-01")));
		assertFalse(application.notificationWasRequested(new Notification("nurse", "Leeds", "uk", "2026-01-02")));
		assertFalse(application.notificationWasRequested(new Notification("nurse", "York", "uk", "2026-01-01")));
	}

	@Test
	public void companyAndLocationShowWhicheverIsGiven() {
		// A blank location of a single space counts as absent, so only the company is shown. A
		// null company leaves only the location. strJoin places the separator only between items:
		// a, b, c with "^" gives a^b^c.
		assertEquals("Brightsoft", SearchJobsUtils.textForCompanyAndLocation("Brightsoft", " "));
		assertEquals("London", SearchJobsUtils.textForCompanyAndLocation(null, "London"));
		assertEquals("a^b^c", SearchJobsUtils.strJoin(java.util.Arrays.asList("a", "b", "c"), "^"));
	}
}
