/*
 * Runs a job search in the background and reports back through a ResultReceiver. onHandleIntent
 * takes the command and search parameters from the Intent. For a "query" command it sends a
 * running code, then calls searchOffers, which POSTs a JSON body of search fields and device
 * details to a country-specific host. searchOffers parses the JSON reply into offers, facets and
 * search metadata and sends them with the OK code; any exception becomes an error code carrying
 * the exception text. jsonToOffers and jsonToFacetItems turn JSON arrays into model lists, and the
 * receiver and request fields are reassigned on each intent.
 */
package com.dorlevo.searchjobs.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.dorlevo.searchjobs.R;
import com.dorlevo.searchjobs.constants.Constants;
import com.dorlevo.searchjobs.helper.CountryHelper;
import com.dorlevo.searchjobs.model.Facet;
import com.dorlevo.searchjobs.model.Facet.FACET_TYPE;
import com.dorlevo.searchjobs.model.FacetItem;
import com.dorlevo.searchjobs.model.Offer;
import com.dorlevo.searchjobs.model.Search;
import com.dorlevo.searchjobs.utils.SearchJobsUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As an IntentService, each started Intent is handled one at a time on a worker thread, so the
 * instance fields are overwritten by every new request rather than shared between concurrent ones.
 */
public class SearchService extends IntentService{

	
	private final static String TAG = "SearchService";
	
	/** A ResultReceiver to send the results to
	 */
	final public static String PARAM_RECEIVER = "receiver";
	/** A command to perform in the Service
	 */
	final public static String PARAM_COMMAND = "command";
	/** A search object
	 */
	final public static String PARAM_SEARCH = "search";
	/** Page to request
	 */
	final public static String PARAM_PAGE = "page";
	/** Distance to search about search location
	 */
	final public static String PARAM_DISTANCE = "distance";
	/** Existing search or direct search
	 */
	final public static String PARAM_DIRECT_SEARCH = "directSearch";
	
	/** List of offers returned from search
	 */
	final public static String RESULTS_OFFERS = "offers";
	/**
	 * Keys for the OK result bundle built at the end of searchOffers. RESULTS_DISTANCE reuses the
	 * text of PARAM_DISTANCE, but they live in different bundles, so they do not collide.
	 */
	final public static String RESULTS_SEARCH_TITLE = "searchTitle";
	final public static String RESULTS_SEARCH_URI = "searchUri";
	final public static String RESULTS_DISTANCE = "distance";
	final public static String RESULTS_DATE = "date";
	final public static String RESULTS_TOTAL_RESULTS = "totalResults";
	final public static String RESULTS_WHAT = "what";
	final public static String RESULTS_WHERE = "where";
	/**
	 * The key text matches the response field "didYouWrite", and its value is null when the server
	 * omits that field.
	 */
	final public static String RESULTS_DID_YOU_MEAN = "didYouWrite";
	final public static String RESULTS_FACETS = "facets";
	
	/** Indicate module running
	 */
	final public static int RESULTS_CODE_SEARCH_RUNNING = 0;
	/** Offers returned
	 */
	final public static int RESULTS_CODE_SEARCH_OK = 1;
	/** HTTP error or Stack exception
	 */
	final public static int RESULTS_CODE_SEARCH_ERROR = 2;
	/** Indicates an Internet error
	 */
	final public static int RESULTS_CODE_SEARCH_INTERNET_ERROR = 3;
	
	/** Search url in website using HTTP API
	 */
	private static final String SEARCH_URL = "/app/v1.1/offers";
	/** POST method to get offers
	 */
	HttpPost request;

	/**
	 * Assigned at the start of onHandleIntent and read again by searchOffers to send the OK
	 * result, so searchOffers must not run before that assignment.
	 */
	ResultReceiver receiver;
	
	
	/**
	 * The name passed to the superclass names the worker thread.
	 */
	public SearchService() {
		super("SearchService");
	}

