/*
 * Lists swipe events and forwards taps to the host. onAttach casts the activity to
 * SwipeEventSelectionListener, and a tap looks up the item at the tapped position and passes its
 * SwipeEventID on. displayEvents replaces the adapter on each call.
 */
package app.torlezo.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import rpl.torlezo.model.SwipeEventListItem;

public class SwipeEventListFragment extends ListFragment {
	
	private ArrayList<SwipeEventListItem> items;
	private SwipeEventSelectionListener listener;
	private Activity activity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_listswipeevents, container, false);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
        // The host activity must implement SwipeEventSelectionListener, or this cast throws
        // ClassCastException.
        listener = (SwipeEventSelectionListener) activity;
        this.activity = activity;
	}
	
	public void setContext(Activity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onListItemClick(ListView l, View view, int position, long id) {
        super.onListItemClick(l, view, position, id);
        SwipeEventListItem item = (SwipeEventListItem) this.getListAdapter().getItem(position);
        this.listener.onSwipeEventSelected(item.SwipeEventID);
	}
	
	public void displayEvents(ArrayList<SwipeEventListItem> items, String colour, Boolean isCurrentTeam) {
        this.items = items;
        // Needs activity set by onAttach or setContext first; a null colour falls back to the
        // colour argument, which needs an arguments bundle to be present.
        setListAdapter( new SwipeEventListAdapter(activity.getApplicationContext(), R.layout.swipeevent_listitem, this.items, colour != null ? colour : getArguments().getString("colour"), isCurrentTeam)
        );
	}
}
