package rpl.torlezo.web;

/**
 * Request body of card/getindividualfatigueinformation.
 */
public class GetIndividualFatigueInformationParams
{
    public String SerialNumber;
}
