import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The tutorial from the main menu, each lesson passed with the key its prompt names.
 */
public class TutorialTest
{
	// The key each lesson asks for; lesson 1 then asks for 5 in the air, lesson 5 for 8 after the jump.
	static final int[] LESSON_KEYS = { 6, 3, 5, 9, 7, 1, 8, 0 };

	static void startTutorial(final boolean unlocked) throws Exception {
		Game.menu();
		GameCanvas.storyUnlocked = unlocked;
		GameCanvas.totalScore = 0;
		// The unlock flag and a zero score are saved before the tutorial starts, so later checks
		// start from known values.
		GameCanvas.saveRecord();
		Game.press(Game.FIRE);
		Game.until(() -> GameCanvas.state == 14, 300);
	}

	@Test
	public void lessonsPassOnTheirKeysAndUnlockTheStory() throws Exception {
		startTutorial(false);
		for (int frame = 0; frame < 3000 && GameCanvas.state == 14; frame++) {
			final int lesson = GameCanvas.tutorialPhase;
			// Lesson 0 needs 6 held down: it is pressed every frame without a release until the
			// lesson moves on.
			if (lesson == 0) {
				CMIDlet.game.keyPressed('6');
				Game.frames(1);
				continue;
			}
			CMIDlet.game.keyReleased('6');
			// Keys are pressed only every fourth frame, and none after lesson 7.
			if (lesson > 7 || frame % 4 != 0) {
				Game.frames(1);
				continue;
			}
			if ((lesson == 1 || lesson == 3) && GameCanvas.scriptPaused) {
				// While a lesson waits, a key other than the one asked for does nothing.
				final int step = GameCanvas.tutorialStep;
				Game.press(7);
				assertEquals(lesson, GameCanvas.tutorialPhase);
				assertEquals(step, GameCanvas.tutorialStep);
			}
			int key = LESSON_KEYS[lesson];
			if (lesson == 1 && GameCanvas.tutorialStep == 1) {
				key = 5;
			} else if (lesson == 5 && GameCanvas.tutorialStep > 0) {
				key = 8;
			}
			Game.press(key);
		}
		Game.until(() -> GameCanvas.state == 7, 50);
		assertEquals(7, GameCanvas.state);
		assertEquals(0, GameCanvas.gameMode);
		assertTrue(GameCanvas.storyUnlocked);
		// Finishing the tutorial raises the score from 0 to 15000 and saves the unlock, which
		// survives Game.menu.
		assertEquals(15000, GameCanvas.totalScore);
		Game.menu();
		assertTrue(GameCanvas.storyUnlocked);
	}

	@Test
	public void rightSoftSkipsOnceUnlocked() throws Exception {
		startTutorial(false);
		// While the story is locked, RIGHT_SOFT leaves the tutorial running.
		Game.press(Game.RIGHT_SOFT);
		assertEquals(14, GameCanvas.state);
		startTutorial(true);
		Game.press(Game.RIGHT_SOFT);
		assertEquals(6, GameCanvas.state);
		assertEquals(0, GameCanvas.gameMode);
	}
}
