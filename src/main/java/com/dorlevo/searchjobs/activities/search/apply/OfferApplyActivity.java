/*
 * Shows the offer's page in a web view that fills the screen, with an up arrow that closes the
 * screen. It also reports the apply screen to analytics each time it comes to the front.
 */
package com.dorlevo.searchjobs.activities.search.apply;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dorlevo.searchjobs.MainApplication;
import com.dorlevo.searchjobs.constants.Constants;
import com.dorlevo.searchjobs.model.Offer;

/**
 * Shows the page of the offer it is given, where the user applies.
 */
public class OfferApplyActivity extends ActionBarActivity {

	public static final String PARAM_OFFER = "offer";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		WebView webView = new WebView(this);
		// Links followed on the page stay inside this screen.
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		// The offer is read once, from the starting intent under PARAM_OFFER, when the screen is
		// made.
		Offer offer = getIntent().getParcelableExtra(PARAM_OFFER);
		webView.loadUrl(offer.getOffUrl());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Sent on each resume, so coming back from another screen counts as a new view.
		Tracker gaTracker = ((MainApplication) getApplication()).getTracker();
		gaTracker.setScreenName(Constants.APPLY_SCREEN);
		gaTracker.send(new HitBuilders.AppViewBuilder().build());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up finishes this screen, going back to whichever screen started it instead of
			// opening a parent.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