	/**
	 * Only the "query" command does anything; any other command, or none, is ignored without
	 * sending any result code. The receiver extra is required, because the first send uses it
	 * directly.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		// Retrieve receiver instance
		receiver = intent.getParcelableExtra(PARAM_RECEIVER); 
		// Retrieve command
		String command = intent.getStringExtra(PARAM_COMMAND);
		// Filled only on the two error paths; the success bundle is built inside searchOffers.
		Bundle bundle = new Bundle();

		if ("query".equals(command)) {
	
			// Send a initial message (running)
			receiver.send(RESULTS_CODE_SEARCH_RUNNING, Bundle.EMPTY);

			// The IOException catch must come before the generic one. Connect and read timeouts,
			// and other I/O failures, then map to the internet-error code, while HTTP status and
			// JSON problems map to the plain error code.
			try{
				
				Search search;
				int page;
				int distance;
				boolean directSearch;
				
				search = intent.getParcelableExtra(PARAM_SEARCH);
				// Missing extras fall back to page 0, distance 0 and directSearch false, and these
				// are sent to the server as they are.
				page = intent.getIntExtra(PARAM_PAGE, 0);
				distance = intent.getIntExtra(PARAM_DISTANCE, 0);
				directSearch = intent.getBooleanExtra(PARAM_DIRECT_SEARCH, false);
				
				// On success the result is sent from inside searchOffers, so nothing follows here;
				// an exception thrown anywhere in it lands in the catches below.
				this.searchOffers(search, page, distance, directSearch);

			} catch (IOException timeout) {
				// Send a message (internet error)
				bundle.putString(Intent.EXTRA_TEXT, timeout.toString());
				receiver.send(RESULTS_CODE_SEARCH_INTERNET_ERROR, bundle);
			} catch (Exception e) {
				// Send a message (error)
				bundle.putString(Intent.EXTRA_TEXT, e.toString());
				receiver.send(RESULTS_CODE_SEARCH_ERROR, bundle);
			}
		}
		
	}
	
	/**
	 * Builds the request, runs it synchronously on the worker thread, parses the whole reply, and
	 * only then sends RESULTS_CODE_SEARCH_OK. A parse failure partway means no partial result is
	 * sent.
	 */
	private void searchOffers(Search search, int page, int distance, boolean directSearch) throws Exception{
		
		// Get SharedPreferences
		SharedPreferences settings = getApplicationContext().getSharedPreferences("SearchJobs", Context.MODE_PRIVATE);
		// Retrieve registration id
		String registrationId = settings.getString("registration_id", "");
		// A missing or empty stored registration id is sent as "-", so the token field always
		// carries a value.
		if(registrationId == null || "".equals(registrationId)) {
			registrationId = "-";
		}
				
		JSONObject jsonEntity = new JSONObject();
		jsonEntity.put("what", search.getWhat());
		jsonEntity.put("where", search.getWhere());
		jsonEntity.put("reverseUri", search.getReverseUri());
		jsonEntity.put("order", "relevance");
		jsonEntity.put("distanceInt", distance);
		jsonEntity.put("pageInt", page);
		jsonEntity.put("token", registrationId);
		// Brand and device name joined by one space, for example a brand "acme" and device "x1"
		// give "acme x1".
		jsonEntity.put("device", Build.BRAND + " " + Build.DEVICE);
		jsonEntity.put("osName", "android");
		jsonEntity.put("osVersion", Build.VERSION.SDK_INT);
		jsonEntity.put("tz", TimeZone.getDefault().getID());		
		jsonEntity.put("appVersion", Constants.APP_VERSION);
		jsonEntity.put("company", search.getCompany());
		jsonEntity.put("title", search.getTitle());
		jsonEntity.put("jobType", search.getJobType());
		jsonEntity.put("category", search.getCategory());
		jsonEntity.put("location", search.getLocation());
		jsonEntity.put("salary", search.getSalary());
		jsonEntity.put("date", search.getDate());
		// Sent as the text "true" or "false", not as a JSON boolean.
		jsonEntity.put("directSearch", String.valueOf(directSearch));
		
		String url = CountryHelper.getCountryUrl(search.getCountry(), "https://");
		url += SEARCH_URL;
		
		request = new HttpPost(url);
		request.setEntity(new StringEntity(jsonEntity.toString(), HTTP.UTF_8));
		request.setHeader("Accept", "application/json");
		request.setHeader("Content-Type", "application/json");
		HttpParams httpParameters = new BasicHttpParams();
		// The same constant bounds both connecting and waiting for data; when either expires the
		// client throws an IOException, which onHandleIntent reports as an internet error.
		HttpConnectionParams.setConnectionTimeout(httpParameters, Constants.CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParameters, Constants.CONNECTION_TIMEOUT);
		HttpClient httpClient = new DefaultHttpClient(httpParameters);
	
		
		// Execute HTTP POST Request
		HttpResponse response = httpClient.execute(request);
		int statusCode = response.getStatusLine().getStatusCode();
		// A non-200 status closes the client and throws a plain Exception, which is reported as
		// RESULTS_CODE_SEARCH_ERROR rather than as an internet error.
		if (statusCode != HttpStatus.SC_OK){
			httpClient.getConnectionManager().shutdown();
			throw new Exception("Error receiving data");
		}
		
		HttpEntity responseEntity = response.getEntity();
		InputStream inputStream = responseEntity.getContent();
		String jsonResponse = SearchJobsUtils.convertStreamToString(inputStream);
		// The body is read fully into a string before the connection manager is shut down, so
		// parsing below does not touch the network.
		httpClient.getConnectionManager().shutdown();
		JSONObject jsonResponseOffers = new JSONObject(jsonResponse);
		
		int totalResults = 0;
		// A missing or non-integer totalResults counts as 0, which skips both the offers array and
		// searchData below.
		try{
			totalResults = jsonResponseOffers.getInt("totalResults");
		} catch(Exception exception){
			totalResults = 0;
		}
		ArrayList<Offer> offers = new ArrayList<Offer>();
		if (totalResults > 0){
			JSONArray jsonOffers = jsonResponseOffers.getJSONArray("offers");
			offers = jsonToOffers(jsonOffers);
		}
		
		// searchTitle, searchUri and date are read with getString, so a reply lacking any of them
		// throws JSONException and ends as an error result.
		String title = jsonResponseOffers.getString("searchTitle");
		int newDistance = 0;
		String what = "";
		String where = "";
		if (totalResults > 0){
			// When there are results, searchData must be present, or getJSONObject throws and the
			// whole search reports an error.
			JSONObject searchData = jsonResponseOffers.getJSONObject("searchData"); 
			if (searchData != null){
				// A failure inside this block zeroes only newDistance. For example, if distance is
				// 25 but "what" is missing, newDistance becomes 0 while what and where stay "".
				try{
					newDistance = searchData.getInt("distance");
					what = searchData.getString("what");
					where = searchData.getString("where");
				} catch (Exception e){
					newDistance = 0;
				}
			}
		}
		String searchUri = jsonResponseOffers.getString("searchUri");
		String date = jsonResponseOffers.getString("date");
		String didYouMean = null;
		if (jsonResponseOffers.has("didYouWrite")){
			didYouMean = jsonResponseOffers.getString("didYouWrite");
		}
		// Facets are appended in a fixed order: company, title, job type, category, location,
		// salary, date. Each is added only when its key exists, and a fresh Facet is created
		// before each block so no two entries share one object.
		ArrayList<Facet> facets = new ArrayList<Facet>();
		if (jsonResponseOffers.has("facets")){
			JSONObject jsonFacets = jsonResponseOffers.getJSONObject("facets");
			Facet facet = new Facet();
			if(jsonFacets.has("companyFacet")){
				facet.setFacetName(getString(R.string.search_refine_facet_company_title));
				facet.setFacetType(FACET_TYPE.COMPANY);
				facet.setSingleChoice(false);
				ArrayList<FacetItem> companyFacets = jsonToFacetItems(jsonFacets.getJSONArray("companyFacet"));
				facet.setFacetItems(companyFacets);
				facets.add(facet);
			}
			facet = new Facet();
			if(jsonFacets.has("titleFacet")){
				facet.setFacetName(getString(R.string.search_refine_facet_title_title));
				facet.setFacetType(FACET_TYPE.TITLE);
				facet.setSingleChoice(false);
				ArrayList<FacetItem> titleFacets = jsonToFacetItems(jsonFacets.getJSONArray("titleFacet"));
				facet.setFacetItems(titleFacets);
				facets.add(facet);
			}
			facet = new Facet();
			if(jsonFacets.has("jobTypeFacet")){
				facet.setFacetName(getString(R.string.search_refine_facet_jobtype_title));
				facet.setFacetType(FACET_TYPE.JOBTYPE);
				facet.setSingleChoice(false);
				ArrayList<FacetItem> jobTypeFacets = jsonToFacetItems(jsonFacets.getJSONArray("jobTypeFacet"));
				facet.setFacetItems(jobTypeFacets);
				facets.add(facet);
			}
			facet = new Facet();
			if(jsonFacets.has("categoryFacet")){
				facet.setFacetName(getString(R.string.search_refine_facet_category_title));
				facet.setFacetType(FACET_TYPE.CATEGORY);
				facet.setSingleChoice(false);
				ArrayList<FacetItem> categoryFacets = jsonToFacetItems(jsonFacets.getJSONArray("categoryFacet"));
				facet.setFacetItems(categoryFacets);
				facets.add(facet);
			}
			facet = new Facet();
			if(jsonFacets.has("locationFacet")){
				facet.setFacetName(getString(R.string.search_refine_facet_location_title));
				facet.setFacetType(FACET_TYPE.LOCATION);
				// Location and date are single-choice, and their list starts with an extra "all
				// values" item at index 0. That item has empty short name, type and URL parameter,
				// count "0" and filtering off, and is followed by the server items.
				facet.setSingleChoice(true);
				ArrayList<FacetItem> locationFacets = new ArrayList<FacetItem>();
				FacetItem allValueLocation = new FacetItem();
				allValueLocation.setName(getString(R.string.search_refine_all_values));
				allValueLocation.setShortName("");
				allValueLocation.setType("");
				allValueLocation.setCount("0");
				allValueLocation.setFiltering(false);
				allValueLocation.setUrlParameter("");
				locationFacets.add(allValueLocation);
				locationFacets.addAll(jsonToFacetItems(jsonFacets.getJSONArray("locationFacet")));
				facet.setFacetItems(locationFacets);
				facets.add(facet);
			}
			facet = new Facet();
			if(jsonFacets.has("salaryFacet")){
				facet.setFacetName(getString(R.string.search_refine_facet_salary_title));
				facet.setFacetType(FACET_TYPE.SALARY);
				facet.setSingleChoice(false);
				ArrayList<FacetItem> salaryFacets = jsonToFacetItems(jsonFacets.getJSONArray("salaryFacet"));
				facet.setFacetItems(salaryFacets);
				facets.add(facet);
			}
			facet = new Facet();
			if(jsonFacets.has("dateFacet")){
				facet.setFacetName(getString(R.string.search_refine_facet_date_title));
				facet.setFacetType(FACET_TYPE.DATE);
				facet.setSingleChoice(true);
				ArrayList<FacetItem> dateFacets = new ArrayList<FacetItem>();
				FacetItem allValueDate = new FacetItem();
				allValueDate.setName(getString(R.string.search_refine_all_values));
				allValueDate.setShortName("");
				allValueDate.setType("");
				allValueDate.setCount("0");
				allValueDate.setFiltering(false);
				allValueDate.setUrlParameter("");
				dateFacets.add(allValueDate);
				dateFacets.addAll(jsonToFacetItems(jsonFacets.getJSONArray("dateFacet")));
				facet.setFacetItems(dateFacets);
				facets.add(facet);
			}
		}
		
		// Send offers
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList(RESULTS_OFFERS, offers);
		bundle.putString(RESULTS_SEARCH_TITLE, title);
		bundle.putInt(RESULTS_DISTANCE, newDistance);
		bundle.putString(RESULTS_DATE, date);
		bundle.putInt(RESULTS_TOTAL_RESULTS, totalResults);
		bundle.putString(RESULTS_WHAT, what);
		bundle.putString(RESULTS_WHERE, where);
		bundle.putString(RESULTS_SEARCH_URI, searchUri);
		bundle.putString(RESULTS_DID_YOU_MEAN, didYouMean);
		bundle.putParcelableArrayList(RESULTS_FACETS, facets);
		// Reached only if every required field parsed, so the receiver gets either this code or an
		// error code after the running code, never both.
		receiver.send(RESULTS_CODE_SEARCH_OK, bundle);
		
	}
	
