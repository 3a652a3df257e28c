/*
 * Serializable record of a competence tied to a site, with its company and site- and
 * company-specific flags.
 */
package rpl.torlezo.model;

import java.io.Serializable;

public class SiteCompetence implements Serializable
{
    public String SiteCode;
    public String SiteName;
    public String CompetenceID;
    public String Name;
    public String Alias;
    public String CompanyID;
    public String CompanyName;
    public Boolean SiteSpecific;
    public Boolean CompanySpecific;
}
