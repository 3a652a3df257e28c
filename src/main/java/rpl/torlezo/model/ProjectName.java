/*
 * Serializable pairing of a project identifier with its display name.
 */
package rpl.torlezo.model;

import java.io.Serializable;

public class ProjectName implements Serializable
{
    public String ProjectID;
    public String Name;
}
