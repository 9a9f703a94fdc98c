/*
 * Holds shared game state in static fields, plus static helpers for string encoding, timestamp
 * text and movement on a cell grid. The movement helpers build on one another. classifyMove
 * decides whether a single step between neighbouring cells is blocked, using layer codes read at
 * the source and destination cells. traceLine walks a fixed-point line cell by cell and asks
 * classifyMove about every cell change. findPath floods the map breadth-first and asks
 * classifyMove, with a time of -1, about each neighbour. Direction codes are shared by all of
 * them: 0 is +x, 1 is +y, 2 is -x, 3 is -y, 4 is +x+y, 5 is -x+y, 6 is -x-y and 7 is +x-y.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Widget
{
	public static Random random = new Random();
	public static int selectedSlot;
	public static int counter2;
	public static int delay;
	public static int originX;
	public static int difficulty;
	public static int level2 = 3;
	public static Image[] tileImages = new Image[2];
	public static Graphics[] graphicsBuffers = new Graphics[2];
	public static byte fillValue;
	public static int[] rowOffsets = new int[2];
	public static boolean paused2;
	public static boolean active3;
	public static int currentIndex;
	public static int aiState;
	public static int aiMode;
	public static int findNearestSlot;
	public static byte[] moveTable;
	public static byte[] coordTable;
	public static byte[] chooseMove;
	public static byte[] offsetTable;
	public static boolean dirty2;
	public static int[] coords = new int[6];
	public static int[] canRetreat = new int[2];
	public static int[] heights = new int[4];
	public static String name;
	public static int aData = 7;
	public static int bData = 413;
	public static int cursorIndex = 423;
	public static Widget current = new Widget(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
	public static HttpConnection connection = null;
	public static OutputStream outputStream = null;
	public static byte[] buffer;
	public static byte[] decodedBuffer;
	public static Object lock = new Object();
	public int charIndex;
	public int charHeight;
	public int count;
	public int capacity;
	public Widget nextUnit;
	public int defense;
	public int charWidth;
	public int[] itemHistory;
	public int[] childLinks;
	public int[] ids;
	public int[] flags;
	public int[] levels;
	public int[] colors;
	public String label;
	public int columnIndex;
	public Widget previous;
	public Widget next;
	public int level;
	public int armor;
	public static int frameCount;
	public static int cursor;
	public static byte[] unitData;
	public static byte[] imageData;
	public static int[] expTable;
	public static int goldAmount;
	public static int frameTick;
	public static int killCount;
	public static int deathCount;
	public static int eventCount;
	public static String[] labels3;
	public static int anchor;
	public static int activeCount;
	public static int[] frameTimers;
	public static int[] frameCounters;
	public static int[] levelTimes;
	public static int saveIndex;
	public static int lastSaveSlot;
	public static int centerX;
	public static int centerY;
	public static int pending;
	public static int iconBase;
	public static int recordFlags;
	public static int recordMask;
	public static int animPhase;
	public static boolean paused;
	public static int[] levelUpStats = new int[2];
	public static StringBuffer logBuffer = new StringBuffer();
	public static String currentText = new String();
	public static String currentName = new String();
	public static int columnCount;
	public static Vector history;
	public static int historyIndex;
	public Widget[] children;
	public Widget prevNode;
	/**
	 * Map size in cells, read by every movement helper below, so both must be set before any of
	 * them is called.
	 */
	public static int mapWidth;
	public static int mapHeight;
	public static byte[] iconA;
	public static byte[] iconB;
	public static byte[] iconC;
	public static byte[] iconD;
	public static int[] rowMap;
	public static int[] colMap = new int[8];
	public static Widget focusItem = null;
	public static String[] labels;
	public static Hashtable labelCache = new Hashtable();
	public static int languageIndex;
	public static String lastLookup;
	public byte[] buffer2;
	public String[] labels2;
	public static int counter = -1;
	public static Display display = null;
	public static PlayerThread playerManager = null;
	public Image image;
	public static byte[] frameBytes;
	public static int index;
	public static Vector cache;
	public static byte[] defaultData = new byte[]{1, 0, 1, 0, 1, 0, 0, 1, 1, 0};
	public static int currentSlot;
	public Object lock2;
	public short[] frameData;
	public boolean compressed;
	public static int selectedUnit;
	public static Vector items;
	public static int recordSize = 8;
	public static byte[] unitTable;
	public static byte[] costTable;
	public static Widget[] slots = new Widget[3];
	public static int[] pairBuf = new int[2];
	public static int menuMode;
	public static int rowIndex;
	public static int listRow;
	public static int rowBase;
	public static int listBase;
	public static int visibleCount;
	public static int cursorState;
	public static int[] cellCodes = new int[30];
	public static Vector listItems;
	public static Widget currentPanel;
	public static Widget overlay;
	public static String hintText;
	public static String footerText;
	public static StringBuffer hintBuf = new StringBuffer();
	public static StringBuffer codeBuf = new StringBuffer();
	public static String codeText = new String();
	public static int bonusCount;
	public static int scale;
	public static int scoreValue;
	public static int scoreBest;
	public static int levelTimer;
	public static int timeLimit;
	public static int livesLeft;
	public static int livesStart;
	public static byte[] cellData;
	public static int state;
	public static int spriteBase;
	public static int iconX;
	public static int iconY;
	public static int menuIndex;
	public static int offsetX;
	public static int offsetY;
	public static int menuCols;
	public static int cellWidth;
	public static int cellHeight;
	public static int cursorY;
	public static int soundId;
	public static int soundVolume;
	public static int musicId;
	public static int musicVolume;
	public static int hoverX;
	public static int hoverY;
	public static int pulseTime;
	public static int fpsTarget;
	public static int frameTime;
	public static int frameDelay;
	public static int stepCount;
	public static int selectedCell;
	public static int pulse;
	public static boolean isFullscreen;
	public static int screenScale;
	public static int windowLeft;
	public static int windowTop;
	public static int windowRight;
	public static int centerX2;
	public static int centerY2;
	public static int uiOffsetX;
	public static int uiOffsetY;
	public static int frame;
	public static int uiRoot;
	public static Widget current2 = null;
	public static int[] tileSlots = new int[2];

	public int posX;
	public int animFrame;
	public int attackRange;
	public int targetX;
	public int targetY;
	public int kind;
	public boolean enabled;
	public boolean active;
	public boolean dirty;
	public boolean active2;
	public int atkBonus;
	public int defBonus;
	public int drawY;
	public int colour;
	public int skillB;
	public int armorId;
	public int armorCount;
	public int defense2;
	public int actionTimer;
	public Vector children2;
	public int offsetX2;
	public int offsetY2;
	public int baseY;
	public int layer;

	public static boolean flashing;
	public static int cellW;
	public static int cellH;
	public static Widget panel;
	public static int currentRow;
	public static int subFrame;
	public static int targetRow;
	public static int position;
	public static int direction;
	public static boolean moving;
	public static short[] glyphs;
	public static int blinkTimer;
	public static int tickCount;
	public static int selection;
	public static int fadeWidth;
	public static int progress;
	public static int panelWidth;
	public static int panelHeight;
	public static int boardWidth;
	public static int boardHeight;
	public static int cellStepX;
	public static int cellStepY;
	public static int marginX;
	public static int marginY;
	public static int boardX;
	public static int boardY;

	public static StringBuffer buffer3;

	static 
	{
		buffer3 = new StringBuffer();
	}

	public Widget() {}

	/**
	 * DataOutputStream.writeUTF emits a two-byte length followed by modified UTF-8, so the
	 * returned array always starts with that length prefix; strings whose encoding exceeds 65535
	 * bytes make it throw UTFDataFormatException.
	 */
	public static byte[] toUtfBytes(String s) throws IOException
	{
		ByteArrayOutputStream _bc = new ByteArrayOutputStream();
		DataOutputStream dos;
		(dos = new DataOutputStream(_bc)).writeUTF(s);
		byte[] data = _bc.toByteArray();
		return data;
	}

	/**
	 * Expects the layout written by toUtfBytes, a two-byte length then modified UTF-8; a shorter
	 * array throws EOFException and malformed bytes throw UTFDataFormatException.
	 */
	public static String fromUtfBytes(byte[] b) throws IOException
	{
		ByteArrayInputStream bais = new ByteArrayInputStream(b);
		DataInputStream dataInputStream = new DataInputStream(bais);
		return dataInputStream.readUTF();
	}

	// Formats a time as "day.MM hour:mm"
	public static String formatTimestamp(long time)
	{
		String dateString = new String();
		Object dateStr = null;
		// Calendar.getInstance uses the default time zone, so the same time value can print
		// differently on devices set to other zones.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(time));
		// Calendar.MONTH is zero-based, hence the +1; for example, 5 March at 09:07 prints as
		// "5.03 9:07", with only month and minute padded to two digits.
		int month = calendar.get(Calendar.MONTH) - 0 + 1;
		String monthStr;
		if (month < 10)
		{
			monthStr = "0"+month;
		}
		else
		{
			monthStr = ""+month;
		}

		int minute = calendar.get(Calendar.MINUTE);
		String minuteStr;
		if (minute < 10)
		{
			minuteStr = "0"+minute;
		}
		else
		{
			minuteStr = ""+minute;
		}

		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		return (day + "." + monthStr + " " + hour + ":" + minuteStr);
	}

	/**
	 * Only mode 6 can produce true: it looks up an index for the cell and reports whether
	 * applyDamage succeeded for it, and every other mode returns false without touching anything.
	 */
	public static boolean checkTarget(int x, int y, int mode, int param) {
		boolean flag = false;
		switch (mode) {
			case 6: {
				int index = findIndex(x, y);
				if (index >= 0 && applyDamage(index, param)) {
					flag = true;
				}
				break;
			}
		}
		// The marker is drawn for every mode and outcome; with x 50, counter2 10 and selectedSlot
		// 8, its left edge is 50 - 10 + 4 - 3 = 41.
		drawMarkerBox(x - counter2 + selectedSlot / 2 - 3,
				y - delay + selectedSlot / 2 - 1, 3, 4);
		return flag;
	}

	// Returns 0 when the step from (x, y) in direction dir is free, otherwise a code for what blocks it.
	// A time of -1 checks with the default clearance.
	public static int classifyMove(int x, int y, int dir, int time)
	{
		int code = 0;
		// The start cell is rejected with code 1 when it lies outside 0..mapWidth and
		// 0..mapHeight; unlike the destination test further down, these ranges include the upper
		// bound.
		if ((x < 0) | (y < 0) | (x > mapWidth) | (y > mapHeight)) {
			return 1;
		}
		int layer1 = -1;
		int layer2 = -1;
		int layer3 = -1;
		int layer4 = -1;
		int layer5 = -1;
		int nx = 0;
		int ny = 0;
		int offset = 0;
		// Layer 3 is always read at the destination cell. For a straight step, layer 2 is read at
		// whichever of the two cells has the larger x and layer 1 at the one with the larger y, so
		// a shared edge is looked up in the same cell whichever way it is crossed. A diagonal step
		// checks both edges it passes through.
		switch (dir) {
			case 0:
				layer1 = layerCodeAt(x + 1, y, 3);
				layer4 = layerCodeAt(x + 1, y, 2);
				nx = x + 1;
				ny = y;
				break;
			case 1:
				layer1 = layerCodeAt(x, y + 1, 3);
				layer2 = layerCodeAt(x, y + 1, 1);
				nx = x;
				ny = y + 1;
				break;
			case 2:
				layer1 = layerCodeAt(x - 1, y, 3);
				layer4 = layerCodeAt(x, y, 2);
				nx = x - 1;
				ny = y;
				break;
			case 3:
				layer1 = layerCodeAt(x, y - 1, 3);
				layer2 = layerCodeAt(x, y, 1);
				nx = x;
				ny = y - 1;
				break;
			case 4:
				layer1 = layerCodeAt(x + 1, y + 1, 3);
				layer2 = layerCodeAt(x, y + 1, 1);
				layer3 = layerCodeAt(x + 1, y + 1, 1);
				layer4 = layerCodeAt(x + 1, y, 2);
				layer5 = layerCodeAt(x + 1, y + 1, 2);
				nx = x + 1;
				ny = y + 1;
				break;
			case 5:
				layer1 = layerCodeAt(x - 1, y + 1, 3);
				layer2 = layerCodeAt(x, y + 1, 1);
				layer3 = layerCodeAt(x - 1, y + 1, 1);
				layer4 = layerCodeAt(x, y + 1, 2);
				layer5 = layerCodeAt(x, y, 2);
				nx = x - 1;
				ny = y + 1;
				break;
			case 6:
				layer1 = layerCodeAt(x - 1, y - 1, 3);
				layer2 = layerCodeAt(x, y, 1);
				layer3 = layerCodeAt(x - 1, y, 1);
				layer4 = layerCodeAt(x, y, 2);
				layer5 = layerCodeAt(x, y - 1, 2);
				nx = x - 1;
				ny = y - 1;
				break;
			case 7:
				layer1 = layerCodeAt(x + 1, y - 1, 3);
				layer2 = layerCodeAt(x, y, 1);
				layer3 = layerCodeAt(x + 1, y, 1);
				layer4 = layerCodeAt(x + 1, y - 1, 2);
				layer5 = layerCodeAt(x + 1, y, 2);
				nx = x + 1;
				ny = y - 1;
				break;
		}
		// A time of -1 means a weight must exceed 1, or a cost reach 1, before the step is
		// blocked; any other time t subtracts t / 9 from each weight and t from the cost, with a
		// threshold of 0, so at t = 18 a weight of 3 still blocks but 2 does not.
		if (time == -1) {
			offset = 1;
			time = 0;
		}
		// The checks run in a fixed order and later assignments overwrite earlier ones, so when
		// several apply the result is 3 over 2, over 1, over 6, over 4.
		if (getWeight(layer1) - time / 9 > offset) {
			code = 4;
		}
		if (getCost(findIndex(nx, ny), true) - time >= offset) {
			code = 6;
		}
		if ((nx < 0) | (ny < 0) | (nx >= mapWidth) | (ny >= mapHeight)) {
			code = 1;
		}
		if ((getWeight(layer2) - time / 9 > offset) |
				(getWeight(layer3) - time / 9 > offset)) {
			code = 2;
		}
		if ((getWeight(layer4) - time / 9 > offset) |
				(getWeight(layer5) - time / 9 > offset)) {
			code = 3;
		}
		return code;
	}

	// Steps along the line from (fromX, fromY, fromZ) to (toX, toY, toZ) in fixed-point units of 1/100.
	// When out is given it receives the last cell, height, direction and blocking code.
	public static boolean traceLine(int fromX, int fromY, int fromZ, int toX, int toY, int toZ,
									boolean flag1, int[] out) {
		int arrivalCode = 0;
		int directionCode = -1;
		int code = 0;
		int dx = toX - fromX;
		int dy = toY - fromY;
		if ((dx == 0) & (dy == 0)) return true;
		int stepX, stepY, stepZ;
		int remainder;

		// The dominant axis advances 20 hundredths, a fifth of a cell, per iteration and the other
		// axes are scaled to match. For example, from (0,0,0) to (10,5,0) gives stepX 20, stepY
		// (500 / 10) / 5 = 10 and stepZ 0.
		if (absValue(dx) > absValue(dy)) {
			stepY = (dy * 100 / absValue(dx)) / 5;
			stepX = (dx > 0 ? 20 : -20);
			stepZ = ((toZ - fromZ) * 100 / 5) / absValue(dx);
			remainder = dx;
		} else {
			stepX = (dx * 100 / absValue(dy)) / 5;
			stepY = (dy > 0 ? 20 : -20);
			stepZ = ((toZ - fromZ) * 100 / 5) / absValue(dy);
			remainder = dy;
		}

		int px = fromX * 100;
		int py = fromY * 100;
		int pz = fromZ * 100;
		int prevX, prevY, prevZ = 0;
		prevX = fromX;
		prevY = fromY;
		int nx;
		int ny;
		while (true) {
			px += stepX;
			py += stepY;
			pz += stepZ;
			// Adding 50 before dividing rounds a non-negative position to the nearest cell; Java
			// division truncates toward zero, so negative positions round differently.
			nx = (px + 50) / 100;
			ny = (py + 50) / 100;
			// The height leaves the range 0..36 cells once pz falls outside 0..3600, and the trace
			// ends there.
			if (pz > 3600 || pz < 0) {
				break;
			}
			// directionOf returns -1 while the rounded position stays in the previous cell, so
			// classifyMove is consulted only when the line actually enters a new cell; the current
			// height is passed in as its time.
			directionCode = directionOf(prevX, prevY, nx, ny);
			if (directionCode != -1) {
				code = classifyMove(prevX, prevY, directionCode, (pz + 50) / 100);
				// Codes 2, 3 and 4 always stop the trace. Code 6 stops it only when flag1 is
				// false, and then counts as arrival only if the blocked cell is the target itself.
				if (code == 2 | code == 3 | code == 4) {
					break;
				}
				if ((code == 6) & !flag1) {
					if ((nx == toX) & (ny == toY)) {
						arrivalCode = 1;
					}
					break;
				}
			}
			// Reaching the target ends the trace only when out is null. When out is given the line
			// keeps going past the target, and arrival can then only come from the code-6 branch,
			// so with out given and flag1 true the result is always false.
			if (out == null && (nx == toX) & (ny == toY)) {
				arrivalCode = 1;
				break;
			}
			// Code 1 does not stop the loop by itself; leaving the map is caught here instead,
			// after the out-of-map cell has already been computed.
			if ((nx < 0) | (ny < 0) | (nx > mapWidth - 1) | (ny > mapHeight - 1)) {
				break;
			}
			prevX = nx;
			prevY = ny;
		}
		// out needs at least five entries: last cell x and y, height in whole cells, last
		// direction and last blocking code.
		if (out != null) {
			out[0] = nx;
			out[1] = ny;
			out[2] = (pz + 50) / 100;
			out[3] = directionCode;
			out[4] = code;
		}
		return arrivalCode == 1;
	}

	// Breadth-first search over the map with a one-cell border; writes the step directions into path
	// and returns the number of steps, or 0 when no path is found within 60 steps.
	public static int findPath(int fromX, int fromY, int toX, int toY, byte[] path) {
		int pathLength = 0;
		// The one-cell border lets the x ± 1 and y ± 1 lookups below stay inside the array.
		// classifyMove returns a non-zero code for any step off the map, so border cells are never
		// given a distance and stay 126.
		int width = mapWidth + 2;
		int height = mapHeight + 2;

		if ((fromX == toX) & (fromY == toY)) {
			return 0;
		}

		// 126 = unvisited, 127 = blocked, 125 = target, lower values = distance from the start
		byte[] grid = new byte[width * height];
		for (int i = 0; i < grid.length; i++) {
			grid[i] = (byte) 126;
		}

		// Only cells whose tileAt value is -1 are pre-blocked; all other blocking comes from
		// classifyMove during expansion.
		for (int y = 0; y < mapHeight; y++) {
			for (int x = 0; x < mapWidth; x++) {
				if (tileAt(x, y) == -1) {
					grid[x + 1 + (y + 1) * width] = 127;
				}
			}
		}

		grid[(fromX + 1) + (fromY + 1) * width] = 0;
		grid[(toX + 1) + (toY + 1) * width] = (byte) 125;

		int steps = 0;
		boolean found = false;

		// Each round scans the whole grid for cells at distance steps and gives their free
		// four-way neighbours steps + 1; diagonal moves are never used. Distances stay at or below
		// 60, so they never collide with the marker values 125 to 127. After the target is seen
		// next to a cell, the for-update still increments steps before the loop exits, so steps
		// ends as the true path length: a target adjacent to the start gives 1.
		for (steps = 0; steps < 60 && !found; steps++) {
			for (int y = 1; y < height - 1 && !found; y++) {
				for (int x = 1; x < width - 1 && !found; x++) {
					if (grid[y * width + x] == steps) {
						int cx = x - 1;
						int cy = y - 1;

						if ((grid[y * width + (x + 1)] == 126)
								&& (classifyMove(cx, cy, 0, -1) == 0)) {
							grid[y * width + (x + 1)] = (byte) (steps + 1);
						}
						if ((grid[(y + 1) * width + x] == 126)
								&& (classifyMove(cx, cy, 1, -1) == 0)) {
							grid[(y + 1) * width + x] = (byte) (steps + 1);
						}
						if ((grid[y * width + (x - 1)] == 126)
								&& (classifyMove(cx, cy, 2, -1) == 0)) {
							grid[y * width + (x - 1)] = (byte) (steps + 1);
						}
						if ((grid[(y - 1) * width + x] == 126)
								&& (classifyMove(cx, cy, 3, -1) == 0)) {
							grid[(y - 1) * width + x] = (byte) (steps + 1);
						}

						// The target cell holds 125 rather than 126, so the expansion above never
						// overwrites it; it is found only through this adjacency test.
						if ((grid[y * width + (x + 1)] == 125)
								&& (classifyMove(cx, cy, 0, -1) == 0)) {
							found = true;
						}
						if ((grid[y * width + (x - 1)] == 125)
								&& (classifyMove(cx, cy, 2, -1) == 0)) {
							found = true;
						}
						if ((grid[(y + 1) * width + x] == 125)
								&& (classifyMove(cx, cy, 1, -1) == 0)) {
							found = true;
						}
						if ((grid[(y - 1) * width + x] == 125)
								&& (classifyMove(cx, cy, 3, -1) == 0)) {
							found = true;
						}
					}
				}
			}
		}

		if (found) {
			pathLength = steps;
			int[] tempPath = new int[(steps * 2) + 2];
			for (int i = 0; i < tempPath.length; i++) {
				tempPath[i] = -1;
			}

			// Walk back from the target towards the start along decreasing distances
			int curX = toX + 1;
			int curY = toY + 1;
			int lowestValue = 127;
			int bestX = toX + 1;
			int bestY = toY + 1;
			tempPath[0] = toX;
			tempPath[1] = toY;
			int pos = 2;
			boolean atStart = false;

			while (!atStart) {
				int cx = curX - 1;
				int cy = curY - 1;

				if ((curX + 1 <= width - 1)
						&& (classifyMove(cx + 1, cy, 2, -1) == 0)
						&& (grid[curY * width + (curX + 1)] < lowestValue)) {
					bestX = curX + 1;
					bestY = curY;
					lowestValue = grid[curY * width + (curX + 1)];
				}
				if ((curX - 1 >= 1)
						&& (classifyMove(cx - 1, cy, 0, -1) == 0)
						&& (grid[curY * width + (curX - 1)] < lowestValue)) {
					bestX = curX - 1;
					bestY = curY;
					lowestValue = grid[curY * width + (curX - 1)];
				}
				if ((curY + 1 <= height - 1)
						&& (classifyMove(cx, cy + 1, 3, -1) == 0)
						&& (grid[(curY + 1) * width + curX] < lowestValue)) {
					bestY = curY + 1;
					bestX = curX;
					lowestValue = grid[(curY + 1) * width + curX];
				}
				if ((curY - 1 >= 1)
						&& (classifyMove(cx, cy - 1, 1, -1) == 0)
						&& (grid[(curY - 1) * width + curX] < lowestValue)) {
					bestY = curY - 1;
					bestX = curX;
					lowestValue = grid[(curY - 1) * width + curX];
				}

				if (grid[bestY * width + bestX] == 0) {
					atStart = true;
				}

				tempPath[pos] = bestX - 1;
				tempPath[pos + 1] = bestY - 1;
				curX = bestX;
				curY = bestY;
				pos += 2;
				if (pos > grid.length) {
					atStart = true;
				}
			}

			// tempPath holds cells from the target back to the start, so reading it from the end
			// converts consecutive pairs into moves from the start forward. From (0,0) to (2,0) on
			// an open map, tempPath is {2,0,1,0,0,0} and path becomes {0,0}; path must have room
			// for pathLength entries.
			pos = tempPath.length;
			for (int i = 0; i < pathLength; i++) {
				path[i] = (byte) directionOf(
						tempPath[pos - 2],
						tempPath[pos - 1],
						tempPath[pos - 4],
						tempPath[pos - 3]
				);
				pos -= 2;
			}
		}

		return pathLength;
	}

	// Eight-way direction from (x1, y1) to (x2, y2), or -1 when both points are equal
	public static int directionOf(int x1, int y1, int x2, int y2) {
		int dir = -1;
		// The eight tests are mutually exclusive, so their order does not affect the result; (3,3)
		// to (4,2), for example, gives 7.
		if (((x2 > x1) & (y2 == y1))) {
			dir = 0;
		}
		if (((x2 > x1) & (y2 > y1))) {
			dir = 4;
		}
		if (((x2 == x1) & (y2 > y1))) {
			dir = 1;
		}
		if (((x2 < x1) & (y2 > y1))) {
			dir = 5;
		}
		if (((x2 < x1) & (y2 == y1))) {
			dir = 2;
		}
		if (((x2 < x1) & (y2 < y1))) {
			dir = 6;
		}
		if (((x2 == x1) & (y2 < y1))) {
			dir = 3;
		}
		if (((x2 > x1) & (y2 < y1))) {
			dir = 7;
		}
		return dir;
	}

	// Four-way direction along the dominant axis, or -1 when both points are equal
	public static int coarseDirection(int x1, int y1, int x2, int y2) {
		int dx = x2 - x1;
		int dy = y2 - y1;
		int useX = 0;

		if ((dx == 0) & (dy == 0)) return -1;

		// A tie such as dx 3, dy -3 fails the strict comparison and falls to the y axis, giving 3.
		// The dx variable is reused to carry the result.
		if (absValue(dx) > absValue(dy)) {
			useX = 1;
		}
		if (useX == 1) {
			if (dx > 0) {
				dx = 0;
			} else {
				dx = 2;
			}
		} else if (dy > 0) {
			dx = 1;
		} else {
			dx = 3;
		}

		return dx;
	}

	// Shortest signed difference between two of four cyclic directions
	public static int clampDelta(int from, int to) {
		// Assumes both inputs are in 0..3 and picks the shorter way round. From 0 to 3 the raw
		// delta 3 becomes -1, from 3 to 0 the raw -3 becomes +1, and a half turn stays at 2 or -2
		// as given.
		int delta = to - from;

		if (delta > 0) {
			if (delta > absValue(delta - 4)) {
				delta -= 4;
			}
		} else if (absValue(delta) > absValue(delta + 4)) {
			delta += 4;
		}

		return delta;
	}

	public static int absValue(int value) {
		// Negating Integer.MIN_VALUE overflows back to itself, so that input returns a negative
		// result.
		if (value < 0) {
			return -value;
		} else {
			return value;
		}
	}
}
