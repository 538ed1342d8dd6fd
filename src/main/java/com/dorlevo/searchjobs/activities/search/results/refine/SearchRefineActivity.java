/*
 * Presents the search's available facets as a list and lets the user pick filter values for each
 * one in a dialog, then returns the edited choices to the calling screen as the activity result.
 * onCreate reads the facets and the current selections from the intent extras, drops facets with
 * no items, and binds the rest to SearchRefineAdapter. Tapping a row opens a single-choice or
 * multi-choice dialog whose clicks write straight into selectedValues and selectedFacets. Each
 * time a dialog closes, the list is refreshed and the result intent is replaced, so the last
 * closed dialog decides what the caller receives.
 */
package com.dorlevo.searchjobs.activities.search.results.refine;

import static com.dorlevo.searchjobs.constants.Constants.REFINE_RESULTS_SCREEN;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dorlevo.searchjobs.MainApplication;
import com.dorlevo.searchjobs.R;
import com.dorlevo.searchjobs.model.Facet;
import com.dorlevo.searchjobs.model.Facet.FACET_TYPE;
import com.dorlevo.searchjobs.model.FacetItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Refine search activity class, shows and handles the available filters for the offers list.
 */
public class SearchRefineActivity extends ActionBarActivity {

	// INTENT PARAMS
	public static final String PARAM_FACETS = "facets";
	/**
	 * onCreate casts these extras without checking them: the facets extra must be an ArrayList of
	 * Facet and the selections extra a HashMap keyed by FACET_TYPE.
	 */
	public static final String PARAM_SELECTED_VALUES = "selectedValues";
	
	// RESULTS
	public static final String RESULTS_FACETS = "facets";
	/**
	 * These keys use the same strings as PARAM_FACETS and PARAM_SELECTED_VALUES, so a caller can
	 * read the result with the keys it used to start this screen.
	 */
	public static final String RESULTS_SELECTED_VALUES = "selectedValues";
	/**
	 * Only the result carries this key: the set of facet types the user clicked in during this
	 * session.
	 */
	public static final String RESULTS_SELECTED_FACETS = "selectedFacets";
	
	/**
	 * ListView where filters are displayed
	 */
	private ListView facetListView;
	
	/**
	 * List of available facets to filter the offers list
	 */
	ArrayList<Facet> facets;
	
	/**
	 * Filtered values selected
	 */
	HashMap<FACET_TYPE, ArrayList<String>> selectedValues;
	
