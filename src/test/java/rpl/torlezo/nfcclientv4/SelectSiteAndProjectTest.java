/*
 * Checks the screen where the supervisor picks project, site and zone, reached from the main menu.
 * The remembered choice is preselected, and choosing a site without zones empties the zone list.
 * Proceed is refused while no site is chosen, and a project list over thirty is offered as an
 * autocomplete field instead of a spinner. A successful Proceed opens the main menu and writes the
 * choice to the session and the database.
 */
package rpl.torlezo.nfcclientv4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rpl.torlezo.coreui.AppSession;
import rpl.torlezo.coreui.CompetenceItem;
import rpl.torlezo.host.AppHost;
import rpl.torlezo.model.Project;
import rpl.torlezo.model.SupervisorSelectedData;

/** The supervisor chooses project, site and zone; the choice is remembered. */
@RunWith(RobolectricTestRunner.class)
public class SelectSiteAndProjectTest {

	/**
	 * Menu built once per test from the supervisor's login; each openLocation call takes the
	 * screen its text tile starts.
	 */
	private Activity menu;

	@Before
	public void login() {
		AppHost.grantPermissions();
		menu = Robolectric.buildActivity(MainMenuActivity.class, AppHost.loginSupervisor()).setup().get();
	}

	private Activity openLocation() {
		menu.findViewById(R.id.txtSelectProjects).performClick();
		Activity select = Robolectric.buildActivity(SelectSiteAndProjectActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		AppHost.runTasks();
		return select;
	}

	private static String selected(Activity activity, int spinnerId) {
		// The spinners hold CompetenceItem entries, and their code is the project, site or zone
		// id.
		return ((CompetenceItem) ((Spinner) activity.findViewById(spinnerId)).getSelectedItem()).getCode();
	}

	@Test
	public void rememberedChoiceIsOfferedAndANewOneOpensTheMainMenu() {
		Activity select = openLocation();
		assertEquals("P1", selected(select, R.id.projectSpinner));
		assertEquals("S1", selected(select, R.id.siteSpinner));
		assertEquals("Z1", selected(select, R.id.zoneSpinner));

		AppHost.choose(select, R.id.siteSpinner, "S2");
		// Site S2 has no zones, so choosing it empties the zone spinner, and the session zone
		// stays null after Proceed.
		assertEquals(0, ((Spinner) select.findViewById(R.id.zoneSpinner)).getCount());
		select.findViewById(R.id.btnProceed).performClick();

		assertEquals(MainMenuActivity.class.getName(), shadowOf(select).getNextStartedActivity().getComponent().getClassName());
		assertEquals("S2", AppSession.getSiteId());
		assertEquals("Yard", AppSession.getSiteName());
		assertEquals(null, AppSession.getZoneId());
		SupervisorSelectedData saved = AppSession.database.GetSupervisorSelectedData("100001");
		assertEquals("P1", saved.SelectedProjectID);
		assertEquals("S2", saved.SelectedSiteCode);
	}

	@Test
	public void proceedIsRefusedWithoutASiteAndAllowedOnceOneIsChosen() {
		// A project with no sites, inserted straight into the database for the supervisor, so
		// choosing it leaves the site spinner empty.
		Project empty = new Project();
		empty.ProjectID = "P0";
		empty.Name = "No Sites";
		empty.SupervisorID = "100001";
		AppSession.database.Insert_Project(empty);
		Activity select = openLocation();
		AppHost.choose(select, R.id.projectSpinner, "P0");
		select.findViewById(R.id.btnProceed).performClick();
		assertTrue(AppHost.text(select).contains("Cannot proceed"));

		AppHost.choose(select, R.id.projectSpinner, "P1");
		AppHost.choose(select, R.id.siteSpinner, "S1");
		select.findViewById(R.id.btnProceed).performClick();
		assertEquals(MainMenuActivity.class.getName(), shadowOf(select).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void moreThanThirtyProjectsAreOfferedAsAnAutoCompleteList() {
		// Adds 30 projects to the supervisor's existing ones, taking the count above thirty.
		for (int i = 1; i <= 30; i++) {
			Project p = new Project();
			p.ProjectID = "PX" + i;
			p.Name = "Extra " + i;
			p.SupervisorID = "100001";
			AppSession.database.Insert_Project(p);
		}
		Activity select = openLocation();
		AutoCompleteTextView projects = (AutoCompleteTextView) select.findViewById(R.id.projectSpinnerAutoComplete);
		assertEquals(View.VISIBLE, projects.getVisibility());
		assertEquals(View.GONE, select.findViewById(R.id.projectSpinner).getVisibility());
		// The autocomplete field starts with the remembered project's name, and Proceed keeps P1
		// as the project.
		assertEquals("North Line", projects.getText().toString());
		assertEquals("S1", selected(select, R.id.siteSpinner));

		select.findViewById(R.id.btnProceed).performClick();
		assertEquals(MainMenuActivity.class.getName(), shadowOf(select).getNextStartedActivity().getComponent().getClassName());
		assertEquals("P1", AppSession.getProjectId());
		assertEquals("North Line", AppSession.getProjectName());
	}
}
