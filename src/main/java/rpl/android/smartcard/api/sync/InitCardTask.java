/*
 * Connects to the NFC card in the first parameter's intent, resets it, reads its card info and
 * returns a result whose CardData is a Node holding the serial number and historical bytes. It
 * connects only when the session is not already connected.
 */
package rpl.android.smartcard.api.sync;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import rpl.android.smartcard.apdu.SmartCardSession;
import rpl.android.smartcard.api.obj.InitCardTaskParams;
import rpl.android.smartcard.api.obj.InitCardTaskResult;
import rpl.android.smartcard.cardmodel.Node;

public class InitCardTask {

    public InitCardTaskResult execute(InitCardTaskParams... params)
    {
        InitCardTaskResult result = new InitCardTaskResult();

        Intent intent = params[0].intent;
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        IsoDep isoDep = IsoDep.get(tag);
        SmartCardSession session = new SmartCardSession(isoDep);

        try {
            //connect to the card
            if (!session.checkConnected())
                session.connect();

            //reset card
            session.resetCard();

            session.readCardInfo();

            Node card = new Node();
            card.serialNumber = session.getSerialNumber();
            card.historicalBytes = session.getHistoricalBytes();
            result.CardData = card;

        }catch (Exception ex)
        {
            // Only failures inside the try become a null result; a failure while getting the tag
            // or building the session above propagates to the caller.
            result = null;
        }

        return result;
    }

}
