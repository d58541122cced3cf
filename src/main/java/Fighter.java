/**
 * One fighter in a battle, driven by the three HuaShanCommon tables (see tools/resources.py):
 * indexData gives each action its animation and the (next action, trigger) pairs tried in order,
 * triggerData the conditions a trigger needs, and battleData the events {frame, command, args...}
 * each action runs.
 */
public final class Fighter
{
	// Trigger condition kinds.
	static final int PRESSED = 1;
	static final int HELD = 2;
	static final int DOUBLE_TAP = 3;
	static final int NOT_HELD = 4;
	static final int ON_GROUND = 5;
	static final int IN_AIR = 6;
	static final int FRAME = 7;
	static final int ENERGY = 8;
	static final int SUPER_READY = 9;
	static final int NEAR = 10;
	static final int STUN_OVER = 11;
	static final int ROUND_LIVE = 12;
	static final int NO_PROJECTILE = 13;

	// Event commands; 216, 220 and 224 are the grab, carry and throw of a hold.
	static final int VELOCITY = 1;
	static final int GRAVITY = 2;
	static final int ATTACK = 3;
	static final int PROJECTILE = 4;
	static final int PART = 5;
	static final int COST = 6;
	static final int FREEZE = 7;
	static final int FLASH = 8;
	static final int SHAKE = 9;
	static final int FLICKER = 10;
	static final int TYPE = 11;
	static final int FLAG = 12;
	static final int GRAB = 216;
	static final int CARRY = 220;
	static final int THROW = 224;

	/**
	 * Ground height in screen y, which grows downward: posY below 120 is in the air, and
	 * updateMotion never lets a falling fighter pass 120.
	 */
	static final int GROUND = 120;
	/**
	 * Action ids that takeHit, runEvent and checkRoundEnd request directly, outside the trigger
	 * tables.
	 */
	static final int HIT = 300;
	static final int HELD_ACTION = 310;
	static final int DOWN = 320;
	// Keys 0 to 9 as GameCanvas.keyToMask gives them; 2, 4, 5, 6 and 8 include the arrows and fire.
	static final int[] KEY_MASKS = { 0x20000, 0x100, 0x201, 0x400, 0x804, 0x1010, 0x2008, 0x4000, 0x8002, 0x10000 };
	/**
	 * Its frame column -1 never equals an action frame; frameData holds it from startAction until
	 * the action runs an event.
	 */
	static final short[] NO_EVENT = { -1, 0 };

	int character;
	int portraitFrame;
	Sprite mainSprite;
	SpriteSheet sheet;
	Fighter opponent;
	/**
	 * Value 2 makes update take keys from thinkKeys; any other value reads the shared keypad
	 * state.
	 */
	int controlType;
	/**
	 * Slots the FLAG event writes: index 9 is the computer's level in thinkKeys, 7 turns on
	 * vibration in takeHit, and 40 refuses SUPER_READY once set.
	 */
	int[] flags = new int[48];
	int stage;
	/**
	 * Update checks for the end of the round only in phase 2; checkRoundEnd sets 3 on both
	 * fighters, which ROUND_LIVE and takeHit treat as over.
	 */
	int phase;

	int posX;
	int posY = GROUND;
	int velX;
	int velY;
	int gravity = 2;
	/**
	 * +1 faces right and -1 left; x offsets and velocities are multiplied by it and key masks
	 * mirrored by it.
	 */
	int facing = 1;
	int drawLayer;

	/**
	 * -1 until the first startAction, which keeps the trigger scan in update from running before
	 * then.
	 */
	int action = -1;
	int nextAction;
	int actionFrame;
	/**
	 * Above 0 it makes update restart an action even when that action is already running, as with
	 * a second hit during HIT.
	 */
	int actionChangeCount;
	int actionType;
	int row;
	/**
	 * Action frame whose events last ran; each value runs its events once.
	 */
	int ranFrame = -1;
	short[] frameData = NO_EVENT;
	/**
	 * ATTACK event waiting for updateCollision; null once it has hit or the action changes.
	 */
	short[] attack;

	int keys;
	int prevKeys;
	/**
	 * Newly pressed bits of the last frame that had a press, and the frames left for the same key
	 * to count as a double tap.
	 */
	int lastTap;
	int tapTimer;
	int doubleTap;

