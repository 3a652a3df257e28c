/*
 * Displays a swiped card across six tabbed pages and keeps the action-bar tabs and a ViewPager in
 * step. onCreate loads the SwipeEvent named by the "swipeid" extra, builds the pager and tabs, and
 * starts a RenderCardTask for the card image. When a "RenderSmartCard" message arrives, the
 * rendered bitmap is stored and passed to the page 0 fragment, which is found by the tag that
 * instantiateItem records. Selecting tab 0 passes the stored bitmap again. Fatigue data handed in
 * through the defer methods waits in fields until getItem builds page 0, which consumes it once.
 */
package rpl.torlezo.coreui;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import rpl.torlezo.data.NetworkRailDatabaseAdapter;
import app.torlezo.fragments.CompanyCompetenceFragment;
import app.torlezo.fragments.CoreCardFragment;
import app.torlezo.fragments.OtherCompetenceFragment;
import app.torlezo.fragments.ProjectCompetenceFragment;
import app.torlezo.fragments.SiteCompetenceFragment;
import app.torlezo.fragments.ZoneCompetenceFragment;
import rpl.torlezo.model.SentinelCard;
import rpl.torlezo.model.SwipeEvent;
import rpl.torlezo.util.MessageListener;
import rpl.torlezo.util.SerializableStatusCallback;
import rpl.torlezo.web.FatigueInformation;
import rpl.torlezo.web.async.RenderCardTask;

public abstract class SentinelCardActivity extends NfcActivity implements ActionBar.TabListener, SerializableStatusCallback, MessageListener
{
	/**
	 * Taken from AppSession.database in onCreate. The pager also uses it to look up competences
	 * and project, site and zone names.
	 */
	protected NetworkRailDatabaseAdapter database;
	private CardPagerAdapter pagerAdapter;
	private ViewPager viewPager;
	protected SwipeEvent swipeEvent;
	/**
	 * Card of the loaded swipe event, passed to every page and to the render task.
	 */
	private SentinelCard card;
	private RenderCardTask renderTask;
	/**
	 * Tag of the page 0 fragment, set in instantiateItem. It stays null until that page has been
	 * created.
	 */
	protected String cardFragmentTag;
	/**
	 * Last rendered card image, kept so it can be given to page 0 again whenever tab 0 is
	 * selected.
	 */
	private Bitmap cardBitmap;
	/**
	 * Read from the "awardCompetence" intent extra with a default of false, and passed only to
	 * page 0.
	 */
	private Boolean awardCompetence;
	/**
	 * Set by the defer methods and cleared when getItem builds page 0, so each deferred item
	 * reaches only one fragment.
	 */
	private Boolean fatigueInformationPending = false;
	private Boolean fatigueQuestionsPending = false;
	private FatigueInformation fatigueInfo = null;

	/**
	 * If page 0 already exists, FragmentPagerAdapter does not call getItem for it again, so the
	 * data stays pending.
	 */
	public void deferFatigueInformation(FatigueInformation info)
	{
		fatigueInfo = info;
		fatigueInformationPending = true;
	}

	/**
	 * Shares fatigueInfo with deferFatigueInformation, so if both are called before page 0 is
	 * built, both callbacks receive the later info.
	 */
	public void deferFatigueQuestions(FatigueInformation info)
	{
		fatigueInfo = info;
		fatigueQuestionsPending = true;
	}

	@Override
	public void onMessage(String message)
	{
		// Only the "RenderSmartCard" message is handled, and any other message is ignored. The
		// bitmap is read from renderTask.Result, which onCreate creates.
		if (message.equals("RenderSmartCard"))
		{
			Bitmap card = renderTask.Result;
			CoreCardFragment frag = (CoreCardFragment)getSupportFragmentManager().findFragmentByTag(cardFragmentTag);
			cardBitmap = card;
			// Page 0 may not exist yet. In that case the stored cardBitmap is handed over when tab
			// 0 is selected.
			if (frag != null)
			{
				frag.setCardImage(card);
			}
		}
	}

