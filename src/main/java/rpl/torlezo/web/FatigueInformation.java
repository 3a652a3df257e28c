package rpl.torlezo.web;

/**
 * Reply of card/getindividualfatigueinformation. The boxed values are null when unknown.
 */
public class FatigueInformation
{
    public boolean SwipedIn;
    public Integer TimeSinceLastSwipeOutInMin;
    public Integer LastSwipeInTravelTimeFromPlaceOfRestHours, LastSwipeInTravelTimeFromPlaceOfRestMinutes;
    public Integer LastSwipeInTravelTimeToPlaceOfRestHours, LastSwipeInTravelTimeToPlaceOfRestMinutes;
    public FatigueInformationPreviousLocation[] PreviousLocations;
}
