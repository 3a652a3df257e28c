/*
 * Supplies a filterable list of AwardableCompCategory items, each row showing CategoryName and
 * tagged with CategoryID. The adapter holds the complete set in allCategories and the shown set in
 * categories. getCount, getItem and getView all read the shown set, which CategoryFilter replaces
 * after each search. A search keeps names that contain the typed text regardless of case, and
 * converting a chosen result back to text stores its CategoryID as the selected ID.
 */
package rpl.torlezo.coreui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;

import rpl.torlezo.model.AwardableCompCategory;
import rpl.torlezo.util.TintedListAdapter;

public class AwardableCompCategoryAdapter extends TintedListAdapter implements Filterable
{			
	private final Context context;
	
	/**
	 * Shown list, replaced by publishResults after each filter pass, so positions handed to
	 * getCategory, getItem and getView index only the matches.
	 */
	private ArrayList<AwardableCompCategory> categories;
	/**
	 * Complete copy made in the constructor. Filtering always starts from it, so deleting
	 * characters from the query can bring back categories that a longer query hid.
	 */
	private ArrayList<AwardableCompCategory> allCategories;	
	private String selectedId;
	private int position;
    private final int layoutResource;
    private final int textViewId;
	private CategoryFilter filter;
	
    public AwardableCompCategoryAdapter(Context context, int layoutResource, int textViewResId, ArrayList objects, String colour)	
	{
		super(context, layoutResource, textViewResId, objects, colour);
		
		this.context = context;
		this.layoutResource = layoutResource;
        this.textViewId = textViewResId;
        // Unchecked cast of the raw list; it must contain only AwardableCompCategory objects.
        this.categories = (ArrayList<AwardableCompCategory>)objects;
        this.allCategories = new ArrayList<AwardableCompCategory>(categories);
        this.position = -1;
        this.selectedId = null;
	}
    
    public String getSelectedId() {
    	return selectedId;
    }

    public AwardableCompCategory getCategory(int position) {
        return categories.get(position);
    }   
    
    public void setSelectedId(String selectedId)
	{
		this.selectedId = selectedId;
	}

    @Override
    public int getCount() {
        // Reports the shown list's size, so an adapter view lists only the current matches.
        return categories.size();
    }
    
    @Override
    public Filter getFilter()
    {
    	// Made on first use and returned unchanged on every later call.
    	if (filter == null)
    		filter = new CategoryFilter(AwardableCompCategoryAdapter.this);
    	
        return filter;
    }
    
    @Override
    public Object getItem(int position) {
    	
    	return getCategory(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

    	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(layoutResource, parent, false);      
        
        // The row is inflated from layoutResource, and its text view is filled from the element at
        // this position in the shown list.
        AwardableCompCategory element = categories.get(position);
    	
    	if (element != null){
	          TextView nameView = (TextView) rowView.findViewById(textViewId);
	          nameView.setText(element.CategoryName);
	          nameView.setTag(element.CategoryID); //Ensures that we have the category ID associated with the view and not just the name
    	}

      return rowView;
    }
	
	private class CategoryFilter extends Filter
    {
    	private final Object lock = new Object();
    	private AwardableCompCategoryAdapter owner;
    	
    	public CategoryFilter(AwardableCompCategoryAdapter owner)
        {
    		this.owner = owner;
        }
    	    	
    	@Override
    	public CharSequence convertResultToString(Object resultValue)
    	{
    		// Besides supplying the display text, this stores the category's ID, so getSelectedId
    		// returns the last result converted here and stays null until then.
    		owner.setSelectedId(((AwardableCompCategory)resultValue).CategoryID);    		
    		return ((AwardableCompCategory)resultValue).CategoryName;
    	}
    	
		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			
            FilterResults results = new FilterResults();

            if (allCategories == null) 
            {
                synchronized (lock) 
                {
                	allCategories = new ArrayList<AwardableCompCategory>(categories);
                }
            }

            // A null or empty query restores every category, as a new list copied from
            // allCategories.
            if (prefix == null || prefix.length() == 0) 
            {
                synchronized (lock) 
                {
                    ArrayList<AwardableCompCategory> list = new ArrayList<AwardableCompCategory>(allCategories);
                    results.values = list;
                    results.count = list.size();
                }
            } 
            else  
            {
                // Query and name are both lower-cased and compared with contains: "site" keeps
                // "Site Safety" and "Worksite Access" but drops "Plant".
                String prefixString = prefix.toString().toLowerCase();

                ArrayList<AwardableCompCategory> values = allCategories;

                final int count = values.size();
                final ArrayList<AwardableCompCategory> newValues = new ArrayList<AwardableCompCategory>(count);

                for (int i = 0; i < count; i++) 
                {
                    final AwardableCompCategory value = values.get(i);
                    
                    final String valueText = value.CategoryName.toLowerCase();
                    if (valueText.contains(prefixString)) {
                        newValues.add(value);
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence prefix, FilterResults results) 
		{
			// NOTE: this function is *always* called from the UI thread.
            if (results.values != null)
            	categories = (ArrayList<AwardableCompCategory>) results.values;

            else 
            	categories = new ArrayList<AwardableCompCategory>();
            
            // A pass with matches refreshes the attached views, while a pass with no matches marks
            // the data invalidated.
            if (results.count > 0) 
            {
                notifyDataSetChanged();
            } 
            else 
            {
                notifyDataSetInvalidated();
            }
		}
    }	
}
