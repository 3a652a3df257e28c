/*
 * Lists ProjectSite items for a filterable text view, narrowed by a case-insensitive substring
 * search on site names. originalSites, copied once in the constructor, is the source that every
 * filter pass scans. sites is the list on screen; publishResults replaces it, and getCount,
 * getSite, getItem and getView read it. When a result is converted to text, SiteFilter writes that
 * site's SiteCode and Name back onto the adapter, which is how getSiteCode and getName learn the
 * user's pick.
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

import rpl.torlezo.util.TintedListAdapter;
import rpl.torlezo.model.ProjectSite;

public class SiteAdapter extends TintedListAdapter implements Filterable {
    private final Context context;
    private final int layoutResId;
    private final int textViewId;
    private ArrayList<ProjectSite> sites;
    private ArrayList<ProjectSite> originalSites;
    private SiteFilter filter;
    private int selectedPosition;
    private String siteCode;
    private String name;

    public SiteAdapter(Context context, int layoutResourceId, int textViewResourceId, ArrayList sites, String colour){
        super(context,layoutResourceId,textViewResourceId,sites,colour);

        this.context = context;
        this.layoutResId = layoutResourceId;
        this.textViewId = textViewResourceId;
        // Holds the caller's list only until the first publish. originalSites is a copy, so sites
        // the caller adds afterwards are never searched.
        this.sites = sites;
        this.originalSites = new ArrayList<ProjectSite>(this.sites);
        selectedPosition = -1;
        siteCode = null;
        this.name = null;
    }

    /**
     * Null until the filter converts a picked result, or until setSiteCode is called.
     */
    public String getSiteCode(){
        return siteCode;
    }

    /**
     * The position indexes the current filtered list, so the same position can return a different
     * site after each filter pass.
     */
    public ProjectSite getSite(int position){
        return sites.get(position);
    }

    public void setName(String name){
        this.name = name;
    }

    public String getName(){
        return name;
    }

    public void setSiteCode(String code){
        this.siteCode = code;
    }

    public int getCount(){
        return sites.size();
    }

    /**
     * Built on the first call and cached, so the widget always drives one SiteFilter tied to this
     * adapter.
     */
    public Filter getFilter(){

        if(filter == null){
            filter = new SiteFilter(this);
        }
        return filter;
    }

    public Object getItem(int position){
        return getSite(position);
    }

    /**
     * Inflates a fresh row on every call and ignores convertView. The text shows the site name and
     * the tag holds its SiteCode; a null site leaves the row unfilled.
     */
    public View getView(int position, View convertView, ViewGroup parent){
        View view = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutResId, parent, false);

        ProjectSite site = sites.get(position);
        if(site != null){
            TextView txtSiteName = (TextView)view.findViewById(textViewId);
            txtSiteName.setText(site.Name);
            txtSiteName.setTag(site.SiteCode);
        }

        return view;
    }

    private class SiteFilter extends Filter{

        private SiteAdapter adapter;
        private Object lock = new Object();

        public SiteFilter(SiteAdapter adapter){
            super();
            this.adapter = adapter;
        }
        /**
         * Side effect of a pick: stores SiteCode and Name on the adapter before returning the
         * name, which becomes the text placed in the field.
         */
        public CharSequence convertResultToString(Object resultValue){
            adapter.setSiteCode(((ProjectSite)resultValue).SiteCode);
            adapter.setName(((ProjectSite)resultValue).Name);
            return ((ProjectSite)resultValue).Name;
        }

        /**
         * Runs on the Filter's background thread; publishResults later applies what it returns on
         * the UI thread.
         */
        protected FilterResults performFiltering(CharSequence constraint){
            FilterResults results = new FilterResults();

            if(originalSites == null){

                synchronized (lock){
                    originalSites = new ArrayList<ProjectSite>(sites);
                }
            }

            //No filter has been selected and thus the result should be the original list
            if(constraint == null || constraint.length() == 0){
                // The copy is returned rather than originalSites itself, so changes to the
                // published list cannot alter the source.
                synchronized (lock){
                    ArrayList<ProjectSite> list = new ArrayList<ProjectSite>(originalSites);
                    results.values = list;
                    results.count = list.size();
                }
            }else{
                //A filter has been supplied and we now need to compare the word in the filter to the words in the original names
                //and return only the relevant ones
                String filter = constraint.toString().toLowerCase();

                ArrayList<ProjectSite> values = originalSites;
                int count = values.size();

                // Sized for the worst case, where every site matches.
                ArrayList<ProjectSite> newValues = new ArrayList<ProjectSite>(count);

                // Scans originalSites in order, so matches keep their original order. Both sides
                // are lowercased, so the constraint "Ware" becomes "ware" and keeps "Main
                // Warehouse" and "WAREHOUSE 2" but not "Yard".
                for(int x = 0; x < count; x++){
                    ProjectSite item = values.get(x);
                    if(item.Name.toLowerCase().contains(filter)){
                        newValues.add(item);
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        /**
         * UI-thread step: installs the filtered list, or an empty one if values is null, then
         * refreshes. Zero matches call notifyDataSetInvalidated instead of notifyDataSetChanged.
         */
        protected void publishResults(CharSequence constraint, FilterResults results){
            if(results.values != null){
                sites = (ArrayList<ProjectSite>)results.values;
            }else{
                sites = new ArrayList<ProjectSite>();
            }

            if(results.count > 0){
                notifyDataSetChanged();
            }else{
                notifyDataSetInvalidated();
            }
        }
    }
}
