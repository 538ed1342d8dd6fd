/*
 * Runs four notification commands on a background worker: fetching badge counts for a list of
 * saved searches, fetching one page of offers for a single search, and synchronising either all
 * saved searches or one with the server. onHandleIntent reads the command string and the caller's
 * ResultReceiver from the intent, sends a RUNNING code, then calls the matching private method.
 * That method builds a JSON body from device details, the stored registration token and the
 * notification data, sends it over HTTP, and sends an OK or ERROR code with a result bundle. The
 * receiver field is shared by all these methods, so onHandleIntent must set it before any of them
 * runs.
 */
package com.dorlevo.searchjobs.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.dorlevo.searchjobs.constants.Constants;
import com.dorlevo.searchjobs.helper.CountryHelper;
import com.dorlevo.searchjobs.model.Notification;
import com.dorlevo.searchjobs.model.Offer;
import com.dorlevo.searchjobs.utils.SearchJobsUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Android needs a public no-arg constructor to create the service; it passes TAG as the name of
 * the IntentService worker thread.
 */
public class NotificationService extends IntentService {
	private static final String TAG = "NotificationService";
	public NotificationService() {
		super(TAG);
	}
	
	/**
	 * Hold the most recently built PUT and POST requests; each command call overwrites them before
	 * executing them with its own client.
	 */
	HttpPut request;
	HttpPost offersRequest;
	
	//Params
	public static final String PARAM_RECEIVER = "receiver";
	public static final String PARAM_COMMAND = "command";
	/**
	 * These are the values expected under PARAM_COMMAND; any other non-null string matches no
	 * branch, so no code is sent at all.
	 */
	public static final String PARAM_COMMAND_GET_BADGES = "badges";
	public static final String PARAM_COMMAND_GET_OFFERS = "offers";
	public static final String PARAM_COMMAND_SYNCHRO_ALL = "synchoall";
	public static final String PARAM_COMMAND_SYNCHRO_ONE = "synchone";
	/**
	 * PARAM_NOTIFICATIONS carries an ArrayList of Notification for the badge and sync-all
	 * commands, PARAM_NOTIFICATION a single one for offers and sync-one, and PARAM_DATE and
	 * PARAM_PAGE feed only the offers request.
	 */
	public static final String PARAM_NOTIFICATIONS = "notifications";
	public static final String PARAM_NOTIFICATION = "notification";
	public static final String PARAM_DATE = "date";
	public static final String PARAM_PAGE = "page";
	public static final String PARAM_DIRECT_SEARCH = "directSearch";
	
	//Results
	public static final String RESULTS_SEARCH_TITLE = "searchTitle";
	/**
	 * RESULTS_NOTIFICATIONS goes with RESULTS_CODE_BADGES_OK, and the other keys go with
	 * RESULTS_CODE_OFFERS_OK.
	 */
	public static final String RESULTS_OFFERS = "offers";
	public static final String RESULTS_NOTIFICATIONS = "notifications";
	public static final String RESULTS_DATE = "date";
	public static final String RESULTS_TOTAL_RESULTS= "totalResults";
	
	//Codes retour
	public static final int RESULTS_CODE_BADGES_RUNNING = 0;
	/**
	 * Codes come in per-command groups of RUNNING, OK and ERROR, all distinct from 0 to 12, so one
	 * receiver can tell which command a result belongs to. Only offers has a separate
	 * INTERNET_ERROR, used when an exception escapes to onHandleIntent.
	 */
	public static final int RESULTS_CODE_BADGES_OK = 1;
	public static final int RESULTS_CODE_BADGES_ERROR = 2;
	public static final int RESULTS_CODE_OFFERS_RUNNING = 3;
	public static final int RESULTS_CODE_OFFERS_OK = 4;
	public static final int RESULTS_CODE_OFFERS_ERROR = 5;
	public static final int RESULTS_CODE_OFFERS_INTERNET_ERROR = 6;
	public static final int RESULTS_CODE_SYNCHRO_ALL_RUNNING = 7;
	public static final int RESULTS_CODE_SYNCHRO_ALL_OK = 8;
	public static final int RESULTS_CODE_SYNCHRO_ALL_ERROR = 9;
	public static final int RESULTS_CODE_SYNCHRO_ONE_RUNNING = 10;
	public static final int RESULTS_CODE_SYNCHRO_ONE_OK = 11;
	public static final int RESULTS_CODE_SYNCHRO_ONE_ERROR = 12;

