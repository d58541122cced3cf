/*
 * Checks Sprite's finished flag, looping, pausing, and mirrored and clipped drawing against UI
 * sheet animations that Game.start loads. Also checks that SpriteSheet reads sheets and pack
 * entries the same way when each read call returns a single byte. Drawing is checked by sampling
 * pixels of fresh mutable images.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Sprite's rules over the game's own anim.bin and UI sheet (anim ID 2), and the sheet readers.
 */
public class SpriteTest
{
	@Test
	public void finishedOnLoopingAndOneShotAnimations() throws Exception {
		Game.start();
		// Animation 3 of anim ID 2 shows frame 46 for two ticks, then frame 47 for two.
		final Sprite looping = new Sprite(-1, -1, 2, 3, GameCanvas.uiSheet, true);
		final Sprite once = new Sprite(-1, -1, 2, 3, GameCanvas.uiSheet, false);
		// After three ticks the one-shot sprite is on frame 47; the fourth tick ends both, with
		// the looping sprite wrapping back to 46 while the one-shot holds 47.
		for (int i = 0; i < 3; i++) {
			looping.update();
			once.update();
		}
		assertFalse(looping.finished);
		assertEquals(47, once.currentFrame());
		looping.update();
		once.update();
		assertTrue(looping.finished);
		assertTrue(once.finished);
		assertEquals(46, looping.currentFrame());
		assertEquals(47, once.currentFrame());
		// finished stays set on later loops until setAnimation restarts the animation.
		looping.update();
		assertTrue(looping.finished);
		looping.setAnimation(3);
		assertFalse(looping.finished);

		final Sprite fighter = new Sprite(-1, -1, 16, 1, GameCanvas.uiSheet, true);
		// With animPaused set, five updates leave the anim ID 16 sprite on step 0.
		GameCanvas.animPaused = true;
		for (int i = 0; i < 5; i++) {
			fighter.update();
		}
		GameCanvas.animPaused = false;
		assertEquals(0, fighter.step);
	}

	@Test
	public void drawsMirroredAboutItsPositionAndInsideItsClip() throws Exception {
		Game.start();
		// Animation 1 shows frame 45: an 8 x 8 box 8 px left of and 67 px above the position.
		final Sprite cursor = new Sprite(-1, -1, 2, 1, GameCanvas.uiSheet, true);
		cursor.setPosition(100, 100);
		final Image image = Image.createImage(176, 208);
		final Graphics g = image.getGraphics();
		cursor.draw(g, false, false);
		// Unmirrored, the box covers x 92 to 99 and y 33 to 40, so x 95 is drawn and x 104 is not;
		// mirrored, the box covers x 100 to 107.
		assertTrue(drawn(image, 95, 36));
		assertFalse(drawn(image, 104, 36));

		final Image mirrored = Image.createImage(176, 208);
		cursor.draw(mirrored.getGraphics(), false, true);
		assertFalse(drawn(mirrored, 95, 36));
		assertTrue(drawn(mirrored, 104, 36));

		final Image clipped = Image.createImage(176, 208);
		// A clip ending at x 96 keeps column 95 and cuts column 97.
		cursor.setClip(0, 0, 96, 208);
		cursor.draw(clipped.getGraphics(), false, false);
		assertTrue(drawn(clipped, 95, 36));
		assertFalse(drawn(clipped, 97, 36));
	}

	@Test
	public void readsSheetsAndPacksFromStreamsThatDeliverOneByteAReadCall() throws Exception {
		final SpriteSheet whole = new SpriteSheet();
		whole.loadResource("/arrow");
		final SpriteSheet trickled = new SpriteSheet();
		trickled.read(new DataInputStream(new OneByteReads(GameCanvas.class.getResourceAsStream("/arrow"))));
		assertArrayEquals(whole.frameSizes, trickled.frameSizes);
		assertArrayEquals(whole.pixelData, trickled.pixelData);
		assertArrayEquals(whole.frameOffsets, trickled.frameOffsets);

		SpriteSheet.openPack("/arrowP");
		final byte[] entry = SpriteSheet.readPackEntry(1);
		SpriteSheet.closePack();
		SpriteSheet.openPack("/arrowP");
		// Wrapping the open pack stream makes readPackEntry read entry 1 one byte per call.
		SpriteSheet.packStream = new DataInputStream(new OneByteReads(SpriteSheet.packStream));
		assertArrayEquals(entry, SpriteSheet.readPackEntry(1));
		SpriteSheet.closePack();
	}

	/** A stream whose read calls fill one byte at a time, as a phone's resource stream may. */
	static final class OneByteReads extends FilterInputStream
	{
		OneByteReads(final InputStream in) {
			super(in);
		}

		@Override
		public int read(final byte[] b, final int off, final int len) throws IOException {
			// Capping len at 1 forces callers to loop until their buffer is full; the single-byte
			// read() passes through unchanged.
			return super.read(b, off, Math.min(len, 1));
		}
	}

	static boolean drawn(final Image image, final int x, final int y) {
		final int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, x, y, 1, 1);
		// A fresh mutable image is white, so any other colour in the low 24 bits, with alpha
		// ignored, counts as drawn.
		return (pixel[0] & 0xFFFFFF) != 0xFFFFFF;
	}
}