	/**
	 * Adds nothing beyond the superclass behaviour.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * A null array gives an empty list. Fields absent from an element stay at the Offer defaults,
	 * and a malformed element rethrows JSONException, discarding every offer converted so far.
	 */
	private ArrayList<Offer> jsonToOffers(JSONArray jsonOffers) throws Exception{
		
		ArrayList<Offer> offers;
		
		if (jsonOffers == null){
			offers = new ArrayList<Offer>();
		} else {
			offers = new ArrayList<Offer>();
			for (int i=0; i<jsonOffers.length(); i++){
				try{
					JSONObject jsonObject = jsonOffers.getJSONObject(i);
					Offer offer = new Offer();
					if(jsonObject.has("offTitle"))
						offer.setOffTitle(jsonObject.getString("offTitle"));
					if(jsonObject.has("offCompany"))
						offer.setOffCompany(jsonObject.getString("offCompany"));
					if(jsonObject.has("offLocation"))
						offer.setOffLocation(jsonObject.getString("offLocation"));
					if(jsonObject.has("idHash"))
						offer.setIdHash(jsonObject.getString("idHash"));
					offers.add(offer);
				}catch (JSONException exception){
					throw exception;
				}
			}
		}
		
		return offers;

	}
	
	/**
	 * Works like jsonToOffers: a null array gives an empty list, missing fields keep FacetItem
	 * defaults, and a malformed element aborts the whole conversion.
	 */
	private ArrayList<FacetItem> jsonToFacetItems(JSONArray jsonFacetItems) throws Exception{
		
		ArrayList<FacetItem> facetItems;
		
		if (jsonFacetItems == null){
			facetItems = new ArrayList<FacetItem>();
		} else {
			facetItems = new ArrayList<FacetItem>();
			for (int i=0; i<jsonFacetItems.length(); i++){
				try{
					JSONObject jsonObject = jsonFacetItems.getJSONObject(i);
					FacetItem facetItem = new FacetItem();
					if(jsonObject.has("name"))
						facetItem.setName(jsonObject.getString("name"));
					if(jsonObject.has("shortName"))
						facetItem.setShortName(jsonObject.getString("shortName"));
					if(jsonObject.has("type"))
						facetItem.setType(jsonObject.getString("type"));
					// The count is kept as text, matching the "0" used for the synthetic "all
					// values" items.
					if(jsonObject.has("count"))
						facetItem.setCount(jsonObject.getString("count"));
					if(jsonObject.has("filtering")){
						String sFiltering = jsonObject.getString("filtering");
						// Only the exact text "true" turns filtering on; "TRUE", "1" or any other
						// value turns it off. When the key is absent, setFiltering is not called
						// at all.
						if (sFiltering != null && "true".equals(sFiltering)){
							facetItem.setFiltering(true);
						} else {
							facetItem.setFiltering(false);
						}
					}
					if(jsonObject.has("urlParameter"))
						facetItem.setUrlParameter(jsonObject.getString("urlParameter"));
					facetItems.add(facetItem);
				}catch (JSONException exception){
					throw exception;
				}
			}
		}
		
		return facetItems;
		
	}
	
}
