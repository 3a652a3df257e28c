/*
 * Backs a filterable list of AwardableComp items, each row showing the item's Name and carrying
 * its CompetenceID as the text view's tag. Two lists are kept: allCompetences is the full set the
 * filter searches, and competences is what getCount, getItem and getView read, replaced after each
 * filter pass. The filter keeps any name that contains the typed text, ignoring case. When a
 * result is turned back into text, the filter records that item's ID, which getSelectedId then
 * returns.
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

import rpl.torlezo.model.AwardableComp;
import rpl.torlezo.util.TintedListAdapter;

public class AwardableCompAdapter extends TintedListAdapter implements Filterable
{			
	private final Context context;
	
	/**
	 * Visible list: it starts as the list passed in and is swapped for the filter's output in
	 * publishResults, so positions always refer to the filtered order.
	 */
	private ArrayList<AwardableComp> competences;
	/**
	 * Full copy taken at construction. Every filter pass reads from it, so widening the search
	 * brings back items that an earlier pass removed.
	 */
	private ArrayList<AwardableComp> allCompetences;
	private String selectedId;
	private int position;
    private final int layoutResource;
    private final int textViewId;
	private CompetenceFilter filter;
	
    public AwardableCompAdapter(Context context, int layoutResource, int textViewResId, ArrayList objects, String colour)	
	{
		super(context, layoutResource, textViewResId, objects, colour);
		
		this.context = context;
		this.layoutResource = layoutResource;
        this.textViewId = textViewResId;
        // The raw list is cast unchecked, so it must hold only AwardableComp items or reading an
        // element fails later with a ClassCastException.
        this.competences = (ArrayList<AwardableComp>)objects;
        this.allCompetences = new ArrayList<AwardableComp>(competences);
        this.position = -1;
        this.selectedId = null;
	}
    
    public String getSelectedId() {
    	return selectedId;
    }

    /**
     * Position indexes the current filtered list, not the full one: if the filter matches
     * full-list items 2 and 5, position 0 returns full-list item 2.
     */
    public AwardableComp getCompetence(int position) {
        return competences.get(position);
    }   
    
    public void setSelectedId(String selectedId)
	{
		this.selectedId = selectedId;
	}

    @Override
    public int getCount() {
        // Counts the filtered list, so an attached view shows only the current matches.
        return competences.size();
    }
    
    @Override
    public Filter getFilter()
    {
    	// Created on first request and reused on every later call.
    	if (filter == null)
    		filter = new CompetenceFilter(AwardableCompAdapter.this);
    	
        return filter;
    }
    
    @Override
    public Object getItem(int position) {
    	
    	return getCompetence(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

    	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(layoutResource, parent, false);      
        
    	AwardableComp element = competences.get(position);
    	
    	if (element != null){
	          TextView nameView = (TextView) rowView.findViewById(textViewId);
	          nameView.setText(element.Name);
	          nameView.setTag(element.CompetenceID); //Ensures that we have the competence ID associated with the view and not just the name
    	}

      return rowView;
    }
	
	private class CompetenceFilter extends Filter
    {
    	private final Object lock = new Object();
    	private AwardableCompAdapter owner;
    	
    	public CompetenceFilter(AwardableCompAdapter owner)
        {
    		this.owner = owner;
        }
    	    	
    	@Override
    	public CharSequence convertResultToString(Object resultValue)
    	{
    		// Side effect: whichever result was converted to text last becomes the adapter's
    		// selected ID, which stays null until the first conversion.
    		owner.setSelectedId(((AwardableComp)resultValue).CompetenceID);
    		return ((AwardableComp)resultValue).Name;
    	}
    	
		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			
            FilterResults results = new FilterResults();

            if (allCompetences == null) 
            {
                synchronized (lock) 
                {
                	allCompetences = new ArrayList<AwardableComp>(competences);
                }
            }

            // An empty or null query publishes a fresh copy of the full list rather than
            // allCompetences itself.
            if (prefix == null || prefix.length() == 0) 
            {
                synchronized (lock) 
                {
                    ArrayList<AwardableComp> list = new ArrayList<AwardableComp>(allCompetences);
                    results.values = list;
                    results.count = list.size();
                }
            } 
            else  
            {
                // Both the query and each name are lower-cased and matched with contains, so the
                // text can appear anywhere: "Fire" keeps "Fire Safety" and "Bonfire Watch" but
                // drops "First Aid".
                String prefixString = prefix.toString().toLowerCase();

                ArrayList<AwardableComp> values = allCompetences;

                final int count = values.size();
                final ArrayList<AwardableComp> newValues = new ArrayList<AwardableComp>(count);

                for (int i = 0; i < count; i++) 
                {
                    final AwardableComp value = values.get(i);
                    
                    final String valueText = value.Name.toLowerCase();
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
            	competences = (ArrayList<AwardableComp>) results.values;

            else 
            	competences = new ArrayList<AwardableComp>();
            
            // A pass with matches refreshes the views, and a pass with none marks the data
            // invalidated instead.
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
