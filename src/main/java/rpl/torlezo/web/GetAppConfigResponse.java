package rpl.torlezo.web;

/**
 * App settings from general/getappconfig. The three boxed values are read with toString(), so the
 * reply must carry them.
 */
public class GetAppConfigResponse
{
    public String SyncServiceURL, CSCSURL;
    public String TorleZoAID, TorleZoForCSCSAID, TorleZoCardTypes, CSCSCardTypes;
    public String TorleZoMACReadKey, TorleZoSessionReadKey, TorleZoForCSCSMACReadKey, TorleZoForCSCSSessionReadKey, CSCSMACReadKey, CSCSSessionReadKey;
    public String ProductName, ProductNumberName, ClientName, StandardColour;
    public String IconSmall, IconMedium, IconLarge, IconSmallQR, IconMediumQR, IconLargeQR;
    public String ImageCardFront, ImageExampleCardFront, ImageSwipeIn, ImageCurrentTeam, ImageSwipeOut, ImageSpotCheck, ImageSelectProjects, ImageCompetence;
    public String ProjectLevelName, ProjectLevelNamePlural, SiteLevelName, SiteLevelNamePlural, ZoneLevelName, ZoneLevelNamePlural;
    public Boolean AllowTeamSwipeOuts, FatigueManagementActive;
    public Integer FatigueManagementMinRestPeriodInHours;
}
