// Stands in for the NFC stack under Robolectric: every IsoDep talks to the stand-in card in the
// field (StandInCard.current()).
package standin;

import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

/**
 * IsoDep shadow handing each command to the card in the field; with no card there, connect and
 * transceive fail as a lost tag does. Use with @Config(shadows = ShadowStandInIsoDep.class).
 */
@Implements(IsoDep.class)
public class ShadowStandInIsoDep extends ShadowIsoDep {

	private boolean connected;

	@Implementation
	protected void connect() throws IOException {
		StandInCard card = StandInCard.current();
		if (card == null)
			throw new TagLostException("Tag was lost.");
		card.powerUp();
		connected = true;
	}

	@Implementation
	protected boolean isConnected() {
		return connected;
	}

	@Implementation
	protected void close() {
		connected = false;
	}

	@Implementation
	protected byte[] getHistoricalBytes() {
		StandInCard card = StandInCard.current();
		return card == null ? null : card.historicalBytes();
	}

	@Implementation
	@Override
	protected byte[] transceive(byte[] command) throws IOException {
		StandInCard card = StandInCard.current();
		if (card == null)
			throw new TagLostException("Tag was lost.");
		if (!connected)
			throw new IllegalStateException("Call connect() first!");
		return card.transceive(command);
	}
}
