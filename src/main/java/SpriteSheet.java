/*
 * Holds palette-indexed sprite frames and turns them into LCDUI images for drawing, and separately
 * reads packs of encoded images. read parses flags, the frame layout, palettes and pixel bytes;
 * selectPalette picks a palette; prepare either converts every frame at once or sets up a ring of
 * recently built images. drawFrameTransformed finds or rebuilds a frame's image for the current
 * palette and tint, then draws it. The pack reader keeps one open stream in static fields, so only
 * one pack can be read at a time.
 */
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
	/**
	 * Every sheet reuses this buffer for frames of up to 2048 pixels, so a decoded frame must
	 * become an image before any other decode runs.
	 */
	static int[] sharedBuffer;
	int[] frameStates;
	/**
	 * Each entry packs a frame slot into the upper 16 bits and a use count into bits 8-15; 0 marks
	 * an empty entry.
	 */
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
	/**
	 * Entry i+1 holds the byte size of pack entry i and entry 0 holds the header length, so
	 * summing entries 0..n gives the start of entry n.
	 */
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

	/**
	 * The resource is resolved through the String class; a missing resource or bad data is ignored
	 * and can leave the sheet partly filled.
	 */
	public final void loadResource(final String path) {
		try {
			final DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
			this.read(stream);
			stream.close();
		} catch (Exception ex) {}
	}

	/**
	 * Reads the flags, then palettes and pixel bytes, then frame sizes and byte offsets, and
	 * finally selects palette 0. Each offset is the sum of the earlier frames' stored lengths, so
	 * frame i starts where frame i-1 ended.
	 */
	public final void read(final DataInputStream dataInputStream) {
		try {
			this.flags = dataInputStream.readInt();
			this.readPalette(dataInputStream);
			// Without this flag and without 0x400, frameCount is not read here and keeps whatever
			// value it already had.
			if ((this.flags & 0x80000) != 0x0) {
				this.frameCount = dataInputStream.readUnsignedShort();
				dataInputStream.readFully(this.frameSizes = new byte[this.frameCount * 2]);
			}
			this.frameOffsets = new int[this.frameCount];
			int offset = 0;
			for (int i = 0; i < this.frameCount; ++i) {
				this.frameOffsets[i] = offset;
				// Fixed-size frames take 256 bytes each; other frames store their length as one
				// unsigned byte or, with 0x200000, as a signed short.
				if ((this.flags & 0x400) != 0x0) {
					offset += 256;
				} else if (0 == (this.flags & 0x200000)) {
					offset += dataInputStream.read();
				} else {
					offset += dataInputStream.readShort();
				}
			}
			this.selectPalette(0);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		System.gc();
	}

	/**
	 * The header is either a fixed width, height and frame count, or else the run-length shift.
	 * After it come the pixel data size, the palette count, the colour count, the 16-bit colours
	 * and finally the pixel bytes.
	 */
	private final void readPalette(final DataInputStream dataInputStream) {
		try {
			if ((this.flags & 0x400) != 0x0) {
				this.fixedWidth = (dataInputStream.read() & 0xFF);
				this.fixedHeight = (dataInputStream.read() & 0xFF);
				this.frameCount = (dataInputStream.readShort() & 0xFFFF);
			} else {
				this.bitShift = (dataInputStream.read() & 0xFF);
				// With bitShift 5 the mask is 31, so the low 5 bits of a byte index the palette
				// and the top 3 bits hold a run length.
				this.indexMask = 255 >> 8 - this.bitShift;
			}
			this.dataSize = dataInputStream.readInt();
			this.palettes = new int[dataInputStream.read() & 0xFF][];
			final int colorCount = dataInputStream.read() & 0xFF;
			final int paletteCount = this.palettes.length;
			for (int i = 0; i < paletteCount; ++i) {
				this.palettes[i] = new int[colorCount];
				for (int j = 0; j < colorCount; ++j) {
					// expand a 4-bit-per-channel ARGB value to 8 bits per channel
					final int packedColor = dataInputStream.readUnsignedShort();
					this.palettes[i][j] = ((packedColor & 0xF000) >>> 12) * 285212672 & 0xFF000000 | ((packedColor & 0xF00) >>> 8) * 1114112 & 0xFF0000 | ((packedColor & 0xF0) >>> 4) * 4352 & 0xFF00 | (packedColor & 0xF) * 17;
					if (this.palettes[i][j] == -65281) {
						this.palettes[i][j] = 16711935;
					}
				}
			}
			this.paletteCache = new int[paletteCount][][];
			dataInputStream.readFully(this.pixelData = new byte[this.dataSize]);
		} catch (Exception ex) {}
		System.gc();
	}

	/**
	 * Returns false and changes nothing when the index is already current or lies past the last
	 * palette; a negative index throws.
	 */
	public final boolean selectPalette(final int paletteIndex) {
		if (this.paletteIndex != paletteIndex && paletteIndex < this.palettes.length) {
			this.paletteIndex = paletteIndex;
			if (this.paletteCache[paletteIndex] == null) {
				this.paletteCache[paletteIndex] = new int[this.palettes[paletteIndex].length][];
				for (int i = 0; i < this.paletteCache[paletteIndex].length; ++i) {
					// Holds one copy of each colour per possible run value, e.g. 8 copies when
					// bitShift is 5.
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

	/**
	 * A ringSize of 0 converts every frame for the given palette right away and then frees
	 * pixelData, so no frame can be decoded later. Any other value only creates the ring and
	 * leaves image building to drawFrameTransformed.
	 */
	public final void prepare(final int paletteIndex, final int ringSize) {
		if (this.frames == null) {
			this.frames = new Image[this.palettes.length * this.frameCount];
		}
		if (this.frameStates == null) {
			this.frameStates = new int[this.palettes.length * this.frameCount];
		}
		this.paletteIndex = -1;
		this.selectPalette(paletteIndex);
		if (ringSize == 0) {
			for (int i = 0; i < this.frameCount; ++i) {
				this.readFrameSize(i);
				if (this.currentWidth > 0 && this.currentHeight > 0) {
					this.decodeFrame(i, this.currentWidth * this.currentHeight);
					// magenta marks transparent pixels
					for (int j = 0; j < this.rowBuffer.length; ++j) {
						if ((this.rowBuffer[j] & 0xFFFFFF) == 0xFF00FF) {
							this.rowBuffer[j] = 0;
						}
					}
					// Images are stored at frame + palette * frameCount, e.g. frame 3 of palette 2
					// in a 10-frame sheet goes to slot 23.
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

	public final void readFrameSize(final int frame) {
		if ((this.flags & 0x400) != 0x0) {
			this.currentWidth = this.fixedWidth;
			this.currentHeight = this.fixedHeight;
			return;
		}
		final int sizeIndex = frame * 2;
		this.currentWidth = (this.frameSizes[sizeIndex] & 0xFF);
		this.currentHeight = (this.frameSizes[sizeIndex + 1] & 0xFF);
	}

	private final void decodeFrame(final int frame, final int pixelCount) {
		this.decodePixels(frame, pixelCount, 0);
	}

	/**
	 * Fills rowBuffer with pixelCount ARGB values built from the frame's bytes; tint must lie in
	 * 0..7 because it indexes the steps table.
	 */
	private final void decodePixels(final int frame, final int pixelCount, final int tint) {
		int pixel = 0;
		if (pixelCount > 2048) {
			this.rowBuffer = new int[pixelCount];
		} else {
			this.rowBuffer = SpriteSheet.sharedBuffer;
		}
		final int[] palette = this.palettes[this.paletteIndex];
		int offset = this.frameOffsets[frame];
		while (pixel < pixelCount) {
			if ((this.flags & 0x400) != 0x0) {
				this.rowBuffer[pixel++] = palette[this.pixelData[offset++] & 0xFF];
			} else {
				// upper bits hold a run length, lower bits a palette index
				int run;
				// With bitShift 5, the byte 0x43 gives run 2 and index 3, and the run is then
				// increased by one, so three pixels of palette[3] are written. A run of 0 writes a
				// single pixel.
				if ((run = (this.pixelData[offset] & 0xFF) >> this.bitShift) == 0) {
					if (tint != 0) {
						final int color = palette[this.pixelData[offset++] & this.indexMask];
						// The table value is added to every non-zero colour, changing the top byte
						// by tint steps.
						final int[] tintSteps = {0, 419430400, 838860800, 1275068416, 1694498816, 2130706432, -1744830464, -1325400064};
						this.rowBuffer[pixel++] = ((color != 0) ? (color + tintSteps[tint]) : color);
					} else if (this.fallbackRow != null) {
						final int color = palette[this.pixelData[offset++] & this.indexMask];
						// pixel is already incremented here, so the fallback pixel is taken from the
						// next position.
						this.rowBuffer[pixel++] = ((color == -1) ? this.fallbackRow[pixel] : color);
					} else {
						this.rowBuffer[pixel++] = palette[this.pixelData[offset++] & this.indexMask];
					}
				} else {
					final int color = palette[this.pixelData[offset++] & this.indexMask];
					int tinted = color;
					if (tint != 0) {
						final int[] tintSteps = {0, 419430400, 838860800, 1275068416, 1694498816, 2130706432, -1744830464, -1325400064};
						tinted = ((color != 0) ? (color + tintSteps[tint]) : color);
					}
					for (int runLength = ++run, i = 0; i < runLength; ++i) {
						if (this.fallbackRow != null) {
							this.rowBuffer[pixel++] = ((tinted == -1) ? this.fallbackRow[pixel] : tinted);
						} else {
							this.rowBuffer[pixel++] = tinted;
						}
					}
				}
			}
		}
	}

	public final void drawFrame(final Graphics graphics, final int frame, final int x, final int y, int transform) {
		this.drawFrameTransformed(graphics, frame, x, y, transform, 0);
	}

	/**
	 * Draws nothing when the frame is out of range, no palette is selected or the frame has zero
	 * size. The image is rebuilt when its slot is empty or was built with a different tint.
	 */
	public final void drawFrameTransformed(final Graphics graphics, final int frame, final int x, final int y, int transform, final int tint) {
		final DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
		// map sprite transform codes to DirectGraphics manipulation values
		switch (transform) {
			// Codes follow the MIDP Sprite transform constants and become DirectGraphics flip and
			// rotate values. Mirrored rotations are sums, e.g. 8192 + 90 = 8282; unlisted codes
			// pass through unchanged.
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
		if (frame >= this.frameCount || this.paletteIndex < 0) {
			return;
		}
		this.readFrameSize(frame);
		if (this.currentWidth <= 0 || this.currentHeight <= 0) {
			return;
		}
		final int slot = frame + this.frameCount * this.paletteIndex;
		if (this.frames[slot] == null || this.frameStates[slot] != tint) {
			if (this.cacheRing != null) {
				// ring entries hold the frame index in the upper 16 bits
				if (this.cacheRing[this.ringPos] > 0) {
					this.frames[this.cacheRing[this.ringPos] >> 16] = null;
				}
				this.cacheRing[this.ringPos] = (slot << 16);
				this.cacheRing[this.ringPos] += 256;
				this.ringPos = (this.ringPos + 1) % this.ringSize;
				// Only the sheet held in GameCanvas.charSetCache rebuilds its image here; for any
				// other sheet the slot only gets a ring entry.
				if (this == GameCanvas.charSetCache) {
					this.decodePixels(slot % this.frameCount, this.currentWidth * this.currentHeight, tint);
					this.frames[slot] = Image.createRGBImage(this.rowBuffer, this.currentWidth, this.currentHeight, true);
					this.frameStates[slot] = tint;
				}
			} else {
				this.markUsed(slot);
			}
		}
		if (transform == 0) {
			graphics.drawImage(this.frames[slot], x, y, 20);
		} else if (transform == 6) {
			graphics.drawRegion(this.frames[slot], 0, 0, this.frames[slot].getWidth(), this.frames[slot].getHeight(), transform, x, y, 20);
		} else {
			directGraphics.drawImage(this.frames[slot], x, y, 20, transform);
		}
		this.rowBuffer = null;
	}

	/**
	 * Finds the ring entry for slot and raises its use count in bits 8-15. When the count is
	 * already 255 it restarts at 1 and the low byte is set to 1. Nothing happens when there is no
	 * ring.
	 */
	public final void markUsed(final int slot) {
		for (int i = 0; i < this.ringSize; ++i) {
			if (this.cacheRing != null && this.cacheRing[i] >> 16 == slot) {
				if (65280 == (this.cacheRing[i] & 0xFF00)) {
					this.cacheRing[i] = (this.cacheRing[i] & 0xFFFF0000) + 257;
					return;
				}
				this.cacheRing[i] += 256;
				return;
			}
		}
	}

	/**
	 * Fills one image per frame from pack entries 0 to frameCount-1, each decoded by
	 * Image.createImage from its encoded bytes.
	 */
	public final void loadImages(final String path) {
		if (this.frames == null) {
			this.frames = new Image[this.frameCount];
		}
		if (this.frameStates == null) {
			this.frameStates = new int[this.frameCount];
		}
		openPack(path);
		for (int i = 0; i < this.frameCount; ++i) {
			final byte[] pack = readPackEntry(i);
			this.frames[i] = Image.createImage(pack, 0, pack.length);
		}
		closePack();
	}

	/**
	 * The header is one count byte, then each entry's size as 7-bit groups, least significant
	 * first, with the top bit set while more groups follow. For example, bytes 0x85 0x02 give 5 +
	 * 2*128 = 261. On an I/O error the static fields keep whatever was read so far.
	 */
	static final void openPack(final String path) {
		SpriteSheet.packBytesRead = 0L;
		try {
			SpriteSheet.packStream = new DataInputStream("".getClass().getResourceAsStream(path));
			SpriteSheet.packCount = SpriteSheet.packStream.readUnsignedByte();
			int sizeByte = 0;
			int headerLength = 0;
			++SpriteSheet.packBytesRead;
			++headerLength;
			SpriteSheet.packOffsets = new int[SpriteSheet.packCount + 1];
			// entry sizes are stored as 7-bit variable-length integers
			for (int i = 0; i < SpriteSheet.packCount; ++i) {
				int shift = 0;
				do {
					sizeByte = SpriteSheet.packStream.readUnsignedByte() & 0xFF;
					++headerLength;
					++SpriteSheet.packBytesRead;
					SpriteSheet.packOffsets[i + 1] += (sizeByte & 0x7F) << 7 * shift++;
				} while ((sizeByte & 0x80) != 0x0);
			}
			SpriteSheet.packOffsets[0] = headerLength;
			SpriteSheet.packPath = path;
		} catch (IOException ex) {}
	}

	/**
	 * Returns a new array with the entry's bytes and leaves the stream just past them; returns
	 * null when the entry is past the last one or the seek fails.
	 */
	static final byte[] readPackEntry(final int entry) {
		byte[] entryData = null;
		if (seekPackEntry(entry)) {
			entryData = new byte[SpriteSheet.packOffsets[entry + 1]];
			try {
				SpriteSheet.packStream.readFully(entryData);
				SpriteSheet.packBytesRead += entryData.length;
			} catch (IOException ex) {}
			return entryData;
		}
		return null;
	}

	static final boolean seekPackEntry(final int entry) {
		if (entry >= SpriteSheet.packCount) {
			return false;
		}
		// The target is the header length plus the sizes of all earlier entries; with a 3-byte
		// header and sizes 100 and 50, entry 1 starts at 103.
		long target = 0L;
		for (int i = 0; i < entry + 1; ++i) {
			target += SpriteSheet.packOffsets[i];
		}
		try {
			if (target - SpriteSheet.packBytesRead >= 0L) {
				// skipBytes can skip fewer bytes than asked, so the position grows only by the
				// count it returns.
				SpriteSheet.packBytesRead += SpriteSheet.packStream.skipBytes((int) (target - SpriteSheet.packBytesRead));
			} else {
				// seeking backwards requires reopening the pack
				closePack();
				openPack(SpriteSheet.packPath);
				SpriteSheet.packBytesRead += SpriteSheet.packStream.skipBytes((int) (target - SpriteSheet.packBytesRead));
			}
		} catch (IOException ex) {
			return false;
		}
		return true;
	}

	/**
	 * packPath is kept so that seekPackEntry can reopen the same pack after closing it.
	 */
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
