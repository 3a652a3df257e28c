package rpl.torlezo.web;

import java.util.ArrayList;

/**
 * Request body of general/doheartbeat; the device reports one reader.
 */
public class DoHeartBeatParameters
{
    public ArrayList<CardReader> CardReaders;
    public String StationID, ServiceDescription, UserData;
}
