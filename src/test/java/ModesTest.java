/*
 * Plays whole matches through the Game helper, forcing outcomes by writing a fighter's health and
 * then waiting on GameCanvas state numbers: 14 while fighting, 16 when another round follows, 20
 * after a lost match, 19 for the pause menu, and 7 and 9 for the select screens. startStory
 * reaches a story fight through TutorialTest's skip, so the story tests depend on the tutorial's
 * flow.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Story, stage, versus and training played through, and the pause menu.
 */
public class ModesTest
{
	static Fighter p1() {
		return GameCanvas.player1;
	}

	static Fighter p2() {
		return GameCanvas.player2;
	}

	/** Knocks out the opponent (or the player) each round until the match ends. */
	static void winRounds(final boolean player) throws Exception {
		do {
			// The fight is live once state is 14 and player 1's phase reaches 2; zeroing the
			// loser's health then ends the round, and state 16 afterwards means another round
			// follows.
			Game.until(() -> GameCanvas.state == 14 && p1().phase == 2, 600);
			(player ? p2() : p1()).health = 0;
			Game.until(() -> GameCanvas.state != 14, 600);
		} while (GameCanvas.state == 16);
	}

	/** Story mode from the tutorial's skip, on the random slot, with the berserk colour. */
	static void startStory() throws Exception {
		TutorialTest.startTutorial(true);
		Game.press(Game.RIGHT_SOFT);
		// The select cursor starts on slot 1, so two RIGHT presses land on slot 3, as the
		// stateStep check confirms.
		Game.until(() -> GameCanvas.state == 7 && GameCanvas.selectSprites[3].finished, 200);
		Game.frames(10);
		Game.press(Game.RIGHT);
		Game.frames(10);
		Game.press(Game.RIGHT);
		Game.frames(10);
		assertEquals(3, GameCanvas.stateStep);
		Game.press(Game.FIRE);
		Game.until(() -> GameCanvas.state == 9, 100);
		Game.frames(10);
		Game.press(Game.DOWN);
		Game.press(Game.RIGHT);
		assertEquals(3, CMIDlet.game.subMenuIndex);
		Game.press(Game.LEFT_SOFT);
		Game.until(() -> GameCanvas.state == 14, 600);
	}

	@Test
	public void storyPlaysSixStagesToTheEnding() throws Exception {
		startStory();
		// charOrder lists the six opponents in stage order and ends with the player's own
		// character; player 1's stage counter matches each index.
		final int[] order = CMIDlet.game.charOrder.clone();
		assertEquals(GameCanvas.selectedChars[0], order[5]);
		for (int stage = 0; stage < 6; stage++) {
			assertEquals(order[stage], GameCanvas.selectedChars[1]);
			assertEquals(stage, p1().stage);
			winRounds(true);
			// After each win, either the next stage starts (state 14) or, after the sixth, state
			// 21 shows before the main menu.
			Game.until(() -> GameCanvas.state == 14 || GameCanvas.state == 21, 600);
		}
		assertEquals(21, GameCanvas.state);
		Game.until(() -> GameCanvas.state == 5, 600);
		assertEquals(5, GameCanvas.state);
	}

	@Test
	public void lostStoryMatchAsksToContinue() throws Exception {
		startStory();
		winRounds(false);
		Game.until(() -> GameCanvas.state == 20, 100);
		assertEquals(20, GameCanvas.state);
		// On the continue screen, FIRE after six frames goes back to character select (state 6);
		// pressing 8 before FIRE leads to the main menu instead.
		Game.frames(6);
		Game.press(Game.FIRE);
		Game.until(() -> GameCanvas.state != 20, 20);
		assertEquals(6, GameCanvas.state);
		Game.pickAndFight();
		winRounds(false);
		Game.until(() -> GameCanvas.state == 20, 100);
		Game.frames(6);
		Game.press(8);
		Game.press(Game.FIRE);
		Game.until(() -> GameCanvas.state == 5, 100);
		assertEquals(5, GameCanvas.state);
	}

