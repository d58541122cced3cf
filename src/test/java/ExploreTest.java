import org.junit.Test;
public class ExploreTest {
	static int last = -1;
	static void log(String s) { System.out.println(s + " state " + GameCanvas.state + (GameCanvas.player1 != null && GameCanvas.player2 != null ? " p1 " + GameCanvas.player1.health + "/" + GameCanvas.player1.action + "@" + GameCanvas.player1.posX + " p2 " + GameCanvas.player2.health + "/" + GameCanvas.player2.action + "@" + GameCanvas.player2.posX + " ph " + GameCanvas.player1.phase + " rw " + GameCanvas.player1.roundsWon + ":" + GameCanvas.player2.roundsWon + " t " + GameCanvas.timeLeft: "")); }
	static void run(int frames) throws Exception { for (int i = 0; i < frames; i++) { Game.frames(1); if (GameCanvas.state != last) { last = GameCanvas.state; log("f" + i); } } }
	@Test public void explore() throws Exception {
		Game.choose(2);  // versus
		run(60);
		Game.press(Game.FIRE); run(30);
		Game.press(Game.RIGHT); run(10); Game.press(Game.FIRE); run(40);
		log("after picks sel " + GameCanvas.selectedChars[0] + "," + GameCanvas.selectedChars[1]);
		run(20); Game.press(Game.LEFT_SOFT); run(200);
		for (int k = 0; k < 30; k++) { run(50); log("t"); if (k % 3 == 0) GameCanvas.timeLeft -= 10; }
	}
}
