package com.dorlevo.searchjobs;

import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dorlevo.searchjobs.activities.search.offer.OfferDetailsActivity;
import com.dorlevo.searchjobs.activities.search.results.SearchResultsActivity;
import com.dorlevo.searchjobs.constants.Constants;
import com.dorlevo.searchjobs.fragments.tabs.FavouritesFragment;
import com.dorlevo.searchjobs.fragments.tabs.LastSearchesFragment;
import com.dorlevo.searchjobs.fragments.tabs.NotificationsFragment;
import com.dorlevo.searchjobs.helper.CountryHelper;
import com.dorlevo.searchjobs.model.LastSearch;
import com.dorlevo.searchjobs.model.Search;
import com.dorlevo.searchjobs.persistence.dao.LastSearchesDAO;
import com.dorlevo.searchjobs.persistence.helper.DatabaseManager;
import com.dorlevo.searchjobs.services.GeolocationService;

import java.io.IOException;
import java.util.Date;
import java.util.List;

/**
 * Home screen: the search form over the History, Favourites and Alerts tabs. It also obeys the
 * command of a tapped push notification, opens the job board's web links, registers for push
 * messages and fills an empty where with the city of the last known location.
 */
public class MainActivity extends ActionBarActivity {

	public static final String PARAM_COMMAND = "command";
	public static final String PARAM_NOTIFICATION = "notification";
	public static final String COMMAND_SHOW_NOTIFICATIONS = "showNotifications";
	public static final String COMMAND_SHOW_NOTIFICATION_RESULTS = "showNotificationResults";

	private static final String SENDER_ID = "searchjobs";
	private static final int ALERTS_TAB = 2;

