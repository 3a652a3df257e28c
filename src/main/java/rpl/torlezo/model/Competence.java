/*
 * Serializable record of a competence held under a company, optionally tied to a site, project or
 * zone, with an expiry kept both as text and as milliseconds. Each setExpiryDate overload sets one
 * of the two forms and derives the other from it, and compareTo orders competences by numeric
 * SortOrder so that lists of them can be sorted.
 */
package rpl.torlezo.model;

import android.text.format.DateFormat;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class Competence implements Serializable, Comparable<Competence>
{
    public String CompanyID;
    public String CompanyName;
    public String Name;
    public String Alias;
    public String Group;
    public String GroupOrder;
    public String SortOrder;

    //SITE SPECIFIC
    public String SiteCode;
    public String SiteName;

    //PROJECT SPECIFIC
    public String ProjectID;
    public String ProjectName;

    //SITE ZONE SPECIFIC
    public String ZoneCode;
    public String ZoneName;

    private String expiryDate;

    /**
     * Milliseconds since the epoch; 0 when the text given to the String setter matched neither
     * format.
     */
    private long expiryDateTicks;

    public Competence()
    {

    }

    //orders items by ascending sort order; unparseable sort orders count as 0
    public int compareTo(Competence other)
    {
        int value1;
        int value2;
        try
        {
            value1 = Integer.parseInt(SortOrder);
        }
        catch(Exception ex)
        {
            value1 = 0;
        }

        try
        {
            value2 = Integer.parseInt(other.SortOrder);
        }
        catch(Exception ex)
        {
            value2 = 0;
        }

        // Example: SortOrder 3 against 10 gives -7, so 3 sorts first; a null or non-numeric
        // SortOrder sorts as 0.
        return value1 - value2;
    }

    public String getExpiryDate()
    {
        return expiryDate;
    }

    public long getExpiryDateTicks()
    {
        return expiryDateTicks;
    }

    public void setExpiryDate(String date)
    {
        expiryDate = date;

        if(expiryDate != "")
        {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            try
            {
                // Appending 23:59:59 makes the expiry last to the end of that day in the default
                // time zone; yyyy-MM-dd text is tried first.
                expiryDateTicks = dateFormat.parse(expiryDate + " 23:59:59").getTime();
            }
            catch (ParseException e)
            {
                // The fallback reads dd/MM/yyyy text, which is the form the long setter writes, so
                // that output parses here.
                dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                try
                {
                    expiryDateTicks = dateFormat.parse(expiryDate + " 23:59:59").getTime();
                }
                catch (ParseException ex)
                {
                    expiryDateTicks = 0;
                }
            }
        }
    }

    public void setExpiryDate(long ticks)
    {
        expiryDateTicks = ticks;
        // A zero tick count leaves the previous text in place.
        if(expiryDateTicks != 0)
        {
            Calendar cal = Calendar.getInstance(TimeZone.getDefault());
            cal.setTimeInMillis(expiryDateTicks);
            expiryDate = (String)DateFormat.format("dd/MM/yyyy", cal);
        }
    }
}
