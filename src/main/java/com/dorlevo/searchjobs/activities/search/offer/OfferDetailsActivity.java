/*
 * Shows one job offer fetched by idhash and country from a background service, and lets the user
 * apply, share it or toggle it as a favourite. onCreate reads the launch extras, records the offer
 * as visited and starts OfferService with a result receiver; onReceiveResult then fills the views
 * or shows an error. The flags offerLoaded, expiredLoadedOk and isFavourite are what
 * onPrepareOptionsMenu reads to enable items and pick the favourite icon, so each change to them
 * is followed by supportInvalidateOptionsMenu. When launched from a deep link, the screen hands
 * the loaded offer to the apply screen and closes itself.
 */
package com.dorlevo.searchjobs.activities.search.offer;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dorlevo.searchjobs.MainApplication;
import com.dorlevo.searchjobs.R;
import com.dorlevo.searchjobs.activities.search.apply.OfferApplyActivity;
import com.dorlevo.searchjobs.model.Favourite;
import com.dorlevo.searchjobs.model.Offer;
import com.dorlevo.searchjobs.model.VisitedOffer;
import com.dorlevo.searchjobs.persistence.dao.FavouritesDAO;
import com.dorlevo.searchjobs.persistence.dao.VisitedOffersDAO;
import com.dorlevo.searchjobs.persistence.helper.DatabaseManager;
import com.dorlevo.searchjobs.services.OfferService;
import com.dorlevo.searchjobs.services.receivers.OfferResultReceiver;
import com.dorlevo.searchjobs.utils.SearchJobsUtils;

import java.util.Date;

public class OfferDetailsActivity extends ActionBarActivity implements OfferResultReceiver.Receiver{
	
	/**
	 * Extra keys read from the launching intent; the idhash and country keys are reused for the
	 * request sent to OfferService.
	 */
	public static final String PARAM_IDHASH = "idhash";
	public static final String PARAM_COUNTRY = "country";
	public static final String PARAM_DEEP_LINKING = "deepLinking";
	
	private static final String TAG = "OfferDetailsActivity";

	private String idHash;
	private String country;
	private boolean deepLinking = false;
	/**
	 * Null until an OK result arrives; the favourite and share actions read it, and they are only
	 * enabled once offerLoaded or expiredLoadedOk is set, both after this is assigned.
	 */
	private Offer offer;
	/**
	 * True only after a non-expired offer loads; it enables the share item and, together with
	 * expiredLoadedOk, the favourite item.
	 */
	private boolean offerLoaded;
	/**
	 * Set when the loaded offer is expired, so the favourite item stays usable while sharing stays
	 * disabled; nothing here sets it back to false.
	 */
	private boolean expiredLoadedOk;
	/**
	 * Mirrors the favourites table for idHash; reread on each resume and flipped by the two
	 * favourite methods.
	 */
	private boolean isFavourite;
	
	private VisitedOffersDAO visitedOffersDAO;
	/**
	 * Created in onCreate and detached in onDestroy.
	 */
	private OfferResultReceiver receiver;
	
	TextView offerDetailsErrorMessageTV;
	
	TextView offerTitleTV;
	
	/**
	 * Company, location, salary and job type each use a title view, a value view and a wrapping
	 * layout, and all three are hidden together when the value is null or empty.
	 */
	TextView offerCompanyTitleTV;
	
	TextView offerCompanyTV;
	
	LinearLayout companyLayout;
	
	TextView offerLocationTitleTV;
	
	TextView offerLocationTV;
	
	LinearLayout locationLayout;
	
	TextView offerSalaryTitleTV;
	
	TextView offerSalaryTV;
	
	LinearLayout salaryLayout;
	
	TextView offerJobtypeTitleTV;
	
	TextView offerJobtypeTV;
	
	LinearLayout jobtypeLayout;
	
	TextView offerDescriptionTV;
	
	TextView offerSiteTV;
	
	Button offerDetailsApplyButton;
	
	/**
	 * The whole layout is hidden on success, but on errors only the inner bar is hidden and the
	 * layout stays visible.
	 */
	RelativeLayout  progressIndicatorLayout;
	
