package rpl.torlezo.smartcard;

/**
 * A command APDU: header CLA INS P1 P2, then Lc and the data when there is data, then Le when one
 * is expected.
 */
public class APDUCommand {

	private final byte[] command;

	/** le below 0 sends no Le byte. */
	public APDUCommand(int cla, int ins, int p1, int p2, byte[] data, int le) {
		int dataLength = data == null ? 0 : data.length;
		// Example: a 4-byte header, 3 data bytes and an Le give 4 + 1 + 3 + 1 = 9 bytes.
		command = new byte[4 + (dataLength > 0 ? 1 + dataLength : 0) + (le >= 0 ? 1 : 0)];
		command[0] = (byte) cla;
		command[1] = (byte) ins;
		command[2] = (byte) p1;
		command[3] = (byte) p2;
		if (dataLength > 0) {
			command[4] = (byte) dataLength;
			System.arraycopy(data, 0, command, 5, dataLength);
		}
		if (le >= 0)
			command[command.length - 1] = (byte) le;
	}

	public byte[] GetCommand() {
		// Returns a copy, so callers cannot change the stored command.
		return command.clone();
	}
}
