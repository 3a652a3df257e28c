package rpl.torlezo.smartcard;

import android.util.Base64;

import java.util.ArrayList;

/**
 * Runs the sync service's commands on the card.
 */
public class CommandProcessor {

	/**
	 * Sends the APDU of each "Card_Access" command through the handler and stores the reply in
	 * APDU.Response and, Base64, in APDU.RXData; the other commands are left as they are. A reply
	 * whose status word (hex, e.g. "9000") is not among PositiveReturnValues (default "9000")
	 * fails the command; with HaltOnError set, processing stops there and false is returned.
	 */
	public static boolean ProcessCommands(ArrayList<SmartcardCommand> commands, NRSmartCardHandler handler) {
		for (SmartcardCommand cmd : commands) {
			if (!"Card_Access".equals(cmd.CommandType) || cmd.APDU == null)
				continue;

			SmartcardCommand.APDUCommand apdu = cmd.APDU;
			// Raw Data wins over the Base64 TXData; with neither, no Lc or data is sent.
			byte[] data = apdu.Data != null ? apdu.Data
					: apdu.TXData != null ? Base64.decode(apdu.TXData, Base64.DEFAULT) : null;
			// Only the low byte is sent, so 256 goes out as 00.
			int le = (apdu.NumReturnBytes > 0 || apdu.LengthExpected != 0) ? apdu.LengthExpected & 0xFF : -1;
			byte[] response = handler.ProcessAPDU(
					new APDUCommand(apdu.Class, apdu.Instruction, apdu.Parameter1, apdu.Parameter2, data, le).GetCommand());

			apdu.Response = response;
			apdu.RXData = Base64.encodeToString(response, Base64.NO_WRAP);
			// Marked done before the status check, so a command that fails is still done.
			cmd.Done = true;

			String positive = apdu.PositiveReturnValues == null || apdu.PositiveReturnValues.trim().isEmpty()
					? "9000" : apdu.PositiveReturnValues;
			String status = response.length < 2 ? "" : String.format("%02X%02X", response[response.length - 2], response[response.length - 1]);
			// A reply shorter than two bytes has no status and counts as a failure. The match is a
			// substring test: "9000,6100" accepts 6100.
			if ((status.isEmpty() || !positive.toUpperCase().contains(status)) && cmd.HaltOnError)
				return false;
		}
		return true;
	}
}
