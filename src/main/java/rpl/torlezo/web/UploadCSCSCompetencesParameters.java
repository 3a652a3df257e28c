package rpl.torlezo.web;

/**
 * Request body of swipe/uploadcscscompetences.
 */
public class UploadCSCSCompetencesParameters
{
    public String CSCSCompetencesXml, SentinelNumber;
}
