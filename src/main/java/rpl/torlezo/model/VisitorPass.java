/*
 * Serializable visitor pass: holder and host details, vehicle, validity dates as text, state flags
 * and a photo kept as raw bytes.
 */
package rpl.torlezo.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.Serializable;

public class VisitorPass implements Serializable
{
    public String VisitorPassID;
    public long VisitorPassNumber;
    public String IndividualID;
    public String Firstname;
    public String Surname;
    public String NationalInsuranceNumber;
    public String PrincipalContactNumber;
    public String HostFirstName;
    public String HostSurname;
    public String Vehicle;
    public String VehicleReg;
    public String StartDate;
    public String EndDate;
    public byte[] Photo;
    public boolean SwipedIn;
    public boolean SwipedOut;
    public boolean Cancelled;
    public boolean Suspended;
    public String CancelledDate;
    public String QRCode;
    public String SiteCode;
    public String SiteName;

    /**
     * Decodes a new Bitmap on each call; returns null when Photo is null or holds no decodable
     * image.
     */
    public Bitmap getPhoto()
    {
        Bitmap photo = null;
        if(Photo != null)
        {
            photo = BitmapFactory.decodeByteArray(Photo, 0, Photo.length);
        }
        return photo;
    }
}
