package rpl.torlezo.model;

import java.io.Serializable;

/**
 * Project a supervisor may work on; SupervisorID is stored as projects.userid.
 */
public class Project implements Serializable
{
    public String ProjectID;
    public String Name;
    public String Description;
    /**
     * NFCBaseActivity clears a supervisor's stored projects by this id before storing new ones.
     */
    public String SupervisorID;
}
