package rpl.torlezo.web;

/**
 * Request body of data/manuallookup; DOB as yyyy-MM-dd.
 */
public class ManualLookupParameters
{
    public String Initial, Surname, DOB, UniqueRef;
    public long SentinelNo;
}
