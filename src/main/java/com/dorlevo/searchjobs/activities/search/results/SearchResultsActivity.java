/*
 * Shows a job search's results in a paged list, fetching each page through SearchService and
 * handling what it posts back in onReceiveResult. That callback replaces or extends the offer
 * list, merges facets, builds an optional "did you mean" header row and decides whether another
 * page may load. EndlessScrollListener advances the shared page counter near the list end, and a
 * refine result rewrites the search's facet fields and restarts at page 1. Menu actions save or
 * delete an alert for the current what, where and country, then resync alerts through
 * NotificationService.
 */
package com.dorlevo.searchjobs.activities.search.results;

import static com.dorlevo.searchjobs.utils.SearchJobsUtils.strJoin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.AppIndexApi.AppIndexingLink;
import com.google.android.gms.common.api.GoogleApiClient;
import com.dorlevo.searchjobs.MainApplication;
import com.dorlevo.searchjobs.R;
import com.dorlevo.searchjobs.activities.search.offer.OfferDetailsActivity;
import com.dorlevo.searchjobs.activities.search.results.refine.SearchRefineActivity;
import com.dorlevo.searchjobs.helper.CountryHelper;
import com.dorlevo.searchjobs.model.Facet;
import com.dorlevo.searchjobs.model.Facet.FACET_TYPE;
import com.dorlevo.searchjobs.model.Notification;
import com.dorlevo.searchjobs.model.Offer;
import com.dorlevo.searchjobs.model.Search;
import com.dorlevo.searchjobs.model.VisitedOffer;
import com.dorlevo.searchjobs.persistence.dao.NotificationsDAO;
import com.dorlevo.searchjobs.persistence.dao.VisitedOffersDAO;
import com.dorlevo.searchjobs.persistence.helper.DatabaseManager;
import com.dorlevo.searchjobs.services.NotificationService;
import com.dorlevo.searchjobs.services.SearchService;
import com.dorlevo.searchjobs.services.receivers.NotificationResultReceiver;
import com.dorlevo.searchjobs.services.receivers.SearchResultReceiver;
import com.dorlevo.searchjobs.services.receivers.SearchResultReceiver.Receiver;
import com.dorlevo.searchjobs.utils.SearchJobsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Acts as the SearchResultReceiver's Receiver; the receiver is built with a Handler created on the
 * main thread, so every callback, and every field it touches, runs on that thread.
 */
public class SearchResultsActivity extends ActionBarActivity implements Receiver {
	
	/**
	 * Extras key under which the launching intent must carry a Search; onCreate reads it with no
	 * null check, so the extra is required.
	 */
	public static String PARAM_SEARCH = "search";
	
	private ListView offerListView;
	private SearchResultReceiver receiver;
	private LinearLayout linlaHeaderProgress;
	private NotificationsDAO notificationsDAO;
	private VisitedOffersDAO visitedOffersDAO;
	private TextView messageTextView;
	private TextView searchTitleTV;
	private GoogleApiClient mClient;
	
	/**
	 * Last intent sent to SearchService; doSearch replaces it on each call and onDestroy uses it
	 * to stop the service.
	 */
	Intent searchIntent;
	
	Search search;
	SearchResultsAdapter adapter;
	ArrayList<Offer> offers;
	ArrayList<Facet> facets;
	/**
	 * Facet type mapped to the values chosen on the refine screen; sent back to that screen and
	 * written into the search by readFacetsIntoSearch.
	 */
	HashMap<FACET_TYPE, ArrayList<String>> selectedValues;
	/**
	 * Facet types that currently have a selection; updateFacetsWithNewFacets keeps the earlier
	 * facet for these types.
	 */
	HashSet<FACET_TYPE> selectedFacets;
	
	/**
	 * Id hashes of loaded offers that were visited; rebuilt by refreshVisitedOffers and extended
	 * on each offer click.
	 */
	HashSet<String> visitedHash;
	
	/**
	 * One-based page of the latest request; reset to 1 for every new search, and doSearch sends
	 * whatever value it holds.
	 */
	int page = 1;
	/**
	 * Read by the scroll listener; while false no further page is requested.
	 */
	boolean moreOffers;
	boolean showRefine;
	boolean showAlerts;
	/**
	 * True from the first page's running code until a result or error arrives; both menu items
	 * stay disabled meanwhile.
	 */
	boolean loading;
	/**
	 * Distance reported by the service, sent back with later page requests; reset to 0 when a
	 * suggested term restarts the search.
	 */
	int distance = 0;
	boolean notificationExists;
	int totalResults = 0;
	/**
	 * Date from the latest result that carried one; once set it enables the alert item and is
	 * stored in new alerts.
	 */
	String date;
	String country;
	String searchTitle;
	/**
	 * Sent to the service as directSearch; set true when a suggestion or a refinement restarts the
	 * search.
	 */
	boolean directSearch = false;
	
	/**
	 * Limits the App Indexing view call to the first results page that has offers.
	 */
	private boolean indexed = false;
	
