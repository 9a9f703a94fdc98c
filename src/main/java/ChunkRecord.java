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

public final class ChunkRecord
{
	public static Random random = new Random();
	public static int selectedSlot;
	public static int targetTileX;
	public static int targetTileY;
	public static int scrollPx;
	public static int scrollPy;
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
	public static int counter = 413;
	public static int baseValue = 423;
	public static ChunkRecord current = new ChunkRecord(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
	public static HttpConnection connection = null;
	public static OutputStream outputStream = null;
	public static byte[] buffer;
	public static byte[] recordData;
	public static Object lock = new Object();
	public int column2;
	public int attackRating;
	public int count;
	public int kind;
	public ChunkRecord nextUnit;
	public int level3;
	public int originY;
	public int[] itemHistory;
	public int[] childLinks;
	public int[] ids;
	public int[] flags;
	public int[] levels;
	public int[] colors;
	public String label;
	public int posX;
	public ChunkRecord previous;
	public ChunkRecord next;
	public int level;
	public int originX;
	public static int frameCount;
	public static int cursor;
	public static byte[] levelOffsets;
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
	public ChunkRecord[] children;
	public ChunkRecord prevNode;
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
	public static ChunkRecord focusItem = null;
	public static String[] labels;
	public static Hashtable labelCache = new Hashtable();
	public static int languageIndex;
	public static String lastLookup;
	public byte[] buffer2;
	public String[] labels2;
	public static int soundCounter = -1;
	public static Display display = null;
	public static PlayerThread playerManager = null;
	public Image image;
	public static byte[] inputBuffer;
	public static int index;
	public static Vector cache;
	public static byte[] defaultData = new byte[]{1, 0, 1, 0, 1, 0, 0, 1, 1, 0};
	public static int currentSlot;
	public Object lock2;
	public short[] frameData;
	public boolean selected;
	public static int candidate;
	public static Vector items;
	public static int recordSize = 8;
	public static byte[] saveBytes;
	public static byte[] loadBytes;
	public static ChunkRecord[] slots = new ChunkRecord[3];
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
	public static ChunkRecord currentPanel;
	public static ChunkRecord overlay;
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
	public static byte[] mapBuffer;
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
	public static ChunkRecord current2 = null;
	public static int[] tileSlots = new int[2];

	public int posY;
	public int charIndex;
	public int heading;
	public int targetX;
	public int targetY;
	public int deadTimer;
	public boolean alive;
	public boolean active;
	public boolean lockFlag;
	public boolean active2;
	public int atkBonus;
	public int defBonus;
	public int drawY;
	public int energy;
	public int attack;
	public int cooldown;
	public int cooldownLeft;
	public int cooldownTimer;
	public int animTimer2;
	public Vector children2;
	public int offsetX2;
	public int offsetY2;
	public int baseY;
	public int layer;

	public static boolean flashing;
	public static int cellW;
	public static int cellH;
	public static ChunkRecord panel;
	public static int currentRow;
	public static int subFrame;
	public static int targetRow;
	public static int position;
	public static int direction;
	public static boolean moving;
	public static short[] costs;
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

	public ChunkRecord() {}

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
		drawMarkerBox(x - targetTileX + selectedSlot / 2 - 3,
				y - targetTileY + selectedSlot / 2 - 1, 3, 4);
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
		if (abs(dx) > abs(dy)) {
			stepY = (dy * 100 / abs(dx)) / 5;
			stepX = (dx > 0 ? 20 : -20);
			stepZ = ((toZ - fromZ) * 100 / 5) / abs(dx);
			remainder = dx;
		} else {
			stepX = (dx * 100 / abs(dy)) / 5;
			stepY = (dy > 0 ? 20 : -20);
			stepZ = ((toZ - fromZ) * 100 / 5) / abs(dy);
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
	public static int computePath(int fromX, int fromY, int toX, int toY, byte[] path) {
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
	public static int directionBetween(int x1, int y1, int x2, int y2) {
		int dx = x2 - x1;
		int dy = y2 - y1;
		int useX = 0;

		if ((dx == 0) & (dy == 0)) return -1;

		// A tie such as dx 3, dy -3 fails the strict comparison and falls to the y axis, giving 3.
		// The dx variable is reused to carry the result.
		if (abs(dx) > abs(dy)) {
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
	public static int getMoveCountFor(int from, int to) {
		// Assumes both inputs are in 0..3 and picks the shorter way round. From 0 to 3 the raw
		// delta 3 becomes -1, from 3 to 0 the raw -3 becomes +1, and a half turn stays at 2 or -2
		// as given.
		int delta = to - from;

		if (delta > 0) {
			if (delta > abs(delta - 4)) {
				delta -= 4;
			}
		} else if (abs(delta) > abs(delta + 4)) {
			delta += 4;
		}

		return delta;
	}

	public static int abs(int value) {
		// Negating Integer.MIN_VALUE overflows back to itself, so that input returns a negative
		// result.
		if (value < 0) {
			return -value;
		} else {
			return value;
		}
	}

/*
 * Keeps the static state of a scrolling isometric tile view drawn into two 240x180 off-screen
 * images, plus small integer, random, text, byte and checksum helpers. initBuffers must run first to
 * create the images; after that redraw, markRegion and drawTileSet all lead to
 * drawTileGrid, which paints a region into the image chosen by fillValue, and drawRoute2 blits
 * that image to the screen. moveView, reached directly or through panHalf, scrolls by
 * copying one image into the other at an offset. It keeps the sub-tile offset in scrollPx and scrollPy and
 * moves targetTileX and targetTileY when a whole tile is crossed. tileToPixel and toTile convert
 * between map tiles and screen pixels using the same center, offset and selectedSlot.
 */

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
		// creating pseudorandom number by random.nextInt & Integer.MAX_VALUE
		// and scaling it into the range [0, maxval) by multiplying and
		// shifting right by 31 bits
		long seedlong = (long) (random.nextInt() & Integer.MAX_VALUE);
		long maxvallong = (long) maxval;
		// The masked value is below 2^31, so the product shifted right by 31 lies in [0, maxval)
		// when maxval is positive; a value of 2^30 with maxval 100 gives 50.
		int result = (int) (maxvallong * seedlong >>> 31);
		return result;
	}

	/**
	 * Computes (15*b*length)/g/100, clamped to at most 99; negative results give 1, while a result
	 * of exactly 0 is returned as 0. With b = 100, length = 10 and g = 3 this is 15000/3/100 = 50.
	 */
	public static int chanceOfHit(int g, int b, int length) {
		if (g == 0) {
			return 1;
		}

		int chance = (15 * b * length) / g / 100;

		if (chance >= 100) {
			return 100 - 1;
		}
		if (chance < 0) {
			return 1;
		}

		return chance;
	}

	/**
	 * Returns {x, y, deviation}. A roll below turn keeps (X, Y) with deviation 0. Otherwise the
	 * point moves 1 to 3 tiles, with a random sign, across the axis of travel from (prevX, prevY).
	 */
	public static int[] computeImpact(int turn, int X, int Y, int prevX, int prevY) {
		int[] result = new int[3];

		int dice = ChunkRecord.randomScaled(100);
		if (dice < turn) {
			result[0] = X;
			result[1] = Y;
			result[2] = 0;
		} else {

			int newTurn = ChunkRecord.randomScaled(3) + 1;
			int dice2 = ChunkRecord.randomScaled(2);
			if (dice2 != 0) {
				newTurn = -newTurn;
			}


			int deviation = ChunkRecord.randomScaled(3);
			int dice3 = ChunkRecord.randomScaled(2);
			if (dice3 == 0) {
				// deviation is 0, 1 or 2 here, so after the division by 4 below the result is 0, 4
				// or 9 with a random sign; for example 2 gives 36 and then 9.
				deviation = (deviation * 36 / 2);
			} else {
				deviation = -(deviation * 36 / 2);
			}

			deviation /= 4;


			// Travel along x shifts x and travel along y shifts y. Any other direction value
			// leaves both coordinates at the 0 the array was created with.
			switch (directionBetween(prevX, prevY, X, Y)) {
			case ChunkRecord.DIR_LEFT:
			case ChunkRecord.DIR_RIGHT:
				result[0] = X + newTurn;
				result[1] = Y;
				break;
			case ChunkRecord.DIR_UP:
			case ChunkRecord.DIR_DOWN:
				result[0] = X;
				result[1] = Y + newTurn;
				break;
			}
			result[2] = deviation;
		}

		return result;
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
	public static void appendInt(int n, StringBuffer sb) {
		int len = 1;
		int n_local = n;
		// Counts digits by comparing the magnitude against 10, 100, 1000 and so on.
		for (int abs = 1; ChunkRecord.abs(n_local) >= (abs *= 10);) {
			++len;
		}

		boolean neg = false;
		if (n_local < 0) {
			neg = true;
			len++;
		}

		boolean n_is_negative = n_local < 0;
		sb.setLength(len);
		int start = len - 1;
		// digits are produced from a non-positive value so that Integer.MIN_VALUE works
		n_local = n_is_negative ? n_local : -n_local;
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

	public static int getCarryWeight(int r, int s, int l){
		// A weighted sum of 450, from r = s = l = 10, gives 2222. A sum of 0 throws
		// ArithmeticException.
		return (1000000 / (15*r + 20*s + 10*l));
	}

	public static int timeBonus(int r, int s, int l){
		return getCarryWeight(r, s, l);
	}

	/**
	 * Shift-right CRC with polynomial 0xA001 and start value 0xFFFF, with no final XOR. Each byte
	 * is XORed in and then eight bit steps follow.
	 */
	public static int crc16(byte[] data) {
		int crc = 0xFFFF;

		for (int i = 0; i < data.length; i++) {
			crc ^= data[i];
			for (int j = 0; j < 8; j++) {
				crc = ((crc & 1) == 1) ? (crc >>> 1) ^ 0xA001 : (crc >>> 1);
			}
		}

		return crc;
	}

	public static void initBuffers() 
	{
		targetTileX = 0;
		targetTileY = 0;
		scrollPx = 0;
		scrollPy = 0;
		// Both images match the 240x180 area that redraw paints: 6 tiles of 40 by 9 tiles of
		// 20.
		tileImages[0] = Image.createImage(240, 180);
		tileImages[1] = Image.createImage(240, 180);
		graphicsBuffers[0] = tileImages[0].getGraphics();
		graphicsBuffers[1] = tileImages[1].getGraphics();
		fillValue = 0;
		selectedSlot = 15;

	}

	public static void releaseBuffers() 
	{
		for (int i = 0; i < 2; i++) {
			tileImages[i] = null;
			graphicsBuffers[i] = null;
		}

	}

	/**
	 * Paints both images through redraw, which draws into whichever one fillValue selects,
	 * then leaves image 0 in front.
	 */
	public static void resetView() {

		fillValue = 0;
		redraw();
		fillValue++;
		redraw();
		fillValue = 0;
	}

	/**
	 * Projects map tile coordinates to screen pixels in place, lifting the point by height. With
	 * the view centered on (0,0), zero scroll and selectedSlot 15, tile (0,0) maps to (100,100).
	 */
	public static void tileToPixel(int[] worldMapCoords, int height) {

		int mapx = worldMapCoords[0] - targetTileX;
		int mapy = worldMapCoords[1] - targetTileY;

		mapx += selectedSlot / 2;
		mapy += selectedSlot / 2;

		worldMapCoords[0] = ((mapx - mapy) * TILE_WIDTH) / 2
		+ 100 + scrollPx;
		worldMapCoords[1] = ((mapx + mapy) * TILE_HEIGHT) / 2 - 50 + 10
		- height + scrollPy;

	}

	/**
	 * Inverse of tileToPixel, done in hundredths so the division keeps precision. With the settings
	 * above, (100,100) at height 0 gives back (0,0). When selectedSlot is odd, 50 is added to each
	 * value before the final division by 100.
	 */
	public static void toTile(int[] coords, int height) {

		boolean dropLet = (selectedSlot & 1) > 0;

		int doubtsx = (coords[0] - scrollPx) * 100 / 2;
		int doubtsy = (coords[1] - scrollPy) * 100;

		int oldx = (doubtsy + height * 100 + doubtsx) / (2 * 10);
		oldx += (targetTileX * 100);
		oldx -= (selectedSlot * 100) / 2;
		oldx = oldx + (dropLet ? 50 : 0);
		oldx /= 100;

		int oldy = (doubtsy + height * 100 - doubtsx)
		/ (2 * 10);
		oldy += (targetTileY * 100);
		oldy -= (selectedSlot * 100) / 2 - 500;
		oldy = oldy + (dropLet ? 50 : 0);
		oldy /= 100;

		coords[0] = oldx;
		coords[1] = oldy;

	}

	/**
	 * Reports whether a tile projects inside the band x 40..168 and y 20..164. It writes into the
	 * shared rowOffsets, which must hold at least two entries.
	 */
	public static boolean isOnScreen(int x, int y) {
		rowOffsets[0] = x;
		rowOffsets[1] = y;
		tileToPixel(rowOffsets, 0);

		if (rowOffsets[0] < 40 | rowOffsets[0] > 168
		| rowOffsets[1] < 20 | rowOffsets[1] > 164) {
			return false;
		}

		return true;
	}

	public synchronized static void drawRoute2(Graphics g) 
	{


		// Anchor 20 is TOP|LEFT; the image is drawn one tile up and to the left of the screen
		// origin.
		g.drawImage(tileImages[fillValue], -TILE_WIDTH, -TILE_HEIGHT, 20);
	}

	/**
	 * Jumping to a new center drops any pixel scroll and repaints the whole view; setting the same
	 * center does nothing.
	 */
	public static void setOrigin(int newCenterX, int newCenterY) {
		if ((targetTileX != newCenterX) | (targetTileY != newCenterY)) {
			targetTileX = newCenterX;
			targetTileY = newCenterY;
			scrollPx = 0;
			scrollPy = 0;
			redraw();
		}
	}

	/**
	 * Scale 0, 1 and 2 give 20, 12 and 8 pixels; any other value leaves both fields as they were.
	 */
	public static void setStepSize(int scale) {
		switch (scale) {
		case 0:
			livesStart = level2 = 20;
			break;
		case 1:
			livesStart = level2 = 12;
			break;
		case 2:
			livesStart = level2 = 8;
			break;
		default:
			return;
		}
	}

	/**
	 * Makes a diagonal pan from a vertical move of level2/2 and a horizontal move of level2,
	 * applied as two moveView calls. With level2 12 and direction 5, this is moveView(12,0) and
	 * then moveView(0,-6).
	 */
	public synchronized static void panHalf(int dir) {
		int dx, dy;
		switch (dir) {
		case 4:
			dx = -level2;
			dy = 0;
			moveView(0, -level2 / 2);
			break;
		case 5:
			dx = 0;
			dy = -level2 / 2;
			moveView(level2, 0);
			break;
		case 6:
			dx = level2;
			dy = 0;
			moveView(0, level2 / 2);
			break;
		case 7:
			dx = 0;
			dy = level2 / 2;
			moveView(-level2, 0);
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
	 * things in a new place, so just set scrollPx and scrollPy to 0 and make window
	 * redraw, setting the correct value to targetTileX and targetTileY thus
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
		GameCanvas.repaintPending = true;
		if (((bottom_offset == 0) & (right_offset == 0))) {
			return;
		}

		// Each guard stops a scroll whose tile steps (see the scrollPx and scrollPy updates below) would take
		// targetTileX or targetTileY past 0 or the last map index.
		if (((bottom_offset == 0) & (right_offset < 0) & ((targetTileX == (mapWidth - 1) | targetTileY == 0))))
		{
			return;
		}
		if (((bottom_offset == 0) & (right_offset > 0) & ((targetTileX == 0 | targetTileY == (mapHeight - 1)))))
		{
			return;
		}
		if (((bottom_offset > 0) & (right_offset == 0) & ((targetTileX == 0 | targetTileY == 0))))
		{
			return;
		}
		if (((bottom_offset < 0) & (right_offset == 0) & ((targetTileX == (mapWidth - 1) | targetTileY == (mapHeight - 1)))))
		{
			return;
		}
		if (((bottom_offset > 0) & (right_offset > 0) & (targetTileX == 0)))
		{
			return;
		}
		if (((bottom_offset > 0) & (right_offset < 0) & (targetTileY == 0)))
		{
			return;
		}
		if (((bottom_offset < 0) & (right_offset > 0) & (targetTileY == (mapHeight - 1))))
		{
			return;
		}
		if (((bottom_offset < 0) & (right_offset < 0) & (targetTileX == (mapWidth - 1))))
		{
			return;
		}

		if ((abs(right_offset) > TILE_WIDTH) | (abs(bottom_offset) > TILE_HEIGHT)) {

			// Turns the pixel shift into tile steps. A shift of right 100 gives xc = -50/20 = -2
			// and yc = 2.
			int xc = (-bottom_offset - right_offset / 2) / TILE_HEIGHT;
			int yc = (-bottom_offset + right_offset / 2) / TILE_HEIGHT;
			targetTileX += xc;
			targetTileY += yc;
			scrollPx = 0;
			scrollPy = 0;
			redraw();
			return;
		}

		int oldbufferindex;
		int latix = 0, latiy = 0;

		// Cuts the shift so the offset stops exactly at one tile, leaving the rest in latix or
		// latiy for a second copy. With scrollPx 30 and a shift of 25, the copy moves 10 and latix is
		// 15.
		if (right_offset + scrollPx > TILE_WIDTH) {
			latix = right_offset - TILE_WIDTH + scrollPx;
			right_offset = TILE_WIDTH - scrollPx;
		} else if (right_offset + scrollPx < -TILE_WIDTH) {
			latix = right_offset + TILE_WIDTH + scrollPx;
			right_offset = (-TILE_WIDTH) - scrollPx;
		}
		if (bottom_offset + scrollPy > TILE_HEIGHT) {
			latiy = bottom_offset - TILE_HEIGHT + scrollPy;
			bottom_offset = TILE_HEIGHT - scrollPy;
		} else if (bottom_offset + scrollPy < -TILE_HEIGHT) {
			latiy = bottom_offset + TILE_HEIGHT + scrollPy;
			bottom_offset = (-TILE_HEIGHT) - scrollPy;
		}

		oldbufferindex = fillValue;
		fillValue++;

		if (fillValue > 1) {
			fillValue = 0;
		}

		// The target image is cleared to black first, so the strip the shifted copy leaves empty
		// is black until markRegion repaints it.
		graphicsBuffers[fillValue].setColor(0);
		graphicsBuffers[fillValue].fillRect(0, 0, 240, 180);
		graphicsBuffers[fillValue].drawImage(tileImages[oldbufferindex], right_offset,
				bottom_offset, 20);

		scrollPx += right_offset;
		scrollPy += bottom_offset;
		int dir = -1;

		// A full tile of horizontal scroll moves the center one tile diagonally and resets scrollPx.
		// markRegion then repaints the newly exposed edge, as it also does when scrollPx lands on 0 or
		// crosses it.
		if (scrollPx >= TILE_WIDTH) {
			targetTileX--;
			targetTileY++;
			scrollPx = 0;
			dir = 2;
			markRegion(dir);

		} else if (scrollPx <= -TILE_WIDTH) {
			targetTileX++;
			targetTileY--;
			scrollPx = 0;
			dir = 8;
			markRegion(dir);
		} else if ((((scrollPx == 0) | ((scrollPx - right_offset) < 0) & ((scrollPx) > 0)) & (right_offset > 0))) {
			dir = 2;
			markRegion(dir);
		} else if ((((scrollPx == 0) | ((scrollPx - right_offset) > 0) & ((scrollPx) < 0)) & (right_offset < 0))) {
			dir = 8;
			markRegion(dir);
		}

		if (scrollPy >= TILE_HEIGHT) {
			targetTileX--;
			targetTileY--;
			scrollPy = 0;
			dir = 0;
			markRegion(dir);

		} else if (scrollPy <= -TILE_HEIGHT) {
			targetTileX++;
			targetTileY++;
			scrollPy = 0;
			dir = 4;
			markRegion(dir);
		} else if ((((scrollPy == 0) | ((scrollPy - bottom_offset) < 0) & ((scrollPy) > 0)) & (bottom_offset > 0))) {
			dir = 0;
			markRegion(dir);
		} else if ((((scrollPy == 0) | ((scrollPy - bottom_offset) > 0) & ((scrollPy) < 0)) & (bottom_offset < 0))) {
			dir = 4;
			markRegion(dir);
		}

		// the remaining part of the shift is applied on the other buffer
		if (((latix != 0) | (latiy != 0))) {
			oldbufferindex = fillValue;
			fillValue++;
			if (fillValue > 1) {
				fillValue = 0;
			}
			graphicsBuffers[fillValue].setColor(0);
			graphicsBuffers[fillValue].fillRect(0, 0, 240, 180);
			graphicsBuffers[fillValue].drawImage(tileImages[oldbufferindex], latix, latiy, 20);
		}
		if (latix != 0) {
			scrollPx = latix;
		}
		if (latiy != 0) {
			scrollPy = latiy;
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
			marginY = 5;
			lengthX = 7;
			length = 1;
			break;
		case 2:
			marginX = 0;
			marginY = 5;
			lengthX = 1;
			length = 11;
			break;
		case 4:
			marginX = 8;
			marginY = 13;
			lengthX = 7;
			length = 1;
			break;
		case 8:
			marginX = 5;
			marginY = 0;
			lengthX = 1;
			length = 10;
			break;
		default:
			return;
		}

		drawTileGrid(marginX, marginY, lengthX, length);
	}

	public static void redraw() {
		GameCanvas.repaintPending = true;
		// Covers the whole 240x180 image: ax = -5*20 + 100 = 0 and ay = 5*10 - 50 = 0 before
		// scroll.
		drawTileGrid(0, 5, 6, 9);
	}

	/**
	 * mode picks the size and offset of the redrawn window and sets paused2, which turns the
	 * traversal in drawTileGrid. Mode -1 and unknown modes leave paused2 unchanged, and unknown
	 * modes give a zero-size window.
	 */
	public static void drawTileSet(int posx, int posy, int mode) {
		int width = 0, length = 0, marginX = 0, marginY = 0;

		GameCanvas.repaintPending = true;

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
			paused2 = true;
			break;
		case 1:
			width = 4;
			length = 2;
			marginX = 4;
			marginY = 1;
			paused2 = false;
			break;
		case 2:
			width = 4;
			length = 2;
			marginX = 4;
			marginY = 1;
			paused2 = true;
			break;
		case 3:
			width = 4;
			length = 2;
			marginX = 3;
			marginY = 2;
			paused2 = false;
			break;
		case 20:
			width = 5;
			length = 2;
			marginX = 4;
			marginY = 2;
			paused2 = false;
			break;
		default:
			break;
		}
		// Subtracting targetTileX and adding selectedSlot/2 cancels the conversion in drawTileGrid, so
		// the window starts at map column posx - marginX and map row posy - marginY.
		drawTileGrid(posx - targetTileX + selectedSlot / 2 - marginX, posy
				- targetTileY + selectedSlot / 2 - marginY, length, width);
	}

	/**
	 * Redraws a rectangle of xlength by ylength tiles whose grid origin (xstart, ystart) is
	 * counted from the view origin. It clips to the rectangle and clears it to black. It then
	 * walks a diamond lattice in half-tile steps large enough to cover it, restoring the previous
	 * clip at the end.
	 */
	public static void drawTileGrid(int xstart, int ystart, int xlength,
			int ylength) {

		int ax = (xstart - ystart) * TILE_WIDTH / 2 + 100 + scrollPx;
		int ay = (xstart + ystart) * TILE_HEIGHT / 2 - 50 + scrollPy;

		int ctrx = targetTileX + xstart - selectedSlot / 2;
		int ctry = targetTileY + ystart - selectedSlot / 2;

		int width_t = xlength * TILE_WIDTH;
		int height_t = ylength * TILE_HEIGHT;
		int rowsount = ylength;
		int colcount = xlength;

		int startX = ax + width_t / 2;
		int startY = ay - TILE_HEIGHT * xlength / 2;
		// The rotated walk begins at the top-right corner, so the starting map row is pulled back
		// by xlength.
		ctry -= xlength;

		int maxcount = rowsount + colcount + 2;

		int clipx = graphicsBuffers[fillValue].getClipX();
		int clipy = graphicsBuffers[fillValue].getClipY();
		int clipheight = graphicsBuffers[fillValue].getClipHeight();
		int clipwidth = graphicsBuffers[fillValue].getClipWidth();


		graphicsBuffers[fillValue].setClip(ax, ay, width_t, height_t);
		graphicsBuffers[fillValue].setColor(0);
		graphicsBuffers[fillValue].fillRect(ax, ay, width_t, height_t);

		// first pass: ground tiles
		for (int u = 0; u < (maxcount); u++) {
			int ynew = startY + TILE_HEIGHT / 2 * u;
			int xnew = paused2 ? startX - TILE_WIDTH / 2 * u : startX + TILE_WIDTH / 2 * u;
			for (int k = 0; k < maxcount; k++) {
				// Tiles whose anchor lies up to two tiles below the rectangle are still drawn, so
				// tall content overlapping it from below is not cut off.
				if (((xnew >= ax) & (ynew >= ay - TILE_HEIGHT / 2)
						& (xnew <= ax + width_t) & (ynew < ay + height_t
								+ TILE_HEIGHT * 2))) {
					if (paused2) {
						drawUnitTile(graphicsBuffers[fillValue], xnew, ynew, k + ctrx, u
								+ ctry);
					} else {
						drawUnitTile(graphicsBuffers[fillValue], xnew, ynew, u + ctrx, k
								+ ctry);
					}
				}
				xnew = paused2 ? xnew + TILE_WIDTH / 2 : xnew - TILE_WIDTH / 2;
				ynew += TILE_HEIGHT / 2;
			}
		}

		// second pass: upper layers and objects
		for (int u = 0; u < (maxcount); u++) {
			int ynew = startY + TILE_HEIGHT / 2 * u;
			int xnew = paused2 ? startX - TILE_WIDTH / 2 * u : startX + TILE_WIDTH / 2 * u;
			for (int k = 0; k < maxcount; k++) {
				if (((xnew >= ax) & (ynew >= ay - TILE_HEIGHT / 2)
						& (xnew <= ax + width_t) & (ynew < ay + height_t
								+ TILE_HEIGHT * 2))) {
					
					if (paused2) {

						drawUnitTileFull(graphicsBuffers[fillValue], xnew, ynew, k
								+ ctrx, u + ctry);
					} else {

						drawUnitTileFull(graphicsBuffers[fillValue], xnew, ynew, u
								+ ctrx, k + ctry);
					}

				}
				xnew = paused2 ? xnew + TILE_WIDTH / 2 : xnew - TILE_WIDTH / 2;
				ynew = ynew + TILE_HEIGHT / 2;
			}
		}
		graphicsBuffers[fillValue].setClip(clipx, clipy, clipwidth, clipheight);
	}

	/**
	 * Moves the lattice point to the sprite's top-left, 20 left and 36 up, then draws layer 0 and
	 * drawHighlight.
	 */
	public static void drawUnitTile(Graphics g, int x, int y, int i, int j) {

		x = x - TILE_WIDTH / 2;
		y = y - 36;
		drawCellTile(g, i, j, x, y, 0);
		drawHighlight(g, i, j, x, y);	
	}

	public static void drawUnitTileFull(Graphics g, int x, int y, int i, int j) {

		x = x - TILE_WIDTH / 2;
		y = y - 36;

		// Layers 1 to 4, objects, cell and marker are drawn in this order, so each later call
		// draws on top of the earlier ones.
		drawCellTile(g, i, j, x, y, 1);
		drawCellTile(g, i, j, x, y, 2);
		drawCellTile(g, i, j, x, y, 3);
		drawCellTile(g, i, j, x, y, 4);
		drawObjectsAt(g, i, j, x, y);
		drawCell(g, i, j, x, y);
		drawMarker(g, i, j, x, y);

	} 

	public static void loadObjects(DataInputStream in) throws IOException {
		// The four blocks are read in a fixed order, so the stream must hold them in this order.
		moveTable = Assets.readByteArray(in, Assets.readInt(in));
		coordTable = Assets.readByteArray(in, Assets.readInt(in));
		chooseMove = Assets.readByteArray(in, Assets.readInt(in));
		offsetTable = Assets.readByteArray(in, Assets.readInt(in));

		// coords must hold at least six entries; each is reset to -1.
		for (int i = 0; i < 6; i++) {
			coords[i] = -1;
		}
		active3 = false;
	}

	public static void clearTables() {
		moveTable = null;
		coordTable = null;
		chooseMove = null;
		offsetTable = null;
	}

	/**
	 * The index stays -1 unless selectFirst(false) succeeds. In that case candidate becomes
	 * current before initAi runs, and only then is the game marked active and the screen
	 * reset.
	 */
	public static void startTurn() {
		currentIndex = -1;

		aiState = 0;

		if (selectFirst(false)) {
			currentIndex = candidate;
			initAi();
		}
		findNearestSlot = 0;
		active3 = true;
		
		GameState.setOverlay(true);
		
		GameMidlet.instance.gameScreen.requestRepaint();
		
		
	}

	public static void deactivate() {
		active3 = false;
	}
}
