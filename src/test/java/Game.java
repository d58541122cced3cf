import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts CMIDlet once in MicroEmulator with no display, stops its own frame loop and paints the
 * frames itself, so each test drives the game one frame at a time through keys.
 */
final class Game
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	static Image screen;
	// The screen the game started into, and whether the logo had played its last animation.
	static int startState;
	static boolean logoPlayed;
	static Method stateMachine;

	static synchronized void start() throws Exception {
		if (stateMachine != null) {
			return;
		}
		new Thread(() -> Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "CMIDlet" })).start();
		// The tests drive the game only once its stateStep reaches 3.
		while (GameCanvas.stateStep < 3) {
			Thread.sleep(20);
		}
		// With rendering paused, only frames() advances the game.
		CMIDlet.game.pauseRendering();
		Thread.sleep(300);
		screen = Image.createImage(176, 208);
		// runStateMachine is not public, so it is reached by reflection.
		stateMachine = GameCanvas.class.getDeclaredMethod("runStateMachine");
		stateMachine.setAccessible(true);
		until(() -> GameCanvas.state == 5, 400);
		startState = GameCanvas.state;
		logoPlayed = GameCanvas.logoSprite.currentAnimation == 1 && GameCanvas.logoSprite.finished;
	}

	static void frames(final int count) throws Exception {
		for (int i = 0; i < count; i++) {
			// A fresh Graphics for each frame, since the state machine draws through
			// GameCanvas.graphics.
			GameCanvas.graphics = screen.getGraphics();
			stateMachine.invoke(CMIDlet.game);
		}
	}

	/** Presses and releases a key (a key code or a digit 0..9), one frame each. */
	static void press(final int key) throws Exception {
		// A digit 0..9 becomes its character code. Negative values pass through as key codes.
		final int code = (key >= 0) ? '0' + key : key;
		CMIDlet.game.keyPressed(code);
		frames(1);
		CMIDlet.game.keyReleased(code);
		frames(1);
	}

	static boolean until(final java.util.function.BooleanSupplier condition, final int maxFrames) throws Exception {
		for (int i = 0; i < maxFrames && !condition.getAsBoolean(); i++) {
			frames(1);
		}
		// This returns whether the condition holds at the end, so it is false if maxFrames ran out
		// first.
		return condition.getAsBoolean();
	}

	/** Holds a key down for a number of frames, then lets it go. */
	static void hold(final int key, final int count) throws Exception {
		final int code = (key >= 0) ? '0' + key : key;
		CMIDlet.game.keyPressed(code);
		frames(count);
		CMIDlet.game.keyReleased(code);
		frames(1);
	}

	/**
	 * From character select (state 7): takes the highlighted slot, in versus and training the same
	 * slot again for the opponent, confirms the first colour and waits for the round to start.
	 */
	static void pickAndFight() throws Exception {
		until(() -> GameCanvas.state == 7 && GameCanvas.selectSprites[3].finished, 200);
		frames(10);
		press(FIRE);
		frames(10);
		// Versus and training also pick the opponent, with a second FIRE.
		if (GameCanvas.gameMode == 2 || GameCanvas.gameMode == 3) {
			press(FIRE);
		}
		until(() -> GameCanvas.state == 9, 100);
		frames(10);
		press(LEFT_SOFT);
		until(() -> GameCanvas.state == 14 && GameCanvas.player1.phase == 2, 600);
	}

	/** A live round in stage mode (1), versus (2) or training (3), with both fighters standing. */
	static void battle(final int item) throws Exception {
		choose(item);
		pickAndFight();
		until(() -> GameCanvas.player1.action == 0 && GameCanvas.player2.action == 0, 50);
	}

	/** Reloads the main menu, as the game does from its other screens. */
	static void menu() throws Exception {
		start();
		// State 3 with step 0 reloads the menu, which settles in state 5.
		GameCanvas.state = 3;
		GameCanvas.stateStep = 0;
		until(() -> GameCanvas.state == 5, 50);
	}

	/** Stores a time setting (0 = 60, 1 = 99, 2 = unlimited) as the settings screen does. */
	static void saveTimeSetting(final int setting) throws Exception {
		menu();
		GameCanvas.timeSetting = setting;
		// The setting is saved, so the next battle started through the menu uses it.
		GameCanvas.saveRecord();
	}

	/** Reloads the main menu and chooses an item (0..8) with the keys. */
	static void choose(final int item) throws Exception {
		menu();
		for (int i = 0; i < item; i++) {
			press(RIGHT);
		}
		press(FIRE);
	}
}
