/*
 * Keeps the static state of a scrolling isometric tile view drawn into two 320x340 off-screen
 * images, plus small integer, random, text, byte and checksum helpers. init must run first to
 * create the images; after that refreshView, markRegion and redrawAround all lead to
 * drawTileGrid, which paints a region into the image chosen by bufferindex, and drawBuffer blits
 * that image to the screen. moveView, reached directly or through panStep and panHalf, scrolls by
 * copying one image into the other at an offset. It keeps the sub-tile offset in px and py and
 * moves centerX and centerY when a whole tile is crossed. transform and untransform convert
 * between map tiles and screen pixels using the same center, offset and viewTiles.
 */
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

	public static final byte DIR_UP = 0;
	public static final byte DIR_RIGHT = 1;
	public static final byte DIR_DOWN = 2;
	public static final byte DIR_LEFT = 3;

	/**
	 * Tiles are 2:1 diamonds, so one map step moves half a tile width across and half a tile
	 * height down the screen.
	 */
	private static final int TILE_WIDTH = 40;
	private static final int TILE_HEIGHT = 20;

	public static Random rand;

	/**
	 * Set to 25 by init; half of it (12) is the tile distance from the view origin to centerX and
	 * centerY in transform, untransform, redrawAround and drawTileGrid.
	 */
	public static int viewTiles;

	/**
	 * Map tile at the view center; moveView keeps it off the map edges for the scroll directions
	 * it checks.
	 */
	public static int centerX;
	public static int centerY;

	/**
	 * Pixel scroll within the current tile, added to every projected position; moveView keeps it
	 * inside the range -40..40 horizontally and -20..20 vertically.
	 */
	public static int px;
	public static int py;

	/**
	 * Pan distance in pixels, set only by setStepSize.
	 */
	public static int panPixels;

	/**
	 * Two off-screen images, each paired with the Graphics in graphicsBuffers at the same index; the arrays
	 * must already hold at least two slots when init runs.
	 */
	public static Image[] image;

	public static Graphics[] graphicsBuffers;

	/**
	 * Index 0 or 1 of the image drawBuffer shows and drawTileGrid paints into; moveView flips it
	 * after each shifted copy.
	 */
	public static byte bufferindex;

	// scratch coordinates used by isOnScreen
	public static int[] tmpCoords;

	public static boolean flippedWalk;

	public static boolean aiActive;

	public static int currentIndex;
	public static int aiState;
	public static int aiProgress;

	/**
	 * Filled by loadBuffers and set to null by clearBuffers.
	 */
	public static byte[] moveTable;
	public static byte[] coordTable;
	public static byte[] pathNodes;
	public static byte[] offsetTable;

	public static int[] slotCoords;

	public static int mapWidth;
	public static int mapHeight;

	public static int selectedUnit;

	public static int scrollStep;

	/**
	 * Integer square root that fixes one result bit per step, moving from 2^24 down, then rounds
	 * to nearest. For m = 13 the loop ends with x1 = 3 and m = 4; since 4 > 3 the result is 4,
	 * while m = 12 leaves 3 > 3 false and returns 3.
	 */
	public static int sqrt(int m) throws NumberFormatException
	{
		int x1 = 0, g1 = 0x01 << 24;

		// Only 0..2^24 is accepted, so distance throws once the squared distance exceeds 16777216.
		if (m < 0 || m > g1) {
			throw new NumberFormatException("Illegal sqrt argument. Value: " + m);
		} // of if

		do {
			if (m >= (x1 + g1)) {
				x1 += g1;
				m -= x1;
				x1 += g1;
			} // of if
			x1 >>= 1;
			g1 >>= 2;
		} while (g1 != 0);

		if (m > x1) {
			++x1;
		}
		return x1;
	}

	/**
	 * Euclidean distance rounded to nearest, as sqrt does; for example (0,0) to (3,4) gives
	 * sqrt(25) = 5.
	 */
	public static int distance(int x1, int y1, int x2, int y2) {
		return sqrt(abs((x2 - x1) * (x2 - x1)) + abs((y2 - y1) * (y2 - y1)));
	}


	public static int randomScaled(int maxval) {
		// creating pseudorandom number by rand.nextInt & Integer.MAX_VALUE
		// and scaling it into the range [0, maxval) by multiplying and
		// shifting right by 31 bits
		long seedlong = rand.nextInt() & Integer.MAX_VALUE;
		long maxvallong = maxval;
		// The masked value is below 2^31, so the product shifted right by 31 lies in [0, maxval)
		// when maxval is positive; a value of 2^30 with maxval 100 gives 50.
		return (int) (maxvallong * seedlong >>> 31);
	}


	/**
	 * Computes (15*accuracy*aim)/distance/100, clamped to at most 99; negative results give 1, while a result
	 * of exactly 0 is returned as 0. With accuracy = 100, aim = 10 and distance = 3 this is 15000/3/100 = 50.
	 */
	public static int computeChance(int distance, int accuracy, int aim) {
		if (distance == 0) {
			return 1;
		}

		int chance = (15 * accuracy * aim) / distance / 100;

		if (chance >= 100) {
			return 99;
		}
		if (chance < 0) {
			return 1;
		}

		return chance;
	}

	/**
	 * Returns {x, y, deviation}. A roll below hitChance keeps (X, Y) with deviation 0. Otherwise the
	 * point moves 1 to 3 tiles, with a random sign, across the axis of travel from (prevX, prevY).
	 */
	public static int[] chooseOffsets(int hitChance, int X, int Y, int prevX, int prevY) {
		int[] result = new int[3];

		int dice = Widget.randomScaled(100);
		if (dice < hitChance) {
			result[0] = X;
			result[1] = Y;
			result[2] = 0;
		} else {

			int sideStep = Widget.randomScaled(3) + 1;
			int sideSignRoll = Widget.randomScaled(2);
			if (sideSignRoll != 0) {
				sideStep = -sideStep;
			}


			int deviation = Widget.randomScaled(3);
			int deviationSignRoll = Widget.randomScaled(2);
			if (deviationSignRoll == 0) {
				// deviation is 0, 1 or 2 here, so after the division by 4 below the result is 0, 4
				// or 9 with a random sign; for example 2 gives 36 and then 9.
				deviation = (deviation * 36 / 2);
			} else {
				deviation = -(deviation * 36 / 2);
			}

			deviation /= 4;


			// Travel along x shifts x and travel along y shifts y. Any other direction value
			// leaves both coordinates at the 0 the array was created with.
			switch (direction(prevX, prevY, X, Y)) {
			case Widget.DIR_LEFT:
			case Widget.DIR_RIGHT:
				result[0] = X + sideStep;
				result[1] = Y;
				break;
			case Widget.DIR_UP:
			case Widget.DIR_DOWN:
				result[0] = X;
				result[1] = Y + sideStep;
				break;
			}
			result[2] = deviation;
		}

		return result;
	}

	/**
	 * Formats as D.MM H:mm in the default time zone: month and minutes are zero-padded to two
	 * digits, while day and hour are not.
	 */
	public static String formatDate(long millis) {
		String monthStr = null;

		Calendar cal = Calendar.getInstance();

		cal.setTime(new Date(millis));

		// Calendar months start at JANUARY, so subtracting it and adding 1 turns them into 1..12.
		int month = cal.get(Calendar.MONTH) - Calendar.JANUARY + 1;

		if (month < 10) {
			monthStr = "0" + month;
		} else {
			monthStr = "" + month;
		}
		String minutesStr = null;
		int minutes = cal.get(Calendar.MINUTE);

		if (minutes < 10) {
			minutesStr = "0" + minutes;
		} else {
			minutesStr = "" + minutes;
		}

		return cal.get(Calendar.DAY_OF_MONTH) + "." + monthStr + " "
		+ cal.get(Calendar.HOUR_OF_DAY) + ":" + minutesStr;

	}

	/**
	 * Little-endian pair: b1 is the low byte, so 0x34 and 0x12 give 0x1234. putShort writes the
	 * same order back into b[0] and b[1].
	 */
	public static short makeShort(byte b1, byte b2) {
		int result = (b1 & 0x000000ff) | ((b2 & 0x000000ff) << 8);
		return (short) result;
	}

	public static void putShort(byte[] b, short s) {
		b[0] = (byte) (s & 0x000000ff);
		b[1] = (byte) ((s >> 8) & 0x000000ff);
	}

	/**
	 * Replaces the whole contents of sb with the decimal text of n. Digits are filled from right
	 * to left. For -305 the length becomes 3 digits plus 1 for the sign, then 5, 0 and 3 are
	 * written at indexes 3, 2 and 1, and '-' at index 0.
	 */
	public static void formatInt(int n, StringBuffer sb) {
		int len = 1;
		int n_local = n;
		// Counts digits by dividing by 10 until nothing is left.
		for (int rest = n_local / 10; rest != 0; rest /= 10) {
			++len;
		}

		boolean neg = false;
		if (n_local < 0) {
			neg = true;
			len++;
		}

		sb.setLength(len);
		int start = len - 1;
		// digits are produced from a non-positive value so that Integer.MIN_VALUE works
		n_local = neg ? n_local : -n_local;
		boolean do_first = true;
		do {
			int digit;
			if (do_first) {
				do_first = false;
			}
			else {
				n_local /= 10;
			}
			if (n_local <= -10) {
				digit = -(n_local % 10);
			} else {
				digit = -n_local;
			}
			sb.setCharAt(start--, (char) ('0' + digit));
		} while ( n_local <= -10 );
		if (neg) {
			sb.setCharAt(start, '-');
		}
	}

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

	/**
	 * writeUTF puts a two-byte length before the modified UTF-8 text, and fromUtfBytes reads
	 * exactly that form back. Text longer than 65535 encoded bytes makes writeUTF throw.
	 */
	public static byte[] toUtfBytes(String s) throws IOException {
		ByteArrayOutputStream bou = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bou);
		out.writeUTF(s);
		return bou.toByteArray();
	}

	public static String fromUtfBytes(byte[] bytes) throws IOException {
		ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		DataInputStream in = new DataInputStream(bais);
		return in.readUTF();
	}

	public static int computeScore(int kills, int moves, int turns){
		// A weighted sum of 450, from kills = moves = turns = 10, gives 2222. A sum of 0 throws
		// ArithmeticException.
		return (1000000 / (15*kills + 20*moves + 10*turns));
	}

	/**
	 * Shift-right CRC with polynomial 0xA001 and start value 0xFFFF, with no final XOR. Each byte
	 * is XORed in and then eight bit steps follow.
	 */
	public static int crc(byte[] data) {
		int crc = 0xFFFF;

		for (int i = 0; i < data.length; i++) {
			crc ^= data[i];
			for (int j = 0; j < 8; j++) {
				crc = ((crc & 1) == 1) ? (crc >>> 1) ^ 0xA001 : (crc >>> 1);
			}
		}

		return crc;
	}

	public static void init() 
	{
		centerX = 0;
		centerY = 0;
		px = 0;
		py = 0;
		// Both images match the 320x340 area that refreshView paints: 8 tiles of 40 by 17 tiles of
		// 20.
		image[0] = Image.createImage(320, 340);
		image[1] = Image.createImage(320, 340);
		graphicsBuffers[0] = image[0].getGraphics();
		graphicsBuffers[1] = image[1].getGraphics();
		bufferindex = 0;
		viewTiles = 25;

	}

	public static void freeResources() 
	{
		for (int i = 0; i < 2; i++) {
			image[i] = null;
			graphicsBuffers[i] = null;
		}

	}

	/**
	 * Paints both images through refreshView, which draws into whichever one bufferindex selects,
	 * then leaves image 0 in front.
	 */
	public static void redrawBuffers() {

		bufferindex = 0;
		refreshView();
		bufferindex++;
		refreshView();
		bufferindex = 0;
	}

	/**
	 * Projects map tile coordinates to screen pixels in place, lifting the point by height. With
	 * the view centered on (0,0), zero scroll and viewTiles 25, tile (0,0) maps to (160,170).
	 */
	public static void transform(int[] worldMapCoords, int height) {

		int mapx = worldMapCoords[0] - centerX;
		int mapy = worldMapCoords[1] - centerY;

		mapx += viewTiles / 2;
		mapy += viewTiles / 2;

		worldMapCoords[0] = ((mapx - mapy) * TILE_WIDTH) / 2
		+ 160 + px;
		worldMapCoords[1] = ((mapx + mapy) * TILE_HEIGHT) / 2 - 80 + 10
		- height + py;

	}

	/**
	 * Inverse of transform, done in hundredths so the division keeps precision. With the settings
	 * above, (160,170) at height 0 gives back (0,0). When viewTiles is odd, 50 is added to each
	 * value before the final division by 100.
	 */
	public static void untransform(int[] coords, int height) {

		boolean oddSize = (viewTiles & 1) > 0;

		int scaledX = (coords[0] - px) * 100 / 2;
		int scaledY = (coords[1] - py) * 100;

		int tileX = (scaledY + height * 100 + scaledX) / (2 * 10);
		tileX += (centerX * 100);
		tileX -= (viewTiles * 100) / 2;
		tileX = tileX + (oddSize ? 50 : 0);
		tileX /= 100;

		int tileY = (scaledY + height * 100 - scaledX)
		/ (2 * 10);
		tileY += (centerY * 100);
		tileY -= (viewTiles * 100) / 2 - 800;
		tileY = tileY + (oddSize ? 50 : 0);
		tileY /= 100;

		coords[0] = tileX;
		coords[1] = tileY;

	}

	/**
	 * Reports whether a tile projects inside the band x 40..280 and y 20..324. It writes into the
	 * shared tmpCoords, which must hold at least two entries.
	 */
	public static boolean isOnScreen(int x, int y) {
		tmpCoords[0] = x;
		tmpCoords[1] = y;
		transform(tmpCoords, 0);

		if (tmpCoords[0] < 40 | tmpCoords[0] > 280
		| tmpCoords[1] < 20 | tmpCoords[1] > 324) {
			return false;
		}

		return true;
	}

	public synchronized static void drawBuffer(Graphics g) 
	{


		// Anchor 20 is TOP|LEFT; the image is drawn one tile up and to the left of the screen
		// origin.
		g.drawImage(image[bufferindex], -TILE_WIDTH, -TILE_HEIGHT, 20);
	}

	/**
	 * Jumping to a new center drops any pixel scroll and repaints the whole view; setting the same
	 * center does nothing.
	 */
	public static void setViewCenter(int newCenterX, int newCenterY) {
		if ((centerX != newCenterX) | (centerY != newCenterY)) {
			centerX = newCenterX;
			centerY = newCenterY;
			px = 0;
			py = 0;
			refreshView();
		}
	}

	/**
	 * Scale 0, 1 and 2 give 20, 12 and 8 pixels; any other value leaves both fields as they were.
	 */
	public static void setStepSize(int scale) {
		switch (scale) {
		case 0:
			scrollStep = panPixels = 20;
			break;
		case 1:
			scrollStep = panPixels = 12;
			break;
		case 2:
			scrollStep = panPixels = 8;
			break;
		default:
			return;
		}
	}

 

	/**
	 * Directions 4 to 7 pan up, right, down and left by panPixels pixels through moveView; other
	 * values are ignored. It is synchronized on the class, like drawBuffer.
	 */
	public synchronized static void panStep(int dir) {
		int dx, dy;
		switch (dir) {
		case 4:
			dx = 0;
			dy = -panPixels;
			break;
		case 5:
			dx = panPixels;
			dy = 0;
			break;
		case 6:
			dx = 0;
			dy = panPixels;
			break;
		case 7:
			dx = -panPixels;
			dy = 0;
			break;
		default:
			return;
		}
		moveView(dx, dy);
	}

	/**
	 * Makes a diagonal pan from a vertical move of panPixels/2 and a horizontal move of panPixels,
	 * applied as two moveView calls. With panPixels 12 and direction 5, this is moveView(12,0) and
	 * then moveView(0,-6).
	 */
	public synchronized static void panHalf(int dir) {
		int dx, dy;
		switch (dir) {
		case 4:
			dx = -panPixels;
			dy = 0;
			moveView(0, -panPixels / 2);
			break;
		case 5:
			dx = 0;
			dy = -panPixels / 2;
			moveView(panPixels, 0);
			break;
		case 6:
			dx = panPixels;
			dy = 0;
			moveView(0, panPixels / 2);
			break;
		case 7:
			dx = 0;
			dy = panPixels / 2;
			moveView(-panPixels, 0);
			break;
		default:
			return;
		}
		moveView(dx, dy);
	}


	/**
	 * Shifts the view of the game window by the given offset in screen
	 * coordinates.
	 * 
	 * If the offset is greater than a tile, then we need to redraw all the
	 * things in a new place, so just set px and py to 0 and make window
	 * redraw, setting the correct value to centerX and centerY thus
	 * reflecting the location we need to view now.
	 * 
	 * 
	 * @param right_offset -
	 *            shift to the right
	 * @param bottom_offset -
	 *            shift to the bottom
	 */
	public static void moveView(int right_offset, int bottom_offset) {
		// The repaint flag is set even when the guards below refuse the move.
		GameCanvas.needsRepaint = true;
		if (((bottom_offset == 0) & (right_offset == 0))) {
			return;
		}

		// Each guard stops a scroll whose tile steps (see the px and py updates below) would take
		// centerX or centerY past 0 or the last map index.
		if (((bottom_offset == 0) & (right_offset < 0) & ((centerX == (mapWidth - 1) | centerY == 0))))
		{
			return;
		}
		if (((bottom_offset == 0) & (right_offset > 0) & ((centerX == 0 | centerY == (mapHeight - 1)))))
		{
			return;
		}
		if (((bottom_offset > 0) & (right_offset == 0) & ((centerX == 0 | centerY == 0))))
		{
			return;
		}
		if (((bottom_offset < 0) & (right_offset == 0) & ((centerX == (mapWidth - 1) | centerY == (mapHeight - 1)))))
		{
			return;
		}
		if (((bottom_offset > 0) & (right_offset > 0) & (centerX == 0)))
		{
			return;
		}
		if (((bottom_offset > 0) & (right_offset < 0) & (centerY == 0)))
		{
			return;
		}
		if (((bottom_offset < 0) & (right_offset > 0) & (centerY == (mapHeight - 1))))
		{
			return;
		}
		if (((bottom_offset < 0) & (right_offset < 0) & (centerX == (mapWidth - 1))))
		{
			return;
		}

		if ((abs(right_offset) > TILE_WIDTH) | (abs(bottom_offset) > TILE_HEIGHT)) {

			// Turns the pixel shift into tile steps. A shift of right 100 gives xc = -50/20 = -2
			// and yc = 2.
			int xc = (-bottom_offset - right_offset / 2) / TILE_HEIGHT;
			int yc = (-bottom_offset + right_offset / 2) / TILE_HEIGHT;
			centerX += xc;
			centerY += yc;
			px = 0;
			py = 0;
			refreshView();
			return;
		}

		int oldbufferindex;
		int restX = 0, restY = 0;

		// Cuts the shift so the offset stops exactly at one tile, leaving the rest in restX or
		// restY for a second copy. With px 30 and a shift of 25, the copy moves 10 and restX is
		// 15.
		if (right_offset + px > TILE_WIDTH) {
			restX = right_offset - TILE_WIDTH + px;
			right_offset = TILE_WIDTH - px;
		} else if (right_offset + px < -TILE_WIDTH) {
			restX = right_offset + TILE_WIDTH + px;
			right_offset = (-TILE_WIDTH) - px;
		}
		if (bottom_offset + py > TILE_HEIGHT) {
			restY = bottom_offset - TILE_HEIGHT + py;
			bottom_offset = TILE_HEIGHT - py;
		} else if (bottom_offset + py < -TILE_HEIGHT) {
			restY = bottom_offset + TILE_HEIGHT + py;
			bottom_offset = (-TILE_HEIGHT) - py;
		}

		oldbufferindex = bufferindex;
		bufferindex++;

		if (bufferindex > 1) {
			bufferindex = 0;
		}

		// The target image is cleared to black first, so the strip the shifted copy leaves empty
		// is black until markRegion repaints it.
		graphicsBuffers[bufferindex].setColor(0);
		graphicsBuffers[bufferindex].fillRect(0, 0, 320, 340);
		graphicsBuffers[bufferindex].drawImage(image[oldbufferindex], right_offset,
				bottom_offset, 20);

		px += right_offset;
		py += bottom_offset;
		int dir = -1;

		// A full tile of horizontal scroll moves the center one tile diagonally and resets px.
		// markRegion then repaints the newly exposed edge, as it also does when px lands on 0 or
		// crosses it.
		if (px >= TILE_WIDTH) {
			centerX--;
			centerY++;
			px = 0;
			dir = 2;
			markRegion(dir);

		} else if (px <= -TILE_WIDTH) {
			centerX++;
			centerY--;
			px = 0;
			dir = 8;
			markRegion(dir);
		} else if ((((px == 0) | ((px - right_offset) < 0) & ((px) > 0)) & (right_offset > 0))) {
			dir = 2;
			markRegion(dir);
		} else if ((((px == 0) | ((px - right_offset) > 0) & ((px) < 0)) & (right_offset < 0))) {
			dir = 8;
			markRegion(dir);
		}

		if (py >= TILE_HEIGHT) {
			centerX--;
			centerY--;
			py = 0;
			dir = 0;
			markRegion(dir);

		} else if (py <= -TILE_HEIGHT) {
			centerX++;
			centerY++;
			py = 0;
			dir = 4;
			markRegion(dir);
		} else if ((((py == 0) | ((py - bottom_offset) < 0) & ((py) > 0)) & (bottom_offset > 0))) {
			dir = 0;
			markRegion(dir);
		} else if ((((py == 0) | ((py - bottom_offset) > 0) & ((py) < 0)) & (bottom_offset < 0))) {
			dir = 4;
			markRegion(dir);
		}

		// the remaining part of the shift is applied on the other buffer
		if (((restX != 0) | (restY != 0))) {
			oldbufferindex = bufferindex;
			bufferindex++;
			if (bufferindex > 1) {
				bufferindex = 0;
			}
			graphicsBuffers[bufferindex].setColor(0);
			graphicsBuffers[bufferindex].fillRect(0, 0, 320, 340);
			graphicsBuffers[bufferindex].drawImage(image[oldbufferindex], restX, restY, 20);
		}
		if (restX != 0) {
			px = restX;
		}
		if (restY != 0) {
			py = restY;
		}
	}

	/**
	 * Repaints one edge strip of lengthX by length tiles starting at grid (marginX, marginY). Only
	 * 0, 2, 4 and 8 are handled; other values draw nothing.
	 */
	public static void markRegion(int dir) {
		int lengthX = 0, length = 0, marginX = 0, marginY = 0;
		switch (dir) {
		case 0:
			marginX = 0;
			marginY = 8;
			lengthX = 9;
			length = 1;
			break;
		case 2:
			marginX = 0;
			marginY = 8;
			lengthX = 1;
			length = 19;
			break;
		case 4:
			marginX = 16;
			marginY = 24;
			lengthX = 9;
			length = 1;
			break;
		case 8:
			marginX = 7;
			marginY = 1;
			lengthX = 1;
			length = 18;
			break;
		default:
			return;
		}

		drawTileGrid(marginX, marginY, lengthX, length);
	}

	public static void refreshView() {
		GameCanvas.needsRepaint = true;
		// Covers the whole 320x340 image: ax = -8*20 + 160 = 0 and ay = 8*10 - 80 = 0 before
		// scroll.
		drawTileGrid(0, 8, 8, 17);
	}

	/**
	 * mode picks the size and offset of the redrawn window and sets flippedWalk, which turns the
	 * traversal in drawTileGrid. Mode -1 and unknown modes leave flippedWalk unchanged, and unknown
	 * modes give a zero-size window.
	 */
	public static void redrawAround(int posx, int posy, int mode) {
		int width = 0, length = 0, marginX = 0, marginY = 0;

		GameCanvas.needsRepaint = true;

		switch (mode) {
		case -1:
			width = 4;
			length = 1;
			marginX = 3;
			marginY = 2;
			break;
		case 0:
			width = 4;
			length = 2;
			marginX = 3;
			marginY = 2;
			flippedWalk = true;
			break;
		case 1:
			width = 4;
			length = 2;
			marginX = 4;
			marginY = 1;
			flippedWalk = false;
			break;
		case 2:
			width = 4;
			length = 2;
			marginX = 4;
			marginY = 1;
			flippedWalk = true;
			break;
		case 3:
			width = 4;
			length = 2;
			marginX = 3;
			marginY = 2;
			flippedWalk = false;
			break;
		case 20:
			width = 5;
			length = 2;
			marginX = 4;
			marginY = 2;
			flippedWalk = false;
			break;
		default:
			break;
		}
		// Subtracting centerX and adding viewTiles/2 cancels the conversion in drawTileGrid, so
		// the window starts at map column posx - marginX and map row posy - marginY.
		drawTileGrid(posx - centerX + viewTiles / 2 - marginX, posy
				- centerY + viewTiles / 2 - marginY, length, width);
	}

	/**
	 * Redraws a rectangle of xlength by ylength tiles whose grid origin (xstart, ystart) is
	 * counted from the view origin. It clips to the rectangle and clears it to black. It then
	 * walks a diamond lattice in half-tile steps large enough to cover it, restoring the previous
	 * clip at the end.
	 */
	public static void drawTileGrid(int xstart, int ystart, int xlength,
			int ylength) {

		int ax = (xstart - ystart) * TILE_WIDTH / 2 + 160 + px;
		int ay = (xstart + ystart) * TILE_HEIGHT / 2 - 80 + py;

		int ctrx = centerX + xstart - viewTiles / 2;
		int ctry = centerY + ystart - viewTiles / 2;

		int width_t = xlength * TILE_WIDTH;
		int height_t = ylength * TILE_HEIGHT;
		int rowCount = ylength;
		int colcount = xlength;

		int startX = ax + width_t / 2;
		int startY = ay - TILE_HEIGHT * xlength / 2;
		// The rotated walk begins at the top-right corner, so the starting map row is pulled back
		// by xlength.
		ctry -= xlength;

		int maxcount = rowCount + colcount + 2;

		int clipx = graphicsBuffers[bufferindex].getClipX();
		int clipy = graphicsBuffers[bufferindex].getClipY();
		int clipheight = graphicsBuffers[bufferindex].getClipHeight();
		int clipwidth = graphicsBuffers[bufferindex].getClipWidth();


		graphicsBuffers[bufferindex].setClip(ax, ay, width_t, height_t);
		graphicsBuffers[bufferindex].setColor(0);
		graphicsBuffers[bufferindex].fillRect(ax, ay, width_t, height_t);

		// first pass: ground tiles
		for (int u = 0; u < (maxcount); u++) {
			int ynew = startY + TILE_HEIGHT / 2 * u;
			int xnew = flippedWalk ? startX - TILE_WIDTH / 2 * u : startX + TILE_WIDTH / 2 * u;
			for (int k = 0; k < maxcount; k++) {
				// Tiles whose anchor lies up to two tiles below the rectangle are still drawn, so
				// tall content overlapping it from below is not cut off.
				if (((xnew >= ax) & (ynew >= ay - TILE_HEIGHT / 2)
						& (xnew <= ax + width_t) & (ynew < ay + height_t
								+ TILE_HEIGHT * 2))) {
					if (flippedWalk) {
						drawUnitTile(graphicsBuffers[bufferindex], xnew, ynew, k + ctrx, u
								+ ctry);
					} else {
						drawUnitTile(graphicsBuffers[bufferindex], xnew, ynew, u + ctrx, k
								+ ctry);
					}
				}
				xnew = flippedWalk ? xnew + TILE_WIDTH / 2 : xnew - TILE_WIDTH / 2;
				ynew += TILE_HEIGHT / 2;
			}
		}

		// second pass: upper layers and objects
		for (int u = 0; u < (maxcount); u++) {
			int ynew = startY + TILE_HEIGHT / 2 * u;
			int xnew = flippedWalk ? startX - TILE_WIDTH / 2 * u : startX + TILE_WIDTH / 2 * u;
			for (int k = 0; k < maxcount; k++) {
				if (((xnew >= ax) & (ynew >= ay - TILE_HEIGHT / 2)
						& (xnew <= ax + width_t) & (ynew < ay + height_t
								+ TILE_HEIGHT * 2))) {
					
					if (flippedWalk) {

						drawUnitTileFull(graphicsBuffers[bufferindex], xnew, ynew, k
								+ ctrx, u + ctry);
					} else {

						drawUnitTileFull(graphicsBuffers[bufferindex], xnew, ynew, u
								+ ctrx, k + ctry);
					}

				}
				xnew = flippedWalk ? xnew + TILE_WIDTH / 2 : xnew - TILE_WIDTH / 2;
				ynew = ynew + TILE_HEIGHT / 2;
			}
		}
		graphicsBuffers[bufferindex].setClip(clipx, clipy, clipwidth, clipheight);
	}

	/**
	 * Moves the lattice point to the sprite's top-left, 20 left and 36 up, then draws layer 0 and
	 * drawHighlight.
	 */
	public static void drawUnitTile(Graphics g, int x, int y, int i, int j) {

		x = x - TILE_WIDTH / 2;
		y = y - 36;
		drawLayer(g, i, j, x, y, 0);
		drawHighlight(g, i, j, x, y);	
	}

	public static void drawUnitTileFull(Graphics g, int x, int y, int i, int j) {

		x = x - TILE_WIDTH / 2;
		y = y - 36;

		// Layers 1 to 4, objects, cell and marker are drawn in this order, so each later call
		// draws on top of the earlier ones.
		drawLayer(g, i, j, x, y, 1);
		drawLayer(g, i, j, x, y, 2);
		drawLayer(g, i, j, x, y, 3);
		drawLayer(g, i, j, x, y, 4);
		drawObjectsAt(g, i, j, x, y);
		drawCell(g, i, j, x, y);
		drawMarker(g, i, j, x, y);

	} 

 
	public static void loadBuffers(DataInputStream in) throws IOException {
		// The four blocks are read in a fixed order, so the stream must hold them in this order.
		moveTable = Assets.readBlock(in, Assets.readSize(in));
		coordTable = Assets.readBlock(in, Assets.readSize(in));
		pathNodes = Assets.readBlock(in, Assets.readSize(in));
		offsetTable = Assets.readBlock(in, Assets.readSize(in));

		// slotCoords must hold at least six entries; each is reset to -1.
		for (int i = 0; i < 6; i++) {
			slotCoords[i] = -1;
		}
		aiActive = false;
	}

	public static void clearBuffers() {
		moveTable = null;
		coordTable = null;
		pathNodes = null;
		offsetTable = null;
	}

	/**
	 * The index stays -1 unless findFirstUnit(false) succeeds. In that case selectedUnit becomes
	 * current before chooseAiMode runs, and only then is the game marked active and the screen
	 * reset.
	 */
	public static void startTurn() {
		currentIndex = -1;

		aiState = 0;

		if (findFirstUnit(false)) {
			currentIndex = selectedUnit;
			chooseAiMode();
		}
		aiProgress = 0;
		aiActive = true;
		
		Config.setFlag(true);
		
		GameMidlet.instance.gameScreen.reset();
		
		
	}

	public static void deactivate() {
		aiActive = false;
	}


}// end class Widget
