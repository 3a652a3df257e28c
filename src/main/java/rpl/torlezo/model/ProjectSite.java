/*
 * Serializable record tying a site code to its project.
 */
package rpl.torlezo.model;

import java.io.Serializable;

/**
 * Site of a project.
 */
public class ProjectSite implements Serializable
{
    public String SiteCode;
    public String ProjectID;
    public String Name;
    public String Description;
}
