/*
 * Runs the game as a MIDP application: the first startApp creates the canvas, makes it current and
 * starts it on its own thread, and every later start or pause reaches the canvas as a show or hide
 * notice.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet
{
	static CMIDlet instance;
	static GameCanvas game = null;
	static Display display = null;

	public CMIDlet() {
		instance = this;
	}

	public final void startApp() {
		if (CMIDlet.display == null) {
			CMIDlet.display = Display.getDisplay(this);
		}
		if (CMIDlet.game == null) {
			CMIDlet.game = new GameCanvas();
			CMIDlet.display.setCurrent(CMIDlet.game);
			new Thread(CMIDlet.game).start();
		}
		CMIDlet.game.showNotify();
	}

	public final void pauseApp() {
		CMIDlet.game.hideNotify();
	}

	public final void destroyApp(final boolean unconditional) {
		try {
			this.notifyDestroyed();
		} catch (Exception t) {}
	}
}
