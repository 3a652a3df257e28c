/*
 * Bundles a station ID, a card reader ID and a list of Message commands behind the
 * IProcessCommandListParams accessors. Values are fixed at construction.
 */
package rpl.android.smartcard.api.obj;

import java.util.List;

import rpl.android.smartcard.cardmodel.Message;
import rpl.android.smartcard.interfaces.IProcessCommandListParams;

public class ProcessCommandListParams implements IProcessCommandListParams {
    private String stationID;
    private String cardReaderID;
    /**
     * Set only by the constructor. The getter hands back this same list reference, so changes made
     * by callers show through.
     */
    private List<Message> commands;

    /**
     * The accessors use the interface's capitalised names rather than get-prefixed ones.
     */
    @Override
    public String CardReaderID() {
        return cardReaderID;
    }

    @Override
    public List<Message> GetCommands() {
        return commands;
    }

    @Override
    public String StationID() {
        return stationID;
    }

    /**
     * No argument is checked. Null values are stored and returned as they were given.
     */
    public ProcessCommandListParams(String stationID, String cardReaderID, List<Message> commands) {
        this.stationID = stationID;
        this.cardReaderID = cardReaderID;
        this.commands = commands;
    }
}
