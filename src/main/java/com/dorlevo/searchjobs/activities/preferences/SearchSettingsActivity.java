/*
 * Shows the preference screen from an XML resource and keeps the country list entry's summary set
 * to the readable name of the saved country. The activity listens to the screen's shared
 * preferences, so each later change refreshes that summary and sends an analytics hit tagged with
 * the country code, while each resume logs a screen view.
 */
package com.dorlevo.searchjobs.activities.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dorlevo.searchjobs.MainApplication;
import com.dorlevo.searchjobs.R;

@SuppressWarnings("deprecation")
public class SearchSettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		SharedPreferences sp = getPreferenceScreen().getSharedPreferences();
		ListPreference listPref = (ListPreference) findPreference("country");
		// The stored code becomes a string resource name through the "cou_" prefix, so the default
		// "uk" looks up cou_uk; with no such string, getIdentifier gives 0 and getString throws.
		String countryPref = sp.getString("country", "uk");
		int countryId = this.getResources().getIdentifier("cou_"+countryPref, "string", this.getPackageName());
		listPref.setSummary(this.getResources().getString(countryId));
		
		// Registered after the first summary is set, so only later changes reach the listener.
		sp.registerOnSharedPreferenceChangeListener(this); 
	}

	
	
	
	@Override
	protected void onResume() {
		super.onResume();
		Tracker gaTracker = ((MainApplication)getApplication()).getTracker();
		gaTracker.setScreenName("Settings screen");
		gaTracker.send(new HitBuilders.AppViewBuilder().build());
	}




	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		Preference pref = findPreference(key);
		// Only list preferences are handled, and the summary is always rebuilt from the "country"
		// value.
		if (pref instanceof ListPreference) {
		     ListPreference listPref = (ListPreference) pref;
		     String countryPref = sharedPreferences.getString("country", "uk");
		     int countryId = this.getResources().getIdentifier("cou_"+countryPref, "string", this.getPackageName());
		     listPref.setSummary(this.getResources().getString(countryId));
		     Tracker gaTracker = ((MainApplication)getApplication()).getTracker();
		     // Custom dimension index 1 carries the raw country code, such as "uk".
		     gaTracker.send(new HitBuilders.AppViewBuilder().setCustomDimension(1, countryPref).build());
		   }
	}
	
}
