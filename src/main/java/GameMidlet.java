/*
 * Entry point that keeps a static reference to itself for other classes. The first startApp shows
 * the loading canvas, loads everything synchronously and only then creates the game screen.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

	public static GameMidlet instance;
	public GameCanvas gameScreen;
	public LoadingCanvas loadingCanvas;

	public GameMidlet() {
		instance = this;
	}

	public void startApp() {
		boolean firstStart = false;
		// Later calls after a pause only show the existing game screen again.
		if (gameScreen == null) {
			loadingCanvas = new LoadingCanvas();
			Display.getDisplay(this).setCurrent(loadingCanvas);
			firstStart = loadingCanvas.runLoading();
		}
		
		showGameScreen(firstStart);
	}
	
	public final void showDisplayable(InputForm form) {
		if (form != null) {
			Display.getDisplay(this).setCurrent(form);
		}
	}

	public final void showGameScreen(boolean firstStart) {
		if (gameScreen == null) {
			gameScreen = new GameCanvas(firstStart);
		}
		Display.getDisplay(this).setCurrent(gameScreen);
	}
	
	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

	public static void quit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}
}
