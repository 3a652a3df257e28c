package rpl.torlezo.web;

/**
 * Reply of swipe/canswipecard.
 */
public class CanSwipeCardResponse
{
    public boolean Result;
    public String ErrorInfo;
    public int SentinelNumber;
}
