/*
 * Serializable record of a competence tied to a project, with its company and flags saying whether
 * it is company or project specific.
 */
package rpl.torlezo.model;

import java.io.Serializable;

public class ProjectCompetence implements Serializable
{
    public String ProjectID;
    public String ProjectName;
    public String CompetenceID;
    public String Name;
    public String Alias;
    public String CompanyID;
    public String CompanyName;
    public Boolean CompanySpecific;
    public Boolean ProjectSpecific;
}
