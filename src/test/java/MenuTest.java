/*
 * Drives the game with the Game helper's key presses, pointer events and frame steps, then checks
 * GameCanvas statics: the screen in state, the highlighted item in stateStep, the settings and
 * their saved record, and help pages. The statics carry over between tests, so each test first
 * reaches a known screen through Game.start, Game.menu or Game.choose.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Start, main menu and the screens outside battle, played with the keys.
 */
public class MenuTest
{
	@Test
	public void startsThroughTheLogoIntoTheMainMenu() throws Exception {
		Game.start();
		assertEquals(5, Game.startState);
		assertTrue(Game.logoPlayed);
	}

	@Test
	public void menuWrapsAndOpensEachScreen() throws Exception {
		Game.choose(0);
		assertEquals(12, GameCanvas.state);
		assertEquals(9, GameCanvas.gameMode);
		Game.menu();
		// LEFT wraps from the first item to the last, 8, so the menu has nine items; digit 6 steps
		// right and wraps to 0, and digit 4 steps left, 0 to 8 to 7.
		Game.press(Game.LEFT);
		assertEquals(8, GameCanvas.stateStep);
		Game.press(6);
		assertEquals(0, GameCanvas.stateStep);
		Game.press(4);
		Game.press(4);
		assertEquals(7, GameCanvas.stateStep);

		// Rows are menu item, the state it opens and the gameMode it sets; -1 skips the mode
		// check, as for items 5 and 8.
		final int[][] expected = { { 1, 6, 1 }, { 2, 6, 2 }, { 3, 6, 3 }, { 4, 26, 4 }, { 5, 18, -1 }, { 6, 15, 6 },
				{ 7, 15, 7 }, { 8, 23, -1 } };
		for (int i = 0; i < expected.length; i++) {
			Game.choose(expected[i][0]);
			Game.frames(1);
			assertEquals(expected[i][1], GameCanvas.state);
			if (expected[i][2] >= 0) {
				assertEquals(expected[i][2], GameCanvas.gameMode);
			}
		}
	}

	@Test
	public void settingsChangeAndComeBackFromTheRecord() throws Exception {
		Game.choose(5);
		GameCanvas.difficulty = 1;
		GameCanvas.timeSetting = 0;
		GameCanvas.vibrateOn = false;
		// Three difficulties: RIGHT takes 1 to 2, digit 6 wraps 2 to 0, and digit 4 wraps 0 back
		// to 2.
		Game.press(Game.RIGHT);
		assertEquals(2, GameCanvas.difficulty);
		Game.press(6);
		assertEquals(0, GameCanvas.difficulty);
		Game.press(4);
		assertEquals(2, GameCanvas.difficulty);
		Game.press(Game.DOWN);
		Game.press(5);
		Game.press(5);
		assertEquals(2, GameCanvas.timeSetting);
		Game.press(8);
		Game.press(Game.FIRE);
		assertTrue(GameCanvas.vibrateOn);
		Game.press(Game.LEFT_SOFT);
		assertEquals(5, GameCanvas.state);

		// Record 1 of FTG6 keeps difficulty, timeSetting and vibration (1 for on) in its first
		// three bytes.
		final RecordStore store = RecordStore.openRecordStore("FTG6", false);
		final byte[] record = store.getRecord(1);
		store.closeRecordStore();
		assertEquals(2, record[0]);
		assertEquals(2, record[1]);
		assertEquals(1, record[2]);

		// The cleared statics come back after Game.menu, so that path reloads them from the
		// record.
		GameCanvas.difficulty = 0;
		GameCanvas.timeSetting = 0;
		GameCanvas.vibrateOn = false;
		Game.menu();
		assertEquals(2, GameCanvas.difficulty);
		assertEquals(2, GameCanvas.timeSetting);
		assertTrue(GameCanvas.vibrateOn);
	}

	@Test
	public void helpAndAboutTurnPagesAndReturn() throws Exception {
		// Help opens on page 1 and wraps from its last page back to 1, never to 0; About
		// alternates between pages 0 and 1.
		Game.choose(6);
		assertEquals(1, pageIndex());
		for (int page = 2; page < GameCanvas.helpPages.length; page++) {
			Game.press(Game.LEFT_SOFT);
			assertEquals(page, pageIndex());
		}
		Game.press(Game.LEFT_SOFT);
		assertEquals(1, pageIndex());
		Game.press(Game.RIGHT_SOFT);
		Game.frames(1);
		assertEquals(5, GameCanvas.state);

		Game.choose(7);
		assertEquals(0, pageIndex());
		Game.press(Game.LEFT_SOFT);
		assertEquals(1, pageIndex());
		Game.press(Game.LEFT_SOFT);
		assertEquals(0, pageIndex());
		Game.press(Game.RIGHT_SOFT);
		Game.frames(1);
		assertEquals(5, GameCanvas.state);
	}

	static int pageIndex() throws Exception {
		final java.lang.reflect.Field field = GameCanvas.class.getDeclaredField("pageIndex");
		field.setAccessible(true);
		return field.getInt(CMIDlet.game);
	}

	@Test
	public void channelAndExitDialogsReturnOrClose() throws Exception {
		Game.choose(4);
		assertEquals(26, GameCanvas.state);
		Game.press(Game.RIGHT_SOFT);
		assertEquals(5, GameCanvas.state);

		// FIRE on the exit screen leads to state 4; UP and then FIRE leads to state 27 instead.
		Game.choose(8);
		assertEquals(23, GameCanvas.state);
		Game.frames(6);
		Game.press(Game.FIRE);
		Game.until(() -> GameCanvas.state != 23, 20);
		assertEquals(4, GameCanvas.state);

		Game.choose(8);
		Game.frames(5);
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		Game.until(() -> GameCanvas.state != 23, 20);
		assertEquals(27, GameCanvas.state);
		Game.frames(2);
	}

	@Test
	public void interruptionAsksToResumeTheScreenItLeft() throws Exception {
		Game.choose(6);
		// Hiding and showing the canvas on the help screen brings up state 24, whose LEFT_SOFT
		// resumes help (state 15).
		CMIDlet.game.hideNotify();
		CMIDlet.game.pauseRendering();
		CMIDlet.game.showNotify();
		CMIDlet.game.pauseRendering();
		assertEquals(24, GameCanvas.state);
		Game.frames(5);
		Game.press(Game.LEFT_SOFT);
		Game.until(() -> GameCanvas.state != 24, 20);
		assertEquals(15, GameCanvas.state);
	}

	@Test
	public void touchZonesPressTheDigitKeys() throws Exception {
		Game.menu();
		// A tap at x 170 moves the highlight to item 1; holding at x 100 sets keyState to 0x1000
		// and leaves the main menu.
		CMIDlet.game.pointerPressed(170, 150);
		Game.frames(1);
		CMIDlet.game.pointerReleased(170, 150);
		Game.frames(1);
		assertEquals(1, GameCanvas.stateStep);
		CMIDlet.game.pointerPressed(100, 150);
		Game.frames(1);
		assertEquals(0x1000, GameCanvas.keyState);
		assertFalse(GameCanvas.state == 5);
	}
}
