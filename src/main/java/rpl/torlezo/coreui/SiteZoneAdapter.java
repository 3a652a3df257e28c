/*
 * Lists SiteZone items for a filterable text view, narrowing them by a case-insensitive substring
 * match on zone names. originalZones, copied in the constructor, is what each filter pass
 * searches. zones is the visible list; publishResults replaces it, and getCount, getZone, getItem
 * and getView read it. Converting a picked result to text makes SiteZoneFilter store that zone's
 * SiteCode and Name on the adapter, where getSiteCode and getName return them.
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
import rpl.torlezo.model.SiteZone;

public class SiteZoneAdapter extends TintedListAdapter implements Filterable {
    private final Context context;
    private final int layoutResId;
    private final int textViewId;
    private ArrayList<SiteZone> zones;
    private ArrayList<SiteZone> originalZones;
    private SiteZoneFilter filter;
    private int selectedPosition;
    private String siteCode;
    private String name;

    public SiteZoneAdapter(Context context, int layoutResourceId, int textViewResourceId, ArrayList zones, String colour){
        super(context, layoutResourceId, textViewResourceId, zones, colour);

        this.context = context;
        this.layoutResId = layoutResourceId;
        this.textViewId = textViewResourceId;
        // zones refers to the caller's list until a filter result replaces it. originalZones is an
        // independent copy, so later additions to the caller's list are not searched.
        this.zones = zones;
        this.originalZones = new ArrayList<SiteZone>(this.zones);
        selectedPosition = -1;
        siteCode = null;
        this.name = null;
    }

    /**
     * Returns the picked zone's SiteCode field; null before any pick unless setSiteCode was
     * called.
     */
    public String getSiteCode(){
        return siteCode;
    }

    /**
     * Reads the filtered list, so positions shift after every filter pass.
     */
    public SiteZone getZone(int position){
        return zones.get(position);
    }

    public void setName(String name){
        this.name = name;
    }

    public String getName(){
        return name;
    }

    public void setSiteCode(String siteCode){
        this.siteCode = siteCode;
    }

    public int getCount(){
        return zones.size();
    }

    /**
     * Created lazily and cached, so repeated calls share one SiteZoneFilter.
     */
    public Filter getFilter(){
        if(filter == null){
            filter = new SiteZoneFilter(this);
        }
        return filter;
    }

    public Object getItem(int position){
        return getZone(position);
    }

    /**
     * Inflates a new row on every call without reusing convertView. It shows the zone name and
     * tags the text view with the zone's SiteCode; a null zone leaves the row unfilled.
     */
    public View getView(int position, View convertView, ViewGroup parent){
        View view = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutResId,parent,false);

        SiteZone zone = zones.get(position);
        if(zone != null){
            TextView txtZoneName = (TextView)view.findViewById(textViewId);
            txtZoneName.setText(zone.Name);
            txtZoneName.setTag(zone.SiteCode);
        }

        return view;
    }

    private class SiteZoneFilter extends Filter{

        private SiteZoneAdapter adapter;
        private Object lock = new Object();

        public SiteZoneFilter(SiteZoneAdapter adapter){
            super();
            this.adapter = adapter;
        }

        /**
         * When a zone is picked, stores its SiteCode and Name on the adapter, then returns the
         * name as the field text.
         */
        public CharSequence convertResultToString(Object resultValue){
            adapter.setSiteCode(((SiteZone)resultValue).SiteCode);
            adapter.setName(((SiteZone)resultValue).Name);
            return ((SiteZone)resultValue).Name;

        }

        /**
         * Runs on a background thread. A null or empty constraint returns a fresh copy of
         * originalZones. Otherwise zones whose lowercased name contains the lowercased constraint
         * are kept in order. Example: "East" becomes "east" and keeps "East Gate" and "North-East
         * Yard" but drops "Dock".
         */
        protected FilterResults performFiltering(CharSequence constraint){
            FilterResults results = new FilterResults();
            if(originalZones == null){
                synchronized (lock){
                    originalZones = new ArrayList<SiteZone>(zones);
                }
            }

            if(constraint == null || constraint.length() == 0){
                synchronized (lock) {
                    ArrayList<SiteZone> list = new ArrayList<SiteZone>(originalZones);
                    results.values = list;
                    results.count = list.size();
                }
            }else{
                String filter = constraint.toString().toLowerCase();
                ArrayList<SiteZone> values = originalZones;
                int count = values.size();

                // Capacity covers the case where every zone matches.
                ArrayList<SiteZone> newValues = new ArrayList<SiteZone>(count);

                for(int x = 0; x < count; x++){
                    SiteZone item = values.get(x);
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
         * Runs on the UI thread and installs the filtered list, or an empty one when values is
         * null. Zero matches invalidate the data set; otherwise observers are told it changed.
         */
        protected  void publishResults(CharSequence constraint, FilterResults results){
            if(results.values != null){
                zones = (ArrayList<SiteZone>)results.values;
            }else{
                zones = new ArrayList<SiteZone>();
            }

            if(results.count > 0){
                notifyDataSetChanged();
            }else{
                notifyDataSetInvalidated();
            }
        }
    }
}
