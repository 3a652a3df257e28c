/*
 * Lists Project names and highlights one selected row. The selection index is held here and set by
 * SelectionClickListener through setSelectedPosition. getSelectedItem returns the project at that
 * index, or null while the index is -1.
 */
package rpl.torlezo.coreui;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import rpl.torlezo.model.Project;
import rpl.torlezo.util.TintedListAdapter;

public class ProjectAdapter extends TintedListAdapter<Project>
{
	private final Context context;
	private final int layoutResId;
	private final int titleViewId;
	private int highlightColor = Color.parseColor("#0096ff");
	private ArrayList<Project> items;
	/**
	 * -1 means no row is selected.
	 */
	private int selectedPosition;
	
	public ProjectAdapter(Context context, int layoutResId, int titleViewId, ArrayList<Project> items, String productColor)
	{
		super(context, layoutResId, titleViewId, items, productColor);
		this.context = context;
		this.layoutResId = layoutResId;
		this.titleViewId = titleViewId;
		this.items = items;
		this.selectedPosition = -1;
	}
	
	public Project getSelectedItem()
	{
		Project selectedItem = null;
		
		if (selectedPosition != -1)
			selectedItem = items.get(selectedPosition);
		
		return selectedItem;
	}
	
	public void setSelectedPosition(int position)
	{
		selectedPosition = position;
		// Triggers getView for the visible rows so the highlight follows the new position.
		notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh row is inflated each time, so the background must be set for every row, not only
		// for the selected one.
		View view = inflater.inflate(layoutResId, parent, false);
		Project item = items.get(position);
		
		if (item != null)
		{
			TextView tvTitle = (TextView)view.findViewById(titleViewId);
			tvTitle.setText(item.Name);
			
			if (selectedPosition == -1 || position != selectedPosition)
			{
				view.setBackgroundColor(Color.TRANSPARENT);
			}
			else
			{
				view.setBackgroundColor(highlightColor);
			}
		}
		
		return view;
	}
}