	/**
	 * When true, page 0 is told that every site, zone and project competence check passes with
	 * nothing missing, and card is not asked.
	 */
	protected Boolean competenceCheckDisabled = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// super.onCreate runs the NFC setup from NfcActivity before the card is loaded.
		super.onCreate(savedInstanceState);

		this.awardCompetence = this.getIntent().getBooleanExtra("awardCompetence", false);
		database = AppSession.database;
		String swipeId = this.getIntent().getStringExtra("swipeid");
		// The swipe event is looked up by the "swipeid" extra, and card is read from its result.
		swipeEvent = database.LoadSwipeEvent(swipeId);
		card = swipeEvent.Card;

		final ActionBar bar = getActionBar();

		// The tabs mirror the pager pages. The page listener below and onTabSelected keep the two
		// in step in both directions.
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// The level names from preferences become the titles of pages 3 to 5.
		pagerAdapter = new CardPagerAdapter(getSupportFragmentManager(), this, AppPreferences.getSiteLevelName(this), AppPreferences.getProjectLevelName(this), AppPreferences.getZoneLevelName(this));

		viewPager = (ViewPager)findViewById(R.id.displaytabs);

		viewPager.setAdapter(pagerAdapter);

		// From here on, changes to the ViewPager state will also be reflected in
		// the action bar.
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				// Swiping the pager selects the matching tab, which in turn calls onTabSelected.
				bar.setSelectedNavigationItem(position);
			}
		});

		// Add tabs, specifying the tab's text and TabListener
		for (int i = 0; i < pagerAdapter.getCount(); i++)
		{
			// Every case adds the same kind of tab, so each of the six pages gets one tab, titled
			// by getPageTitle, in page order.
			switch(i)
			{
				case 0:
					bar.addTab(bar.newTab().setText(pagerAdapter.getPageTitle(i)).setTabListener(this));
					break;
				case 1:
					bar.addTab(bar.newTab().setText(pagerAdapter.getPageTitle(i)).setTabListener(this));
					break;
				case 2:
					bar.addTab(bar.newTab().setText(pagerAdapter.getPageTitle(i)).setTabListener(this));
					break;
				case 3:
					bar.addTab(bar.newTab().setText(pagerAdapter.getPageTitle(i)).setTabListener(this));
					break;
				case 4:
					bar.addTab(bar.newTab().setText(pagerAdapter.getPageTitle(i)).setTabListener(this));
					break;
				case 5:
					bar.addTab(bar.newTab().setText(pagerAdapter.getPageTitle(i)).setTabListener(this));
					break;
			}
		}

		String sponsor = "";

		// The sponsor stays empty when the card has none.
		if (card.hasPrimarySponsor())
		{
			sponsor = card.getPrimarySponsor();
		}

		String expDate = "";

		// For this card type the expiry is formatted from getExpiryDateTicks(), which Date(long)
		// reads as milliseconds since the epoch. Other card types use the card's stored expiry
		// string as it is.
		if (card.CardType.equals("SkillGuard Card"))
		{
			Date dteExpiry = new Date(card.getExpiryDateTicks());
			DateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy");
			expDate = sdf2.format(dteExpiry);
		}
		else
			expDate = card.CSCSExpiryDate;

		// Arguments are positional and must match the RenderCardTask constructor order. The
		// client name and render packs come from preferences.
		renderTask = new RenderCardTask(
				this,
				card.Firstname,
				card.Surname,
				card.PrimaryJobRole,
				String.valueOf(card.SentinelNumber),
				sponsor,
				card.getPhoto(),
				card.Photo,
				card.IssueNumber,
				card.CardType,
				card.Title,
				card.Top,
				card.Bottom,
				card.Foil,
				expDate,
                AppPreferences.getClientName(this),
                AppPreferences.getSkillGuardRenderPack(this),
                AppPreferences.getCscsRenderPack(this),
                AppPreferences.getProductName(this)			// ProductName
		);
						
		// The task's bitmap is picked up later in onMessage through renderTask.Result.
		renderTask.execute("");
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
	{
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
	{
		// Keeps the pager on the tab's page. Tabs selected by the pager's own listener land here
		// too.
		viewPager.setCurrentItem(tab.getPosition());

		// Re-applies the stored image each time tab 0 is selected, which covers a render that
		// finished before the page 0 fragment existed.
		if (tab.getPosition() == 0)
		{
			if (cardBitmap != null)
			{
				android.support.v4.app.Fragment frag = (CoreCardFragment)getSupportFragmentManager().findFragmentByTag(cardFragmentTag);

				((CoreCardFragment) frag).setCardImage(cardBitmap);
			}
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
	{
	}

	/**
	 * Six fixed pages: core card, two competence lists, then project-, site- and zone-based
	 * competences. Page order must match getPageTitle() and the tab order.
	 */
	public class CardPagerAdapter extends android.support.v4.app.FragmentPagerAdapter
	{
		private Context context;
		private String siteLevelName;
		private String projectLevelName;
		private String zoneLevelName;

		/**
		 * The level names are used only by getPageTitle.
		 */
		public CardPagerAdapter(android.support.v4.app.FragmentManager fm, Context context, String siteLevelProductName, String projectLevelProductName, String zoneLevelProductName)
		{
			super(fm);
			this.context = context;
			this.siteLevelName = siteLevelProductName;
			this.projectLevelName = projectLevelProductName;
			this.zoneLevelName = zoneLevelProductName;
		}

		@Override
		public android.support.v4.app.Fragment getItem(int position)
		{
			android.support.v4.app.Fragment frag = null;
			
			switch (position)
			{
				// Page 0 gets the card, the display settings, the results of the competence
				// checks, the current swipe location and any deferred fatigue data.
				case 0:
					frag = new CoreCardFragment();
					Bundle b = new Bundle();
					b.putSerializable("card", card);
					b.putBoolean("awardCompetence", awardCompetence);
					// The network state is sampled once, when the page is built.
					b.putBoolean("isOnline", ((AppSession)getApplicationContext()).isNetworkAvailable());					
					b.putString("colour", AppPreferences.getStandardColour(context));
                    b.putString("productName", AppPreferences.getProductName(context));
					b.putString("siteLevelName", AppPreferences.getSiteLevelName(context));
					b.putString("zoneLevelName", AppPreferences.getZoneLevelName(context));
					b.putString("projectLevelName", AppPreferences.getProjectLevelName(context));

                    if (!SentinelCardActivity.this.competenceCheckDisabled)
                    {
                        // Each pair of lines first gives the missing competences and then whether
                        // all of them are valid, checked against competences loaded from the
                        // database.
                        b.putSerializable("missingsitecompetences", card.getMissingSiteCompetences(AppSession.loadSiteCompetences(database)));
                        b.putBoolean("sitecompetencesvalid", card.hasValidSiteCompetences(AppSession.loadSiteCompetences(database)));
                        b.putSerializable("missingzonecompetences", card.getMissingZoneCompetences(AppSession.loadZoneCompetences(database)));
                        b.putBoolean("zonecompetencesvalid", card.hasValidZoneCompetences(AppSession.loadZoneCompetences(database)));
                        b.putSerializable("missingprojectcompetences", card.getMissingProjectCompetences(AppSession.loadProjectCompetences(database)));
                        b.putBoolean("projectcompetencesvalid", card.hasValidProjectCompetences(AppSession.loadProjectCompetences(database)));
                    }
                    else
                    {
                        b.putSerializable("missingsitecompetences", new ArrayList<String>());
                        b.putBoolean("sitecompetencesvalid", true);
                        b.putSerializable("missingzonecompetences", new ArrayList<String>());
                        b.putBoolean("zonecompetencesvalid", true);
                        b.putSerializable("missingprojectcompetences", new ArrayList<String>());
                        b.putBoolean("projectcompetencesvalid", true);
                    }

                    // Stays null when no session swipe event has the same SentinelNumber as this
                    // card.
                    String currentSwipeLocation = null;

                    // Only the first matching swipe event is used. The loop breaks after building
                    // its project, site and optional zone lines.
                    for (SwipeEvent se : ((AppSession)getApplicationContext()).getSwipeEvents())
                    {
                        if (se.Card != null && se.Card.SentinelNumber.equals(card.SentinelNumber))
                        {
                            currentSwipeLocation = "Project: " + database.GetProjectName(se.ProjectID).Name + "\n" +
                                                   "Site: " + database.GetSiteName(se.SiteCode).Name;

                            // The zone line is added only for a non-empty ZoneCode. For example,
                            // project P at site S with no zone gives "Project: P\nSite: S\n".
                            if (se.ZoneCode != null && !se.ZoneCode.equals(""))
                            {
                                currentSwipeLocation += "\nZone: " + database.GetZoneName(se.ZoneCode).Name;
                            }

                            currentSwipeLocation += "\n";

                            break;
                        }
                    }

                    b.putString("currentlyswipedinto", currentSwipeLocation);

                    b.putInt("fatigueManagementMinRestPeriodInHours", AppPreferences.getFatigueManagementMinRestPeriodInHours(context));
                    b.putString("currentsitename", AppSession.getSiteName());
                    b.putString("currentzonename", AppSession.getZoneName());
                    b.putString("currentprojectname", AppSession.getProjectName());

					frag.setArguments(b);

					// Delivered straight to the new fragment instance. The flag is cleared so a
					// later rebuild of page 0 does not deliver the data again.
					if (fatigueInformationPending)
					{
						fatigueInformationPending = false;
						((CoreCardFragment)frag).onFatigueInformationPreloaded(fatigueInfo);
					}

					if (fatigueQuestionsPending)
					{
						fatigueQuestionsPending = false;
						((CoreCardFragment)frag).onFatigueQuestionsPreloaded(fatigueInfo);
					}

					break;
				// Pages 1 to 5 get only the card and the colour.
				case 1:
					frag = new OtherCompetenceFragment();
					b = new Bundle();
					b.putSerializable("card", card);
					b.putString("colour", AppPreferences.getStandardColour(context));
					frag.setArguments(b);
					break;
				case 2:
					frag = new CompanyCompetenceFragment();
					b = new Bundle();
					b.putSerializable("card", card);
					b.putString("colour", AppPreferences.getStandardColour(context));
					frag.setArguments(b);
					break;
				case 3:
					frag = new ProjectCompetenceFragment();
					b = new Bundle();
					b.putSerializable("card", card);
					b.putString("colour", AppPreferences.getStandardColour(context));
					frag.setArguments(b);
					break;
				case 4:
					frag = new SiteCompetenceFragment();
					b = new Bundle();
					b.putSerializable("card", card);
					b.putString("colour", AppPreferences.getStandardColour(context));
					frag.setArguments(b);
					break;
				case 5:
					frag = new ZoneCompetenceFragment();
					b = new Bundle();
					b.putSerializable("card", card);
					b.putString("colour", AppPreferences.getStandardColour(context));
					frag.setArguments(b);
					break;
			}

			return frag;
		}

		/**
		 * Records the tag of the page 0 fragment so the activity can find it later through
		 * getSupportFragmentManager().findFragmentByTag(...).
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			// The base call either reuses an existing fragment or calls getItem, so the tag read
			// here is the one the fragment manager assigned.
			android.support.v4.app.Fragment createdFragment = (android.support.v4.app.Fragment)super.instantiateItem(container, position);

			// save the appropriate reference depending on position
			if (position == 0)
			{
				cardFragmentTag = createdFragment.getTag();
			}

			return createdFragment;
		}

		@Override
		public int getCount()
		{
			// Must match the six cases in getItem and getPageTitle. A larger count would make
			// getItem return a null fragment.
			return 6;
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			switch (position)
			{
				case 0:
					// Titles are upper-cased. Pages 3 to 5 use the level names from preferences,
					// so a site level name of "Site" gives "SITE-BASED".
					return getString(R.string.display_card_tab1).toUpperCase();
				case 1:
					return getString(R.string.display_card_tab2).toUpperCase();
				case 2:
					return "Employer-Based".toUpperCase();
				case 3:
					return (projectLevelName + "-Based").toUpperCase();
				case 4:
					return (siteLevelName + "-Based").toUpperCase();
				case 5:
					return (zoneLevelName + "-Based").toUpperCase();
			}

			// Reached only for positions outside 0 to 5.
			return null;
		}
	}
}
