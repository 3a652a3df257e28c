package rpl.torlezo.web;

import java.util.Date;

/**
 * Request body of general/getsupervisordata; SerialNumber is Base64.
 */
public class GetSupervisorDataParameters
{
    public String SerialNumber;
    public Date SupervisorDataLastDownloaded;
}
