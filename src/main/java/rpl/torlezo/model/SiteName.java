package rpl.torlezo.model;

import java.io.Serializable;

/**
 * Site code paired with its display name.
 */
public class SiteName implements Serializable
{
    /**
     * All site names are replaced on each supervisor download.
     */
    public String SiteCode;
    public String Name;
}
