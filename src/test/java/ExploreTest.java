import org.junit.Test;
public class ExploreTest {
	@Test public void explore() throws Exception {
		Game.choose(0);
		int[] keyFor = {6, 3, 5, 9, 7, 1, 8, 0, -99, -99};
		int lastPhase = -1, lastStep = -1;
		for (int i = 0; i < 3000 && GameCanvas.state != 7; i++) {
			int ph = GameCanvas.tutorialPhase;
			if (ph != lastPhase || GameCanvas.tutorialStep != lastStep) {
				System.out.println("frame " + i + " state " + GameCanvas.state + " phase " + ph + " step " + GameCanvas.tutorialStep + " act " + (GameCanvas.player1 == null ? -1 : GameCanvas.player1.action) + " timer ");
				lastPhase = ph; lastStep = GameCanvas.tutorialStep;
			}
			if (ph > 0) GameCanvas.keyReleaseBuffer |= 0x2000;
			if (GameCanvas.state != 14 || ph > 7) { Game.frames(1); continue; }
			int key = keyFor[ph];
			if (ph == 1 && GameCanvas.tutorialStep == 1) key = 5;
			if (ph == 5 && GameCanvas.tutorialStep > 0) key = 8;
			if (ph == 0) { GameCanvas.keyPressBuffer |= 0x2000; Game.frames(1); continue; }
			if (i % 4 == 0) Game.press(key); else Game.frames(1);
		}
		System.out.println("end state " + GameCanvas.state + " unlocked " + GameCanvas.storyUnlocked + " mode " + GameCanvas.gameMode + " score " + GameCanvas.totalScore);
	}
}
