/*
 * Reads table-shaped resource files into arrays of shorts or ints, with every multi-byte value
 * big-endian and each count written just ahead of the data it sizes. Each reader opens the
 * resource through the String class, follows the counts to size its arrays and returns null on any
 * failure. A missing resource also ends in null, because the first read on the resulting null
 * stream throws.
 */
import java.io.DataInputStream;

public final class ResourceReader
{
	public static final short[][] readShortRows(final String path) {
		try {
			final DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream(path));
			// The row count is an unsigned 16-bit value, so a file can hold up to 65535 rows.
			final short[][] table = new short[((dataInputStream.readByte() & 0xFF) << 8 | (dataInputStream.readByte() & 0xFF)) & 0xFFFF][];
			for (int i = 0; i < table.length; ++i) {
				int pos = 0;
				// The row length comes from the file and must cover the three header values plus
				// two per pair, e.g. 7 for a row with 2 pairs; a shorter row makes the writes
				// below throw, and the method returns null.
				table[i] = new short[dataInputStream.readByte() & 0xFF];
				for (int j = 0; j < 2; ++j) {
					table[i][pos++] = (short)((dataInputStream.readByte() & 0xFF) << 8 | (dataInputStream.readByte() & 0xFF));
				}
				table[i][pos++] = (short)(dataInputStream.readByte() & 0xFF);
				// table[i][2] is the pair count read just above; each pair is a 16-bit value
				// followed by an unsigned byte.
				for (int k = 0; k < table[i][2]; ++k) {
					table[i][pos++] = (short)((dataInputStream.readByte() & 0xFF) << 8 | (dataInputStream.readByte() & 0xFF));
					table[i][pos++] = (short)(dataInputStream.readByte() & 0xFF);
				}
			}
			dataInputStream.close();
			return table;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	public static final short[][][] readShortVolume(final String path) {
		try {
			final DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream(path));
			// The short cast turns counts above 32767 negative, so array creation throws and null
			// is returned; the byte cast on the next level does the same for counts above 127.
			final short[][][] table = new short[(short)((dataInputStream.readByte() & 0xFF) << 8 | (dataInputStream.readByte() & 0xFF))][][];
			for (int i = 0; i < table.length; ++i) {
				table[i] = new short[(byte)(dataInputStream.readByte() & 0xFF)][];
				for (int j = 0; j < table[i].length; ++j) {
					table[i][j] = new short[(short)((dataInputStream.readByte() & 0xFF) << 8 | (dataInputStream.readByte() & 0xFF))];
					for (int k = 0; k < table[i][j].length; ++k) {
						table[i][j][k] = (short)((dataInputStream.readByte() & 0xFF) << 8 | (dataInputStream.readByte() & 0xFF));
					}
				}
			}
			dataInputStream.close();
			System.gc();
			return table;
		} catch (Exception ex) {
			// The failure message is kept in GameCanvas.loadError, unlike the quiet variant below.
			GameCanvas.loadError = new StringBuffer().append(ex.getMessage()).append("triigger").toString();
			ex.printStackTrace();
			return null;
		}
	}

	public static final short[][][] readShortVolumeQuiet(final String path) {
		try {
			final DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream(path));
			final short[][][] table = new short[(short)((dataInputStream.readByte() & 0xFF) << 8 | (dataInputStream.readByte() & 0xFF))][][];
			for (int i = 0; i < table.length; ++i) {
				table[i] = new short[(byte)(dataInputStream.readByte() & 0xFF)][];
				for (int j = 0; j < table[i].length; ++j) {
					table[i][j] = new short[(short)((dataInputStream.readByte() & 0xFF) << 8 | (dataInputStream.readByte() & 0xFF))];
					for (int k = 0; k < table[i][j].length; ++k) {
						table[i][j][k] = (short)((dataInputStream.readByte() & 0xFF) << 8 | (dataInputStream.readByte() & 0xFF));
					}
				}
			}
			dataInputStream.close();
			System.gc();
			return table;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	public static final int[] readIntArray(final String path) {
		try {
			final DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream(path));
			// The length is one signed byte, so there are at most 127 ints; a stored byte of 128
			// or more gives a negative size and null.
			final int[] table = new int[(byte)(dataInputStream.readByte() & 0xFF)];
			for (int i = 0; i < table.length; ++i) {
				table[i] = ((dataInputStream.readByte() & 0xFF) << 24 | (dataInputStream.readByte() & 0xFF) << 16 | (dataInputStream.readByte() & 0xFF) << 8 | (dataInputStream.readByte() & 0xFF));
			}
			dataInputStream.close();
			return table;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
}
