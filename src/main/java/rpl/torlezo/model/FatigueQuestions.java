/*
 * Travel times to and from a place of rest, in hours and minutes, each starting at -1.
 */
package rpl.torlezo.model;

public class FatigueQuestions
{
    public Integer TravelTimeToPlaceOfRestHours = -1;
    public Integer TravelTimeToPlaceOfRestMinutes = -1;
    public Integer TravelTimeFromPlaceOfRestHours = -1;
    public Integer TravelTimeFromPlaceOfRestMinutes = -1;
}
