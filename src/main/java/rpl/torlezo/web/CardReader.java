package rpl.torlezo.web;

/**
 * The device's card reader as the sync service's requests name it.
 */
public class CardReader
{
    public String ReaderID;
    public String ReaderDescription;

    public CardReader(String readerId, String readerDescription)
    {
        this.ReaderID = readerId;
        this.ReaderDescription = readerDescription;
    }
}
