/*
 * Lists Project items for a filterable text view and narrows them with a case-insensitive search
 * on each name. It keeps two lists: originalProjects, a copy made at construction that every
 * filter pass reads, and projects, the visible list that publishResults replaces and that
 * getCount, getItem and getView read. When the widget turns a chosen result into text,
 * ProjectFilter also stores that project's ID and name on the adapter, so callers read the
 * selection back through getProjectId and getName.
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
import rpl.torlezo.model.Project;

public class ProjectAdapter2 extends TintedListAdapter implements Filterable{
    private final Context context;
    private final int layoutResId;
    private final int textViewId;
    private ArrayList<Project> projects;
    private ArrayList<Project> originalProjects;
    private ProjectFilter filter;
    private int selectedPosition;
    private String projectId;
    private String name;

    public ProjectAdapter2(Context context, int layoutResourceId, int textViewResourceId, ArrayList projects, String colour){
        super(context,layoutResourceId,textViewResourceId,projects,colour);

        this.context = context;
        this.layoutResId = layoutResourceId;
        this.textViewId = textViewResourceId;
        // projects refers to the caller's list until the first filter result replaces it.
        // originalProjects is a separate copy, so later edits to the caller's list never show up
        // in filter results.
        this.projects = projects;
        this.originalProjects = new ArrayList<Project>(this.projects);
        selectedPosition = -1;
        projectId = null;
    }

    /**
     * Null until the filter converts a picked result to text, or until setProjectId is called.
     */
    public String getProjectId(){
        return projectId;
    }

    public Project getProject(int position){
        return projects.get(position);
    }
    public void setName(String name){
        this.name = name;
    }
    public String getName(){
        return name;
    }
    public void setProjectId(String projectId){
        this.projectId = projectId;
    }

    /**
     * Counts the current filtered list, not originalProjects.
     */
    public int getCount(){
        return projects.size();
    }

    /**
     * Created on the first call and then reused, so every call returns the same filter bound to
     * this adapter.
     */
    public Filter getFilter(){
        if(filter == null){
            filter = new ProjectFilter(this);
        }
        return filter;
    }

    public Object getItem(int position){
        return getProject(position);
    }

    /**
     * Inflates a new row on every call and does not reuse convertView. It shows the project name
     * and tags the text view with the ProjectID; a null project leaves the inflated row unfilled.
     */
    public View getView(int position, View convertView, ViewGroup parent){
        View view = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutResId, parent, false);

        Project project = projects.get(position);
        if(project != null){
            TextView txtProjectName = (TextView)view.findViewById(textViewId);
            txtProjectName.setText(project.Name);
            txtProjectName.setTag(project.ProjectID);
        }

        return view;
    }

    private class ProjectFilter extends Filter{

        private ProjectAdapter2 adapter;
        private Object lock = new Object();

        public ProjectFilter(ProjectAdapter2 adapter) {
            super();
            this.adapter = adapter;
        }
        /**
         * Called when a suggestion is picked. Besides returning the name to display, it records
         * the project's ID and name on the adapter.
         */
        public CharSequence convertResultToString(Object resultValue){
            adapter.setProjectId(((Project)resultValue).ProjectID);
            adapter.setName(((Project)resultValue).Name);
            return ((Project)resultValue).Name;
        }

        /**
         * Runs on the Filter's worker thread. A null or empty constraint returns a fresh copy of
         * the whole list. Otherwise a name matches when it contains the constraint anywhere,
         * ignoring case, whatever the parameter name suggests. Example: with "North Dock",
         * "Dockside" and "Hill", the constraint "DOCK" becomes "dock" and keeps the first two.
         */
        protected FilterResults performFiltering(CharSequence prefix){
            FilterResults results = new FilterResults();

            if (originalProjects == null) {
                synchronized (lock) {
                    originalProjects = new ArrayList<Project>(projects);
                }
            }

            if (prefix == null || prefix.length() == 0) {
                synchronized (lock) {
                    ArrayList<Project> list = new ArrayList<Project>(originalProjects);
                    results.values = list;
                    results.count = list.size();
                }
            } else {
                String prefixString = prefix.toString().toLowerCase();

                ArrayList<Project> values = originalProjects;
                int count = values.size();

                ArrayList<Project> newValues = new ArrayList<Project>(count);

                for (int j = 0; j < count; j++) {
                    Project item = values.get(j);
                    if (item.Name.toLowerCase().contains(prefixString) ) {
                        newValues.add(item);
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            if (results.values != null) {
                // Runs on the UI thread and swaps in the filtered list; a null result becomes an
                // empty list.
                projects = (ArrayList<Project>) results.values;
            } else {
                projects = new ArrayList<Project>();
            }

            // An empty result invalidates the data set rather than reporting a change.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }
}
