/*
 * Lets the user pick a project, then a site within it, then an optional zone, and keep that choice
 * for the session. loadProjects fills the project selector, and picking a project calls loadSites,
 * which in turn calls loadZones when a site is picked. Each level is shown as a Spinner when its
 * list is short and as an autocomplete field when it is long, and the getters repeat the same size
 * test to know which widget to read. Each loader pre-selects the choice saved for the current
 * supervisor. Proceed checks that a project and site are set, copies the choice into AppSession,
 * saves it as the supervisor's default and opens the main menu.
 */
package rpl.torlezo.nfcclientv4;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import rpl.torlezo.util.MessageListener;
import rpl.torlezo.util.TintedArrayAdapter;
import rpl.torlezo.coreui.AppPreferences;
import rpl.torlezo.coreui.AppSession;
import rpl.torlezo.coreui.CompetenceItem;
import rpl.torlezo.coreui.NfcActivity;
import rpl.torlezo.coreui.ProjectAdapter2;
import rpl.torlezo.coreui.SiteAdapter;
import rpl.torlezo.coreui.SiteZoneAdapter;
import rpl.torlezo.data.NetworkRailDatabaseAdapter;
import rpl.torlezo.model.Project;
import rpl.torlezo.model.ProjectSite;
import rpl.torlezo.model.SiteZone;
import rpl.torlezo.model.SupervisorSelectedData;

