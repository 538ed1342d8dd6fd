/*
 * Maps short country codes to site domain suffixes, builds site URLs and hosts from them, and
 * keeps the user's chosen country in the default shared preferences. One static table, filled once
 * when the class loads, backs every method. getCountry looks the table up in reverse, and the two
 * URL builders read it with a ".co.uk" fallback. setCurrentCountry stores only codes that are keys
 * of the table, while getCurrentCountry returns "uk" when nothing has been saved.
 */
package com.dorlevo.searchjobs.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

public class CountryHelper {

	private static final String TAG = "CountryService";

	  private static HashMap<String, String> countryDomains = new HashMap<String, String>();
	  
	  static  {
		  countryDomains.put("uk", ".co.uk");
		  countryDomains.put("de", ".de");
		  countryDomains.put("fr", ".fr");
		  countryDomains.put("it", ".it");
		  countryDomains.put("pl", ".pl");
		  countryDomains.put("pt", ".pt");
		  countryDomains.put("nl", ".nl");
		  countryDomains.put("ie", ".ie");
		  countryDomains.put("at", ".at");
		  countryDomains.put("ch", ".ch");
		  // This value is a whole host rather than a suffix, so both URL builders test for the
		  // "ru" key and skip the prefix.
		  countryDomains.put("ru", "russia.dorlevo.com");
		  countryDomains.put("us", ".com");
		  countryDomains.put("ca", ".ca");
		  countryDomains.put("ar", ".com.ar");
		  countryDomains.put("br", ".com.br");
		  countryDomains.put("mx", ".com.mx");
		  countryDomains.put("co", ".com.co");
		  countryDomains.put("cl", ".cl");
		  countryDomains.put("in", ".co.in");
		  countryDomains.put("au", ".com.au");
		  countryDomains.put("hk", ".com.hk");
		  countryDomains.put("ph", ".com.ph");
		  countryDomains.put("za", ".co.za");
		  countryDomains.put("ve", ".co.ve");
		  countryDomains.put("ec", ".com.ec");
		  countryDomains.put("pe", ".com.pe");
	  }
	  
	  /**
	   * Scans the entries for a value that matches case-insensitively and returns that key, so
	   * ".CO.UK" gives "uk"; no match, including a null argument, gives the empty string.
	   */
	  public static String getCountry(String couDomain) {
		  String country = "";
		  for (Map.Entry<String, String> entry: countryDomains.entrySet()) {
			  if (entry.getValue().equalsIgnoreCase(couDomain)) {
				  country = entry.getKey();
				  break;
			  }
		  }
		  return country;
	  }
	  
	  public static String getCountryUrl(String country, String scheme) {

		  String couDomain = countryDomains.get(country);
		    // The fallback changes only the domain, and the "ru" test below checks the code, so an
		    // unknown code always takes the prefixed branch.
		    if ((couDomain ==  null) || "".equals(couDomain)) {
		      couDomain = ".co.uk";
		    } 
		    String couUrl; 
		    if ("ru".equals(country)) {
		      couUrl = scheme + couDomain;
		    }	    
		    else {
		      couUrl = scheme + "www.dorlevo" + couDomain;
		    }
		    return couUrl;
	  }
	  
	  
	  /**
	   * Same lookup and fallback as getCountryUrl, but returns the host alone without a scheme.
	   */
	  public static String getCountryAppUri(String country) {

		  String couDomain = countryDomains.get(country);
		    if ((couDomain ==  null) || "".equals(couDomain)) {
		      couDomain = ".co.uk";
		    } 
		    String couUrl; 
		    if ("ru".equals(country)) {
		      couUrl = couDomain;
		    }	    
		    else {
		      couUrl = "www.dorlevo" + couDomain;
		    }
		    return couUrl;
	  }
	  
	  public static String getCurrentCountry(Context context) {
		  SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		  String country = sharedPref.getString("country", "uk");
		  return country;
	  }
	  
	  /**
	   * Codes missing from the table are ignored, so only supported codes are ever saved; commit
	   * writes synchronously.
	   */
	  public static void setCurrentCountry(Context context, String country) {
		  if (countryDomains.containsKey(country)) {
	        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
	    	 SharedPreferences.Editor editor = sharedPref.edit();
	     	 editor.putString("country", country);
	    	 editor.commit();
		  }
	  }
}
