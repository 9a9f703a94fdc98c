/*
 * Full-screen splash that draws a logo and a progress bar, and drives startup loading on the
 * calling thread, repainting synchronously at each step.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadingCanvas extends Canvas {

	private Image logo;
	private int progress;

	// ==========================================================================
	// Constructor
	// ==========================================================================

	public LoadingCanvas() {
		// A failure here is only printed; logo then stays null and paint skips it.
		try {
			init();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void init() throws Exception {
		setFullScreenMode(true);

		progress = 0;
		logo = Image.createImage("/res/logo.png");
	}

	// ==========================================================================
	// Override methods
	// ==========================================================================

	public final synchronized void paint(Graphics g) {
		final int w = getWidth();
		final int h = getHeight();

		g.setColor(0x000000);
		g.fillRect(0, 0, w, h);

		// Centring uses a fixed 128 by 160 layout, not the canvas size, and lifts the logo 10
		// pixels.
		if (logo != null)
			g.drawImage(logo, (128 - logo.getWidth()) / 2,
					(160 - logo.getHeight()) / 2 - 10,
					0);

		g.setColor(0xfec300);
		// The bar spans up to 118 pixels starting at x 5: at 50 percent it is 59 pixels wide.
		g.fillRect(5, 154, (progress * 118) / 100, 3);
	}

	private void render() {
		repaint();
		// serviceRepaints blocks until the paint is done, so each percentage shows before loading
		// continues.
		serviceRepaints();
	}

	// ==========================================================================
	// Custom methods
	// ==========================================================================

	public final void setProgress(int percent) {
		progress = percent;
		render();
	}

	public final boolean runLoading() {
		// Initialize progress
		setProgress(0);

		Assets.loadAll();
		// Load the language strings
		ChunkRecord.loadLanguages();
		boolean firstStart = ChunkRecord.initSettings();
		setProgress(100);

		// Release resources
		logo = null;
		System.gc();
		return firstStart;
	}
}