	private EditText whatEditText;
	private EditText whereEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		whatEditText = (EditText) findViewById(R.id.homeWhat);
		whereEditText = (EditText) findViewById(R.id.homeWhere);
		findViewById(R.id.homeSearchButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search();
			}
		});

		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		addTab(actionBar, R.string.tab_history, LastSearchesFragment.class);
		addTab(actionBar, R.string.tab_favourites, FavouritesFragment.class);
		addTab(actionBar, R.string.tab_alerts, NotificationsFragment.class);

		registerForPushMessages();
		fillWhereFromLocation();
		// A screen made again (after a rotation) has handled its intent already.
		if (savedInstanceState == null) {
			handleIntent(getIntent());
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		handleIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Tracker gaTracker = ((MainApplication) getApplication()).getTracker();
		gaTracker.setScreenName(Constants.HOME_SCREEN);
		gaTracker.send(new HitBuilders.AppViewBuilder().build());
	}

	private void addTab(ActionBar actionBar, int title, Class<? extends Fragment> fragmentClass) {
		actionBar.addTab(actionBar.newTab().setText(title).setTabListener(new TabListener(fragmentClass.getName())));
	}

	/**
	 * Like a search run again from the history: saved to the history, then shown. A search needs
	 * what or where.
	 */
	private void search() {
		String what = whatEditText.getText().toString().trim();
		String where = whereEditText.getText().toString().trim();
		if (what.isEmpty() && where.isEmpty()) {
			return;
		}
		String country = CountryHelper.getCurrentCountry(this);
		Tracker gaTracker = ((MainApplication) getApplication()).getTracker();
		gaTracker.send(new HitBuilders.EventBuilder().setCategory("home").setAction("search").build());
		Search search = new Search(what, where, country);
		search.setExecutionDate(new Date());
		LastSearchesDAO lastSearchesDAO = new LastSearchesDAO(DatabaseManager.getInstance().getmDatabase(), getApplicationContext());
		lastSearchesDAO.saveOrUpdateLastSearch(new LastSearch(what, where, country, new Date()));
		Intent searchResultsIntent = new Intent(this, SearchResultsActivity.class);
		searchResultsIntent.putExtra(SearchResultsActivity.PARAM_SEARCH, search);
		startActivity(searchResultsIntent);
	}

	private void handleIntent(Intent intent) {
		String command = intent.getStringExtra(PARAM_COMMAND);
		if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
			openLink(intent.getData());
		} else if (COMMAND_SHOW_NOTIFICATIONS.equals(command)) {
			getSupportActionBar().setSelectedNavigationItem(ALERTS_TAB);
		} else if (COMMAND_SHOW_NOTIFICATION_RESULTS.equals(command)) {
			getSupportActionBar().setSelectedNavigationItem(ALERTS_TAB);
			getSupportFragmentManager().executePendingTransactions();
			NotificationsFragment notificationsFragment = (NotificationsFragment) getSupportFragmentManager()
					.findFragmentByTag(NotificationsFragment.class.getName());
			notificationsFragment.showNotification(intent.getParcelableExtra(PARAM_NOTIFICATION));
		}
	}

	/**
	 * A web link of the job board: an offer link (/offer/idHash) opens the offer and goes on to
	 * apply; any other link is a search that the job board resolves from its path.
	 */
	private void openLink(Uri link) {
		String country = CountryHelper.getCountry(link.getHost().replaceFirst("^www\\.dorlevo", ""));
		List<String> segments = link.getPathSegments();
		if (segments.size() == 2 && "offer".equals(segments.get(0))) {
			Intent offerDetailsIntent = new Intent(this, OfferDetailsActivity.class);
			offerDetailsIntent.putExtra(OfferDetailsActivity.PARAM_IDHASH, segments.get(1));
			offerDetailsIntent.putExtra(OfferDetailsActivity.PARAM_COUNTRY, country);
			offerDetailsIntent.putExtra(OfferDetailsActivity.PARAM_DEEP_LINKING, true);
			startActivity(offerDetailsIntent);
		} else {
			Search search = new Search("", "", country);
			String query = link.getEncodedQuery();
			search.setReverseUri(link.getEncodedPath() + (query == null ? "" : "?" + query));
			Intent searchResultsIntent = new Intent(this, SearchResultsActivity.class);
			searchResultsIntent.putExtra(SearchResultsActivity.PARAM_SEARCH, search);
			startActivity(searchResultsIntent);
		}
	}

	/**
	 * With no registration id stored, registers off the main thread and stores the id the
	 * services send; a failure is tried again on the next start.
	 */
	private void registerForPushMessages() {
		final SharedPreferences prefs = getSharedPreferences(Constants.SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if (!prefs.getString(Constants.PROPERTY_REG_ID, "").isEmpty()) {
			return;
		}
		final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String registrationId = gcm.register(SENDER_ID);
					prefs.edit().putString(Constants.PROPERTY_REG_ID, registrationId).commit();
				} catch (IOException e) {
					// Not registered: tried again on the next start.
				}
			}
		}).start();
	}

	/**
	 * With where empty, asks GeolocationService for the city of the last known location; only an
	 * OK result fills where, and only while it is still empty.
	 */
	private void fillWhereFromLocation() {
		if (!whereEditText.getText().toString().isEmpty()) {
			return;
		}
		LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (location == null) {
			location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}
		if (location == null) {
			return;
		}
		ResultReceiver receiver = new ResultReceiver(new Handler()) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				if (resultCode == GeolocationService.RESULTS_CODE_LOCATION_OK && whereEditText.getText().toString().isEmpty()) {
					whereEditText.setText(resultData.getString(GeolocationService.RESULTS_LOCATION));
				}
			}
		};
		Intent locationIntent = new Intent(getApplicationContext(), GeolocationService.class);
		locationIntent.putExtra(GeolocationService.PARAM_RECEIVER, receiver);
		locationIntent.putExtra(GeolocationService.PARAM_COMMAND, "query");
		locationIntent.putExtra(GeolocationService.PARAM_LATITUDE, location.getLatitude());
		locationIntent.putExtra(GeolocationService.PARAM_LONGITUDE, location.getLongitude());
		startService(locationIntent);
	}

	/**
	 * Shows a tab's fragment, made on first use, and hides it again when another tab is chosen.
	 */
	private class TabListener implements ActionBar.TabListener {
		private final String fragmentClassName;

		TabListener(String fragmentClassName) {
			this.fragmentClassName = fragmentClassName;
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentClassName);
			if (fragment == null) {
				ft.add(R.id.homeTabContent, Fragment.instantiate(MainActivity.this, fragmentClassName), fragmentClassName);
			} else {
				ft.attach(fragment);
			}
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentClassName);
			if (fragment != null) {
				ft.detach(fragment);
			}
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}
	}
}
