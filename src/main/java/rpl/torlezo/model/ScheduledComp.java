/*
 * Serializable record of a competence scheduled at a site, with its due date kept as dd/MM/yyyy
 * text.
 */
package rpl.torlezo.model;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ScheduledComp implements Serializable
{
    public String ScheduledCompetenceID;
    public String CompetenceID;
    public String Name;
    public String Alias;
    public String SiteCode;
    public String SiteName;
    public String DueDate;

    public Date getDueDate()
    {
        // Stays null when DueDate is null, empty or fails to parse.
        Date date = null;

        if(DueDate != null && !DueDate.equals(""))
        {
            // Default lenient parsing rolls out-of-range days over into the next month.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

            try
            {
                date = dateFormat.parse(DueDate);
            }
            catch(ParseException e)
            {

            }
        }

        return date;
    }
}
