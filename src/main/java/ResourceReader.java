import java.io.DataInputStream;

public final class ResourceReader
{
	public static final short[][] readShortRows(final String s) {
		try {
			final DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream(s));
			// The row count is a big-endian unsigned 16-bit value.
			final short[][] array = new short[((dataInputStream.readByte() & 0xFF) << 8 | (dataInputStream.readByte() & 0xFF)) & 0xFFFF][];
			for (int i = 0; i < array.length; ++i) {
				int n = 0;
				// Row length comes from one byte, and must fit the two shorts, the count and two
				// values per pair.
				array[i] = new short[dataInputStream.readByte() & 0xFF];
				for (int j = 0; j < 2; ++j) {
					array[i][n++] = (short)((dataInputStream.readByte() & 0xFF) << 8 | (dataInputStream.readByte() & 0xFF));
				}
				array[i][n++] = (short)(dataInputStream.readByte() & 0xFF);
				// The third element is the pair count; each pair is a 16-bit value then a one-byte
				// value.
				for (int k = 0; k < array[i][2]; ++k) {
					array[i][n++] = (short)((dataInputStream.readByte() & 0xFF) << 8 | (dataInputStream.readByte() & 0xFF));
					array[i][n++] = (short)(dataInputStream.readByte() & 0xFF);
				}
			}
			dataInputStream.close();
			return array;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	public static final short[][][] readShortVolume(final String s) {
		try {
			final DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream(s));
			// Casting to short makes counts of 0x8000 or more negative, which throws and returns
			// null.
			final short[][][] array = new short[(short)((dataInputStream.readByte() & 0xFF) << 8 | (dataInputStream.readByte() & 0xFF))][][];
			for (int i = 0; i < array.length; ++i) {
				// The byte cast turns lengths above 127 negative, making the allocation throw.
				array[i] = new short[(byte)(dataInputStream.readByte() & 0xFF)][];
				for (int j = 0; j < array[i].length; ++j) {
					array[i][j] = new short[(short)((dataInputStream.readByte() & 0xFF) << 8 | (dataInputStream.readByte() & 0xFF))];
					for (int k = 0; k < array[i][j].length; ++k) {
						array[i][j][k] = (short)((dataInputStream.readByte() & 0xFF) << 8 | (dataInputStream.readByte() & 0xFF));
					}
				}
			}
			dataInputStream.close();
			System.gc();
			return array;
		} catch (Exception ex) {
			// The failure message is kept in GameCanvas.loadError, unlike the quiet variant below.
			GameCanvas.loadError = new StringBuffer().append(ex.getMessage()).append("triigger").toString();
			ex.printStackTrace();
			return null;
		}
	}

	public static final short[][][] readShortVolumeQuiet(final String s) {
		try {
			final DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream(s));
			final short[][][] array = new short[(short)((dataInputStream.readByte() & 0xFF) << 8 | (dataInputStream.readByte() & 0xFF))][][];
			for (int i = 0; i < array.length; ++i) {
				array[i] = new short[(byte)(dataInputStream.readByte() & 0xFF)][];
				for (int j = 0; j < array[i].length; ++j) {
					array[i][j] = new short[(short)((dataInputStream.readByte() & 0xFF) << 8 | (dataInputStream.readByte() & 0xFF))];
					for (int k = 0; k < array[i][j].length; ++k) {
						array[i][j][k] = (short)((dataInputStream.readByte() & 0xFF) << 8 | (dataInputStream.readByte() & 0xFF));
					}
				}
			}
			dataInputStream.close();
			System.gc();
			return array;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	public static final int[] readIntArray(final String s) {
		try {
			final DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream(s));
			// Count is a signed byte, so at most 127 big-endian ints are read.
			final int[] array = new int[(byte)(dataInputStream.readByte() & 0xFF)];
			for (int i = 0; i < array.length; ++i) {
				array[i] = ((dataInputStream.readByte() & 0xFF) << 24 | (dataInputStream.readByte() & 0xFF) << 16 | (dataInputStream.readByte() & 0xFF) << 8 | (dataInputStream.readByte() & 0xFF));
			}
			dataInputStream.close();
			return array;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
}
