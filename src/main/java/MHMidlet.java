import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Entry point MIDlet for the game.
 * The MIDlet simply manages the lifecycle of the game canvas and
 * delegates all of the core functionality to GameCanvas.
 */
public final class MHMidlet extends MIDlet {
	/**
	 * The full screen game engine.
	 */
	static GameCanvas engine;
	static Display display;


	/**
	 * Start the application.  On the first launch a new GameCanvas
	 * instance is created and the game loop is started.  On subsequent
	 * calls the game is simply resumed from a paused state.
	 */
	public final void startApp() {
		display = Display.getDisplay(this);

		if (engine == null) {
			engine = new GameCanvas(this, display);
			display.setCurrent(engine);

			new Thread(engine).start();
		} else {
			display.setCurrent(engine);
		}
	}


	/**
	 * Pause the game when the MIDlet is interrupted.
	 */
	public final void pauseApp() {
		if (engine != null) {
			GameCanvas.pauseGame();
		}
	}


	/**
	 * Shut down the game cleanly when the MIDlet is being destroyed.
	 */
	public final void destroyApp(boolean cond) {
		if (engine != null) {
			GameCanvas.exitGame();
		}
	}
}
