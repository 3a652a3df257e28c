package rpl.torlezo.web;

import java.util.Date;

import rpl.android.util.DateParser;

/**
 * One earlier site of a worker in the fatigue reply. The swipe times come as "/Date(ms)/" text and
 * are null while unknown (no swipe out yet).
 */
public class FatigueInformationPreviousLocation
{
    public String LastKnownSiteName;
    public Integer LastKnownShiftDurationInMin;
    public String LastKnownSwipeInTime;
    public String LastKnownSwipeOutTime;

    public Date getLastKnownSwipeInTime()
    {
        return DateParser.parseDate(LastKnownSwipeInTime);
    }

    public Date getLastKnownSwipeOutTime()
    {
        return DateParser.parseDate(LastKnownSwipeOutTime);
    }
}
