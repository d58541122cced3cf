/*
 * Maps Nokia drawImage manipulation flags onto MIDP drawRegion transforms.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: drawImage with the
 * manipulations the game passes, drawn through MIDP's Graphics.drawRegion.
 */
public class DirectGraphics
{
	public static final int FLIP_HORIZONTAL = 8192;
	public static final int FLIP_VERTICAL = 16384;
	public static final int ROTATE_90 = 90;
	public static final int ROTATE_180 = 180;
	public static final int ROTATE_270 = 270;

	private final Graphics graphics;

	DirectGraphics(final Graphics graphics) {
		this.graphics = graphics;
	}

	public void drawImage(final Image image, final int x, final int y, final int anchor, final int manipulation) {
		int transform;
		// Nokia rotates counter-clockwise and flips before rotating.
		switch (manipulation) {
			case FLIP_HORIZONTAL:
				transform = Sprite.TRANS_MIRROR;
				break;
			case FLIP_VERTICAL:
				transform = Sprite.TRANS_MIRROR_ROT180;
				break;
			case ROTATE_90:
				transform = Sprite.TRANS_ROT270;
				break;
			case ROTATE_180:
				transform = Sprite.TRANS_ROT180;
				break;
			case ROTATE_270:
				transform = Sprite.TRANS_ROT90;
				break;
			case FLIP_HORIZONTAL + ROTATE_90:
				transform = Sprite.TRANS_MIRROR_ROT270;
				break;
			case FLIP_HORIZONTAL + ROTATE_270:
				transform = Sprite.TRANS_MIRROR_ROT90;
				break;
			// Other flag combinations draw untransformed here, whereas the Nokia API applies any
			// flip and rotation combination.
			default:
				transform = Sprite.TRANS_NONE;
				break;
		}
		this.graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
	}
}
