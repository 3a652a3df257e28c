/*
 * Heartbeat inputs: reader id and description, station id, service description and user data.
 */
package rpl.android.smartcard.interfaces;

public interface IDoHeartbeatParams {
String GetReaderID();
String GetReaderDescription();
String GetStationID();
String GetServiceDescription();
String GetUserData();
}