	int health = 100;
	int maxHealth = 100;
	int energy;
	int maxEnergy = 1000;
	int energyPerLevel = 250;
	int stunFrames;
	int freezeFrames;
	int hitCount;
	int comboHits;
	int comboDisplayTimer;
	int holdTimer;
	/**
	 * Non-zero while an opponent's grab holds this fighter: motion, collision, pushing, turning
	 * and the trigger scan all stop.
	 */
	int grabbed;
	int grabOffsetX;
	int grabOffsetY;

	int roundCount;
	int roundsWon;
	int wonFlag;
	int lostFlag;
	int tieFlag;
	int timeoutFlag;

	int drawCount;
	int[] projectileActive = new int[4];
	Sprite[] projectileSprites = new Sprite[4];
	/**
	 * Pair arrays keep slot i's x at i * 2 and y at i * 2 + 1; the four-long arrays keep one value
	 * per slot.
	 */
	int[] projectilePos = new int[8];
	int[] projectileVelocity = new int[8];
	int[] projectileAccel = new int[8];
	int[] projectileDelay = new int[4];
	int[] projectileNextAnim = new int[4];
	int[] projectileHold = new int[4];
	int[] projectileWidth = new int[4];
	int[] projectileHeight = new int[4];
	int[] projectileLayer = new int[4];
	int[] projectileFrames = new int[4];
	boolean[] projectileFlip = new boolean[4];
	// The projectile's event, and how many hits it has left.
	short[][] projectileDataA = new short[4][];
	short[][] projectileDataB = new short[4][];

	int[] partActive = new int[4];
	Sprite[] partSprites = new Sprite[4];
	int[] partAnchor = new int[4];
	int[] partOffsets = new int[8];
	int[] partPos = new int[8];
	int[] partVelocity = new int[8];
	int[] partAccel = new int[8];
	int[] partMoveMode = new int[4];
	int[] partLife = new int[4];
	int[] partLayer = new int[4];
	int[] partDirection = new int[4];
	int[] partIgnoreFreeze = new int[4];
	int[] partCancelable = new int[4];
	int[] partFrames = new int[4];
	boolean[] partFlip = new boolean[4];

	int[] hitEffectActive = new int[4];
	Sprite[] hitEffectSprites = new Sprite[4];
	int[] hitEffectPos = new int[8];
	int[] hitEffectFrames = new int[4];
	boolean[] hitEffectFlip = new boolean[4];
	int[] sparkActive = new int[4];
	Sprite[] sparkSprites = new Sprite[4];
	int[] sparkPos = new int[8];
	int[] sparkFrames = new int[4];
	boolean[] sparkFlip = new boolean[4];

	/**
	 * mainSprite is not set here and has to be before the first update, since startAction sets its
	 * animation.
	 */
	public Fighter(final int character) {
		this.character = character;
		this.portraitFrame = character;
	}

	/**
	 * The sheet the parts and projectiles draw from: the character's own or its berserk set.
	 */
	public final void loadImages(final String path) {
		// Sprites made before this call keep the sheet they were given.
		this.sheet = new SpriteSheet();
		this.sheet.loadResource(path);
		this.sheet.prepare(0, 0);
	}

