/*
 * Shows the stored previous searches grouped under country headers sorted by name, and lets the
 * user rerun one with a tap, delete one with a long press, or delete all from the action bar.
 * onCreateView wires the list, its listeners, the DAO and an empty adapter. onResume and every
 * deletion call reloadLastSearches, which rebuilds the adapter from the DAO, sets hasLastSearches,
 * invalidates the options menu so onPrepareOptionsMenu can enable or dim remove-all, and shows or
 * hides the empty message. The adapter keeps one flat list that mixes header strings and
 * LastSearch objects, plus a set of header positions that decides each row's type. The static
 * dateFormat is shared with the adapter and must be set before rows are drawn.
 */
package com.dorlevo.searchjobs.fragments.tabs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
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
import com.dorlevo.searchjobs.activities.preferences.SearchSettingsActivity;
import com.dorlevo.searchjobs.activities.search.results.SearchResultsActivity;
import com.dorlevo.searchjobs.model.LastSearch;
import com.dorlevo.searchjobs.model.Search;
import com.dorlevo.searchjobs.persistence.dao.LastSearchesDAO;
import com.dorlevo.searchjobs.persistence.helper.DatabaseManager;
import com.dorlevo.searchjobs.utils.SearchJobsUtils;

import java.text.Format;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Last searches fragment, displays all the previous search results, allows the
 * user to remove items and re-execute a previous search result.
 */
public class LastSearchesFragment extends Fragment {

    private static final String TAG = "LastSearchesFragment";

    /** List that contains the saved searches to this application */
    private ListView lastSearchesListView;

    /** Adapter to manage the search items listed on view */
    LastSearchesAdapter adapter;

    /**
     * TextView to display a message to the current tab when there are no
     * searches
     */
    private TextView lastSearchesNoResultsTextView;

    /** Variable to handle if there are previous saves searches or not */
    boolean hasLastSearches;

    /** DAO to manage the last searches */
    private LastSearchesDAO lastSearchesDAO;

    /** Date format used to display saved date on user's location standard */
    private static Format dateFormat;

