/*
 * Shows the user's saved job alerts as a list grouped under sorted country headers, and lets the
 * user open one, delete one with a long press, or delete all from the menu. Each time the fragment
 * resumes, it reads the alerts from NotificationsDAO and rebuilds the rows. It then starts
 * NotificationService with a "badges" command and a result receiver, whose callback copies
 * returned offer counts onto the in-memory alerts and rebuilds again. Deletions change the DAO and
 * the list under mLock, rebuild, and then send the remaining list with a "synchoall" command.
 * onCreateView must run before onResume, since it creates the DAO and adapter that onResume uses.
 */
package com.dorlevo.searchjobs.fragments.tabs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dorlevo.searchjobs.MainApplication;
import com.dorlevo.searchjobs.R;
import com.dorlevo.searchjobs.activities.notification.results.NotificationResultsActivity;
import com.dorlevo.searchjobs.activities.preferences.SearchSettingsActivity;
import com.dorlevo.searchjobs.model.Notification;
import com.dorlevo.searchjobs.persistence.dao.NotificationsDAO;
import com.dorlevo.searchjobs.persistence.helper.DatabaseManager;
import com.dorlevo.searchjobs.services.NotificationService;
import com.dorlevo.searchjobs.services.receivers.NotificationResultReceiver;
import com.dorlevo.searchjobs.utils.SearchJobsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class NotificationsFragment extends Fragment {
	
	private static final String TAG = "NotificationsFragment";
	
	/**
	 * Set by reloadNotifications and read by onPrepareOptionsMenu to enable or dim the remove-all
	 * menu item.
	 */
	boolean hasNotifications;
	
	/**
	 * Last intent used to request badges, kept so onPause can stop the service; it stays null
	 * until the first onResume.
	 */
	Intent badgesIntent;
	
	Intent searchIntent;
	
	NotificationsAdapter adapter;
	
	private ListView notificationsListView;
	
	private TextView notificationsNoResultsTextView;
	
	private NotificationsDAO notificationsDAO;
	
	/**
	 * Alerts read from the DAO in onResume; this is the source for every rebuild and for the lists
	 * sent to the service.
	 */
	private ArrayList<Notification> notifications;
	
	/**
	 * Created anew on every onResume; onPause clears its callback so a paused fragment is not
	 * updated.
	 */
	NotificationResultReceiver badgesReceiver;
	
	/**
	 * Held while the dialog handlers or the badge callback change notifications or the DAO.
	 */
	private final Object mLock = new Object();

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	View fragView = inflater.inflate(R.layout.fragment_tab_notifications, container, false);
    	setHasOptionsMenu(true);
    	// The instance and its fields survive configuration changes, but onCreateView still runs
    	// again and replaces the adapter and views.
    	setRetainInstance(true);
    	
    	notificationsListView = (ListView) fragView.findViewById(R.id.notificationsList);
    	notificationsNoResultsTextView = (TextView) fragView.findViewById(R.id.notificationsNoResults);
    	notificationsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions count header rows too; headers are disabled through isEnabled, so only
				// Notification rows reach this cast.
				Notification notification = (Notification) adapter.getItem(position);
				startNotificationResultsActivity(notification);
			}
		});
    	
    	notificationsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Returning true consumes the long press, so the normal item click does not also
				// fire.
				removeItemFromList(position);
				return true;
			}
			
			protected void removeItemFromList(final int position) {
	            final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
	            alert.setTitle(R.string.search_results_remove_notification_title);
	            alert.setMessage(R.string.search_results_remove_notification_message);
	            alert.setPositiveButton(R.string.search_results_remove_notification_ok_button,
                        new DialogInterface.OnClickListener() {
	                        public void onClick(final DialogInterface dialog, final int which) {
	                        	synchronized(mLock) {
		                        	// The position is resolved when OK is pressed, against the
		                        	// adapter rows at that moment.
		                        	Notification notification = (Notification) adapter.getItem(position);
		                        	notificationsDAO.removeNotification(notification);
		                        	// The adapter holds the same Notification objects as this
		                        	// list, so removing by object finds the entry just deleted
		                        	// from the DAO.
		                        	notifications.remove(notification);
	                        	}
	                        	// Rebuild first so the screen reflects the deletion, then send the
	                        	// shortened list to the service.
	                        	reloadNotifications(notifications);
	                        	synchroNotifications();
	                        	
                                // Get tracker.
                                Tracker gaTracker = ((MainApplication) getActivity().getApplication()).getTracker();
                                gaTracker.send((new HitBuilders.EventBuilder())
            					    .setCategory("alert")
            					    .setAction("delete")
            					    .setLabel("alertHome")
            					    .build());
	                        }
	                    });
	            alert.setNegativeButton(R.string.global_cancel_button, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                    }
                });
	            alert.show();
			}
		});
    	
    	// Built on the shared database from DatabaseManager; showNotification creates one lazily
    	// in case it runs before this.
    	notificationsDAO = new NotificationsDAO(DatabaseManager.getInstance().getmDatabase(), getActivity().getApplicationContext());
    	
    	// getView inflates its own row layouts, so the layout and id passed here are never used
    	// for rows; the empty list is replaced at the first resetResults.
    	adapter = new NotificationsAdapter(getActivity().getApplicationContext(), R.layout.fragment_tab_notifications, R.id.notificationsList, new ArrayList<Object>());
    	notificationsListView.setAdapter(adapter);
        return fragView;
    }
	
	@Override
	public void onPause() {
		super.onPause();
		// Null if onResume never issued a badge request.
		if (badgesIntent != null) {
			getActivity().stopService(badgesIntent);
		}
		badgesReceiver.setReceiver(null);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Alerts are reread on every resume, so changes saved while the screen was away, such as
		// through showNotification, appear.
		notifications = notificationsDAO.getAllNotifications();
		reloadNotifications(notifications);
		
		// load badges
		badgesReceiver = new NotificationResultReceiver(new Handler());
    	badgesReceiver.setReceiver(new NotificationResultReceiver.Receiver() {
			@Override
		    public void onReceiveResult(int resultCode, Bundle resultData) {
                // Only BADGES_OK carries updated offer counts; any other code leaves the list as it
                // is.
                switch (resultCode) {
                case NotificationService.RESULTS_CODE_BADGES_OK:
                	synchronized(mLock) {
                		// update the offer counts of the current notifications with the returned results
                		ArrayList<Notification> notificationsResult = resultData.getParcelableArrayList("notifications");
                		// The current alerts are indexed by key so each returned count lands on
                		// the object the list shows. For example, with current keys A and B and
                		// results B=7 and C=3, B gets 7 offers and C is ignored.
                		HashMap<String, Notification> notificationsMap = new HashMap<String, Notification>();
                		for (Notification notification : notifications) {
                			notificationsMap.put(notification.getNotificationKey(), notification);
                		}
                		
                		if (notificationsResult != null) {
                			for (Notification notification : notificationsResult) {
                    			Notification currentNotification = notificationsMap.get(notification.getNotificationKey());
                    			if (currentNotification != null) {
                    				currentNotification.setNumOffers(notification.getNumOffers());
                    			}
                    		}
                		}
                	}
                	
                	reloadNotifications(notifications);
                    break;

                default:
                	// do nothing
                    break;
                }
		    }
		});
		
		// The callback is set before the request goes out, so no result arrives without a handler.
		getBadges(badgesReceiver);
		
		// Get tracker.
        Tracker gaTracker = ((MainApplication) getActivity().getApplication()).getTracker();
        // Set screen name.
        gaTracker.setScreenName("Alerts Screen");
        // Send a screen view.
        gaTracker.send(new HitBuilders.AppViewBuilder().build());
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    super.onCreateOptionsMenu(menu, inflater);
	    inflater.inflate(R.menu.menu_alerts, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case R.id.action_alerts_remove_all:
	        removeAllAlerts();
	    	break;
	    case R.id.action_alerts_settings:
	    	Intent i = new Intent(getActivity(), SearchSettingsActivity.class);
	        startActivity(i);
			break;
	    }
	    // Returns true for every item, including ids not handled by this switch.
	    return true;
	}
	
	@Override
    public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		MenuItem removeAllItem = menu.findItem(R.id.action_alerts_remove_all);
		// Alpha 255 draws the icon fully opaque; 130 dims it to show that the item is disabled.
		if (hasNotifications) {
			removeAllItem.setEnabled(true);
			removeAllItem.getIcon().setAlpha(255);
		} else {
			removeAllItem.setEnabled(false);
			removeAllItem.getIcon().setAlpha(130);
		}
		
	}
	
	private void startNotificationResultsActivity(Notification notification) {
		Intent notificationResultsIntent = new Intent(getActivity(), NotificationResultsActivity.class);
		// Notification is sent as a Parcelable extra, the same type that getBadges and
		// synchroNotifications put into array lists.
		notificationResultsIntent.putExtra("notification", notification);
		startActivity(notificationResultsIntent);
	}
	
	private void getBadges(NotificationResultReceiver mReceiver) {
		badgesIntent = new Intent(getActivity().getApplicationContext(), NotificationService.class);
		badgesIntent.putExtra("receiver", mReceiver);
		badgesIntent.putExtra("command", "badges");
		// The service's reply on BADGES_OK is matched back to these alerts by notification key in
		// onResume's callback.
		badgesIntent.putParcelableArrayListExtra("notifications", notifications);
		getActivity().startService(badgesIntent);
	}
	
	private void synchroNotifications() {
    	// The callback ignores every result code, so this screen does not wait on the outcome of
    	// the sync.
    	NotificationResultReceiver synchroReceiver = new NotificationResultReceiver(new Handler());
    	synchroReceiver.setReceiver(new NotificationResultReceiver.Receiver() {
			@Override
		    public void onReceiveResult(int resultCode, Bundle resultData) {
                switch (resultCode) {
                default:
                    // do nothing
                    break;
                }
		    }
		});
	
		Intent synchroIntent = new Intent(getActivity().getApplicationContext(), NotificationService.class);
		synchroIntent.putExtra("receiver", synchroReceiver);
		synchroIntent.putExtra("command", "synchoall");
		// Sends the list after the deletion has been applied, which is empty after remove-all.
		synchroIntent.putParcelableArrayListExtra("notifications", notifications);
		getActivity().startService(synchroIntent);
    }
	
	/**
	 * Finds the stored alert with the same what, where and country as the pushed one, saves the
	 * pushed date on it, and opens its results. When nothing matches, nothing happens. The DAO is
	 * created lazily because this can run before onCreateView, but it still needs an attached
	 * activity.
	 */
	public void showNotification(Notification pushNotification) {
		if (notificationsDAO == null) {
			notificationsDAO = new NotificationsDAO(DatabaseManager.getInstance().getmDatabase(), getActivity().getApplicationContext());
		}
		
		Notification notification = notificationsDAO.getNotificationByWhatAndWhereAndCountry(pushNotification.getWhat(), pushNotification.getWhere(), pushNotification.getCou());
		if (notification != null) {
			notification.setDate(pushNotification.getDate());
			
			notificationsDAO.saveOrUpdateNotification(notification);
			
			startNotificationResultsActivity(notification);
		}
	}
	
	private void removeAllAlerts() {
		final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(R.string.notifications_remove_all_title);
        alert.setMessage(R.string.notifications_remove_all_message);
        alert.setPositiveButton(R.string.notifications_remove_all_ok_button,
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                    	synchronized(mLock) {
	                    	notificationsDAO.removeAllAlerts();
	                    	// Replaced with a new empty list, so the rebuild shows the empty
	                    	// message and the sync sends no alerts.
	                    	notifications = new ArrayList<Notification>();
                    	}
                    	reloadNotifications(notifications);
                    	synchroNotifications();
                    }
                });
        alert.setNegativeButton(R.string.global_cancel_button, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
            }
        });
        alert.show();
	}
	
	/**
	 * Rebuilds all rows. Each alert's country code becomes a display name through the string
	 * resource "cou_" plus the code, and the TreeSet sorts those names alphabetically. Each name
	 * is added as a header, followed by its alerts in their original order. For example, codes a,
	 * b, a with names N2, N1, N2 give the rows N1, the b alert, N2, and both a alerts.
	 */
	private void reloadNotifications(ArrayList<Notification> notifications) {
		adapter.resetResults();
		
		Set<String> countries = new TreeSet<String>();
		HashMap<String, ArrayList<Notification>> notificationsMap = new HashMap<String, ArrayList<Notification>>();
		for (Notification notification : notifications) {
			 String countryCode = notification.getCou();
			 // A code with no matching cou_ string makes getIdentifier return 0, and getString
			 // then throws Resources.NotFoundException.
			 int countryId = getResources().getIdentifier("cou_" + countryCode, "string", getActivity().getPackageName());
			 String country = getResources().getString(countryId);
			 countries.add(country);
			 
			 // Alerts are grouped by display name rather than by code, so two codes that share a
			 // name also share one header.
			 ArrayList<Notification> notificationsPerCountry = notificationsMap.get(country);
			 if (notificationsPerCountry == null) {
				 notificationsPerCountry = new ArrayList<Notification>();
			 }
			 notificationsPerCountry.add(notification);
			 notificationsMap.put(country, notificationsPerCountry);
		}
		
		Iterator<String> countryIt = countries.iterator();
		while (countryIt.hasNext()) {
			String country = countryIt.next();
			adapter.addSeparatorItem(country);
			
			ArrayList<Notification> notificationsPerCountry = notificationsMap.get(country);
			for (Notification notification : notificationsPerCountry) {
				adapter.addItem(notification);
			}
		}
		
		// addItem already notifies per row; this call also covers the empty case, where no row was
		// added after the reset.
		adapter.notifyDataSetChanged();
		
		// This tests the parameter; every caller passes the field, so it agrees with
		// updateNotificationsMessage.
		if (notifications == null || notifications.size() == 0) {
     		hasNotifications = false;
     	} else {
     		hasNotifications = true;
     	}
		// Makes onPrepareOptionsMenu run again with the new hasNotifications value.
		getActivity().supportInvalidateOptionsMenu();
     	
		updateNotificationsMessage();
	}
	
	private void updateNotificationsMessage() {
		if (notifications != null && notifications.size() > 0) {
			 notificationsNoResultsTextView.setVisibility(View.GONE);
		} else {
			 notificationsNoResultsTextView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Keeps header Strings and Notification items in one list; mSeparatorsSet holds the indexes of
	 * the header Strings, and getItemViewType, getView and isEnabled use it to tell the rows
	 * apart.
	 */
	private static class NotificationsAdapter extends ArrayAdapter<Object> {
		
		static class ViewHolderItem {
	        TextView titleTV;
	        TextView dateTV;
	    }
		
		private static final int TYPE_ITEM = 0;
        private static final int TYPE_SEPARATOR = 1;
        /**
         * Two view types make ListView keep separate recycle pools, so a reused convertView always
         * carries the holder for its own type.
         */
        private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;
 
        private TreeSet<Integer> mSeparatorsSet = new TreeSet<Integer>();
		
		private final Context context;
		private ArrayList<Object> notifications;

		
		public NotificationsAdapter(Context context, int resource, int textViewResourceId, List<Object> objects) {
			super(context, resource, textViewResourceId, objects);
			this.context = context;
			// The cast requires an ArrayList. getCount and getItem are overridden to read this
			// field, which resetResults later replaces, so ArrayAdapter's own storage is not used.
			this.notifications = (ArrayList<Object>) objects;            
		}

		 @Override
		 public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			ViewHolderItem viewHolder;
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				viewHolder = new ViewHolderItem();
				
				switch (type) {
				case TYPE_ITEM:
					convertView = inflater.inflate(R.layout.row_notifications, parent, false);
					viewHolder.titleTV = (TextView) convertView.findViewById(R.id.rowNotificationWhatWhere);
					viewHolder.dateTV = (TextView) convertView.findViewById(R.id.rowNotificationDate);
					break;
				case TYPE_SEPARATOR:
					convertView = inflater.inflate(R.layout.row_list_header, parent, false);
					viewHolder.titleTV = (TextView) convertView.findViewById(R.id.rowListHeader);
					break;
				}
			
				// The holder is stored on the view so recycled rows skip findViewById.
				convertView.setTag(viewHolder);
			} else {
				// view already defined, retrieve view holder
				viewHolder = (ViewHolderItem) convertView.getTag();
			}
			
			switch (type) {
			case TYPE_ITEM:
				Notification notification = (Notification) notifications.get(position);
				viewHolder.titleTV.setText(SearchJobsUtils.formatWhatAndWhere(notification.getWhat(), notification.getWhere()));
				viewHolder.titleTV.setTextColor(Color.BLACK);
				
				// dateTV shows the offer count formatted into the badge string.
				String badgeMessage = getContext().getResources().getString(R.string.notifications_badges_title, notification.getNumOffers()); 
				viewHolder.dateTV.setText(badgeMessage);
			break;
			case TYPE_SEPARATOR:
				String country =  (String) notifications.get(position);
				viewHolder.titleTV.setText(country);
			break;
			}

			return convertView;
		}
		 
		@Override
	    public int getViewTypeCount() {
	        return TYPE_MAX_COUNT;
	    }
     
	    @Override
	    public int getItemViewType(int position) {
	        // A position is a header exactly when addSeparatorItem recorded it.
	        return mSeparatorsSet.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
	    }
	    
	    @Override
	    public int getCount() {
	    	return notifications == null ? 0 :notifications.size();
	    }
	    
	    @Override
	    public Object getItem(int position) {
	    	return notifications.get(position);
	    }
	    
	    @Override
	    public boolean isEnabled(int position) {
	    	// Header rows are disabled, so they ignore clicks and long presses.
	    	boolean enabled = true;
	    	int type = getItemViewType(position);
	    	
	    	switch (type) {
	    	case TYPE_ITEM:
	    		enabled = true;
	    		break;
	    	case TYPE_SEPARATOR:
	    		enabled = false;
	    		break;
	    	}
	    	
	    	return enabled;
	    }
	    
	    /**
	     * Both collections are replaced, not cleared, so the list first handed to ArrayAdapter is
	     * left untouched.
	     */
	    public void resetResults() {
	    	this.notifications = new ArrayList<Object>();
	    	mSeparatorsSet = new TreeSet<Integer>();
	    }
		 
	    public void addItem(final Object notification) {
	    	notifications.add(notification);
	        notifyDataSetChanged();
	    }
	 
	    public void addSeparatorItem(final String country) {
	        notifications.add(country);
	        // The header's index is the last slot; for example, after one header and two alerts,
	        // the next header is recorded at index 3.
	        mSeparatorsSet.add(notifications.size() - 1);
	        notifyDataSetChanged();
	    }

	}
}
