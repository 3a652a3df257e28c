package rpl.torlezo.web;

/**
 * Request body of data/getcardrenderdata; LastUpdated is text here.
 */
public class GetRenderDataParams
{
    public String LastUpdated, CardSchemeName, Platform;
}
