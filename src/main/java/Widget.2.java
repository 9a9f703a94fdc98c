import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Widget {

	/**
	 * Maps a hue in degrees to 0xRRGGBB at full saturation and value. For h = 90, hi = 1 and f =
	 * 382 - 255 = 127, giving r = 128, g = 255, b = 0. A hue that is still outside 0..359 after
	 * one wrap stays white.
	 */
	public static int hsvToRgb(int h) {
		int r = 255, g = 255, b = 255;

		if (h < 0) {
			h = 360 + h;
		}

		int hi = h / 60;
		// Fraction of the way through the 60-degree sector, scaled to 0..254.
		int f = (255 * h / 60) - 255 * hi;
		int q = 255 - f;
		int t = f;

		switch (hi) {
		case 0:
			r = 255;
			g = t;
			b = 0;
			break;

		case 1:
			r = q;
			g = 255;
			b = 0;
			break;

		case 2:
			r = 0;
			g = 255;
			b = t;
			break;

		case 3:
			r = 0;
			g = q;
			b = 255;
			break;

		case 4:
			r = t;
			g = 0;
			b = 255;
			break;

		case 5:
			r = 255;
			g = 0;
			b = q;
			break;
		}

		return r << 16 | g << 8 | b;

	}

}// end class Widget
