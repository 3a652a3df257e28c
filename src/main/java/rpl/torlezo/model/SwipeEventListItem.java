/*
 * Display row for one swipe event, flattened into names and flags with a decoded card image;
 * unlike SwipeEvent, it is not Serializable and holds a Bitmap directly.
 */
package rpl.torlezo.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.TimeZone;

public class SwipeEventListItem
{
    public String SwipeEventID;

    public String Name;
    public String SiteName;
    public String ZoneName;
    public String SponsorName;
    public String SwipeMethod;
    public String CardType;
    public String CardID;
    public String ControllerSerialNumber;
    public String SentinelNo;
    public String VPID;
    public String CompetenceName;
    public String ProjectName;
    public String SwipeType;
    public boolean IsSiteSpecific;
    public boolean IsProjectSpecific;
    public boolean SwipeConfirmed;
    public boolean LoadedFromCache;
    public boolean UploadedToServer;
    public Bitmap CardRender;
    public long SwipeTime;
    public boolean HasCertificate;

    public String getSwipeTime()
    {
        String time = "";

        if(SwipeTime != 0)
        {
            // Uses the default time zone and shows the time to the minute, unlike SwipeEvent's
            // getter, which shows seconds.
            Calendar cal = Calendar.getInstance(TimeZone.getDefault());
            cal.setTimeInMillis(SwipeTime);
            time = (String)DateFormat.format("dd/MM/yyyy kk:mm", cal);
        }

        return time;
    }

    /**
     * A null buffer leaves any earlier CardRender in place; bytes that are not an image give a
     * null bitmap.
     */
    public void setRender(byte[] buffer)
    {
        if(buffer != null)
        {
            CardRender = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
        }
    }
}
