package rpl.torlezo.web;

import rpl.android.smartcard.metadata.cscs.JSONResponse_DoHeartbeat;

/**
 * Heartbeat reply of both services; the same shape as the CSCS library's reply.
 */
public class HeartBeatInfo extends JSONResponse_DoHeartbeat
{
}
