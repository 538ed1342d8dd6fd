/*
 * Shows the user's saved favourite offers in a list, opens an offer's details on tap, and removes
 * one or all favourites after the user confirms. onCreateView wires the list listeners, creates
 * the DAO and binds an adapter over an empty list. onResume then loads every favourite through the
 * DAO and pushes the list to the adapter, so the list is reloaded each time the screen comes back.
 * Every change follows the same steps: replace or edit the favourites field, hand it to the
 * adapter, recompute hasFavourites and invalidate the options menu, then toggle the empty-state
 * message.
 */
package com.dorlevo.searchjobs.fragments.tabs;

import static com.dorlevo.searchjobs.constants.Constants.FAVOURITES_SCREEN;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dorlevo.searchjobs.MainApplication;
import com.dorlevo.searchjobs.R;
import com.dorlevo.searchjobs.activities.preferences.SearchSettingsActivity;
import com.dorlevo.searchjobs.activities.search.offer.OfferDetailsActivity;
import com.dorlevo.searchjobs.model.Favourite;
import com.dorlevo.searchjobs.persistence.dao.FavouritesDAO;
import com.dorlevo.searchjobs.persistence.helper.DatabaseManager;
import com.dorlevo.searchjobs.utils.SearchJobsUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays user's list of favourites
 */
public class FavouritesFragment extends Fragment {

	/**
	 * Tag for debugging.
	 */
	@SuppressWarnings("unused")
	private static final String TAG = "FavouritesFragment";

	/**
	 * View elements
	 */
	private ListView favouritesListView;
	/**
	 * This view is made visible only when the favourites list is null or empty.
	 */
	private TextView favouritesNoFavouritesTextView;
	
	/**
	 * Array list with user favourites
	 */
	private ArrayList<Favourite> favourites;

	/**
	 * Database access object for favourites table
	 */
	private FavouritesDAO favouritesDAO;
	
	/**
	 * The adapter is kept so that resume and the removal dialogs can push a new list into it.
	 */
	private FavouritesAdapter adapter;
	
	/**
	 * updateRemoveAllMenu sets this flag and onPrepareOptionsMenu reads it. It can lag behind the
	 * list until updateRemoveAllMenu runs again.
	 */
	boolean hasFavourites;

	/**
	 * Default constructor
	 */
	public FavouritesFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View fragView = inflater.inflate(R.layout.fragment_tab_favourites, container, false);

		// Without this call, the fragment's onCreateOptionsMenu, onPrepareOptionsMenu and
		// onOptionsItemSelected would not be called.
		setHasOptionsMenu(true);

		// Make sure that fragment isn't destroyed so that its activities
		// can be notified
		setRetainInstance(true);

		favouritesListView = (ListView) fragView.findViewById(R.id.favouritesList);
		favouritesNoFavouritesTextView = (TextView) fragView.findViewById(R.id.favouritesNoResults);

		favouritesListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// The position indexes the favourites field, which is the same list last given to
				// the adapter, so the tapped row and the favourite match. A null entry or an empty
				// id hash opens nothing. Otherwise the id hash and the country go to the details
				// screen as extras.
				Favourite selectedFavourite = favourites.get(position);
				if (selectedFavourite != null && !"".equals(selectedFavourite.getIdHash())) {
					Intent offerDetailsIntent = new Intent(getActivity().getApplicationContext(), OfferDetailsActivity.class);
					offerDetailsIntent.putExtra("idhash", selectedFavourite.getIdHash());
					offerDetailsIntent.putExtra("country", selectedFavourite.getCountry());
					startActivity(offerDetailsIntent);
				}
			}
		});
		
		// Manages long click to show context menu for removing from favourites
		favouritesListView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

				removeItemFromList(position);
				// Returning true consumes the long press, so the normal item click does not also
				// fire.
				return true;
			}

			protected void removeItemFromList(final int position) {
				// The position is captured when the dialog opens and is used on confirm to remove
				// the entry from both the database and the in-memory list.
				AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

				alert.setTitle(R.string.offer_details_remove_favourite_title);
				alert.setMessage(R.string.offer_details_remove_favourite_message);

				alert.setPositiveButton(R.string.offer_details_remove_favourite_ok_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
						Favourite favourite = favourites.get(position);
						// The row is deleted from the database first. It is then removed from the
						// list by index, which shifts later items down: deleting position 1 of [A,
						// B, C] leaves [A, C], and the adapter redraws from that list.
						favouritesDAO.removeFavourite(favourite);
						
						// REMOVE IT FROM FAVOURITES AND UPDATE VIEW
						favourites.remove(position);
						adapter.updateResults(favourites);
						updateRemoveAllMenu();
						updateFavouritesMessage();
						
						// Send GA event
						Tracker gaTracker = ((MainApplication)getActivity().getApplication()).getTracker();
				 		// The analytics label marks this as a delete from the favourites tab.
				 		gaTracker.send(new HitBuilders.EventBuilder().setCategory("favourite").setAction("delete").setLabel("favouriteHome").build());
					}
				});

				alert.setNegativeButton(R.string.global_cancel_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Cancel only closes the dialog and leaves the database and the list
						// unchanged.
						dialog.dismiss();
					}
				});

				alert.show();
			}
		});

		// Step 1: Initialize database
		favouritesDAO = new FavouritesDAO(DatabaseManager.getInstance().getmDatabase(), getActivity().getApplicationContext());
		
		// Step 2: Store in array
		favourites = new ArrayList<Favourite>();
		
		// The adapter starts over an empty list, so no rows appear until onResume loads the stored
		// favourites.
		adapter = new FavouritesAdapter(getActivity().getApplicationContext(), R.layout.fragment_tab_favourites,
				R.id.favouritesList, favourites);

		// Step 3: Bind adapter to listview
		favouritesListView.setAdapter(adapter);

		return fragView;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_favourites, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// "Remove all" only opens a confirmation dialog, and "settings" opens the settings screen.
		// Every item returns true, including unknown ones.
		switch (item.getItemId()) {
		case R.id.action_favourite_remove_all:
			removeAllFavourites();
			break;
		case R.id.action_favourite_settings:

			Intent i = new Intent(getActivity(), SearchSettingsActivity.class);
			startActivity(i);
			break;
		}

		// Always return true to process menu
		return true;
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The button's state comes from hasFavourites, not from the list itself. The icon alpha is
		// 255 of 255 (fully opaque) when enabled and 130 of 255 when disabled, so the disabled
		// state is visibly dimmed.
		MenuItem removeAllItem = menu.findItem(R.id.action_favourite_remove_all);
		
		// If theres favourites enable remove all button
		if (hasFavourites) {
			removeAllItem.setEnabled(true);
			removeAllItem.getIcon().setAlpha(255);
		} else {
			removeAllItem.setEnabled(false);
			removeAllItem.getIcon().setAlpha(130);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// UPDATE FAVOURITES
		favourites = favouritesDAO.getAllFavourites();

		// UPDATE VIEW
		adapter.updateResults(favourites);
		updateRemoveAllMenu();
		updateFavouritesMessage();
		
		// Set screen name
		Tracker gaTracker = ((MainApplication)getActivity().getApplication()).getTracker();
		gaTracker.setScreenName(FAVOURITES_SCREEN);
		gaTracker.send(new HitBuilders.AppViewBuilder().build());
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void removeAllFavourites() {

		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

		alert.setTitle(R.string.favourites_remove_all_title);
		alert.setMessage(R.string.favourites_remove_all_message);

		alert.setPositiveButton(R.string.favourites_remove_all_ok_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				// REMOVE ALL FROM DB
				favouritesDAO.removeAllFavourites();
				
				// REMOVE ALL FAVOURITES AND UPDATE VIEW
				favourites = new ArrayList<Favourite>();
				adapter.updateResults(favourites);
				
				updateRemoveAllMenu();
				updateFavouritesMessage();
				
				// Send GA event
				Tracker gaTracker = ((MainApplication)getActivity().getApplication()).getTracker();
		 		gaTracker.send(new HitBuilders.EventBuilder().setCategory("favourite").setAction("deleteAll").build());
			}
		});

		alert.setNegativeButton(R.string.global_cancel_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		alert.show();
	}

	private void updateRemoveAllMenu() {
		// FILL REMOVE ALL FAVOURITES BUTTON IF ITS NECESSARY 
		if (favourites == null || favourites.size() == 0) {
			hasFavourites = false;
		} else {
			hasFavourites = true;
		}
		getActivity().supportInvalidateOptionsMenu();
	}
	
	private void updateFavouritesMessage() {
		
		// The "no favourites" message shows only when the list is null or empty, and it is removed
		// from the layout otherwise.
		if (favourites == null || favourites.size() <= 0) {
			favouritesNoFavouritesTextView.setVisibility(View.VISIBLE);
		} else {
			favouritesNoFavouritesTextView.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Adapter to favourites list view.
	 */
	private static class FavouritesAdapter extends ArrayAdapter<Favourite> {

		// Fields
		private final Context context;
		/**
		 * updateResults replaces this field. getView and getCount read this field, not the list
		 * given to the superclass, so swapping it is what changes the rows shown.
		 */
		private ArrayList<Favourite> favourites;

		/**
		 * Constructor.
		 * 
		 * @param context
		 *            context where list view is created
		 * @param resource
		 *            identifier for layout to be used
		 * @param textViewResourceId
		 *            identifier for text view
		 * @param objects
		 *            objects to be shown in view
		 */
		public FavouritesAdapter(Context context, int resource, int textViewResourceId, List<Favourite> objects) {
			super(context, resource, textViewResourceId, objects);
			this.context = context;
			favourites = (ArrayList<Favourite>) objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// RECYCLE ROWS
			ViewHolderItem viewHolder;
			if (convertView == null) {

				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.row_favourites, parent, false);
				viewHolder = new ViewHolderItem();
				viewHolder.titleTV = (TextView) convertView.findViewById(R.id.rowFavouriteTitle);
				viewHolder.subtitleTV = (TextView) convertView.findViewById(R.id.rowFavouriteSubtitle);

				convertView.setTag(viewHolder);

			} else {
				viewHolder = (ViewHolderItem) convertView.getTag();
			}

			// FILL DATA
			Favourite favourite = favourites.get(position);

			// Add title and subtitle
			viewHolder.titleTV.setText(favourite.getOffTitle());
			// The subtitle combines the offer's company and location through SearchJobsUtils.
			viewHolder.subtitleTV.setText(SearchJobsUtils.textForCompanyAndLocation(favourite.getOffCompany(), favourite.getOffLocation()));

			return convertView;
		}

		@Override
		public int getCount() {
			// A null list shows as zero rows.
			return favourites == null ? 0 : favourites.size();
		}

		/**
		 * Updates favourites list with new values.
		 * 
		 * @param newFavourites 	new favourites list
		 */
		public void updateResults(ArrayList<Favourite> newFavourites) {
			// The new list is used by reference, and notifyDataSetChanged makes the list view
			// redraw from it.
			this.favourites = newFavourites;
			notifyDataSetChanged();
		}

		/**
		 * Row elements in list view. Necessary for recycling views with
		 * {@link android.widget.AdapterView#getTag}.
		 */
		static class ViewHolderItem {
			TextView titleTV;
			TextView subtitleTV;
		}

	}
}
