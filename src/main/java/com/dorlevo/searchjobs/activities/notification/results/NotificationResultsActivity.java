/*
 * Shows the job offers found for one saved notification and loads further pages as the user
 * scrolls. onCreate reads the Notification from the launching intent and starts
 * NotificationService with the "offers" command. The service answers through a
 * NotificationResultReceiver whose callback is this activity's onReceiveResult, which fills or
 * extends the offers list that the adapter also draws from. The scroll listener and the result
 * callback share the page counter and the loading flag, so a new page is requested only after the
 * previous reply has arrived. Visited offers are looked up in the database on resume and after the
 * first page, and are drawn in a separate style.
 */
package com.dorlevo.searchjobs.activities.notification.results;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dorlevo.searchjobs.MainApplication;
import com.dorlevo.searchjobs.R;
import com.dorlevo.searchjobs.activities.search.offer.OfferDetailsActivity;
import com.dorlevo.searchjobs.model.Notification;
import com.dorlevo.searchjobs.model.Offer;
import com.dorlevo.searchjobs.model.VisitedOffer;
import com.dorlevo.searchjobs.persistence.dao.NotificationsDAO;
import com.dorlevo.searchjobs.persistence.dao.VisitedOffersDAO;
import com.dorlevo.searchjobs.persistence.helper.DatabaseManager;
import com.dorlevo.searchjobs.services.NotificationService;
import com.dorlevo.searchjobs.services.receivers.NotificationResultReceiver;
import com.dorlevo.searchjobs.utils.SearchJobsUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class NotificationResultsActivity extends ActionBarActivity implements NotificationResultReceiver.Receiver {

	public static final String PARAM_NOTIFICATION = "notification";
	private static final String TAG = NotificationResultsActivity.class.getSimpleName();
	/**
	 * Scrolling requests a page only while page is below this value, so at most ten pages are
	 * fetched. The check still passes at page 9, which then becomes 10, and no load starts after
	 * that.
	 */
	private static final int maxPages = 10;
	/**
	 * A first page with at least this many offers sets moreOffers. For example, 20 offers give
	 * true and 13 give false.
	 */
	private static final int maxOffersPerPage = 20;

	Notification notificationToShow;

	private ListView offerListView;
	private LinearLayout linlaHeaderProgress;
	private TextView messageTextView;
	private TextView notResultsSearchTitleTV;
	/**
	 * Page number sent to the service. It starts at 1, rises with each scroll load and drops back
	 * when that load reports an error.
	 */
	int page = 1;
	private NotificationsDAO notificationsDAO;
	private VisitedOffersDAO visitedOffersDAO;
	boolean moreOffers;
	ArrayList<Offer> offers;
	NotificationResultReceiver receiver;
	/**
	 * The scroll listener sets this flag right after asking for a page, and onReceiveResult clears
	 * it. Scroll events that arrive while a request is pending therefore start no duplicate
	 * request.
	 */
	boolean loading;
	String country;
	String date;
	String searchTitle;
	HashSet<String> visitedHash;
	NotificationResultsAdapter adapter;
	int distance = 0;
	int totalResults = 0;
	Intent searchIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification_results);

		offerListView = (ListView) findViewById(R.id.notResultsOfferLV);
		linlaHeaderProgress = (LinearLayout) findViewById(R.id.notResultsProgressLayout);
		messageTextView = (TextView) findViewById(R.id.notResultsNoResultsTV);
		notResultsSearchTitleTV = (TextView) findViewById(R.id.notResultsSearchTitleTV);

		// By default start the progress indicator
		linlaHeaderProgress.setVisibility(View.VISIBLE);

		offerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				// Position indexes the offers field, which is the same list the adapter draws, so
				// each row maps to its offer. An offer with an empty id hash opens no details.
				Offer selectedOffer = offers.get(position);
				if (selectedOffer != null && !"".equals(selectedOffer.getIdHash())) {
					Intent intent = new Intent(getApplicationContext(), OfferDetailsActivity.class);
					intent.putExtra("idhash", selectedOffer.getIdHash());
					intent.putExtra("country", country);
					// This set lives only in memory. refreshVisitedOffers replaces it from the
					// database on the next onResume, which also runs when the user comes back from
					// the details screen.
					visitedHash.add(selectedOffer.getIdHash());
					startActivity(intent);
				}
			}

		});

		offerListView.setOnScrollListener(new EndlessScrollListener() {

			@Override
			public void onLoadMore(int pagei, int totalItemsCount) {
				// The pagei argument is ignored; the activity's own page counter decides which
				// page is requested.
				page++;
				doNotificationSearchOffers();
			}

		});

		// Get search parameters and do a first search
		notificationToShow = (Notification) getIntent().getExtras().get(PARAM_NOTIFICATION);
		// getExtras() must hold a Notification under PARAM_NOTIFICATION. The receiver, DAOs and
		// adapter set up below must all exist before the first search, because onReceiveResult
		// uses them to handle the reply.
		country = notificationToShow.getCou();
		date = notificationToShow.getDate();

		receiver = new NotificationResultReceiver(new Handler());
		receiver.setReceiver(this);

		notificationsDAO = new NotificationsDAO(DatabaseManager.getInstance().getmDatabase(), getApplicationContext());
		visitedOffersDAO = new VisitedOffersDAO(DatabaseManager.getInstance().getmDatabase(), getApplicationContext());

		offers = new ArrayList<Offer>();
		// The adapter holds the same ArrayList object as the offers field. Offers appended to that
		// field later therefore show once the adapter is notified.
		adapter = new NotificationResultsAdapter(getApplicationContext(), R.layout.activity_notification_results, R.id.notResultsOfferLV, offers);
		offerListView.setAdapter(adapter);

		doNotificationSearchOffers();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		refreshVisitedOffers();

		// Get tracker.
		Tracker t = ((MainApplication) this.getApplication()).getTracker();
		// Set screen name.
		t.setScreenName("Alert Results Screen");
		// Send a screen view.
		t.send(new HitBuilders.AppViewBuilder().build());
	}

	@Override
	public void onDestroy() {
		// Detaches this activity from the receiver that was handed to the service, before the
		// activity is destroyed.
		receiver.setReceiver(null);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void onReceiveResult(int resultCode, Bundle resultData) {
		switch (resultCode) {
		// Any code other than these three only clears the loading flag.
		case NotificationService.RESULTS_CODE_OFFERS_OK:
			searchTitle = resultData.getString("searchTitle");
			totalResults = resultData.getInt("totalResults");
			notResultsSearchTitleTV.setText(searchTitle);
			// Only a non-empty date from the service updates the local date and the stored
			// notification's action date. The stored row is looked up again by what, where and
			// country, rather than taken from the passed object.
			String actionDate = resultData.getString("date");
			if (actionDate != null && !"".equals(actionDate)) {
				date = actionDate;
				Notification notificationToUpdate = notificationsDAO.getNotificationByWhatAndWhereAndCountry(
						notificationToShow.getWhat(), notificationToShow.getWhere(), notificationToShow.getCou());
				if (notificationToUpdate != null) {
					notificationToUpdate.setActionDate(actionDate);
					notificationsDAO.saveOrUpdateNotification(notificationToUpdate);
					// After the local save, the updated notification is sent to the service with
					// the "synchone" command.
					updateNotification(notificationToUpdate);
				}
			}
			// The first page replaces the list object with the one from the reply, and the adapter
			// then shares that new object. Later pages are appended to it instead.
			if (page == 1) {
				offers = resultData.getParcelableArrayList("offers");
				adapter.updateResults(offers);
				if (offers != null && offers.size() > 0) {
					supportInvalidateOptionsMenu();
					moreOffers = offers.size() >= maxOffersPerPage;
					refreshVisitedOffers();
				} else {
					// We got 0 Results !!
					moreOffers = false;
					messageTextView.setText(R.string.notification_results_no_results_message);
					messageTextView.setVisibility(View.VISIBLE);
					linlaHeaderProgress.setVisibility(View.GONE);
				}
			} else {
				ArrayList<Offer> newOffers = resultData.getParcelableArrayList("offers");
				// Offers appended here keep whatever visited flag they arrived with until
				// refreshVisitedOffers runs on the next onResume.
				offers.addAll(newOffers);
				adapter.updateResults(offers);
			}
			linlaHeaderProgress.setVisibility(View.GONE);
			break;
		case NotificationService.RESULTS_CODE_OFFERS_ERROR:
			// Stepping page back means the next scroll load asks for the failed page again. For
			// example, a failure on page 3 leaves page at 2, and the next load raises it back to
			// 3.
			page--;
			messageTextView.setText(R.string.global_error);
			messageTextView.setVisibility(View.VISIBLE);
			linlaHeaderProgress.setVisibility(View.GONE);
			break;
		case NotificationService.RESULTS_CODE_OFFERS_INTERNET_ERROR:
			page--;
			messageTextView.setText(R.string.global_internet_connection_error);
			messageTextView.setVisibility(View.VISIBLE);
			linlaHeaderProgress.setVisibility(View.GONE);
			break;
		}
		// Cleared for every result code, errors included, so the scroll listener may request the
		// failed page again, as the errors step page back.
		loading = false;
	}

	private void doNotificationSearchOffers() {
		Intent intent = new Intent(getApplicationContext(), NotificationService.class);
		intent.putExtra("receiver", receiver);
		intent.putExtra("command", "offers");
		intent.putExtra(PARAM_NOTIFICATION, notificationToShow);
		intent.putExtra("page", page);
		// Sends the date from the intent's notification, not the date field that
		// RESULTS_CODE_OFFERS_OK may update.
		intent.putExtra("date", notificationToShow.getDate());
		startService(intent);
	}

	/**
	 * Sends a one-way sync request. A fresh receiver with an empty callback gives the service
	 * somewhere to reply, and the activity's own receiver and state stay untouched.
	 */
	private void updateNotification(Notification notificationToUpdate) {
		NotificationResultReceiver receiver = new NotificationResultReceiver(new Handler());
		receiver.setReceiver(new NotificationResultReceiver.Receiver() {

			public void onReceiveResult(int resultCode, Bundle resultData) {
				// The sync result is not used here
			}
		});
		Intent intent = new Intent(getApplicationContext(), NotificationService.class);
		intent.putExtra("receiver", receiver);
		intent.putExtra("command", "synchone");
		intent.putExtra(PARAM_NOTIFICATION, notificationToUpdate);
		startService(intent);
	}

	/**
	 * Calls onLoadMore when the list is scrolled to its last row. It reads the enclosing
	 * activity's loading flag and page limit rather than keeping paging state of its own.
	 */
	private abstract class EndlessScrollListener implements AbsListView.OnScrollListener {

		private int visibleThreshold = 5;
		private int currentPage = 0;
		private int previousTotalItemCount = 0;
		private int startingPageIndex = 0;

		public EndlessScrollListener() {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Example: first visible row 12 with 8 rows on screen gives 20. With 20 items in the
			// list, the bottom is reached, and if nothing is loading and page is below 10, the
			// next page is requested. An empty list never triggers a load.
			int lastInScreen = firstVisibleItem + visibleItemCount;
			if (!loading && (lastInScreen == totalItemCount) && totalItemCount > 0 && NotificationResultsActivity.this.page < maxPages) {
				onLoadMore(currentPage + 1, totalItemCount);
				loading = true;
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		public abstract void onLoadMore(int page, int totalItemsCount);

	}

	/**
	 * Draws each offer as a two-line row_search_results row. Recycled views are reused through a
	 * ViewHolderItem kept in each view's tag.
	 */
	private static class NotificationResultsAdapter extends ArrayAdapter<Offer> {

		static class ViewHolderItem {
			TextView titleView;
			TextView subtitleView;
		}

		private final Context context;
		private ArrayList<Offer> offers;

		public NotificationResultsAdapter(Context context, int resource, int textViewResourceId, List<Offer> objects) {
			super(context, resource, textViewResourceId, objects);
			this.context = context;
			// The cast needs the list to be an ArrayList. getCount and getView read this field,
			// which updateResults may replace, rather than the list held by the superclass.
			this.offers = (ArrayList<Offer>) objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolderItem vh;

			// First we check if we already have a view for this item
			if (convertView == null) {
				// we get the xml layout definition
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.row_search_results, parent, false);

				// We create the actual view
				vh = new ViewHolderItem();
				vh.titleView = (TextView) convertView.findViewById(R.id.rowResultsTitle);
				vh.subtitleView = (TextView) convertView.findViewById(R.id.rowResultsSubtitle);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolderItem) convertView.getTag();
			}

			Offer off = offers.get(position);
			vh.titleView.setText(off.getOffTitle());
			vh.titleView.setTextColor(Color.BLACK);
			vh.subtitleView.setText(SearchJobsUtils.textForCompanyAndLocation(off.getOffCompany(), off.getOffLocation()));

			// The visited flag, set by refreshVisitedOffers, chooses between the visited and the
			// normal text styles.
			if (off.isVisited()) {// Visited TextView
				vh.titleView.setTextAppearance(getContext(), R.style.twoLineListStyleVisitedTitle);
				vh.subtitleView.setTextAppearance(getContext(), R.style.twoLineListStyleVisitedSubtitle);
			} else {// Not visited TextView
				vh.titleView.setTextAppearance(getContext(), R.style.twoLineListStyleTitle);
				vh.subtitleView.setTextAppearance(getContext(), R.style.twoLineListStyleSubtitle);
			}

			return convertView;
		}

		@Override
		public int getCount() {
			// A null list, which a first reply without offers can give, shows as zero rows.
			return offers == null ? 0 : offers.size();
		}

		/**
		 * Swaps the list the adapter reads and redraws it. Because the caller keeps sharing the
		 * same object, later changes to it appear after the next notify.
		 */
		public void updateResults(ArrayList<Offer> results) {
			offers = results;
			notifyDataSetChanged();
		}

	}

	/**
	 * Collects the id hashes of all current offers and looks them up in one DAO query. It then
	 * rebuilds visitedHash from the result, sets each offer's visited flag and redraws the list.
	 */
	private void refreshVisitedOffers() {
		// Get visited offers and paint them
		ArrayList<String> idHashes = new ArrayList<String>();
		for (Offer off : offers) {
			idHashes.add(off.getIdHash());
		}
		ArrayList<VisitedOffer> voDB = visitedOffersDAO.getVisitedOffersWhereIdHash(idHashes);
		visitedHash = new HashSet<String>();
		for (VisitedOffer visitedOffer : voDB) {
			visitedHash.add(visitedOffer.getIdHash());
		}

		// Repaint the contents
		for (Offer off : offers) {
			if (visitedHash.contains(off.getIdHash())) {
				off.setVisited(true);
			} else {
				off.setVisited(false);
			}
		}
		adapter.notifyDataSetChanged();
	}

}
