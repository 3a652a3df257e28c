package rpl.torlezo.web;

import rpl.android.smartcard.interfaces.ICheckSyncStatusResponse;

/**
 * Reply of both checksyncstatus calls.
 */
public class SyncStatus implements ICheckSyncStatusResponse
{
    public boolean SyncRequired;
    public String ErrorMessage;

    @Override
    public boolean GetSyncRequired()
    {
        return SyncRequired;
    }

    @Override
    public String GetErrorMessage()
    {
        return ErrorMessage;
    }
}
