/*
 * Serializable record of one zone within a site, with its name and description.
 */
package rpl.torlezo.model;

import java.io.Serializable;

public class SiteZone implements Serializable
{
    public String Name;
    public String Description;
    public String SiteCode;
    public String ZoneCode;
}