public class SelectSiteAndProjectActivity extends NfcActivity implements
		MessageListener {
	/**
	 * Taken from AppSession.database in onCreate before loadProjects runs, because every load
	 * method queries it.
	 */
	private NetworkRailDatabaseAdapter dbAdapter;

	private TextView projectLabel;
	private TextView siteLabel;
	private TextView zoneLabel;
	private Button backButton;
	private Button proceedButton;

	/**
	 * Each list is replaced on every load; its size decides whether that level uses the Spinner or
	 * the autocomplete field.
	 */
	private ArrayList<SiteZone> zones;
	private ArrayList<Project> projects;
	private ArrayList<ProjectSite> sites;

	/**
	 * Used only in long-list mode, where they also hold the current pick (code and name) that the
	 * getters return.
	 */
	private ProjectAdapter2 projectAdapter;
	private SiteAdapter siteAdapter;
	private SiteZoneAdapter zoneAdapter;

	/**
	 * Set on a proceed tap so a second tap does nothing; cleared again when the "Cannot proceed"
	 * dialog is shown.
	 */
	private boolean proceeding;
	/**
	 * A list counts as long only above this size: 30 items stay in a Spinner, 31 switch to
	 * autocomplete.
	 */
	private final int threshold = 30;
	/**
	 * Read from the "frompresentcard" intent extra; decides whether Back reopens
	 * PresentCardActivity.
	 */
	private boolean fromPresentCard = false;

	/**
	 * Queries the project's sites, shows them in the widget chosen by isSiteListLong, and
	 * pre-selects the saved site, which leads on to loadZones.
	 */
	private void loadSites(String projectId) {
		sites = dbAdapter.GetProjectSites(projectId);

		Spinner sitesSpinner = (Spinner) findViewById(R.id.siteSpinner);
		AutoCompleteTextView sitesSpinnerAC = (AutoCompleteTextView) findViewById(R.id.siteSpinnerAutoComplete);

		// Suggestions appear after the first typed character.
		sitesSpinnerAC.setThreshold(1);
		// In long-list mode this listener is replaced further down by one that loads zones.
		sitesSpinnerAC.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0, 0); // closes the kb
			}
		});
		// A tap clears the field so the user can type a new filter.
		sitesSpinnerAC.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				((AutoCompleteTextView) view).setText("");
			}
		});

		// Read again on every call; null when the supervisor has nothing saved, and then nothing
		// is pre-selected.
		SupervisorSelectedData oldChoices = dbAdapter
				.GetSupervisorSelectedData(AppSession.getSupervisorId());

		if (sites != null) {
			// Short list: each site becomes a name/code item in a plain Spinner.
			if (!isSiteListLong()) {
				CompetenceItem[] courseSpinnerItems = new CompetenceItem[sites
						.size()];

				for (int i = 0; i < sites.size(); i++) {
					courseSpinnerItems[i] = new CompetenceItem(
							sites.get(i).Name, sites.get(i).SiteCode);
				}
				ArrayAdapter<CompetenceItem> items = new TintedArrayAdapter<CompetenceItem>(
						this, android.R.layout.simple_spinner_item,
						courseSpinnerItems, "#000000");
				sitesSpinner.setAdapter(items);
				sitesSpinner
						.setOnItemSelectedListener(new OnItemSelectedListener() {

							// Fires on each selection, including one set in code, so choosing a
							// site always reloads its zones.
							public void onItemSelected(AdapterView<?> parent,
									View view, int position, long id) {
								CompetenceItem item = (CompetenceItem) parent
										.getItemAtPosition(position);

								// set available zones for this site.
								loadZones(item.getCode());
							}

							public void onNothingSelected(AdapterView<?> parent) {
							}

						});
				sitesSpinnerAC.setVisibility(View.GONE);
				sitesSpinner.setVisibility(View.VISIBLE);

				// Selecting the saved site makes the listener above load its zones.
				if (oldChoices != null)
					AppSession.selectSpinnerItem(sitesSpinner,
							oldChoices.SelectedSiteCode);
			} else {
				// Long list: the autocomplete field is backed by a SiteAdapter, which keeps the
				// picked code and name.
				siteAdapter = new SiteAdapter(this,R.layout.select_projects_list_row,R.id.textViewProjectName,sites,AppPreferences.getStandardColour(this));

				sitesSpinnerAC.setAdapter(siteAdapter);
				// An AutoCompleteTextView holds one item-click listener, so this replaces the one
				// set above.
				sitesSpinnerAC
						.setOnItemClickListener(new OnItemClickListener() {
							public void onItemClick(AdapterView<?> arg0,
									View arg1, int arg2, long arg3) {

								// A null code means the adapter recorded no pick, so zones are
								// left as they are.
								String id = siteAdapter.getSiteCode();
								if (id != null) {
									loadZones(id);
								}
							}
						});
				sitesSpinnerAC.setVisibility(View.VISIBLE);
				sitesSpinner.setVisibility(View.GONE);
				// Stops at the first site whose code matches the saved one; with no match the
				// field stays empty and no zones are loaded.
				if (oldChoices != null) {
					for (int i = 0; i < siteAdapter.getCount(); ++i) {
						ProjectSite p = siteAdapter.getSite(i);
						if (p.SiteCode.equals(oldChoices.SelectedSiteCode)) {
							sitesSpinnerAC.setText(p.Name);
							siteAdapter.setSiteCode(p.SiteCode);
							siteAdapter.setName(p.Name);
							sitesSpinnerAC.dismissDropDown();
							// The long-list path has no listener cascade for a restored value, so
							// zones are loaded explicitly here.
							loadZones(p.SiteCode);
							return;
						}
					}
				}
			}
		} else {
			if (!isSiteListLong()) {
				// An empty adapter removes the previous project's sites, so getSiteCode returns
				// null and Proceed refuses to continue.
				CompetenceItem[] courseSpinnerItems = new CompetenceItem[0];

				ArrayAdapter<CompetenceItem> items = new TintedArrayAdapter<CompetenceItem>(
						this, android.R.layout.simple_spinner_item,
						courseSpinnerItems, "#000000");
				sitesSpinner.setAdapter(items);
				sitesSpinnerAC.setVisibility(View.GONE);
				sitesSpinner.setVisibility(View.VISIBLE);

				if (oldChoices != null)
					AppSession.selectSpinnerItem(sitesSpinner,
							oldChoices.SelectedSiteCode);
			} else {
				siteAdapter = new SiteAdapter(this,
						R.layout.select_projects_list_row,
						R.id.textViewProjectName, sites, AppPreferences
								.getStandardColour(this));

				sitesSpinnerAC.setAdapter(siteAdapter);

				sitesSpinnerAC.setVisibility(View.VISIBLE);
				sitesSpinner.setVisibility(View.GONE);
				if (oldChoices != null) {
					for (int i = 0; i < siteAdapter.getCount(); ++i) {
						ProjectSite p = siteAdapter.getSite(i);
						if (p.SiteCode.equals(oldChoices.SelectedSiteCode)) {
							sitesSpinnerAC.setText(p.Name);
							siteAdapter.setSiteCode(p.SiteCode);
							siteAdapter.setName(p.Name);
							sitesSpinnerAC.dismissDropDown();

							loadZones(p.SiteCode);
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Keeps one saved selection per supervisor: the old row is deleted before the new one is
	 * inserted, and this selection is restored as the default on the next visit.
	 */
	private void saveSelection(String project, String siteCode, String zoneCode) {
		dbAdapter = AppSession.database;
		dbAdapter.DeleteSupervisorSelectedData(AppSession.getSupervisorId());
		SupervisorSelectedData newEntry = new SupervisorSelectedData();
		newEntry.SupervisorID = AppSession.getSupervisorId();
		newEntry.SelectedProjectID = project;
		newEntry.SelectedSiteCode = siteCode;
		newEntry.SelectedZoneCode = zoneCode;

		dbAdapter.Insert_SupervisorSelectedData(newEntry);
	}

	/**
	 * Same pattern as loadSites, one level down, with a blank entry added so the zone can be left
	 * unset.
	 */
	private void loadZones(String siteCode) {
		zones = dbAdapter.GetSiteZones(siteCode);

		Spinner zonesSpinner = (Spinner) findViewById(R.id.zoneSpinner);
		AutoCompleteTextView zonesSpinnerAC = (AutoCompleteTextView) findViewById(R.id.zoneSpinnerAutoComplete);

		zonesSpinnerAC.setThreshold(1);
		zonesSpinnerAC.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0, 0); // closes the kb
			}
		});

		zonesSpinnerAC.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				((AutoCompleteTextView) view).setText("");
			}
		});
		SupervisorSelectedData oldChoices = dbAdapter
				.GetSupervisorSelectedData(AppSession.getSupervisorId());

		if (zones != null) {
			// blank first entry, as the zone is optional
			SiteZone nullzone = new SiteZone();
			nullzone.ZoneCode = "";
			nullzone.SiteCode = siteCode;
			nullzone.Name = "";
			nullzone.Description = "";
			// The blank entry counts toward the threshold: 30 real zones plus the blank make 31,
			// which selects autocomplete.
			zones.add(0, nullzone);

			if (!isZoneListLong()) {
				CompetenceItem[] courseSpinnerItems = new CompetenceItem[zones
						.size()];

				for (int i = 0; i < zones.size(); i++) {
					courseSpinnerItems[i] = new CompetenceItem(
							zones.get(i).Name, zones.get(i).ZoneCode);
				}
				ArrayAdapter<CompetenceItem> items = new TintedArrayAdapter<CompetenceItem>(
						this, android.R.layout.simple_spinner_item,
						courseSpinnerItems, "#000000");
				zonesSpinner.setAdapter(items);
				zonesSpinnerAC.setVisibility(View.GONE);
				zonesSpinner.setVisibility(View.VISIBLE);

				// A saved zone code of "" selects the blank entry.
				if (oldChoices != null)
					AppSession.selectSpinnerItem(zonesSpinner,
							oldChoices.SelectedZoneCode);
			} else {
				zoneAdapter = new SiteZoneAdapter(this,
						R.layout.select_projects_list_row,
						R.id.textViewProjectName, zones, AppPreferences
								.getStandardColour(this));

				zonesSpinnerAC.setAdapter(zoneAdapter);

				zonesSpinnerAC.setVisibility(View.VISIBLE);
				zonesSpinner.setVisibility(View.GONE);
				if (oldChoices != null) {
					for (int i = 0; i < zoneAdapter.getCount(); ++i) {
						SiteZone p = zoneAdapter.getZone(i);
						if (p.ZoneCode.equals(oldChoices.SelectedZoneCode)) {
							zonesSpinnerAC.setText(p.Name);
							// The zone code is stored through setSiteCode, and getZoneCode reads
							// it back through getSiteCode.
							zoneAdapter.setSiteCode(p.ZoneCode);
							zoneAdapter.setName(p.Name);
							zonesSpinnerAC.dismissDropDown();
							// Zones are the last level, so unlike sites nothing further has to be
							// loaded after a restore.
							return;
						}
					}
				}
			}
		} else {
			if (!isZoneListLong()) {
				// With no zones the Spinner is emptied, and getZoneCode then returns null.
				CompetenceItem[] courseSpinnerItems = new CompetenceItem[0];

				ArrayAdapter<CompetenceItem> items = new TintedArrayAdapter<CompetenceItem>(
						this, android.R.layout.simple_spinner_item,
						courseSpinnerItems, "#000000");
				zonesSpinner.setAdapter(items);
				zonesSpinnerAC.setVisibility(View.GONE);
				zonesSpinner.setVisibility(View.VISIBLE);

				if (oldChoices != null)
					AppSession.selectSpinnerItem(zonesSpinner,
							oldChoices.SelectedZoneCode);
			} else {
				zoneAdapter = new SiteZoneAdapter(this,
						R.layout.select_projects_list_row,
						R.id.textViewProjectName, zones, "#000000");

				zonesSpinnerAC.setAdapter(zoneAdapter);

				zonesSpinnerAC.setVisibility(View.VISIBLE);
				zonesSpinner.setVisibility(View.GONE);
				if (oldChoices != null) {
					for (int i = 0; i < zoneAdapter.getCount(); ++i) {
						SiteZone p = zoneAdapter.getZone(i);
						if (p.ZoneCode.equals(oldChoices.SelectedZoneCode)) {
							zonesSpinnerAC.setText(p.Name);
							zoneAdapter.setSiteCode(p.ZoneCode);
							zoneAdapter.setName(p.Name);
							zonesSpinnerAC.dismissDropDown();
							return;
						}
					}
				}
			}

		}
	}

	/**
	 * finish removes this screen, so Back from the main menu does not return here.
	 */
	private void goToMainMenu() {
		Intent intent = new Intent(this, MainMenuActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * A null list counts as short, matching the loaders, which only show a Spinner for a missing
	 * list.
	 */
	private Boolean isProjectListLong() {
		if (projects == null)
			return false;

		return projects.size() > threshold;
	}

	private Boolean isSiteListLong() {
		if (sites == null)
			return false;

		return sites.size() > threshold;
	}

	private Boolean isZoneListLong() {
		if (zones == null)
			return false;

		return zones.size() > threshold;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.fromPresentCard = this.getIntent().getBooleanExtra(
				"frompresentcard", false);
		setContentView(R.layout.activity_select_project_and_site);

		setTitle("Select Location");
		projectLabel = (TextView) findViewById(R.id.textView1);
		siteLabel = (TextView) findViewById(R.id.textView1a);
		zoneLabel = (TextView) findViewById(R.id.textView2a);
		proceedButton = (Button) findViewById(R.id.btnProceed);
		backButton = (Button) findViewById(R.id.btnBack);

		// With no standard colour set, the buttons and labels keep their layout colours;
		// Color.parseColor throws on a string it cannot parse.
		if (AppPreferences.getStandardColour(this) != null) {
			proceedButton.setTextColor(Color.parseColor(AppPreferences
					.getStandardColour(this)));
			backButton.setTextColor(Color.parseColor(AppPreferences
					.getStandardColour(this)));
			projectLabel.setTextColor(Color.parseColor(AppPreferences
					.getStandardColour(this)));
			siteLabel.setTextColor(Color.parseColor(AppPreferences
					.getStandardColour(this)));
			zoneLabel.setTextColor(Color.parseColor(AppPreferences
					.getStandardColour(this)));
		}

		// Label text comes from the configured level names, for example "Site:" and "Zone
		// (optional):".
		projectLabel
				.setText(AppPreferences.getProjectLevelName(this) + ":");
		siteLabel.setText(AppPreferences.getSiteLevelName(this) + ":");
		zoneLabel
				.setText(AppPreferences.getZoneLevelName(this) + " (optional):");

		// Must come before loadProjects, which queries dbAdapter straight away.
		dbAdapter = AppSession.database;
		loadProjects();

		final String projectLevelName = AppPreferences
				.getProjectLevelName(this);
		final String siteLevelName = AppPreferences.getSiteLevelName(this);
		AppPreferences.getZoneLevelName(this);

		proceedButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (!proceeding) {
					proceedButton.setEnabled(false);
					proceeding = true;

					// Project and site are required; the zone may be null or the blank entry's "".
					if (getProjectId() == null || getSiteCode() == null) {
						showMessageDialog("Cannot proceed", projectLevelName
								+ " and " + siteLevelName + " must be set.");
						proceeding = false;
						proceedButton.setEnabled(true);

					} else {
						// The session is filled before the choice is saved and the screen is left,
						// so the main menu sees the new values.
						AppSession.setProjectId(getProjectId());
						AppSession.setProjectName(getProjectName());
						AppSession.setSiteId(getSiteCode());
						AppSession.setSiteName(getSiteName());
						AppSession.setZoneId(getZoneCode());
						AppSession.setZoneName(getZoneName());
						saveSelection(getProjectId(), getSiteCode(),
								getZoneCode());
						goToMainMenu();
					}
				}
			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// When this screen was opened from the card screen, Back starts that screen again;
				// otherwise it only closes this one.
				if (fromPresentCard) {
					Intent last = new Intent(getApplicationContext(),
							PresentCardActivity.class);
					startActivity(last);
				}

				finish();
			}
		});
	}

	private void loadProjects() {

		projects = new ArrayList<Project>();
		// A logged-in user sees the projects tied to the current swipe's card number; otherwise
		// the query asks for "ALL".
		if (AppSession.getLoggedIn())
			projects = dbAdapter.GetProjects(AppSession.getCurrentSwipeEvent().Card.SentinelNumber);
		else
			projects = dbAdapter.GetProjects("ALL");

		Spinner projectsSpinner = (Spinner) findViewById(R.id.projectSpinner);
		AutoCompleteTextView projectsSpinnerAC = (AutoCompleteTextView) findViewById(R.id.projectSpinnerAutoComplete);

		projectsSpinnerAC.setThreshold(1);
		projectsSpinnerAC.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0, 0); // closes the kb
			}
		});

		projectsSpinnerAC.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				((AutoCompleteTextView) view).setText("");
			}
		});

		// With a null result the project widgets are left unfilled, and getProjectId returns null.
		if (projects != null) {
			SupervisorSelectedData oldChoices = dbAdapter
					.GetSupervisorSelectedData(AppSession.getSupervisorId());

			if (!isProjectListLong()) {

				CompetenceItem[] courseSpinnerItems = new CompetenceItem[projects
						.size()];

				for (int i = 0; i < projects.size(); i++) {
					courseSpinnerItems[i] = new CompetenceItem(
							projects.get(i).Name, projects.get(i).ProjectID);
				}
				ArrayAdapter<CompetenceItem> items = new TintedArrayAdapter<CompetenceItem>(
						this, android.R.layout.simple_spinner_item,
						courseSpinnerItems, "#000000");

				projectsSpinner.setAdapter(items);
				projectsSpinner
						.setOnItemSelectedListener(new OnItemSelectedListener() {
							public void onItemSelected(AdapterView<?> parent,
									View view, int position, long id) {
								CompetenceItem item = (CompetenceItem) parent
										.getItemAtPosition(position);

								// set available sites for this project.
								loadSites(item.getCode());
							}

							public void onNothingSelected(AdapterView<?> parent) {
							}
						});

				projectsSpinnerAC.setVisibility(View.GONE);
				projectsSpinner.setVisibility(View.VISIBLE);

				if (oldChoices != null)
					AppSession.selectSpinnerItem(projectsSpinner,
							oldChoices.SelectedProjectID);
			} else {

				projectAdapter = new ProjectAdapter2(this,
						R.layout.select_projects_list_row,
						R.id.textViewProjectName, projects,
						AppPreferences.getStandardColour(this));

				projectsSpinnerAC.setAdapter(projectAdapter);
				// Replaces the keyboard listener set above, so this one closes the keyboard itself
				// before loading sites.
				projectsSpinnerAC
						.setOnItemClickListener(new OnItemClickListener() {
							public void onItemClick(AdapterView<?> arg0,
									View arg1, int arg2, long arg3) {

								String id = projectAdapter.getProjectId();
								if (id != null) {
									InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
									imm.toggleSoftInput(0, 0); // closes the kb
									loadSites(id);
								}
							}
						});

				projectsSpinnerAC.setVisibility(View.VISIBLE);
				projectsSpinner.setVisibility(View.GONE);
				// Restoring a saved project also loads its sites, since setting text on the field
				// does not trigger the item-click listener.
				if (oldChoices != null) {
					for (int i = 0; i < projectAdapter.getCount(); ++i) {
						Project p = projectAdapter.getProject(i);
						if (p.ProjectID.equals(oldChoices.SelectedProjectID)) {
							projectsSpinnerAC.setText(p.Name);
							projectAdapter.setProjectId(p.ProjectID);
							projectAdapter.setName(p.Name);
							projectsSpinnerAC.dismissDropDown();
							loadSites(p.ProjectID);
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Required by MessageListener; messages are ignored on this screen.
	 */
	@Override
	public void onMessage(String message) {

	}

	/**
	 * Reads the adapter in long-list mode and the Spinner's selected item otherwise; null when
	 * nothing is selected.
	 */
	public String getProjectId() {

		String projectId = null;
		if (isProjectListLong()) {
			projectId = projectAdapter.getProjectId();
		} else {
			Spinner projectsSpinner = (Spinner) findViewById(R.id.projectSpinner);
			CompetenceItem selectC = (CompetenceItem) projectsSpinner
					.getSelectedItem();
			if (selectC != null)
				projectId = selectC.getCode();
		}
		return projectId;
	}

	/**
	 * Follows the same source rule as getProjectId, returning the display name.
	 */
	public String getProjectName() {
		String result = null;
		if (isProjectListLong()) {
			result = projectAdapter.getName();
		} else {
			Spinner projectsSpinner = (Spinner) findViewById(R.id.projectSpinner);
			CompetenceItem selectC = (CompetenceItem) projectsSpinner
					.getSelectedItem();
			if (selectC != null)
				result = selectC.getName();
		}

		return result;
	}

	/**
	 * Same rule for sites; in long-list mode the value is whatever siteAdapter last stored.
	 */
	public String getSiteCode() {
		String result = null;
		if (isSiteListLong()) {
			result = siteAdapter.getSiteCode();
		} else {
			Spinner sitesSpinner = (Spinner) findViewById(R.id.siteSpinner);
			CompetenceItem selectC = (CompetenceItem) sitesSpinner
					.getSelectedItem();
			if (selectC != null)
				result = selectC.getCode();
		}

		return result;
	}

	public String getSiteName() {
		String result = null;
		if (isSiteListLong()) {
			result = siteAdapter.getName();
		} else {
			Spinner sitesSpinner = (Spinner) findViewById(R.id.siteSpinner);
			CompetenceItem selectC = (CompetenceItem) sitesSpinner
					.getSelectedItem();
			if (selectC != null)
				result = selectC.getName();
		}

		return result;
	}

	/**
	 * Selecting the blank entry gives "" rather than null, and that "" is what is saved and put in
	 * the session.
	 */
	public String getZoneCode() {
		String result = null;
		if (isZoneListLong()) {
			result = zoneAdapter.getSiteCode();
		} else {
			Spinner zonesSpinner = (Spinner) findViewById(R.id.zoneSpinner);
			CompetenceItem selectC = (CompetenceItem) zonesSpinner
					.getSelectedItem();
			if (selectC != null)
				result = selectC.getCode();
		}

		return result;
	}

	public String getZoneName() {
		String result = null;
		if (isZoneListLong()) {
			result = zoneAdapter.getName();
		} else {
			Spinner zonesSpinner = (Spinner) findViewById(R.id.zoneSpinner);
			CompetenceItem selectC = (CompetenceItem) zonesSpinner
					.getSelectedItem();
			if (selectC != null)
				result = selectC.getName();
		}

		return result;
	}
}
