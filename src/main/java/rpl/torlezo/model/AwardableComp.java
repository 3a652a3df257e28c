/*
 * Serializable record of one awardable competence: its category, its zone, project and site scope
 * flags, an action and active-date text.
 */
package rpl.torlezo.model;

import java.io.Serializable;

public class AwardableComp implements Serializable
{
    public String ExpiryID;
    public String CompetenceID;
    public String Name;
    public String Alias;
    public String CategoryID;
    public String CategoryName;
    public boolean IsZoneSpecific;
    public boolean IsProjectSpecific;
    public boolean IsSiteSpecific;
    public String Action;
    public String StartDateActive;
    public String EndDateActive;

    /**
     * Static, so it is shared by all instances and is not serialized with them.
     */
    public static String SpecifyExpiryWhenAwardingID = "C5C5052B-CD31-4B02-AFD6-FFF27D0C6DC9";
}