	//Urls
	private static final String NOTIFICATION_BADGES_URL="/app/v1.1/notifications/badges";
	/**
	 * The badge and sync paths are appended to a fixed host, and the offers path to the
	 * per-country host from CountryHelper.
	 */
	private static final String NOTIFICATION_OFFERS_URL="/app/v1.1/notifications/offers";
	private static final String NOTIFICATION_SYNCHRO_ALL_URL="/app/v1.1/notifications/syncall";
	private static final String NOTIFICATION_SYNCHRO_ONE_URL="/app/v1.1/notifications/syncone";
	
	/**
	 * onHandleIntent sets this from each intent before the command runs. IntentService handles one
	 * intent at a time on its worker thread, so during a command this refers to the caller of the
	 * intent in progress.
	 */
	ResultReceiver receiver;
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Each command sends its RUNNING code first. Then the called method sends OK (or, for offers,
	 * a handled ERROR), or its exception lands in the catch, which sends the ERROR code with the
	 * exception text under Intent.EXTRA_TEXT.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		receiver = intent.getParcelableExtra(PARAM_RECEIVER);
		//Recuperation du type de commandes
		String command = intent.getStringExtra(PARAM_COMMAND);
		// Only the error paths use this bundle, and only the branch that runs fills it.
		Bundle bundle= new Bundle();
		if (command.equals(PARAM_COMMAND_GET_BADGES)){
			//mise en route
			receiver.send(RESULTS_CODE_BADGES_RUNNING, Bundle.EMPTY);
			
			try{
				ArrayList<Notification> notifications = intent.getParcelableArrayListExtra(PARAM_NOTIFICATIONS);
				getNotificationBadges(notifications);
			}catch(Exception e){
				//Retour de l'erreur
				bundle.putString(Intent.EXTRA_TEXT, e.toString());
				receiver.send(RESULTS_CODE_BADGES_ERROR, bundle);
			}
		}else if (command.equals(PARAM_COMMAND_GET_OFFERS)){
			//mise en route
			receiver.send(RESULTS_CODE_OFFERS_RUNNING, Bundle.EMPTY);

			try{
				Notification notification = intent.getParcelableExtra(PARAM_NOTIFICATION);
				String date = intent.getStringExtra(PARAM_DATE);
				// The page is 0 when the caller sets no PARAM_PAGE extra.
				int page = intent.getIntExtra(PARAM_PAGE, 0);
				getNotificationOffers(notification,date,page);
			}catch(Exception e){
				//Retour de l'erreur
				bundle.putString(Intent.EXTRA_TEXT, e.toString());
				// Only failures that escape getNotificationOffers reach here, such as a connection
				// failure or timeout in client.execute. A bad status or unparsable reply is sent
				// inside that method as RESULTS_CODE_OFFERS_ERROR instead.
				receiver.send(RESULTS_CODE_OFFERS_INTERNET_ERROR, bundle);
			}
		}else if (command.equals(PARAM_COMMAND_SYNCHRO_ALL)){
			//mise en route
			receiver.send(RESULTS_CODE_SYNCHRO_ALL_RUNNING, Bundle.EMPTY);

			try{
				ArrayList<Notification> notifications = intent.getParcelableArrayListExtra(PARAM_NOTIFICATIONS);
				synchroNotifications(notifications);
			}catch(Exception e){
				//Retour de l'erreur
				bundle.putString(Intent.EXTRA_TEXT, e.toString());
				receiver.send(RESULTS_CODE_SYNCHRO_ALL_ERROR, bundle);
			}
		}else if (command.equals(PARAM_COMMAND_SYNCHRO_ONE)){
			//mise en route
			receiver.send(RESULTS_CODE_SYNCHRO_ONE_RUNNING, Bundle.EMPTY);

			try{
				Notification n = intent.getParcelableExtra(PARAM_NOTIFICATION);
				updateNotification(n);
			}catch(Exception e){
				//Retour de l'erreur
				bundle.putString(Intent.EXTRA_TEXT, e.toString());
				receiver.send(RESULTS_CODE_SYNCHRO_ONE_ERROR, bundle);
			}
		}
		
