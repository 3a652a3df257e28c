/*
 * Lists unmatched swipes for one controller serial number inside a child SwipeEventListFragment,
 * loading them through the database adapter passed in the arguments. onCreateView embeds the
 * child, counts the total once, wires the "More Swipes" button and does the first load. Each click
 * widens the query window and reloads the whole list through loadSwipes, which also decides
 * whether the button stays enabled.
 */
package app.torlezo.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;

import rpl.torlezo.data.NetworkRailDatabaseAdapter;
import rpl.torlezo.model.SwipeEventListItem;

public class UnmatchedSwipesFragment extends Fragment {

    private String controllerSerialNumber;
    private ArrayList<SwipeEventListItem> swipes;
    private NetworkRailDatabaseAdapter db;
    private String colour = null;
    private Button moreSwipesButton;
    /**
     * Added to limit on each click; limit starts at one page.
     */
    private final int pageSize = 25;
    /**
     * Once limit passes this, offset takes the excess; after eight clicks limit is 225 and offset
     * is 25.
     */
    private final int maxPageSize = 200;
    private int totalSwipeCount = 0;
    private int limit = pageSize;
    private int offset = 0;
    private boolean canLoadMore = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.unmatchedswipestabfragment, container, false);

        SwipeEventListFragment swipeFragment = new SwipeEventListFragment();
        Bundle args = new Bundle();
        colour = getArguments().getString("colour");
        args.putString("colour", colour);
        swipeFragment.setArguments(args);

        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.lstUnmatchedSwipesFrame, swipeFragment, "unmatchedswipesframetag")
                .addToBackStack(null)
                .commit();

        // Commits the child now so that loadSwipes, called at the end of this method, finds it by
        // tag instead of getting null.
        getChildFragmentManager().executePendingTransactions();

        controllerSerialNumber = getArguments().getString("controllerSerialNumber");
        db = (NetworkRailDatabaseAdapter)getArguments().getSerializable("da");

        // Counted with a null first filter, matching the list query; loadSwipes compares each
        // result against this total.
        totalSwipeCount = db.TotalNoOfUnmatchedSwipes(null, controllerSerialNumber);

        moreSwipesButton = (Button) v.findViewById(R.id.btnMoreSwipes);


        if(getArguments().getString("colour") != null) {
            moreSwipesButton.setTextColor(Color.parseColor(getArguments().getString("colour")));
        }
        moreSwipesButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The flag and the disabled button stop a second click from starting another load;
                // loadSwipes sets both again.
                if(canLoadMore) {

                    canLoadMore = false;

                    moreSwipesButton.setEnabled(false);
                    moreSwipesButton.setTextColor(Color.parseColor("#D3D3D3"));
                    moreSwipesButton.setClickable(false);
                    moreSwipesButton.setFocusable(false);
                    moreSwipesButton.setText("Loading...");

                    limit = limit + pageSize;

                    if (limit > maxPageSize) {
                        offset = limit - maxPageSize;
                    }

                    loadSwipes();
                }
            }
        });

        getArguments().getString("cipher");

        loadSwipes();
        return v;
    }

    public void loadSwipes() {

        //Each load adds 25 swipes to the limit; past 200 the offset advances by the excess.
        swipes = db.ListUnmatchedSwipes(limit, offset, null, controllerSerialNumber);

        // Relies on the tag used in onCreateView's transaction; the child is given the whole query
        // result each time, not only the newest page.
        SwipeEventListFragment swipeFragment = (SwipeEventListFragment) getChildFragmentManager().findFragmentByTag("unmatchedswipesframetag");
        swipeFragment.setContext(getActivity());
        swipeFragment.displayEvents(swipes, null, false);

        // Loading stops once the rows skipped by the offset plus the rows listed reach the total
        // counted when the view was created, so swipes added later do not re-enable the button.
        if(swipes.size() + offset >= totalSwipeCount) {
            //Can't get anymore swipes
            moreSwipesButton.setText("More Swipes");
            moreSwipesButton.setEnabled(false);
            moreSwipesButton.setTextColor(Color.parseColor("#D3D3D3"));
            moreSwipesButton.setClickable(false);
            moreSwipesButton.setFocusable(false);

            canLoadMore = false;
        }
        else {
            // With a total of 30, offset 0 and 25 rows returned, 25 is below 30, so this branch
            // re-enables the button; a load returning 30 rows takes the branch above.
            moreSwipesButton.setText("More Swipes");
            moreSwipesButton.setEnabled(true);
            if(colour != null) {
                moreSwipesButton.setTextColor(Color.parseColor(colour));
            }

            moreSwipesButton.setClickable(true);
            moreSwipesButton.setFocusable(true);

            canLoadMore = true;
        }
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
