import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
	byte[] pixelData;
	int[] frameOffsets;
	int paletteIndex;
	Image[] frames;
	int[][] palettes;
	int[] rowBuffer;
	static int[] sharedBuffer;
	int[] frameStates;
	int[] cacheRing;
	int ringPos;
	int ringSize;
	int[][][] paletteCache;
	int flags;
	int fixedWidth;
	int fixedHeight;
	int dataSize;
	int bitShift;
	int indexMask;
	int frameCount;
	byte[] frameSizes;
	int currentWidth;
	int currentHeight;
	int[] fallbackRow;
	static DataInputStream packStream;
	static int[] packOffsets;
	static long packBytesRead;
	static int packCount;
	static String packPath;

	static {
		SpriteSheet.sharedBuffer = new int[2048];
		SpriteSheet.packBytesRead = 0L;
	}

	public SpriteSheet() {
		this.paletteIndex = -1;
	}

	public final void loadResource(final String s) {
		try {
			final DataInputStream read = new DataInputStream(s.getClass().getResourceAsStream(s));
			this.read(read);
			read.close();
		} catch (Exception ex) {}
	}

	public final void read(final DataInputStream dataInputStream) {
		try {
			this.flags = dataInputStream.readInt();
			this.readPalette(dataInputStream);
			// Per-frame width and height bytes exist only with this flag; otherwise frameCount
			// comes from the fixed-size header or stays as before.
			if ((this.flags & 0x80000) != 0x0) {
				this.frameCount = dataInputStream.readUnsignedShort();
				dataInputStream.readFully(this.frameSizes = new byte[this.frameCount * 2]);
			}
			this.frameOffsets = new int[this.frameCount];
			int n = 0;
			for (int i = 0; i < this.frameCount; ++i) {
				this.frameOffsets[i] = n;
				// Fixed-size frames take 256 bytes each, so offsets are multiples of 256; others
				// read a byte or short length per frame.
				if ((this.flags & 0x400) != 0x0) {
					n += 256;
				} else if (0 == (this.flags & 0x200000)) {
					n += dataInputStream.read();
				} else {
					n += dataInputStream.readShort();
				}
			}
			// paletteIndex starts at -1, so this always selects palette 0 after a fresh read.
			this.selectPalette(0);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		System.gc();
	}

	private final void readPalette(final DataInputStream dataInputStream) {
		try {
			if ((this.flags & 0x400) != 0x0) {
				this.fixedWidth = (dataInputStream.read() & 0xFF);
				this.fixedHeight = (dataInputStream.read() & 0xFF);
				this.frameCount = (dataInputStream.readShort() & 0xFFFF);
			} else {
				this.bitShift = (dataInputStream.read() & 0xFF);
				// For example, bitShift 5 gives indexMask 0x07, so the low five bits of each
				// byte... only when 8 - bitShift equals the index width; bitShift 5 yields 255 >>
				// 3 = 31, a 5-bit index.
				this.indexMask = 255 >> 8 - this.bitShift;
			}
			this.dataSize = dataInputStream.readInt();
			this.palettes = new int[dataInputStream.read() & 0xFF][];
			final int n = dataInputStream.read() & 0xFF;
			final int length = this.palettes.length;
			for (int i = 0; i < length; ++i) {
				this.palettes[i] = new int[n];
				for (int j = 0; j < n; ++j) {
					// expand a 4-bit-per-channel ARGB value to 8 bits per channel
					final int unsignedShort = dataInputStream.readUnsignedShort();
					// Each 4-bit channel is widened by multiplying by 17 at its position, so 0xF
					// becomes 0xFF; for example 0x8F0A gives 0x88FF00AA.
					this.palettes[i][j] = ((unsignedShort & 0xF000) >>> 12) * 285212672 & 0xFF000000 | ((unsignedShort & 0xF00) >>> 8) * 1114112 & 0xFF0000 | ((unsignedShort & 0xF0) >>> 4) * 4352 & 0xFF00 | (unsignedShort & 0xF) * 17;
					// An opaque magenta entry is rewritten with alpha cleared, keeping its colour
					// for the transparency test while still matching 0xFF00FF in the low 24 bits.
					if (this.palettes[i][j] == -65281) {
						this.palettes[i][j] = 16711935;
					}
				}
			}
			this.paletteCache = new int[length][][];
			dataInputStream.readFully(this.pixelData = new byte[this.dataSize]);
		} catch (Exception ex) {}
		System.gc();
	}

	public final boolean selectPalette(final int paletteIndex) {
		// Reselecting the current palette, or an index past the table, does nothing and returns
		// false.
		if (this.paletteIndex != paletteIndex && paletteIndex < this.palettes.length) {
			this.paletteIndex = paletteIndex;
			if (this.paletteCache[paletteIndex] == null) {
				this.paletteCache[paletteIndex] = new int[this.palettes[paletteIndex].length][];
				for (int i = 0; i < this.paletteCache[paletteIndex].length; ++i) {
					// Each colour is repeated once per possible run-length value, giving (255 >>
					// bitShift) + 1 entries.
					this.paletteCache[paletteIndex][i] = new int[(255 >> this.bitShift) + 1];
					for (int j = 0; j <= 255 >> this.bitShift; ++j) {
						this.paletteCache[paletteIndex][i][j] = this.palettes[paletteIndex][i];
					}
				}
			}
			return true;
		}
		return false;
	}

	public final void prepare(final int paletteIndex, final int ringSize) {
		if (this.frames == null) {
			this.frames = new Image[this.palettes.length * this.frameCount];
		}
		if (this.frameStates == null) {
			this.frameStates = new int[this.palettes.length * this.frameCount];
		}
		// Reset so selectPalette is forced to act even if this palette was already current.
		this.paletteIndex = -1;
		this.selectPalette(paletteIndex);
		// With no ring, every frame is decoded now and the packed data is dropped, so later
		// decoding is no longer possible.
		if (ringSize == 0) {
			for (int i = 0; i < this.frameCount; ++i) {
				this.readFrameSize(i);
				if (this.currentWidth > 0 && this.currentHeight > 0) {
					this.decodeFrame(i, this.currentWidth * this.currentHeight);
					// magenta marks transparent pixels
					for (int index = i + paletteIndex * this.frameCount, j = 0; j < this.rowBuffer.length; ++j) {
						if ((this.rowBuffer[j] & 0xFFFFFF) == 0xFF00FF) {
							this.rowBuffer[j] = 0;
						}
					}
					this.frames[i + paletteIndex * this.frameCount] = Image.createRGBImage(this.rowBuffer, this.currentWidth, this.currentHeight, true);
				}
			}
			this.pixelData = null;
		} else {
			this.ringSize = ringSize;
			this.cacheRing = new int[ringSize];
		}
	}

	public final void clearImages() {
		if (this.frames != null) {
			for (int i = 0; i < this.frames.length; ++i) {
				this.frames[i] = null;
			}
			this.frames = null;
		}
		this.cacheRing = null;
	}

	public final void release() {
		this.ringPos = 0;
		this.frameStates = null;
		this.pixelData = null;
		this.frameOffsets = null;
		this.paletteIndex = -1;
		this.palettes = null;
		this.paletteCache = null;
		this.clearImages();
		this.frameSizes = null;
	}

	public final void readFrameSize(final int n) {
		if ((this.flags & 0x400) != 0x0) {
			this.currentWidth = this.fixedWidth;
			this.currentHeight = this.fixedHeight;
			return;
		}
		final int n2 = n * 2;
		this.currentWidth = (this.frameSizes[n2] & 0xFF);
		this.currentHeight = (this.frameSizes[n2 + 1] & 0xFF);
	}

	private final void decodeFrame(final int n, final int n2) {
		this.decodePixels(n, n2, 0);
	}

	private final void decodePixels(final int n, final int n2, final int n3) {
		int n4 = 0;
		// Frames up to 2048 pixels reuse the static buffer, so their pixels are overwritten by the
		// next decode of any sheet.
		if (n2 > 2048) {
			this.rowBuffer = new int[n2];
		} else {
			this.rowBuffer = SpriteSheet.sharedBuffer;
		}
		final int[] array = this.palettes[this.paletteIndex];
		int n5 = this.frameOffsets[n];
		while (n4 < n2) {
			if ((this.flags & 0x400) != 0x0) {
				this.rowBuffer[n4++] = array[this.pixelData[n5++] & 0xFF];
			} else {
				// upper bits hold a run length, lower bits a palette index
				int n6;
				// A zero run field means a single pixel; otherwise the field plus one gives the
				// run length.
				if ((n6 = (this.pixelData[n5] & 0xFF) >> this.bitShift) == 0) {
					if (n3 != 0) {
						final int n7 = array[this.pixelData[n5++] & this.indexMask];
						// The table value is added to every non-zero colour, changing the top byte
						// by n3 steps.
						final int[] array2 = {0, 419430400, 838860800, 1275068416, 1694498816, 2130706432, -1744830464, -1325400064};
						this.rowBuffer[n4++] = ((n7 != 0) ? (n7 + array2[n3]) : n7);
					} else if (this.fallbackRow != null) {
						final int n8 = array[this.pixelData[n5++] & this.indexMask];
						// n4 is already incremented here, so the fallback pixel is taken from the
						// next position.
						this.rowBuffer[n4++] = ((n8 == -1) ? this.fallbackRow[n4] : n8);
					} else {
						this.rowBuffer[n4++] = array[this.pixelData[n5++] & this.indexMask];
					}
				} else {
					final int n9 = array[this.pixelData[n5++] & this.indexMask];
					int n10 = n9;
					if (n3 != 0) {
						final int[] array3 = {0, 419430400, 838860800, 1275068416, 1694498816, 2130706432, -1744830464, -1325400064};
						n10 = ((n9 != 0) ? (n9 + array3[n3]) : n9);
					}
					// A run field of 3 writes the colour 4 times.
					for (int n11 = ++n6, i = 0; i < n11; ++i) {
						if (this.fallbackRow != null) {
							this.rowBuffer[n4++] = ((n10 == -1) ? this.fallbackRow[n4] : n10);
						} else {
							this.rowBuffer[n4++] = n10;
						}
					}
				}
			}
		}
	}

	public final void drawFrame(final Graphics graphics, final int n, final int n2, final int n3, int transform) {
		this.drawFrameTransformed(graphics, n, n2, n3, transform, 0);
	}

	public final void drawFrameTransformed(final Graphics graphics, final int n, final int n2, final int n3, int transform, final int n4) {
		final DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
		// map sprite transform codes to DirectGraphics manipulation values
		switch (transform) {
			case 5: {
				transform = 90;
				break;
			}
			case 7: {
				transform = 8282;
				break;
			}
			case 3: {
				transform = 180;
				break;
			}
			case 2: {
				transform = 8192;
				break;
			}
			case 1: {
				transform = 16384;
				break;
			}
			case 4: {
				transform = 8462;
				break;
			}
			case 0: {
				transform = 0;
				break;
			}
		}
		// Nothing is drawn before a palette has been selected or for an index past the last frame.
		if (n >= this.frameCount || this.paletteIndex < 0) {
			return;
		}
		this.readFrameSize(n);
		if (this.currentWidth <= 0 || this.currentHeight <= 0) {
			return;
		}
		final int n5 = n + this.frameCount * this.paletteIndex;
		if (this.frames[n5] == null || this.frameStates[n5] != n4) {
			if (this.cacheRing != null) {
				// ring entries hold the frame index in the upper 16 bits
				if (this.cacheRing[this.ringPos] > 0) {
					this.frames[this.cacheRing[this.ringPos] >> 16] = null;
				}
				this.cacheRing[this.ringPos] = (n5 << 16);
				// The low bits count uses, starting at 1 in bits 8 to 15.
				this.cacheRing[this.ringPos] += 256;
				// The ring overwrites its oldest slot, so at most ringSize frames stay decoded
				// this way.
				this.ringPos = (this.ringPos + 1) % this.ringSize;
				if (this == GameCanvas.charSetCache) {
					this.decodePixels(n5 % this.frameCount, this.currentWidth * this.currentHeight, n4);
					this.frames[n5] = Image.createRGBImage(this.rowBuffer, this.currentWidth, this.currentHeight, true);
					this.frameStates[n5] = n4;
				}
			} else {
				this.markUsed(n5);
			}
		}
		// Zero means no transform, drawn with top-left anchor (20); other codes use
		// DirectGraphics.
		if (transform == 0) {
			graphics.drawImage(this.frames[n5], n2, n3, 20);
		} else if (transform == 6) {
			graphics.drawRegion(this.frames[n5], 0, 0, this.frames[n5].getWidth(), this.frames[n5].getHeight(), transform, n2, n3, 20);
		} else {
			directGraphics.drawImage(this.frames[n5], n2, n3, 20, transform);
		}
		this.rowBuffer = null;
		this.rowBuffer = null;
	}

	public final void markUsed(final int n) {
		for (int i = 0; i < this.ringSize; ++i) {
			if (this.cacheRing != null && this.cacheRing[i] >> 16 == n) {
				// When the use count reaches 0xFF it wraps back to 1 instead of carrying into the
				// frame index.
				if (65280 == (this.cacheRing[i] & 0xFF00)) {
					this.cacheRing[i] = (this.cacheRing[i] & 0xFFFF0000) + 257;
					return;
				}
				this.cacheRing[i] += 256;
				return;
			}
		}
	}

	public final void loadImages(final String s) {
		if (this.frames == null) {
			this.frames = new Image[this.frameCount];
		}
		if (this.frameStates == null) {
			this.frameStates = new int[this.frameCount];
		}
		openPack(s);
		for (int i = 0; i < this.frameCount; ++i) {
			final byte[] pack = readPackEntry(i);
			this.frames[i] = Image.createImage(pack, 0, pack.length);
		}
		closePack();
	}

	static final void openPack(final String s) {
		SpriteSheet.packBytesRead = 0L;
		try {
			// One count byte starts the header, so the header size begins at 1.
			SpriteSheet.packStream = new DataInputStream("".getClass().getResourceAsStream(s));
			SpriteSheet.packCount = SpriteSheet.packStream.readUnsignedByte();
			int n = 0;
			int n2 = 0;
			++SpriteSheet.packBytesRead;
			++n2;
			SpriteSheet.packOffsets = new int[SpriteSheet.packCount + 1];
			// entry sizes are stored as 7-bit variable-length integers
			for (int i = 0; i < SpriteSheet.packCount; ++i) {
				int n3 = 0;
				do {
					final int n4 = SpriteSheet.packStream.readUnsignedByte() & 0xFF;
					++n2;
					++SpriteSheet.packBytesRead;
					final int[] packOffsets = SpriteSheet.packOffsets;
					final int n5 = i + 1;
					// Each byte adds seven bits, low group first; 0x85 0x01 gives 5 + (1 << 7) =
					// 133.
					packOffsets[n5] += (n4 & 0x7F) << 7 * n3++;
					n = n4;
				} while ((n & 0x80) != 0x0);
			}
			// Slot 0 holds the header length, so summing slots 0..n gives where entry n starts.
			SpriteSheet.packOffsets[0] = n2;
			SpriteSheet.packPath = s;
		} catch (IOException ex) {}
	}

	static final byte[] readPackEntry(final int n) {
		byte[] array = null;
		if (seekPackEntry(n)) {
			array = new byte[SpriteSheet.packOffsets[n + 1]];
			try {
				SpriteSheet.packStream.readFully(array);
				SpriteSheet.packBytesRead += array.length;
			} catch (IOException ex) {}
			return array;
		}
		return null;
	}

	static final boolean seekPackEntry(final int n) {
		if (n >= SpriteSheet.packCount) {
			return false;
		}
		long n2 = 0L;
		for (int i = 0; i < n + 1; ++i) {
			n2 += SpriteSheet.packOffsets[i];
		}
		try {
			// The stream only moves forward; a target behind the current position reopens the file
			// and skips from its start.
			if (n2 - SpriteSheet.packBytesRead >= 0L) {
				SpriteSheet.packBytesRead += SpriteSheet.packStream.skipBytes((int) (n2 - SpriteSheet.packBytesRead));
			} else {
				// seeking backwards requires reopening the pack
				closePack();
				openPack(SpriteSheet.packPath);
				SpriteSheet.packBytesRead += SpriteSheet.packStream.skipBytes((int) (n2 - SpriteSheet.packBytesRead));
			}
		} catch (IOException ex) {
			return false;
		}
		return true;
	}

	static final void closePack() {
		try {
			SpriteSheet.packStream.close();
			SpriteSheet.packStream = null;
			SpriteSheet.packCount = 0;
			SpriteSheet.packOffsets = null;
			System.gc();
		} catch (IOException ex) {}
	}
}
