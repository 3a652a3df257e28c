package rpl.torlezo.web;

/**
 * Reply of swipe/uploadswipe.
 */
public class UploadSwipeResponse
{
    public boolean Result;
    public String ErrorInfo;
}
