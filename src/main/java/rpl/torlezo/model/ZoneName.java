/*
 * Serializable pairing of a zone code with its display name.
 */
package rpl.torlezo.model;

import java.io.Serializable;

public class ZoneName implements Serializable
{
    public String Name;
    public String ZoneCode;
}
