/*
 * Runs the database adapter's storage jobs against an adapter opened with a password and product
 * name on a plain Application, so none of the app's own startup code runs. Each test gets its own
 * open adapter, which is closed after the test. worker, zoneName, siteName and siteZone build
 * model rows that chain together: the worker's competence names zone Z1, and siteZone places Z1 in
 * site S1. The tests cover a swipe going from stored to uploaded, deny reasons replaced together
 * with their last-updated stamp, card lookup by QR and by manual search, and the supervisor's
 * project, site, company and competence data.
 */
package rpl.torlezo.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import rpl.torlezo.model.CompanyName;
import rpl.torlezo.model.Competence;
import rpl.torlezo.model.DenyReason;
import rpl.torlezo.model.ManualLookupResult;
import rpl.torlezo.model.Project;
import rpl.torlezo.model.ProjectCompetence;
import rpl.torlezo.model.ProjectSite;
import rpl.torlezo.model.SentinelCard;
import rpl.torlezo.model.SiteCompetence;
import rpl.torlezo.model.SiteName;
import rpl.torlezo.model.SiteZone;
import rpl.torlezo.model.SwipeEvent;
import rpl.torlezo.model.WorkRestriction;
import rpl.torlezo.model.ZoneCompetence;
import rpl.torlezo.model.ZoneName;