	ProgressBar progressIndicator;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The up arrow arrives as android.R.id.home and is handled by finish in
		// onOptionsItemSelected.
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_offer_details);
		this.offerDetailsErrorMessageTV = (TextView)findViewById(R.id.offerDetailsErrorMessage);
		this.offerTitleTV = (TextView)findViewById(R.id.offerDetailsTitle);
		this.offerCompanyTitleTV = (TextView)findViewById(R.id.offerDetailsCompanyTitle);
		this.offerCompanyTV = (TextView)findViewById(R.id.offerDetailsCompany);
		this.companyLayout = (LinearLayout)findViewById(R.id.companyLayout);
		this.offerLocationTitleTV = (TextView)findViewById(R.id.offerDetailsLocationTitle);
		this.offerLocationTV = (TextView)findViewById(R.id.offerDetailsLocation);
		this.locationLayout = (LinearLayout)findViewById(R.id.locationLayout);
		this.offerSalaryTitleTV = (TextView)findViewById(R.id.offerDetailsSalaryTitle);
		this.offerSalaryTV = (TextView)findViewById(R.id.offerDetailsSalary);
		this.salaryLayout = (LinearLayout)findViewById(R.id.salaryLayout);
		this.offerJobtypeTitleTV = (TextView)findViewById(R.id.offerDetailsJobtypeTitle);
		this.offerJobtypeTV = (TextView)findViewById(R.id.offerDetailsJobtype);
		this.jobtypeLayout = (LinearLayout)findViewById(R.id.jobtypeLayout);
		this.offerDescriptionTV = (TextView)findViewById(R.id.offerDetailsDescription);
		this.offerSiteTV = (TextView)findViewById(R.id.offerDetailsSite);
		this.offerDetailsApplyButton = (Button)findViewById(R.id.offerDetailsApplyButton);
		this.progressIndicatorLayout = (RelativeLayout)findViewById(R.id.offerDetailsProgress);
		this.progressIndicator = (ProgressBar)findViewById(R.id.offerDetailsProgressIndicator);
		
		this.offerDetailsApplyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				applyOffer();
			}
		});
		// The spinner is shown before the request starts and stays until a result code from
		// onReceiveResult hides it.
		progressIndicatorLayout.setVisibility(View.VISIBLE);
		// The activity needs launch extras; without any, getExtras returns null and the next line
		// throws.
		Bundle extras = getIntent().getExtras();
		idHash = extras.getString(PARAM_IDHASH);
		country = extras.getString(PARAM_COUNTRY);
		// getBoolean returns false when the extra is absent, so a normal launch is not treated as
		// a deep link.
		deepLinking = extras.getBoolean(PARAM_DEEP_LINKING);
		
		visitedOffersDAO = new VisitedOffersDAO(DatabaseManager.getInstance().getmDatabase(), getApplicationContext());
		// The offer is recorded as visited before it loads, so a failed load still counts; the
		// DAO's limit-based removal runs after each insert.
		VisitedOffer vo = new VisitedOffer(idHash);
		visitedOffersDAO.saveVisitedOffer(vo);
		visitedOffersDAO.removeVisitedOffersByLimit();
		
		// new Handler() binds to the looper of the calling thread, here the main thread, since
		// onCreate runs there.
		this.receiver = new OfferResultReceiver(new Handler());
		receiver.setReceiver(this);
		Intent offerDetailsIntent = new Intent(getApplicationContext(), OfferService.class);
        // The receiver, the "query" command, idhash and country together form the request to the
        // service.
        offerDetailsIntent.putExtra("receiver", receiver);
        offerDetailsIntent.putExtra("command", "query");
        offerDetailsIntent.putExtra(PARAM_IDHASH, idHash);
        offerDetailsIntent.putExtra(PARAM_COUNTRY, country);

        startService(offerDetailsIntent);
	}
	
	private void applyOffer(){
		Intent offerApplyIntent = new Intent(getApplicationContext(), OfferApplyActivity.class);
		offerApplyIntent.putExtra("offer", offer);
        startActivity(offerApplyIntent);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Read on every resume, so favourite changes made while this screen was hidden show up in
		// the menu.
		FavouritesDAO favouritesDAO = new FavouritesDAO(DatabaseManager.getInstance().getmDatabase(), getApplicationContext());
		isFavourite = favouritesDAO.isFavourite(idHash);
		supportInvalidateOptionsMenu();
		Tracker gaTracker = ((MainApplication)getApplication()).getTracker();
		gaTracker.setScreenName("Offer Screen");
		gaTracker.send(new HitBuilders.AppViewBuilder().build());
	}
	
	@Override
	protected void onDestroy() {
		// Detaching the receiver keeps a late offer from reaching this destroyed screen.
		receiver.setReceiver(null);
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu_offer_details, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		super.onPrepareOptionsMenu(menu);
		MenuItem shareItem = menu.findItem(R.id.action_offer_details_share);
		// Alpha 130 of 255 dims a disabled icon to about half strength; 255 restores it.
		if (offerLoaded){
			shareItem.setEnabled(true);
			shareItem.getIcon().setAlpha(255);
		}
		else{
			shareItem.setEnabled(false);
			shareItem.getIcon().setAlpha(130);
		}
		MenuItem favItem = menu.findItem(R.id.action_offer_details_fav);
		if (isFavourite){
			favItem.setIcon(R.drawable.ic_remove_favourite);
		}
		else{
			favItem.setIcon(R.drawable.ic_add_favourite);
		}
		// Example: an expired offer leaves offerLoaded false but expiredLoadedOk true, so share is
		// dimmed while favourite stays enabled.
		if (!offerLoaded && !expiredLoadedOk){
			favItem.setEnabled(false);
			favItem.getIcon().setAlpha(130);
		}
		else{
			favItem.setEnabled(true);
			favItem.getIcon().setAlpha(255);
		}
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item, including unknown ones, is reported as handled by returning true.
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.action_offer_details_fav:
			// The action toggles, chosen by the current isFavourite value, which each branch then
			// flips.
			if (isFavourite){
				removeFavourite();
			}
			else{
				saveFavourite();
			}
			break;
		case R.id.action_offer_details_share:
			share(offer);
			Tracker gaTracker = ((MainApplication)getApplication()).getTracker();
			gaTracker.send(new HitBuilders.EventBuilder()
			.setCategory("share")
			.setAction("open")
			.build());
			break;
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		// Any code other than these three is ignored and the spinner stays.
		switch (resultCode) {
		// offer loaded
		case OfferService.RESULTS_CODE_OFFER_OK:
			offer = resultData.getParcelable("offer");
			offerTitleTV.setText(offer.getOffTitle());
			offerCompanyTV.setText(offer.getOffCompany());
			// null and "" are treated alike, so an empty company hides its whole row.
			if (offer.getOffCompany() == null || "".equals(offer.getOffCompany())){
				offerCompanyTitleTV.setVisibility(View.GONE);
				offerCompanyTV.setVisibility(View.GONE);
				companyLayout.setVisibility(View.GONE);
			}
			offerLocationTV.setText(offer.getOffLocation());
			if (offer.getOffLocation() == null || "".equals(offer.getOffLocation())){
				offerLocationTitleTV.setVisibility(View.GONE);
				offerLocationTV.setVisibility(View.GONE);
				locationLayout.setVisibility(View.GONE);
			}
			offerSalaryTV.setText(offer.getOffSalary());
			if (offer.getOffSalary() == null || "".equals(offer.getOffSalary())){
				offerSalaryTitleTV.setVisibility(View.GONE);
				offerSalaryTV.setVisibility(View.GONE);
				salaryLayout.setVisibility(View.GONE);
			}
			offerJobtypeTV.setText(offer.getOffJobType());
			if (offer.getOffJobType() == null || "".equals(offer.getOffJobType())){
				offerJobtypeTitleTV.setVisibility(View.GONE);
				offerJobtypeTV.setVisibility(View.GONE);
				jobtypeLayout.setVisibility(View.GONE);
			}
			offerDescriptionTV.setText(offer.getOffDescr());
			String time;
			// Worked cases: 0 gives the "today" text, 1 "yesterday", 12 the days-ago text filled
			// with 12, and 45 the "more than 30" text.
			int diffDays = offer.getDiffDays();
			if (diffDays == 0){
				time = getApplicationContext().getResources().getString(R.string.offer_details_days_today);
			}
			else if (diffDays == 1){
				time = getApplicationContext().getResources().getString(R.string.offer_details_days_yesterday);
			}
			else if (diffDays <= 30){
				time = getApplicationContext().getResources().getString(R.string.offer_details_days_days_ago,diffDays);
			}
			else time = getApplicationContext().getResources().getString(R.string.offer_details_days_more_than_30);
			// For an expired offer the site line is replaced by a bold expired notice at 20 scaled
			// pixels, and the computed age text is not shown.
			if (offer.isExpired()){
				offerSiteTV.setText(getApplicationContext().getResources().getString(R.string.offer_details_offer_expired));
				offerSiteTV.setTypeface(null,Typeface.BOLD);
				offerSiteTV.setTextSize(20);
				expiredLoadedOk = true;
			}
			else offerSiteTV.setText(getApplicationContext().getResources().getString(R.string.offer_details_site_title,time,offer.getOffSite()));
			progressIndicatorLayout.setVisibility(View.GONE);
			// An expired offer hides the apply button and leaves offerLoaded false, so only the
			// favourite action stays enabled.
			if (offer.isExpired()){
				offerDetailsApplyButton.setVisibility(View.GONE);
				offerLoaded = false;
				supportInvalidateOptionsMenu();
			}
			else{
				offerDetailsApplyButton.setVisibility(View.VISIBLE);
				offerLoaded = true;
				supportInvalidateOptionsMenu();
			}
			// A deep-link launch passes the loaded offer straight to the apply screen and
			// finishes, so this screen does not stay on the back stack.
			if (deepLinking){
				applyOffer();
				this.finish();
			}
			break;
		// loading error
		case OfferService.RESULTS_CODE_OFFER_ERROR:
			// Only the bar is hidden here so the error text can be shown; offerLoaded is cleared
			// and the menu redrawn with sharing disabled.
			progressIndicator.setVisibility(View.GONE);
			offerDetailsErrorMessageTV.setText(R.string.offer_details_loading_error);
			offerLoaded = false;
			supportInvalidateOptionsMenu();
			break;
		// no internet connection
		case OfferService.RESULTS_CODE_OFFER_INTERNET_ERROR:
			progressIndicator.setVisibility(View.GONE);
			offerDetailsErrorMessageTV.setText(R.string.global_internet_connection_error);
			offerLoaded = false;
			supportInvalidateOptionsMenu();
			break;
		}
	}
	
	private void saveFavourite(){
		// Only title, idhash, company and location are copied; the country comes from the launch
		// extras, not the offer, and the date is the save time.
		Favourite favourite = new Favourite();
		favourite.setOffTitle(offer.getOffTitle());
		favourite.setIdHash(offer.getIdHash());
		favourite.setOffCompany(offer.getOffCompany());
		favourite.setOffLocation(offer.getOffLocation());
		favourite.setCountry(country);
		favourite.setFavouriteDate(new Date());
		
		FavouritesDAO favouritesDAO = new FavouritesDAO(DatabaseManager.getInstance().getmDatabase(), getApplicationContext());
		favouritesDAO.saveFavourite(favourite);
		isFavourite = true;
		supportInvalidateOptionsMenu();
		
		Tracker gaTracker = ((MainApplication)getApplication()).getTracker();
		gaTracker.send(new HitBuilders.EventBuilder()
			.setCategory("favourite")
			.setAction("create")
			.setLabel("offer")
			.build());
	}
	
	private void removeFavourite(){
		FavouritesDAO favouritesDAO = new FavouritesDAO(DatabaseManager.getInstance().getmDatabase(), getApplicationContext());
		// Deletion is keyed on the loaded offer's idhash.
		favouritesDAO.removeFavouriteWithIdHash(offer.getIdHash());
		isFavourite = false;
		supportInvalidateOptionsMenu();
		Tracker gaTracker = ((MainApplication)getApplication()).getTracker();
		gaTracker.send(new HitBuilders.EventBuilder()
			.setCategory("favourite")
			.setAction("delete")
			.setLabel("offer")
			.build());
	}
	
	private void share(Offer offer) {
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		// The text is the title, a company and location line from SearchJobsUtils, a blank line,
		// then the offer's link; the title is also sent as the subject.
		String shareBody = offer.getOffTitle()
		          + "\n"
		          + SearchJobsUtils.textForCompanyAndLocation(offer.getOffCompany(), offer.getOffLocation())
		          + "\n\n"
		          + offer.getJijUrl();
		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, offer.getOffTitle());
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
		String shareTitle = getResources().getString(R.string.global_share_action);
		// A chooser is always shown, so the user picks the target app each time.
		startActivity(Intent.createChooser(sharingIntent, shareTitle));
	}
}
