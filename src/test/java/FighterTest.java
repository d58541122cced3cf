/*
 * Plays the fighter rules through the real game loop: each test reloads the menu with Game, starts
 * a training round (item 3, where player 2 stands still) or a versus round (item 2, where player 2
 * is the computer), and sends keypad digits one frame at a time. Assertions read the fighters'
 * public fields, such as action ids, positions, health, energy and flags, between frames.
 * Game.until waits up to a frame count for a condition, so a check after it catches a condition
 * that never came true.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The fighter's rules, played with the keys in training (a dummy that stands still) and versus.
 */
public class FighterTest
{
	/**
	 * Player 1 is the one the keypad drives, since its controlType is not 2.
	 */
	static Fighter p1() {
		return GameCanvas.player1;
	}

	static Fighter p2() {
		return GameCanvas.player2;
	}

	/** Walks right until the dummy is within the distance. */
	static void walkUpTo(final int distance) throws Exception {
		// Holding 6 walks toward the dummy on the right; after the release the test waits for the
		// standing action 0 so the next press starts from it.
		CMIDlet.game.keyPressed('6');
		Game.until(() -> p2().posX - p1().posX <= distance, 100);
		CMIDlet.game.keyReleased('6');
		Game.until(() -> p1().action == 0, 5);
	}

	@Test
	public void walksJumpsAndLands() throws Exception {
		Game.battle(3);
		final int start = p1().posX;
		CMIDlet.game.keyPressed('6');
		Game.frames(5);
		assertEquals(10, p1().action);
		assertTrue(p1().posX > start);
		CMIDlet.game.keyReleased('6');
		Game.frames(2);
		assertEquals(0, p1().action);

		// Key 3 is up-forward and starts the forward jump, action 41.
		Game.press(3);
		assertEquals(41, p1().action);
		int top = 120;
		final int x = p1().posX;
		for (int i = 0; i < 30; i++) {
			top = Math.min(top, p1().posY);
			Game.frames(1);
		}
		// Ground is y 120, so a top of 90 or less means the jump rose at least 30 pixels.
		assertTrue(top <= 90);
		assertTrue(p1().posX > x);
		assertEquals(120, p1().posY);
		assertEquals(0, p1().action);

		final int landed = p1().posX;
		// The straight-up jump (key 2, action 40) must land at the x it left from.
		Game.press(2);
		assertEquals(40, p1().action);
		Game.until(() -> p1().action == 0, 30);
		assertEquals(landed, p1().posX);
	}

	@Test
	public void comboHitsCountAndGiveEnergy() throws Exception {
		Game.battle(3);
		walkUpTo(30);
		p1().energy = 0;
		p2().energy = 0;
		for (int hit = 0; hit < 3; hit++) {
			// Each press waits for the hit-stop to end and for frame 3 of the attack, where the
			// next hit of the chain can be triggered.
			Game.until(() -> !GameCanvas.scriptPaused && (p1().action == 0 || p1().actionFrame >= 3), 10);
			Game.press(5);
		}
		assertEquals(1020, p1().action);
		assertTrue(Game.until(() -> p2().action == Fighter.DOWN, 10));
		assertEquals(20, p2().actionType);
		assertTrue(p2().health < 100);
		assertEquals(3, p1().comboHits);
		assertTrue(p1().energy > 0 && p2().energy > 0);
	}

	@Test
	public void specialsCostEnergyAndFireProjectiles() throws Exception {
		Game.battle(3);
		p1().energy = 0;
		// With no energy, neither special's ENERGY condition holds, so the fighter stays in action
		// 0.
		Game.press(9);
		Game.press(7);
		assertEquals(0, p1().action);

		// Exactly the cost is enough: 250 - 250 leaves 0.
		p1().energy = 250;
		Game.press(9);
		assertEquals(4100, p1().action);
		assertEquals(0, p1().energy);
		Game.until(() -> p1().projectileActive[0] != 0, 10);
		Game.until(() -> p2().health < 100, 40);
		assertTrue(p2().health < 100);
		Game.until(() -> p1().projectileActive[0] == 0, 20);
		assertEquals(0, p1().projectileActive[0]);

		Game.until(() -> p1().action == 0, 30);
		// 260 - 250 leaves 10, so COST takes the same 250 here.
		p1().energy = 260;
		Game.press(7);
		assertEquals(4200, p1().action);
		assertEquals(10, p1().energy);
	}

