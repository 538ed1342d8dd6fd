package com.dorlevo.searchjobs.services;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.methods.HttpPost;

/**
 * REVERSE GEOCODING - GEOLOCATION SERVICE
 * 
 * Args:
 * - command: "query"
 * - receiver: results receiver
 * - latitude
 * - longitude
 * 
 * Results:
 * - statusCode: running, ok or error
 * - resultData: location
 */

public class GeolocationService extends IntentService
{
	public static final String PARAM_RECEIVER = "receiver";
	public static final String PARAM_COMMAND = "command";
	public static final String PARAM_LATITUDE = "latitude";
	public static final String PARAM_LONGITUDE = "longitude";

	public static final int RESULTS_CODE_LOCATION_RUNNING = 0;
	public static final int RESULTS_CODE_LOCATION_OK = 1;
	public static final int RESULTS_CODE_LOCATION_ERROR = 2;
	public static final String RESULTS_LOCATION = "address";

	private static final String TAG = "GeolocationService";

	ResultReceiver receiver;

	HttpPost request;

	public GeolocationService()
	{
		super("GeolocationService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// The receiver is required; a missing one makes the send calls below throw.
		this.receiver = intent.getParcelableExtra(PARAM_RECEIVER);

		// Get command name
		String command = intent.getStringExtra(PARAM_COMMAND);

		// Run
		Bundle b = new Bundle();

		// Unknown commands send no result at all, so the caller gets no status.
		if("query".equals(command))
		{
			// The running status goes out first so the caller can show progress before the slow
			// geocoder call.
			receiver.send(RESULTS_CODE_LOCATION_RUNNING, Bundle.EMPTY);

			try 
			{
				Bundle resultData = new Bundle();

				// Missing coordinates default to 0,0, which is a valid point and is geocoded like
				// any other.
				double latitude = intent.getDoubleExtra(PARAM_LATITUDE, 0);
				double longitude = intent.getDoubleExtra(PARAM_LONGITUDE, 0);
				String address = this.getLocation(latitude, longitude);
				resultData.putString(RESULTS_LOCATION, address);
				receiver.send(RESULTS_CODE_LOCATION_OK, resultData);
			}
			catch(Exception e)
			{
				b.putString(Intent.EXTRA_TEXT, e.toString());
				receiver.send(RESULTS_CODE_LOCATION_ERROR, b);
			}
		}

		// IntentService stops itself once its queue is empty, so queued requests still run.
	}

	private String getLocation(double latitude, double longitude) throws Exception
	{
		/*
		 * Geocoder.getFromLocation() may take a long time to complete,
		 * so it must not be called from the main UI thread.
		 */
		if (!Geocoder.isPresent())
			throw new Exception("Geocoder not available"); // No geocoder is present. Issue an error message

		// The default locale sets the language of the returned place names.
		Geocoder gcd = new Geocoder(getApplicationContext(), Locale.getDefault());
		String city = "";

		try
		{
			// Only the first, best match is requested.
			List<Address> addresses = gcd.getFromLocation(latitude, longitude, 1);

			if (addresses.size() > 0)
			{
				Address address = addresses.get(0);
				String cityName = address.getLocality();
				String secondaryCityName = address.getSubAdminArea();

				// Locality first, then the sub-admin area; an empty string means neither was found
				// and is returned as success, not error.
				if(cityName == null || "".equals(cityName))
				{
					if(secondaryCityName == null || "".equals(secondaryCityName))
					{
						city = "";
					}
					else
					{
						city = secondaryCityName;
					}
				}
				else
				{
					city = cityName;
				}
			}
			else
			{
				// No address found
				city = "";
			}

			return city;
		} 
		catch (IOException e)
		{
			// The I/O cause is dropped, so the caller only receives this generic message.
			throw new Exception("Error retrieving address");
		}
	}
}
