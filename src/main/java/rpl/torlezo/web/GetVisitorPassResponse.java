package rpl.torlezo.web;

/**
 * Reply of card/getvisitorpass: the fields of VisitorPass, with Photo in Base64.
 */
public class GetVisitorPassResponse
{
    public String VisitorPassID;
    public long VisitorPassNumber;
    public String IndividualID, Firstname, Surname, NationalInsuranceNumber, PrincipalContactNumber;
    public String HostFirstName, HostSurname, Vehicle, VehicleReg, StartDate, EndDate, Photo;
    public boolean SwipedIn, SwipedOut, Cancelled, Suspended;
    public String CancelledDate, QRCode, SiteCode, SiteName;
}
