package rpl.torlezo.web;

/**
 * Request body of swipe/uploadswipe: one swipe. Certificate is Base64.
 */
public class UploadSwipeParameters
{
    public String SwipeEvent, UTCSwipeDate, DenyReasonID, SwipeType, CardCheckSerialNumber, ReaderID, SponsorID;
    public String ProjectID, SiteCode, ZoneCode, CompetenceID, CompetenceExpiryDate, Certificate, SerialNumber, VisitorPassID;
    public boolean Offline, SwipeOutcome;
    public double Latitude, Longitude;
    public Integer TravelTimeFromPlaceOfRestHours, TravelTimeFromPlaceOfRestMinutes, TravelTimeToPlaceOfRestHours, TravelTimeToPlaceOfRestMinutes;
}