	@Test
	public void stageModeKeepsHealthAndCountsStagesAfterALoss() throws Exception {
		Game.battle(1);
		int previous = GameCanvas.selectedChars[1];
		for (int stage = 1; stage <= 6; stage++) {
			// Each stage sets player 1's health to 80 minus the stage number; that health is still
			// there when the next fight goes live, against a new opponent.
			p1().health = 80 - stage;
			p2().health = 0;
			Game.until(() -> GameCanvas.state != 14, 400);
			Game.until(() -> GameCanvas.state == 14 && p1().phase == 2, 800);
			assertEquals(80 - stage, p1().health);
			assertNotEquals(previous, GameCanvas.selectedChars[1]);
			previous = GameCanvas.selectedChars[1];
		}
		assertEquals(6, p1().stage);
		p1().health = 0;
		Game.until(() -> GameCanvas.state == 20, 400);
		// Losing after six cleared stages shows state 20 with stageIndex at 6, and key 5 there
		// returns to the main menu.
		assertEquals(6, CMIDlet.game.stageIndex);
		Game.press(5);
		Game.until(() -> GameCanvas.state == 5, 100);
		assertEquals(5, GameCanvas.state);
	}

	@Test
	public void selectScreensWrapChangeAndGoBack() throws Exception {
		Game.choose(2);
		Game.until(() -> GameCanvas.state == 7 && GameCanvas.selectSprites[3].finished, 200);
		// From slot 1, LEFT reaches 0 and digit 4 wraps to 6, so there are seven slots; RIGHT then
		// wraps 6 back to 0.
		Game.press(Game.LEFT);
		Game.press(4);
		assertEquals(6, GameCanvas.stateStep);
		Game.press(Game.RIGHT);
		assertEquals(0, GameCanvas.stateStep);
		Game.frames(10);
		// FIRE picks the first character and sets pickingSecondChar; RIGHT_SOFT undoes that pick
		// rather than leaving the screen.
		Game.press(Game.FIRE);
		assertTrue(CMIDlet.game.pickingSecondChar);
		Game.frames(10);
		Game.press(Game.RIGHT_SOFT);
		assertTrue(!CMIDlet.game.pickingSecondChar);
		Game.frames(10);
		Game.press(Game.FIRE);
		Game.frames(10);
		Game.press(Game.FIRE);
		Game.until(() -> GameCanvas.state == 9, 100);
		Game.frames(10);
		// On screen 9, DOWN sets colorOption and subMenuIndex to 2, and LEFT takes subMenuIndex to
		// 3.
		Game.press(Game.DOWN);
		assertEquals(2, CMIDlet.game.colorOption);
		assertEquals(2, CMIDlet.game.subMenuIndex);
		Game.press(Game.LEFT);
		assertEquals(3, CMIDlet.game.subMenuIndex);
		Game.press(Game.RIGHT_SOFT);
		Game.until(() -> GameCanvas.state == 7, 20);
		assertEquals(7, GameCanvas.state);
		Game.frames(10);
		Game.press(Game.RIGHT_SOFT);
		Game.until(() -> GameCanvas.state == 5, 20);
		assertEquals(5, GameCanvas.state);
	}

	@Test
	public void versusIsOneBestOfThreeMatch() throws Exception {
		Game.choose(2);
		Game.until(() -> GameCanvas.state == 7 && GameCanvas.selectSprites[3].finished, 200);
		Game.frames(10);
		Game.press(Game.FIRE);
		Game.frames(10);
		Game.press(Game.RIGHT);
		Game.frames(10);
		Game.press(Game.FIRE);
		assertEquals(1, GameCanvas.selectedChars[0]);
		assertEquals(0, GameCanvas.selectedChars[1]);
		Game.until(() -> GameCanvas.state == 9, 100);
		Game.frames(10);
		Game.press(Game.LEFT_SOFT);
		Game.until(() -> GameCanvas.state == 14, 600);
		winRounds(true);
		// Two round wins end the match, and it returns straight to the main menu.
		assertEquals(2, p1().roundsWon);
		Game.until(() -> GameCanvas.state == 5, 100);
		assertEquals(5, GameCanvas.state);
	}

