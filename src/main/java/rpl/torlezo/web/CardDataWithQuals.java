package rpl.torlezo.web;

/**
 * A card as the sync service holds it: the XML data, Photo in Base64 (or null) and the competence data.
 */
public class CardDataWithQuals
{
    public String SerialNumber, CardType, CardData, CSCSCardData, Photo, CompetenceData, CSCSCompetenceData;
}