	static final int REFINE_SEARCH_REQUEST = 1;
	/**
	 * With maxOffersPerPage this bounds paging: another page is allowed only while at least 20
	 * offers are loaded and the page is below 10.
	 */
	private static final int maxPages = 10;
	private static final int maxOffersPerPage = 20;
	/**
	 * The suggestion flag and its styled text belong to this screen alone.
	 */
	private boolean didYouMean = false;
	private SpannableStringBuilder spannable = new SpannableStringBuilder();
	/**
	 * Suggested term and its result count parsed from the didYouWrite value; the count decides
	 * whether tapping the header row starts a search.
	 */
	private String didYouWriteWhat = null;
	private int didYouWriteResults = 0;
	private String textValueDidYouMean = null;
	
	/**
	 * Deep link registered with App Indexing; it stays null until indexing runs, so onStop ends a
	 * view only after one was started.
	 */
	Uri app_uri = null;
	
	
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_search_results);
		offerListView = (ListView) findViewById(R.id.offerList);
		linlaHeaderProgress = (LinearLayout) findViewById(R.id.linlaHeaderProgress);
		messageTextView = (TextView) findViewById(R.id.searchNoResults);
		searchTitleTV = (TextView) findViewById(R.id.searchTitleTV);
		linlaHeaderProgress.setVisibility(View.VISIBLE);
		
		offerListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
				// With a suggestion header shown, row 0 is that header; a tap on it acts only when
				// the suggested term has results, otherwise nothing happens.
				if(didYouMean && position == 0 ){ // did you mean
					if(didYouWriteResults > 0){ //has results, fire search
						// The suggested term replaces what, and the search restarts on page 1 with
						// distance 0 as a direct search.
						search.setWhat(didYouWriteWhat);
						page = 1;
						distance = 0;
						directSearch = true;
						didYouMean = false;
						didYouWriteWhat = null;
						didYouWriteResults = 0;
						textValueDidYouMean = null;
						// All suggestion state is cleared before the search starts, so the adapter
						// stops reserving position 0 for the header, and the list is told.
						adapter.notifyDataSetChanged();
						doSearch();
						// Alert state is looked up again for the new term so the menu icon matches
						// it.
						notificationExists = notificationsDAO.notificationExists(search.getWhat(), search.getWhere(), search.getCountry());
						linlaHeaderProgress.removeView(view);
						supportInvalidateOptionsMenu();
					}
				}else{
					// Offer rows sit one below their list index while the header is shown: row 3
					// maps to offers.get(2).
					Offer selectedOffer = offers.get(didYouMean ? position-1 : position);
					// Offers with an empty id hash open nothing; the clicked hash is marked
					// visited in memory at once, before the details screen starts.
					if(selectedOffer != null && !"".equals(selectedOffer.getIdHash())){
						Intent offerDetailsIntent = new Intent(getApplicationContext(), OfferDetailsActivity.class);
						offerDetailsIntent.putExtra("idhash", selectedOffer.getIdHash());
						offerDetailsIntent.putExtra("country", country);
						visitedHash.add(selectedOffer.getIdHash());
						startActivity(offerDetailsIntent);
					}
				}
			}
		});
		
		// The listener's page argument is ignored; the activity's own counter is advanced and
		// doSearch sends that value.
		offerListView.setOnScrollListener(new EndlessScrollListener() {		
				@Override
				public void onLoadMore(int page, int totalItemsCount) {
					SearchResultsActivity.this.page = SearchResultsActivity.this.page+1;
					doSearch();
				}
			}
		);
		
		Bundle extras = getIntent().getExtras();
		search = (Search)extras.get(PARAM_SEARCH);
		country = search.getCountry();
		
		// The Handler is bound to this thread's looper, so no service callback can run before
		// onCreate returns; that is why the lists and adapter created below exist before the first
		// result even though doSearch starts first.
		receiver = new SearchResultReceiver(new Handler());
		receiver.setReceiver(this);
		
		doSearch();
		
		offers = new ArrayList<Offer>();
		facets = new ArrayList<Facet>();
		selectedFacets = new HashSet<Facet.FACET_TYPE>();
		selectedValues = new HashMap<Facet.FACET_TYPE, ArrayList<String>>();
		
		showRefine = false;
		showAlerts = false;
		
		notificationsDAO =  new NotificationsDAO(DatabaseManager.getInstance().getmDatabase(), getApplicationContext());
		// Alert state comes from the local database for the current what, where and country and
		// drives the menu icon.
		notificationExists = notificationsDAO.notificationExists(search.getWhat(), search.getWhere(), search.getCountry());
		visitedOffersDAO = new VisitedOffersDAO(DatabaseManager.getInstance().getmDatabase(), getApplicationContext());
		
		// The adapter starts with the same list object as offers; page 1 results replace both
		// through updateResults.
		adapter = new SearchResultsAdapter(getApplicationContext(), R.layout.activity_search_results, R.id.offerList, offers);
		offerListView.setAdapter(adapter);
		
		// The App Indexing client is built here, connected in onStart and disconnected in onStop.
		mClient = new GoogleApiClient.Builder(this).addApi(AppIndex.APP_INDEX_API).build();
			
	}
	
	@Override
    protected void onStart() {
        super.onStart();

        mClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
      
        // Ends the indexed view only if onReceiveResult started one for this screen.
        if (app_uri != null){
        	AppIndex.AppIndexApi.viewEnd(mClient, this, app_uri);
        }
        mClient.disconnect();
    }
	
	@Override
	protected void onPause() {
	    super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Visited offers are re-read on every return to the screen, so offers opened in the
		// details screen show as visited.
		refreshVisitedOffers();
		Tracker gaTracker = ((MainApplication) getApplication()).getTracker();
		gaTracker.setScreenName("Results Screen");
		gaTracker.send(new HitBuilders.AppViewBuilder().build());
	}

	@Override
	protected void onDestroy() {
		// Stops the search service and detaches this activity from the receiver as the activity
		// goes away.
		if(searchIntent != null){
			stopService(searchIntent);
		}
		receiver.setReceiver(null);
		super.onDestroy();
	}
	
	public boolean onCreateOptionsMenu (Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu_search_results, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem refineItem = menu.findItem(R.id.action_search_results_refine);
		// Refine is enabled only after a non-empty result supplied facets and while no first-page
		// search is running.
		if(showRefine && !loading){
			refineItem.setEnabled(true);
		}else{
			refineItem.setEnabled(false);
		}
		
		MenuItem alertsItem = menu.findItem(R.id.action_search_results_add_notification);
        // The icon reflects whether an alert exists; the same item's click then calls
        // removeNotification or addNotification.
        if(notificationExists){
        	alertsItem.setIcon(R.drawable.ic_remove_alert);
        }else{
        	alertsItem.setIcon(R.drawable.ic_add_alert);
        }
        
        // A disabled alert item is also drawn dimmed, at alpha 130 instead of the full 255.
        if (showAlerts && !loading){
        	alertsItem.setEnabled(true);
        	alertsItem.getIcon().setAlpha(255);
        }else{
        	alertsItem.setEnabled(false);
        	alertsItem.getIcon().setAlpha(130);
        }
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		super.onOptionsItemSelected(item);
		
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			break;
		case R.id.action_search_results_refine:
			// The refine screen receives the current facets and selections; its answer returns to
			// onActivityResult under REFINE_SEARCH_REQUEST.
			Intent refineIntent = new Intent(this, SearchRefineActivity.class);
			refineIntent.putExtra("facets", facets);
			refineIntent.putExtra("selectedValues", selectedValues);
			startActivityForResult(refineIntent, REFINE_SEARCH_REQUEST);
			break;
		case R.id.action_search_results_add_notification:
			if(notificationExists){
				removeNotification();
			}else{
				addNotification(false);
			}
			break;
		default:
			break;
		}
		
		return true;
	}
	
	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		switch (resultCode) {
		// Only the first page shows the full-screen progress and locks the menu; later pages load
		// behind the visible list.
		case SearchService.RESULTS_CODE_SEARCH_RUNNING:
			if(page == 1){
				loading = true;
				supportInvalidateOptionsMenu();
				linlaHeaderProgress.setVisibility(View.VISIBLE);
				messageTextView.setVisibility(View.GONE);
			}
			break;
		case SearchService.RESULTS_CODE_SEARCH_OK:
			loading = false;
			searchTitle = resultData.getString("searchTitle");
			distance = resultData.getInt("distance");
			totalResults = resultData.getInt("totalResults");
			
			// A search started from a reverse URI learns its what and where only from the first
			// response; they are copied in and the URI cleared, so later page requests carry the
			// explicit terms, and alert state is looked up again.
			if(search.getWhat().isEmpty() && search.getWhere().isEmpty() && !search.getReverseUri().isEmpty()){
				search.setWhat(resultData.getString("what"));
				search.setWhere(resultData.getString("where"));
				search.setReverseUri("");
				notificationExists = notificationsDAO.notificationExists(search.getWhat(), search.getWhere(), search.getCountry());
			}
			
			searchTitleTV.setText(searchTitle);

			String searchDate = resultData.getString("date");
			
			// A dated result writes that date as both date and action date of any saved alert for
			// this search, in the database and through NotificationService.
			if(searchDate != null && !"".equals(searchDate)){
				date = searchDate;
				Notification notification = notificationsDAO.getNotificationByWhatAndWhereAndCountry(search.getWhat(), search.getWhere(), country);
				if(notification != null){
					notification.setDate(searchDate);
					notification.setActionDate(searchDate);
					this.notificationsDAO.saveOrUpdateNotification(notification);
					updateNotification(notification);
				}
			}
			
			ArrayList<Offer> newOffers = resultData.getParcelableArrayList("offers");
			// Update facets with the retrieved ones
			if(newOffers != null && newOffers.size() > 0){
				ArrayList<Facet> searchFacets = resultData.getParcelableArrayList("facets");
				updateFacetsWithNewFacets(searchFacets);
			}

			
			// Page 1, including one started by a refine or suggestion, replaces the list; later
			// pages append to it.
			if(page == 1) {
				offers = newOffers;
				adapter.updateResults(offers);
				
				if(offers != null && offers.size() > 0){
					showRefine = true;
					// Alerts are offered only once some result has supplied a date, since a new
					// alert stores it.
					if(date != null && !"".equals(date)){
						showAlerts = true;
					}
					// For example 20 offers on page 1 allow another page, while 12 offers do not.
					if(offers.size() >= maxOffersPerPage && page < maxPages){
						moreOffers = true;
					}else{
						moreOffers = false;
					}

					refreshVisitedOffers();
					
					String didYouMeanResult = resultData.getString("didYouWrite");
					// The spannable is emptied on every first-page result so text from an
					// earlier suggestion never leaks into the new one.
					spannable.clear();
					// Without a suggestion the cached term and count are cleared and the header
					// row disappears.
					if(didYouMeanResult == null ){ // did you mean has no value delete cache
						didYouWriteWhat = null;
						didYouWriteResults = 0; 
						didYouMean = false;
					}else{
						didYouMean = true;
						// what is replaced with the term the service actually searched.
						search.setWhat(resultData.getString("what"));
				        // The value holds a term and a count separated by a pipe: "nurse|35" gives
				        // the term nurse and a count of 35, while a non-numeric count falls back
				        // to 0.
				        String[] tokens = didYouMeanResult.split("\\|");
				        didYouWriteWhat = tokens[0];
				        try{
				        	didYouWriteResults = Integer.parseInt(tokens[1]);
				        }catch (NumberFormatException e){
				        	didYouWriteResults = 0;
				        }
				        
				    	notificationExists = notificationsDAO.notificationExists(search.getWhat(), search.getWhere(), search.getCountry());
				        
				        // With no results the suggestion is grey throughout with only the term
				        // bold; with results the term is bold and the whole suggestion underlined.
				        if (didYouWriteResults == 0){ // has no results
				        	textValueDidYouMean = getResources().getString(R.string.search_results_did_you_mean_has_no_results,didYouWriteWhat);
				        	spannable.append(textValueDidYouMean);
				        	int start = textValueDidYouMean.indexOf(didYouWriteWhat);
				        	int end = start+didYouWriteWhat.length();
				        	
			        		
				        	spannable.setSpan(new StyleSpan(Typeface.BOLD) ,start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			        		spannable.setSpan(new ForegroundColorSpan(Color.GRAY), 0, textValueDidYouMean.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				        }else if(didYouWriteResults > 0){
				        	textValueDidYouMean = getResources().getQuantityString(R.plurals.search_results_did_you_mean_has_results,didYouWriteResults,didYouWriteWhat,didYouWriteResults);
				        	spannable.append(textValueDidYouMean);
				    		int start = textValueDidYouMean.indexOf(didYouWriteWhat);
				    		int end = start+didYouWriteWhat.length();
				    		spannable.setSpan(new StyleSpan(Typeface.BOLD) ,start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				    		spannable.setSpan(new UnderlineSpan(), 0, textValueDidYouMean.length() , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				    		
				        }
				        // The "did you mean" line for the searched term is inserted at the start;
				        // the spans above use exclusive bounds, so they shift past the inserted
				        // text instead of covering it.
				        textValueDidYouMean = getResources().getString(R.string.search_results_did_you_mean_text, resultData.getString("what"))+"\n";
				        spannable.insert(0,textValueDidYouMean);
					}
					// The suggestion row may have come or gone, which changes the row count.
					adapter.notifyDataSetChanged();
					
					// ie, ru and us use https in both the deep link and the web URL, other
					// countries use http; both append the response's searchUri to the country's
					// base.
					if(!indexed){
						Uri web_url;
						if("ie".equals(search.getCountry()) || "ru".equals(search.getCountry()) || "us".equals(search.getCountry())){
							app_uri = Uri.parse("android-app://com.dorlevo.searchjobs/https/"+CountryHelper.getCountryAppUri(search.getCountry())+resultData.getString("searchUri"));
							web_url = Uri.parse(CountryHelper.getCountryUrl(search.getCountry(), "https://")+resultData.getString("searchUri"));
						}else{
							app_uri = Uri.parse("android-app://com.dorlevo.searchjobs/http/"+CountryHelper.getCountryAppUri(search.getCountry())+resultData.getString("searchUri"));
							web_url = Uri.parse(CountryHelper.getCountryUrl(search.getCountry(), "http://")+resultData.getString("searchUri"));
						}
						
						
						AppIndexingLink indexLink = new AppIndexingLink(app_uri, web_url, offerListView);
						
						List<AppIndexingLink> outlinks = new ArrayList<AppIndexingLink>();
						outlinks.add(indexLink);
						
						AppIndex.AppIndexApi.view(mClient, this, app_uri, searchTitle, web_url, outlinks);
						
						indexed = true;
					}
					
				}else{
					// An empty first page ends paging and shows the no-results message in place of
					// the list.
					moreOffers = false;
					messageTextView.setText(R.string.search_results_no_results_message);
					messageTextView.setVisibility(View.VISIBLE);
					linlaHeaderProgress.setVisibility(View.GONE);
				}
			}else{
				// Appending to the shared list object is enough for the adapter, which holds the
				// same reference since page 1.
				offers.addAll(newOffers);
				adapter.updateResults(offers);
				
				if(newOffers != null && newOffers.size() > 0){
					// Same bounds as on page 1; once page reaches 10 no further page is requested.
					if(offers.size() >= maxOffersPerPage && page < maxPages){
						moreOffers = true;
					}else{
						moreOffers = false;
					}
					
					refreshVisitedOffers();
				}else{
					moreOffers = false;
				}
				
				// CHECK FOR NOTIFICATION
				if(page >= 2){
					int limit = page * 20;
					Random r = new Random();
					int ticket = r.nextInt(100);
					if(ticket < limit && !notificationExists){
						Notification notification = new Notification(search.getWhat(), search.getWhere(), country, date);
						if(!((MainApplication)getApplication()).notificationWasRequested(notification)){
							addNotification(true);
							((MainApplication)getApplication()).addRequestedNotification(notification);
							Tracker gaTracker = ((MainApplication) getApplication()).getTracker();
							gaTracker.send(new HitBuilders.EventBuilder().setCategory("alert").setAction("automatic").setLabel("show").build());
						}
					}
				}
					
			}
			// Every successful result, empty or not, hides the progress and redraws the menu.
			linlaHeaderProgress.setVisibility(View.GONE);
			supportInvalidateOptionsMenu();
			break;
		// Both error codes end loading, redraw the menu and show their message in place of
		// results.
		case SearchService.RESULTS_CODE_SEARCH_ERROR:
			loading = false;
			supportInvalidateOptionsMenu();
			messageTextView.setText(R.string.global_error);
			messageTextView.setVisibility(View.VISIBLE);
			linlaHeaderProgress.setVisibility(View.GONE);
			break;
		case SearchService.RESULTS_CODE_SEARCH_INTERNET_ERROR:
			loading = false;
			supportInvalidateOptionsMenu();
			messageTextView.setText(R.string.global_internet_connection_error);
			messageTextView.setVisibility(View.VISIBLE);
			linlaHeaderProgress.setVisibility(View.GONE);
			break;
		}
	}
	
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	    // Only an OK answer from the refine screen changes the search; a cancelled refine keeps
	    // the current results.
	    if (requestCode == REFINE_SEARCH_REQUEST) {
	        if (resultCode == RESULT_OK) {
	        	Tracker gaTracker = ((MainApplication) getApplication()).getTracker();
	        	gaTracker.send(new HitBuilders.EventBuilder().setCategory("refine").setAction("done").build());
	        	Bundle extras = data.getExtras();
	        	
	        	// The casts rely on the refine screen returning these three extras with these
	        	// types.
	        	ArrayList<Facet> refinedFacets = (ArrayList<Facet>)extras.get("facets");
	        	selectedValues = (HashMap<FACET_TYPE, ArrayList<String>>)extras.get("selectedValues");
	        	selectedFacets = (HashSet<Facet.FACET_TYPE>)extras.get("selectedFacets");

	        	// The selections are written into the search before the new page 1 request, which
	        	// sends the search as it then stands.
	        	readFacetsIntoSearch(search, selectedValues);

	        	facets = refinedFacets;
	        	page = 1;
	        	directSearch = true;
	        	doSearch();
	        }
	    }
	}
	
	/**
	 * Merges facets by type: each current facet is kept, and a new facet replaces it unless its
	 * type has a selection, so a filtered facet keeps its earlier value list; the resulting order
	 * follows the HashMap and is unspecified.
	 */
	private void updateFacetsWithNewFacets(ArrayList<Facet> newFacets){
		Map<FACET_TYPE, Facet> currentFacets = new HashMap<FACET_TYPE, Facet>(); 
		for(Facet facet : facets){
			currentFacets.put(facet.getFacetType(), facet);
		}
		
		for(Facet newFacet : newFacets){
			if(!selectedFacets.contains(newFacet.getFacetType())){
				currentFacets.put(newFacet.getFacetType(), newFacet);
			}
		}
		
		facets = new ArrayList<Facet>(currentFacets.values());
	}
	
	/**
	 * Writes seven facet types into their search fields, joining values with ^, so COMPANY [A, B]
	 * becomes "A^B"; a missing or empty list clears the field to "", so a deselected facet stops
	 * filtering.
	 */
	private static void readFacetsIntoSearch(Search search, HashMap<FACET_TYPE, ArrayList<String>> facetValues){
		ArrayList<String> values;
		
    	values = facetValues.get(FACET_TYPE.COMPANY);
    	if(values != null && values.size() > 0){
    		search.setCompany(strJoin(values, "^"));
    	}else{
    		search.setCompany("");
    	}
    	   	
    	values = facetValues.get(FACET_TYPE.TITLE);
    	if(values != null && values.size() > 0){
    		search.setTitle(strJoin(values, "^"));	
    	}else{
    		search.setTitle("");
    	}
    	
    	values = facetValues.get(FACET_TYPE.JOBTYPE);
    	if(values != null && values.size() > 0){
    		search.setJobType(strJoin(values, "^"));
    	}else{
    		search.setJobType("");
    	}
    	
    	values = facetValues.get(FACET_TYPE.LOCATION);
    	if(values != null && values.size() > 0){
    		search.setLocation(strJoin(values, "^"));
    	}else{
    		search.setLocation("");
    	}
    	
    	values = facetValues.get(FACET_TYPE.SALARY);
    	if(values != null && values.size() > 0){
    		search.setSalary(strJoin(values, "^"));
    	}else{
    		search.setSalary("");
    	}
    	
    	values = facetValues.get(FACET_TYPE.CATEGORY);
    	if(values != null && values.size() > 0){
    		search.setCategory(strJoin(values, "^"));
    	}else{
    		search.setCategory("");
    	}
    	
    	values = facetValues.get(FACET_TYPE.DATE);
    	if(values != null && values.size() > 0){
    		search.setDate(strJoin(values, "^"));
    	}else{
    		search.setDate("");
    	}
	}
	
	/**
	 * Non-static so it can read moreOffers; it treats growth in the list's item count as a
	 * finished load and requests the next page once per growth when the last rows come into view.
	 */
	public abstract class EndlessScrollListener implements OnScrollListener {
		// The minimum amount of items to have below your current scroll position
		// before loading more.
		private int visibleThreshold = 1;
		// The current offset index of data you have loaded
		private int currentPage = 0;
		// The total number of items in the dataset after the last load
		private int previousTotalItemCount = 0;
		// True if we are still waiting for the last set of data to load.
		private boolean loading = true; 
		// Sets the starting page index
		private int startingPageIndex = 0;


		public EndlessScrollListener() {
		}
		public EndlessScrollListener(int visibleThreshold) {
			this.visibleThreshold = visibleThreshold;
		}
		/**
		 * The start page is used both initially and whenever the list shrinks and the count
		 * resets.
		 */
		public EndlessScrollListener(int visibleThreshold, int startPage) {
			this.visibleThreshold = visibleThreshold;
			this.startingPageIndex = startPage;
			this.currentPage = startPage;
		}
		

		/**
		 * The loading flag used here is the listener's own field, separate from the activity's
		 * loading.
		 */
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,	int visibleItemCount, int totalItemCount) {
			// If the total item count has dropped below the previous one, assume the
			// list is invalidated and should be reset back to initial state
			if (!loading && (totalItemCount < previousTotalItemCount)) {
				// A shrinking count, as when page 1 replaces a longer list, resets the page count;
				// an empty list also waits for the next load.
				this.currentPage = this.startingPageIndex;
				this.previousTotalItemCount = totalItemCount;
				if (totalItemCount == 0) { this.loading = true; }
			}
			
			// If it’s still loading, we check to see if the dataset count has
			// changed, if so we conclude it has finished loading and update the current page
			// number and total item count.
			if (loading && (totalItemCount > previousTotalItemCount)) {
				// loading starts true, so the first rows to arrive count as a completed load and
				// currentPage becomes 1.
				loading = false;
				previousTotalItemCount = totalItemCount;
				currentPage++;
			}

			// If it isn’t currently loading, we check to see if we have breached
			// the visibleThreshold and need to reload more data.
			// If we do need to reload some more data, we execute onLoadMore to fetch the data.
			if (!loading && moreOffers && (totalItemCount - visibleItemCount)<=(firstVisibleItem + visibleThreshold)) {
				// With 20 items, 8 visible and the first at 11, 20-8=12 <= 11+1, so the next page
				// is requested; loading then stays true until the count grows.
				onLoadMore(currentPage + 1, totalItemCount);		
				loading = true;
			}
		}


		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
		
		// Defines the process for actually loading more data based on page
		public abstract void onLoadMore(int page, int totalItemsCount);
	}

	/**
	 * Sends the current search, page, distance and directSearch to SearchService with the receiver
	 * attached, so results return to onReceiveResult; all four are read at call time, so callers
	 * set them first.
	 */
	private void doSearch(){
    	// Intent to launch searching process
    	searchIntent = new Intent(getApplicationContext(), SearchService.class);
    	searchIntent.putExtra("receiver", receiver);
    	searchIntent.putExtra("command", "query");
    	searchIntent.putExtra("search", search);
		searchIntent.putExtra("page", page);
		searchIntent.putExtra("distance", distance);
		searchIntent.putExtra("directSearch", directSearch);
    	
    	startService(searchIntent);
		
    }
	
	/**
	 * Asks before saving an alert for the current search; the message names what and where,
	 * whichever are non-blank, and the dialog cannot be dismissed without a button. automatic only
	 * selects the analytics label.
	 */
	private void addNotification(final boolean automatic){
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		
		alert.setTitle(R.string.search_results_add_notification_title);
		
		if(search.getWhat() != null && !search.getWhat().trim().isEmpty() && search.getWhere() != null && !search.getWhere().trim().isEmpty()){
			alert.setMessage(getResources().getString(R.string.search_results_add_notification_message_what_where,search.getWhat(), search.getWhere()));
		}else if(search.getWhat() != null && !search.getWhat().trim().isEmpty()){
			alert.setMessage(getResources().getString(R.string.search_results_add_notification_message_what,search.getWhat()));
		}else if(search.getWhere() != null && !search.getWhere().trim().isEmpty()){
			alert.setMessage(getResources().getString(R.string.search_results_add_notification_message_where,search.getWhere()));
		}else{
			alert.setMessage(R.string.search_results_add_notification_message);
		}
		
		alert.setPositiveButton(R.string.search_results_add_notification_ok_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				 
				// The alert stores the latest result date; afterwards the full list is synced and
				// the menu redrawn with the remove icon.
				Notification notification = new Notification(search.getWhat(), search.getWhere(), country, date);
		    	notificationsDAO.saveOrUpdateNotification(notification);
		    	notificationExists = true;
		    	synchroNotifications();
		    	supportInvalidateOptionsMenu();
		    	if(automatic){
		    		Tracker gaTracker = ((MainApplication) getApplication()).getTracker();
		    		gaTracker.send(new HitBuilders.EventBuilder().setCategory("alert").setAction("automatic").setLabel("create").build());
		    	}else{
		    		Tracker gaTracker = ((MainApplication) getApplication()).getTracker();
		    		gaTracker.send(new HitBuilders.EventBuilder().setCategory("alert").setAction("create").setLabel("results").build());
		    	}
			}
		});
		
		alert.setNegativeButton(R.string.global_cancel_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		alert.setCancelable(false);
		alert.show();
	}
	
	
	/**
	 * Same confirmation for deleting the alert matching what, where and country; the shown dialog
	 * is then widened to the screen width.
	 */
	private void removeNotification(){
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		
		alert.setTitle(R.string.search_results_remove_notification_title);
		
		if(search.getWhat() != null && !search.getWhat().trim().isEmpty() && search.getWhere() != null && !search.getWhere().trim().isEmpty()){
			alert.setMessage(getResources().getString(R.string.search_results_remove_notification_message_what_where,search.getWhat(), search.getWhere()));
		}else if(search.getWhat() != null && !search.getWhat().trim().isEmpty()){
			alert.setMessage(getResources().getString(R.string.search_results_remove_notification_message_what,search.getWhat()));
		}else if(search.getWhere() != null && !search.getWhere().trim().isEmpty()){
			alert.setMessage(getResources().getString(R.string.search_results_remove_notification_message_where,search.getWhere()));
		}else{
			alert.setMessage(R.string.search_results_remove_notification_message);
		}
		
		alert.setPositiveButton(R.string.search_results_remove_notification_ok_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				 
				Notification notification = notificationsDAO.getNotificationByWhatAndWhereAndCountry(search.getWhat(), search.getWhere(), search.getCountry());
		    	notificationsDAO.removeNotification(notification);
		    	notificationExists = false;
		    	synchroNotifications();
		    	supportInvalidateOptionsMenu();
		    	Tracker gaTracker = ((MainApplication) getApplication()).getTracker();
		    	gaTracker.send(new HitBuilders.EventBuilder().setCategory("alert").setAction("delete").setLabel("results").build());
			}
		});
		
		alert.setNegativeButton(R.string.global_cancel_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		alert.setCancelable(false);
		AlertDialog window = alert.show();
		window.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}
	
	
	/**
	 * Sends every stored alert to NotificationService with the synchoall command; its receiver
	 * ignores the reply.
	 */
	private void synchroNotifications(){
		// RESULT RECEIVER
		NotificationResultReceiver receiver = new NotificationResultReceiver(new Handler());
		receiver.setReceiver(new NotificationResultReceiver.Receiver() {
			@Override
			public void onReceiveResult(int resultCode, Bundle resultData) {
				// The synchronization result is not used
			}
		});
		
		ArrayList<Notification> notifications = notificationsDAO.getAllNotifications();

		Intent synchroIntent = new Intent(getApplicationContext(), NotificationService.class);
		synchroIntent.putExtra("receiver", receiver);
		synchroIntent.putExtra("command", "synchoall");
		synchroIntent.putParcelableArrayListExtra("notifications", notifications);
		
		startService(synchroIntent);
		
	}
	
	/**
	 * Sends one alert with the synchone command; the reply is ignored.
	 */
	private void updateNotification(Notification notificationToUpdate){
		// RESULT RECEIVER
		NotificationResultReceiver receiver = new NotificationResultReceiver(new Handler());
		receiver.setReceiver(new NotificationResultReceiver.Receiver() {
			@Override
			public void onReceiveResult(int resultCode, Bundle resultData) {
				// The update result is not used
			}
		});
		
		
		Intent updateIntent = new Intent(getApplicationContext(), NotificationService.class);
		updateIntent.putExtra("receiver", receiver);
		updateIntent.putExtra("command", "synchone");
		updateIntent.putExtra("notification", notificationToUpdate);
		
		startService(updateIntent);
	}
	
	
	/**
	 * Looks up visited records for all loaded offers' id hashes in one DAO call, rebuilds
	 * visitedHash from them and sets each offer's visited flag, replacing marks added by clicks
	 * with what the database holds.
	 */
	private void refreshVisitedOffers(){
		ArrayList<String> idHashes = new ArrayList<String>();
		
		for(Offer offer : offers){
			idHashes.add(offer.getIdHash());
		}
		ArrayList<VisitedOffer> visitedOffers = visitedOffersDAO.getVisitedOffersWhereIdHash(idHashes);
		visitedHash = new HashSet<String>();
		
		for(VisitedOffer visitedOffer : visitedOffers){
			visitedHash.add(visitedOffer.getIdHash());
		}
		
		for(Offer offer : offers){
			if(visitedHash.contains(offer.getIdHash())){
				offer.setVisited(true);	
			}else{
				offer.setVisited(false);
			}
		}
		
		adapter.notifyDataSetChanged();
	}
	
	// This is the Adapter being used to display the list's data
    private class SearchResultsAdapter extends ArrayAdapter<Offer> {
      /**
       * The adapter reads its own list reference in getCount, getItem and getView, so
       * updateResults can swap lists without touching ArrayAdapter's storage.
       */
      private final Context context;
      private ArrayList<Offer> offers;

      public SearchResultsAdapter(Context context, int resource, int textViewResourceId, List<Offer> objects) {
        super(context, resource, textViewResourceId, objects);
        this.context = context;
        // The cast requires callers to pass an ArrayList.
        this.offers = (ArrayList<Offer>) objects;
      }
      
      /**
       * Row 0 is the header (type 1) only while didYouMean is set; every other row is an offer
       * (type 0).
       */
      @Override
      public int getItemViewType (int position) {
    	  return (position == 0 && didYouMean) ? 1 : 0;
      }
      
      @Override
      public int getViewTypeCount() {
        return 2;
      }
      
      @Override
      public Offer getItem(int position) {
        // Shifted by one while the header is shown, matching the click handler.
        return offers.get(didYouMean ? position-1 : position);
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        int type = getItemViewType(position);
        
        ViewHolderItem viewHolder;

        // check if the view already exists if so, no need to inflate and findViewById again!
        if (view == null) {
          // Inflate the view since it does not exist
          LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          viewHolder = new ViewHolderItem();

          switch (type) {
              case 0:
                  view = inflater.inflate(R.layout.row_search_results, parent, false);
                  viewHolder.titleView = (TextView) view.findViewById(R.id.rowResultsTitle);
                  viewHolder.subtitleView = (TextView) view.findViewById(R.id.rowResultsSubtitle);
                  break;
              case 1:
                  view = inflater.inflate(R.layout.did_you_mean_search_results, parent, false);
                  viewHolder.titleView = (TextView) view.findViewById(R.id.didYouMeanResults);
                  break;
        	  }  
          

          // Cache the viewHolder object inside the fresh view
          view.setTag(viewHolder);
        }else{
          // View already exists, get the cached viewHolder object from the view
          viewHolder = (ViewHolderItem) view.getTag();
        }
        
        
        // Set the data into the views
        switch (type) {
        case 0:
        	// Looks the subtitle up again if the holder lacks one.
        	if(viewHolder.subtitleView == null){
        		viewHolder.subtitleView = (TextView) view.findViewById(R.id.rowResultsSubtitle);
        	}
            Offer offer = offers.get(didYouMean ? position-1 : position); 
            viewHolder.titleView.setText(offer.getOffTitle());
            viewHolder.titleView.setTextColor(Color.BLACK);
            viewHolder.subtitleView.setText(SearchJobsUtils.textForCompanyAndLocation(offer.getOffCompany(), offer.getOffLocation()));
            // Visited offers get the visited title and subtitle styles, others the normal ones,
            // and both cases are set so recycled rows never keep the wrong style.
            if(offer.isVisited()){
            	viewHolder.titleView.setTextAppearance(getContext(), R.style.twoLineListStyleVisitedTitle);
            	viewHolder.subtitleView.setTextAppearance(getContext(), R.style.twoLineListStyleVisitedSubtitle);
            }else{
            	viewHolder.titleView.setTextAppearance(getContext(), R.style.twoLineListStyleTitle);
            	viewHolder.subtitleView.setTextAppearance(getContext(), R.style.twoLineListStyleSubtitle);
            }
            break;
        case 1:
        	// The header shows the spannable built in onReceiveResult.
        	viewHolder.titleView.setText(spannable);
            break;
        }
        
        return view;
      }
      
      @Override
      public int getCount() {
    	  // With the header shown the count grows by one: 20 offers give 21 rows; a null list
    	  // gives 0.
    	  return offers == null? 0 : (didYouMean ? offers.size()+1 : offers.size());
      }

      /**
       * Callers keep the same list object, so later appends in onReceiveResult are seen here after
       * a notify.
       */
      public void updateResults(ArrayList<Offer> newOffers) {

        //Sets the offers
        this.offers = newOffers;
        //Triggers the list update
        notifyDataSetChanged();
      }
      
      /**
       * Cached in each row's tag; header rows use only titleView.
       */
      class ViewHolderItem {
        TextView titleView;
        TextView subtitleView;
      }    

    }
}
