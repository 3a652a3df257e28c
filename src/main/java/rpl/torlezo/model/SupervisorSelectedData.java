/*
 * Serializable record of the project, site and zone a supervisor has chosen.
 */
package rpl.torlezo.model;

import java.io.Serializable;

public class SupervisorSelectedData implements Serializable
{
    public String SupervisorID;
    public String SelectedProjectID;
    public String SelectedSiteCode;
    public String SelectedZoneCode;
}
