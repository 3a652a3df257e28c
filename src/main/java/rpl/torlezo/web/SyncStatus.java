package rpl.torlezo.web;

/**
 * Reply of both checksyncstatus calls.
 */
public class SyncStatus
{
    public boolean SyncRequired;
}
