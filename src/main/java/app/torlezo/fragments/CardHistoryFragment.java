/*
 * Shows a controller's swipe history as a pageable list. onCreateView embeds a
 * SwipeEventListFragment child, reads the serial number and database adapter from the arguments,
 * counts the current swipes and calls loadSwipes. loadSwipes fetches a window of rows, hands them
 * to the child and enables or disables the More Swipes button. Each More Swipes click widens the
 * window by one page and reloads. The Delete button only opens a confirmation dialog, while
 * deleteAllSwipes marks every swipe deleted and reloads.
 */
package app.torlezo.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;

import rpl.torlezo.data.NetworkRailDatabaseAdapter;
import rpl.torlezo.model.SwipeEventListItem;

public class CardHistoryFragment extends Fragment {

	private Button deleteButton;
	private Button moreSwipesButton;
	private final int pageSize = 25;
    // This is a safety net, to stop too many swipes being loaded into memory at once.
	private final int pageSizeLimit = 200;
	private int totalSwipes = 0;
	/**
	 * Row limit passed to the database; it starts at one page and grows by pageSize on each More
	 * Swipes click.
	 */
	private int currentLimit = pageSize;
	/**
	 * Rows skipped from the start; it stays 0 until currentLimit passes pageSizeLimit.
	 */
	private int currentOffset = 0;
	/**
	 * Guards the More Swipes handler against repeat clicks while a load runs; loadSwipes sets it
	 * again from the fetched result.
	 */
	private boolean moreAvailable = true;
	private String colour;
	
	private ArrayList<SwipeEventListItem> swipeEvents;
	
	private String controllerSerialNumber;
	protected ConfirmationDialogFragment confirmationDialog;
	private NetworkRailDatabaseAdapter database;

	/**
	 * The dialog reports Yes or No to the hosting activity, not to this fragment, and it is shown
	 * through the child fragment manager.
	 */
	private void showDeleteConfirmation() {
		FragmentManager fm = this.getChildFragmentManager();
		confirmationDialog = new ConfirmationDialogFragment();

		Bundle args = new Bundle();

		args.putString("yesText", "Yes");
		args.putString("noText", "No");

        args.putString("message", getResources().getString(R.string.delete_swipe_history_dialog_message));
        args.putString("title", getResources().getString(R.string.delete_swipe_history_dialog_title));

		confirmationDialog.setArguments(args);

		confirmationDialog.show(fm, "confirmationdialog");		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cardhistorytabfragment, container, false);
        
		SwipeEventListFragment swipeHistoryFrame = new SwipeEventListFragment();

		Bundle args = new Bundle();

		// The colour is forwarded to the child as well, because displayEvents falls back to that
		// argument when given a null colour, as loadSwipes does.
		colour = this.getArguments().getString("colour");
		
		args.putString("colour", colour);
        swipeHistoryFrame.setArguments(args);

		getChildFragmentManager().beginTransaction()
	        .replace(R.id.lstSwipeHistoryFrame, swipeHistoryFrame, "swipehistoryframetag")
		    .addToBackStack(null)
	        .commit();
		
		// Runs the transaction now so the child is attached and can be found by its tag before
		// loadSwipes runs below; otherwise the tag lookup there would find nothing.
		getChildFragmentManager().executePendingTransactions();
        
        controllerSerialNumber = this.getArguments().getString("controllerSerialNumber");
        // The adapter must be set before the count below and before loadSwipes, since both call
        // it.
        database = (NetworkRailDatabaseAdapter) this.getArguments().getSerializable("da");

		deleteButton = (Button) view.findViewById(R.id.btnDelete);
		
		deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDeleteConfirmation();
			};			
		});
		
        totalSwipes = database.TotalNoOfCurrentSwipes(controllerSerialNumber);

        moreSwipesButton = (Button) view.findViewById(R.id.btnMoreSwipes);

        if (colour != null) {
        	deleteButton.setTextColor(Color.parseColor(colour));
        }

		moreSwipesButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                if (moreAvailable) {
                    moreAvailable = false;
                    moreSwipesButton.setEnabled(false);
                    moreSwipesButton.setTextColor(Color.parseColor("#D3D3D3"));
                    moreSwipesButton.setClickable(false);
                    moreSwipesButton.setFocusable(false);
                    moreSwipesButton.setText("Loading...");
                    // Starting from 25, the seventh click gives a limit of 200 with offset 0, and
                    // the eighth gives 225 with offset 25.
                    currentLimit += pageSize;
                    if (currentLimit > pageSizeLimit) {
                        currentOffset = currentLimit - pageSizeLimit;
                    }
                    loadSwipes();
                }
			};			
		});
        String cipher = this.getArguments().getString("cipher");

        this.loadSwipes();
        
		return view;
	}
	
	public void loadSwipes() {
        // Fetches with the current limit and offset for this controller; the child looked up next
        // must already exist, which onCreateView ensures.
        swipeEvents = database.ListCurrentSwipes(currentLimit, currentOffset, controllerSerialNumber);

        SwipeEventListFragment l = (SwipeEventListFragment)getChildFragmentManager().findFragmentByTag("swipehistoryframetag");
        
        // Manually set the list rows here. The current-team layout is never used for this list.
        l.displayEvents(swipeEvents, null, false);
        // Once the fetched list holds at least the counted total, the button is disabled; after
        // deleteAllSwipes the total is 0, so this branch is always taken then.
        if (swipeEvents.size() >= totalSwipes) {
            moreSwipesButton.setText("More Swipes");
            moreSwipesButton.setEnabled(false);
            moreSwipesButton.setTextColor(Color.parseColor("#D3D3D3"));
            moreSwipesButton.setClickable(false);
            moreSwipesButton.setFocusable(false);
            moreAvailable = false;
        } else {
            moreSwipesButton.setText("More Swipes");
            moreSwipesButton.setEnabled(true);
            // Without a colour argument the button keeps whatever text colour it already has.
            if (colour != null) {
            	moreSwipesButton.setTextColor(Color.parseColor(colour));
            }
            moreSwipesButton.setClickable(true);
            moreSwipesButton.setFocusable(true);
            moreAvailable = true;
        }
	}
	
	public void deleteAllSwipes() {
		database.MarkAllSwipesAsDeleted(controllerSerialNumber);
		// Zeroing the total makes loadSwipes take its disabled branch whatever rows come back.
		totalSwipes = 0;
        this.loadSwipes();
	}

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
