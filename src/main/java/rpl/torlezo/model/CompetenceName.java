package rpl.torlezo.model;

import java.io.Serializable;

/**
 * Competence alias with its display name and group (competencenames.compgroup).
 */
public class CompetenceName implements Serializable
{
    public String Alias;
    public String Name;
    /**
     * Replaced with all competence names on every supervisor download.
     */
    public String GroupName;
}
