/*
 * Serializable link between a scheduled competence and its supervisor, with a completion flag held
 * as an int.
 */
package rpl.torlezo.model;

import java.io.Serializable;

public class PendingComp implements Serializable
{
    public String ScheduledCompetenceID;
    public String SupervisorID;
    public int Complete;
    public ScheduledComp ScheduledComp;

}
