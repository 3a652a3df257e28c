package rpl.torlezo.web;

import rpl.android.smartcard.cardmodel.EncodedMessage;

/**
 * A card command in the CSCS service's form, the wire form of the library's EncodedMessage: APDU
 * header bytes as Base64 strings, type names without underscores. JSONServices converts it to and
 * from SmartcardCommand.
 */
public class CSCSSmartcardCommand extends EncodedMessage
{
}
