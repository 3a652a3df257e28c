/*
 * Serializable pairing of a company identifier with its display name.
 */
package rpl.torlezo.model;

import java.io.Serializable;

public class CompanyName implements Serializable
{
    public String CompanyID;
    public String Name;
}