	/**
	 * One frame: reads the keys, ends the round when it is over, takes the first action whose
	 * trigger holds (or the one asked for) and runs the events of the action frame.
	 */
	public final void update() {
		// Keys are compared with those of the fighter's last update, so a key pressed during a
		// hit-stop still counts.
		this.prevKeys = this.keys;
		if (this.controlType == 2) {
			this.keys = this.thinkKeys();
		} else {
			// While input is locked a keypad fighter sees no keys, so no PRESSED or HELD condition
			// can hold.
			this.keys = GameCanvas.inputLocked ? 0 : GameCanvas.keyState;
		}
		final int pressed = this.keys & ~this.prevKeys;
		// A double tap is the same key pressed again while tapTimer is above 0: pressing 6, then
		// pressing it again after up to five frames without a new press, counts.
		this.doubleTap = (this.tapTimer > 0) ? pressed & this.lastTap : 0;
		if (pressed != 0) {
			this.lastTap = pressed;
			this.tapTimer = 6;
		} else if (this.tapTimer > 0) {
			this.tapTimer--;
		}
		if (this.stunFrames > 0) {
			this.stunFrames--;
		}
		if (this.holdTimer > 0) {
			this.holdTimer--;
		}
		// One check per frame is enough, as checkRoundEnd moves both fighters to phase 3.
		if (this.phase == 2 && this.opponent != null) {
			this.checkRoundEnd();
		}
		// Triggers are tried only while no change is pending and the fighter is not held; from
		// index 3 the row holds (next action, trigger) pairs, and the first pair whose trigger
		// holds wins.
		if (this.action >= 0 && this.nextAction == this.action && this.actionChangeCount <= 0 && this.grabbed == 0) {
			final short[] pairs = GameCanvas.indexData[this.row];
			for (int i = 3; i < pairs.length; i += 2) {
				if (this.holds(pairs[i + 1])) {
					this.nextAction = pairs[i];
					break;
				}
			}
		}
		// A requested action, or a forced restart of the same one, is taken before the events run,
		// so its frame 0 events run this same update.
		if (this.nextAction != this.action || this.actionChangeCount > 0) {
			this.startAction(this.nextAction);
		}
		// Each event whose first column equals actionFrame runs, in table order.
		if (this.ranFrame != this.actionFrame) {
			this.ranFrame = this.actionFrame;
			final short[][] events = GameCanvas.battleData[this.row];
			for (int i = 0; i < events.length; i++) {
				if (events[i][0] == this.actionFrame) {
					this.runEvent(events[i]);
				}
			}
		}
	}

	final void startAction(final int next) {
		// Leaving action 190 for 0 while phase is 1 tells the canvas to go on with the round
		// start.
		if (this.action == 190 && next == 0 && this.phase == 1) {
			GameCanvas.waitingRoundEnd = true;
		}
		// The last row with this action id wins; with none the previous row stays.
		for (int i = 0; i < GameCanvas.indexData.length; i++) {
			if (GameCanvas.indexData[i][0] == next) {
				this.row = i;
			}
		}
		this.action = next;
		this.nextAction = next;
		this.actionFrame = 0;
		this.actionChangeCount = 0;
		this.actionType = 0;
		// Each action starts with gravity 2 and no armed attack, so GRAVITY and ATTACK events last
		// only for their action.
		this.gravity = 2;
		this.ranFrame = -1;
		this.frameData = NO_EVENT;
		this.attack = null;
		this.mainSprite.setAnimation(GameCanvas.indexData[this.row][1]);
	}

	/**
	 * In phase 2, a health of 0 or the timer at 0 (where it counts down) ends the round for both.
	 */
	final void checkRoundEnd() {
		final Fighter other = this.opponent;
		// The clock ends the round only while it counts down: timeSetting 2 and game modes 9 and 3
		// never time out.
		final boolean timeUp = GameCanvas.timeLeft <= 0 && GameCanvas.timeSetting != 2 && GameCanvas.gameMode != 9 && GameCanvas.gameMode != 3;
		if (this.health > 0 && other.health > 0 && !timeUp) {
			return;
		}
		// Both fighters leave phase 2, so the opponent's update does not count this round again.
		this.phase = other.phase = 3;
		this.roundCount++;
		other.roundCount++;
		if (timeUp) {
			this.timeoutFlag = other.timeoutFlag = 1;
		}
		// Equal health, even 0 against 0, is a draw: no winner, no round won, and no action
		// forced.
		if (this.health == other.health) {
			this.tieFlag = other.tieFlag = 1;
			return;
		}
		// At time over with 30 against 60, the opponent wins, takes action 180, and this fighter
		// goes DOWN.
		final Fighter winner = (this.health > other.health) ? this : other;
		final Fighter loser = (winner == this) ? other : this;
		winner.wonFlag = 1;
		winner.roundsWon++;
		loser.lostFlag = 1;
		winner.nextAction = 180;
		if (loser.action != DOWN) {
			loser.nextAction = DOWN;
		}
	}

	/**
	 * Direction keys as seen by a fighter facing right: mirrored when it faces left.
	 */
	final int mirror(final int mask) {
		if (this.facing > 0) {
			return mask;
		}
		// Swaps the left and right bits of each direction: key 4's 0x804 becomes 0x2008, key 6's
		// mask, and key 1's 0x100 becomes 0x400, key 3's; the bits 0x4000 and 0x10000 are left as
		// they are.
		return mask & ~0x2d0c | (mask & 4) << 1 | (mask & 8) >> 1 | (mask & 0x900) << 2 | (mask & 0x2400) >> 2;
	}

