package rpl.torlezo.web;

/**
 * Request body of card/iscardknown.
 */
public class CardKnownParameters
{
    public String SerialNumber;
}
