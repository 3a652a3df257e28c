package rpl.torlezo.web;

import rpl.torlezo.model.DenyReason;

/**
 * Reply of data/listdenyreasons.
 */
public class DenyReasons
{
    public DenyReason[] DenyReasons;
}
