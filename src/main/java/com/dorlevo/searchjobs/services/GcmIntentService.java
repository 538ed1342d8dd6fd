package com.dorlevo.searchjobs.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dorlevo.searchjobs.MainActivity;
import com.dorlevo.searchjobs.R;
import com.dorlevo.searchjobs.activities.search.results.SearchResultsActivity;
import com.dorlevo.searchjobs.model.Search;
import com.dorlevo.searchjobs.services.receivers.GcmBroadcastReceiver;

public class GcmIntentService extends IntentService
{
	private static final String TAG = "IntentService";

	public GcmIntentService()
	{
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);

		// Empty, send-error and deleted messages are silently dropped; only regular messages can
		// post a notification.
		if(extras.isEmpty())
		{
		}
		else if(GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) 
		{
		}
		else if(GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType))
		{
		}
		else if(GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
		{
			// Post notification of received message.
			String notType = extras.getString("nt");

			// "nt" chooses the layout: "0" general new offers, "1" one saved search, "2" inactive
			// search; any other value is ignored.
			if(notType == null || "".equals(notType))
			{
			}
			else
			{
				if(notType.equals("0"))
				{
					showNotificationAll(extras);
				}
				else if(notType.equals("1"))
				{
					showNotificationOne(extras);
				}
				else if(notType.equals("2"))
				{
					showNotificationInactive(extras);
				}
			}
		}

		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	/*
	 * Notification type 0: new offers; "msg" holds the string resource key of the message.
	 */
	private void showNotificationAll(Bundle extras)
	{
		// Retrieve parameters
		String messageKey = extras.getString("msg");

		// A "msg" that names no string resource, which getIdentifier answers with 0, posts nothing.
		if(messageKey == null || "".equals(messageKey.trim()))
		{
		}
		else if(getResources().getIdentifier(messageKey, "string", getPackageName()) == 0)
		{
		}
		else
		{
			int resId = getResources().getIdentifier(messageKey, "string", getPackageName());
			String body = getResources().getString(resId);

			// Get notification title
			resId = getResources().getIdentifier("APNS_title", "string", getPackageName());
			String title = getResources().getString(resId);

			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification_large);

			NotificationCompat.Builder mBuilder
			= new NotificationCompat.Builder(this)
			.setAutoCancel(true)
			.setSmallIcon(R.drawable.ic_notification)
			.setLargeIcon(bitmap)

			// - Common
			.setDefaults(Notification.DEFAULT_SOUND)
			.setLights(0xffe9500e, 300, 1000)
			.setWhen(0)

			/*
			 * Set the "ticker" text which is sent to accessibility services.
			 * Prior to API 21 (Lollipop), sets the text that is displayed in the status bar when the notification first arrives.
			 */
			.setTicker(body)
			// End - Common

			// - Android
			.setContentTitle(title)
			.setContentText(body);
			// End - Android

			// Creates an Intent for the Activity
			Intent notifyIntent = new Intent(this, MainActivity.class);
			// Tells the main activity which screen to open when the notification is tapped.
			notifyIntent.putExtra("command", "showNotifications");

		    PendingIntent resultPendingIntent;

			// The stack builder object will contain an artificial back stack for the started Activity.
			// This ensures that navigating backward from the Activity leads out of your app to the Home screen. 
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

			// Adds the back stack for the Intent (but not the Intent itself)
			stackBuilder.addParentStack(MainActivity.class);

			// Adds the Intent that starts the Activity to the top of the stack
			stackBuilder.addNextIntent(notifyIntent);
			// FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so only
			// the latest extras are delivered.
			resultPendingIntent =
			        stackBuilder.getPendingIntent(
			            0,
			            PendingIntent.FLAG_CANCEL_CURRENT
			        );
			mBuilder.setContentIntent(resultPendingIntent);

			Notification notification = mBuilder.build();
			notification.flags |= Notification.FLAG_AUTO_CANCEL;

			// mId allows you to update the notification later on.
			NotificationManager mNotificationManager =
				(NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
			// All three types post with id 0, so each new notification replaces the previous one
			// instead of stacking.
			mNotificationManager.notify(0 /*mId*/, notification);
		}
	}

	/*
	 * Notification type 1: new offers for one saved search
	 */
	private void showNotificationOne(Bundle extras)
	{
		// Retrieve parameters
		String messageKey = extras.getString("msg");
		// "title" holds the offer count passed as the format argument of the message string, not
		// the notification title.
		String newOffersNumber = extras.getString("title");
		String what = extras.getString("what");
		String where = extras.getString("where");
		String cou = extras.getString("cou");
		String date = extras.getString("date");

		// Country and date are required because they build the notification model the results
		// screen uses.
		if(messageKey == null || "".equals(messageKey.trim()))
		{
		}
		else if(getResources().getIdentifier(messageKey, "string", getPackageName()) == 0)
		{
		}
		else if(cou == null || "".equals(cou.trim()))
		{
		}
		else if(date == null || "".equals(date.trim()))
		{
		}
		else
		{
			// Recipient error
			boolean whatError = what == null || "".equals(what.trim());
			boolean whereError = where == null || "".equals(where.trim());

			// A search needs at least one of what or where; if both are blank nothing is shown.
			if(whatError && whereError)
			{
			}
			else
			{
				int resId = getResources().getIdentifier(messageKey, "string", getPackageName());
				String body = getResources().getString(resId, newOffersNumber);

				// Get notification title
				resId = getResources().getIdentifier("APNS_title", "string", getPackageName());
				String title = getResources().getString(resId);

				Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification_large);

				NotificationCompat.Builder mBuilder
				= new NotificationCompat.Builder(this)
				.setAutoCancel(true)
				.setSmallIcon(R.drawable.ic_notification)
				.setLargeIcon(bitmap)

				// - Common
				.setDefaults(Notification.DEFAULT_SOUND)
				.setLights(0xffe9500e, 300, 1000)
				.setWhen(0)

				/*
				 * Set the "ticker" text which is sent to accessibility services.
				 * Prior to API 21 (Lollipop), sets the text that is displayed in the status bar when the notification first arrives.
				 */
				.setTicker(body)
				// End - Common

				// - Android
				.setContentTitle(title)
				.setContentText(body);
				// End - Android

				// Creates an Intent for the Activity
				Intent notifyIntent = new Intent(this, MainActivity.class);

				// Intent: results activity
				com.dorlevo.searchjobs.model.Notification jijNotification = new com.dorlevo.searchjobs.model.Notification(what, where, cou, date);
				// The model is placed into the intent as an extra, so it has to be Serializable or
				// Parcelable.
				notifyIntent.putExtra("notification", jijNotification);
				notifyIntent.putExtra("command", "showNotificationResults");

			    PendingIntent resultPendingIntent;

				// The stack builder object will contain an artificial back stack for the started Activity.
				// This ensures that navigating backward from the Activity leads out of your app to the Home screen. 
				TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

				// Adds the back stack for the Intent (but not the Intent itself)
				stackBuilder.addParentStack(MainActivity.class);

				// Adds the Intent that starts the Activity to the top of the stack
				stackBuilder.addNextIntent(notifyIntent);
				resultPendingIntent =
				        stackBuilder.getPendingIntent(
				            0,
				            PendingIntent.FLAG_CANCEL_CURRENT
				        );
				mBuilder.setContentIntent(resultPendingIntent);

				Notification notification = mBuilder.build();
				notification.flags |= Notification.FLAG_AUTO_CANCEL;

				// mId allows you to update the notification later on.
				NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
				mNotificationManager.notify(0, notification);
			}
		}
	}

	/*
	 * Notification type 2: inactive notifications
	 */
	private void showNotificationInactive(Bundle extras)
	{
		// Retrieve parameters
		String messageKey = extras.getString("msg");
		// As in type 1, "title" is the number inserted into the message string.
		String offersNumber = extras.getString("title");
		String what = extras.getString("what");
		String where = extras.getString("where");
		String cou = extras.getString("cou");

		if(messageKey == null || "".equals(messageKey.trim()))
		{
		}
		else if(getResources().getIdentifier(messageKey, "string", getPackageName()) == 0)
		{
		}
		else if(cou == null || "".equals(cou.trim()))
		{
		}
		else
		{
			// Recipient error
			boolean whatError = what == null || "".equals(what.trim());
			boolean whereError = where == null || "".equals(where.trim());

			if(whatError && whereError)
			{
			}
			else
			{
				int resId = getResources().getIdentifier(messageKey, "string", getPackageName());
				String body = getResources().getString(resId, offersNumber);

				// Get notification title
				resId = getResources().getIdentifier("APNS_title", "string", getPackageName());
				String title = getResources().getString(resId);

				Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification_large);

				NotificationCompat.Builder mBuilder
				= new NotificationCompat.Builder(this)
				.setAutoCancel(true)
				.setSmallIcon(R.drawable.ic_notification)
				.setLargeIcon(bitmap)

				// - Common
				.setDefaults(Notification.DEFAULT_SOUND)
				.setLights(0xffe9500e, 300, 1000)
				.setWhen(0)

				/*
				 * Set the "ticker" text which is sent to accessibility services.
				 * Prior to API 21 (Lollipop), sets the text that is displayed in the status bar when the notification first arrives.
				 */
				.setTicker(body)
				// End - Common

				// - Android
				.setContentTitle(title)
				.setContentText(body);
				// End - Android

				// Creates an explicit intent for the search results activity
				Intent resultIntent = new Intent(this, SearchResultsActivity.class);
				// Ignored once the stack builder creates its own intents, but harmless.
				resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Search search = new Search(what, where, cou);
				resultIntent.putExtra(SearchResultsActivity.PARAM_SEARCH, search);

				// The stack builder object will contain an artificial back stack for the started Activity.
				// This ensures that navigating backward from the Activity leads out of your app to the Home screen. 
				TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

				// Adds the back stack for the Intent (but not the Intent itself)
				stackBuilder.addParentStack(SearchResultsActivity.class);

				// Adds the Intent that starts the Activity to the top of the stack
				stackBuilder.addNextIntent(resultIntent);
				// Request code 1 keeps this pending intent separate from the ones for types 0 and
				// 1, which both use 0 and the main activity.
				PendingIntent resultPendingIntent =
				        stackBuilder.getPendingIntent(
				            1,
				            PendingIntent.FLAG_CANCEL_CURRENT
				        );
				mBuilder.setContentIntent(resultPendingIntent);

				// Builds the notification and issues it.
				Notification notification = mBuilder.build();
				notification.flags |= Notification.FLAG_AUTO_CANCEL;

				// mId allows you to update the notification later on.
				NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
				// Same id 0 as the other types, so this too replaces any shown notification.
				mNotificationManager.notify(0, notification);
			}
		}
	}

}
