package rpl.torlezo.model;

import android.text.format.DateFormat;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Restriction on a card holder's work, from a date and, unless permanent, until a date.
 * The until date is kept as text and as ticks, like Competence's expiry date; the from date as
 * ticks only.
 */
public class WorkRestriction implements Serializable
{
    public String Name;

    private long fromDateTicks;
    private String untilDate;
    private long untilDateTicks;

    public long getFromDateTicks()
    {
        return fromDateTicks;
    }

    /** Null or "" means the restriction is permanent. */
    public String getUntilDate()
    {
        return untilDate;
    }

    public long getUntilDateTicks()
    {
        return untilDateTicks;
    }

    public void setFromDate(String date)
    {
        fromDateTicks = parseTicks(date);
    }

    public void setUntilDate(String date)
    {
        untilDate = date;
        // The text is kept as given, even when it fails to parse and the ticks are 0.
        untilDateTicks = parseTicks(date);
    }

    public void setFromDate(long ticks)
    {
        fromDateTicks = ticks;
    }

    /** Zero ticks leave the text unset, so the restriction stays permanent. */
    public void setUntilDate(long ticks)
    {
        untilDateTicks = ticks;
        // Zero keeps whatever text was set before.
        if (ticks != 0)
            untilDate = format(ticks);
    }

    /** yyyy-MM-dd, then dd/MM/yyyy; anything else gives 0. */
    private static long parseTicks(String date)
    {
        if (date == null || date.equals(""))
            return 0;
        try
        {
            // Parsed leniently in the default time zone, so the ticks are local midnight and an
            // out-of-range day rolls over.
            return new SimpleDateFormat("yyyy-MM-dd").parse(date).getTime();
        }
        catch (ParseException e)
        {
            try
            {
                // This is the form that format() writes, so text set from ticks parses back.
                return new SimpleDateFormat("dd/MM/yyyy").parse(date).getTime();
            }
            catch (ParseException ex)
            {
                return 0;
            }
        }
    }

    private static String format(long ticks)
    {
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        cal.setTimeInMillis(ticks);
        // Uses the default zone, as parseTicks does, so local-midnight ticks give back the same
        // day.
        return (String) DateFormat.format("dd/MM/yyyy", cal);
    }
}
