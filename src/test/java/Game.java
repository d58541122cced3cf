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
	static Method stateMachine;

	static synchronized void start() throws Exception {
		if (stateMachine != null) {
			return;
		}
		new Thread(() -> Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "CMIDlet" })).start();
		while (GameCanvas.stateStep < 3) {
			Thread.sleep(20);
		}
		CMIDlet.game.pauseRendering();
		Thread.sleep(300);
		screen = Image.createImage(176, 208);
		stateMachine = GameCanvas.class.getDeclaredMethod("runStateMachine");
		stateMachine.setAccessible(true);
		until(() -> GameCanvas.state == 5, 400);
	}

	static void frames(final int count) throws Exception {
		for (int i = 0; i < count; i++) {
			GameCanvas.graphics = screen.getGraphics();
			stateMachine.invoke(CMIDlet.game);
		}
	}

	/** Presses and releases a key (a key code or a digit 0..9), one frame each. */
	static void press(final int key) throws Exception {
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
		return condition.getAsBoolean();
	}

	/** Reloads the main menu and chooses an item (0..8) with the keys. */
	static void choose(final int item) throws Exception {
		start();
		GameCanvas.state = 3;
		GameCanvas.stateStep = 0;
		until(() -> GameCanvas.state == 5, 50);
		for (int i = 0; i < item; i++) {
			press(RIGHT);
		}
		press(FIRE);
	}
}