	@Test
	public void hiddenSuperOnlyBelowHalfHealthOncePerRound() throws Exception {
		Game.battle(3);
		Game.press(8);
		assertEquals(0, p1().action);
		// 40 is below half of maxHealth 100, so SUPER_READY holds.
		p1().health = 40;
		p1().energy = 0;
		Game.press(8);
		assertEquals(4900, p1().action);
		assertEquals(1, p1().flags[40]);
		assertTrue(GameCanvas.flickerMode);
		Game.until(() -> p1().action == 0, 60);
		// flags[40] is now 1, so the same press no longer starts the super.
		Game.press(8);
		assertEquals(0, p1().action);
	}

	@Test
	public void doubleTapNearThrowsTheOpponent() throws Exception {
		Game.battle(3);
		walkUpTo(30);
		// Two presses of 6 with one release frame between them make a double tap while the
		// fighters are within throw range.
		Game.press(6);
		Game.press(6);
		assertEquals(500, p1().action);
		assertTrue(Game.until(() -> p2().grabbed > 0, 3));
		// The GRAB event's offset holds the victim 20 pixels in front of the thrower.
		assertEquals(p1().posX + 20, p2().posX);
		assertTrue(Game.until(() -> p2().grabbed == 0, 20));
		assertEquals(Fighter.DOWN, p2().action);
		assertTrue(p2().health < 100);
	}

	@Test
	public void airAttackAndAirComboHoldInTheAir() throws Exception {
		Game.battle(3);
		Game.press(3);
		Game.frames(2);
		Game.press(5);
		assertEquals(1200, p1().action);
		Game.until(() -> p1().action == 0, 30);
		assertEquals(120, p1().posY);

		Game.press(2);
		Game.frames(2);
		// After the straight jump, key 8 starts the air combo, which must not fall for the next 3
		// frames.
		Game.press(8);
		assertEquals(1250, p1().action);
		final int height = p1().posY;
		Game.frames(3);
		assertEquals(height, p1().posY);
		for (final int next : new int[] { 1251, 1252, 1255 }) {
			Game.until(() -> p1().actionFrame >= 6, 10);
			Game.press(8);
			assertEquals(next, p1().action);
		}
		Game.until(() -> p1().action == 0, 30);
		assertEquals(120, p1().posY);
	}

	@Test
	public void roundsEndByKnockOutAndTimeOver() throws Exception {
		// Setting 0 gives a 60-second round, so time over can end it.
		Game.saveTimeSetting(0);
		Game.battle(2);
		// Level 0 keeps the computer still, so it cannot change health during the check.
		p2().flags[9] = 0;
		p2().health = 0;
		Game.frames(1);
		assertEquals(3, p1().phase);
		assertEquals(3, p2().phase);
		assertEquals(1, p1().wonFlag);
		assertEquals(1, p2().lostFlag);
		assertEquals(1, p1().roundsWon);
		assertEquals(1, p2().roundCount);
		Game.frames(1);
		assertEquals(180, p1().action);
		assertEquals(Fighter.DOWN, p2().action);

		Game.until(() -> p1().phase == 1, 300);
		assertEquals(60, GameCanvas.timeLeft);
		Game.until(() -> p1().phase == 2, 300);
		p2().flags[9] = 0;
		// At time over, 30 against 60 gives the round to player 2.
		p1().health = 30;
		p2().health = 60;
		GameCanvas.timeLeft = 0;
		Game.frames(1);
		assertEquals(1, p1().timeoutFlag);
		assertEquals(1, p2().wonFlag);
		assertEquals(1, p2().roundsWon);
		assertEquals(2, p1().roundCount);
	}

	@Test
	public void equalHealthAtTimeOverIsADraw() throws Exception {
		// Setting 1 still counts down, so time over applies and equal health draws.
		Game.saveTimeSetting(1);
		Game.battle(2);
		p2().flags[9] = 0;
		p1().health = p2().health = 50;
		GameCanvas.timeLeft = 0;
		Game.frames(1);
		assertEquals(1, p1().tieFlag);
		assertEquals(1, p2().tieFlag);
		assertEquals(0, p1().roundsWon + p2().roundsWon);
	}

	@Test
	public void computerStandsAtLevelZeroAndFightsAbove() throws Exception {
		Game.battle(3);
		// In training the dummy's level, flags[9], is 0.
		assertEquals(0, p2().flags[9]);
		final int x = p2().posX;
		Game.frames(60);
		assertEquals(x, p2().posX);
		assertEquals(100, p1().health);

		// In versus the computer has a level of at least 25, so it walks in and attacks.
		Game.battle(2);
		assertTrue(p2().flags[9] >= 25);
		Game.frames(10);
		assertTrue(p2().posX < x);
		assertTrue(Game.until(() -> p1().health < 100, 300));
		assertNotEquals(0, p2().comboHits);
		assertFalse(p1().wonFlag == 1);
	}
}
