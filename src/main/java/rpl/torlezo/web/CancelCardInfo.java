package rpl.torlezo.web;

/**
 * Reply of card/cancelcard; no member of it is read.
 */
public class CancelCardInfo
{
}