    // #############################################################################
    // #
    // # FRAGMENT LIFECYCLE
    // #
    // #############################################################################
    /**
     * Default create method for the fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * Create the view for the fragment. Fetches the layout and initializes the
     * GUI objects. This method will be called when there is a screen rotation.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View fragView = inflater.inflate(R.layout.fragment_tab_last_searches, container, false);

        // Inform that this fragment has an action bar control to add to the
        // current activity.
        setHasOptionsMenu(true);

        // Set retain instance to prevent the creation of fragments due to
        // device rotation.
        setRetainInstance(true);

        lastSearchesListView = (ListView) fragView.findViewById(R.id.lastSearchesList);
        lastSearchesNoResultsTextView = (TextView) fragView.findViewById(R.id.lastSearchesNoResults);
        // Click management on list item begins search for last search
        lastSearchesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // position indexes the adapter's flat list of headers and searches; header rows are
            // disabled through isEnabled, so only LastSearch rows reach this cast.
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LastSearch selectedLastSearch = (LastSearch) adapter.getItem(position);
                // Rerunning a search stores it again with a new execution date before opening the
                // results screen.
                startSearchResultsActivity(selectedLastSearch.getWhat(), selectedLastSearch.getWhere(), selectedLastSearch.getCountry());
            }
        });
        // Long Click management on list item removes search item from list
        // of persisted last searches
        lastSearchesListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // removes the clicked item
                removeItemFromList(position);
                // Returning true consumes the long press, so the plain click listener does not
                // also start a search.
                return true;
            }

            /**
             * Displays a Dialog to the user asking if the clicked item must be
             * removed or not
             * 
             * @param position selected item
             */
            protected void removeItemFromList(final int position) {
                // The builder gets the activity rather than the application context, because a
                // dialog needs an activity window.
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setTitle(R.string.history_remove_search_title);
                alert.setMessage(R.string.history_remove_search_message);

                alert.setPositiveButton(R.string.history_remove_search_ok_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // position was captured when the dialog opened and is looked up in the
                        // adapter only when the user confirms.
                        LastSearch lastSearch = (LastSearch) adapter.getItem(position);
                        lastSearchesDAO.removeLastSearch(lastSearch);
                        // A full reload rebuilds the headers, so a country left with no searches
                        // loses its header.
                        reloadLastSearches();
                    }
                });
                alert.setNegativeButton(R.string.global_cancel_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                alert.show();
            }

        });
        // Assigned here because the static adapter reads this shared field in getView; it takes
        // the date format of the device's locale.
        dateFormat = DateFormat.getDateFormat(getActivity().getApplicationContext());
        lastSearchesDAO = new LastSearchesDAO(DatabaseManager.getInstance().getmDatabase(), getActivity().getApplicationContext());
        // The empty list is only a starting value; the first reloadLastSearches call replaces it
        // through resetResults.
        adapter = new LastSearchesAdapter(getActivity().getApplicationContext(), R.layout.fragment_tab_last_searches,
                R.id.lastSearchesList, new ArrayList<Object>());
        lastSearchesListView.setAdapter(adapter);
        return fragView;
    }

    // #############################################################################
    // #
    // # ACTIONBAR MENU MANAGEMENT
    // #
    // #############################################################################

    /**
     * Action bar implementation, inflation of the menu file layout.
     * 
     * @param Menu to initialize
     * @param MenuInflater inflater
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_last_searches, menu);
    }

    /**
     * Action management on item selection of the action bar item
     * 
     * @param MenuItem selected item
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        // Asks for confirmation first; the actual deletion happens in the dialog's positive
        // button.
        case R.id.action_last_remove_all:
            removeAllLastSearches();
            break;
        case R.id.action_last_settings:
            // Call to settings activity
            Intent i = new Intent(getActivity(), SearchSettingsActivity.class);
            startActivity(i);
            break;
        }
        // true is returned for every item id, including ids not matched above.
        return true;
    }

    /**
     * Activate or deactivate the remove search items button if there are any
     * search items persisted or not
     * 
     * @param Menu : menu to update elements
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem removeAllItem = menu.findItem(R.id.action_last_remove_all);
        // The icon alpha also changes (255 is fully opaque, 130 is about half) so the disabled
        // state is visible, not only its behaviour.
        if (hasLastSearches) {
            removeAllItem.setEnabled(true);
            removeAllItem.getIcon().setAlpha(255);
        } else {
            removeAllItem.setEnabled(false);
            removeAllItem.getIcon().setAlpha(130);
        }
    }

    /**
     * Saves the fragment state. Not used now.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * This method is called when the activity is about to go into the
     * background. Not used now.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Fragment re-entering the foreground, reload the saved last searches.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume means a search saved while another screen was open, such as
        // one rerun from this list, appears with its new date when the user returns.
        reloadLastSearches();
        // Set Google Analytics screen to track visitors
        Tracker gaTracker = ((MainApplication) getActivity().getApplication()).getTracker();
        // Screen name is set before the hit is sent so the view is recorded under this name.
        gaTracker.setScreenName("History Screen");
        gaTracker.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Fragment destroyed. Not used now.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // #############################################################################
    // #
    // # ACTIVITY CALLS
    // #
    // #############################################################################

    /**
     * Start the search results activity with the given criteria. Adds the
     * search item to the last searches database
     * 
     * @param String what to search for
     * @param String where to look for jobs
     * @param String country where to search the jobs
     */
    private void startSearchResultsActivity(String whatStr, String whereStr, String country) {
        // GA event tracking
        Tracker gaTracker = ((MainApplication) getActivity().getApplication()).getTracker();
        gaTracker.send(new HitBuilders.EventBuilder().setCategory("history")
                .setAction("search").build());
        Intent searchResultsIntent = new Intent(getActivity(), SearchResultsActivity.class);
        // The Search sent to the results screen and the LastSearch stored here are built from the
        // same values, each with its own Date.
        Search search = new Search(whatStr, whereStr, country);
        search.setExecutionDate(new Date());
        LastSearch lastSearch = new LastSearch(whatStr, whereStr, country, new Date());
        // The search is persisted before the results screen starts, so the onResume reload on
        // return already includes it.
        lastSearchesDAO.saveOrUpdateLastSearch(lastSearch);
        // putExtra accepts the Search only because it is Serializable or Parcelable;
        // SearchResultsActivity reads it back under PARAM_SEARCH.
        searchResultsIntent.putExtra(SearchResultsActivity.PARAM_SEARCH, search);
        startActivity(searchResultsIntent);
    }

    // #############################################################################
    // #
    // # LISTENERS AND CUSTOM CODE
    // #
    // #############################################################################

    /**
     * Method to remove all the loaded last searches from the list and database
     */
    private void removeAllLastSearches() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(R.string.history_remove_all_title);
        alert.setMessage(R.string.history_remove_all_message);
        alert.setPositiveButton(R.string.history_remove_all_ok_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The database is cleared first, then the reload empties the list, sets
                // hasLastSearches to false and shows the empty message.
                lastSearchesDAO.removeAllLastSearches();
                reloadLastSearches();
                // GA event tracking
                Tracker gaTracker = ((MainApplication) getActivity().getApplication()).getTracker();
                gaTracker.send(new HitBuilders.EventBuilder().setCategory("history")
                        .setAction("deleteAll").build());

            }
        });
        alert.setNegativeButton(R.string.global_cancel_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        alert.show();
    }

    /**
     * Reloads last searches from database and inserts them into the last
     * searches list
     */
    private void reloadLastSearches() {
        // Get fresh results from database
        ArrayList<LastSearch> lastSearches = lastSearchesDAO.getAllLastSearches();
        // Replaces the adapter's list and header positions, so nothing from the previous load is
        // left; getCount, getItem and getView read only these new fields.
        adapter.resetResults();
        // Place headers into alphabetical order
        Set<String> countries = new TreeSet<String>();
        // HashMap to store items for a country
        HashMap<String, ArrayList<LastSearch>> lastSearchesMap = new HashMap<String, ArrayList<LastSearch>>();
        for (LastSearch lastSearch : lastSearches) {
            // Go over all the results from the database to get all the
            // different countries
            String countryCode = lastSearch.getCountry();
            // The country code picks a string resource named "cou_" plus the code; an unknown code
            // makes getIdentifier return 0, and getString then throws Resources.NotFoundException.
            int countryId = getResources().getIdentifier("cou_" + countryCode, "string", getActivity().getPackageName());
            String country = getResources().getString(countryId);
            // Add the country to the tree set, the natural order is
            // kept, is sorted
            countries.add(country);
            // Searches are grouped by display name, so two codes with the same name share one
            // header; within a group the DAO's order is kept.
            ArrayList<LastSearch> lastSearchPerCountry = lastSearchesMap.get(country);
            if (lastSearchPerCountry == null) {
                lastSearchPerCountry = new ArrayList<LastSearch>();
            }
            lastSearchPerCountry.add(lastSearch);
            lastSearchesMap.put(country, lastSearchPerCountry);
        }
        // Now that we have them all together, insert them into the
        // adapter
        Iterator<String> countryIt = countries.iterator();
        // Builds the flat list, for example names B (two searches) and A (one search) become A at
        // 0, its search at 1, B at 2, its searches at 3 and 4, with separator positions {0, 2}.
        while (countryIt.hasNext()) {
            String country = countryIt.next();
            // Insert header
            adapter.addSeparatorItem(country);
            ArrayList<LastSearch> lastSearchPerCountry = lastSearchesMap.get(country);
            // Now iterate the last searches to add them
            for (LastSearch lastSearch : lastSearchPerCountry) {
                // Add the last search to the list
                adapter.addItem(lastSearch);
            }
        }
        // One final notification after the batch, on top of the ones sent by each add call.
        adapter.notifyDataSetChanged();
        // Update hasLastSearches variable
        if (lastSearches == null || lastSearches.size() == 0) {
            hasLastSearches = false;
        } else {
            hasLastSearches = true;
        }
        // Update the action bar controls
        getActivity().supportInvalidateOptionsMenu();
        // Runs after the flag is updated, because the message visibility reads the flag.
        updateLastSearchesMessage();

    }

    /**
     * See if some message has to be shown to the user or return the viewport to
     * its normal state.
     */
    private void updateLastSearchesMessage() {
        // See if the list has search items
        if (hasLastSearches) {
            // GONE, unlike INVISIBLE, also frees the message's space for the list.
            lastSearchesNoResultsTextView.setVisibility(View.GONE);
        } else {
            lastSearchesNoResultsTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Custom ArrayAdapter to display country headers and the saved last
     * searches.
     */
    private static class LastSearchesAdapter extends ArrayAdapter<Object> {

        private final Context context;
        /**
         * Flat list of header Strings and LastSearch objects in display order; the runtime type at
         * each index must match what mSeparatorsSet says about that index.
         */
        private ArrayList<Object> lastSearches;

        private static final int TYPE_ITEM = 0;
        private static final int TYPE_SEPARATOR = 1;
        /**
         * Two view types; getItemViewType must return only 0 or 1, values below this count, for
         * ListView row recycling to work.
         */
        private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;

        /**
         * Indexes in lastSearches that hold a header String rather than a LastSearch.
         */
        private TreeSet<Integer> mSeparatorsSet = new TreeSet<Integer>();

        /**
         * Caches a row's TextViews in the view tag; dateTV is left null for header rows.
         */
        static class ViewHolderItem {
            TextView titleTV;
            TextView dateTV;
        }

        public LastSearchesAdapter(Context context, int resource, int textViewResourceId, List<Object> objects) {
            super(context, resource, textViewResourceId, objects);
            this.context = context;
            // The list must be an ArrayList, otherwise this cast throws ClassCastException.
            this.lastSearches = (ArrayList<Object>) objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the type of item to place on the convert view
            int type = getItemViewType(position);
            ViewHolderItem viewHolder;
            // ListView hands back only a recycled view of the same type, because getViewTypeCount
            // and getItemViewType are overridden, so the tag's holder always fits the row.
            if (convertView == null) {
                // Get the LayoutInflater for inflating the row views
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                viewHolder = new ViewHolderItem();
                switch (type) {
                case TYPE_ITEM:
                    convertView = inflater.inflate(R.layout.row_last_searches, parent, false);
                    viewHolder.titleTV = (TextView) convertView.findViewById(R.id.rowLastSearchWhatWhere);
                    viewHolder.dateTV = (TextView) convertView.findViewById(R.id.rowLastSearchDate);
                    break;
                case TYPE_SEPARATOR:
                    convertView = inflater.inflate(R.layout.row_list_header, parent, false);
                    viewHolder.titleTV = (TextView) convertView.findViewById(R.id.rowListHeader);
                    break;
                default:
                    break;
                }
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolderItem) convertView.getTag();
            }
            switch (type) {
            // Position corresponds to a valid search item
            case TYPE_ITEM:
                LastSearch lastSearch = (LastSearch) lastSearches.get(position);
                viewHolder.titleTV.setText(SearchJobsUtils.formatWhatAndWhere(lastSearch.getWhat(), lastSearch.getWhere()));
                // Uses the outer class's static dateFormat, which onCreateView sets before the
                // adapter exists.
                String executionDateStr = dateFormat.format(lastSearch.getExecutionDate());
                viewHolder.dateTV.setText(executionDateStr);
                break;
            // Position corresponds to a country header
            case TYPE_SEPARATOR:
                String country = (String) lastSearches.get(position);
                viewHolder.titleTV.setText(country);
                break;
            default:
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
            // Any position not recorded as a header is treated as a search row.
            return mSeparatorsSet.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
        }

        @Override
        public int getCount() {
            // Counts headers and searches together; for the example in the reload loop that gives
            // 5.
            return lastSearches == null ? 0 : lastSearches.size();
        }

        @Override
        public Object getItem(int position) {
            return lastSearches.get(position);
        }

        /**
         * Country headers are not selectable.
         */
        @Override
        public boolean isEnabled(int position) {
            // A disabled position gets no click or long-click handling, which is why the
            // fragment's listeners can cast every item to LastSearch.
            int type = getItemViewType(position);
            boolean isEnabled = true;
            switch (type) {
            case TYPE_SEPARATOR:
                isEnabled = false;
                break;
            default:
                break;
            }
            return isEnabled;
        }

        /**
         * Reset all the entered results and rebuild the array list.
         */
        public void resetResults() {
            // Fresh instances replace the old ones instead of clearing them, so earlier separator
            // positions cannot carry over into the new load.
            lastSearches = new ArrayList<Object>();
            mSeparatorsSet = new TreeSet<Integer>();
        }

        public void addItem(Object lastSearch) {
            lastSearches.add(lastSearch);
            // Notifies after every single add; the reload loop notifies again once at the end.
            notifyDataSetChanged();
        }

        public void addSeparatorItem(String country) {
            lastSearches.add(country);
            // save separator position
            mSeparatorsSet.add(lastSearches.size() - 1);
            notifyDataSetChanged();
        }
    }

}