/** The database jobs, through the adapter opened as StartUpActivity opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkRailDatabaseAdapterTest {

    private NetworkRailDatabaseAdapter db;

    @Before
    public void open() {
        // open() returns the adapter, so construction and opening happen in one expression.
        db = new NetworkRailDatabaseAdapter(RuntimeEnvironment.getApplication(), "pwd", "Sentinel").open();
    }

    @After
    public void close() {
        // Releases the handle after every test, so the next open starts from its own adapter.
        db.close();
    }

    /**
     * One card with a single competence and a single work restriction, so each test can check
     * exactly element 0 of either list.
     */
    private static SentinelCard worker() {
        SentinelCard card = new SentinelCard("Sentinel");
        card.SentinelNumber = "200002";
        card.Firstname = "B";
        card.Surname = "Worker";
        card.QRCode = "QR-WRK-200002";
        card.SerialNumber = "200002";
        card.CardType = "SK";
        card.Photo = new byte[] {1, 2, 3};
        Competence comp = new Competence();
        comp.Alias = "PTS";
        comp.Name = "Personal Track Safety";
        comp.Group = "Track";
        // Z1 links this competence to siteZone, which is how LoadCardQR later gives it the zone
        // name "Depot - Platform 1".
        comp.ZoneCode = "Z1";
        comp.setExpiryDate("2099-01-01");
        card.Competences.add(comp);
        WorkRestriction restriction = new WorkRestriction();
        restriction.Name = "No night work";
        restriction.setFromDate("2020-01-01");
        card.WorkRestrictions.add(restriction);
        return card;
    }

    /**
     * Zone Z1 named "Platform 1", the second half of the combined zone name.
     */
    private static ZoneName zoneName() {
        ZoneName zone = new ZoneName();
        zone.ZoneCode = "Z1";
        zone.Name = "Platform 1";
        return zone;
    }

    private static SiteName siteName(String code, String name) {
        SiteName site = new SiteName();
        site.SiteCode = code;
        site.Name = name;
        return site;
    }

    /**
     * Places zone Z1 in site S1; with siteName("S1", "Depot") this gives "Depot - Platform 1".
     */
    private static SiteZone siteZone() {
        SiteZone zone = new SiteZone();
        zone.ZoneCode = "Z1";
        zone.SiteCode = "S1";
        zone.Name = "Platform 1";
        return zone;
    }

    @Test
    public void swipeIsStoredListedAsNotUploadedThenMarkedUploaded() {
        SwipeEvent swipe = new SwipeEvent();
        swipe.Card = worker();
        swipe.SwipeTime = System.currentTimeMillis();
        swipe.SwipeType = SwipeEvent.CARD_SWIPE;
        swipe.SwipeMethod = SwipeEvent.NFC;
        swipe.ControllerSerialNo = "100001";
        swipe.SiteCode = "S1";

        // -1 signals a failed insert; on success the insert also fills in swipe.SwipeID, which the
        // following lines use.
        assertTrue(db.InsertSwipeEvent(swipe) != -1);
        // ListNotUpoadedSwipeEvents returns swipe IDs, so a new swipe must show up as exactly its
        // own ID.
        assertEquals(Arrays.asList(swipe.SwipeID), db.ListNotUpoadedSwipeEvents());
        SwipeEvent loaded = db.LoadSwipeEvent(swipe.SwipeID);
        assertEquals("200002", loaded.Card.SentinelNumber);
        // The card comes back from the swipe row with the same card ID, not as a new card.
        assertEquals(swipe.Card.CardID, loaded.Card.CardID);

        // After marking, the swipe drops out of the not-uploaded list, and its row reads back as
        // uploaded.
        db.MarkSwipeAsUploaded(swipe.SwipeID);
        assertTrue(db.ListNotUpoadedSwipeEvents().isEmpty());
        assertTrue(db.LoadSwipeEvent(swipe.SwipeID).UpLoadedToServer);
    }

    @Test
    public void denyReasonsAreReplacedWithTheirLastUpdatedStamp() {
        // With no deny reasons stored, the stamp defaults to the epoch text, so a first download
        // asks for everything.
        assertEquals("1970-01-01 00:00:00", db.Get_DenyReasons_LastUpdated());

        DenyReason old = new DenyReason();
        old.ReasonID = "R1";
        old.ReasonDescription = "No PPE";
        // First load: R1 with a stamp of 1000 ms, which the second update must overwrite.
        db.Update_DenyReasons(new ArrayList<>(Arrays.asList(old)), 1000L);

        DenyReason fresh = new DenyReason();
        fresh.ReasonID = "R2";
        fresh.ReasonDescription = "Wrong site";
        Calendar stamp = Calendar.getInstance(TimeZone.getDefault());
        stamp.set(2024, Calendar.MARCH, 5, 14, 30, 15);
        db.Update_DenyReasons(new ArrayList<>(Arrays.asList(fresh)), stamp.getTimeInMillis());

        ArrayList<DenyReason> reasons = db.List_DenyReasons();
        // Replacement, not merge: R1 is gone and only R2 remains.
        assertEquals(1, reasons.size());
        assertEquals("R2", reasons.get(0).ReasonID);
        // toString gives the description, which is the text a list shows for a reason.
        assertEquals("Wrong site", reasons.get(0).toString());
        assertEquals("2024-03-05 14:30:15", db.Get_DenyReasons_LastUpdated());
    }

    @Test
    public void cachedCardIsFoundByQrAndByManualLookup() {
        // Site, zone and site-zone rows come first so that the cached card's competence can
        // resolve its zone name.
        db.Insert_SiteName(siteName("S1", "Depot"));
        db.Insert_ZoneName(zoneName());
        db.Insert_SiteZone(siteZone());
        SentinelCard card = worker();
        db.Insert_Card(card);
        // The same card id again: the insert is refused quietly and the first row stays.
        db.Insert_Card(card);

        SentinelCard byQr = db.LoadCardQR("QR-WRK-200002");
        assertEquals(card.CardID, byQr.CardID);
        assertEquals("Worker", byQr.Surname);
        assertEquals("Depot - Platform 1", byQr.Competences.get(0).ZoneName);
        assertEquals("No night work", byQr.WorkRestrictions.get(0).Name);
        // An unknown QR code yields null rather than throwing.
        assertEquals(null, db.LoadCardQR("QR-NONE"));

        // Arguments as ManualLookupActivity passes them: surname, initial, date of birth, number.
        ArrayList<ManualLookupResult> found = db.ManualLookupCachedCards("worker", "B", null, "200002");
        assertEquals(1, found.size());
        // The result name is the first name followed by the surname.
        assertEquals("B Worker", found.get(0).Name);
        assertEquals("QR-WRK-200002", found.get(0).QRCode);
        // Same name but a different number matches nothing, so the number narrows the search.
        assertTrue(db.ManualLookupCachedCards("Worker", "B", null, "200003").isEmpty());
    }

    @Test
    public void supervisorDataIsStoredAndReadBack() {
        Project project = new Project();
        project.ProjectID = "P1";
        project.Name = "North Line";
        project.SupervisorID = "100001";
        assertTrue(db.Insert_Project(project) != -1);
        // Two sites under P1, which GetProjectSites must both return.
        for (String[] s : new String[][] {{"S1", "Depot"}, {"S2", "Yard"}}) {
            ProjectSite site = new ProjectSite();
            site.SiteCode = s[0];
            site.ProjectID = "P1";
            site.Name = s[1];
            db.Insert_ProjectSite(site);
        }
        db.Insert_SiteZone(siteZone());
        CompanyName company = new CompanyName();
        company.CompanyID = "C1";
        company.Name = "Acme Rail";
        assertTrue(db.Insert_CompanyName(company) != -1);

        // Site, zone and project competences are stored with their display and company names set,
        // which the reads at the end must return.
        SiteCompetence siteComp = new SiteCompetence();
        siteComp.CompetenceID = "SC1";
        siteComp.SiteCode = "S1";
        siteComp.Name = "Depot Induction";
        siteComp.Alias = "DI";
        siteComp.SiteName = "Depot";
        siteComp.CompanyName = "Acme Rail";
        siteComp.SiteSpecific = true;
        siteComp.CompanySpecific = false;
        db.Insert_SiteCompetence(siteComp);
        ZoneCompetence zoneComp = new ZoneCompetence();
        zoneComp.CompetenceID = "ZC1";
        zoneComp.ZoneCode = "Z1";
        zoneComp.SiteCode = "S1";
        zoneComp.Name = "Platform Safety";
        zoneComp.Alias = "PS";
        zoneComp.ZoneName = "Platform 1";
        zoneComp.SiteSpecific = false;
        zoneComp.CompanySpecific = false;
        zoneComp.ZoneSpecific = true;
        db.Insert_ZoneCompetence(zoneComp);
        ProjectCompetence projectComp = new ProjectCompetence();
        projectComp.CompetenceID = "PC1";
        projectComp.ProjectID = "P1";
        projectComp.Name = "Line Briefing";
        projectComp.Alias = "LB";
        projectComp.ProjectName = "North Line";
        projectComp.CompanyName = "Acme Rail";
        projectComp.ProjectSpecific = true;
        projectComp.CompanySpecific = true;
        db.Insert_ProjectCompetence(projectComp);

        ArrayList<Project> projects = db.GetProjects("100001");
        assertEquals("North Line", projects.get(0).Name);
        // A supervisor with no projects gets null, not an empty list; callers must check for null.
        assertEquals(null, db.GetProjects("200002"));
        assertEquals(2, db.GetProjectSites("P1").size());
        assertEquals("Platform 1", db.GetSiteZones("S1").get(0).Name);
        // GetCompanyNames is keyed by company ID and maps to the name.
        assertEquals("Acme Rail", db.GetCompanyNames().get("C1"));

        SiteCompetence readSite = db.GetSiteCompetences("S1").get(0);
        assertEquals("Depot", readSite.SiteName);
        assertEquals("Acme Rail", readSite.CompanyName);
        assertEquals("Platform 1", db.GetZoneCompetences("Z1").get(0).ZoneName);
        ProjectCompetence readProject = db.GetProjectCompetences("P1").get(0);
        assertEquals("North Line", readProject.ProjectName);
        assertEquals("Acme Rail", readProject.CompanyName);
    }
}