		// IntentService stops itself once its queue is empty, so queued requests still run.
	}

	/**
	 * Sends the saved searches, each with its own date, and returns the server's per-search counts
	 * as Notification objects under RESULTS_NOTIFICATIONS. A non-200 status or an unparsable reply
	 * throws, and onHandleIntent turns that into RESULTS_CODE_BADGES_ERROR.
	 */
	private void getNotificationBadges(ArrayList<Notification> notifications) throws Exception{
		Bundle bundle = new Bundle();
		
		//1) Preparation securite = recup du token
		SharedPreferences prefs = getApplicationContext().getSharedPreferences("SearchJobs", Context.MODE_PRIVATE);
		String token = prefs.getString("registration_id", "");
		// An empty token is replaced by "-" so the request is still sent. Unlike the sync methods,
		// this check does not trim, so a token of only spaces is sent unchanged.
		if (token==null||"".equals(token)){
			token="-";
		}
		
		//2) Preparation de l'appel internet
		JSONObject data = new JSONObject();
		data.put("token", token);
		data.put("device", Build.BRAND + " " + Build.DEVICE);
		data.put("osName", "android");
		data.put("osVersion", Build.VERSION.SDK_INT);
		// tz is the device time zone ID, e.g. "Europe/Paris".
		data.put("tz", TimeZone.getDefault().getID());
		
		String url = "https://www.jobportal.example" + NOTIFICATION_BADGES_URL;
		
		//3) Transformation des notifications 
		JSONArray jsonNotifications = new JSONArray();
		// A null list throws in this loop and ends as BADGES_ERROR, while an empty list sends an
		// empty array. The date sent here comes from getDate, whereas the sync methods send
		// getActionDate.
		for (Notification n : notifications){
			JSONObject jsonNotification = new JSONObject();
			jsonNotification.put("what",n.getWhat());
			jsonNotification.put("where", n.getWhere());
			jsonNotification.put("cou", n.getCou());
			jsonNotification.put("date", n.getDate());
			jsonNotifications.put(jsonNotification);
		}
		data.put("notifications", jsonNotifications);
		
		//3) Connexion Internet
		request = new HttpPut(url);
		// The body is encoded as UTF-8 so non-ASCII search terms reach the server intact.
		request.setEntity(new StringEntity(data.toString(),"UTF-8"));
		request.setHeader("Accept", "application/json");
		request.setHeader("Content-Type", "application/json");
		
		HttpParams my_httpParams = new BasicHttpParams();
        // Both the connect timeout and the read timeout are CONNECTION_TIMEOUT, so a stalled call
        // can block the worker thread for about 30 s per phase.
        HttpConnectionParams.setConnectionTimeout(my_httpParams, Constants.CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(my_httpParams, Constants.CONNECTION_TIMEOUT);
		HttpClient client = new DefaultHttpClient(my_httpParams);
		HttpResponse response = client.execute(request);
		
		//4) Traitement de la reponse 
		int code_status = response.getStatusLine().getStatusCode();
		// The client is shut down before throwing so its connection is released on this path too.
		if (code_status != HttpStatus.SC_OK){
			client.getConnectionManager().shutdown();
			throw new Exception("Error receiving data");
		}
		HttpEntity entity = response.getEntity();
		InputStream instream = entity.getContent();
	    String result= SearchJobsUtils.convertStreamToString(instream);
	    // Shutdown comes only after the body has been read into a string, because the stream is
	    // read through that client's connection.
	    client.getConnectionManager().shutdown();
	    JSONObject jsonResponse = new JSONObject(result);
	    ArrayList<Notification> results = new ArrayList<Notification>();
        if (jsonResponse != null) {
        	// If the reply has no "notifications" array, getJSONArray throws JSONException, which
        	// is sent as BADGES_ERROR.
        	JSONArray jsonOffers = jsonResponse.getJSONArray("notifications");
        	results = jsonToNotifications(jsonOffers);
        }
        bundle.putParcelableArrayList(RESULTS_NOTIFICATIONS, results);
        
        //Retour de la bonne utilisation
 		receiver.send(RESULTS_CODE_BADGES_OK, bundle);
	}
	
	/**
	 * Requests one page of offers for one saved search from that search's country host. Unlike the
	 * other commands, it sends RESULTS_CODE_OFFERS_ERROR itself for a non-200 status or an
	 * unparsable reply. Only exceptions up to and including client.execute reach onHandleIntent.
	 */
	private void getNotificationOffers(Notification notification, String date, int page) throws Exception{
		Bundle bundle = new Bundle();

		//1) Preparation securite = recup du token
		SharedPreferences prefs = getApplicationContext().getSharedPreferences("SearchJobs", Context.MODE_PRIVATE);
		String token = prefs.getString("registration_id", "");
		if (token==null||"".equals(token)){
			token="-";
		}
		
		//2) Preparation de l'appel internet
		JSONObject data = new JSONObject();
		data.put("what",notification.getWhat());
		data.put("where", notification.getWhere());
		// Results are ordered by timestamp, with page and date taken from the intent, and the date
		// in the reply is returned under RESULTS_DATE.
		data.put("order", "timestamp");
		data.put("pageInt", page);
		data.put("date", date);
		data.put("token", token);
		data.put("device", Build.BRAND + " " + Build.DEVICE);
		data.put("osName", "android");
		data.put("osVersion", Build.VERSION.SDK_INT);
		data.put("tz", TimeZone.getDefault().getID());
		data.put("directSearch", true);
		
		// The host is chosen from the notification's country code through CountryHelper, with
		// https as the scheme.
		String url = CountryHelper.getCountryUrl(notification.getCou(), "https://") + NOTIFICATION_OFFERS_URL;
		
		//3) Connection internet
		offersRequest = new HttpPost(url);
		offersRequest.setEntity(new StringEntity(data.toString(),"UTF-8"));
		offersRequest.setHeader("Accept", "application/json");
		offersRequest.setHeader("Content-Type", "application/json");
		
		HttpParams my_httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(my_httpParams, Constants.CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(my_httpParams, Constants.CONNECTION_TIMEOUT);
		HttpClient client = new DefaultHttpClient(my_httpParams);

		HttpResponse response = client.execute(offersRequest);

	    int code_status = response.getStatusLine().getStatusCode();

        //Retour
	    try{
		    // searchTitle and date are required: if either is absent, getString throws and the
		    // catch below sends RESULTS_CODE_OFFERS_ERROR with an empty bundle.
		    if (code_status == HttpStatus.SC_OK){
			    String result = SearchJobsUtils.convertStreamToString(response.getEntity().getContent());
		        JSONObject jsonResponse = new JSONObject(result);
		        JSONArray jsonOffers = jsonResponse.getJSONArray("offers");
		        ArrayList<Offer> offers = jsonToOffers(jsonOffers);
		        String searchTitle = jsonResponse.getString("searchTitle");
		        String nextDate = jsonResponse.getString("date");
		        // totalResults is optional; a missing or non-integer value becomes 0 instead of
		        // failing the whole reply.
		        int totalResults = 0;
		        try{
		        	totalResults = jsonResponse.getInt("totalResults");
		        }catch(Exception e){
		        	totalResults=0;
		        }
		        bundle.putParcelableArrayList(RESULTS_OFFERS, offers);
		        bundle.putString(RESULTS_SEARCH_TITLE, searchTitle);
		        bundle.putString(RESULTS_DATE, nextDate);
		        bundle.putInt(RESULTS_TOTAL_RESULTS, totalResults);
		        //Retour de la bonne utilisation
		 		receiver.send(RESULTS_CODE_OFFERS_OK, bundle);
		    }else{
		    	// A non-200 status sends the error code with the still-empty bundle, so the
		    	// receiver gets no message text here.
		    	receiver.send(RESULTS_CODE_OFFERS_ERROR, bundle);
		    }
		 }catch(Exception e){
				receiver.send(RESULTS_CODE_OFFERS_ERROR, bundle);
		}
	    // Runs on the paths after a response is received, since the catch above does not rethrow.
	    client.getConnectionManager().shutdown();
	}
	
	/**
	 * Pushes the full list of saved searches to the sync-all endpoint. It sends
	 * RESULTS_CODE_SYNCHRO_ALL_OK on a 200 status and never reads the reply body.
	 */
	private void synchroNotifications(ArrayList<Notification> notifications) throws Exception{
		//1) Preparation securite = recup du token
		SharedPreferences prefs = getApplicationContext().getSharedPreferences("SearchJobs", Context.MODE_PRIVATE);
		String token = prefs.getString("registration_id", "");
		// A missing or blank token, spaces only included, aborts before any request and ends as
		// RESULTS_CODE_SYNCHRO_ALL_ERROR with this message.
		if (token==null||"".equals(token.trim())){
			throw new Exception("No token found to synchronize notifications");
		}
		
		//2) Preparation de l'appel internet
		JSONObject data = new JSONObject();
		data.put("token", token);
		data.put("device", Build.BRAND + " " + Build.DEVICE);
		data.put("osName", "android");
		data.put("osVersion", Build.VERSION.SDK_INT);
		data.put("tz", TimeZone.getDefault().getID());
		// appVersion is the constant APP_VERSION in both sync payloads.
		data.put("appVersion", Constants.APP_VERSION);
		
		String url = "https://www.jobportal.example" + NOTIFICATION_SYNCHRO_ALL_URL;
		
		//3) Transformation des notifications 
		JSONArray jsonNotifications = new JSONArray();
		for (Notification n : notifications){
			JSONObject jsonNotification = new JSONObject();
			jsonNotification.put("what",n.getWhat());
			jsonNotification.put("where", n.getWhere());
			jsonNotification.put("cou", n.getCou());
			// Each entry sends getActionDate under the key "date", not getDate as in the badge
			// request.
			jsonNotification.put("date", n.getActionDate());
			jsonNotifications.put(jsonNotification);
		}
		data.put("notifications", jsonNotifications);
		
		//3) Connexion Internet
		request = new HttpPut(url);
		request.setEntity(new StringEntity(data.toString(),"UTF-8"));
		request.setHeader("Accept", "application/json");
		request.setHeader("Content-Type", "application/json");
		
		HttpParams my_httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(my_httpParams, Constants.CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(my_httpParams, Constants.CONNECTION_TIMEOUT);
		HttpClient client = new DefaultHttpClient(my_httpParams);
		HttpResponse response = client.execute(request);
		
		//4) Traitement de la reponse 
		int code_status = response.getStatusLine().getStatusCode();
		// The client is shut down right after the status is read because no body is needed. A
		// non-200 status then throws and becomes the ERROR code.
		client.getConnectionManager().shutdown();
		if (code_status != HttpStatus.SC_OK){
			throw new Exception("Error receiving data");
		}
		Bundle bundle = new Bundle();
 		receiver.send(RESULTS_CODE_SYNCHRO_ALL_OK, bundle);
	}
	
	/**
	 * Builds the same payload as synchroNotifications but with a one-element notifications array
	 * and sends it to the sync-one path. Success sends RESULTS_CODE_SYNCHRO_ONE_OK with an empty
	 * bundle.
	 */
	private void updateNotification(Notification n) throws Exception{
		//1) Preparation securite = recup du token
		SharedPreferences prefs = getApplicationContext().getSharedPreferences("SearchJobs", Context.MODE_PRIVATE);
		String token = prefs.getString("registration_id", "");
		// A null or blank token throws here and is sent as RESULTS_CODE_SYNCHRO_ONE_ERROR.
		if (token==null||"".equals(token.trim())){
			throw new Exception("No token found to update notifications");
		}
		
		//2) Preparation de l'appel internet
		JSONObject data = new JSONObject();
		data.put("token", token);
		data.put("device", Build.BRAND + " " + Build.DEVICE);
		data.put("osName", "android");
		data.put("osVersion", Build.VERSION.SDK_INT);
		data.put("tz", TimeZone.getDefault().getID());
		data.put("appVersion", Constants.APP_VERSION);
		
		JSONObject notification = new JSONObject();
		JSONArray notifications = new JSONArray();
		notification.put("what",n.getWhat());
		notification.put("where", n.getWhere());
		notification.put("date", n.getActionDate());
		notification.put("cou", n.getCou());
		notifications.put(notification);
		data.put("notifications", notifications);
		
		String url = "https://www.jobportal.example" + NOTIFICATION_SYNCHRO_ONE_URL;
		
		//3) Connexion Internet
		request = new HttpPut(url);
		request.setEntity(new StringEntity(data.toString(),"UTF-8"));
		request.setHeader("Accept", "application/json");
		request.setHeader("Content-Type", "application/json");
		
		HttpParams my_httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(my_httpParams, Constants.CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(my_httpParams, Constants.CONNECTION_TIMEOUT);
		HttpClient client = new DefaultHttpClient(my_httpParams);
		HttpResponse response = client.execute(request);
		
		//4) Traitement de la reponse 
		int code_status = response.getStatusLine().getStatusCode();
		client.getConnectionManager().shutdown();
		if (code_status != HttpStatus.SC_OK){
			throw new Exception("Error receiving data");
		}
		Bundle bundle = new Bundle();
 		receiver.send(RESULTS_CODE_SYNCHRO_ONE_OK, bundle);
	}	
	
	/**
	 * Builds one Notification per array element, setting only the fields present in it; absent
	 * keys leave that Notification's defaults. A null array gives an empty list.
	 */
	private ArrayList<Notification> jsonToNotifications(JSONArray jsonNotifications) throws Exception{
		ArrayList<Notification> notifications = null;
		if (jsonNotifications==null){
			notifications = new ArrayList<Notification>();
		}else{
			notifications = new ArrayList<Notification>();
			// getJSONObject throws if an element is not an object, and nothing here catches it, so
			// the whole badge call fails rather than skipping that element.
			for (int i=0;i<jsonNotifications.length();i++){
				JSONObject jsonNotification = jsonNotifications.getJSONObject(i);
				Notification notification = new Notification();
				if (jsonNotification.has("what")){
					notification.setWhat(jsonNotification.getString("what"));
				}
				if (jsonNotification.has("where")){
					notification.setWhere(jsonNotification.getString("where"));
				}
				if (jsonNotification.has("cou")){
					notification.setCou(jsonNotification.getString("cou"));
				}
				if (jsonNotification.has("results")){
					String snumOffers = jsonNotification.getString("results");
					// The count is read as a string, so "12" or a JSON number 12 both give 12. A
					// non-numeric value throws NumberFormatException and fails the whole badge
					// request.
					int numOffers = snumOffers==null?0:Integer.valueOf(snumOffers);
					notification.setNumOffers(numOffers);
				}
				if (jsonNotification.has("date")){
					notification.setDate(jsonNotification.getString("date"));
				}
				notifications.add(notification);
			}
		}
		return notifications;
	}
	
	/**
	 * Converts a page's offers array into summary Offer objects holding only title, company,
	 * location and idHash, leaving absent keys unset.
	 */
	private ArrayList<Offer> jsonToOffers(JSONArray jsonOffers) throws Exception{
		ArrayList<Offer> offers = null;
		if (jsonOffers==null){
			offers = new ArrayList<Offer>();
		}else{
			offers = new ArrayList<Offer>();
			for (int i=0;i<jsonOffers.length();i++){
				// A JSONException for any element is rethrown, so one bad entry makes the caller
				// send RESULTS_CODE_OFFERS_ERROR for the whole page.
				try{
					JSONObject jsonOffer = jsonOffers.getJSONObject(i);
					Offer o = new Offer();
					
					if (jsonOffer.has("offTitle")){
						o.setOffTitle(jsonOffer.getString("offTitle"));
					}
					if (jsonOffer.has("offCompany")){
						o.setOffCompany(jsonOffer.getString("offCompany"));
					}
					if (jsonOffer.has("offLocation")){
						o.setOffLocation(jsonOffer.getString("offLocation"));
					}
					if(jsonOffer.has("idHash")){
						o.setIdHash(jsonOffer.getString("idHash"));
					}					
					offers.add(o);			
				}catch(JSONException e){
					throw e;
				}
			}
		}
		return offers;
	}
	
}
