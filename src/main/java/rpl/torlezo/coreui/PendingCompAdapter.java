/*
 * Shows each PendingComp as a row with its name, site and due date, colours the due date by how
 * close it is, and highlights one selected row. The selection index is kept here.
 * PendingCompClickListener sets it through setSelectedPosition, which redraws the list, and
 * getSelectedItem reads it back.
 */
package rpl.torlezo.coreui;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import rpl.torlezo.model.PendingComp;
import rpl.torlezo.util.TintedListAdapter;

public class PendingCompAdapter extends TintedListAdapter<PendingComp>
{
	private final Context context;
	private final int layoutResId;
	private final int titleViewId;
	private final int subtitleViewId;
	private final int dueDateViewId;
	private int highlightColor = Color.parseColor("#0096ff");
	private ArrayList<PendingComp> items;
	/**
	 * Index of the highlighted row, or -1 when no row is selected.
	 */
	private int selectedPosition;

	public PendingCompAdapter(Context context, int layoutResId, int titleViewId, int subtitleViewId, int dueDateViewId, ArrayList<PendingComp> items, String productColor)
	{
		super(context, layoutResId, titleViewId, items, productColor);
		this.context = context;
		this.layoutResId = layoutResId;
		this.titleViewId = titleViewId;
		this.subtitleViewId = subtitleViewId;
		this.dueDateViewId = dueDateViewId;
		this.items = items;
		this.selectedPosition = -1;
	}
	
	public PendingComp getSelectedItem()
	{
		PendingComp selectedItem = null;
		
		// Returns null while nothing is selected.
		if (selectedPosition != -1)
			selectedItem = items.get(selectedPosition);
		
		return selectedItem;
	}
	
	public void setSelectedPosition(int position)
	{
		selectedPosition = position;
		// Redraws the rows so the highlight moves to the new position.
		notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh row is inflated on each call and convertView is ignored, so every row's colours
		// are set from scratch.
		View view = inflater.inflate(layoutResId, parent, false);
		PendingComp item = items.get(position);
		
		if (item != null)
		{
			TextView tvTitle = (TextView)view.findViewById(titleViewId);
			tvTitle.setText(item.ScheduledComp.Name);
			TextView tvSubtitle = (TextView)view.findViewById(subtitleViewId);
			tvSubtitle.setText(item.ScheduledComp.SiteName);
			TextView tvDueDate = (TextView)view.findViewById(dueDateViewId);

			// kk gives hours 1-24. DueDate must be in dd/MM/yyyy form to parse, and the appended "
			// 23:59:59" makes a comp count as due until the end of that day.
			SimpleDateFormat dateformat = new SimpleDateFormat("dd/MM/yyyy kk:mm:ss");

			Calendar soonDate = Calendar.getInstance();
			// Cut-off for the amber "due soon" colour: now plus seven days.
			soonDate.add(Calendar.DATE, 7);

			// Only Complete == 0 counts as outstanding. Any other value shows the green "Marked as
			// Complete" text.
			if (item.Complete == 0)
			{
				tvDueDate.setText("Due " + item.ScheduledComp.DueDate);
				try
				{
					String compDate = item.ScheduledComp.DueDate + " 23:59:59";
					// Red once the end of the due day has passed, amber when it falls within the
					// next seven days, black otherwise. For example, a due day three days ahead is
					// not before now but is before soonDate, so it turns amber.
					if (dateformat.parse(compDate).before(new Date()))
							tvDueDate.setTextColor(Color.RED);
					else if (dateformat.parse(compDate).before(soonDate.getTime()))
							tvDueDate.setTextColor(Color.rgb(230, 165, 0));
					else
							tvDueDate.setTextColor(Color.BLACK);
				} catch (ParseException e)
				{
					// An unparsable DueDate leaves the text colour at its layout default, and the
					// "Due" text is still shown.
					e.printStackTrace();
				}
			}
			else
			{
				tvDueDate.setText("Due " + item.ScheduledComp.DueDate + ". Marked as Complete.");
				tvDueDate.setTextColor(Color.rgb(0, 170, 0));
			}

			
			// Only the row at selectedPosition gets highlightColor. All other rows are set
			// transparent explicitly.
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