	@Test
	public void trainingRefillsAndItsPauseMenuRestartsAndReselects() throws Exception {
		Game.battle(3);
		final int time = GameCanvas.timeLeft;
		p2().health = 30;
		p1().energy = 100;
		// Training refills the opponent's health to 100 and player 1's energy to 1000, while the
		// timer stays put.
		assertTrue(Game.until(() -> p2().health == 100, 60));
		assertTrue(Game.until(() -> p1().energy == 1000, 80));
		assertEquals(time, GameCanvas.timeLeft);

		Game.press(Game.LEFT_SOFT);
		assertEquals(19, GameCanvas.state);
		Game.until(() -> GameCanvas.uiSprites[4].finished, 20);
		// Two DOWN presses and FIRE restart the fight at phase 1; three UP presses and FIRE go
		// through state 6 back to character select.
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.until(() -> GameCanvas.state == 14, 5);
		assertEquals(1, p1().phase);

		Game.until(() -> p1().phase == 2, 300);
		Game.frames(20);
		Game.press(Game.LEFT_SOFT);
		Game.until(() -> GameCanvas.uiSprites[4].finished, 20);
		Game.press(Game.UP);
		Game.press(Game.UP);
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		assertEquals(6, GameCanvas.state);
		Game.until(() -> GameCanvas.state == 7, 20);
		assertEquals(7, GameCanvas.state);
	}

	@Test
	public void pauseMenuContinuesSetsVibrationHelpsAndLeaves() throws Exception {
		GameCanvas.vibrateOn = false;
		GameCanvas.saveRecord();
		Game.battle(2);
		p2().flags[9] = 0;
		Game.frames(20);
		Game.press(Game.LEFT_SOFT);
		assertEquals(19, GameCanvas.state);
		Game.until(() -> GameCanvas.uiSprites[3].finished, 20);
		Game.press(Game.FIRE);
		assertEquals(14, GameCanvas.state);

		Game.press(Game.LEFT_SOFT);
		Game.until(() -> GameCanvas.uiSprites[3].finished, 20);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.frames(1);
		assertEquals(18, GameCanvas.state);
		final int difficulty = GameCanvas.difficulty;
		// UP then RIGHT on the settings opened from pause turns vibration on but leaves difficulty
		// unchanged.
		Game.press(Game.UP);
		Game.press(Game.RIGHT);
		assertEquals(difficulty, GameCanvas.difficulty);
		assertTrue(GameCanvas.vibrateOn);
		Game.press(Game.RIGHT_SOFT);
		assertEquals(19, GameCanvas.state);
		assertEquals(1, p1().flags[7]);

		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertEquals(15, GameCanvas.state);
		// Help opened from pause starts on page 0, not on page 1 as it does from the main menu.
		assertEquals(0, MenuTest.pageIndex());
		Game.press(Game.LEFT_SOFT);
		assertEquals(1, MenuTest.pageIndex());
		Game.press(Game.RIGHT_SOFT);
		assertEquals(19, GameCanvas.state);

		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		// FIRE dismisses the first leave prompt and pause stays up; UP before FIRE on the second
		// prompt returns to the main menu.
		Game.frames(6);
		Game.press(Game.FIRE);
		Game.until(() -> !CMIDlet.game.confirmShown, 20);
		assertEquals(19, GameCanvas.state);
		Game.press(Game.FIRE);
		Game.frames(6);
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		Game.until(() -> GameCanvas.state == 5, 50);
		assertEquals(5, GameCanvas.state);
	}

	@Test
	public void hidingTheGameInBattlePausesIt() throws Exception {
		Game.battle(2);
		CMIDlet.game.hideNotify();
		CMIDlet.game.pauseRendering();
		CMIDlet.game.showNotify();
		CMIDlet.game.pauseRendering();
		assertEquals(19, GameCanvas.state);
	}

	@Test
	public void timerRunsFromSixtyOrNinetyNineOrNotAtAll() throws Exception {
		final int[] starts = { 60, 99, 99 };
		for (int setting = 0; setting < 3; setting++) {
			Game.saveTimeSetting(setting);
			Game.battle(2);
			assertEquals(starts[setting], GameCanvas.timeLeft);
			p2().flags[9] = 0;
			// Frames run for about 1.3 s of real time; settings 0 and 1 lose exactly one second,
			// 60 to 59 and 99 to 98, while setting 2 stays at 99.
			final long end = System.currentTimeMillis() + 1300;
			while (System.currentTimeMillis() < end) {
				Game.frames(1);
				Thread.sleep(20);
			}
			assertEquals(setting == 2 ? 99 : starts[setting] - 1, GameCanvas.timeLeft);
		}
	}
}
