import javax.microedition.lcdui.Graphics;

/**
 * Animation player over the tables GameCanvas.readAnimEntry fills from anim.bin, one slot per anim
 * ID. A module is one image of the sheet (image, dx, dy, width, height); a frame is a list of
 * placements of four shorts (module, dx, dy, transform code); an animation is a list of frame ids,
 * each shown for its delay in ticks, with a dx, dy byte pair.
 */
public final class Sprite
{
	static short[][] moduleData;
	static short[][] frameData;
	static short[][] frameBoxes;
	static short[][] frameIndex;
	static short[][] animIndex;
	static byte[][] animFrameIds;
	static byte[][] animFrameDelays;
	static byte[][] animFrameOffsets;

	// Transform codes seen in a mirror: horizontal for flipX, vertical for flipY.
	static final byte[] MIRROR_X = { 2, 3, 0, 1, 5, 4, 7, 6 };
	static final byte[] MIRROR_Y = { 1, 0, 3, 2, 6, 7, 4, 5 };

	int posX;
	int posY;
	int animID;
	int currentAnimation;
	int step;
	int tick;
	boolean loop;
	boolean finished;
	SpriteSheet sheet;
	/**
	 * The default clip is the whole 176 by 208 screen.
	 */
	int[] clip = { 0, 0, 176, 208 };

	public Sprite(final int x, final int y, final int animID, final int animation, final SpriteSheet sheet, final boolean loop) {
		this.posX = x;
		this.posY = y;
		this.animID = animID;
		this.sheet = sheet;
		this.loop = loop;
		this.setAnimation(animation);
	}

	public final void setAnimation(final int animation) {
		this.currentAnimation = animation;
		this.step = 0;
		this.tick = 0;
		this.finished = false;
	}

	public final void setPosition(final int x, final int y) {
		this.posX = x;
		this.posY = y;
	}

	public final void setClip(final int x, final int y, final int w, final int h) {
		this.clip = new int[] { x, y, w, h };
	}

	/**
	 * Index of the current step in the anim ID's frame lists, or -1 with no animation.
	 */
	final int stepIndex() {
		// An entry after the current one must exist, since the step count is the difference of the
		// two (see update). For example entries 4 and 7 mean steps at indices 4, 5 and 6.
		if (this.currentAnimation < 0 || animIndex[this.animID] == null || this.currentAnimation + 1 >= animIndex[this.animID].length) {
			return -1;
		}
		return animIndex[this.animID][this.currentAnimation] + this.step;
	}

	/**
	 * The frame shown now, or -1 with no animation.
	 */
	final int currentFrame() {
		final int index = this.stepIndex();
		// Ids are stored as bytes and masked to 0..255.
		return (index < 0) ? -1 : animFrameIds[this.animID][index] & 0xFF;
	}

	/**
	 * One tick. A fighter's sprites (anim IDs 16 to 22) hold their frame while the tutorial pauses.
	 */
	public final void update() {
		final int index = this.stepIndex();
		if (index < 0 || (GameCanvas.animPaused && this.animID >= 16 && this.animID <= 22)) {
			return;
		}
		// The step holds for its delay in ticks. A delay of 1 or less advances every tick.
		if (++this.tick < animFrameDelays[this.animID][index]) {
			return;
		}
		this.tick = 0;
		final int count = animIndex[this.animID][this.currentAnimation + 1] - animIndex[this.animID][this.currentAnimation];
		if (this.step + 1 < count) {
			this.step++;
		} else {
			// finished is set at the end even when looping. A sprite that does not loop stays on
			// its last step.
			this.finished = true;
			if (this.loop) {
				this.step = 0;
			}
		}
	}

	public final void draw(final Graphics g, final boolean flipY, final boolean flipX) {
		final int index = this.stepIndex();
		if (index < 0) {
			return;
		}
		// Two offset bytes per step, negated along a flipped axis.
		final int dx = animFrameOffsets[this.animID][index * 2];
		final int dy = animFrameOffsets[this.animID][index * 2 + 1];
		this.drawFrame(g, this.posX + (flipX ? -dx : dx), this.posY + (flipY ? -dy : dy), animFrameIds[this.animID][index] & 0xFF, flipX, flipY);
	}

	public final void drawFrame(final Graphics g, final int x, final int y, final int f) {
		this.drawFrame(g, x, y, f, false, false);
	}

	/**
	 * Draws each placement of frame f at x, y, mirrored about x (flipX) or y (flipY).
	 */
	final void drawFrame(final Graphics g, final int x, final int y, final int f, final boolean flipX, final boolean flipY) {
		final short[] modules = moduleData[this.animID];
		final short[] placements = frameData[this.animID];
		// frameIndex[f + 1] is needed as the end of frame f's placements.
		if (modules == null || placements == null || f + 1 >= frameIndex[this.animID].length) {
			return;
		}
		g.setClip(this.clip[0], this.clip[1], this.clip[2], this.clip[3]);
		for (int i = frameIndex[this.animID][f]; i < frameIndex[this.animID][f + 1]; i += 4) {
			// A module is five shorts: image, dx, dy, width, height.
			final int m = placements[i] * 5;
			int left = placements[i + 1] + modules[m + 1];
			int top = placements[i + 2] + modules[m + 2];
			int transform = placements[i + 3];
			if (flipX) {
				// The module is mirrored about x by its far edge. For example left 3, width 10
				// becomes -13.
				left = -left - modules[m + 3];
				transform = MIRROR_X[transform];
			}
			if (flipY) {
				top = -top - modules[m + 4];
				transform = MIRROR_Y[transform];
			}
			this.sheet.drawFrame(g, modules[m], x + left, y + top, transform);
		}
	}

	public final void release() {
		this.sheet = null;
	}
}
