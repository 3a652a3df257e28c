package rpl.torlezo.web;

/**
 * Request body of swipe/canswipecard.
 */
public class CanSwipeCardParameters
{
    public String CardCheckSerialNumber, ReaderID, SponsorID, SerialNumber;
    public double Latitude, Longitude;
}
