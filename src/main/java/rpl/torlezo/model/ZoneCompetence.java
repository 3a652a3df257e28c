/*
 * Serializable record of a competence tied to a zone within a site, with its company and zone-,
 * site- and company-specific flags.
 */
package rpl.torlezo.model;

import java.io.Serializable;

public class ZoneCompetence implements Serializable
{
    public String SiteCode;
    public String ZoneCode;
    public String ZoneName;
    public String CompetenceID;
    public String Name;
    public String Alias;
    public String CompanyID;
    public String CompanyName;
    public Boolean ZoneSpecific;
    public Boolean SiteSpecific;
    public Boolean CompanySpecific;
}