	/**
	 * Active facet filters
	 */
	HashSet<FACET_TYPE> selectedFacets;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Initialise activity
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_search_refine);
        
        facetListView = (ListView) findViewById(R.id.facetList);
        
        // READ INTENT PARAMS
        Bundle extras = getIntent().getExtras();
        // The facet list is filtered next, and the filtered list replaces this field. Its
        // positions are what both the adapter and the click handler index by.
        facets = (ArrayList<Facet>) extras.get(PARAM_FACETS);
        
        // Delete empty facets
        ArrayList<Facet> notEmptyFacets = new ArrayList<Facet>();
        for (Facet facet : facets) {
			// A facet whose item list is null or empty is dropped. For example, [A with 3 items, B
			// with 0, C with null] becomes [A].
			if (facet.getFacetItems() != null && facet.getFacetItems().size() > 0) {
				notEmptyFacets.add(facet);
			}
		}
        facets = notEmptyFacets;
        
        // The dialogs edit the caller's selections map in place and return the whole map.
        // selectedFacets starts empty on every creation and only gains entries from dialog clicks.
        selectedValues = (HashMap<FACET_TYPE, ArrayList<String>>) extras.get(PARAM_SELECTED_VALUES);
        selectedFacets = new HashSet<FACET_TYPE>();
        
        // The adapter gets the same filtered list object that the click handler reads, so row n
        // and facets.get(n) are always the same facet.
        SearchRefineAdapter facetListAdapter = new SearchRefineAdapter(getApplicationContext(),
   				R.layout.activity_search_refine,
   				R.id.facetList,
   				facets);
           facetListView.setAdapter(facetListAdapter);
        
           facetListView.setOnItemClickListener(new OnItemClickListener() {

   			@Override
   			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
   				
   				// GET SELECTED FACET
   				final Facet facet = facets.get(position);
   				
   				// SEND GA EVENT
   				Tracker gaTracker = ((MainApplication)getApplication()).getTracker();
   		 		// Every row tap sends an analytics event before the dialog opens. Its category is
   		 		// "refine" and its action is the facet's type name.
   		 		gaTracker.send(new HitBuilders.EventBuilder().setCategory("refine").setAction(facet.getFacetTypeName()).build());
   		 		
   		 		// CREATE ITEMS FOR SHOWING INSIDE FACET DIALOG
   		 		int numOptions = facet.getFacetItems().size();
   		 		// Labels are the item names in item order, so a dialog index "which" maps directly
   		 		// to facet.getFacetItems().get(which).
   		 		CharSequence[] facetOptions = new String[numOptions];
   		 		
   		 		int i = 0;
   		 		for (FacetItem item : facet.getFacetItems()) {
   					facetOptions[i] = item.getName();
   					i++;
   				}
   				
   				// BUILD DIALOG
   				AlertDialog.Builder builder = new AlertDialog.Builder(SearchRefineActivity.this);
   				
   				// Set as choice or multiple choice facet
   				boolean singleChoiceFacet = facet.getFacetType() == FACET_TYPE.LOCATION || facet.getFacetType() == FACET_TYPE.DATE;
   				
   				// Set default values
   				if (singleChoiceFacet) {
   					// Location and date facets take one value and every other type takes many. The
   					// stored URL parameter is matched against each item's parameter, and the last
   					// match wins. If nothing is stored or nothing matches, index 0 is highlighted,
   					// but no value is recorded until the user clicks. For example, stored "p2"
   					// with items [p0, p1, p2] highlights index 2.
   					int singleSelectedOption = 0;
   					ArrayList<String> facetSelections = selectedValues.get(facet.getFacetType());
   					if (facetSelections != null && facetSelections.size() > 0) {
   						String facetSelection = facetSelections.get(0);
   						i = 0;
   						for (FacetItem item : facet.getFacetItems()) {
   							if (item.getUrlParameter().equals(facetSelection)) {
   								singleSelectedOption = i;
   							}
   							i++;
   						}
   					}
   					builder.setTitle(facet.getFacetName())
   					.setSingleChoiceItems(facetOptions, singleSelectedOption, new DialogInterface.OnClickListener() {
   						
   						@Override
   						public void onClick(DialogInterface dialog, int which) {

   							// A single-choice click replaces the facet's entry with a new
   							// one-element list that holds the clicked item's URL parameter, which
   							// discards any earlier value.
   							ArrayList<String> facetSelections = new ArrayList<String>();
   							facetSelections.add(facet.getFacetItems().get(which).getUrlParameter());
   							selectedValues.put(facet.getFacetType(), facetSelections);
   							
   							// The facet is marked as clicked on every click, even when the user
   							// picks the value that was already set.
   							selectedFacets.add(facet.getFacetType());
   						}
   					});
   				} else {
   					// There is one flag per item. For example, stored [a, c] over items [a, b, c]
   					// gives [true, false, true]. The stored list is copied into a set so that each
   					// item check is a single lookup.
   					boolean[] selectedMulti = new boolean[facet.getFacetItems().size()];
   					ArrayList<String> facetSelections = selectedValues.get(facet.getFacetType());
   					if (facetSelections != null && facetSelections.size() > 0) {
   						Set<String> facetSelectionsSet = new HashSet<String>(facetSelections);
   						i = 0;
   						for (FacetItem item : facet.getFacetItems()) {
   							if (facetSelectionsSet.contains(item.getUrlParameter())) {
   								selectedMulti[i] = true;
   							}
   							i++;
   						}
   					}
   					builder.setTitle(facet.getFacetName())
   					.setMultiChoiceItems(facetOptions, selectedMulti, new DialogInterface.OnMultiChoiceClickListener() {
   						public void onClick(DialogInterface dialog, int which, boolean isChecked) {

   							// The map's list is edited in place. Checking an item appends its
   							// parameter, and the list is created and stored on first use.
   							// Unchecking removes one matching entry. So a facet unchecked back to
   							// nothing keeps an empty list under its key.
   							ArrayList<String> facetSelections = selectedValues.get(facet.getFacetType());
   							if (isChecked) {
   								if (facetSelections == null) {
   									facetSelections = new ArrayList<String>();
   									selectedValues.put(facet.getFacetType(), facetSelections);
   								}
   								facetSelections.add(facet.getFacetItems().get(which).getUrlParameter());	
   							} else if (facetSelections != null && facetSelections.size() > 0) {
   									facetSelections.remove(facet.getFacetItems().get(which).getUrlParameter());
   									selectedValues.put(facet.getFacetType(), facetSelections);
   							}
   							
   							// Any click marks the facet, so a facet checked and then unchecked
   							// again still ends up in selectedFacets.
   							selectedFacets.add(facet.getFacetType());
   						}
   					});
   				}

   				// The OK button has no listener of its own. It only closes the dialog, which fires
   				// the dismiss listener just as a back press or an outside tap would.
   				builder.setPositiveButton(R.string.global_ok_button, null);
   				AlertDialog dialog = builder.create();
   				// Closing the dialog by any route refreshes the rows and then rebuilds the result
   				// from the current shared state.
   				dialog.setOnDismissListener(new OnDismissListener() {
   			        public void onDismiss(DialogInterface dialog) {
   			        	((SearchRefineAdapter)facetListView.getAdapter()).updateResults();
   			        	
   			        	// Each dismissal replaces any earlier result. If no dialog is ever closed,
   			        	// setResult is never called, and the caller gets Activity's default
   			        	// cancelled result.
   			        	Intent resultIntent = new Intent();
   				        resultIntent.putExtra(RESULTS_FACETS, facets);
   				        resultIntent.putExtra(RESULTS_SELECTED_VALUES, selectedValues);
   				        resultIntent.putExtra(RESULTS_SELECTED_FACETS, selectedFacets);
   				        setResult(Activity.RESULT_OK, resultIntent);
   			        }
   			    });
   				dialog.show();
   				
   			}
   		});
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
       super.onCreateOptionsMenu(menu);
       MenuInflater inflater = getMenuInflater();
       // The inflated menu provides action_search_refine_ok, which onOptionsItemSelected handles.
       inflater.inflate(R.menu.menu_search_refine, menu);
       return true;
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both the up arrow and the confirm action only finish the activity, because the
		// selections already reach the caller through the result set when a dialog closes. Any
		// other item goes to the superclass.
		boolean result = true;
		switch (item.getItemId()) {
	    case android.R.id.home:
	    	finish();
	        break;
	    case R.id.action_search_refine_ok:
	    	finish();
	    	break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// SET GA SCREEN
		Tracker gaTracker = ((MainApplication)getApplication()).getTracker();
		// The screen view is sent on every resume, so coming back to this screen counts again.
		gaTracker.setScreenName(REFINE_RESULTS_SCREEN);
		gaTracker.send(new HitBuilders.AppViewBuilder().build());
		
	}
  
    /**
     * Adapter to facet list view.
     */
    private static class SearchRefineAdapter extends ArrayAdapter<Facet> {

    	// Fields
    	private final Context context;    	
    	/**
    	 * This is the activity's own filtered list object, and getView and getCount read it
    	 * directly.
    	 */
    	private ArrayList<Facet> facets;

    	/**
    	 * Constructor
    	 * 
    	 * @param context	context where list view is created
    	 * @param resource	identifier for layout to be used
    	 * @param textViewResourceId	identifier for text view
    	 * @param objects		objects to be shown in view
    	 */
    	public SearchRefineAdapter(Context context, int resource, int textViewResourceId,
    			List<Facet> objects) {
    		super(context, resource, textViewResourceId, objects);
    		this.context = context;
    		// The cast holds because the activity always passes an ArrayList.
    		facets = (ArrayList<Facet>) objects;
    	}

    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {

    		// RECYCLE ROWS
    		ViewHolderItem viewHolder;
    		// A null convertView means a new row must be inflated and given a holder tag. A
    		// recycled row reuses its holder, so the findViewById lookups run once per row view.
    		if (convertView == null) {

    			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    			convertView = inflater.inflate(R.layout.row_search_refine, parent, false);
    			viewHolder = new ViewHolderItem();
    			viewHolder.titleView = (TextView) convertView.findViewById(R.id.rowRefineTitle);
    			viewHolder.subtitleView = (TextView) convertView.findViewById(R.id.rowRefineSubtitle);
    			convertView.setTag(viewHolder);

    		} else {
    			viewHolder = (ViewHolderItem) convertView.getTag();
    		}

    		// FILL DATA
    		Facet facet = facets.get(position);

    		// Add title
    		viewHolder.titleView.setText(facet.getFacetName());
    		// Only the title's text is set here. The subtitle gets just a colour, so its text
    		// comes from the row layout.
    		viewHolder.titleView.setTextColor(Color.BLACK);
    		viewHolder.subtitleView.setTextColor(Color.BLACK);

    		return convertView;
    	}

    	@Override
    	public int getCount() {
    		// A null list shows as zero rows.
    		return facets == null ? 0 : facets.size();
    	}

    	/**
    	 * Updates facetslist with new values.
    	 */
    	public void updateResults() {
    		// Dialogs change the selections, not the facets, so this only asks the list view to
    		// redraw its existing rows.
    		notifyDataSetChanged();
    	}

    	/**
    	 * Row elements in list view. Necessary for recycling views with {@link android.widget.AdapterView#getTag}.
    	 */
    	static class ViewHolderItem {
    		TextView titleView;
    		TextView subtitleView;
    	}

    }

}
