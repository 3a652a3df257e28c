/*
 * Serializable bundle of supervisor lists: projects, sites, zones, competences and their links,
 * and scheduled and awardable competences, plus the supervisor's ID and last download time.
 */
package rpl.torlezo.model;

import java.io.Serializable;
import java.util.ArrayList;

public class SupervisorData implements Serializable
{
    /**
     * Default Java serialization of this object needs every list element type to be Serializable
     * as well.
     */
    public ArrayList<Project> Projects;
    public ArrayList<ScheduledComp> ScheduledComps;
    public ArrayList<CompanyName> CompanyNames;
    public ArrayList<ProjectName> ProjectNames;
    public ArrayList<SiteName> SiteNames;
    public ArrayList<ZoneName> ZoneNames;
    public ArrayList<CompetenceName> CompetenceNames;
    public ArrayList<SiteCompetence> SiteCompetences;
    public ArrayList<ProjectCompetence> ProjectCompetences;
    public ArrayList<ZoneCompetence> ZoneCompetences;
    public ArrayList<ProjectSite> ProjectSites;
    public ArrayList<AwardableComp> AwardableComps;
    public ArrayList<SiteZone> SiteZones;

    public String SupervisorID;
    public String SupervisorDataLastDownloaded;
    public Boolean ProjectSupervisorsEnabled;
}
