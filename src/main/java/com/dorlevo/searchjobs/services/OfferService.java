/*
 * Fetches the full details of one job offer on a background worker. For the command "query",
 * onHandleIntent sends RESULTS_CODE_OFFER_RUNNING and calls getOfferDetails with the id hash and
 * country code from the intent. getOfferDetails posts the device details and stored token to the
 * country's offer URL and converts the reply's offer object with jsonToOffer. It then sends the
 * Offer under RESULTS_OFFER with RESULTS_CODE_OFFER_OK, or an ERROR code otherwise.
 */
package com.dorlevo.searchjobs.services;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.dorlevo.searchjobs.constants.Constants;
import com.dorlevo.searchjobs.helper.CountryHelper;
import com.dorlevo.searchjobs.model.Offer;
import com.dorlevo.searchjobs.utils.SearchJobsUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class OfferService extends IntentService {
	private static final String TAG = "OfferService";
	public OfferService() {
		super(TAG);
	}
	
	/**
	 * Holds the most recent request; each call to getOfferDetails replaces it.
	 */
	HttpPost request;
	
	//Params
	public static final String PARAM_RECEIVER = "receiver";
	public static final String PARAM_COMMAND = "command";
	public static final String PARAM_IDHASH = "idhash";
	public static final String PARAM_COUNTRY = "country";
	
	//Results
	public static final String RESULTS_OFFER = "offer";
	
	//Codes retour
	public static final int RESULTS_CODE_OFFER_RUNNING = 0;
	/**
	 * RUNNING comes first. getOfferDetails sends OK and ERROR, and onHandleIntent sends
	 * INTERNET_ERROR when an exception escapes that method.
	 */
	public static final int RESULTS_CODE_OFFER_OK = 1;
	public static final int RESULTS_CODE_OFFER_ERROR = 2;
	public static final int RESULTS_CODE_OFFER_INTERNET_ERROR = 3;

	//Urls
	private static final String OFFER_URL="/app/v1.1/offers/";

	/**
	 * Set from each intent before getOfferDetails runs, which reads it to send its result.
	 */
	ResultReceiver receiver;
	@Override
	protected void onHandleIntent(Intent intent) {
		receiver = intent.getParcelableExtra(PARAM_RECEIVER);
		//Recuperation du type de commandes
		String command = intent.getStringExtra(PARAM_COMMAND);
		Bundle bundle= new Bundle();
		// Only the literal command "query" is handled; any other command, or none, sends nothing.
		if ("query".equals(command)){
			//mise en route
			receiver.send(RESULTS_CODE_OFFER_RUNNING, Bundle.EMPTY);
			
			try{
				String idHash = intent.getStringExtra(PARAM_IDHASH);
				String country = intent.getStringExtra(PARAM_COUNTRY);
				getOfferDetails(idHash, country);
			}catch(Exception e){
				//Retour de l'erreur
				bundle.putString(Intent.EXTRA_TEXT, e.toString());
				// Failures while building or executing the request, such as a timeout, end here
				// with the exception text under Intent.EXTRA_TEXT.
				receiver.send(RESULTS_CODE_OFFER_INTERNET_ERROR, bundle);
			}
		}
	}

	private void getOfferDetails(String idhash,String country) throws Exception{
		Bundle bundle = new Bundle();
		//1) Preparation de l'appel internet
		JSONObject data = new JSONObject();
		
		SharedPreferences prefs = getApplicationContext().getSharedPreferences("SearchJobs", Context.MODE_PRIVATE);
		// Unlike NotificationService, an empty token is sent as is, with no "-" substitute.
		String token = prefs.getString("registration_id", "");
		data.put("token", token);
		
		data.put("device", Build.BRAND + " " + Build.DEVICE);
		data.put("osName", "android");
		data.put("osVersion", Build.VERSION.SDK_INT);
		
		// The id hash becomes the last path segment after the per-country host from CountryHelper.
		String url = CountryHelper.getCountryUrl(country, "https://") + OFFER_URL + idhash;
		
		//2) Connexion internet
		request = new HttpPost(url);
		request.setEntity(new StringEntity(data.toString(),"UTF-8"));
		request.setHeader("Accept", "application/json");
		request.setHeader("Content-Type", "application/json");

		HttpParams my_httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(my_httpParams, Constants.CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(my_httpParams, Constants.CONNECTION_TIMEOUT);
		HttpClient client = new DefaultHttpClient(my_httpParams);
		HttpResponse response = client.execute(request);

	    int code_status = response.getStatusLine().getStatusCode();

        //Retour
	    try{
		    // A non-200 status, a reply with no "offer" object, or any parse error each send
		    // RESULTS_CODE_OFFER_ERROR with an empty bundle.
		    if (code_status == HttpStatus.SC_OK){
			    String result = SearchJobsUtils.convertStreamToString(response.getEntity().getContent());
		        JSONObject jsonResponse = new JSONObject(result);
		        JSONObject jsonOffer = jsonResponse.getJSONObject("offer");
		        Offer o = jsonToOffer(jsonOffer);
		        // jsonToOffer returns null when any field fails to convert, so one bad field
		        // rejects the whole offer.
		        if (o!=null){
			        bundle.putParcelable(RESULTS_OFFER, o);
			 		receiver.send(RESULTS_CODE_OFFER_OK, bundle);
		        }else{
		        	receiver.send(RESULTS_CODE_OFFER_ERROR, bundle);
		        }
		    }else{
		    	receiver.send(RESULTS_CODE_OFFER_ERROR, bundle);
		    }
		 }catch(Exception e){
			 	receiver.send(RESULTS_CODE_OFFER_ERROR, bundle);
		}
	    // Runs on the paths after a response is received, since the catch above does not rethrow.
	    client.getConnectionManager().shutdown();
	}
	
	/**
	 * Builds a full Offer, setting each field only when its key is present. Most fields are read
	 * with get and cast to String, so a value of another JSON type throws ClassCastException.
	 * That, a bad date, or any other failure is caught and the method returns null, as it also
	 * does for a null input.
	 */
	@SuppressLint("SimpleDateFormat")
	private Offer jsonToOffer(JSONObject jsonOffer){
		Offer offer = null;
		if (jsonOffer==null){
			offer = null;
		}else{
			offer = new Offer();
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			try{
				if (jsonOffer.has("offTitle")){
					offer.setOffTitle(jsonOffer.getString("offTitle"));
				}
				if (jsonOffer.has("idHash")){
					offer.setIdHash((String) jsonOffer.get("idHash"));
				}
				if (jsonOffer.has("offDescr")){
					offer.setOffDescr((String) jsonOffer.get("offDescr"));
				}
				if (jsonOffer.has("offCompany")){
					offer.setOffCompany((String) jsonOffer.get("offCompany"));
				}
				if (jsonOffer.has("offDate")){
					// offDate must match yyyy-MM-dd; a value written with slashes instead of
					// dashes fails to parse and makes the whole offer null.
					Date offDate = df.parse((String) jsonOffer.get("offDate"));
					offer.setOffDate(offDate);
				}
				if (jsonOffer.has("offLocation")){
					offer.setOffLocation((String) jsonOffer.get("offLocation"));
				}
				if (jsonOffer.has("offSalary")){
					offer.setOffSalary((String) jsonOffer.get("offSalary"));
				}
				if (jsonOffer.has("offJobType")){
					offer.setOffJobType((String) jsonOffer.get("offJobType"));
				}
				if (jsonOffer.has("offSite")){
					offer.setOffSite((String) jsonOffer.get("offSite"));
				}
				if (jsonOffer.has("offUrl")){
					offer.setOffUrl(jsonOffer.getString("offUrl"));
				}
				if (jsonOffer.has("expired")){
					offer.setExpired(jsonOffer.getBoolean("expired"));
				}
				if (jsonOffer.has("diffDays")){
					offer.setDiffDays(jsonOffer.getInt("diffDays"));
				}
				if (jsonOffer.has("jijUrl")){
					offer.setJijUrl(jsonOffer.getString("jijUrl"));
				}
			}catch(Exception e){
				// Drops the partly filled offer so callers get either a complete Offer or null.
				offer = null;
			}
		}
		return offer;
	}

}