	/**
	 * All conditions must hold; a trigger with no conditions always holds, and an unknown kind
	 * fails it.
	 */
	final boolean holds(final int trigger) {
		final short[][] conditions = GameCanvas.triggerData[trigger];
		for (int i = 0; i < conditions.length; i++) {
			final int value = conditions[i][1];
			boolean ok;
			switch (conditions[i][0]) {
				case PRESSED:
					// Pressed means down this frame but not last, in facing-relative directions,
					// so holding a key fires it once.
					ok = (this.keys & ~this.prevKeys & this.mirror(KEY_MASKS[value])) != 0;
					break;
				case HELD:
					ok = (this.keys & this.mirror(KEY_MASKS[value])) != 0;
					break;
				case DOUBLE_TAP:
					ok = (this.doubleTap & this.mirror(KEY_MASKS[value])) != 0;
					break;
				case NOT_HELD:
					ok = (this.keys & this.mirror(KEY_MASKS[value])) == 0;
					break;
				case ON_GROUND:
					// Moving up at ground height still counts as airborne.
					ok = this.posY >= GROUND && this.velY >= 0;
					break;
				case IN_AIR:
					ok = this.posY < GROUND;
					break;
				case FRAME:
					ok = this.actionFrame >= value;
					break;
				case ENERGY:
					ok = this.energy >= value;
					break;
				case SUPER_READY:
					// With maxHealth 100, health has to be 49 or less.
					ok = this.health < this.maxHealth / 2 && this.flags[40] == 0;
					break;
				case NEAR:
					ok = this.opponent != null && Math.abs(this.opponent.posX - this.posX) <= value;
					break;
				case STUN_OVER:
					ok = this.stunFrames <= 0;
					break;
				case ROUND_LIVE:
					ok = this.phase != 3;
					break;
				case NO_PROJECTILE:
					// drawCount is 0 when nothing is counted as drawn.
					ok = this.drawCount == 0;
					break;
				default:
					ok = false;
					break;
			}
			if (!ok) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The computer's keys. Level 0 stands still; otherwise it walks in, and near the opponent
	 * presses an attack, a special or a jump on flags[9] percent of the frames, letting go between
	 * presses.
	 */
	final int thinkKeys() {
		if (this.flags[9] <= 0 || this.opponent == null) {
			return 0;
		}
		// More than 40 pixels apart, it holds forward, key 6 mirrored to its facing.
		if (Math.abs(this.opponent.posX - this.posX) > 40) {
			return this.mirror(KEY_MASKS[6]);
		}
		// Returning 0 after any frame with keys makes a release between presses, so each press is
		// a new PRESSED edge.
		if (this.keys != 0 || GameCanvas.randomRange(0, 100) >= this.flags[9]) {
			return 0;
		}
		// Values 0 to 3 pick keys 9, 7, 8 or mirrored 3; any other value picks key 5.
		switch (GameCanvas.randomRange(0, 10)) {
			case 0:
				return KEY_MASKS[9];
			case 1:
				return KEY_MASKS[7];
			case 2:
				return KEY_MASKS[8];
			case 3:
				return this.mirror(KEY_MASKS[3]);
			default:
				return KEY_MASKS[5];
		}
	}

	final void runEvent(final short[] event) {
		// frameData keeps the last event run, whatever its command.
		this.frameData = event;
		switch (event[1]) {
			case VELOCITY:
				// x velocity is given facing right and flipped by facing; y is not.
				this.velX = event[2] * this.facing;
				this.velY = event[3];
				break;
			case GRAVITY:
				this.gravity = event[2];
				break;
			case ATTACK:
				this.attack = event;
				break;
			case PROJECTILE:
				// First free slot of four; with all four busy the event makes nothing.
				for (int i = 0; i < 4; i++) {
					if (this.projectileActive[i] == 0) {
						this.projectileActive[i] = 1;
						this.projectileSprites[i] = new Sprite(-1, -1, 16 + this.character, event[2], this.sheet, true);
						this.projectileNextAnim[i] = event[3];
						this.projectilePos[i * 2] = this.posX + event[4] * this.facing;
						this.projectilePos[i * 2 + 1] = this.posY + event[5];
						this.projectileVelocity[i * 2] = event[6] * this.facing;
						this.projectileVelocity[i * 2 + 1] = event[7];
						this.projectileAccel[i * 2] = event[8] * this.facing;
						this.projectileAccel[i * 2 + 1] = event[9];
						this.projectileDelay[i] = event[10];
						this.projectileWidth[i] = event[11];
						this.projectileHeight[i] = event[12];
						this.projectileLayer[i] = event[13];
						this.projectileHold[i] = event[14];
						this.projectileFlip[i] = this.facing < 0;
						this.projectileFrames[i] = 0;
						this.projectileDataA[i] = event;
						// One hit left; updateCollision counts it down.
						this.projectileDataB[i] = new short[] { 1 };
						break;
					}
				}
				break;
			case PART:
				for (int i = 0; i < 4; i++) {
					if (this.partActive[i] == 0) {
						this.partActive[i] = 1;
						this.partSprites[i] = new Sprite(-1, -1, 16 + this.character, event[2], this.sheet, true);
						this.partAnchor[i] = event[3];
						this.partOffsets[i * 2] = event[4];
						this.partOffsets[i * 2 + 1] = event[5];
						this.partMoveMode[i] = event[6];
						this.partLife[i] = event[7];
						this.partLayer[i] = event[8];
						this.partDirection[i] = event[9];
						this.partIgnoreFreeze[i] = event[10];
						this.partCancelable[i] = event[11];
						this.partVelocity[i * 2] = event[12];
						this.partVelocity[i * 2 + 1] = event[13];
						this.partAccel[i * 2] = event[14];
						this.partAccel[i * 2 + 1] = event[15];
						this.partFrames[i] = 0;
						// The start position follows the anchor fighter, with the x offset flipped
						// by this fighter's facing.
						this.followAnchor(this, this.partPos, event[3], event[4], event[5], i * 2);
						break;
					}
				}
				break;
			case COST:
				// Clamped at 0: 260 minus a cost of 250 leaves 10, and a cost above the energy
				// leaves 0.
				this.energy = Math.max(0, this.energy - event[2]);
				break;
			case FREEZE:
				this.freezeStart(event[2]);
				break;
			case FLASH:
				GameCanvas.flashFrames = event[2];
				GameCanvas.flashLayer = event[3];
				GameCanvas.bgRed = event[4];
				GameCanvas.bgGreen = event[5];
				GameCanvas.bgBlue = event[6];
				break;
			case SHAKE:
				GameCanvas.shakeFrames = event[2];
				GameCanvas.shakeAmount = event[3];
				break;
			case FLICKER:
				GameCanvas.flickerMode = true;
				break;
			case TYPE:
				this.actionType = event[2];
				break;
			case FLAG:
				this.flags[event[2]] = event[3];
				break;
			case GRAB:
				// Grab holds the opponent, forces it into HELD_ACTION even if it is already there,
				// then falls through to set the carry offsets.
				this.holdTimer = event[4];
				this.opponent.grabbed = 1;
				this.opponent.nextAction = HELD_ACTION;
				this.opponent.actionChangeCount++;
			case CARRY:
				this.opponent.grabOffsetX = event[2];
				this.opponent.grabOffsetY = event[3];
				break;
			case THROW:
				// Releases the hold before the hit, so takeHit's action choice and the next
				// collisions see a free fighter.
				this.holdTimer = 0;
				this.opponent.grabbed = 0;
				// Throw events keep their hit values from index 2, the same layout as ATTACK
				// events.
				this.opponent.takeHit(this, event, 2);
				break;
			default:
				break;
		}
	}

	/**
	 * Hit-stop on both fighters. Outside the tutorial, which keeps its own pause, the fight holds
	 * until it ends.
	 */
	final void freezeStart(final int frames) {
		this.freezeFrames = frames;
		// Both fighters share the stop, so neither moves in updateMotion until it ends.
		this.opponent.freezeFrames = frames;
		if (frames > 0 && GameCanvas.gameMode != 9) {
			GameCanvas.scriptPaused = true;
		}
	}

	/**
	 * Takes one hit from the event's values at base: damage, stun, push back, effect animation,
	 * energy, knock-down and hit-stop.
	 */
	final void takeHit(final Fighter attacker, final short[] event, final int base) {
		// After the round has ended, hits change nothing.
		if (this.phase == 3) {
			return;
		}
		// Health never goes below 0: 100 with damage 120 becomes 0.
		this.health = Math.max(0, this.health - event[base]);
		this.stunFrames = event[base + 1];
		this.posX += event[base + 2] * attacker.facing;
		// The energy value at base + 4 goes to both fighters, each capped at its maxEnergy.
		this.energy = Math.min(this.maxEnergy, this.energy + event[base + 4]);
		attacker.energy = Math.min(attacker.maxEnergy, attacker.energy + event[base + 4]);
		// Hits keep counting only while the victim's action type is 20; otherwise the count starts
		// over, so three hits that each leave it at type 20 give comboHits 3.
		if (this.actionType != 20) {
			this.hitCount = 0;
		}
		this.hitCount++;
		attacker.comboHits = this.hitCount;
		attacker.comboDisplayTimer = 20;
		attacker.freezeStart(event[base + 6]);
		for (int i = 0; i < 4; i++) {
			if (attacker.hitEffectActive[i] == 0) {
				attacker.hitEffectActive[i] = 1;
				// The hit effect lives in the attacker's slots, at the victim's x and 32 pixels
				// above its feet; with all four busy none is shown.
				attacker.hitEffectSprites[i] = new Sprite(-1, -1, 22, event[base + 3], GameCanvas.effectSet, false);
				attacker.hitEffectPos[i * 2] = this.posX;
				attacker.hitEffectPos[i * 2 + 1] = this.posY - 32;
				attacker.hitEffectFlip[i] = attacker.facing < 0;
				attacker.hitEffectFrames[i] = 0;
				break;
			}
		}
		for (int i = 0; i < 4; i++) {
			if (this.sparkActive[i] == 0) {
				this.sparkActive[i] = 1;
				// The spark lives in the victim's slots, 8 pixels behind its facing.
				this.sparkSprites[i] = new Sprite(-1, -1, 22, 4, GameCanvas.effectSet, false);
				this.sparkPos[i * 2] = this.posX - 8 * this.facing;
				this.sparkPos[i * 2 + 1] = this.posY - 40;
				this.sparkFlip[i] = this.facing < 0;
				this.sparkFrames[i] = 0;
				break;
			}
		}
		if (event[base + 5] != 0) {
			GameCanvas.shakeFrames = 4;
			GameCanvas.shakeAmount = 3;
		}
		if (this.flags[7] == 1 || attacker.flags[7] == 1) {
			CMIDlet.display.vibrate(100);
		}
		// A knock-down value, being in the air or having no health left sends the victim DOWN;
		// otherwise HIT, restarted by the count below even if already running.
		this.nextAction = (event[base + 5] != 0 || this.posY < GROUND || this.health <= 0) ? DOWN : HIT;
		this.actionChangeCount++;
	}

	/**
	 * Velocity and gravity, landing on the ground at posY 120. Nothing moves while the fight is
	 * frozen or the fighter is held.
	 */
	public final void updateMotion() {
		// Hit-stop, a paused script or animation, and being held stop all motion, including
		// projectile hold counts.
		if (GameCanvas.scriptPaused || GameCanvas.animPaused || this.freezeFrames > 0 || this.grabbed > 0) {
			return;
		}
		this.posX += this.velX;
		// Vertical motion runs only in the air or when rising: at posY 110 with velY 8 and gravity
		// 2, velY becomes 10 and posY 120, which lands.
		if (this.posY < GROUND || this.velY < 0) {
			this.velY += this.gravity;
			this.posY += this.velY;
			if (this.posY >= GROUND) {
				this.posY = GROUND;
				// Landing also stops sideways motion, so a jump ends where it came down.
				this.velX = 0;
				this.velY = 0;
			}
		}
		for (int i = 0; i < 4; i++) {
			if (this.projectileHold[i] > 0) {
				this.projectileHold[i]--;
			}
		}
	}

	/**
	 * The body box (0) or attack box (1) of the current frame in world x, y, width, height, or
	 * null when the frame has none.
	 */
	final int[] box(final int which) {
		final int frame = this.mainSprite.currentFrame();
		final short[] boxes = Sprite.frameBoxes[16 + this.character];
		// 12 shorts per frame; the box at which * 4 holds x, y, width, height, and a width of 0 or
		// less means no box.
		if (frame < 0 || boxes == null || boxes[frame * 12 + which * 4 + 2] <= 0) {
			return null;
		}
		final int b = frame * 12 + which * 4;
		// Facing left mirrors the box about posX: x 4 with width 10 becomes -14, covering -14 to
		// -4.
		final int left = (this.facing > 0) ? boxes[b] : -boxes[b] - boxes[b + 2];
		return new int[] { this.posX + left, this.posY + boxes[b + 1], boxes[b + 2], boxes[b + 3] };
	}

	static final boolean overlaps(final int[] a, final int[] b) {
		// Edges that only touch do not overlap: a box at 0 with width 10 misses one starting at
		// 10.
		return a != null && b != null && a[0] < b[0] + b[2] && b[0] < a[0] + a[2] && a[1] < b[1] + b[3] && b[1] < a[1] + a[3];
	}

	/**
	 * The armed attack against the opponent's body, once per attack event, then each projectile
	 * that has a hit left.
	 */
	public final void updateCollision() {
		final Fighter other = this.opponent;
		// A held opponent cannot be hit by this fighter's attack or projectiles.
		if (other == null || other.grabbed > 0) {
			return;
		}
		final int[] body = other.box(0);
		if (this.attack != null && overlaps(this.box(1), body)) {
			final short[] event = this.attack;
			// Disarmed before the hit, so one ATTACK event hits once however long the boxes
			// overlap.
			this.attack = null;
			other.takeHit(this, event, 2);
		}
		for (int i = 0; i < 4; i++) {
			if (this.projectileActive[i] != 0 && this.projectileDataB[i][0] > 0) {
				// The projectile's box is centred on its position.
				final int[] shot = { this.projectilePos[i * 2] - this.projectileWidth[i] / 2, this.projectilePos[i * 2 + 1] - this.projectileHeight[i] / 2,
						this.projectileWidth[i], this.projectileHeight[i] };
				if (overlaps(shot, body)) {
					this.projectileDataB[i][0]--;
					this.projectileDelay[i] = 0;
					// Projectile events keep their hit values from index 15, after the spawn
					// values.
					other.takeHit(this, this.projectileDataA[i], 15);
				}
			}
		}
	}

	/**
	 * Keeps the two fighters apart and inside x 0..176, and turns each on the ground to face the
	 * other.
	 */
	public final void resolvePush() {
		final Fighter other = this.opponent;
		if (other == null) {
			return;
		}
		final int distance = Math.abs(other.posX - this.posX);
		// Only fighters closer than 24 in x and 50 in y push, and neither while a grab holds.
		if (distance < 24 && Math.abs(other.posY - this.posY) < 50 && this.grabbed == 0 && other.grabbed == 0) {
			final int side = (other.posX > this.posX || (other.posX == this.posX && this.facing > 0)) ? 1 : -1;
			// Both move by half the overlap: 10 apart gives 7 each, leaving 24; 0 apart gives 12
			// each, choosing sides by this fighter's facing.
			final int push = (25 - distance) / 2;
			this.posX -= push * side;
			other.posX += push * side;
		}
		// x is kept within 0..176 after the push, so a fighter at a wall may still overlap.
		this.posX = Math.max(0, Math.min(176, this.posX));
		other.posX = Math.max(0, Math.min(176, other.posX));
		// Only a free fighter on the ground turns; at equal x it keeps its facing.
		if (this.posY >= GROUND && this.grabbed == 0 && other.posX != this.posX) {
			this.facing = (other.posX > this.posX) ? 1 : -1;
		}
		if (other.posY >= GROUND && other.grabbed == 0 && other.posX != this.posX) {
			other.facing = (this.posX > other.posX) ? 1 : -1;
		}
	}

	/**
	 * Places pos[index], pos[index + 1] at the anchor (0 the fighter, 1 its opponent) plus the
	 * offsets, x mirrored by facing.
	 */
	public final void followAnchor(final Fighter player, final int[] pos, final int anchor, final int offsetX, final int offsetY, final int index) {
		// Anchor 1 with no opponent falls back to the fighter; the x offset is always flipped by
		// the fighter's facing, not the anchor's.
		final Fighter base = (anchor == 1 && player.opponent != null) ? player.opponent : player;
		pos[index] = base.posX + offsetX * player.facing;
		pos[index + 1] = base.posY + offsetY;
	}
}
