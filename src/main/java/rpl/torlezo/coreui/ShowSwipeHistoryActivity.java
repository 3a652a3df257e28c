/*
 * Shows a tabbed swipe-history screen whose pages are fragments fed by a FragmentPagerAdapter. The
 * pager and the action-bar tabs keep each other in sync. The adapter records each created
 * fragment's tag so that showStatus can find the history fragment and delete all swipes when the
 * answer is "Yes". Picking a swipe opens either the card display or the VP display for that event,
 * and this screen closes in every exit path, including onPause.
 */
package rpl.torlezo.coreui;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.torlezo.fragments.CardHistoryFragment;
import app.torlezo.fragments.SwipeEventSelectionListener;
import app.torlezo.fragments.UnmatchedSwipesFragment;
import rpl.torlezo.data.NetworkRailDatabaseAdapter;
import rpl.torlezo.model.SwipeEvent;
import rpl.torlezo.util.SerializableStatusCallback;

public class ShowSwipeHistoryActivity extends NfcActivity implements ActionBar.TabListener,SerializableStatusCallback,SwipeEventSelectionListener {
	private SwipeHistoryPagerAdapter pagerAdapter;
	private ViewPager pager;
	private Button backButton;
	private NetworkRailDatabaseAdapter database;
	private String firstTabTag,secondTabTag;
	/**
	 * Leaving the foreground for any reason ends the activity, so it is rebuilt from scratch on
	 * every visit.
	 */
	@Override
	protected void onPause() {
		
		finish();
		
		super.onPause();
	}

	/**
	 * Closes the activity; the back button relies on onPause not
	 * running anything else first.
	 */
	private void closeScreen() {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_swipe_history_tabs);
		
		setTitle("Swipe History");
		database = AppSession.database;
		
		backButton = (Button) super.findViewById(R.id.btnBack);   
		if (AppPreferences.getStandardColour(this)!=null){
			backButton.setTextColor(Color.parseColor(AppPreferences.getStandardColour(this)));
		}
		
		
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeScreen();
			}
		});
		
		final ActionBar actionBar = getActionBar();

		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

		// Each page receives the cipher password from preferences.
		pagerAdapter = new SwipeHistoryPagerAdapter(
				getSupportFragmentManager(),AppPreferences.getCipherPassword(ShowSwipeHistoryActivity.this),this);

		pager = (ViewPager)super.findViewById(R.id.displaytabs);
		pager.setAdapter(pagerAdapter);
		
		
		// Together with onTabSelected, this keeps the pager and the action-bar tabs pointing at
		// the same position in both directions.
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				actionBar.setSelectedNavigationItem(position);
			}
		});
		
		// One tab is added for each page the adapter reports, using the adapter's page title.
		for (int i = 0; i < pagerAdapter.getCount(); i++) {
			switch (i){
			case 0:				//Swipe History
				actionBar.addTab(actionBar.newTab()
						.setText(pagerAdapter.getPageTitle(i)).setTabListener(this));
				break;
			case 1:				//Unmatched Swipes
				actionBar.addTab(actionBar.newTab()
						.setText(pagerAdapter.getPageTitle(i)).setTabListener(this));
				break;
			}
			
		}

	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

	}


	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// When the tab is selected, switch to the
		// corresponding page in the ViewPager.
		int pos = tab.getPosition();
		pager.setCurrentItem(pos);
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

	}

	@Override
	public void showStatus(String status) {
		
		// Only the exact string "Yes" triggers deletion, and a null status throws. The fragment is
		// found through the tag recorded in instantiateItem.
		if (status.equals("Yes"))
		{
			CardHistoryFragment f1=(CardHistoryFragment)getSupportFragmentManager().findFragmentByTag(firstTabTag);
			f1.deleteAllSwipes();
		}

	}
	
	@Override
	public void onSwipeEventSelected(String swipeEventId) {

		// The Card and VP checks are independent, and each one starts its own activity and
		// finishes this one.
		SwipeEvent s=database.LoadSwipeEvent(swipeEventId);
		
		if (s.Card!=null){
			Intent intent = new Intent(this, SessionCardDisplayActivity.class);
			intent.putExtra("swipeid",swipeEventId);
			// No fatigue questions are asked when a swipe is reopened from history. Without the
			// showowncard extra, SessionCardDisplayActivity also turns off its competence check.
			intent.putExtra("noFatigueQuestions", true);
			startActivity(intent);
			finish();
		
		}

		if (s.VP!=null){
			Intent intent = new Intent(this, VPDisplayActivity.class);
			intent.putExtra("swipeid",swipeEventId);
			startActivity(intent);
			finish();
		}

	}
	
	/**
	 * Builds the history pages on demand. Each fragment receives the cipher, the current session
	 * card's serial number as controllerSerialNumber, the shared database adapter and the standard
	 * colour.
	 */
	public class SwipeHistoryPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

		private String cipher;
		private Context appContext;
		
		public SwipeHistoryPagerAdapter(android.support.v4.app.FragmentManager fm, String cipher, Context appContext) {
			super(fm);
			this.cipher=cipher;
			this.appContext=appContext;
		}

		//Remember the tag of each created fragment so that it can be looked up later
	    @Override
        public Object instantiateItem(ViewGroup container, int position) {
				// FragmentPagerAdapter chooses the fragment tags itself, so they are captured here
				// when a page is created or restored. showStatus depends on firstTabTag being set.
				android.support.v4.app.Fragment createdFragment = (android.support.v4.app.Fragment) super.instantiateItem(container, position);
				
				if (position==0) firstTabTag=createdFragment.getTag();
				if (position==1) secondTabTag=createdFragment.getTag();
				
				return createdFragment; 
	        }
	    
		/**
		 * Returns null for any position other than 0 or 1.
		 */
		@Override
		public android.support.v4.app.Fragment getItem(int i) {
			android.support.v4.app.Fragment fragment =null;
			switch (i){
			case 0:				//Swipe History
				fragment = new CardHistoryFragment();
				Bundle args = new Bundle();
				args.putString("cipher", this.cipher);
				args.putString("controllerSerialNumber", AppSession.getCurrentSwipeEvent().Card.SerialNumber);
				args.putSerializable("da", AppSession.database);
				args.putString("colour", AppPreferences.getStandardColour(this.appContext));
				fragment.setArguments(args);
				break;
				
			case 1:				//Unmatched Swipes
				fragment=new UnmatchedSwipesFragment();
				Bundle args1 = new Bundle();
				args1.putString("cipher", this.cipher);
				args1.putString("controllerSerialNumber", AppSession.getCurrentSwipeEvent().Card.SerialNumber);
				args1.putSerializable("da", AppSession.database);
				args1.putString("colour", AppPreferences.getStandardColour(this.appContext));
				fragment.setArguments(args1);
				
				break;
			}
			return fragment;
		}
		
		
		/**
		 * This count drives both the pager and the tab loop in onCreate. At 1, only the Swipe
		 * History page and tab are created.
		 */
		@Override
		public int getCount() {
			return 1;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			// Titles are upper-cased string resources; any other position gives null.
			switch (position) {
			case 0:
				return getString(R.string.show_swipe_history_tab1).toUpperCase();
			case 1:
				return getString(R.string.show_swipe_history_tab2).toUpperCase();
			}
			return null;
		}
	}
	

}
