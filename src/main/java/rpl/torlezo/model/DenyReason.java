package rpl.torlezo.model;

import java.io.Serializable;

/**
 * Reason a supervisor gives for refusing a swipe; shown in spinners by its description.
 */
public class DenyReason implements Serializable
{
    public String ReasonID;
    public String ReasonDescription;

    @Override
    public String toString()
    {
        // Spinners show this text, so a null description is returned as null.
        return ReasonDescription;
    }
}
