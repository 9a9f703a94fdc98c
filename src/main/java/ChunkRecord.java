/*
 * Holds shared game state in static fields, plus static helpers for string encoding, timestamp
 * text and movement on a cell grid. The movement helpers build on one another. classifyMove
 * decides whether a single step between neighbouring cells is blocked, using layer codes read at
 * the source and destination cells. traceLine walks a fixed-point line cell by cell and asks
 * classifyMove about every cell change. computePath floods the map breadth-first and asks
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
import java.io.EOFException;
import java.io.InputStream;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import com.samsung.util.AudioClip;

public final class ChunkRecord
{
	public static Random random = new Random();
	public static int viewTiles;
	public static int targetTileX;
	public static int targetTileY;
	public static int scrollPx;
	public static int scrollPy;
	public static int panPixels = 3;
	public static Image[] tileImages = new Image[2];
	public static Graphics[] graphicsBuffers = new Graphics[2];
	public static byte frontBuffer;
	public static int[] pointScratch = new int[2];
	public static boolean flippedWalk;
	public static boolean aiActive;
	public static int currentIndex;
	public static int aiState;
	public static int aiMode;
	public static int aiProgress;
	public static byte[] moveTable;
	public static byte[] coordTable;
	public static byte[] pathNodes;
	public static byte[] offsetTable;
	public static boolean scanTargets;
	public static int[] slotCoords = new int[6];
	public static int[] cellPos = new int[2];
	public static int[] neighbourNodes = new int[4];
	public static String barLabel;
	public static int gameId = 7;
	public static int loginRefusedStatus = 413;
	public static int notAuthorisedStatus = 423;
	public static ChunkRecord request = new ChunkRecord(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
	public static HttpConnection connection = null;
	public static OutputStream outputStream = null;
	public static byte[] sessionKey;
	public static byte[] recordData;
	public static Object lock = new Object();
	public int attackSkill;
	public int actionPoints;
	public int count;
	public int kind;
	public ChunkRecord frameSprite;
	public int defense;
	public int originY;
	public int[] itemHistory;
	public int[] childLinks;
	public int[] ids;
	public int[] flags;
	public int[] levels;
	public int[] colors;
	public String label;
	public int posX;
	public ChunkRecord buttonFont;
	public ChunkRecord titleFont;
	public int level;
	public int originX;
	public static int rowHeight;
	public static int menuAreaHeight;
	public static byte[] menuTable;
	public static byte[] imageData;
	public static int[] menuItems;
	public static int menuPage;
	public static int menuRow;
	public static int menuScroll;
	public static int visibleRows;
	public static int menuSize;
	public static String[] menuLabels;
	public static int slidePhase;
	public static int slideAction;
	public static int[] rowSteps;
	public static int[] rowDelays;
	public static int[] rowPositions;
	public static int slideOffset;
	public static int menuTop;
	public static int centerX;
	public static int centerY;
	public static int cursorMode;
	public static int cursorFrame;
	public static int blinkTicks;
	public static int cursorStep;
	public static int accelTicks;
	public static boolean blinkOn;
	public static int[] drawPoint = new int[2];
	public static StringBuffer numberText = new StringBuffer();
	public static String leftLabel = new String();
	public static String rightLabel = new String();
	public static int hitPreview;
	public static Vector menuIcons;
	public static int menuIconCount;
	public ChunkRecord[] children;
	public ChunkRecord activeGlyphs;
	/**
	 * Map size in cells, read by every movement helper below, so both must be set before any of
	 * them is called.
	 */
	public static int mapWidth;
	public static int mapHeight;
	public static byte[] mapLayers;
	public static byte[] tileDefs;
	public static byte[] blockedBits;
	public static byte[] reservedBits;
	public static int[] layerOffsets;
	public static int[] bitMasks = new int[8];
	public static ChunkRecord tileSprite = null;
	public static String[] languageCodes;
	public static Hashtable labelCache = new Hashtable();
	public static int languageIndex;
	public static String lastLookup;
	public byte[] byteData;
	public String[] entryNames;
	public static int soundPriority = -1;
	public static Display display = null;
	public static PlayerThread playerManager = null;
	public Image image;
	public static byte[] objectDefs;
	public static int objectDefCount;
	public static Vector mapObjects;
	public static byte[] defaultData = new byte[]{1, 0, 1, 0, 1, 0, 0, 1, 1, 0};
	public static int currentSlot;
	public Object payload;
	public short[] frameData;
	public boolean selected;
	public static int candidate;
	public static Vector units;
	public static int unitTypeSize = 8;
	public static byte[] unitTypes;
	public static byte[] bodyHeights;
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
	public static ChunkRecord menuFont;
	public static ChunkRecord overlay;
	public static String hintText;
	public static String footerText;
	public static StringBuffer hintBuf = new StringBuffer();
	public static StringBuffer codeBuf = new StringBuffer();
	public static String codeText = new String();
	public static int walkFrameTicks;
	public static int slideTicks;
	public static int toggleTicks;
	public static int turnTicks;
	public static int removalTicks;
	public static int shotStepPixels;
	public static int impactTicks;
	public static int scrollStep;
	public static byte[] bodyTable;
	public static int state;
	public static int animFrame;
	public static int walkPhase;
	public static int animSteps;
	public static int animTick;
	public static int offsetX;
	public static int offsetY;
	public static int stepHeight;
	public static int stepX;
	public static int stepY;
	public static int shotX;
	public static int shotY;
	public static int animHeight;
	public static int shotDx;
	public static int shotDy;
	public static int hoverX;
	public static int hoverY;
	public static int shotHeight;
	public static int slideToX;
	public static int slideToY;
	public static int aimTileX;
	public static int aimTileY;
	public static int animUnit;
	public static int shotType;
	public static boolean shotRecentred;
	public static int shotViewX;
	public static int shotViewY;
	public static int hitX;
	public static int hitY;
	public static int impactX;
	public static int impactY;
	public static int impactType;
	public static int impactExtra;
	public static int shotPower;
	public static int impactDamage;
	public static ChunkRecord unitSprite = null;
	public static int[] tileSlots = new int[2];

	public int posY;
	public int elevation;
	public int heading;
	public int targetX;
	public int targetY;
	public int status;
	public boolean playerOwned;
	public boolean active;
	public boolean lockFlag;
	public boolean visible;
	public int behaviour;
	public int pathId;
	public int drawY;
	public int weaponId;
	public int charges;
	public int armorId;
	public int armorValue;
	public int shotCost;
	public int fireMode;
	public Vector inventory;
	public int walkOffsetX;
	public int walkOffsetY;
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
	public static short[] glyphRows;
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

	public static StringBuffer buttonNumber;

	static 
	{
		buttonNumber = new StringBuffer();
	}

	public ChunkRecord() {}

	/**
	 * DataOutputStream.writeUTF emits a two-byte length followed by modified UTF-8, so the
	 * returned array always starts with that length prefix; strings whose encoding exceeds 65535
	 * bytes make it throw UTFDataFormatException.
	 */
	public static byte[] toUtfBytes(String s) throws IOException
	{
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream dos;
		(dos = new DataOutputStream(byteStream)).writeUTF(s);
		return byteStream.toByteArray();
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
		// Calendar.getInstance uses the default time zone, so the same time value can print
		// differently on devices set to other zones.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(time));
		// Calendar.MONTH is zero-based, hence the +1; for example, 5 March at 09:07 prints as
		// "5.03 9:07", with only month and minute padded to two digits.
		int month = calendar.get(Calendar.MONTH) + 1;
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
	public static boolean applyImpact(int x, int y, int mode, int param) {
		boolean hit = false;
		switch (mode) {
			case 6: {
				int index = unitIndexAt(x, y);
				if (index >= 0 && applyDamage(index, param)) {
					hit = true;
				}
				break;
			}
		}
		// The marker is drawn for every mode and outcome; with x 50, targetTileX 10 and viewTiles
		// 8, its left edge is 50 - 10 + 4 - 3 = 41.
		drawTileGrid(x - targetTileX + viewTiles / 2 - 3,
				y - targetTileY + viewTiles / 2 - 1, 3, 4);
		return hit;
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
				layer1 = findEntry(x + 1, y, 3);
				layer4 = findEntry(x + 1, y, 2);
				nx = x + 1;
				ny = y;
				break;
			case 1:
				layer1 = findEntry(x, y + 1, 3);
				layer2 = findEntry(x, y + 1, 1);
				nx = x;
				ny = y + 1;
				break;
			case 2:
				layer1 = findEntry(x - 1, y, 3);
				layer4 = findEntry(x, y, 2);
				nx = x - 1;
				ny = y;
				break;
			case 3:
				layer1 = findEntry(x, y - 1, 3);
				layer2 = findEntry(x, y, 1);
				nx = x;
				ny = y - 1;
				break;
			case 4:
				layer1 = findEntry(x + 1, y + 1, 3);
				layer2 = findEntry(x, y + 1, 1);
				layer3 = findEntry(x + 1, y + 1, 1);
				layer4 = findEntry(x + 1, y, 2);
				layer5 = findEntry(x + 1, y + 1, 2);
				nx = x + 1;
				ny = y + 1;
				break;
			case 5:
				layer1 = findEntry(x - 1, y + 1, 3);
				layer2 = findEntry(x, y + 1, 1);
				layer3 = findEntry(x - 1, y + 1, 1);
				layer4 = findEntry(x, y + 1, 2);
				layer5 = findEntry(x, y, 2);
				nx = x - 1;
				ny = y + 1;
				break;
			case 6:
				layer1 = findEntry(x - 1, y - 1, 3);
				layer2 = findEntry(x, y, 1);
				layer3 = findEntry(x - 1, y, 1);
				layer4 = findEntry(x, y, 2);
				layer5 = findEntry(x, y - 1, 2);
				nx = x - 1;
				ny = y - 1;
				break;
			case 7:
				layer1 = findEntry(x + 1, y - 1, 3);
				layer2 = findEntry(x, y, 1);
				layer3 = findEntry(x + 1, y, 1);
				layer4 = findEntry(x + 1, y - 1, 2);
				layer5 = findEntry(x + 1, y, 2);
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
		if (getEntryExtra(layer1) - time / 9 > offset) {
			code = 4;
		}
		if (getUnitHeight(unitIndexAt(nx, ny), true) - time >= offset) {
			code = 6;
		}
		if ((nx < 0) | (ny < 0) | (nx >= mapWidth) | (ny >= mapHeight)) {
			code = 1;
		}
		if ((getEntryExtra(layer2) - time / 9 > offset) |
				(getEntryExtra(layer3) - time / 9 > offset)) {
			code = 2;
		}
		if ((getEntryExtra(layer4) - time / 9 > offset) |
				(getEntryExtra(layer5) - time / 9 > offset)) {
			code = 3;
		}
		return code;
	}

	// Steps along the line from (fromX, fromY, fromZ) to (toX, toY, toZ) in fixed-point units of 1/100.
	// When out is given it receives the last cell, height, direction and blocking code.
	public static boolean traceLine(int fromX, int fromY, int fromZ, int toX, int toY, int toZ,
									boolean throughUnits, int[] out) {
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
				// Codes 2, 3 and 4 always stop the trace. Code 6 stops it only when throughUnits is
				// false, and then counts as arrival only if the blocked cell is the target itself.
				if (code == 2 | code == 3 | code == 4) {
					break;
				}
				if ((code == 6) & !throughUnits) {
					if ((nx == toX) & (ny == toY)) {
						arrivalCode = 1;
					}
					break;
				}
			}
			// Reaching the target ends the trace only when out is null. When out is given the line
			// keeps going past the target, and arrival can then only come from the code-6 branch,
			// so with out given and throughUnits true the result is always false.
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
			grid[i] = 126;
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
		grid[(toX + 1) + (toY + 1) * width] = 125;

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
	public static int turnDelta(int from, int to) {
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
 * drawTileGrid, which paints a region into the image chosen by frontBuffer, and drawView blits
 * that image to the screen. moveView, reached directly or through panHalf, scrolls by
 * copying one image into the other at an offset. It keeps the sub-tile offset in scrollPx and scrollPy and
 * moves targetTileX and targetTileY when a whole tile is crossed. tileToPixel and toTile convert
 * between map tiles and screen pixels using the same center, offset and viewTiles.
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
		long seedlong = random.nextInt() & Integer.MAX_VALUE;
		long maxvallong = maxval;
		// The masked value is below 2^31, so the product shifted right by 31 lies in [0, maxval)
		// when maxval is positive; a value of 2^30 with maxval 100 gives 50.
		return (int) (maxvallong * seedlong >>> 31);
	}

	/**
	 * Computes (15*skill*aim)/dist/100, clamped to at most 99; negative results give 1, while a result
	 * of exactly 0 is returned as 0. With skill = 100, aim = 10 and dist = 3 this is 15000/3/100 = 50.
	 */
	public static int chanceOfHit(int dist, int skill, int aim) {
		if (dist == 0) {
			return 1;
		}

		int chance = (15 * skill * aim) / dist / 100;

		if (chance >= 100) {
			return 99;
		}
		if (chance < 0) {
			return 1;
		}

		return chance;
	}

	/**
	 * Returns {x, y, deviation}. A roll below hitChance keeps (toX, toY) with deviation 0. Otherwise the
	 * point moves 1 to 3 tiles, with a random sign, across the axis of travel from (fromX, fromY).
	 */
	public static int[] computeImpact(int hitChance, int toX, int toY, int fromX, int fromY) {
		int[] result = new int[3];

		int dice = ChunkRecord.randomScaled(100);
		if (dice < hitChance) {
			result[0] = toX;
			result[1] = toY;
			result[2] = 0;
		} else {

			int shift = ChunkRecord.randomScaled(3) + 1;
			int dice2 = ChunkRecord.randomScaled(2);
			if (dice2 != 0) {
				shift = -shift;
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
			switch (directionBetween(fromX, fromY, toX, toY)) {
			case ChunkRecord.DIR_LEFT:
			case ChunkRecord.DIR_RIGHT:
				result[0] = toX + shift;
				result[1] = toY;
				break;
			case ChunkRecord.DIR_UP:
			case ChunkRecord.DIR_DOWN:
				result[0] = toX;
				result[1] = toY + shift;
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
		// Counts digits by dividing by 10 until nothing is left.
		for (int rest = n_local / 10; rest != 0; rest /= 10) {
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

	public static int challengeScore(int attacks, int turnsPlayed, int damageTaken){
		// A weighted sum of 450, from attacks = turnsPlayed = damageTaken = 10, gives 2222. A sum
		// of 0 throws ArithmeticException.
		return (1000000 / (15*attacks + 20*turnsPlayed + 10*damageTaken));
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
		frontBuffer = 0;
		viewTiles = 15;

	}

	public static void releaseBuffers() 
	{
		for (int i = 0; i < 2; i++) {
			tileImages[i] = null;
			graphicsBuffers[i] = null;
		}

	}

	/**
	 * Paints both images through redraw, which draws into whichever one frontBuffer selects,
	 * then leaves image 0 in front.
	 */
	public static void resetView() {

		frontBuffer = 0;
		redraw();
		frontBuffer++;
		redraw();
		frontBuffer = 0;
	}

	/**
	 * Projects map tile coordinates to screen pixels in place, lifting the point by height. With
	 * the view centered on (0,0), zero scroll and viewTiles 15, tile (0,0) maps to (100,100).
	 */
	public static void tileToPixel(int[] worldMapCoords, int height) {

		int mapx = worldMapCoords[0] - targetTileX;
		int mapy = worldMapCoords[1] - targetTileY;

		mapx += viewTiles / 2;
		mapy += viewTiles / 2;

		worldMapCoords[0] = ((mapx - mapy) * TILE_WIDTH) / 2
		+ 100 + scrollPx;
		worldMapCoords[1] = ((mapx + mapy) * TILE_HEIGHT) / 2 - 50 + 10
		- height + scrollPy;

	}

	/**
	 * Inverse of tileToPixel, done in hundredths so the division keeps precision. With the settings
	 * above, (100,100) at height 0 gives back (0,0). When viewTiles is odd, 50 is added to each
	 * value before the final division by 100.
	 */
	public static void toTile(int[] coords, int height) {

		boolean oddView = (viewTiles & 1) > 0;

		int halfX = (coords[0] - scrollPx) * 100 / 2;
		int yHundredths = (coords[1] - scrollPy) * 100;

		int tileX = (yHundredths + height * 100 + halfX) / (2 * 10);
		tileX += (targetTileX * 100);
		tileX -= (viewTiles * 100) / 2;
		tileX = tileX + (oddView ? 50 : 0);
		tileX /= 100;

		int tileY = (yHundredths + height * 100 - halfX)
		/ (2 * 10);
		tileY += (targetTileY * 100);
		tileY -= (viewTiles * 100) / 2 - 500;
		tileY = tileY + (oddView ? 50 : 0);
		tileY /= 100;

		coords[0] = tileX;
		coords[1] = tileY;

	}

	/**
	 * Reports whether a tile projects inside the band x 40..168 and y 20..164. It writes into the
	 * shared pointScratch, which must hold at least two entries.
	 */
	public static boolean isOnScreen(int x, int y) {
		pointScratch[0] = x;
		pointScratch[1] = y;
		tileToPixel(pointScratch, 0);

		if (pointScratch[0] < 40 | pointScratch[0] > 168
		| pointScratch[1] < 20 | pointScratch[1] > 164) {
			return false;
		}

		return true;
	}

	public synchronized static void drawView(Graphics g) 
	{


		// Anchor 20 is TOP|LEFT; the image is drawn one tile up and to the left of the screen
		// origin.
		g.drawImage(tileImages[frontBuffer], -TILE_WIDTH, -TILE_HEIGHT, 20);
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
		int restX = 0, restY = 0;

		// Cuts the shift so the offset stops exactly at one tile, leaving the rest in restX or
		// restY for a second copy. With scrollPx 30 and a shift of 25, the copy moves 10 and restX is
		// 15.
		if (right_offset + scrollPx > TILE_WIDTH) {
			restX = right_offset - TILE_WIDTH + scrollPx;
			right_offset = TILE_WIDTH - scrollPx;
		} else if (right_offset + scrollPx < -TILE_WIDTH) {
			restX = right_offset + TILE_WIDTH + scrollPx;
			right_offset = (-TILE_WIDTH) - scrollPx;
		}
		if (bottom_offset + scrollPy > TILE_HEIGHT) {
			restY = bottom_offset - TILE_HEIGHT + scrollPy;
			bottom_offset = TILE_HEIGHT - scrollPy;
		} else if (bottom_offset + scrollPy < -TILE_HEIGHT) {
			restY = bottom_offset + TILE_HEIGHT + scrollPy;
			bottom_offset = (-TILE_HEIGHT) - scrollPy;
		}

		oldbufferindex = frontBuffer;
		frontBuffer++;

		if (frontBuffer > 1) {
			frontBuffer = 0;
		}

		// The target image is cleared to black first, so the strip the shifted copy leaves empty
		// is black until markRegion repaints it.
		graphicsBuffers[frontBuffer].setColor(0);
		graphicsBuffers[frontBuffer].fillRect(0, 0, 240, 180);
		graphicsBuffers[frontBuffer].drawImage(tileImages[oldbufferindex], right_offset,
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
		if (((restX != 0) | (restY != 0))) {
			oldbufferindex = frontBuffer;
			frontBuffer++;
			if (frontBuffer > 1) {
				frontBuffer = 0;
			}
			graphicsBuffers[frontBuffer].setColor(0);
			graphicsBuffers[frontBuffer].fillRect(0, 0, 240, 180);
			graphicsBuffers[frontBuffer].drawImage(tileImages[oldbufferindex], restX, restY, 20);
		}
		if (restX != 0) {
			scrollPx = restX;
		}
		if (restY != 0) {
			scrollPy = restY;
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
	 * mode picks the size and offset of the redrawn window and sets flippedWalk, which turns the
	 * traversal in drawTileGrid. Mode -1 and unknown modes leave flippedWalk unchanged, and unknown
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
		// Subtracting targetTileX and adding viewTiles/2 cancels the conversion in drawTileGrid, so
		// the window starts at map column posx - marginX and map row posy - marginY.
		drawTileGrid(posx - targetTileX + viewTiles / 2 - marginX, posy
				- targetTileY + viewTiles / 2 - marginY, length, width);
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

		int ctrx = targetTileX + xstart - viewTiles / 2;
		int ctry = targetTileY + ystart - viewTiles / 2;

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

		int clipx = graphicsBuffers[frontBuffer].getClipX();
		int clipy = graphicsBuffers[frontBuffer].getClipY();
		int clipheight = graphicsBuffers[frontBuffer].getClipHeight();
		int clipwidth = graphicsBuffers[frontBuffer].getClipWidth();


		graphicsBuffers[frontBuffer].setClip(ax, ay, width_t, height_t);
		graphicsBuffers[frontBuffer].setColor(0);
		graphicsBuffers[frontBuffer].fillRect(ax, ay, width_t, height_t);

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
						drawUnitTile(graphicsBuffers[frontBuffer], xnew, ynew, k + ctrx, u
								+ ctry);
					} else {
						drawUnitTile(graphicsBuffers[frontBuffer], xnew, ynew, u + ctrx, k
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

						drawUnitTileFull(graphicsBuffers[frontBuffer], xnew, ynew, k
								+ ctrx, u + ctry);
					} else {

						drawUnitTileFull(graphicsBuffers[frontBuffer], xnew, ynew, u
								+ ctrx, k + ctry);
					}

				}
				xnew = flippedWalk ? xnew + TILE_WIDTH / 2 : xnew - TILE_WIDTH / 2;
				ynew = ynew + TILE_HEIGHT / 2;
			}
		}
		graphicsBuffers[frontBuffer].setClip(clipx, clipy, clipwidth, clipheight);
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

	public static void loadAiTables(DataInputStream in) throws IOException {
		// The four blocks are read in a fixed order, so the stream must hold them in this order.
		moveTable = Assets.readByteArray(in, Assets.readInt(in));
		coordTable = Assets.readByteArray(in, Assets.readInt(in));
		pathNodes = Assets.readByteArray(in, Assets.readInt(in));
		offsetTable = Assets.readByteArray(in, Assets.readInt(in));

		// slotCoords must hold at least six entries; each is reset to -1.
		for (int i = 0; i < 6; i++) {
			slotCoords[i] = -1;
		}
		aiActive = false;
	}

	public static void clearAiTables() {
		moveTable = null;
		coordTable = null;
		pathNodes = null;
		offsetTable = null;
	}

	/**
	 * The index stays -1 unless selectFirst(false) succeeds. In that case candidate becomes
	 * current before initAi runs, and only then is the game marked active and the screen
	 * reset.
	 */
	public static void startAiTurn() {
		currentIndex = -1;

		aiState = 0;

		if (selectFirst(false)) {
			currentIndex = candidate;
			initAi();
		}
		aiProgress = 0;
		aiActive = true;
		
		GameState.setOverlay(true);
		
		GameMidlet.instance.gameScreen.requestRepaint();
		
		
	}

	public static void stopAiTurn() {
		aiActive = false;
	}

  // clip of Assets.sounds started last by playSound, stopped by stopSound
  public static AudioClip currentClip;

  /**
   * Reads one record: a 2-byte little-endian key into kind, a 1-byte type tag into count, a
   * 4-byte little-endian length into level, then that many payload bytes decoded by tag into
   * payload. A null stream gives an empty record. Hitting end of stream on the key, an unknown tag
   * or any exception gives null.
   */
  public static ChunkRecord readValue(InputStream inputStream) {
    ChunkRecord record = new ChunkRecord(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    if (inputStream == null) return record;
    try {
      byte[] key = new byte[2];
      if (readFully(inputStream, key) == -1) return null;
      // Little-endian, so key bytes 0x34 0x12 give 0x1234 = 4660; masking with 255 keeps bytes
      // unsigned.
      record.kind = (key[0] & '\377') | ((key[1] & '\377') << 8);
      byte[] tag = new byte[1];
      readFully(inputStream, tag);
      record.count = tag[0] & '\377';
      byte[] length = new byte[4];
      readFully(inputStream, length);
      // A length with the top bit set is negative, so the array allocation below throws and the
      // catch returns null.
      record.level = (length[0] & '\377') | ((length[1] & '\377') << 8)
             | ((length[2] & '\377') << 16)
             | ((length[3] & '\377') << 24);
      byte[] data = new byte[record.level];
      readFully(inputStream, data);
      switch (record.count) {
        default:
          return null;

        case 1: // '\001'
          // True only when the first byte is exactly 1; any other value decodes as false.
          boolean booleanValue = data[0] == 1;
          record.payload = new Boolean(booleanValue);
          break;

        case 2: // '\002'
          byte byteValue = data[0];
          record.payload = new Byte(byteValue);
          break;

        case 3: // '\003'
          // Bytes 0xFE 0xFF build 0xFFFE, which the short cast turns into -2.
          short shortValue = (short) ((data[0] & '\377') | ((data[1] & '\377') << 8));
          record.payload = new Short(shortValue);
          break;

        case 4: // '\004'
          int intValue = (data[0] & '\377') | ((data[1] & '\377') << 8)
                        | ((data[2] & '\377') << 16)
                        | ((data[3] & '\377') << 24);
          record.payload = new Integer(intValue);
          break;

        case 5: // '\005'
          // Masking with 255L makes each byte a long before shifting, so shifts of 32 to 56 bits
          // are not lost as they would be in int arithmetic.
          long longValue = data[0] & 255;
          for (int i = 1; i < 8; i++)
            longValue |= (data[i] & 255L) << i * 8;

          record.payload = new Long(longValue);
          break;

        case 6: // '\006'
          try {
            // If conversion fails, payload stays null but the record is still returned.
            record.payload = fromUtfBytes(data);
          } catch (IOException ioexception) {
            System.out.println((new StringBuffer("Array->string")).append(ioexception.toString()).toString());
            ioexception.printStackTrace();
          }
          break;

        case 7: // '\007'
          record.payload = data;
          break;
      }
    } catch (Exception exception) {
      System.out.println((new StringBuffer()).append(formatTimestamp(System.currentTimeMillis())).append(": getNextChunk(): ").append(exception.toString()).toString());
      exception.printStackTrace();
      return null;
    }
    return record;
  }

  /**
   * Splits the code bytes into two-character strings; with 6 bytes this gives 3 codes, and an odd
   * trailing byte is ignored.
   */
  public static void loadLanguages() {
    byte[] languages = Assets.loadListBytes();
    languageCodes = new String[languages.length / 2];
    for (int i = 0; i < languages.length / 2; i++)
      languageCodes[i] = new String(languages, i * 2, 2);
  }

  /**
   * Wraps to 0 after the last language, so with 3 codes the index goes 0, 1, 2, 0.
   */
  public static int nextLanguage() {
    languageIndex++;
    if (languageIndex > languageCodes.length - 1) languageIndex = 0;
    return languageIndex;
  }

  /**
   * A null argument means "en", and only the first two characters are used, so lang must have at
   * least two. If the code is not listed, languageIndex keeps its old value. A failed load falls
   * back to index 0 and the "en" table.
   */
  public static void setLanguage(String lang) {
    String language = "en";
    if (lang != null) language = lang.substring(0, 2);
    for (int i = 0; i < languageCodes.length; i++) {
      if (language.equals(languageCodes[i])) {
        languageIndex = i;
        break;
      }
    }
    labelCache.clear();
    if (!loadStrings(language)) {
      languageIndex = 0;
      loadStrings("en");
    }
  }

  /**
   * Reloads the table for the current index, with the same fallback to index 0 and "en".
   */
  public static void reloadLanguage() {
    String language = languageCodes[languageIndex];
    labelCache.clear();
    if (!loadStrings(language)) {
      languageIndex = 0;
      loadStrings("en");
    }
  }

  // reads key/value pairs until end of stream or a "###" marker
  public static boolean loadStrings(String langKey) {
    // Returns false only when the key is null or the resource can't be opened. Reaching end of
    // stream raises EOFException, which ends the loop with true, and a later duplicate key
    // replaces the earlier value.
    if (langKey == null) return false;
    DataInputStream stream = Assets.openStream(langKey);
    if (stream == null) return false;
    try {
      String key;
      String value;
      while ((key = stream.readUTF()) != null) {
        if ((value = stream.readUTF()) == null) break;
        // The marker stops reading whether it appears as a key or as a value.
        if ((key.equals("###")) | (value.equals("###"))) break;
        labelCache.put(key, value);
      }
    } catch (EOFException e) {
      return true;
    } catch (IOException e) {
      return true;
    } finally {
      try {
        stream.close();
      } catch (IOException e) {
      }
    }
    return true;
  }

  /**
   * A missing key comes back unchanged, while lastLookup is set to null.
   */
  public static String translate(String key) {
    lastLookup = (String)labelCache.get(key);
    if (lastLookup == null) return key;
    return lastLookup;
  }

  /**
   * Opens the archive, skips its 4-byte header and builds the name, offset and size tables from
   * the index that follows.
   */
  public ChunkRecord(String resourcePath) throws IOException {
    byteData = new byte[24];
    this.label = resourcePath;
    DataInputStream stream = openResource();
    skipFully(stream, 4);
    readIndex(stream);
    stream.close();
  }

  public DataInputStream openResource() {
    InputStream resourceStream = getClass().getResourceAsStream(label);
    return new DataInputStream(resourceStream);
  }

  /**
   * The first int is the index size in bytes, and each entry takes 32 bytes (a 24-byte name plus
   * two ints), so 96 gives 3 entries. An IOException leaves the later array slots at null or zero.
   */
  public void readIndex(DataInputStream dataInputStream) {
    try {
      int i = dataInputStream.readInt() / 32;
      entryNames = new String[i];
      childLinks = new int[i];
      itemHistory = new int[i];
      for (int j = 0; j < i; j++)
        readEntry(dataInputStream, j);

      return;
    } catch (IOException _ex) {
      return;
    }
  }

  // entry names are stored inverted and zero-terminated in 24 bytes
  public void readEntry(DataInputStream dataInputStream, int i) throws IOException {
    // Inverts every byte in byteData in place. The name ends at the first byte whose inverse is
    // zero, or fills all 24 bytes.
    readFully(dataInputStream, byteData, byteData.length);
    int j;
    for (j = 0; j < 24; j++)
      if ((byteData[j] ^= -1) == 0) break;

    entryNames[i] = new String(byteData, 0, j);
    // Both ints are big-endian as DataInputStream reads them: the offset from the start of the
    // resource, then the entry size.
    childLinks[i] = dataInputStream.readInt();
    itemHistory[i] = dataInputStream.readInt();
  }

  /**
   * Repeats read until exactly length bytes are in data; a negative count means end of stream and throws
   * IOException.
   */
  public static void readFully(DataInputStream dataInputStream, byte data[], int length)
      throws IOException {
    int j = 0;
    int k;
    do {
      if (j >= length) break;
      k = dataInputStream.read(data, j, length - j);
      j += k;
      if (k < 0 || j > length) throw new IOException();
    } while (true);
  }

  /**
   * Same loop for skip, so the stream moves forward exactly i bytes.
   */
  public static void skipFully(DataInputStream dataInputStream, int i)
      throws IOException {
    int j = 0;
    int k;
    do {
      if (j >= i) break;
      k = (int) dataInputStream.skip(i - j);
      j += k;
      if (k < 0 || j > i) throw new IOException();
    } while (true);
  }

  /**
   * Opens a fresh stream from the start of the resource and skips to the entry's offset. A skip
   * failure is ignored and the stream is returned anyway.
   */
  public DataInputStream entryStream(int entry) {
    DataInputStream stream = openResource();
    try {
      skipFully(stream, childLinks[entry]);
    } catch (IOException e) {}
    return stream;
  }

  public DataInputStream openEntry(String name) {
    return indexOf(name) < 0 ? null : entryStream(indexOf(name));
  }

  public DataInputStream openStream(String name) {
    return openEntry(name);
  }

  /**
   * Compares up to the first 24 characters of name, case-sensitively, against each stored name and
   * returns the first match or -1. A stored name shorter than that prefix never matches.
   */
  public int indexOf(String name) {
    int i = 0;
    int length = Math.min(name.length(), 24);
    for (; i < getEntryCount() && !name.regionMatches(false, 0, entryNames[i], 0, length); i++) {}
    if (i < getEntryCount())
      return i;
    return -1;
  }

  public int getEntryCount() {
    return entryNames.length;
  }

  public int entryLength(int entry) {
    return itemHistory[entry];
  }

  public int entryLengthOf(String name) {
    return entryLength(indexOf(name));
  }

  public static void setDisplay(Display newDisplay) {
    display = newDisplay;
  }

  public static void stopSound() {
    if (playerManager != null) {
      playerManager.stopCurrent();
    }
    if (currentClip != null) {
      currentClip.stop();
    }
  }

  /**
   * Synchronized on the class, so it can't overlap another static synchronized call.
   */
  public static synchronized void stopSoundSync() {
    if (playerManager != null) {
      playerManager.stop();
    }
    if (currentClip != null) {
      currentClip.stop();
    }
  }

  // a sound only interrupts a playing one of lower priority
  public static void playSound(AudioClip clip, int priority) {
    if (GameState.volume != 0) {
      if (priority >= soundPriority) {
        soundPriority = priority;
        stopSound();
        currentClip = clip;
        if (currentClip != null) currentClip.play(1, 3);
      }
    }
  }

  public static void playSound(int soundIndex) {
    // Indexed sounds always use priority 1.
    playSound(Assets.sounds[soundIndex], 1);
  }

  public static void vibrateDevice() {
    // Vibrates for 500 ms, only when a display was set and GameState.vibrationOn is 1.
    if (display != null && GameState.vibrationOn == 1) {
      display.vibrate(500);
    }
  }

  /**
   * Font role: kind and count bound the character range, originX is the column count, byteData
   * holds widths indexed from the first character, and the cell size is the image size divided by
   * columns and rows.
   */
  public ChunkRecord(Image image, byte[] widths, int firstChar, int lastChar, int rows, int columns) {
    this.image = image;
    kind = firstChar;
    count = lastChar;
    originX = columns;
    byteData = widths;
    originY = image.getWidth() / columns;
    actionPoints = image.getHeight() / rows;
  }

  public boolean hasGlyph(char letter) {
    if (letter >= kind && letter <= count)
      return true;
    return false;
  }

  public int glyphWidth(char letter) {
    // A character outside the range gets half the cell width, for example 6 for a 12-pixel cell.
    if (letter >= kind && letter <= count)
      return byteData[letter - kind];
    return originY >>> 1;
  }

  public int maxGlyphHeight() {
    return actionPoints;
  }

  public int maxGlyphWidth() {
    return originY;
  }

  public int glyphHeight() {
    return actionPoints;
  }

  /**
   * With first character 32 and 16 columns, 'A' (65) is index 33, so it is row 2, column 1. The
   * image is drawn shifted left one cell and up two rows, with anchor 20 (TOP|LEFT), so the glyph
   * falls inside the clip. clipRect only narrows the current clip, so the caller must reset the
   * clip between characters.
   */
  public void drawGlyph(Graphics g, int x, int y, char letter) {
    if (letter >= kind && letter <= count) {
      attackSkill = letter - kind;
      defense = attackSkill / originX;
      posX = attackSkill % originX;
      g.clipRect(x, y, glyphWidth(letter), maxGlyphHeight());
      g.drawImage(image, x - posX * originY,
                  y - defense * actionPoints, 20);
    }
  }

  public static void countObjectDefs() {
    // A 45-byte table gives 3 definitions.
    ChunkRecord.objectDefCount = objectDefs.length / 15;
  }

  // each placed object takes 5 bytes: id, layer, x, y, frame
  public static void loadMapObjects(DataInputStream dataInputStream)
      throws IOException {
    // Reads a length, then that many bytes, and builds one object per 5 bytes. Bytes are signed,
    // so values above 127 come out negative.
    byte objectBytes[] = Assets.readByteArray(dataInputStream, Assets.readInt(dataInputStream));
    mapObjects = new Vector();
    for (int i = 0; i < objectBytes.length / 5; i++) {
      ChunkRecord gameObject = new ChunkRecord(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
      gameObject.kind = objectBytes[i * 5];
      // A layer byte of -1 takes its value from the definition: getClipSize for types 0 and 1,
      // getBaseAmount for type 2, and 0 otherwise.
      if (objectBytes[i * 5 + 1] == -1) {
        if ((getObjectType(gameObject.kind) == 0)
            | (getObjectType(gameObject.kind) == 1))
          gameObject.count = getClipSize(gameObject.kind);
        else if (getObjectType(gameObject.kind) == 2)
          gameObject.count = getBaseAmount(gameObject.kind);
      } else gameObject.count = objectBytes[i * 5 + 1];
      gameObject.level = objectBytes[i * 5 + 2];
      gameObject.originX = objectBytes[i * 5 + 3];
      gameObject.originY = objectBytes[i * 5 + 4];
      mapObjects.addElement(gameObject);
    }

    // Marks every loaded object's cell as occupied once all objects are read.
    for (int i = 0; i < mapObjects.size(); i++)
      setReserved(
          getObjectX(i), getObjectY(i),
          true);

  }

  public static void clearMapObjects() {
    // Drops the list entirely, so loadMapObjects must run again before addObject.
    if (mapObjects == null) return;
    for (int i = 0; i < mapObjects.size(); i++) {
      mapObjects.setElementAt(null, i);
    }
    mapObjects = null;
  }

  public static void addObject(int id, int layer, int x, int y, int frame) {
    ChunkRecord gameObject = new ChunkRecord(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    gameObject.kind = id;
    gameObject.count = layer;
    gameObject.level = x;
    gameObject.originX = y;
    gameObject.originY = frame;
    mapObjects.addElement(gameObject);
    setReserved(x, y, true);
  }

  /**
   * Later indices shift down by one. The cell is marked free only when no other object still
   * stands on it.
   */
  public static void removeObject(int index) {
    ChunkRecord o = (ChunkRecord) mapObjects.elementAt(index);
    mapObjects.removeElementAt(index);

    if (!hasObjectAt(o.level, o.originX)) setReserved(o.level, o.originX, false);

  }

  // collects visible objects within one cell of (x, y)
  public static int collectCellItems(int[] array, int x, int y) {
    // Writes mapObjects indices into array, which must be large enough, and returns how many were
    // written. An object at x 4 to 6 matches x = 5, and definitions whose visible flag is not 1
    // are skipped.
    int k = 0;
    for (int i = 0; i < mapObjects.size(); i++) {
      ChunkRecord gameObject = (ChunkRecord) mapObjects.elementAt(i);
      if (!isVisible(gameObject.kind))
        continue;
      if ((gameObject.level <= x + 1) & (gameObject.level >= x - 1) & (gameObject.originX <= y + 1) & (gameObject.originX >= y - 1)) {
        array[k] = i;
        k++;
      }
    }
    return k;
  }

  /**
   * Checks for an exact cell match and ignores the visibility flag.
   */
  public static boolean hasObjectAt(int x, int y) {
    boolean result = false;
    for (int i = 0; i < mapObjects.size(); i++) {
      ChunkRecord gameObject = (ChunkRecord) mapObjects.elementAt(i);
      if (gameObject.level == x && gameObject.originX == y) {
        result = true;
        break;
      }
    }
    return result;
  }

  public static int getObjectId(int index) {
    ChunkRecord gameObject = (ChunkRecord) mapObjects.elementAt(index);
    return gameObject.kind;
  }

  public static int getObjectX(int index) {
    ChunkRecord gameObject = (ChunkRecord) mapObjects.elementAt(index);
    return gameObject.level;
  }

  public static int getObjectY(int index) {
    ChunkRecord gameObject = (ChunkRecord) mapObjects.elementAt(index);
    return gameObject.originX;
  }

  public static int getObjectFrame(int index) {
    ChunkRecord gameObject = (ChunkRecord) mapObjects.elementAt(index);
    return gameObject.originY;
  }

  public static int getObjectLayer(int index) {
    ChunkRecord gameObject = (ChunkRecord) mapObjects.elementAt(index);
    return gameObject.count;
  }

  public static int getObjectType(int id) {
    // Each definition accessor reads one signed byte at a fixed offset within the id's 15-byte
    // block, starting at id * 15.
    return objectDefs[id * 15];
  }

  public static int getAccuracy(int index) {
    return objectDefs[index * 15 + 6];
  }

  public static int getRecordOffsetB(int i) {
    return objectDefs[i * 15 + 7];
  }

  public static int getWeight(int index) {
    return objectDefs[index * 15 + 9];
  }

  public static int getStartFrame(int i) {
    return objectDefs[i * 15 + 8];
  }

  public static int getAmmoId(int i) {
    return objectDefs[i * 15 + 10];
  }

  public static int getClipSize(int i) {
    return objectDefs[i * 15 + 11];
  }

  public static boolean isGuarded(int i) {
    // Flag bytes count as true only when they equal exactly 1.
    if (objectDefs[i * 15 + 12] == 1)
      return true;
    return false;
  }

  public static boolean isVisible(int i) {
    if (objectDefs[i * 15 + 13] == 1)
      return true;
    return false;
  }

  public static boolean isDrawnOnGround(int i) {
    if (objectDefs[i * 15 + 14] == 1)
      return true;
    return false;
  }

  public static int getRecordAttack(int i) {
    return objectDefs[i * 15 + 5];
  }

  public static int getRecordPower(int i) {
    return objectDefs[i * 15 + 4];
  }

  public static int getBaseAmount(int i) {
    // Types 0, 1, 2, 3 and 5 derive a value from the start-frame byte, and every other type gives
    // 0.
    int result = 0;
    int type = getObjectType(i);
    int base = getStartFrame(i);
    int amount;
    switch (type) {
      case 0:
        // random value between three quarters of base and base
        int quarter = base / 4 * 3;
        amount = randomScaled(base - quarter) + quarter;
        break;

      case 1:
        amount = 0;
        break;

      case 3:
      case 5:
      case 2:
        amount = base;
        break;

      default:
        return result;
    }
    result = amount;

    return result;
  }

  /**
   * Returns the first type-4 definition with a matching start frame. A 0 is returned when none
   * matches, which can't be told apart from definition 0.
   */
  public static int getLootObject(int startFrame) {
    for (int i = 0; i < objectDefCount; i++)
      if (getObjectType(i) == 4) {
        if (getStartFrame(i) == startFrame) {
          return i;
        }
      }

    return 0;
  }

  public static void drawObjectsAt(Graphics graphics, int tileX, int tileY, int x, int y) {
    // Draws only active objects on exactly this cell, and lifts each one 9 pixels per frame unit:
    // a frame of 2 draws at y - 18.
    if (isOnScreen(tileX, tileY)) {
      for (int i2 = 0; i2 < mapObjects.size(); i2++) {
        ChunkRecord gameObject = (ChunkRecord) mapObjects.elementAt(i2);
        if (!isDrawnOnGround(gameObject.kind))
          continue;
        if ((gameObject.level == tileX) && (gameObject.originX == tileY))
          Assets.sprites[0].drawFrame(graphics, objectDefs[gameObject.kind * 15 + 3], x, y - (gameObject.originY * 9));

      }
    }
  }

  /**
   * Rejects indices outside the loaded definitions, and a byte of -1 means no sprite. The frame is
   * byte * 4 + x, so byte 3 with x = 1 gives frame 13.
   */
  public static void drawOverlay(Graphics graphics, int index, int x, int y, int z) {
    if ((index < 0) || (index > ChunkRecord.objectDefCount - 1))
      return;

    if (objectDefs[index * 15 + 2] == -1)
      return;
    Assets.sprites[1].drawFrame(graphics, objectDefs[index * 15 + 2] * 4 + x, y, z);
  }

  public static void drawIcon(Graphics graphics, int index, int x, int y) {
    if ((index < 0) || (index > ChunkRecord.objectDefCount - 1))
      return;

    // A byte of -1 means the definition has no icon.
    if (objectDefs[index * 15 + 1] == -1) {
      return;
    } else {
      Assets.sprites[2].drawFrame(graphics, objectDefs[index * 15 + 1], x, y);

    }
  }

  /**
   * Ignores every argument, so all fields start at zero or null.
   */
  public ChunkRecord(int i1, int i2, int i3, int i4, int i5, int i6, int i7, int i8, int i9, int i10, int i11, int i12) {}

  public static void startGame() {
    currentSlot = -1;
  }

  /**
   * Saving to a slot other than the current one deletes that slot's store first, so it is rebuilt
   * from scratch. Settings and units are always written. The level records come from different
   * places depending on the branch, and currentSlot changes only after everything succeeds; any
   * failure sets GameState.pendingNotice.
   */
  public static void saveSlot(int slot, boolean skipCopy) {
    if (slot != currentSlot) try {
      RecordStore.deleteRecordStore((new StringBuffer("slot")).append(slot).toString());
    } catch (Exception exception) {}
    try {
      RecordStore recordStore = openSlotStore(slot);
      if (recordStore.getNumRecords() == 0) createEmptyRecords(recordStore);
      saveSlotSettings(recordStore);
      saveUnits(recordStore);
      // The non-short-circuit & evaluates all three conditions. Copying happens only when changing
      // to another slot, the copy is not skipped and a previous slot exists.
      if ((slot != currentSlot) & !skipCopy & (currentSlot != -1)) {
        // copy the other levels' records from the previous slot
        RecordStore oldStore = openSlotStore(currentSlot);
        // For each of the 9 levels, records 15+i, 24+i and 33+i are copied from the old slot,
        // while the current level is saved fresh. With level 4, records 19, 28 and 37 come from
        // saveLevel.
        for (int i = 0; i < 9; i++) {
          if (i != GameState.levelIndex) {
            int l;
            if ((l = oldStore.getRecordSize((15 + i))) > 0)
              recordStore.setRecord((15 + i), oldStore.getRecord((15 + i)), 0, l);
            if ((l = oldStore.getRecordSize((24 + i))) > 0)
              recordStore.setRecord((24 + i), oldStore.getRecord((24 + i)), 0, l);
            if ((l = oldStore.getRecordSize((33 + i))) > 0)
              recordStore.setRecord((33 + i), oldStore.getRecord((33 + i)), 0, l);
          } else saveLevel(recordStore, GameState.levelIndex);
        }

        oldStore.closeRecordStore();
      } else saveLevel(recordStore, GameState.levelIndex);
      currentSlot = slot;
      recordStore.closeRecordStore();
    } catch (Exception exception1) {
      GameState.pendingNotice = true;
    }
    System.gc();
  }

  /**
   * An empty store loads nothing and leaves currentSlot unchanged. Otherwise settings, units and
   * the requested level load in that order, with progress reported at 60, 70 and 80.
   */
  public static void loadSlotData(int slotIndex, int level) {
    try {
      RecordStore recordStore = openSlotStore(slotIndex);
      if (recordStore.getNumRecords() == 0) {
        recordStore.closeRecordStore();
      } else {
        restoreSettings(recordStore);
        GameState.setProgress(60);
        loadSlotUnits(recordStore);
        GameState.setProgress(70);
        loadLevel(recordStore, level);
        currentSlot = slotIndex;
        GameState.setProgress(80);
        recordStore.closeRecordStore();
      }
    } catch (Exception exception) {
      GameState.pendingNotice = true;
    }
  }

  /**
   * Reloads one level from the current slot; every failure returns silently without setting
   * GameState.pendingNotice.
   */
  public static void reloadLevel(int level) {
    try {
      RecordStore recordStore = openSlotStore(currentSlot);
      if (recordStore == null)
        return;
      if (recordStore.getNumRecords() == 0) {
        recordStore.closeRecordStore();
        return;
      } else {
        loadLevel(recordStore, level);
        recordStore.closeRecordStore();
        return;
      }
    } catch (Exception exception) {
      return;
    }
  }

  /**
   * True only when the level's record 15 + level exists and holds more than 1 byte, so a 0- or
   * 1-byte record counts as absent.
   */
  public static boolean hasSavedLevel(int level) {
    int l = 0;
    try {
      RecordStore recordStore = openSlotStore(currentSlot);
      if (recordStore == null)
        return false;
      if (recordStore.getNumRecords() == 0) {
        recordStore.closeRecordStore();
        return false;
      } else {
        l = recordStore.getRecordSize((15 + level));
        recordStore.closeRecordStore();
      }
    } catch (Exception exception) {
      return false;
    }
    if (l <= 1)
      return false;
    return true;

  }

  /**
   * Reads the first 8 bytes of record 7 as a little-endian long. An empty store or any exception,
   * including a record too large for the buffer, gives -1.
   */
  public static long readSlotTimestamp(int slotIndex) {
    byte data[] = new byte[8];
    try {
      RecordStore recordStore = openSlotStore(slotIndex);
      if (recordStore == null || recordStore.getNumRecords() == 0) {
        recordStore.closeRecordStore();
        return -1L;
      }
      recordStore.getRecord(7, data, 0);
      recordStore.closeRecordStore();
    } catch (Exception exception) {
      return -1L;
    }
    long l = 0L;
    for (int i = 0; i < 8; i++)
      l |= (data[i] & 255L) << i * 8;

    return l;
  }

  /**
   * Returns the first byte of record 1, or -1 for an empty store or any exception.
   */
  public static int getSlotLevel(int slotIndex) {
    byte data[] = new byte[10];
    try {
      RecordStore recordStore = openSlotStore(slotIndex);
      if (recordStore == null || recordStore.getNumRecords() == 0) {
        recordStore.closeRecordStore();
        return -1;
      }
      recordStore.getRecord(1, data, 0);
      recordStore.closeRecordStore();
    } catch (Exception exception) {
      return -1;
    }
    return data[0];
  }

  /**
   * The three records are created empty on first use and then overwritten. Record 1 takes the
   * whole options array, so defaultData must hold at least 10 bytes.
   */
  public static void saveSettings() {
    byte[] options = new byte[defaultData.length];
    try {
      RecordStore recordStore = RecordStore.openRecordStore("setting", true);
      if (recordStore.getNumRecords() == 0) {
        recordStore.addRecord(null, 0, 0);
        recordStore.addRecord(null, 0, 0);
        recordStore.addRecord(null, 0, 0);
      }
      options[0] = (byte) GameState.scrollSpeed;
      options[1] = (byte) GameState.animationSpeed;
      options[2] = (byte) GameState.effectsOn;
      options[3] = (byte) GameState.volume;
      options[4] = (byte) GameState.vibrationOn;
      options[5] = (byte) languageIndex;
      options[6] = (byte) (GameState.canHint ? 1 : 0);
      options[7] = (byte) GameState.musicOff;
      options[8] = (byte) GameState.followUnit;
      options[9] = (byte) GameState.smoothScroll;
      recordStore.setRecord(1, options, 0, options.length);
      // Reuses the options buffer after record 1 is written, and record 2 stores only its first
      // two bytes.
      putShort(options, GameState.unlockMask);
      recordStore.setRecord(2, options, 0, 2);
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      DataOutputStream dataStream = new DataOutputStream(byteStream);
      // DataOutputStream writes the int big-endian, unlike the little-endian slot values read
      // above.
      dataStream.writeInt(GameState.checksums[1]);
      recordStore.setRecord(3, byteStream.toByteArray(), 0, 4);
      recordStore.closeRecordStore();
      return;
    } catch (Exception exception) {
      GameState.pendingNotice = true;
      return;
    }
  }

    /**
     * Reads the "setting" store into GameState and languageIndex. The store is opened with create set
     * to false, so a missing store throws and lands in the catch, which sets GameState.pendingNotice to
     * true. If the store is empty, the method returns and leaves every setting unchanged.
     */
    public static void loadSettings() {
        byte buffer[] = new byte[defaultData.length];
        try {
            RecordStore recordstore = RecordStore.openRecordStore("setting", false);
            if (recordstore.getNumRecords() == 0)
                return;
            // Record 1 must fit in a buffer of defaultData.length bytes; bytes 0 to 9 map to the
            // options in this fixed order.
            recordstore.getRecord(1, buffer, 0);
            GameState.setScrollSpeed(buffer[0]);
            GameState.setAnimationSpeed(buffer[1]);
            GameState.effectsOn = buffer[2];
            GameState.volume = buffer[3];
            GameState.vibrationOn = buffer[4];
            languageIndex = buffer[5];
            // Only the stored value 1 turns canHint on; any other byte means off.
            GameState.canHint = buffer[6] == 1;
            GameState.musicOff = buffer[7];
            GameState.followUnit = buffer[8];
            GameState.smoothScroll = buffer[9];

            recordstore.getRecord(2, buffer, 0);
            // Record 2 holds one value split across two bytes, which makeShort recombines.
            GameState.unlockMask = makeShort(buffer[0], buffer[1]);
            byte checksumRecord[] = recordstore.getRecord(3);
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(checksumRecord);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            // Record 3 is a 4-byte big-endian int and goes into checksums[1]; checksums[0] belongs
            // to the "records" store.
            GameState.checksums[1] = datainputstream.readInt();
            recordstore.closeRecordStore();
            return;
        } catch (Exception e1) {
            GameState.pendingNotice = true;
        }
    }

    /**
     * Creates the "setting" store on first use with three records: all of defaultData, its first 2
     * bytes, and its first 4 bytes. These sizes match what loadSettings reads as records 1, 2 and
     * 3. It returns true only when it added those records; it returns false when they already
     * existed or when a RecordStoreException was swallowed.
     */
    public static boolean initSettings() {
        boolean created = false;
        try {
            RecordStore recordstore = RecordStore.openRecordStore("setting", true);
            if (recordstore.getNumRecords() == 0) {
                recordstore.addRecord(defaultData, 0, defaultData.length);
                recordstore.addRecord(defaultData, 0, 2);
                recordstore.addRecord(defaultData, 0, 4);
                created = true;
            }
            recordstore.closeRecordStore();
        } catch (RecordStoreException recordstoreexception) {
        }
        return created;
    }

    /**
     * Overwrites records 1 to 4 of the "records" store with the 36 values, the two texts and
     * checksums[0]. If the store is empty, only record 1 is added first, so records 2 to 4 must
     * already exist for the setRecord calls to succeed; loadScores creates all four on first use.
     * Any failure sets GameState.pendingNotice to true.
     */
    public static void saveScores() {
        try {
            RecordStore recordstore = RecordStore.openRecordStore("records", true);
            if (recordstore.getNumRecords() == 0) {
                recordstore.addRecord(null, 0, 0);
            }
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            for (int i = 0; i < 36; i++) {
                // 36 ints at 4 bytes each give a 144-byte record, the minimum that loadScores
                // accepts.
                dataoutputstream.writeInt(GameState.scoreTable[i]);
            }
            byte valueBytes[] = bytearrayoutputstream.toByteArray();
            recordstore.setRecord(1, valueBytes, 0, valueBytes.length);
            byte firstText[] = toUtfBytes(GameState.userName);
            recordstore.setRecord(2, firstText, 0, firstText.length);
            byte secondText[] = toUtfBytes(GameState.userPassword);
            recordstore.setRecord(3, secondText, 0, secondText.length);
            ByteArrayOutputStream bytearrayoutputstream_1 = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream_1 = new DataOutputStream(bytearrayoutputstream_1);
            // Writes the checksum as it stands in GameState; this method does not recompute it from
            // the values just written.
            dataoutputstream_1.writeInt(GameState.checksums[0]);
            byte checksumBytes[] = bytearrayoutputstream_1.toByteArray();
            recordstore.setRecord(4, checksumBytes, 0, 4);
            recordstore.closeRecordStore();
            return;
        } catch (Exception exception) {
            GameState.pendingNotice = true;
        }
        return;
    }

    /**
     * Loads the "records" store into GameState, or creates it if it is empty. On creation it adds
     * four records in id order: 144 zero bytes, two encoded empty strings, and a 4-byte checksum.
     * It also zeroes scoreTable and clears both texts so that GameState matches the new store. Any
     * exception sets GameState.pendingNotice to true.
     */
    public static void loadScores() {
        try {
            RecordStore recordstore = RecordStore.openRecordStore("records", true);
            if (recordstore.getNumRecords() == 0) {
                byte emptyValues[] = new byte[144];
                recordstore.addRecord(emptyValues, 0, emptyValues.length);
                ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
                for (int i = 0; i < 36; i++) {
                    GameState.scoreTable[i] = 0;
                    dataoutputstream.writeInt(GameState.scoreTable[i]);
                }
                // The checksum covers the same 144 zero bytes that the loop serialized, matching
                // record 1 just added.
                GameState.checksums[0] = crc16(bytearrayoutputstream.toByteArray());
                byte emptyText[] = toUtfBytes("");
                recordstore.addRecord(emptyText, 0, emptyText.length);
                recordstore.addRecord(emptyText, 0, emptyText.length);
                ByteArrayOutputStream bytearrayoutputstream_1 = new ByteArrayOutputStream();
                DataOutputStream dataoutputstream_1 = new DataOutputStream(bytearrayoutputstream_1);
                dataoutputstream_1.writeInt(GameState.checksums[0]);
                byte checksumBytes[] = bytearrayoutputstream_1.toByteArray();
                recordstore.addRecord(checksumBytes, 0, 4);
                GameState.userName = "";
                GameState.userPassword = "";
            } else {
                byte valueBytes[] = recordstore.getRecord(1);
                // 36 ints of 4 bytes each
                if (valueBytes.length >= 144) {
                    ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(valueBytes);
                    DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
                    for (int i = 0; i < 36; i++) {
                        GameState.scoreTable[i] = datainputstream.readInt();
                    }
                    byte recordBytes[] = null;
                    recordBytes = recordstore.getRecord(2);
                    GameState.userName = fromUtfBytes(recordBytes);
                    recordBytes = recordstore.getRecord(3);
                    GameState.userPassword = fromUtfBytes(recordBytes);
                    recordBytes = recordstore.getRecord(4);
                    ByteArrayInputStream bytearrayinputstream_1 = new ByteArrayInputStream(recordBytes);
                    DataInputStream datainputstream_1 = new DataInputStream(bytearrayinputstream_1);
                    GameState.checksums[0] = datainputstream_1.readInt();
                } else {
                    recordstore.closeRecordStore();
                    return;
                }
            }
            recordstore.closeRecordStore();
            return;
        } catch (Exception exception) {
            GameState.pendingNotice = true;
        }
    }

    /**
     * Opens or creates the store for one slot; for example, openSlotStore(2) opens "slot2".
     */
    public static RecordStore openSlotStore(int i) throws RecordStoreException {
        return RecordStore.openRecordStore(new StringBuffer().append("slot").append(i).toString(), true);
    }

    /**
     * Adds 41 empty records, giving a new store the ids 1 to 41 that the save methods later
     * overwrite with setRecord. The highest of them is 33 + level in saveLevel, so level can go up to 8. A
     * failed add is ignored, and later setRecord calls then fail on the missing ids.
     */
    public static void createEmptyRecords(RecordStore recordstore) {
        try {
            for (int i = 0; i < 41; i++)
                recordstore.addRecord(null, 0, 0);

        } catch (RecordStoreException ex) {
        }
    }

    /**
     * Writes the slot header and the settings records: record 1 is the current stage, 2 is
     * messageIndex, 3 is turnsLeft, 4 is the first 4 resultFlags bytes, 5 is statPreset, 6 holds four stage
     * ints, and 7 is the save time. Records 8 to 12 hold the totals and one column of bytes taken
     * from each of four GameState tables. Values in the single-byte records are truncated to a byte.
     */
    public static void saveSlotSettings(RecordStore recordstore) throws RecordStoreException {
        byte header[] = new byte[9];
        header[0] = (byte) GameState.levelIndex;
        long time = System.currentTimeMillis();
        // The time is stored least-significant byte first. header[1] gets bits 0 to 7 and the loop
        // fills header[2] to header[7] with bits 8 to 55, so header[8] stays 0.
        header[1] = (byte) (time & 255L);
        for (int i = 1; i < 7; i++)
            header[i + 1] = (byte) ((time >> i * 8) & 255L);

        recordstore.setRecord(1, header, 0, 1);
        // Writes header[1..8] as record 7 before header[0] is reused for the one-byte records
        // below.
        recordstore.setRecord(7, header, 1, 8);
        header[0] = (byte) GameState.messageIndex;
        recordstore.setRecord(2, header, 0, 1);
        header[0] = (byte) GameState.turnsLeft;
        recordstore.setRecord(3, header, 0, 1);
        recordstore.setRecord(4, GameState.resultFlags, 0, 4);
        header[0] = (byte) GameState.statPreset;
        recordstore.setRecord(5, header, 0, 1);
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        try {
            dataoutputstream.writeInt((GameState.challengeMode ? 1 : 0));
            dataoutputstream.writeInt(GameState.pendingTargetX);
            dataoutputstream.writeInt(GameState.pendingTargetY);
            dataoutputstream.writeInt(GameState.pendingTargetMap);
        } catch (IOException ex) {
        }
        byte stageBytes[] = bytearrayoutputstream.toByteArray();
        // Four ints at 4 bytes each make the 16 bytes written here; an IOException above would
        // leave fewer bytes.
        recordstore.setRecord(6, stageBytes, 0, 16);
        ByteArrayOutputStream bytearrayoutputstream_1 = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream_1 = new DataOutputStream(bytearrayoutputstream_1);
        try {
            dataoutputstream_1.writeInt(GameState.turnsPlayed);
            dataoutputstream_1.writeInt(GameState.attackCount);
            dataoutputstream_1.writeInt(GameState.damageTaken);
        } catch (IOException ex) {
        }
        byte totalsBytes[] = bytearrayoutputstream_1.toByteArray();
        recordstore.setRecord(8, totalsBytes, 0, 12);
        // Keeps one byte from every 6-byte row: element 0 of each row. For example, a 60-byte
        // mapData gives 10 bytes. restoreSettings writes them back to the same positions.
        byte mapBytes[] = new byte[GameState.mapData.length / 6];
        for (int j = 0; j < mapBytes.length; j++)
            mapBytes[j] = GameState.mapData[j * 6];

        recordstore.setRecord(9, mapBytes, 0, mapBytes.length);
        // Keeps byte 3 of every 4-byte row of flagTable.
        byte speedBytes[] = new byte[GameState.flagTable.length / 4];
        for (int j1 = 0; j1 < speedBytes.length; j1++)
            speedBytes[j1] = GameState.flagTable[j1 * 4 + 3];

        recordstore.setRecord(10, speedBytes, 0, speedBytes.length);
        // Keeps byte 4 of every 6-byte row of objectTable.
        byte widthBytes[] = new byte[GameState.objectTable.length / 6];
        for (int k1 = 0; k1 < widthBytes.length; k1++)
            widthBytes[k1] = GameState.objectTable[k1 * 6 + 4];

        recordstore.setRecord(11, widthBytes, 0, widthBytes.length);
        // Keeps byte 6, the last byte, of every 7-byte row of eventTable.
        byte extraBytes[] = new byte[GameState.eventTable.length / 7];
        for (int l1 = 0; l1 < extraBytes.length; l1++)
            extraBytes[l1] = GameState.eventTable[l1 * 7 + 6];

        recordstore.setRecord(12, extraBytes, 0, extraBytes.length);
    }

    /**
     * Saves the three slot units into record 13 as 16 bytes each, in slots order. Their children
     * go into record 14. Each field is cast to a byte, so a value only survives the round trip
     * through loadSlotUnits if it is within -128..127.
     */
    public static void saveUnits(RecordStore recordstore) throws RecordStoreException {
        ChunkRecord[] units = slots;
        for (int j = 0; j < 3; j++) {
            ChunkRecord unit = getUnit(j);
            // Units 0 to 2 that are playerOwned are first copied into slots at the position given by
            // their kind.
            if (unit != null && unit.playerOwned) {
                ChunkRecord slotUnit = getUnit(j);
                units[slotUnit.kind] = slotUnit;
            }
        }

        int childTotal = 0;
        // 16 bytes per slot unit
        byte unitData[] = new byte[48];
        for (int j1 = 0; j1 < 3; j1++) {
            ChunkRecord unit = units[j1];
            unitData[j1 * 16 + 0] = (byte) unit.kind;
            unitData[j1 * 16 + 1] = (byte) unit.originX;
            unitData[j1 * 16 + 2] = (byte) unit.actionPoints;
            unitData[j1 * 16 + 3] = (byte) unit.posX;
            unitData[j1 * 16 + 4] = (byte) unit.posY;
            unitData[j1 * 16 + 5] = (byte) unit.heading;
            unitData[j1 * 16 + 6] = (byte) unit.status;
            unitData[j1 * 16 + 7] = (byte) (unit.selected ? 1 : 0);
            unitData[j1 * 16 + 8] = (byte) (unit.active ? 1 : 0);
            unitData[j1 * 16 + 9] = (byte) unit.weaponId;
            unitData[j1 * 16 + 10] = (byte) unit.charges;
            unitData[j1 * 16 + 11] = (byte) unit.armorId;
            unitData[j1 * 16 + 12] = (byte) unit.armorValue;
            unitData[j1 * 16 + 13] = (byte) unit.defense;
            unitData[j1 * 16 + 14] = (byte) unit.originY;
            unitData[j1 * 16 + 15] = (byte) unit.level;
            // Children are counted while packing so that record 14 can be sized exactly; a null
            // inventory counts as zero here.
            if (units[j1].inventory != null)
                childTotal += units[j1].inventory.size();
        }

        recordstore.setRecord(13, unitData, 0, unitData.length);
        // per slot: one count byte, then 3 bytes per child
        int childDataSize = childTotal * 3 + 3;
        int pos = 0;
        byte shortBytes[] = new byte[2];
        byte childData[] = new byte[childDataSize];
        for (int i2 = 0; i2 < 3; i2++) {
            ChunkRecord unit = units[i2];
            // The count is written as a signed byte, so loadSlotUnits can only read back counts up to
            // 127.
            int size = (unit.inventory).size();
            childData[pos] = (byte) size;
            pos++;
            for (int k = 0; k < size; k++) {
                ChunkRecord child = (ChunkRecord) (unit.inventory).elementAt(k);
                childData[pos] = (byte) child.kind;
                pos++;
                putShort(shortBytes, (short) child.count);
                childData[pos] = shortBytes[0];
                pos++;
                childData[pos] = shortBytes[1];
                pos++;
            }

        }

        recordstore.setRecord(14, childData, 0, childData.length);
    }

    /**
     * Saves the units that are not player units and whose state is 0 into record 15 + level (12 bytes
     * each), the mapObjects into record 24 + level (5 bytes each), and the type 5 and 6 map tiles
     * into record 33 + level (4 bytes each). The three id ranges are 9 apart, so level must stay
     * within 0..8.
     */
    public static void saveLevel(RecordStore recordstore, int level) throws RecordStoreException {
        int readyCount = countEnemies();
        // The buffer is sized from countEnemies, which must count exactly the units this loop
        // selects, or the offsets run past the buffer or leave zero bytes at the end.
        byte unitData[] = new byte[readyCount * 12];
        int written = 0;
        for (int j1 = 0; j1 < getUnitCount(); j1++)
            if (!isPlayerUnit(j1) & (getUnitStatus(j1) == 0)) {
                ChunkRecord unit = getUnit(j1);
                unitData[written * 12 + 0] = (byte) unit.kind;
                unitData[written * 12 + 1] = (byte) unit.originX;
                unitData[written * 12 + 2] = (byte) unit.posX;
                unitData[written * 12 + 3] = (byte) unit.posY;
                unitData[written * 12 + 4] = (byte) unit.heading;
                unitData[written * 12 + 5] = (byte) unit.behaviour;
                unitData[written * 12 + 6] = (byte) unit.pathId;
                unitData[written * 12 + 7] = (byte) unit.drawY;
                unitData[written * 12 + 8] = (byte) unit.weaponId;
                unitData[written * 12 + 9] = (byte) unit.charges;
                unitData[written * 12 + 10] = (byte) unit.armorId;
                unitData[written * 12 + 11] = (byte) unit.armorValue;
                written++;
            }

        recordstore.setRecord(15 + level, unitData, 0, unitData.length);
        // The 5-byte order is level, originX, originY, kind, count, which loadLevel reads back by
        // the same offsets.
        byte mapObjectData[] = new byte[mapObjects.size() * 5];
        for (int k1 = 0; k1 < mapObjects.size(); k1++) {
            mapObjectData[k1 * 5 + 0] = (byte) getObjectX(k1);
            mapObjectData[k1 * 5 + 1] = (byte) getObjectY(k1);
            mapObjectData[k1 * 5 + 2] = (byte) getObjectFrame(k1);
            mapObjectData[k1 * 5 + 3] = (byte) getObjectId(k1);
            mapObjectData[k1 * 5 + 4] = (byte) getObjectLayer(k1);
        }

        recordstore.setRecord(24 + level, mapObjectData, 0, mapObjectData.length);
        int objectCount = 0;
        // x, y, type, state for each stored map tile
        byte objectData[] = new byte[120];
        for (int i2 = 0; i2 < mapHeight; i2++) {
            for (int l2 = 0; l2 < mapWidth; l2++) {
                int index;
                // Layer 1 is checked only for type 5 and layer 2 only for type 6; an object is
                // recorded as x, y, type and its current state.
                if ((index = findEntry(l2, i2, 1)) >= 0 && getEntryId(index) == 5) {
                    objectData[objectCount * 4 + 0] = (byte) l2;
                    objectData[objectCount * 4 + 1] = (byte) i2;
                    objectData[objectCount * 4 + 2] = 5;
                    objectData[objectCount * 4 + 3] = (byte) getEntryExtra(index);
                    objectCount++;
                }
                if ((index = findEntry(l2, i2, 2)) >= 0 && getEntryId(index) == 6) {
                    objectData[objectCount * 4 + 0] = (byte) l2;
                    objectData[objectCount * 4 + 1] = (byte) i2;
                    objectData[objectCount * 4 + 2] = 6;
                    objectData[objectCount * 4 + 3] = (byte) getEntryExtra(index);
                    objectCount++;
                }
            }

        }

        // Only the filled part is written, so the record size divided by 4 gives the object count
        // on load.
        recordstore.setRecord(33 + level, objectData, 0, objectCount * 4);
    }

    /**
     * Reverses saveSlotSettings for records 2 to 6 and 8 to 12, writing the saved bytes back into the
     * same table positions. Record 1 (stage) and record 7 (time) are not read here. The
     * destination arrays must have the same lengths as when the records were saved, because the
     * buffers are sized from them.
     */
    public static void restoreSettings(RecordStore recordstore) throws RecordStoreException {
        byte mapBytes[] = new byte[GameState.mapData.length / 6];
        recordstore.getRecord(9, mapBytes, 0);
        for (int j = 0; j < mapBytes.length; j++)
            GameState.mapData[j * 6] = mapBytes[j];

        byte speedBytes[] = new byte[GameState.flagTable.length / 4];
        recordstore.getRecord(10, speedBytes, 0);
        for (int i1 = 0; i1 < speedBytes.length; i1++)
            GameState.flagTable[i1 * 4 + 3] = speedBytes[i1];

        byte widthBytes[] = new byte[GameState.objectTable.length / 6];
        recordstore.getRecord(11, widthBytes, 0);
        for (int j1 = 0; j1 < widthBytes.length; j1++)
            GameState.objectTable[j1 * 6 + 4] = widthBytes[j1];

        byte extraBytes[] = new byte[GameState.eventTable.length / 7];
        recordstore.getRecord(12, extraBytes, 0);
        for (int k1 = 0; k1 < extraBytes.length; k1++)
            GameState.eventTable[k1 * 7 + 6] = extraBytes[k1];

        byte single[] = new byte[1];
        recordstore.getRecord(2, single, 0);
        GameState.messageIndex = single[0];
        recordstore.getRecord(3, single, 0);
        GameState.turnsLeft = single[0];
        recordstore.getRecord(4, GameState.resultFlags, 0);
        recordstore.getRecord(5, single, 0);
        GameState.statPreset = single[0];
        // statPreset is both stored and passed to applyStatScale, so the restored mode also takes
        // effect.
        GameState.applyStatScale(single[0]);
        byte stageBytes[] = recordstore.getRecord(6);
        ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(stageBytes);
        DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
        try {
            // Only the value 1 turns challengeMode on; an IOException from a short record leaves
            // the remaining fields unchanged.
            GameState.challengeMode = datainputstream.readInt() == 1;
            GameState.pendingTargetX = datainputstream.readInt();
            GameState.pendingTargetY = datainputstream.readInt();
            GameState.pendingTargetMap = datainputstream.readInt();
        } catch (IOException ex) {
        }
        byte totalsBytes[] = recordstore.getRecord(8);
        ByteArrayInputStream bytearrayinputstream_1 = new ByteArrayInputStream(totalsBytes);
        DataInputStream datainputstream_1 = new DataInputStream(bytearrayinputstream_1);
        try {
            GameState.turnsPlayed = datainputstream_1.readInt();
            GameState.attackCount = datainputstream_1.readInt();
            GameState.damageTaken = datainputstream_1.readInt();
        } catch (IOException ex) {
        }
    }

    /**
     * Fills the existing three slot units in place from record 13, using the same 16-byte layout
     * as saveUnits. Their child lists are rebuilt from record 14. Bytes are read as signed values,
     * so any field saved above 127 comes back negative.
     */
    public static void loadSlotUnits(RecordStore recordstore) throws RecordStoreException {
        ChunkRecord[] units = slots;
        byte unitData[] = new byte[48];
        recordstore.getRecord(13, unitData, 0);
        for (int j = 0; j < 3; j++) {
            ChunkRecord unit = units[j];
            unit.kind = unitData[j * 16 + 0];
            unit.originX = unitData[j * 16 + 1];
            unit.actionPoints = unitData[j * 16 + 2];
            unit.posX = unitData[j * 16 + 3];
            unit.posY = unitData[j * 16 + 4];
            unit.heading = unitData[j * 16 + 5];
            unit.status = unitData[j * 16 + 6];
            unit.selected = unitData[j * 16 + 7] == 1;
            unit.active = unitData[j * 16 + 8] == 1;
            unit.weaponId = unitData[j * 16 + 9];
            unit.charges = unitData[j * 16 + 10];
            unit.armorId = unitData[j * 16 + 11];
            unit.armorValue = unitData[j * 16 + 12];
            unit.defense = unitData[j * 16 + 13];
            unit.originY = unitData[j * 16 + 14];
            unit.level = unitData[j * 16 + 15];
            units[j] = unit;
            // Each restored unit is placed again at its posX and posY position.
            setBlocked(unit.posX, unit.posY, true);
        }

        // Record 14 has a variable length, so the buffer is sized from the stored record.
        byte childData[] = new byte[recordstore.getRecordSize(14)];
        recordstore.getRecord(14, childData, 0);
        int k = 0;
        for (int k3 = 0; k3 < 3; k3++) {
            ChunkRecord unit = units[k3];
            byte childCount = childData[k];
            // Existing children are dropped before reading, so a load replaces the list and does
            // not append to it.
            unit.inventory.removeAllElements();
            k++;
            for (int i = 0; i < childCount; i++) {
                ChunkRecord child = new ChunkRecord(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
                child.kind = childData[k];
                k++;
                byte shortBytes[] = new byte[2];
                shortBytes[0] = childData[k];
                k++;
                shortBytes[1] = childData[k];
                k++;
                // The two bytes are recombined with makeShort, the counterpart of the putShort
                // call in saveUnits.
                child.count = makeShort(shortBytes[0], shortBytes[1]);
                unit.inventory.addElement(child);
            }

        }

    }

    /**
     * Rebuilds the level from records 15 + levelIndex, 24 + levelIndex and 33 + levelIndex. It first starts a new mapObjects list and
     * calls initUnitList, so earlier level state is replaced. An empty record skips its part, and
     * any trailing bytes that do not make a full entry are ignored by the integer division.
     */
    public static void loadLevel(RecordStore recordstore, int levelIndex) throws Exception {
        int l = 0;
        mapObjects = new Vector();
        initUnitList();
        if ((l = recordstore.getRecordSize(15 + levelIndex)) > 0) {
            byte unitData[] = new byte[l];
            recordstore.getRecord(15 + levelIndex, unitData, 0);
            for (int i = 0; i < l / 12; i++) {
                ChunkRecord unit = new ChunkRecord(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
                unit.inventory = null;
                // Each 12-byte entry uses saveLevel's order; bytes 2 to 4 go to setPosition and
                // bytes 5 to 7 go to setAiOrders.
                initUnit(unit, (unitData[i * 12 + 0]));
                unit.originX = unitData[i * 12 + 1];
                setPosition(unit, unitData[i * 12 + 2], unitData[i * 12 + 3], unitData[i * 12 + 4]);
                setAiOrders(unit, unitData[i * 12 + 5], unitData[i * 12 + 6], unitData[i * 12 + 7]);
                equipWeapon(unit, unitData[i * 12 + 8], unitData[i * 12 + 9]);
                unit.armorId = unitData[i * 12 + 10];
                unit.armorValue = unitData[i * 12 + 11];
                Assets.loadBodySheet(unit.count);
                addUnit(unit);
            }

        }
        if ((l = recordstore.getRecordSize(24 + levelIndex)) > 0) {
            byte mapObjectData[] = new byte[l];
            recordstore.getRecord(24 + levelIndex, mapObjectData, 0);
            for (int j = 0; j < l / 5; j++) {
                ChunkRecord entry = new ChunkRecord(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
                entry.kind = mapObjectData[j * 5 + 3];
                entry.count = mapObjectData[j * 5 + 4];
                entry.level = mapObjectData[j * 5 + 0];
                entry.originX = mapObjectData[j * 5 + 1];
                entry.originY = mapObjectData[j * 5 + 2];
                mapObjects.addElement(entry);
            }

            // Each mapObjects entry is then placed by its level and originX values.
            for (int j1 = 0; j1 < mapObjects.size(); j1++)
                setReserved(getObjectX(j1), getObjectY(j1), true);

        }
        if ((l = recordstore.getRecordSize(33 + levelIndex)) > 0) {
            byte objectData[] = new byte[l];
            recordstore.getRecord(33 + levelIndex, objectData, 0);
            // restore map tiles whose stored state differs from the current one
            for (int k = 0; k < l / 4; k++)
                if (objectData[k * 4 + 2] == 5) {
                    if (getEntryExtra(findEntry((objectData[k * 4 + 0]), (objectData[k * 4 + 1]), 1)) != (objectData[k * 4 + 3]))
                        setCell((objectData[k * 4 + 0]), (objectData[k * 4 + 1]), 1, getReplacement(findEntry(
                                (objectData[k * 4 + 0]), (objectData[k * 4 + 1]), 1)));
                } else if (getEntryExtra(findEntry((objectData[k * 4 + 0]), (objectData[k * 4 + 1]), 2)) != (objectData[k * 4 + 3]))
                    setCell((objectData[k * 4 + 0]), (objectData[k * 4 + 1]), 2, getReplacement(findEntry(
                            (objectData[k * 4 + 0]), (objectData[k * 4 + 1]), 2)));

        }
    }

    /**
     * Delegates to init so that an existing instance can be set up again with the same four
     * values.
     */
    public ChunkRecord(int key, int type, int length, Object value) {
        init(key, type, length, value);
    }

    public void init(int key, int type, int length, Object value) {
        this.kind = key;
        this.count = type;
        this.level = length;
        this.payload = value;
    }

    /**
     * Sets kind to 4, or to 6 when hasOffsets is true, and keeps the image and pixel data
     * passed in.
     */
    public ChunkRecord(Image image, short[] pixelData, boolean hasOffsets) {
        this.image = null;
        this.frameData = null;
        kind = 4;
        this.selected = hasOffsets;
        if (this.selected) {
            kind += 2;
        }
        this.image = image;
        this.frameData = pixelData;
    }

    public int standFrame;

    public void release()
    {
        image = null;
        frameData = null;
    }

    /**
     * The stride comes from kind and the width is the third short of the record, e.g. kind
     * 6 and frame 2 read frameData[14]; a negative frame returns 0.
     */
    public int getFrameWidth(int frame)
    {
        if (frame > frameData.length / kind || frame < 0)
            return 0;
        return frameData[frame * kind + 2];
    }

    public int getFrameHeight(int frame)
    {
        if (frame > frameData.length / kind || frame < 0)
            return 0;
        return frameData[frame * kind + 3];
    }

    /**
     * Each frame record starts with srcX, srcY, width, height; records with offsets add two more
     * shorts that offset the draw position.
     */
    public void drawFrame(Graphics graphics, int frame, int x, int y)
    {
        Graphics target;
        Image sheet;
        short srcX;
        short srcY;
        short width;
        short height;
        int drawX;
        int drawY;
        if (selected)
        {
            if (frame > frameData.length || frame < 0)
                return;
            target = graphics;
            sheet = this.image;
            srcX = frameData[frame * kind];
            srcY = frameData[frame * kind + 1];
            width = frameData[frame * kind + 2];
            height = frameData[frame * kind + 3];
            // Compressed frames carry their own draw offsets.
            drawX = x + frameData[frame * kind + 4];
            drawY = y + frameData[frame * kind + 5];
        } else
        {
            // The path without offsets reads the same first four shorts and draws at (x, y) with no
            // offset.
            if (frame > frameData.length / 4 || frame < 0)
                return;
            target = graphics;
            sheet = this.image;
            srcX = frameData[frame * kind];
            srcY = frameData[frame * kind + 1];
            width = frameData[frame * kind + 2];
            height = frameData[frame * kind + 3];
            drawX = x;
            drawY = y;
        }
        drawImageRegion(target, sheet, srcX, srcY, width, height, drawX, drawY);
    }

    /**
     * Draws untransformed, and anchor 0 is treated by MIDP as TOP|LEFT, so (x, y) is the region's
     * top-left corner; the call is skipped only when both width and height are zero or negative.
     */
    public static void drawImageRegion(Graphics g, Image image, int srcX, int srcY, int width, int height, int x, int y)
    {
        if (((width > 0 ? 1 : 0) | (height > 0 ? 1 : 0)) != 0)
            g.drawRegion(image, srcX, srcY, width, height, 0, x, y, 0);
    }

    /**
     * Builds the three persistent units: playerOwned is set before initUnit so their stats stay
     * unscaled, and weaponId and armorId of -1 mean nothing is equipped.
     */
    public static void initParty()
    {
        for (int slot = 0; slot < 3; slot++)
        {
            ChunkRecord unit = new ChunkRecord(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
            unit.active = true;
            unit.inventory = new Vector<>();
            unit.playerOwned = true;
            initUnit(unit, slot);
            unit.weaponId = -1;
            unit.armorId = -1;
            unit.armorValue = 0;
            // Must follow initUnit, which resets visible to false.
            unit.visible = true;
            slots[slot] = unit;
        }
    }

    /**
     * Reads one length-prefixed byte block and replaces units with a fresh list, so any earlier
     * units are dropped. Each record's bytes are type, tileX, tileY, facing, behaviour, pathId,
     * aiStep, weapon, ammo, armor.
     */
    public static void loadUnits(DataInputStream stream)
            throws IOException
    {
        byte[] data = Assets.readByteArray(stream, Assets.readInt(stream));
        initUnitList();
        // Each unit record is 10 bytes: type, position, stats, weapon, armor.
        for (int index = 0; index < data.length / 10; index++)
        {
            ChunkRecord unit = new ChunkRecord(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
            // These units get no inventory; the equip, use and check methods that test inventory
            // for null return early for them.
            unit.inventory = null;
            initUnit(unit, data[index * 10 + 0]);
            setPosition(unit, data[index * 10 + 1], data[index * 10 + 2], data[index * 10 + 3]);
            setAiOrders(unit, data[index * 10 + 4], data[index * 10 + 5], data[index * 10 + 6]);
            equipWeapon(unit, data[index * 10 + 7], data[index * 10 + 8]);
            equipShield(unit, data[index * 10 + 9]);
            Assets.loadBodySheet(unit.count);
            GameState.setProgress(65 + 20 * index / (data.length / 10));
            units.addElement(unit);
        }
    }

    /**
     * Walks slots from 2 down to 0 and inserts each at index 0, so the accepted slots end up first
     * in units in the order 0, 1, 2. Only slots with active set and status 0 are inserted.
     * placements holds three ints per slot (tileX, tileY, facing) and may be null.
     */
    public static void placeParty(int[] placements)
    {
        for (int slot = 2; slot >= 0; slot--)
        {
            if (slots[slot].active & slots[slot].status == 0)
            {
                units.insertElementAt(slots[slot], 0);
                // Reports progress as 85, 88 and 91 for slots 2, 1 and 0, because 10 * (2 - slot)
                // / 3 gives 0, 3 and 6.
                GameState.setProgress(85 + 10 * (2 - slot) / 3);
                if (placements != null)
                    setPosition(slots[slot], placements[slot * 3], placements[slot * 3 + 1], placements[slot * 3 + 2]);
            }
            // Runs for every slot, inserted or not.
            Assets.loadBodySheet(slot);
        }
    }

    /**
     * Copies any playerOwned unit among the first three back into slots at its type id, then clears
     * every entry and drops the list.
     */
    public static void releaseUnits()
    {
        if (units == null)
            return;
        for (int index = 0; index < 3; index++)
        {
            if (getUnit(index) != null && getUnit(index).playerOwned)
            {
                ChunkRecord unit = getUnit(index);
                slots[unit.kind] = unit;
            }
        }
        for (int index = 0; index < units.size(); index++)
        {
            units.setElementAt(null, index);
        }
        units = null;
    }

    /**
     * Reads the unit's type record, where columns 1 to 5 hold base health, attack, defense, speed
     * and magic, and column 6 holds count. For non-player units the GameState scales are
     * percentages: base health 40 with healthStat 150 gives 60. Defense is never scaled, health
     * starts full, and status 0 marks the unit active.
     */
    public static void initUnit(ChunkRecord unit, int type)
    {
        unit.kind = unitTypes[type * unitTypeSize + 0];
        if (!unit.playerOwned)
        {
            unit.level = getBaseHealth(type) * GameState.healthStat / 100;
            unit.attackSkill = getBaseAttack(type) * GameState.powerStat / 100;
            unit.actionPoints = getBaseActionPoints(type) * GameState.speedStat / 100;
            unit.originY = getBaseMagic(type) * GameState.armorStat / 100;
        } else
        {
            unit.level = getBaseHealth(type);
            unit.attackSkill = getBaseAttack(type);
            unit.actionPoints = getBaseActionPoints(type);
            unit.originY = getBaseMagic(type);
        }
        unit.originX = unit.level;
        unit.defense = getBaseDefense(type);
        unit.count = unitTypes[type * unitTypeSize + 6];
        unit.status = 0;
        unit.selected = false;
        unit.lockFlag = false;
        unit.visible = false;
        unit.fireMode = 50;
        unit.shotCost = 60;
    }

    /**
     * Clears the mark on the old tile before overwriting the coordinates and marks the new tile
     * afterwards; in the other order the old tile would stay marked.
     */
    public static void setPosition(ChunkRecord unit, int tileX, int tileY, int facing)
    {
        setBlocked(unit.posX, unit.posY, false);
        unit.posX = tileX;
        unit.posY = tileY;
        unit.elevation = 0;
        unit.heading = facing;
        // Called after the new coordinates are stored, so getStandFrame receives the unit at its new
        // tile.
        unit.standFrame = getStandFrame(unit);
        setBlocked(unit.posX, unit.posY, true);
        // Any pending target is discarded by the move.
        unit.targetX = -1;
        unit.targetY = -1;
    }

    /**
     * An ammo value of -1 means the loaded quantity is taken from getClipSize(weapon) instead.
     */
    public static void equipWeapon(ChunkRecord unit, int weapon, int ammo)
    {
        unit.weaponId = weapon;
        if (ammo == -1)
            unit.charges = getClipSize(weapon);
        else
            unit.charges = ammo;
    }

    /**
     * Armor at -1 leaves armorValue at 0; any other id fills armorValue to getBaseAmount(armor).
     */
    public static void equipShield(ChunkRecord unit, int armor)
    {
        unit.armorId = armor;
        if (armor > -1)
            unit.armorValue = getBaseAmount(armor);
        else
            unit.armorValue = 0;
    }

    public static void setAiOrders(ChunkRecord unit, int aiBehaviour, int aiPath, int aiStep)
    {
        unit.behaviour = aiBehaviour;
        unit.pathId = aiPath;
        unit.drawY = aiStep;
    }

    public static int getBaseHealth(int type)
    {
        return unitTypes[type * unitTypeSize + 1];
    }

    public static int getBaseAttack(int type)
    {
        return unitTypes[type * unitTypeSize + 2];
    }

    public static int getBaseDefense(int type)
    {
        return unitTypes[type * unitTypeSize + 3];
    }

    public static int getBaseActionPoints(int type)
    {
        return unitTypes[type * unitTypeSize + 4];
    }

    public static int getBaseMagic(int type)
    {
        return unitTypes[type * unitTypeSize + 5];
    }

    /**
     * Sums getWeight over the inventory by getObjectType category. Category 1 counts whole multiples of
     * getClipSize, so getWeight 3, count 25 and getClipSize 10 add 7. Category 2 adds getWeight once,
     * and other categories add getWeight times count. The equipped weapon and armor are added on
     * top. inventory must not be null.
     */
    public static int getCarryWeight(int index)
    {
        ChunkRecord unit = getUnit(index);
        int load = 0;
        for (int slot = 0; slot < unit.inventory.size(); slot++)
        {
            ChunkRecord item = (ChunkRecord) unit.inventory.elementAt(slot);
            if (getObjectType(item.kind) == 1)
                load += getWeight(item.kind) * item.count / getClipSize(item.kind);
            else if (getObjectType(item.kind) == 2)
                load += getWeight(item.kind);
            else
                load += getWeight(item.kind) * item.count;
        }
        if (unit.weaponId >= 0)
            load += getWeight(unit.weaponId);
        if (unit.armorId >= 0)
            load += getWeight(unit.armorId);
        return load;
    }

    /**
     * The limit is eight times the base defense of the unit's type: defense 5 gives 40, so a load
     * of 38 plus an item of 4 fails with message 12. A negative itemId skips the sum and always
     * passes.
     */
    public static boolean canCarry(int index, int itemId)
    {
        int limit = getBaseDefense(getUnit(index).kind) * 8;
        int load = 0;
        if (itemId >= 0)
            load = getCarryWeight(index) + getWeight(itemId);
        if (load > limit)
        {
            GameState.showMessage(12);
            return false;
        }
        return true;
    }

    /**
     * Only category 0 items are equipped. A current weapon goes back into the inventory as a
     * single item, and its loaded quantity goes back into the stack of getAmmoId(old weapon).
     * This happens before weaponId changes so the old id is still known. The new loaded quantity is
     * drawn from the new weapon's getAmmoId stack, and the used entry is pruned when its count
     * reaches 0.
     */
    public static void equipWeapon(int index, int slot)
    {
        ChunkRecord unit = getUnit(index);
        if (unit.inventory == null)
            return;
        if (((slot < 0 ? 1 : 0) | (slot >= unit.inventory.size() ? 1 : 0)) != 0)
            return;
        ChunkRecord item = (ChunkRecord) unit.inventory.elementAt(slot);
        if (getObjectType(item.kind) == 0)
        {
            if (unit.weaponId != -1)
            {
                ChunkRecord old = new ChunkRecord(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
                old.kind = unit.weaponId;
                old.count = 1;
                addItem(index, old);
                addStack(index, getAmmoId(unit.weaponId), unit.charges);
            }
            unit.weaponId = item.kind;
            unit.charges = takeFromStack(index, getAmmoId(item.kind));
            item.count--;
            unit.inventory.setElementAt(item, slot);
            pruneInventory(index);
            unit.fireMode = 50;
            unit.shotCost = 60;
        }
    }

    /**
     * Only category 2 items are equipped.
     */
    public static void equipArmor(int index, int slot)
    {
        ChunkRecord unit = getUnit(index);
        if (unit.inventory == null)
            return;
        if (((slot < 0 ? 1 : 0) | (slot >= unit.inventory.size() ? 1 : 0)) != 0)
            return;
        ChunkRecord item = (ChunkRecord) unit.inventory.elementAt(slot);
        if (getObjectType(item.kind) == 2)
        {
            if (unit.armorId != -1)
            {
                // Same armor tops up armorValue and caps it at getBaseAmount: with a cap of 20, 15
                // plus an item of 10 gives 20. When already full it returns without using the
                // item.
                if (unit.armorId == item.kind)
                {
                    if (unit.armorValue == getBaseAmount(item.kind))
                        return;
                    unit.armorValue += item.count;
                    if (unit.armorValue > getBaseAmount(item.kind))
                        unit.armorValue = getBaseAmount(item.kind);
                } else
                {
                    // Different armor is swapped, and the old armor returns to the inventory with
                    // its remaining armorValue as its count.
                    ChunkRecord old = new ChunkRecord(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
                    old.kind = unit.armorId;
                    old.count = unit.armorValue;
                    addItem(index, old);
                    unit.armorId = item.kind;
                    unit.armorValue = item.count;
                }
            } else
            {
                unit.armorId = item.kind;
                unit.armorValue = item.count;
            }
            // Marks the entry for removal by pruneInventory even when only part of its count was
            // used in a top-up.
            item.count = -1;
            unit.inventory.setElementAt(item, slot);
            pruneInventory(index);
        }
    }

    /**
     * Items outside category 2 merge into the first entry with the same id, adding 1 whatever
     * item.count holds, or enter the inventory with count forced to 1. Category 2 items are always
     * appended with their count unchanged.
     */
    public static void addItem(int index, ChunkRecord item)
    {
        ChunkRecord unit = getUnit(index);
        if (getObjectType(item.kind) != 2)
        {
            for (int slot = 0; slot < unit.inventory.size(); slot++)
            {
                ChunkRecord stack = (ChunkRecord) unit.inventory.elementAt(slot);
                if (stack.kind == item.kind)
                {
                    stack.count++;
                    unit.inventory.setElementAt(stack, slot);
                    return;
                }
            }
            item.count = 1;
        }
        unit.inventory.addElement(item);
    }

    /**
     * Adds amount to the first entry with this id, or appends a new entry holding amount.
     */
    public static void addStack(int index, int itemId, int amount)
    {
        ChunkRecord unit = getUnit(index);
        for (int slot = 0; slot < unit.inventory.size(); slot++)
        {
            ChunkRecord stack = (ChunkRecord) unit.inventory.elementAt(slot);
            if (stack.kind == itemId)
            {
                stack.count += amount;
                unit.inventory.setElementAt(stack, slot);
                return;
            }
        }
        ChunkRecord stack = new ChunkRecord(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        stack.kind = itemId;
        stack.count = amount;
        unit.inventory.addElement(stack);
    }

    /**
     * Takes at most getClipSize(itemId) from the first matching stack. With a maximum of 10, a
     * stack of 25 gives 10 and leaves 15, while a stack of 6 gives 6 and leaves 0. An emptied
     * stack stays in the list until pruneInventory runs. Returns 0 when no stack matches.
     */
    public static int takeFromStack(int index, int itemId)
    {
        ChunkRecord unit = getUnit(index);
        for (int slot = 0; slot < unit.inventory.size(); slot++)
        {
            ChunkRecord stack = (ChunkRecord) unit.inventory.elementAt(slot);
            if (stack.kind == itemId)
            {
                int max = getClipSize(itemId);
                if (stack.count <= max)
                {
                    int taken = stack.count;
                    stack.count = 0;
                    return taken;
                }
                stack.count -= max;
                return max;
            }
        }
        return 0;
    }

    public static int getWeaponCharges(int index)
    {
        return getUnit(index).charges;
    }

    /**
     * Returns false when the decrement reaches 0, including on the last unit: charges 1 becomes 0
     * and returns false. The value never goes below 0.
     */
    public static boolean consumeWeaponCharge(int index)
    {
        ChunkRecord unit = getUnit(index);
        unit.charges--;
        if (unit.charges <= 0)
        {
            unit.charges = 0;
            return false;
        }
        return true;
    }

    /**
     * True only when the slot holds a category 1 item whose id is getAmmoId of the equipped
     * weapon.
     */
    public static boolean isEquipped(int index, int slot)
    {
        ChunkRecord unit = getUnit(index);
        if (unit.inventory == null)
            return false;
        ChunkRecord item = (ChunkRecord) unit.inventory.elementAt(slot);
        if (getObjectType(item.kind) == 1 && getAmmoId(unit.weaponId) == item.kind)
            return true;
        return false;
    }

    /**
     * Fills the equipped weapon's loaded quantity up to getClipSize(weapon). With a maximum of 10
     * and charges 3, 7 are missing: an entry of 5 is used up and removed, leaving charges 8, while
     * an entry of 12 fills charges to 10 and keeps 5.
     */
    public static void refillEquipped(int index, int slot)
    {
        ChunkRecord unit = getUnit(index);
        if (unit.inventory == null)
            return;
        ChunkRecord item = (ChunkRecord) unit.inventory.elementAt(slot);
        if (getObjectType(item.kind) == 1 && getAmmoId(unit.weaponId) == item.kind)
        {
            int missing = getClipSize(unit.weaponId) - unit.charges;
            if (missing >= item.count)
            {
                unit.charges += item.count;
                removeItemAt(index, slot);
                return;
            }
            unit.charges = getClipSize(unit.weaponId);
            item.count -= missing;
            unit.inventory.setElementAt(item, slot);
        }
    }

    /**
     * Category 3 items add getBaseAmount to health, capped at maxHealth, and use one from the stack.
     */
    public static void restoreHp(int index, int slot)
    {
        ChunkRecord unit = getUnit(index);
        if (unit.inventory == null)
            return;
        ChunkRecord item = (ChunkRecord) unit.inventory.elementAt(slot);
        if (getObjectType(item.kind) == 3)
        {
            unit.originX += getBaseAmount(item.kind);
            if (unit.originX > unit.level)
                unit.originX = unit.level;
            item.count--;
            unit.inventory.setElementAt(item, slot);
            pruneInventory(index);
        }
    }

    /**
     * Category 5 items raise the stat chosen by getRecordOffsetB: 1 raises maxHealth and fully heals, 2
     * raises magic, 3 raises defense. Any other value still uses the item with no effect.
     */
    public static void applyBoost(int index, int slot)
    {
        ChunkRecord unit = getUnit(index);
        if (unit.inventory == null)
            return;
        ChunkRecord item = (ChunkRecord) unit.inventory.elementAt(slot);
        if (getObjectType(item.kind) == 5)
        {
            int amount = getBaseAmount(item.kind);
            switch (getRecordOffsetB(item.kind))
            {
                case 1:
                    unit.level += amount;
                    unit.originX = unit.level;
                    break;

                case 2:
                    unit.originY += amount;
                    break;

                case 3:
                    unit.defense += amount;
                    break;

                default:
                    break;
            }
            item.count--;
            unit.inventory.setElementAt(item, slot);
            pruneInventory(index);
        }
    }

    /**
     * Drops the weapon as a map object at the unit's position, carrying its loaded quantity.
     */
    public static void unequipWeapon(int index)
    {
        ChunkRecord unit = getUnit(index);
        if (unit.weaponId == -1)
            return;
        addObject(unit.weaponId, unit.charges, unit.posX, unit.posY, unit.elevation);
        unit.weaponId = -1;
        unit.charges = 0;
    }

    public static void unequipArmor(int index)
    {
        ChunkRecord unit = getUnit(index);
        if (unit.armorId == -1)
            return;
        addObject(unit.armorId, unit.armorValue, unit.posX, unit.posY, unit.elevation);
        unit.armorId = -1;
        unit.armorValue = 0;
    }

    /**
     * Walks from the end so that removing an entry does not shift entries still to be checked.
     */
    public static void pruneInventory(int index)
    {
        ChunkRecord unit = getUnit(index);
        for (int slot = unit.inventory.size() - 1; slot >= 0; slot--)
        {
            if (((ChunkRecord) unit.inventory.elementAt(slot)).count <= 0)
                removeItemAt(index, slot);
        }
    }

    public static void removeItemAt(int index, int slot)
    {
        getUnit(index).inventory.removeElementAt(slot);
    }

    /**
     * Picks up a map object. Outside category 2, a matching entry is merged: category 0 adds one
     * item and moves the object's amount into the getAmmoId stack, category 1 adds the amount to
     * the stack, and other categories add one. Category 2 always gets a new entry whose count is
     * the amount. The map object is removed in every case.
     */
    public static void stashItem(int index, int objectIndex)
    {
        ChunkRecord unit = getUnit(index);
        int itemId = getObjectId(objectIndex);
        int amount = getObjectLayer(objectIndex);
        if (getObjectType(itemId) != 2)
        {
            for (int slot = 0; slot < unit.inventory.size(); slot++)
            {
                ChunkRecord stack = (ChunkRecord) unit.inventory.elementAt(slot);
                if (itemId == stack.kind)
                {
                    if (getObjectType(itemId) == 0)
                    {
                        stack.count++;
                        if (amount > 0)
                            addStack(index, getAmmoId(itemId), amount);
                    } else
                    if (getObjectType(itemId) == 1)
                        addStack(index, itemId, amount);
                    else
                        stack.count++;
                    unit.inventory.setElementAt(stack, slot);
                    removeObject(objectIndex);
                    return;
                }
            }
        }
        ChunkRecord item = new ChunkRecord(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        item.kind = itemId;
        if (getObjectType(itemId) == 0)
        {
            item.count = 1;
            if (amount > 0)
                addStack(index, getAmmoId(itemId), amount);
        } else
        if (getObjectType(itemId) == 2)
            item.count = amount;
        else
        if (getObjectType(itemId) == 1)
            item.count = amount;
        else
            item.count = 1;
        unit.inventory.addElement(item);
        removeObject(objectIndex);
    }

    /**
     * Category 1 drops at most getClipSize per call, so a stack of 25 with a maximum of 10 leaves
     * 15. Category 2 drops the whole entry with its count. Other categories drop one item with
     * amount 0.
     */
    public static void dropItem(int index, int slot)
    {
        ChunkRecord unit = getUnit(index);
        ChunkRecord item = (ChunkRecord) unit.inventory.elementAt(slot);
        if (getObjectType(item.kind) == 1)
        {
            int max = getClipSize(item.kind);
            if (item.count <= max)
            {
                addObject(item.kind, item.count, unit.posX, unit.posY, unit.elevation);
                item.count = 0;
            } else
            {
                item.count -= max;
                addObject(item.kind, max, unit.posX, unit.posY, unit.elevation);
            }
        } else
        if (getObjectType(item.kind) == 2)
        {
            addObject(item.kind, item.count, unit.posX, unit.posY, unit.elevation);
            item.count = -1;
        } else
        {
            item.count--;
            addObject(item.kind, 0, unit.posX, unit.posY, unit.elevation);
        }
        pruneInventory(index);
    }

    public static boolean applyDamage(int index, int damage)
    {
        ChunkRecord unit = (ChunkRecord) units.elementAt(index);
        // Armor absorbs part of the hit and wears down.
        if (unit.armorId > -1)
        {
            unit.armorValue -= damage / 3;
            if (unit.armorValue < 0)
                unit.armorValue = 0;
            unit.originX = unit.originX - getRecordOffsetB(unit.armorId) * damage / 100;
        } else
        {
            unit.originX = unit.originX - damage;
        }
        if (unit.playerOwned & GameState.challengeMode)
        {
            // Read before GameState.damageTaken grows, so it reflects the state before this hit.
            boolean untouched = GameState.isStateValid();
            GameState.damageTaken += damage;
            if (untouched)
                GameState.checksumSlotUpdate(1);
        }
        if (unit.playerOwned & false)
            return false;
        // Returns true and sets status 2 when this hit brings health to 0 or below.
        if (unit.originX <= 0)
        {
            unit.status = 2;
            return true;
        }
        return false;
    }

    /**
     * Marks the unit killed, leaves a loot object for its count, and frees its tile. It then drops
     * the weapon, the armor and every inventory entry onto that same tile, walking the inventory
     * backwards and dropping from each entry until dropItem prunes it.
     */
    public static void killUnit(int index)
    {
        ChunkRecord unit = (ChunkRecord) units.elementAt(index);
        if (isPlayerUnit(index))
            GameState.checksumSlotUpdate(1);
        unit.status = 1;
        addObject(getLootObject(unit.count), 0, unit.posX, unit.posY, unit.elevation);
        setBlocked(unit.posX, unit.posY, false);
        unequipWeapon(index);
        unequipArmor(index);
        if (unit.inventory != null)
        {
            for (int slot = unit.inventory.size() - 1; slot >= 0; slot--)
                while (slot < unit.inventory.size())
                    dropItem(index, slot);
        }
    }

    public static int getUnitStatus(int index)
    {
        return ((ChunkRecord) units.elementAt(index)).status;
    }

    /**
     * Sets candidate to -1 for an index out of range or a unit whose status is not 0.
     */
    public static void selectUnit(int index)
    {
        candidate = ((index < 0 ? 1 : 0) | (index >= units.size() ? 1 : 0)) != 0 || ((ChunkRecord) units.elementAt(index)).status != 0 ? -1 : index;
    }

    /**
     * Selects the first active unit whose isPlayerUnit result equals player; candidate is left
     * unchanged when none matches.
     */
    public static boolean selectFirst(boolean player)
    {
        boolean found = false;
        for (int index = 0; index < getUnitCount(); index++)
        {
            if (((isPlayerUnit(index) == player ? 1 : 0) & (getUnitStatus(index) == 0 ? 1 : 0)) != 0)
            {
                candidate = index;
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Starts just after candidate, so -1 starts at 0; candidate is left unchanged when no
     * later unit matches.
     */
    public static boolean selectNext(boolean player)
    {
        boolean found = false;
        for (int index = candidate + 1; index < getUnitCount(); index++)
        {
            if (((isPlayerUnit(index) == player ? 1 : 0) & (getUnitStatus(index) == 0 ? 1 : 0)) != 0)
            {
                candidate = index;
                found = true;
                break;
            }
        }
        return found;
    }

    public static int getUnitCount()
    {
        return units.size();
    }

    /**
     * Counts units that are neither playerOwned nor killed: five units with two playerOwned and one other
     * killed give 2. Units with status 2 still count.
     */
    public static int countEnemies()
    {
        int remaining = getUnitCount();
        for (int index = 0; index < getUnitCount(); index++)
        {
            if (isPlayerUnit(index) | getUnitStatus(index) == 1)
                remaining--;
        }
        return remaining;
    }

    public static void initUnitList()
    {
        units = new Vector<>();
    }

    public static void addUnit(ChunkRecord unit)
    {
        units.addElement(unit);
    }

    /**
     * Returns null for an index outside the list.
     */
    public static ChunkRecord getUnit(int index)
    {
        if (((index < 0 ? 1 : 0) | (index >= units.size() ? 1 : 0)) != 0)
            return null;
        return (ChunkRecord) units.elementAt(index);
    }

/*
 * Keeps a list of units in the static units Vector and answers grid queries over it: lookup by
 * cell, height, distance, reach and facing checks. Group passes use those checks to mark reachable
 * targets through the lockFlag and visible flags. Each ChunkRecord instance is also a growable byte
 * buffer: writeItem encodes a typed value held in payload and appends it, and flushTo writes the
 * buffered bytes out and empties the buffer. The rest drives an item menu for candidate.
 * openItemMenu or openEquipMenu set menuMode and the cursor, the scroll and action methods move
 * rowIndex/rowBase or listRow/listBase, and every path ends in refreshLabels to rebuild the hint,
 * code and footer text.
 */
  /**
   * Returns the index of the last unit at posX x and posY y whose status is not 1, because later
   * matches overwrite idx. Returns -1 when the cell fails isValidCell or nothing matches.
   */
  public static int unitIndexAt(int x, int y) {
    if (!isValidCell(x, y)) return -1;
    int idx = -1;
    for (int i = 0; i < units.size(); i++) {
      ChunkRecord w = (ChunkRecord) units.elementAt(i);
      if (w.posX == x && w.posY == y && w.status != 1) {
        idx = i;
      }
    }
    return idx;
  }

  // Picks the unit cell next to the given screen point, trying the neighbours on the side the point lies on first.
  public static int findUnitIndexAt(int screenX, int screenY) {
    // pairBuf is shared scratch space. After toTile its two slots are read as the cell, and
    // after tileToPixel they are compared against the original point.
    pairBuf[0] = screenX;
    pairBuf[1] = screenY;
    toTile(pairBuf, 0);
    int tileX = pairBuf[0], tileY = pairBuf[1];
    int preferred = -1;
    int fallback = -1;
    tileToPixel(pairBuf, 0);
    int dir = -1;
    // The four tests are mutually exclusive and together cover every case, so dir always ends in 1
    // to 4 and the default branch is never reached. For example, a point with larger x and larger
    // y than the reference gives 1, and larger x with y not larger gives 2.
    dir = ((screenX > pairBuf[0] ? 1 : 0) & (screenY > pairBuf[1] ? 1 : 0)) != 0 ? 1 : dir;
    dir = ((screenX > pairBuf[0] ? 1 : 0) & (screenY <= pairBuf[1] ? 1 : 0)) != 0 ? 2 : dir;
    dir = ((screenX <= pairBuf[0] ? 1 : 0) & (screenY <= pairBuf[1] ? 1 : 0)) != 0 ? 3 : dir;
    dir = ((screenX <= pairBuf[0] ? 1 : 0) & (screenY > pairBuf[1] ? 1 : 0)) != 0 ? 4 : dir;
    switch (dir) {
      case 2: {
        // Each quadrant tries its cells in a fixed order and returns the first hit, with the
        // unit's own cell tried last. If nothing is found, control breaks out and fallback is
        // still -1.
        if ((preferred = unitIndexAt(tileX + 1, tileY + 1)) != -1) return preferred;
        if ((preferred = unitIndexAt(tileX + 1, tileY)) != -1) return preferred;
        if ((fallback = unitIndexAt(tileX, tileY)) != -1) return fallback;
      }
      break;
      case 1: {
        if ((preferred = unitIndexAt(tileX + 2, tileY + 1)) != -1) return preferred;
        if ((preferred = unitIndexAt(tileX + 1, tileY + 1)) != -1) return preferred;
        if ((preferred = unitIndexAt(tileX + 1, tileY)) != -1) return preferred;
        if ((fallback = unitIndexAt(tileX, tileY)) != -1) return fallback;
      }
      break;
      case 3: {
        if ((preferred = unitIndexAt(tileX + 1, tileY + 1)) != -1) return preferred;
        if ((preferred = unitIndexAt(tileX, tileY + 1)) != -1) return preferred;
        if ((fallback = unitIndexAt(tileX, tileY)) != -1) return fallback;
      }
      break;
      case 4: {
        if ((preferred = unitIndexAt(tileX + 1, tileY + 2)) != -1) return preferred;
        if ((preferred = unitIndexAt(tileX + 1, tileY + 1)) != -1) return preferred;
        if ((preferred = unitIndexAt(tileX, tileY + 1)) != -1) return preferred;
        if ((fallback = unitIndexAt(tileX, tileY)) != -1) return fallback;
      }
      break;
      default:
        break;
    }
    return fallback;
  }

  public static boolean isPlayerUnit(int index) {
    ChunkRecord w = (ChunkRecord) units.elementAt(index);
    return w.playerOwned;
  }

  /**
   * Returns 0 for an index outside units or for status 1. Otherwise the height is bodyHeights[count],
   * reduced to three fifths when selected using integer division: an entry of 10 gives 30/5 = 6,
   * and an entry of 7 gives 21/5 = 4.
   */
  public static int getUnitHeight(int index, boolean checkEnabled) {
    if (!((index < 0) | (index >= units.size()))) {
      ChunkRecord unit = (ChunkRecord) units.elementAt(index);
      if (unit.status == 1) {
        return 0;
      } else if (checkEnabled & !unit.visible & !isActive()) {
        if (unit.playerOwned) {
          return (unit.selected ? 3 * bodyHeights[unit.count] / 5 : bodyHeights[unit.count]);
        } else {
          return 0;
        }
      } else {
        return unit.selected ? 3 * bodyHeights[unit.count] / 5 : bodyHeights[unit.count];
      }
    } else {
      return 0;
    }
  }

  /**
   * Looks only at slots 0 to 2 and counts those that have a unit, are player units and have
   * getUnitStatus zero. Returns true when none qualify.
   */
  public static boolean isPartyLost() {
    int active = 0;
    for (int i = 0; i < 3; i++) {
      active += getUnit(i) != null && isPlayerUnit(i) && getUnitStatus(i) == 0 ? 1 : 0;
    }
    return active == 0;
  }

  /**
   * Returns -1 for the same index. Otherwise returns distance between the two units'
   * posX/posY cells.
   */
  public static int getDistance(int a, int b) {
    int m = -1;
    if (a != b) {
      m = distance(getUnit(a).posX, getUnit(a).posY, getUnit(b).posX, getUnit(b).posY);
    }
    return m;
  }

  public static void refillActionPoints(boolean playerSide) {
    for (int i = 0; i < units.size(); i++) {
      ChunkRecord w = (ChunkRecord) units.elementAt(i);
      if (((w.playerOwned == playerSide) & (w.status == 0))) {
        // Non-player status-0 units get the base value scaled by GameState.speedStat, truncated. For example,
        // a base of 200 with percent 75 gives 150.
        w.actionPoints = w.playerOwned ? getBaseActionPoints(w.kind) : getBaseActionPoints(w.kind) * GameState.speedStat / 100;
      }
    }
  }

  public static boolean isUnitVisible(int index) {
    ChunkRecord w = (ChunkRecord) units.elementAt(index);
    return w.visible;
  }

  /**
   * Both branches fetch the same unit and differ only in the flag stored, so the result is visible
   * set to shown.
   */
  public static void setUnitVisible(boolean shown, int index) {
    ChunkRecord w = null;
    boolean h;
    if (shown) {
      w = (ChunkRecord) units.elementAt(index);
      h = true;
    } else {
      w = (ChunkRecord) units.elementAt(index);
      h = false;
    }
    w.visible = h;
  }

  /**
   * The lock flag lives in the lockFlag field.
   */
  public static boolean isLocked(int index) {
    ChunkRecord w = (ChunkRecord) units.elementAt(index);
    return w.lockFlag;
  }

  public static void setLocked(boolean lock, int index) {
    ChunkRecord w = null;
    boolean l;
    if (lock) {
      w = (ChunkRecord) units.elementAt(index);
      l = true;
    } else {
      w = (ChunkRecord) units.elementAt(index);
      l = false;
    }
    w.lockFlag = l;
  }

  /**
   * Fills indexArray from the front with indices of units on the opposite side from
   * unitIndex, with getUnitStatus zero, that pass canReach. Unused slots are left at -1. outgoing
   * picks the direction: unitIndex reaching the candidate, or the candidate reaching unitIndex.
   * The array must hold every match, or the write throws ArrayIndexOutOfBoundsException.
   */
  public static void collectTargets(int[] indexArray, int unitIndex, boolean outgoing, boolean useMoves) {
    ChunkRecord unit = getUnit(unitIndex);
    boolean targetSide = !unit.playerOwned;
    if (indexArray == null) {
      return;
    }
    int arrayIndex = 0;
    // The reset comes first so that indices from an earlier pass do not survive past the new
    // matches.
    for (int i = 0; i < indexArray.length; i++) {
      indexArray[i] = -1;
    }
    for (int i = 0; i < getUnitCount(); i++) {
      if (((isPlayerUnit(i) == targetSide) & (getUnitStatus(i) == 0)) && (outgoing ? canReach(unitIndex, i, useMoves) : canReach(i, unitIndex, useMoves))) {
        indexArray[arrayIndex] = i;
        arrayIndex++;
      }
    }
  }

  // Unit a can reach unit b when close enough and the path is clear; with useMoves a unit not
  // facing b also has to have b within its facing range.
  public static boolean canReach(int a, int b, boolean useMoves) {
    boolean result = false;
    int ax = getUnit(a).posX;
    int ay = getUnit(a).posY;
    int bx = getUnit(b).posX;
    int by = getUnit(b).posY;
    // getDistance gives -1 when a equals b, which also passes this test.
    if (getDistance(a, b) < 15) {
      // heading serves as the facing passed to turnDelta and inRange. Both units' getUnitHeight
      // values feed traceLine.
      boolean facing = (!useMoves) | turnDelta(getUnit(a).heading, directionBetween(ax, ay, bx, by)) == 0;
      if (facing ? traceLine(ax, ay, getUnitHeight(a, false), bx, by, getUnitHeight(b, false), true, null) : (inRange(ax, ay, bx, by, getUnit(a).heading) && traceLine(ax, ay, getUnitHeight(a, false), bx, by, getUnitHeight(b, false), true, null))) {
        result = true;
      }
    }
    return result;
  }

  // Whether (tx, ty) lies within two cells in front of (x, y) for that facing.
  public static boolean inRange(int x, int y, int tx, int ty, int facing) {
    // Case 0 extends toward larger x, 1 toward larger y, 2 toward smaller x and 3 toward smaller
    // y, each allowing a sideways spread of two. For example, with facing = 0 and (x, y) = (4, 4), tx
    // from 4 to 6 and ty from 2 to 6 pass, so (7, 4) fails. Any other facing returns false.
    switch (facing) {
      case 0:
        if (((tx >= x ? 1 : 0) & (tx <= x + 2 ? 1 : 0) & (abs(y - ty) <= 2 ? 1 : 0)) != 0) {
          return true;
        }
        break;
      case 1:
        if (((ty >= y ? 1 : 0) & (ty <= y + 2 ? 1 : 0) & (abs(x - tx) <= 2 ? 1 : 0)) != 0) {
          return true;
        }
        break;
      case 2:
        if (((x >= tx ? 1 : 0) & (x <= tx + 2 ? 1 : 0) & (abs(y - ty) <= 2 ? 1 : 0)) != 0) {
          return true;
        }
        break;
      case 3:
        if (((y >= ty ? 1 : 0) & (y <= ty + 2 ? 1 : 0) & (abs(x - tx) <= 2 ? 1 : 0)) != 0) {
          return true;
        }
        break;
      default:
        break;
    }
    return false;
  }

  /**
   * Skips -1 slots and units already locked. With playerSide it locks and reveals non-player units;
   * otherwise it locks player units without revealing them. Returns true if any unit changed.
   */
  public static boolean lockTargets(int[] indexArray, boolean playerSide) {
    boolean modified = false;
    for (int a = 0; a < indexArray.length; a++) {
      if (playerSide) {
        if (indexArray[a] != -1 && !isPlayerUnit(indexArray[a]) && !isLocked(indexArray[a])) {
          setLocked(true, indexArray[a]);
          setUnitVisible(playerSide, indexArray[a]);
          modified = true;
        }
      } else {
        if (indexArray[a] != -1 && isPlayerUnit(indexArray[a]) && !isLocked(indexArray[a])) {
          setLocked(true, indexArray[a]);
          modified = true;
        }
      }
    }
    return modified;
  }

  /**
   * Touches only status-0 units on the given side, the same filter used by refillActionPoints, hideUnits
   * and spotTargets.
   */
  public static void clearLocks(boolean playerSide) {
    for (int i = 0; i < units.size(); i++) {
      ChunkRecord w = (ChunkRecord) units.elementAt(i);
      if (((w.playerOwned == playerSide) & (w.status == 0))) {
        w.lockFlag = false;
      }
    }
  }

  public static void hideUnits(boolean playerSide) {
    for (int i = 0; i < units.size(); i++) {
      ChunkRecord w = (ChunkRecord) units.elementAt(i);
      if (((w.playerOwned == playerSide) & (w.status == 0))) {
        w.visible = false;
      }
    }
  }

  /**
   * GameState.targetBuffer is reused as the target array for each unit, so each pass overwrites the previous
   * one. Passing the side as playerSide means player units lock and reveal the enemy targets they
   * reach, while enemy units only lock player targets.
   */
  public static void spotTargets(boolean playerSide) {
    for (int i = 0; i < units.size(); i++) {
      ChunkRecord w = (ChunkRecord) units.elementAt(i);
      if (((w.playerOwned == playerSide) & (w.status == 0))) {
        collectTargets(GameState.targetBuffer, i, true, true);
        lockTargets(GameState.targetBuffer, playerSide);
      }
    }
  }

  public static void aimAt(int index, int targetX, int targetY) {
    // A negative index is ignored, so a -1 from unitIndexAt or findUnitIndexAt can be passed
    // straight in.
    if (index < 0) {
      return;
    }
    ChunkRecord w = (ChunkRecord) units.elementAt(index);
    w.targetX = targetX;
    w.targetY = targetY;
  }

  /**
   * Every argument is ignored. Each instance starts as an empty 512-byte buffer with capacity 512.
   */
  public ChunkRecord(int a, int b, int c, int d, int id, int code, int flags, int idx, int slotIndex, int hp, int depth, int posX, int posY, int hr, int lr, int range) {
    kind = 512;
    count = 0;
    byteData = new byte[512];
  }

  public synchronized int getLength() {
    return count;
  }

  /**
   * Copies only the first count bytes, so newCapacity must be at least count or arraycopy throws.
   */
  public void resize(int newCapacity) {
    byte[] newBuffer = new byte[newCapacity];
    System.arraycopy(byteData, 0, newBuffer, 0, count);
    byteData = newBuffer;
    kind = newCapacity;
  }

  /**
   * Grows to the exact need plus 64 spare bytes. For example, with count 500 and capacity 512,
   * appending 20 bytes resizes to 584 before copying at offset 500.
   */
  public synchronized void append(byte[] data) {
    if (count + data.length > kind) {
      resize(count + data.length + 64);
    }
    System.arraycopy(data, 0, byteData, count, data.length);
    count += data.length;
  }

  /**
   * item.count selects the encoder, payload holds a value of the matching wrapper type, and
   * item.kind is passed as the first argument. Counts 1 to 7 map to boolean, short, long, byte
   * array, int, byte and String as listed. A payload of the wrong type throws ClassCastException.
   */
  public void writeItem(ChunkRecord item) {
    byte[] data = null;
    switch (item.count) {
      case 1: {
        data = makeBoolPacket(item.kind, ((Boolean) item.payload).booleanValue());
        break;
      }
      case 3: {
        data = makeShortPacket(item.kind, ((Short) item.payload).shortValue());
        break;
      }
      case 5: {
        data = makeLongPacket(item.kind, ((Long) item.payload).longValue());
        break;
      }
      case 7: {
        data = makeBlobPacket(item.kind, (byte[]) item.payload);
        break;
      }
      case 4: {
        data = makeIntPacket(item.kind, ((Integer) item.payload).intValue());
        break;
      }
      case 2: {
        data = makeBytePacket(item.kind, ((Byte) item.payload).byteValue());
        break;
      }
      case 6: {
        data = makeStringPacket(item.kind, (String) item.payload);
        break;
      }
    }
    append(data);
  }

  /**
   * Resets count only after the write, keeping the array and capacity for reuse. If write throws,
   * count is untouched and the bytes stay buffered.
   */
  public synchronized void flushTo(OutputStream out) throws Exception {
    out.write(byteData, 0, count);
    count = 0;
  }

  /**
   * Mode 1 shows both the items on the unit's cell (cellCodes, visibleCount) and its carried
   * inventory. The cursor starts on cell items if any exist, otherwise on the carried list,
   * otherwise at -1 with nothing selectable.
   */
  public static void openItemMenu() {
    menuMode = 1;
    menuFont = Assets.fonts[1];
    overlay = new ChunkRecord(13, 55, 101, 105, translate("s18"), 0, -1);
    visibleCount = collectCellItems(cellCodes, getUnit(candidate).posX, getUnit(candidate).posY);
    listItems = getUnit(candidate).inventory;
    rowIndex = 0;
    listRow = 0;
    rowBase = 0;
    listBase = 0;
    cursorState = visibleCount > 0 ? 0 : listItems != null && listItems.size() > 0 ? 1 : -1;
    refreshLabels();
  }

  public static void openEquipMenu() {
    menuMode = 2;
    menuFont = Assets.fonts[1];
    overlay = new ChunkRecord(13, 55, 101, 105, translate("s1"), 0, getUnit(candidate).kind);
    visibleCount = 0;
    listItems = getUnit(candidate).inventory;
    listRow = 0;
    listBase = 0;
    // Mode 2 shows only carried items. The cursor prefers the list (1), then the weapon slot (0),
    // then the armor slot (2), and is -1 if none of these exist.
    cursorState = listItems != null && listItems.size() > 0 ? 1 : getUnit(candidate).weaponId >= 0 ? 0 : getUnit(candidate).armorId >= 0 ? 2 : -1;
    refreshLabels();
  }

  public static void exitMenu() {
    ChunkRecord u = getUnit(candidate);
    // A weaponId of -1 triggers equipWeapon on the last carried item before the menu closes, which
    // relies on inventory being non-null.
    if (u.weaponId == -1) {
      equipWeapon(candidate, u.inventory.size() - 1);
    }
    menuMode = 0;
    overlay = null;
    System.gc();
  }

  /**
   * Cursor 0 picks up the highlighted cell item and cursor 1 drops the highlighted carried item,
   * each only when GameState.payCost allows it. Both lists are then rebuilt and the cursor is kept
   * inside them.
   */
  public static void transferSelected() {
    switch (cursorState) {
      case 0:
        if (GameState.payCost(candidate, 11)) {
          if (canCarry(candidate, getObjectId(cellCodes[rowIndex + rowBase]))) {
            stashItem(candidate, cellCodes[rowIndex + rowBase]);
            if (GameState.effectsOn == 1) {
              playSound(6);
            }
          }
        }
        break;
      case 1:
        if (GameState.payCost(candidate, 12)) {
          dropItem(candidate, listRow + listBase);
          if (GameState.effectsOn == 1) {
            playSound(5);
          }
        }
        break;
      default:
        break;
    }
    visibleCount = collectCellItems(cellCodes, getUnit(candidate).posX, getUnit(candidate).posY);
    listItems = getUnit(candidate).inventory;
    switch (cursorState) {
      default:
        break;
      case 0: {
        // When the cell list empties, the cursor moves to the carried list. If the index now
        // points past the end, the row steps back by one; from the top row the window scrolls back
        // instead. For example, if visibleCount drops to 3 with rowBase 1 and rowIndex 2, index 3
        // is out of range, so rowIndex becomes 1.
        if ((visibleCount == 0) & (listItems.size() == 0)) {
          cursorState = -1;
        } else if (visibleCount == 0) {
          cursorState = 1;
          rowIndex = 0;
          rowBase = 0;
        } else {
          if (rowIndex + rowBase >= visibleCount) {
            rowIndex--;
            if (rowIndex < 0) {
              rowIndex = 0;
              rowBase--;
            }
          }
        }
      }
      break;
      case 1: {
        // Mirrors the cell case for the carried list, and an empty carried list sends the cursor
        // back to cell items.
        if (listItems != null && listItems.size() == 0) {
          cursorState = 0;
          rowIndex = 0;
          rowBase = 0;
        } else {
          if (listRow + listBase >= listItems.size()) {
            listRow--;
            if (listRow < 0) {
              listRow = 0;
              listBase--;
            }
          }
        }
      }
      break;
    }
    refreshLabels();
  }

  public static void activateSelected() {
    switch (cursorState) {
      case 0:
        if (GameState.payCost(candidate, 12)) {
          unequipWeapon(candidate);
          if (GameState.effectsOn == 1) {
            playSound(5);
          }
        }
        break;
      case 1:
        // The highlighted item's type picks the action: 0 equips a weapon, 1 uses it if isEquipped
        // allows (otherwise message 13), 2 equips armor, 3 consumes and 5 applies. Each action
        // passes its own code to GameState.payCost first, then clamps the scroll because the list may
        // have shrunk.
        switch (getObjectType(((ChunkRecord) listItems.elementAt(listBase + listRow)).kind)) {
          case 1:
            if (isEquipped(candidate, listRow + listBase)) {
              if (GameState.payCost(candidate, 19)) {
                refillEquipped(candidate, listRow + listBase);
                if (GameState.effectsOn == 1) {
                  playSound(4);
                }
                clampScroll();
              }
            } else {
              GameState.showMessage(13);
            }
            break;
          case 3:
            if (GameState.payCost(candidate, 16)) {
              restoreHp(candidate, listRow + listBase);
              clampScroll();
            }
            break;
          case 0:
            if (GameState.payCost(candidate, 15)) {
              equipWeapon(candidate, listRow + listBase);
              if (GameState.effectsOn == 1) {
                playSound(6);
              }
              clampScroll();
            }
            break;
          case 2:
            if (GameState.payCost(candidate, 18)) {
              equipArmor(candidate, listRow + listBase);
              if (GameState.effectsOn == 1) {
                playSound(6);
              }
              clampScroll();
            }
            break;
          case 5:
            if (GameState.payCost(candidate, 17)) {
              applyBoost(candidate, listRow + listBase);
              clampScroll();
            }
            break;
          default:
            break;
        }
        break;
      case 2:
        if (GameState.payCost(candidate, 12)) {
          unequipArmor(candidate);
          if (GameState.effectsOn == 1) {
            playSound(5);
          }
        }
        break;
      default:
        break;
    }
    listItems = getUnit(candidate).inventory;
    // The cursor is chosen again by the same preference order as openEquipMenu, because the action
    // may have emptied the list or a slot.
    cursorState = listItems != null && listItems.size() > 0 ? 1 : getUnit(candidate).weaponId >= 0 ? 0 : getUnit(candidate).armorId >= 0 ? 2 : -1;
    refreshLabels();
  }

  /**
   * When the selection falls past the end, it jumps to the last item and keeps it on row 3 of a
   * four-row window. For example, size 6 gives listRow 3 and listBase 2, which is index 5. For
   * size 2, listBase would be -2, so it becomes 0 and listRow becomes 1.
   */
  public static void clampScroll() {
    if (listRow + listBase >= listItems.size()) {
      listRow = 3;
      listBase = listItems.size() - listRow - 1;
      if (listBase < 0) {
        listBase = 0;
        listRow = listItems.size() - 1;
      }
    }
  }

  public static void focusItems() {
    if (visibleCount != 0) {
      cursorState = 0;
    }
    refreshLabels();
  }

  public static void focusList() {
    // A null or empty carried list leaves both the cursor and the labels unchanged.
    if (listItems != null && listItems.size() != 0) {
      cursorState = 1;
      refreshLabels();
    }
  }

  /**
   * Returns true and moves to cursor 0 only when a weapon is equipped.
   */
  public static boolean focusWeapon() {
    if (getUnit(candidate).weaponId >= 0) {
      cursorState = 0;
      refreshLabels();
      return true;
    }
    return false;
  }

  /**
   * Returns true and moves to cursor 2 only when armor is equipped.
   */
  public static boolean focusArmor() {
    if (getUnit(candidate).armorId >= 0) {
      cursorState = 2;
      refreshLabels();
      return true;
    }
    return false;
  }

  /**
   * Moves down one row in a four-row window. With more than four entries, the cursor stays on row
   * 2 while the window slides, and reaches row 3 only once the base hits entries - 4. With four or
   * fewer entries it stops at the last one. For example, with entries 6, base 0 and row 2, the row
   * becomes 3, then goes back to 2 with base 1. Always returns false.
   */
  public static boolean scrollDown() {
    int base = 0, entries = 0, row = 0;
    switch (menuMode) {
      default:
        break;
      case 1: {
        if (cursorState == 0) {
          base = rowBase;
          row = rowIndex;
          entries = visibleCount;
        }
        if (cursorState == 1) {
          if (listItems != null) {
            entries = listItems.size();
          }
          base = listBase;
          row = listRow;
        }
        row++;
        if (entries > 4) {
          if (row == 3) {
            if (base != entries - 4) {
              row = 2;
              base++;
            }
          } else if (row > 3) {
            row = 3;
          }
        } else if (row >= entries) {
          row = entries - 1;
          base = 0;
        }
        if (cursorState == 0) {
          rowBase = base;
          rowIndex = row;
        }
        if (cursorState == 1) {
          listBase = base;
          listRow = row;
        }
      }
      break;
      case 2: {
        if (cursorState == 1) {
          if (listItems == null) {
            break;
          }
          entries = listItems.size();
          listRow++;
          if (entries > 4) {
            if (listRow != 3) {
              if (listRow > 3) {
                listRow = 3;
              }
            } else {
              if (listBase != entries - 4) {
                listRow = 2;
                listBase++;
              }
            }
          } else if (listRow >= entries) {
            listRow = entries - 1;
            listBase = 0;
          }
        }
        // In mode 2, moving down from the weapon slot goes to the armor slot when armor is
        // equipped.
        if (cursorState == 0) {
          focusArmor();
        }
      }
      break;
    }
    refreshLabels();
    return false;
  }

  /**
   * Mirrors scrollDown. While earlier entries are hidden, the cursor stops at row 1 and the window
   * slides back. For example, row 1 with base 2 becomes row 1 with base 1. In mode 2, moving up
   * from the armor slot goes to the weapon slot.
   */
  public static void scrollUp() {
    switch (menuMode) {
      default:
        break;
      case 1:
        if (cursorState == 0) {
          --rowIndex;
          if (rowIndex == 0) {
            if (rowBase != 0) {
              rowIndex = 1;
              --rowBase;
            }
          } else if (rowIndex < 0) {
            rowIndex = 0;
          }
        }
        if (cursorState == 1) {
          --listRow;
          if (listRow == 0) {
            if (listBase != 0) {
              listRow = 1;
              --listBase;
            }
          } else if (listRow < 0) {
            listRow = 0;
          }
        }
        break;
      case 2:
        if (cursorState == 1) {
          --listRow;
          if (listRow == 0) {
            if (listBase != 0) {
              listRow = 1;
              --listBase;
            }
          } else if (listRow < 0) {
            listRow = 0;
          }
        }
        if (cursorState == 2) {
          focusWeapon();
        }
        break;
    }
    refreshLabels();
  }

  /**
   * Chooses a hint string key, a number for hintBuf and an item id itemId for codeBuf. The text in
   * codeBuf, prefixed with "i", is then looked up as codeText. A value of -1 in number or itemId skips that
   * buffer, so an unset cursor leaves only the footer.
   */
  public static void refreshLabels() {
    hintText = "";
    footerText = "";
    codeText = "";
    int number = -1, itemId = -1;
    switch (menuMode) {
      case 1:
        if (cursorState == 0) {
          hintText = translate("s3");
          number = 4;
          itemId = getObjectId(cellCodes[rowBase + rowIndex]);
        }
        if (cursorState == 1) {
          hintText = translate("s13");
          number = 1;
          itemId = ((ChunkRecord) listItems.elementAt(listBase + listRow)).kind;
        }
        break;
      case 2:
        if (cursorState == 0) {
          hintText = translate("s13");
          number = 1;
          itemId = getUnit(candidate).weaponId;
        }
        if (cursorState == 1) {
          // Types 3 and 5 share hint s6 with number 10. Any other type leaves the hint empty and number
          // at -1.
          switch (getObjectType(((ChunkRecord) listItems.elementAt(listBase + listRow)).kind)) {
            case 3:
              hintText = translate("s6");
              number = 10;
              break;
            case 2:
              hintText = translate("s12");
              number = 6;
              break;
            case 5:
              hintText = translate("s6");
              number = 10;
              break;
            case 0:
              hintText = translate("s3");
              number = 3;
              break;
            case 1:
              hintText = translate("s5");
              number = 4;
              break;
            default:
              break;
          }
          itemId = ((ChunkRecord) listItems.elementAt(listBase + listRow)).kind;
        }
        if (cursorState == 2) {
          hintText = translate("s13");
          number = 1;
          itemId = getUnit(candidate).armorId;
        }
        break;
      default:
        break;
    }
    if (number > -1) {
      appendInt(number, hintBuf);
    }
    if (itemId > -1) {
      appendInt(itemId, codeBuf);
      codeBuf.insert(0, "i");
      codeText = translate(codeBuf.toString());
    }
    footerText = translate("s2");
  }

  // A cell is valid inside the mapWidth x mapHeight grid.
  public static boolean isValidCell(int x, int y) {
    return x >= 0 && y >= 0 && x < mapWidth && y < mapHeight;
  }

    /*
     * Runs the computer side of a turn-based grid game and serialises its records. A driver calls
     * updateTurn repeatedly. It dispatches on aiState (0 hands over to the next unit, 1 and 3 attack or
     * move, 2 retreats) for the unit at currentIndex, with aiMode taken from that unit by initAi.
     * Movement shares the scratch arrays cellPos (one x,y pair) and neighbourNodes (four neighbour nodes)
     * and reads byte tables for nodes, paths and neighbours. Every move ends in GameState.queuePath and
     * GameState.startQueue. The write methods build records in a fixed order and hand each one to
     * request.writeItem while holding request's lock.
     *
     * The score-server connection (downloadData), the 7-argument panel with paintFrame and
     * paintButton, the menu pages (openScreen, startSlide and the menu steps) and the map cursor
     * (handleKey, updateSelection, tickBlink).
     */

    /**
     * Panel label width plus 20, read by paintFrame. Kept apart from posX, which
     * Screen reads as the panel width.
     */
    public int labelWidth;
    /**
     * Panel portrait frame in Assets.sprites[12], or -1 for none, read by paintFrame.
     * Kept apart from originX, which Screen reads as the panel x.
     */
    public int portrait;

    /*
     * Fields that the AI members below use:
     *
     * Everything below is static shared state, so only one AI turn can be in progress at a time.
     * currentIndex:
     * Index of the unit taking its turn, or -1 when none is selected; updateTurn returns at once on
     * -1.
     * aiState:
     * Holds 0 to 3; updateTurn dispatches on it and every decision method rewrites it.
     * aiMode:
     * Copied from the active unit's behaviour by initAi; the branches handle the values 1 to 4.
     * aiProgress:
     * Incremented once per advanceTurn call whether or not a unit was found, and used as the
     * numerator of the progress bar.
     * pathNodes:
     * Each path begins at offsetTable[path] with its length byte, followed by that many node ids.
     * scanTargets:
     * Gates hasCandidates, which returns false while this is cleared, and is passed on to
     * GameState.startQueue.
     * slotCoords:
     * Three slots of (x, y) pairs; a slot whose x is -1 counts as empty in loadSlot.
     * cellPos:
     * Two-element scratch holding the x, y of the cell currently being considered; many methods
     * overwrite it.
     * neighbourNodes:
     * Four-element scratch of neighbour node ids filled by loadNeighbors, where -1 marks a missing
     * neighbour.
     *
     * Fields that the menu and cursor members below use:
     *
     * rowHeight:
     * Menu item height base.
     * menuAreaHeight:
     * Height of the visible menu area.
     * menuTable:
     * Menu table: per-mode offsets followed by the entries.
     * menuItems:
     * Entries of the current menu.
     * menuPage:
     * Current menu mode.
     * menuRow:
     * Selected row among the visible entries.
     * menuScroll:
     * Scroll offset of the first visible entry.
     * visibleRows:
     * Number of visible entries.
     * menuSize:
     * Number of entries in the current menu.
     * cursorMode:
     * Cursor state.
     * cursorFrame:
     * Cursor blink state.
     * accelTicks:
     * Move pacing.
     * hitPreview:
     * Hit chance preview.
     * mapWidth, mapHeight:
     * Map bounds.
     */

    /**
     * Returns true only when the AI phase is over: the AI is inactive, no unit is selected, or
     * advanceTurn finds no further unit. Every other path returns false, meaning call again.
     */
    public static boolean updateTurn()
    {
        // The non-short-circuit | evaluates both operands; either condition ends the phase.
        if(!aiActive | currentIndex == -1)
        {
            return true;
        }

        // A current unit in state 1 hands over straight away instead of acting.
        if(getUnitStatus(currentIndex) == 1)
        {
            if(advanceTurn())
            {
                return false;
            }
            else
            {
                return true;
            }
        }

        // Clears the unit's own cell marking before candidates are collected.
        if(getUnit(currentIndex).visible & getUnit(currentIndex).lockFlag)
        {
            drawTileSet(getUnit(currentIndex).posX, getUnit(currentIndex).posY, -1);
        }

        boolean hasUnits;

        // The assignment always runs, so hasUnits is set for the switch below. The unit gives up
        // when nothing is in reach and its actionPoints is under 30% of its base attack: a base of
        // 50 gives 3*50/10 = 15, so actionPoints 14 sets aiState to 0.
        if(!(hasUnits = hasCandidates()) & getUnit(currentIndex).actionPoints < 3 * getBaseActionPoints(getUnit(currentIndex).kind) / 10)
        {
            aiState = 0;
        }

        switch(aiState)
        {
        case 0:
            if(advanceTurn())
            {
                return false;
            }
            else
            {
                return true;
            }
        case 1:
            if(hasUnits)
            {
                decideAction();
            }
            else
            {
                tryActions();
            }
            break;
        // Retreat keeps going while the unit has action points and planMove finds a step;
        // otherwise the turn passes.
        case 2:
            if(hasActionPoints() && planMove())
            {
                break;
            }
            aiState = 0;
            break;
        case 3:
            if(hasUnits)
            {
                decideAction();
            }
            else
            {
                tryActions();
            }
            break;
        default:
            break;
        }

        return false;
    }

    public static boolean isActive()
    {
        if(aiActive)
        {
            return true;
        }
        else
        {
            return false;
        }
    }


    /**
     * Picks the unit's opening state from its mode. In modes 1 and 4 a unit starts retreating
     * (state 2) when 30% or 20% of its scaled level is above its originX. For example level 40 at
     * healthStat 100 gives 12 in mode 1, so originX 10 retreats, but 8 in mode 4, so it acts. Modes
     * outside 1 to 4 leave aiState unchanged.
     */
    public static void initAi()
    {
        ChunkRecord unit;
        aiMode = (unit = getUnit(currentIndex)).behaviour;
        int scaledLevel = unit.level * GameState.healthStat / 100;
        int nextState;

        switch(aiMode)
        {
        case 1:
            nextState = scaledLevel * 3 / 10 > unit.originX ? 2 : 1;
            aiState = nextState;
            break;
        case 2:
        case 3:
            nextState = 1;
            aiState = nextState;
            break;
        case 4:
            nextState = scaledLevel * 2 / 10 > unit.originX ? 2 : 1;
            aiState = nextState;
            break;
        default:
        }

        // Forces the next hasCandidates call to rescan.
        scanTargets = true;
    }

    /**
     * Makes candidate current when selectNext succeeds and sets up its AI. The screen refresh
     * runs either way, so the progress bar also advances when no unit is left.
     */
    public static boolean advanceTurn()
    {
        boolean advanced = false;

        if(selectNext(false))
        {
            currentIndex = candidate;
            initAi();
            clearLocks(true);
            advanced = true;
            aiProgress++;
            GameState.setOverlay(true);
            GameMidlet.instance.gameScreen.requestRepaint();
        }

        if(!advanced)
        {
            aiProgress++;
            GameMidlet.instance.gameScreen.requestRepaint();
        }

        return advanced;
    }

    /**
     * Fills GameState.targetBuffer through collectTargets and reports whether any filled entry is
     * a player unit; -1 entries are skipped.
     */
    public static boolean hasCandidates()
    {
        if(!scanTargets)
        {
            return false;
        }

        collectTargets(GameState.targetBuffer, currentIndex, true, false);
        boolean found = false;

        for(int index = 0; index < GameState.targetBuffer.length; ++index)
        {
            if(GameState.targetBuffer[index] > -1 && isPlayerUnit(GameState.targetBuffer[index]))
            {
                found = true;

                // In mode 4 each player candidate's position is stored under the candidate's own
                // index; setSlot ignores indices outside 0 to 2.
                if(aiMode == 4)
                {
                    ChunkRecord other = getUnit(GameState.targetBuffer[index]);
                    setSlot(GameState.targetBuffer[index], other.posX, other.posY);
                }
            }
        }

        return found;
    }

    /**
     * Tries any stored target first. Otherwise it heads for the node at the unit's current path
     * position, and if the unit already stands there it picks a random neighbour of that node
     * instead.
     */
    public static boolean moveStep()
    {
        ChunkRecord unit = getUnit(currentIndex);

        if(moveToTarget())
        {
            return true;
        }
        else
        {
            // The unit's drawY is used here as a node id.
            loadPosition(cellPos, getPathPosition());

            if((unit.posX == cellPos[0]) & (unit.posY == cellPos[1]))
            {
                // clearBlocked overwrites cellPos, which is why the destination is loaded again
                // below.
                clearBlocked();
                loadNeighbors(neighbourNodes, getPathPosition());
                int choice = 0;

                // pick a random neighbour that exists
                if(neighbourNodes[1] != -1)
                {
                    // The loop always ends because neighbourNodes[1] != -1 proves at least one entry
                    // exists. With only neighbourNodes[0] present the loop is skipped and choice stays 0.
                    do
                    {
                        choice = randomScaled(4);
                    }
                    while(neighbourNodes[choice] == -1);
                }

                loadPosition(cellPos, neighbourNodes[choice]);
                // Storing the chosen node makes the next call start from that neighbour.
                unit.drawY = neighbourNodes[choice];
            }

            if(GameState.queuePath(unit.posX, unit.posY, cellPos[0], cellPos[1]))
            {
                GameState.startQueue(scanTargets);
                return true;
            }
            else
            {
                return false;
            }
        }
    }

    /**
     * Like the random branch of moveStep, but the neighbours come from the node at the current
     * step of the unit's path rather than from drawY used as a node id.
     */
    public static boolean moveStepAlt()
    {
        ChunkRecord unit = getUnit(currentIndex);
        loadNeighbors(neighbourNodes, pathStep(getPathIndex(), getPathPosition()));
        int choice = 0;

        if(neighbourNodes[1] != -1)
        {
            do
            {
                choice = randomScaled(4);
            }
            while(neighbourNodes[choice] == -1);
        }

        loadPosition(cellPos, neighbourNodes[choice]);

        if(GameState.queuePath(unit.posX, unit.posY, cellPos[0], cellPos[1]))
        {
            GameState.startQueue(scanTargets);
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Works only while a target is set (targetX != -1). A move is attempted only while both the
     * column and the row differ from the target; otherwise the target is cleared to -1 so later
     * calls skip this method.
     */
    public static boolean moveToTarget()
    {
        ChunkRecord unit;

        if((unit = getUnit(currentIndex)).targetX != -1)
        {
            if((unit.posX != unit.targetX) & (unit.posY != unit.targetY))
            {
                if(GameState.queuePath(unit.posX, unit.posY, unit.targetX, unit.targetY))
                {
                    GameState.startQueue(scanTargets);
                    return true;
                }
                else
                {
                    return false;
                }
            }
            else
            {
                unit.targetX = -1;
                unit.targetY = -1;
            }
        }

        return false;
    }

    /**
     * Follows the unit's path. If the unit already stands on the current path node it moves one
     * step on; if the move is refused it steps once more and tries again, so at most two path
     * positions are tried.
     */
    public static boolean moveDirect()
    {
        ChunkRecord unit = getUnit(currentIndex);

        if(moveToTarget())
        {
            return true;
        }
        else
        {
            loadPath(cellPos, getPathIndex(), getPathPosition());

            if((unit.posX == cellPos[0]) & (unit.posY == cellPos[1]))
            {
                nextPathPosition();
                loadPath(cellPos, getPathIndex(), getPathPosition());
            }

            if(GameState.queuePath(unit.posX, unit.posY, cellPos[0], cellPos[1]))
            {
                GameState.startQueue(true);
                return true;
            }
            else
            {
                nextPathPosition();
                loadPath(cellPos, getPathIndex(), getPathPosition());

                if(GameState.queuePath(unit.posX, unit.posY, cellPos[0], cellPos[1]))
                {
                    GameState.startQueue(scanTargets);
                    return true;
                }
                else
                {
                    return false;
                }
            }
        }
    }

    /**
     * Returns the stored slot (0 to 2) with the lowest distance from the unit, or -1 when none is
     * set or every cost exceeds 15. The <= lets later slots win ties: costs 7, 7 and none choose
     * slot 1. The outer loop only runs once.
     */
    public static int findBestSlot()
    {
        ChunkRecord unit = getUnit(currentIndex);
        int bestSlot = -1;
        int bestCost = 15;
        int slot = 0;

        while(true)
        {
            while(slot < 3)
            {
                int cost;

                if(loadSlot(slot, cellPos) && (cost = distance(unit.posX, unit.posY, cellPos[0], cellPos[1])) <= bestCost)
                {
                    bestCost = cost;
                    bestSlot = slot;
                }

                ++slot;
            }

            return bestSlot;
        }
    }

    /**
     * Goes for the best stored slot's position or a cell next to it. Without one it clears blocked
     * cells and walks the path with the same two-try pattern as moveDirect.
     */
    public static boolean moveWithSlot()
    {
        ChunkRecord unit = getUnit(currentIndex);

        if(moveToTarget())
        {
            return true;
        }
        else
        {
            int slot;

            if((slot = findBestSlot()) == -1)
            {
                clearBlocked();
                loadSlot(slot, cellPos);

                if((unit.posX == cellPos[0]) & (unit.posY == cellPos[1]))
                {
                    setSlot(slot, -1, -1);
                }

                loadPath(cellPos, getPathIndex(), getPathPosition());

                if((unit.posX == cellPos[0]) & (unit.posY == cellPos[1]))
                {
                    nextPathPosition();
                    loadPath(cellPos, getPathIndex(), getPathPosition());
                }

                if(GameState.queuePath(unit.posX, unit.posY, cellPos[0], cellPos[1]))
                {
                    GameState.startQueue(scanTargets);
                    return true;
                }
                else
                {
                    nextPathPosition();
                    loadPath(cellPos, getPathIndex(), getPathPosition());

                    if(GameState.queuePath(unit.posX, unit.posY, cellPos[0], cellPos[1]))
                    {
                        GameState.startQueue(scanTargets);
                        return true;
                    }
                    else
                    {
                        return false;
                    }
                }
            }
            else
            {
                loadSlot(slot, cellPos);

                if(queuePathNear(unit.posX, unit.posY, cellPos[0], cellPos[1]))
                {
                    GameState.startQueue(scanTargets);
                    return true;
                }
                else
                {
                    return false;
                }
            }
        }
    }

    /**
     * Heads for a cell at or beside the nearest unit within distance 10. It falls back to moveStep
     * when there is none, after checking any stored target first.
     */
    public static boolean moveNearest()
    {
        ChunkRecord target = null;
        int nearest = findNearestUnit();

        if(moveToTarget())
        {
            return true;
        }
        else
        {
            if(nearest == -1)
            {
                if(moveStep())
                {
                    return true;
                }
            }
            else
            {
                ChunkRecord unit = getUnit(currentIndex);
                target = getUnit(nearest);

                if(queuePathNear(unit.posX, unit.posY, target.posX, target.posY))
                {
                    GameState.startQueue(scanTargets);
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Tries the target cell and then its four orthogonal neighbours in the order x+1, x-1, y+1,
     * y-1, and succeeds on the first one GameState.queuePath accepts.
     */
    public static boolean queuePathNear(int fromX, int fromY, int toX, int toY)
    {
        if(GameState.queuePath(fromX, fromY, toX, toY))
        {
            return true;
        }
        else if(GameState.queuePath(fromX, fromY, toX + 1, toY))
        {
            return true;
        }
        else if(GameState.queuePath(fromX, fromY, toX - 1, toY))
        {
            return true;
        }
        else if(GameState.queuePath(fromX, fromY, toX, toY + 1))
        {
            return true;
        }
        else
        {
            return GameState.queuePath(fromX, fromY, toX, toY - 1);
        }
    }

    // chooses the step that keeps the unit farthest from the reachable enemies
    public static boolean planMove()
    {
        // Returns false for mode 2 and unknown modes, so a retreating unit in those modes drops to
        // state 0 in updateTurn.
        ChunkRecord unit = getUnit(currentIndex);
        int bestChoice = 0;
        int bestDistance = 0;

        if(unit.visible)
        {
            drawTileSet(unit.posX, unit.posY, -1);
        }

        collectTargets(GameState.targetBuffer, currentIndex, false, false);

        switch(aiMode)
        {
        case 1:
            loadPosition(cellPos, getPathPosition());

            if((unit.posX == cellPos[0]) & (unit.posY == cellPos[1]))
            {
                // bestDistance carries over between enemies, so the neighbour kept is the one with
                // the single largest cost to any enemy, not the best total. The inner loop stops
                // at the first missing neighbour.
                loadNeighbors(neighbourNodes, getPathPosition());

                for(int slot = 0; slot < GameState.targetBuffer.length; ++slot)
                {
                    if(GameState.targetBuffer[slot] != -1)
                    {
                        ChunkRecord enemy = getUnit(GameState.targetBuffer[slot]);

                        for(int neighbor = 0; neighbor < 4 && neighbourNodes[neighbor] != -1; ++neighbor)
                        {
                            loadPosition(cellPos, neighbourNodes[neighbor]);

                            if(distance(cellPos[0], cellPos[1], enemy.posX, enemy.posY) > bestDistance)
                            {
                                bestDistance = distance(cellPos[0], cellPos[1], enemy.posX, enemy.posY);
                                bestChoice = neighbor;
                            }
                        }
                    }
                }

                loadPosition(cellPos, neighbourNodes[bestChoice]);
                unit.drawY = neighbourNodes[bestChoice];
            }

            // clearBlocked overwrites cellPos, so the destination is loaded again.
            clearBlocked();
            loadPosition(cellPos, getPathPosition());

            if(queuePathNear(unit.posX, unit.posY, cellPos[0], cellPos[1]))
            {
                GameState.startQueue(false);
                return true;
            }

            // If neither the chosen cell nor a cell next to it can be entered, it falls back to a
            // plain step.
            return moveStep();
        case 3:
        case 4:
            // Modes 3 and 4 compare the path position two steps back (choice 0) with the one two
            // steps ahead (choice 1). The moves inside the loop come to -2 +4 -2 = 0, so each
            // enemy starts from the same position.
            loadPath(cellPos, getPathIndex(), getPathPosition());

            // Unlike mode 1, this scan stops at the first -1 entry instead of skipping it.
            for(int slot = 0; slot < GameState.targetBuffer.length && GameState.targetBuffer[slot] != -1; ++slot)
            {
                ChunkRecord enemy = getUnit(GameState.targetBuffer[slot]);
                prevPathPosition();
                prevPathPosition();
                loadPath(cellPos, getPathIndex(), getPathPosition());

                if(distance(cellPos[0], cellPos[1], enemy.posX, enemy.posY) > bestDistance)
                {
                    bestDistance = distance(cellPos[0], cellPos[1], enemy.posX, enemy.posY);
                    bestChoice = 0;
                }

                nextPathPosition();
                nextPathPosition();
                nextPathPosition();
                nextPathPosition();
                loadPath(cellPos, getPathIndex(), getPathPosition());

                if(distance(cellPos[0], cellPos[1], enemy.posX, enemy.posY) > bestDistance)
                {
                    bestDistance = distance(cellPos[0], cellPos[1], enemy.posX, enemy.posY);
                    bestChoice = 1;
                }

                prevPathPosition();
                prevPathPosition();
            }

            // If no candidate ever beats zero distance, bestChoice stays 0 and the unit moves two
            // steps back.
            switch(bestChoice)
            {
            case 0:
                prevPathPosition();
                prevPathPosition();
                break;
            case 1:
                nextPathPosition();
                nextPathPosition();
                break;
            default:
                break;
            }

            clearBlocked();
            loadPath(cellPos, getPathIndex(), getPathPosition());

            if(queuePathNear(unit.posX, unit.posY, cellPos[0], cellPos[1]))
            {
                GameState.startQueue(false);
                return true;
            }

            return moveStepAlt();
        default:
            return false;
        }
    }

    /**
     * Attacks the nearest valid enemy when traceLine allows the shot between the two positions.
     * Each side's height is two thirds of its getUnitHeight plus its elevation. Returns false when there is
     * no enemy or the shot is refused.
     */
    public static boolean attack()
    {
        boolean attacked = true;
        int targetIndex;

        if((targetIndex = findNearestEnemy()) >= 0)
        {
            ChunkRecord attacker = getUnit(currentIndex);
            ChunkRecord target = getUnit(targetIndex);

            if(traceLine(attacker.posX, attacker.posY, 2 * getUnitHeight(currentIndex, false) / 3 + attacker.elevation, target.posX, target.posY, 2 * getUnitHeight(targetIndex, false) / 3 + target.elevation, false, null))
            {
                int penalty = 0;

                // A selected target takes 15 points off the attacker's fireMode percentage.
                // For example getAccuracy 40 with fireMode 80 gives 40*65/100 = 26 instead of 32.
                if(target.selected)
                {
                    penalty = -15;
                }

                GameState.setOverlay(false);
                int damage = chanceOfHit(getDistance(currentIndex, targetIndex), attacker.attackSkill, getAccuracy(attacker.weaponId) * (attacker.fireMode + penalty) / 100);
                int group = getRecordAttack(attacker.weaponId);
                int weaponLevel = getRecordPower(attacker.weaponId);
                // The facing is set towards the target before the attack resolves.
                GameState.queueTurn(directionBetween(attacker.posX, attacker.posY, target.posX, target.posY), 1);

                // queueCombat takes the target position first and the attacker position second,
                // the reverse of traceLine above.
                GameState.queueCombat(target.posX, target.posY, target.elevation + 2 * getUnitHeight(targetIndex, false) / 3, attacker.posX, attacker.posY, attacker.elevation + 2 * getUnitHeight(currentIndex, false) / 3, group, weaponLevel, damage, true, currentIndex);

                GameState.startQueue(false);
            }
            else
            {
                attacked = false;
            }
        }
        else
        {
            attacked = false;
        }

        return attacked;
    }

    /**
     * Scans GameState.targetBuffer up to the first negative entry and skips units in state 1. The strict
     * > keeps the earlier unit on equal distance, and -1 means none was found.
     */
    public static int findNearestEnemy()
    {
        int bestDistance = 1000;
        int bestIndex = -1;

        for(int index = 0; index < GameState.targetBuffer.length && GameState.targetBuffer[index] > -1; ++index)
        {
            if(isPlayerUnit(GameState.targetBuffer[index]) & getUnitStatus(GameState.targetBuffer[index]) != 1)
            {
                int distance = getDistance(currentIndex, GameState.targetBuffer[index]);

                if(bestDistance > distance)
                {
                    bestIndex = GameState.targetBuffer[index];
                    bestDistance = distance;
                }
            }
        }

        return bestIndex;
    }

    /**
     * Unlike findNearestEnemy this scans every unit index, not the collected slots, and only
     * accepts distances under 10.
     */
    public static int findNearestUnit()
    {
        int bestDistance = 10;
        int bestIndex = -1;

        for(int index = 0; index < getUnitCount(); ++index)
        {
            if(isPlayerUnit(index) & getUnitStatus(index) != 1)
            {
                int distance = getDistance(currentIndex, index);

                if(bestDistance > distance)
                {
                    bestIndex = index;
                    bestDistance = distance;
                }
            }
        }

        return bestIndex;
    }

    /**
     * True when the unit has a weapon (weaponId >= 0), a quantity above zero, and actionPoints of at
     * least the weapon damage scaled by shotCost percent. For example damage 30 at shotCost 50
     * needs actionPoints 15 or more.
     */
    public static boolean canShoot()
    {
        ChunkRecord unit;
        int weapon = (unit = getUnit(currentIndex)).weaponId;
        int cost = 0;

        if(weapon >= 0 & getWeaponCharges(currentIndex) > 0)
        {
            if((cost = getRecordOffsetB(unit.weaponId) * unit.shotCost / 100) <= unit.actionPoints)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * True for actionPoints 3 and up; units at 2 or less stop moving in tryActions and planMove.
     */
    public static boolean hasActionPoints()
    {
        ChunkRecord unit;

        if((unit = getUnit(currentIndex)).actionPoints > 2)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * A successful attack sets state 3 and a fresh scan. After a failure, modes 1, 3 and 4 retreat
     * one step and switch to state 2. Mode 2 clears scanTargets, so the next hasCandidates returns
     * false and the unit moves through tryActions instead.
     */
    public static void decideAction()
    {
        int nextState;

        // attack runs only when canShoot allows a shot
        if(!(canShoot() && attack()))
        {
            switch(aiMode)
            {
            case 1:
            case 3:
            case 4:
                planMove();
                nextState = 2;
                aiState = nextState;
                return;
            case 2:
                scanTargets = false;
                nextState = 1;
                aiState = nextState;
                return;
            default:
                return;
            }
        }
        else
        {
            scanTargets = true;
            aiState = 3;
        }
    }

    /**
     * Only a unit with action points moves. The mode's own move runs first, then a random step
     * if that fails. State 1 follows a first-choice move, state 0 follows no move at all, and a
     * unit that moved only by the fallback keeps its state.
     */
    public static void tryActions()
    {
        boolean moved = false;

        if(hasActionPoints())
        {
            ChunkRecord unit;

            if((unit = getUnit(currentIndex)).visible)
            {
                drawTileSet(unit.posX, unit.posY, -1);
            }

            switch(aiMode)
            {
            case 1:
                moved = moveStep();
                break;
            case 2:
                moved = moveNearest();
                break;
            case 3:
                moved = moveDirect();
                break;
            case 4:
                moved = moveWithSlot();
                break;
            default:
                break;
            }

            if(moved)
            {
                aiState = 1;
            }
            else
            {
                switch(aiMode)
                {
                case 1:
                case 2:
                    moved = moveStep();
                    break;
                case 3:
                case 4:
                    moved = moveStepAlt();
                    break;
                default:
                    break;
                }
            }

            if(!moved)
            {
                aiState = 0;
            }

            scanTargets = true;
        }
        else
        {
            aiState = 0;
        }
    }

    /**
     * drawY holds the unit's position index; path code uses it as a step, while moveStep and
     * planMove mode 1 use it as a node id.
     */
    public static int getPathPosition()
    {
        return getUnit(currentIndex).drawY;
    }

    public static int getPathIndex()
    {
        return getUnit(currentIndex).pathId;
    }

    /**
     * Step 0 sits just after the length byte: with offsetTable[path] = 10, step 2 reads
     * pathNodes[13].
     */
    public static void loadPath(int[] target, int path, int step)
    {
        loadPosition(target, pathNodes[offsetTable[path] + step + 1]);
    }

    public static int pathStep(int path, int step)
    {
        return pathNodes[offsetTable[path] + step + 1];
    }

    /**
     * Node n's x and y are stored at coordTable[2n] and coordTable[2n+1].
     */
    public static void loadPosition(int[] target, int node)
    {
        target[0] = coordTable[node * 2];
        target[1] = coordTable[node * 2 + 1];
    }

    public static void loadNeighbors(int[] target, int node)
    {
        target[0] = moveTable[node * 4];
        target[1] = moveTable[node * 4 + 1];
        target[2] = moveTable[node * 4 + 2];
        target[3] = moveTable[node * 4 + 3];
    }

    /**
     * Wraps past the end of the current path: on a path of length 5, step 4 becomes 0.
     */
    public static void nextPathPosition()
    {
        int position = getPathPosition();
        position++;

        if(position >= getPathLength(getPathIndex()))
        {
            position = 0;
        }

        getUnit(currentIndex).drawY = position;
    }

    /**
     * Wraps below zero to the last step: on a path of length 5, step 0 becomes 4.
     */
    public static void prevPathPosition()
    {
        int position = getPathPosition();

        if(--position < 0)
        {
            position = getPathLength(getPathIndex()) - 1;
        }

        getUnit(currentIndex).drawY = position;
    }

    public static int getPathLength(int path)
    {
        return pathNodes[offsetTable[path]];
    }

    /**
     * Out-of-range slots load -1, -1 and return false; an in-range slot returns false when its
     * stored x is -1.
     */
    public static boolean loadSlot(int slot, int[] target)
    {
        if((slot < 0) | (slot > 2))
        {
            target[0] = -1;
            target[1] = -1;
            return false;
        }
        else
        {
            target[0] = slotCoords[slot * 2];
            target[1] = slotCoords[slot * 2 + 1];
            return target[0] == -1 ? false : true;
        }
    }

    /**
     * Indices outside 0 to 2, including -1, are ignored without error.
     */
    public static void setSlot(int slot, int x, int y)
    {
        if((slot >= 0) & (slot < 3))
        {
            slotCoords[slot * 2] = x;
            slotCoords[slot * 2 + 1] = y;
        }
    }

    /**
     * For each of the four sides the unit's cell does not flag, it marks the neighbouring cell
     * with -1 when that cell is open and free. Then it reruns hasCandidates only for its side
     * effects. It uses cellPos as scratch, so coordinates a caller kept there are replaced.
     */
    public static void clearBlocked()
    {
        ChunkRecord unit = getUnit(currentIndex);
        int side = 0;

        while(true)
        {
            while(true)
            {
                if(side >= 4)
                {
                    hasCandidates();
                    return;
                }

                if(GameState.findDoor(unit.posX, unit.posY, side) == 0)
                {
                    cellPos[0] = unit.posX;
                    cellPos[1] = unit.posY;
                    int tile = GameState.toWallCell(cellPos, side);

                    if(GameState.isDoorAllowed(cellPos[0], cellPos[1], GameState.levelIndex) && tryConsume(cellPos[0], cellPos[1], tile))
                    {
                        drawTileSet(cellPos[0], cellPos[1], -1);
                    }
                }

                ++side;
            }
        }
    }

    /**
     * Draws the turn progress bar centred on x = 64, with its width set by the label text plus
     * 64 pixels.
     */
    public static void drawEnemyTurnBar(Graphics graphics)
    {
        GameCanvas.repaintPending = true;
        barLabel = translate("g15");

        // Returning on zero ready units also avoids a division by zero in the fill width.
        if(countEnemies() == 0)
        {
            return;
        }
        int barWidth = Assets.fonts[0].stringWidth(barLabel) + 64;
        int fontHeight = Assets.fonts[0].getHeight();

        graphics.setColor(5329233);
        graphics.fillRect(64 - barWidth / 2, 95, barWidth, fontHeight + 4);
        graphics.setColor(9479867);
        // The fill is aiProgress / countEnemies of the bar: width 200 with 3 of 4 units
        // gives 150 pixels.
        graphics.fillRect(64 - barWidth / 2, 95, aiProgress * barWidth / countEnemies(), fontHeight + 4);
        graphics.setColor(16777215);
        graphics.drawRect(64 - barWidth / 2, 95, barWidth, fontHeight + 4);
        // The label sits 2 pixels below the bar's top, inside the 4 pixels of padding added to the
        // font height.
        Assets.fonts[0].drawString(graphics, 64 - Assets.fonts[0].stringWidth(barLabel) / 2, 97, barLabel);
    }

    /**
     * Reuses one record object for each write. The second argument pairs 6 with strings, 4 with
     * four-byte Integer values and 7 with byte arrays, and the third gives the value's length.
     * Records go out in a fixed order.
     */
    public static void writeLoginRequest()
    {
        synchronized(request)
        {
            String version = "0.1";
            ChunkRecord record = new ChunkRecord(2, 6, version.length(), version);
            request.writeItem(record);
            record.init(4, 4, 4, new Integer(28));
            request.writeItem(record);
            record.init(8, 6, GameState.userName.length(), GameState.userName);
            request.writeItem(record);
            record.init(9, 6, GameState.userPassword.length(), GameState.userPassword);
            request.writeItem(record);
            record.init(25, 4, 4, new Integer(1));
            request.writeItem(record);
        }
    }

    /**
     * Writes the fixed header records and, only when sessionKey is set, a record 32 holding the
     * encoded score data.
     */
    public static void writeScoreRequest(byte[] data, int slot)
    {
        synchronized(request)
        {
            ChunkRecord record = new ChunkRecord(4, 4, 4, new Integer(31));
            request.writeItem(record);
            record.init(8, 6, GameState.userName.length(), GameState.userName);
            request.writeItem(record);
            record.init(25, 4, 4, new Integer(1));
            request.writeItem(record);

            if(sessionKey != null)
            {
                // Payload layout, all ints big-endian from DataOutputStream: gameId, slot, data
                // length, the data bytes, then a checksum or 0. Ten data bytes give 4+4+4+10+4 =
                // 26 bytes.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos       = new DataOutputStream(baos);

                try
                {
                    dos.writeInt(gameId);
                    dos.writeInt(slot);
                    dos.writeInt(data.length);
                    dos.write(data);

                    if(GameState.verifyScores())
                    {
                        dos.writeInt(crc16(data));
                    }
                    else
                    {
                        dos.writeInt(0);
                    }
                }
                catch(Exception ignored)
                {
                }

                // Any exception is swallowed, so the payload holds whatever was written before it.
                byte[] payload = baos.toByteArray();
                byte[] encoded = xorWithKey(sessionKey, payload);
                record.init(32, 7, encoded.length, encoded);
                request.writeItem(record);
            }
        }
    }

    /**
     * Always writes records 29 (gameId), 30 (map) and 33 (list). withLogin adds the user name
     * and password records before them and a one-byte record 34 after them.
     */
    public static void writeRecordsRequest(int list, int map, boolean withLogin)
    {
        synchronized(request)
        {
            String version = "0.1";
            ChunkRecord record = new ChunkRecord(2, 6, version.length(), version);
            request.writeItem(record);
            record.init(4, 4, 4, new Integer(35));
            request.writeItem(record);

            if(withLogin)
            {
                record.init(8, 6, GameState.userName.length(), GameState.userName);
                request.writeItem(record);
                record.init(9, 6, GameState.userPassword.length(), GameState.userPassword);
                request.writeItem(record);
            }

            record.init(29, 4, 4, new Integer(gameId));
            request.writeItem(record);
            record.init(30, 4, 4, new Integer(map));
            request.writeItem(record);
            record.init(33, 4, 4, new Integer(list));
            request.writeItem(record);

            if(withLogin)
            {
                byte[] marker = new byte[1];
                record.init(34, 7, marker.length, marker);
                request.writeItem(record);
            }
        }
    }

    /**
     * Sends the pending request and reads the reply. Returns the status received from the
     * server, 9 when the reply cannot be read and 15 when the connection fails.
     */
    public static int downloadData() {
        recordData = null;
        int status = 0;
        InputStream stream = null;
        try {
            int attempts = 0;
            startConnection();
            GameMidlet.instance.gameScreen.requestRepaint();
            // Waits for the connection thread, at most 20 times one second.
            while (attempts++ < 20 && (connection == null || outputStream == null)) {
                try {
                    synchronized (lock) {
                        lock.wait(1000L);
                    }
                } catch (Exception e) {
                    break;
                }
            }
            if (connection == null) {
                return 15;
            }
            synchronized (request) {
                // No Content-Length property here: the host refuses request properties once the
                // output stream is open, and its HTTP connection sets that header itself.
                request.flushTo(outputStream);
            }
            outputStream.close();
            outputStream = null;
            if (connection.getResponseCode() != 200) {
                connection.close();
                return 15;
            }
            stream = connection.openInputStream();
            try {
                for (ChunkRecord message = readValue(stream); message != null; message = readValue(stream)) {
                    if (message.kind != 4) {
                        continue;
                    }
                    ChunkRecord reply;
                    switch (((Integer) message.payload).intValue()) {
                        case 26:
                            reply = readValue(stream);
                            if (reply.kind == 27 && reply.level < 1000) {
                                sessionKey = (byte[]) reply.payload;
                                return status;
                            }
                            break;
                        case 36:
                            reply = readValue(stream);
                            if (reply.kind == 32 && reply.level < 1000) {
                                recordData = (byte[]) reply.payload;
                                return status;
                            }
                            break;
                        case 401:
                            status = ((Integer) readValue(stream).payload).intValue();
                            readValue(stream);
                            break;
                        default:
                            break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                status = 9;
            }
            return status;
        } catch (Exception e) {
            status = 15;
            return status;
        } finally {
            try {
                if (connection != null && stream != null) {
                    stream.close();
                }
                if (connection != null && outputStream != null) {
                    outputStream.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            connection = null;
            outputStream = null;
        }
    }

    public static void startConnection() {
        new GameQuitThread(0).start();
    }

    /**
     * XORs the data with a random stream seeded from the first six key bytes.
     */
    public static byte[] xorWithKey(byte[] key, byte[] data) {
        int seed = 0;
        for (int n = 5; n >= 0; n--) {
            seed = seed * 256 + key[n];
        }
        Random random = new Random(seed);
        byte[] result = new byte[data.length];
        for (int n = 0; n < data.length; n++) {
            result[n] = (byte) (data[n] ^ (byte) (random.nextInt() & 0xff));
        }
        return result;
    }

    public static HttpConnection setConnection(HttpConnection httpConnection) {
        connection = httpConnection;
        return httpConnection;
    }

    public static HttpConnection getConnection() {
        return connection;
    }

    public static OutputStream setOutputStream(OutputStream stream) {
        outputStream = stream;
        return stream;
    }

    public ChunkRecord(int x, int y, int width, int height, String label, int level, int portrait) {
        this.itemHistory = new int[]{12756611, 14667965, 4536360, 8349770};
        this.childLinks = new int[]{4536360, 14667965, 8349770, 12756611};
        this.ids = new int[]{4536360, 14667965, 6837565};
        this.flags = new int[]{10650719, 14667965, 4536360};
        this.levels = new int[]{10650719, 14667965, 4536360};
        this.colors = new int[]{0, 14667965, 10650719};
        this.attackSkill = width;
        this.actionPoints = height;
        this.count = x;
        this.kind = y;
        this.originX = x;
        this.posX = width;
        this.frameSprite = Assets.sprites[11];
        this.defense = this.frameSprite.getFrameWidth(0);
        this.originY = this.frameSprite.getFrameHeight(0);
        this.buttonFont = Assets.fonts[1];
        this.label = label;
        this.titleFont = Assets.fonts[0];
        this.labelWidth = this.titleFont.stringWidth(this.label) + 20;
        this.level = level;
        this.portrait = portrait;
    }

    public void paintFrame(Graphics graphics) {
        int top = this.kind;
        int height = this.actionPoints;
        if (this.label != null & !"".equals(this.label)) {
            int labelX = this.count + 5 + 23;
            graphics.setColor(9479867);
            graphics.fillRect(labelX, this.kind, this.labelWidth + 1, 15);
            for (int n = 0; n < 3; ++n) {
                graphics.setColor(this.levels[n]);
                graphics.drawLine(labelX, this.kind + n - 1, labelX + this.labelWidth, this.kind + n - 1);
                graphics.setColor(this.colors[n]);
                graphics.drawLine(labelX, this.kind + 15 - n - 1, labelX + this.labelWidth, this.kind + 15 - n - 1);
            }
            this.frameSprite.drawFrame(graphics, 11, this.count + 5, this.kind);
            this.frameSprite.drawFrame(graphics, 12, this.count + 5 + this.labelWidth + 23 + 1, this.kind);
            this.titleFont.drawString(graphics, this.count + 5 + 23 + 10, this.kind + 2, this.label);
            top = this.kind + 15;
            height = this.actionPoints - 15;
        }
        if (this.portrait >= 0) {
            int portraitX = this.count + this.attackSkill - Assets.sprites[12].getFrameWidth(this.portrait) - 5;
            this.frameSprite.drawFrame(graphics, 14, portraitX - Assets.sprites[11].getFrameWidth(14), top - Assets.sprites[11].getFrameHeight(14));
            Assets.sprites[12].drawFrame(graphics, this.portrait, portraitX, top - Assets.sprites[12].getFrameHeight(this.portrait) - 4);
        }
        graphics.setColor(15719850);
        graphics.fillRect(this.count + 4, top + 4, this.attackSkill - 8, height - 13 - 8);
        this.frameSprite.drawFrame(graphics, 0, this.count, top);
        this.frameSprite.drawFrame(graphics, 1, this.count + this.attackSkill - this.defense, top);
        this.frameSprite.drawFrame(graphics, 2, this.count, top + height - 13 - this.originY);
        this.frameSprite.drawFrame(graphics, 3, this.count + this.attackSkill - this.defense, top + height - 13 - this.originY);
        for (int i = 0; i < 4; ++i) {
            graphics.setColor(this.itemHistory[i]);
            graphics.drawLine(this.count + this.defense, top + i, this.count + this.attackSkill - this.defense, top + i);
            graphics.drawLine(this.count + i, top + this.originY, this.count + i, top - this.originY + height - 13);
            graphics.setColor(this.childLinks[i]);
            graphics.drawLine(this.count + this.defense, top + height - 13 - i - 1, this.count + this.attackSkill - this.defense, top + height - 13 - i - 1);
            graphics.drawLine(this.count + this.attackSkill - i - 1, top + this.originY, this.count + this.attackSkill - i - 1, top - this.originY + height - 13);
        }
        if (this.level == 0) {
            this.frameSprite.drawFrame(graphics, 4, 99, top + height - 13 - 4);
        }
        if (this.level == 1) {
            this.frameSprite.drawFrame(graphics, 13, 99, top + height - 13 - 4);
        }
    }

    public void paintButton(Graphics graphics, int borderColor, int x, int y, int width, int height, String label) {
        graphics.setColor(borderColor);
        if (label != null) {
            this.buttonFont.drawString(graphics, x, y, translate(label));
        }
        int boxY = y + this.buttonFont.getHeight() + 3;
        graphics.fillRect(x, boxY, width, height);
        for (int n = 0; n < 3; ++n) {
            int i = 2 - n;
            graphics.setColor(this.flags[n]);
            graphics.drawLine(x + i, boxY + n, x + width - 3, boxY + n);
            graphics.drawLine(x + n, boxY, x + n, boxY + height - 3);
            graphics.setColor(this.ids[n]);
            graphics.drawLine(x, boxY + height - n - 1, x + width - 3, boxY + height - n - 1);
            graphics.drawLine(x + width - n - 1, boxY, x + width - n - 1, boxY + height - 3);
        }
        this.frameSprite.drawFrame(graphics, 7, x, boxY);
        this.frameSprite.drawFrame(graphics, 8, x + width - 3, boxY);
        this.frameSprite.drawFrame(graphics, 9, x, boxY + height - 3);
        this.frameSprite.drawFrame(graphics, 10, x + width - 3, boxY + height - 3);
    }

    public static void initMenu() {
        rowHeight = Assets.sprites[9].getFrameHeight(0) + 2;
        menuIconCount = 28;
        menuIcons = new Vector();
        for (int i = 0; i < menuIconCount; ++i) {
            menuIcons.addElement(new ChunkRecord(Assets.sprites[9].getFrameWidth(5) * 2,Assets.sprites[9].getFrameHeight(5),0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0));
        }
        cursorFrame = 0;
        cursorStep = 2;
    }

    public static void setCursor(int x, int y) {
        centerX = x;
        centerY = y;
    }

    public static int[] getCursor(int[] center) {
        center[0] = centerX;
        center[1] = centerY;
        return center;
    }

    public static void handleKey(int key) {
        if (key == -1) {
            return;
        }
        GameCanvas.repaintPending = true;
        switch (key) {
            case 5: {
                if (centerX > 60) {
                    centerX -= cursorStep;
                    break;
                }
                if (targetTileX > 0 & targetTileY < mapHeight) {
                    panStep(key);
                }
                break;
            }
            case 7: {
                if (centerX < 148) {
                    centerX += cursorStep;
                    break;
                }
                if (targetTileX < mapWidth & targetTileY > 0) {
                    panStep(key);
                }
                break;
            }
            case 6: {
                if (centerY > 30) {
                    centerY -= cursorStep;
                    break;
                }
                if (targetTileX > 0 & targetTileY > 0) {
                    panStep(key);
                }
                break;
            }
            case 4: {
                if (centerY < 150) {
                    centerY += cursorStep;
                    break;
                }
                if (targetTileX < mapWidth & targetTileY < mapHeight) {
                    panStep(key);
                }
                break;
            }

        }
        updateSelection();
        accelerateCursor();
    }

    public static int getPending() {
        return cursorMode;
    }

    public static void setPending(int p) { cursorMode = p; }

    public static void updateSelection() {
        drawPoint[0] = centerX;
        drawPoint[1] = centerY;
        toTile(drawPoint, 0);
        if (drawPoint[0] < 0 | drawPoint[0] >= mapWidth | drawPoint[1] < 0 | drawPoint[1] >= mapHeight) {
            cursorMode = 0;
            return;
        }
        int unitIndex;
        if ((unitIndex = findUnitIndexAt(centerX,centerY)) != -1) {
            if (isPlayerUnit(unitIndex)) {
                cursorMode = unitIndex == candidate ? 1 : 2;
                return;
            }
            if (isUnitVisible(unitIndex)) {
                cursorMode = 3;
                hitPreview = 0;
                if (getUnit(candidate).weaponId != -1) {
                    int aimPercent = getUnit(candidate).selected ? getUnit(candidate).fireMode + 15 : getUnit(candidate).fireMode;
                    int aim = (aimPercent * getAccuracy(getUnit(candidate).weaponId)) / 100;
                    hitPreview = chanceOfHit(getDistance(candidate, unitIndex), getUnit(candidate).attackSkill, aim);
                    return;
                }
                return;
            }
        } else {
            unitIndex = 0;
            if (getEntryExtra(findEntry(drawPoint[0], drawPoint[1], 3)) <= 1 & tileAt(drawPoint[0], drawPoint[1]) != -1) {
                unitIndex = 1;
            }
            cursorMode = unitIndex;
        }
    }

    public static void tickBlink() {
        blinkTicks++;
        if (blinkTicks > 10) {
            GameCanvas.repaintPending = true;
            blinkTicks = 0;
            cursorFrame++;
            if (cursorFrame > 1) {
                cursorFrame = 0;
            }
            blinkOn = !blinkOn;
        }
    }

    public static void resetCursorSpeed() {
        accelTicks = 0;
        cursorStep = 2;
    }

    public static void accelerateCursor() {
        accelTicks++;
        if (accelTicks > 3) {
            accelTicks = 0;
            cursorStep++;
            if (cursorStep > 12) {
                cursorStep = 12;
            }
        }
    }

    /**
     * Initializes menu.
     */
    public static void openScreen(int mode, boolean open) {

        menuPage = mode;
        menuRow = menuScroll = 0;
        if (mode != 16) {
            menuSize = menuTable[menuPage + 1] - menuTable[menuPage];
            menuItems = new int[menuSize];
            for (int i = 0; i < menuSize; ++i) {
                menuItems[i] = menuTable[menuTable[menuPage] + i];
            }
        } else {
            menuSize = 12;
            menuItems = new int[menuSize];
            menuItems[0] = 69;
            for (int j = 1; j < 10; ++j) {
                menuItems[j] = j + 99;
            }
            menuItems[menuSize - 2] = 31;
            menuItems[menuSize - 1] = 32;
        }
        switch (menuPage) {
            case 0: {
                visibleRows = menuSize;
                GameState.showMessage(currentItemCode() + 100);
                return;
            }
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16: {
                buildLabels();
                menuSize -= 2;
                if (!GameState.isLevelLoaded()) {
                    menuTop = 86;
                    menuAreaHeight = 160 - menuTop - Assets.sprites[9].getFrameHeight(12);
                } else {
                    menuTop = 76;
                    menuAreaHeight = menuSize > 6 ? rowHeight * 6 : rowHeight * menuSize;
                }
                visibleRows = menuAreaHeight / rowHeight > menuSize ? menuSize : menuAreaHeight / rowHeight;
                if (open) {
                    startSlide(1, 0);
                }
            }
        }
    }

    public static void startSlide(int phase, int action) {
        ChunkRecord.slidePhase = phase;
        slideAction = action;
        slideOffset = 0;
        if (ChunkRecord.slidePhase == 1) {
            rowSteps = new int[visibleRows];
            rowDelays = new int[visibleRows];
            rowPositions = new int[visibleRows];
            int delay = 0;
            int delayStep = rowHeight / 9 + 2;
            int firstSteps = (160 - menuTop) / 9 + 1;
            int stepDrop = rowHeight / 9;
            for (int i = 0; i < visibleRows; ++i) {
                rowPositions[i] = 160;
                rowDelays[i] = delay;
                delay += delayStep;
                rowSteps[i] = firstSteps - stepDrop * i;
            }
        }

    }

    public static boolean isMenuSliding() {
        if (slidePhase > 0) {
            return true;
        }
        return false;
    }

    public static int getCurrentMenu() {
        return menuPage;
    }

    public static void stepForward() {
        menuRow++;
        if (menuRow == visibleRows - 1) {
            if (menuScroll == menuSize - visibleRows) {
                return;
            }
            menuRow = visibleRows - 2;
            menuScroll++;
        } else if (menuRow > visibleRows - 1) {
            menuScroll = menuRow = 0;
        }
    }

    public static void stepBackward() {
        if (--menuRow == 0) {
            if (menuScroll == 0) {
                return;
            }
            menuRow = 1;
            menuScroll--;
        } else if (menuRow < 0) {
            menuRow = visibleRows - 1;
            menuScroll = menuSize - visibleRows;
        }
    }

    public static void moveNorth() {
        if (menuRow >= 1 & menuRow <= 3) {
            return;
        }
        if (menuRow == 6) {
            menuRow = 2;
        } else if (menuRow == 7 | menuRow == 0) {
            ++menuRow;
            if (menuRow > visibleRows - 1) {
                menuRow = 0;
            }
        } else {
            --menuRow;
        }
        Screen.close();
        GameState.showMessage(currentItemCode() + 100);
    }

    public static void moveSouth() {
        if (menuRow >= 5 & menuRow <= 7) {
            return;
        }
        if (menuRow == 2) {
            menuRow = 6;
        } else if (menuRow == 0 | menuRow == 1) {
            --menuRow;
            if (menuRow < 0) {
                menuRow = visibleRows - 1;
            }
        } else {
            ++menuRow;
        }
        Screen.close();
        GameState.showMessage(currentItemCode() + 100);
    }

    public static void moveWest() {
        if (menuRow >= 0 & menuRow <= 1 | menuRow == 7) {
            return;
        }
        menuRow = menuRow == 4 ? 0 : (menuRow == 3 | menuRow == 2 ? menuRow - 1 : menuRow + 1);
        Screen.close();
        GameState.showMessage(currentItemCode() + 100);
    }

    public static void moveEast() {
        if (menuRow >= 3 & menuRow <= 5) {
            return;
        }
        menuRow = menuRow == 0 ? 4 : (menuRow == 1 | menuRow == 2 ? menuRow + 1 : menuRow - 1);
        Screen.close();
        GameState.showMessage(currentItemCode() + 100);
    }


    public static int currentItemCode() {
        return menuItems[menuRow + menuScroll];
    }

    public static int getSecondLast() {
        return menuItems[menuItems.length - 2];
    }

    public static int getLast() {
        return menuItems[menuItems.length - 1];
    }

    public static void setIndex(int index) {
        if (index >= 0 & index < menuSize) {
            menuRow = index;
        }
    }

    public static int cursorAbsolute() {
        return menuRow + menuScroll;
    }

    public static void setOffset(int offset) {
        if (offset >= 0 & offset < menuSize) {
            if (offset < visibleRows) {
                menuScroll = 0;
                menuRow = offset;
            } else {
                menuScroll = offset - visibleRows + 1;
                menuRow = visibleRows - 1;
            }
        }
    }

    /*
     * Builds the text of menu rows and draws the menu and the in-game overlay. buildLabels turns
     * the item codes in menuItems into the parallel menuLabels array, reading settings and record
     * slots from GameState. drawMenu draws the visible rows through drawMenuRow and runs the slide-in and
     * slide-out animations, acting on slideAction once the slide-out ends. The in-game half draws the
     * action panel from the layout bytes, arrows for off-screen units, bars over units and the cursor.
     * State is mostly static and shared, including the drawPoint scratch array and the numberText text buffer, so
     * labels must be built before anything reads menuLabels.
     */

    /**
     * Five bytes per action entry (number, button x, button y, counter x, counter y), followed at
     * indexes 40 and 41 by the panel offset, so up to eight entries fit before the panel bytes.
     */
    public static byte[] layout;
    /**
     * Whether the menus show the second campaign: cleared by drawMenu case 20, set by case 58,
     * read by buildLabels and by drawMenu cases 23 and 32.
     */
    public static boolean secondCampaign;

    /*
     * Fields that the menu and overlay members below use:
     *
     * originX (unit hit points):
     * Read with level in drawHealthBars to size and colour the bar, so a unit at 50 of 100 gets
     * a 12 pixel bar.
     * menuItems:
     * Item codes, one per menu row; the last two also supply the soft-key labels, and in the
     * action panel each code minus 10 picks an icon frame.
     * menuRow:
     * Index among the visible rows, not into menuItems; menuScroll is added to reach the label.
     * menuLabels:
     * Parallel to menuItems and filled by buildLabels; drawMenu reads entry row +
     * menuScroll, so menuScroll + visibleRows must stay within its length.
     * slidePhase:
     * 0 draws the menu still, 1 runs the slide-in and 2 runs the slide-out, as handled in
     * drawMenu.
     * rowSteps:
     * Per visible row: frames left to animate in the slide-in, counted down once the row's wait is
     * over.
     * rowDelays:
     * Per visible row: frames to skip before the row starts to slide in; a row is not drawn while
     * its wait is above zero.
     * rowPositions:
     * Per visible row: current y of a sliding row, moved 9 pixels up per frame while its steps
     * exceed 1.
     * slideOffset:
     * Horizontal offset of all rows during the slide-out; lowered by 30 each frame.
     * centerX, centerY:
     * Cursor position before the 40 and 20 pixel shift that drawMapCursor applies, the same shift
     * used for units.
     * cursorMode:
     * Picks a pair of cursor frames; mode 3 also shows hitPreview beside the cursor.
     * drawPoint:
     * Two-element scratch array holding x then y, rewritten in place by tileToPixel; shared by the
     * drawing loops.
     * numberText:
     * Shared buffer that appendInt fills just before each number is drawn, so a number must be
     * drawn before the next one is formatted.
     * menuIcons:
     * Four icons per visible row, indexed icon + row * 4 in drawMenuRow.
     * bodyHeights:
     * Indexed by the unit's count (its body); the bar is drawn that many pixels plus 5 above the unit.
     * status:
     * The unit's bar is drawn only while this is 0.
     * weaponId:
     * A negative value means no weapon; 0 or more draws the ammunition strip and is passed to
     * getClipSize.
     */

    /**
     * Fills menuLabels from menuItems. Plain items get text key "m" plus the code plus the suffix
     * chosen in the first switch; items that leave the suffix empty fall through to the record
     * switch. Item codes of 100 and up become numbered entries, so 100 gives the "s15" text
     * followed by 1.
     */
    public static void buildLabels() {
        menuLabels = new String[menuItems.length];
        // the suffix carries over between rows unless a row builds a record label
        String suffix = "";
        for (int row = 0; row < menuItems.length; row++) {
            int item = menuItems[row];
            // Numbered entries skip the suffix logic, so they neither read nor change the carried
            // suffix.
            if (item >= 100) {
                menuLabels[row] = new StringBuffer().append(translate("s15")).append(" ").append(item - 99).toString();
                continue;
            }
            switch (item) {
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                case 41:
                case 42:
                case 43:
                case 44:
                case 52:
                case 53:
                case 58:
                case 60:
                case 61:
                case 65:
                case 66:
                case 67:
                case 69:
                case 70:
                case 71:
                case 72:
                case 80:
                    // These items only need a trailing space, but it also makes the suffix
                    // non-empty so the label is built from its "m" key.
                    suffix = " ";
                    break;
                case 26:
                    suffix = new StringBuffer().append(": ").append(translate(GameState.vibrationOn == 0 ? "m36" : "m40")).toString();
                    break;
                case 27:
                    suffix = new StringBuffer().append(": ").append(translate(GameState.followUnit == 0 ? "m36" : "m40")).toString();
                    break;
                case 28: {
                    int speed = GameState.animationSpeed;
                    if (speed == 0) {
                        suffix = translate("m37");
                    }
                    if (speed == 1) {
                        suffix = translate("m38");
                    }
                    if (speed == 2) {
                        suffix = translate("m39");
                    }
                    suffix = new StringBuffer().append(": ").append(suffix).toString();
                    break;
                }
                case 29: {
                    int scrollSetting = GameState.scrollSpeed;
                    // scrollSetting maps to the texts in reverse of speed: scrollSetting 2 gives "m37" and
                    // scrollSetting 0 gives "m39".
                    if (scrollSetting == 2) {
                        suffix = translate("m37");
                    }
                    if (scrollSetting == 1) {
                        suffix = translate("m38");
                    }
                    if (scrollSetting == 0) {
                        suffix = translate("m39");
                    }
                    suffix = new StringBuffer().append(": ").append(suffix).toString();
                    break;
                }
                case 30:
                    suffix = new StringBuffer().append(": ").append(translate("lang")).toString();
                    break;
                case 57:
                    // The text key is built from statPreset, so statPreset 0 uses "m54" and statPreset 1 uses
                    // "m55".
                    suffix = new StringBuffer().append(" ")
                            .append(translate(new StringBuffer().append("m").append(GameState.statPreset + 54).toString())).toString();
                    break;
                case 59:
                    // With no progress a placeholder is shown; otherwise the level is shown
                    // counting from 1, so level index 0 reads " 1".
                    if (GameState.unlockMask == 0) {
                        suffix = " --";
                        break;
                    }
                    suffix = new StringBuffer().append(" ").append(GameState.getChallengeMap() + 1).toString();
                    break;
                case 73:
                    suffix = new StringBuffer().append(": ").append(translate(GameState.smoothScroll == 0 ? "m36" : "m40")).toString();
                    break;
                case 75:
                    suffix = new StringBuffer().append(": ").append(translate(GameState.effectsOn == 0 ? "m79" : "m78")).toString();
                    break;
                case 76:
                    suffix = new StringBuffer().append(": ").append(translate(GameState.musicOff == 0 ? "m79" : "m78")).toString();
                    break;
                case 77: {
                    int volumeSetting = GameState.volume;
                    if (volumeSetting == 0) {
                        suffix = translate("m36");
                    }
                    if (volumeSetting == 1) {
                        suffix = translate("m37");
                    }
                    if (volumeSetting == 2) {
                        suffix = translate("m38");
                    }
                    // Volume has four settings and reuses "m36" through "m39" in order.
                    if (volumeSetting == 3) {
                        suffix = translate("m39");
                    }
                    suffix = new StringBuffer().append(": ").append(suffix).toString();
                    break;
                }
                default:
                    break;
            }
            // A non-empty suffix means the row is a plain item: its label is its own text followed
            // by the suffix.
            if (suffix != "") {
                menuLabels[row] = new StringBuffer().append(translate(new StringBuffer().append("m").append(menuItems[row]).toString()))
                        .append(suffix).toString();
            } else {
                // record slots of the second campaign follow those of the first
                int base = secondCampaign ? 5 : 0;
                // Slot within the current campaign: 0 for items 45 and 63, 1 to 4 for the pairs
                // below, added to base to pick the record.
                int slot = 0;
                switch (menuItems[row]) {
                    case 46:
                    case 49:
                        slot = 1;
                        break;
                    case 47:
                    case 50:
                        slot = 2;
                        break;
                    case 48:
                    case 51:
                        slot = 3;
                        break;
                    case 62:
                    case 64:
                        slot = 4;
                        break;
                    default:
                        break;
                }
                switch (menuItems[row]) {
                    case 45:
                    case 63: {
                        // In the second campaign these items read slot 0 of that campaign (record
                        // 5) and show a level and time; in the first they read record 0 and show
                        // the "s14" text with only the time.
                        if (secondCampaign) {
                            int recordLevel = getSlotLevel(base) + 1;
                            long time = readSlotTimestamp(base);
                            if (recordLevel == -1 | time == -1L) {
                                suffix = translate("s16");
                                break;
                            }
                            suffix = new StringBuffer().append(translate("s15")).append(" ").append(recordLevel)
                                    .append(" ").append(formatTimestamp(time)).toString();
                            break;
                        }
                        int recordLevel = getSlotLevel(0) + 1;
                        long time = readSlotTimestamp(0);
                        if (recordLevel == -1 | time == -1L) {
                            suffix = translate("s16");
                            break;
                        }
                        suffix = new StringBuffer().append(translate("s14")).append(" ").append(formatTimestamp(time)).toString();
                        break;
                    }
                    case 46:
                    case 47:
                    case 48:
                    case 49:
                    case 50:
                    case 51:
                    case 62:
                    case 64: {
                        // Example: item 47 in the second campaign reads record 2 + 5 = 7, shown as
                        // the "s15" text, the level counting from 1 and the time from formatTimestamp.
                        int recordLevel = getSlotLevel(slot + base) + 1;
                        long time = readSlotTimestamp(slot + base);
                        if (recordLevel == -1 | time == -1L) {
                            suffix = translate("s16");
                            break;
                        }
                        suffix = new StringBuffer().append(translate("s15")).append(" ").append(recordLevel)
                                .append(" ").append(formatTimestamp(time)).toString();
                        break;
                    }
                    default:
                        break;
                }
                // Items matched by neither switch reach this line with an empty suffix and so get
                // an empty label.
                menuLabels[row] = suffix;
                // Clearing the suffix here keeps a record text from being carried into the next
                // row as a suffix.
                suffix = "";
            }
        }
    }

    /**
     * Draws nothing when no background image is loaded.
     */
    public static void drawBackground(Graphics graphics) {
        if (Assets.background != null) {
            graphics.drawImage(Assets.background, 0, 0, 0);
        }
    }

    public static void drawMenu(Graphics graphics) {
        // Every call marks the screen for redraw, since all three animation states change or may
        // change what is shown.
        GameCanvas.repaintPending = true;
        switch (slidePhase) {
            case 0: {
                int rowY = menuTop;
                for (int row = 0; row < visibleRows; row++) {
                    // Still menu: rows are stacked rowHeight apart from menuTop, and only the
                    // selected row gets the highlighted frames.
                    drawMenuRow(graphics, 0, rowY, row, menuLabels[row + menuScroll], Assets.fonts[0], row == menuRow);
                    rowY += rowHeight;
                }
                return;
            }
            case 1: {
                // rows slide in one after another
                int rowY = menuTop;
                for (int row = 0; row < visibleRows; row++) {
                    // Example with steps 5 once the wait is over: steps drop to 4, 3 and 2 while
                    // the row moves up 9 pixels each time, then to 1 and 0 while it is drawn at
                    // its resting y.
                    rowDelays[row]--;
                    if (rowDelays[row] <= 0) {
                        rowSteps[row]--;
                        int drawY;
                        if (rowSteps[row] > 1) {
                            rowPositions[row] = rowPositions[row] - 9;
                            drawY = rowPositions[row];
                        } else {
                            drawY = rowY;
                        }
                        // No row is highlighted while rows slide in.
                        drawMenuRow(graphics, 0, drawY, row, menuLabels[row + menuScroll], Assets.fonts[0], false);
                    }
                    rowY += rowHeight;
                }
                // The last visible row ends the slide-in, so its wait and steps must be the
                // longest for every row to settle first.
                if (rowSteps[visibleRows - 1] == 0) {
                    slidePhase = 0;
                    return;
                }
                break;
            }
            case 2: {
                // rows slide out to the left, then the chosen item is acted on
                int rowX = slideOffset;
                int rowY = menuTop;
                for (int row = 0; row < visibleRows; row++) {
                    drawMenuRow(graphics, rowX, rowY, row, menuLabels[row + menuScroll], Assets.fonts[0], row == menuRow);
                    rowY += rowHeight;
                }
                // Starting from 0, slideOffset reaches -270 after nine frames, the first value past the
                // 246 limit that ends the slide-out.
                slideOffset -= 30;
                if (-slideOffset > 246) {
                    // The animation is cleared before the dispatch, so items with no case here
                    // simply leave the menu standing still.
                    slidePhase = 0;
                    int menu;
                    switch (slideAction) {
                        case 20:
                            secondCampaign = false;
                            menu = 10;
                            break;
                        case 21:
                            // These branches change GameState.state or start a game and return
                            // without opening another menu.
                            if (isActive()) {
                                GameState.state = 5;
                                return;
                            }
                            GameState.clearQueue();
                            GameState.state = 0;
                            return;
                        case 22:
                            menu = 6;
                            break;
                        case 23:
                            menu = secondCampaign ? 12 : 5;
                            break;
                        case 24:
                            menu = 3;
                            break;
                        case 25:
                            menu = 15;
                            break;
                        case 32: {
                            // go back to the menu this one was opened from
                            int previous = getCurrentMenu();
                            switch (previous) {
                                case 3:
                                case 6:
                                case 7:
                                case 8:
                                case 10:
                                case 11:
                                    // The parent depends on whether a game is running and whether
                                    // a saved game exists; returning from menu 3 selects row 2,
                                    // the others the saved lastCursor.
                                    openScreen(!GameState.isLevelLoaded() ? 1 : isActive() ? 9 : 2, true);
                                    setOffset(previous == 3 ? 2 : GameState.lastCursor);
                                    break;
                                case 5:
                                case 12:
                                    openScreen(!GameState.isLevelLoaded() ? secondCampaign ? 11 : 10 : isActive() ? 9 : 2, true);
                                    setOffset(GameState.lastCursor);
                                    break;
                                case 13:
                                    openScreen(11, true);
                                    setOffset(GameState.lastCursor);
                                    break;
                                case 14:
                                case 16:
                                    openScreen(13, true);
                                    setOffset(GameState.lastCursor);
                                    break;
                                default:
                                    return;
                            }
                            GameState.lastCursor = 0;
                            return;
                        }
                        case 33:
                            menu = 8;
                            break;
                        case 34:
                            menu = isActive() ? 9 : 2;
                            break;
                        case 41:
                            menu = 4;
                            break;
                        case 57:
                            GameState.startNewGame();
                            return;
                        case 58:
                            secondCampaign = true;
                            menu = 11;
                            break;
                        case 67:
                            menu = 13;
                            break;
                        case 68:
                            menu = 16;
                            break;
                        case 70:
                            menu = 14;
                            break;
                        default:
                            return;
                    }
                    // Opens the menu chosen above with the shared flag set.
                    openScreen(menu, true);
                }
                break;
            }
            default:
                break;
        }
    }

    public static void drawBottomBar(Graphics graphics) {
        // Nothing is drawn during the slide-in.
        if (slidePhase == 1) {
            return;
        }
        // The bar is aligned so its bottom edge sits at y 160.
        int frameY = 160 - Assets.sprites[9].getFrameHeight(10);
        Assets.sprites[9].drawFrame(graphics, 10, 0, frameY);
        // Five 16 pixel tiles fill x 11 to 90, so the piece at x 91 follows the last tile at 75
        // directly.
        for (int i = 0; i < 5; i++) {
            Assets.sprites[9].drawFrame(graphics, 11, 11 + i * 16, frameY);
        }
        Assets.sprites[9].drawFrame(graphics, 12, 91, frameY);
        Assets.sprites[9].drawFrame(graphics, 13, 159, frameY);
        // Four tiles from x 165 end at 228, just before the end piece at 229.
        for (int i = 0; i < 4; i++) {
            Assets.sprites[9].drawFrame(graphics, 11, 165 + i * 16, frameY);
        }
        Assets.sprites[9].drawFrame(graphics, 14, 229, frameY);
    }

    public static void drawMenuLabels(Graphics graphics) {
        // Outside a game the soft keys are hidden during the slide-in; in a game they are always
        // drawn.
        if (!GameState.isLevelLoaded() & slidePhase == 1) {
            return;
        }
        int leftX = 33;
        int rightX = 105;
        if (GameState.isLevelLoaded()) {
            leftX = 33;
            rightX = 110;
        }
        // the last two labels belong to the soft keys
        Assets.fonts[1].drawString(graphics, leftX - Assets.fonts[1].stringWidth(menuLabels[menuItems.length - 2]) / 2, 152, menuLabels[menuItems.length - 2]);
        Assets.fonts[1].drawString(graphics, rightX - Assets.fonts[1].stringWidth(menuLabels[menuItems.length - 1]) / 2, 152, menuLabels[menuItems.length - 1]);
    }

    /**
     * Draws one row: body frames, the row's icons when the menu is still, then the border frames
     * over them and the label centred at rowX + 93. Selected rows use body frames 7 to 9 instead
     * of 4 to 6.
     */
    public static void drawMenuRow(Graphics graphics, int rowX, int rowY, int row, String label, ChunkRecord font, boolean selected) {
        int leftFrame;
        int middleFrame;
        int rightFrame;
        if (selected) {
            leftFrame = 7;
            middleFrame = 8;
            rightFrame = 9;
        } else {
            leftFrame = 4;
            middleFrame = 5;
            rightFrame = 6;
        }
        Assets.sprites[9].drawFrame(graphics, leftFrame, rowX + 20, rowY + 3);
        Assets.sprites[9].drawFrame(graphics, middleFrame, rowX + 25, rowY + 3);
        Assets.sprites[9].drawFrame(graphics, middleFrame, rowX + 89, rowY + 3);
        Assets.sprites[9].drawFrame(graphics, rightFrame, rowX + 153, rowY + 3);
        // Icons are only drawn in the still menu, since during the slide-in each row's row index
        // no longer matches its drawn y.
        if (slidePhase == 0) {
            for (int i = 0; i < 4; i++) {
                ((ChunkRecord) menuIcons.elementAt(i + row * 4)).paint(graphics, rowX + 24, rowY + 5);
            }
        }
        // Border frames are drawn after the body and icons so they overlap them.
        Assets.sprites[9].drawFrame(graphics, 0, rowX, rowY);
        Assets.sprites[9].drawFrame(graphics, 1, rowX + 26, rowY);
        Assets.sprites[9].drawFrame(graphics, 2, rowX + 26, rowY + 18);
        Assets.sprites[9].drawFrame(graphics, 3, rowX + 173, rowY + 4);
        font.drawString(graphics, rowX + 93 - font.stringWidth(label) / 2, rowY + 6, label);
    }

    public static void drawSlots(Graphics graphics) {
        // The panel's position comes from layout bytes 40 and 41, offset from the base point 48,
        // 114.
        Assets.sprites[8].drawFrame(graphics, 6, 48 + layout[40], 114 + layout[41]);
        for (int i = 0; i < visibleRows; i++) {
            // each entry has five layout bytes: number, button x/y, counter x/y
            Assets.sprites[8].drawFrame(graphics, i == menuRow ? 4 : 3, 48 + layout[i * 5 + 1], 114 + layout[i * 5 + 2]);
            Assets.sprites[8].drawFrame(graphics, 5, 48 + layout[i * 5 + 3], 114 + layout[i * 5 + 4]);
            appendInt(layout[i * 5 + 0], numberText);
            Assets.fonts[0].drawString(graphics, 48 + layout[i * 5 + 3] + 3, 114 + layout[i * 5 + 4], numberText);
            // The icon frame is the item code minus 10, so item code 12 shows frame 2 inside the
            // button.
            Assets.sprites[5].drawFrame(graphics, menuItems[i] - 10, 48 + layout[i * 5 + 1] + 11, 114 + layout[i * 5 + 2] + 10);
        }
    }

    public static void drawOffscreenArrows(Graphics graphics) {
        for (int i = 0; i < getUnitCount(); i++) {
            // Only enemy units that are spotted, active (status 0) and outside the view get an
            // arrow.
            if (!isPlayerUnit(i) & isUnitVisible(i) & getUnitStatus(i) == 0 && !isOnScreen(getUnit(i).posX, getUnit(i).posY)) {
                drawPoint[0] = getUnit(i).posX;
                drawPoint[1] = getUnit(i).posY;
                tileToPixel(drawPoint, 0);
                // offset from the screen centre
                int dx = drawPoint[0] - 64 - 40;
                int dy = drawPoint[1] - 70 - 20;
                int markerX;
                int markerY;
                int side;
                // The edge is chosen by which offset passes its half-size first. Example: dx 60
                // and dy 300 give 230 against -4, so the arrow goes on the bottom edge at x 60 *
                // 70 / 300 + 64 = 78.
                if (abs(dy) - 70 > abs(dx) - 64) {
                    markerX = dx * 70 / abs(dy) + 64;
                    if (dy > 0) {
                        markerY = 133;
                        side = 0;
                    } else {
                        markerY = 0;
                        side = 1;
                    }
                } else {
                    // Side edges scale dy by 64 over the horizontal distance so the arrow lies on
                    // the line towards the unit.
                    markerY = dy * 64 / abs(dx) + 70;
                    if (dx > 0) {
                        markerX = 123;
                        side = 2;
                    } else {
                        markerX = 0;
                        side = 3;
                    }
                }
                int frame;
                // Sides 0 to 3 are bottom, top, right and left, mapped to arrow frames 16, 15, 18
                // and 17.
                switch (side) {
                    case 0:
                        frame = 16;
                        break;
                    case 1:
                        frame = 15;
                        break;
                    case 2:
                        frame = 18;
                        break;
                    case 3:
                        frame = 17;
                        break;
                    default:
                        continue;
                }
                Assets.sprites[8].drawFrame(graphics, frame, markerX, markerY);
            }
        }
    }

    public static void drawHealthBars(Graphics graphics) {
        for (int i = 0; i < getUnitCount(); i++) {
            ChunkRecord unit = getUnit(i);
            int height = bodyHeights[unit.count] + 5;
            // Bars are drawn for visible units in status 0 (active), whoever owns them.
            if (unit.visible & unit.status == 0) {
                drawPoint[0] = unit.posX;
                drawPoint[1] = unit.posY;
                tileToPixel(drawPoint, 0);
                int screenY = drawPoint[1] - 20 + unit.walkOffsetY;
                int screenX = drawPoint[0] - 40 + unit.walkOffsetX;
                graphics.setColor(0x101010);
                graphics.fillRect(screenX - 12, screenY - height - 4, 24, 4);
                int unitMaxHealth = unit.level;
                // The bar is 24 pixels at full health; the colour index runs from 100 at full
                // health down to -30 at zero, so half health gives 35.
                int barWidth = unit.originX * 24 / unitMaxHealth;
                graphics.setColor(healthColor(unit.originX * 130 / unitMaxHealth - 30));
                graphics.fillRect(screenX - 12, screenY - height - 4, barWidth, 4);
                graphics.setColor(0xE0E0E0);
                graphics.drawRect(screenX - 12 - 1, screenY - height - 4 - 1, 24, 5);
                if (unit.playerOwned) {
                    if (unit.weaponId >= 0) {
                        // The ammunition strip is drawn along the top two pixels of the bar, 24
                        // pixels wide when the charges fill the weapon's clip.
                        int ammoWidth = unit.charges * 24 / getClipSize(unit.weaponId);
                        graphics.setColor(0x4040FF);
                        graphics.fillRect(screenX - 12, screenY - height - 4, ammoWidth - 1, 2);
                    }
                    appendInt(unit.actionPoints, numberText);
                    // The unit's action points are drawn centred above the bar, measured with the
                    // second font but drawn with the first.
                    Assets.fonts[0].drawString(graphics, screenX - 1 - Assets.fonts[1].stringWidth(numberText) / 2, screenY - height - 6 - Assets.fonts[1].getHeight(), numberText);
                    if (i == candidate) {
                        // the marker changes when any neighbouring tile is occupied
                        int frame;
                        // Looks up layers 1 and 2 at the eight tiles around the unit's position;
                        // any hit switches to the second pair of marker frames.
                        if (findEntry(unit.posX, unit.posY + 1, 1) == -1 && findEntry(unit.posX + 1, unit.posY, 2) == -1
                                && findEntry(unit.posX + 1, unit.posY + 1, 1) == -1 && findEntry(unit.posX + 1, unit.posY + 1, 2) == -1
                                && findEntry(unit.posX + 1, unit.posY + 2, 1) == -1 && findEntry(unit.posX + 2, unit.posY + 1, 2) == -1
                                && findEntry(unit.posX + 2, unit.posY + 2, 1) == -1 && findEntry(unit.posX + 2, unit.posY + 2, 2) == -1) {
                            frame = cursorFrame;
                        } else {
                            frame = cursorFrame + 2;
                        }
                        // The marker is centred using the size of cursorFrame even when frame
                        // cursorFrame + 2 is drawn.
                        Assets.sprites[7].drawFrame(graphics, frame, screenX - Assets.sprites[7].getFrameWidth(cursorFrame) / 2, screenY - Assets.sprites[7].getFrameHeight(cursorFrame) / 2);
                    }
                }
            }
        }
    }

    public static void drawMapCursor(Graphics graphics) {
        // Each mode owns two consecutive frames, so mode 3 with cursorFrame 1 draws frame 7.
        int frame = cursorMode * 2 + cursorFrame;
        int screenX = centerX - 40;
        int screenY = centerY - 20;
        Assets.sprites[6].drawFrame(graphics, frame, screenX - Assets.sprites[6].getFrameWidth(frame) / 2, screenY - Assets.sprites[6].getFrameHeight(frame) / 2);
        // Mode 3 adds a small icon and the number in hitPreview to the upper right of the cursor.
        if (cursorMode == 3) {
            Assets.sprites[8].drawFrame(graphics, 19, screenX + 7, screenY - 6);
            appendInt(hitPreview, numberText);
            Assets.fonts[1].drawString(graphics, screenX + 9, screenY - 4, numberText);
        }
    }

	/**
	 * Maps a hue in degrees to 0xRRGGBB at full saturation and value. For h = 90, hi = 1 and f =
	 * 382 - 255 = 127, giving r = 128, g = 255, b = 0. A hue that is still outside 0..359 after
	 * one wrap stays white.
	 */
	public static int healthColor(int h) {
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

	/*
	 * Fields that the inventory, animation and level-select members below use:
	 * - count, kind: reused by role: on overlay these two are the panel's x and y origin, and on a
	 *   listItems entry kind is the object id and count is its quantity.
	 * - posX: grid column of a unit; posY is its row, as stepUnit shows by stepping posY for
	 *   directions 1 and 3.
	 * - selected: flipped by toggleStance, and picks which resting frame pair finishMove applies.
	 * - menuMode: 0 hides the overlay, 1 shows the two-list screen and 2 shows the list plus the
	 *   selected unit's two equipment slots.
	 * - cursorState: index of the panel that holds the cursor; -1 draws no cursor frame or info row.
	 * - cellCodes: codes for the left list; entries from rowBase up to visibleCount are drawn, and
	 *   their ids come from getObjectId.
	 * - slideTicks: tick count of one slide step, set by setAnimationSpeed; it is a divisor in stepUnit, so it
	 *   must not be zero.
	 * - shotStepPixels: divisor of the projectile's path length in startShot; larger values mean fewer
	 *   and longer steps.
	 * - impactTicks: ticks per impact frame in state 5, always set to 5 by setAnimationSpeed.
	 * - state: animation code read by advanceAnimation: 0 idle, 1 slide, 2 toggle, 3 rotate, 4 projectile,
	 *   5 impact, 6 removal of status-2 units, 7 view scroll. The cell draw methods paint by it: 1
	 *   draws units, 4 the projectile and its highlight, and 6 status-2 sprites; drawImpact draws 5.
	 * - animSteps: step count or remaining steps of the current animation; its sign gives the turn
	 *   direction in state 3.
	 * - animTick: tick counter inside the current step; the projectile and scroll states use it as
	 *   the 1-based number of the step.
	 * - shotX, shotY: projectile position in screen pixels, fixed point (x1000).
	 * - shotHeight: projectile height, fixed point (x100).
	 * - tileSlots: two-slot scratch array handed to tileToPixel and toTile; the results are read
	 *   back from the same slots right after each call, so each caller reloads both slots first.
	 * - heading: facing from 0 to 3: stepUnit sets it to the move direction, and state 3 turns it
	 *   with wrap-around.
	 * - visible: only units with this set animate step by step; the others finish a slide or
	 *   rotation on the first tick.
	 * - baseY, layer: sprite frame pair: baseY is the frame and layer its companion value, both set
	 *   from getCrouchFrame/getCrouchOffset/getWalkFrame lookups.
	 * - bodyTable: 16 bytes per unit type.
	 * - position: glyph-board scroll position in glyph-table rows: position / 8 is the board row and
	 *   position % 8 is the step within that row.
	 * - blinkTimer: counts down from 20 and wraps back to 20 on each tick; values above 10 show the
	 *   selected button in its lit frame, which gives a 20-tick blink.
	 */

	// GameState.paintGame skips Screen.paint while this is true; nothing in the program sets it.
	public static boolean dirty;

    public ChunkRecord ( int value1, int value2, int value3, int value4, int value5, int value6, int value7,
            int value8, int value9, int value10, int value11, int value12, int value13, int value14,
            int value15, int value16, int value17, int value18, int value19 )
    {
    }

    public ChunkRecord ( int value1, int value2, int value3, int value4, int value5, int value6, int value7,
            int value8, int value9, int value10, int value11, int value12, int value13, int value14,
            int value15, int value16, int value17, int value18, int value19, int value20 )
    {
    }

    /**
     * Builds a scrolling sprite. armorId, the clip height, is the area height minus 4. After reset,
     * kind is overwritten with a value from randomScaled(posY), so a new sprite starts
     * somewhere inside the area rather than at the left edge.
     */
    public ChunkRecord ( int areaWidth, int areaHeight, int value2, int value3, int value4, int value5, int value6,
            int value7, int value8, int value9, int value10, int value11, int value12, int value13,
            int value14, int value15, int value16, int value17, int value18, int value19, int value20 )
    {
        this.posY = areaWidth;
        armorId = areaHeight - 4;
        reset();
        kind = randomScaled( this.posY );
    }

   /**
    * Does nothing when menuMode is 0; every position comes from the overlay origin (overlay.count,
    * overlay.kind) plus fixed offsets, so moving the overlay moves everything it draws.
    */
   public static void paintMenu(Graphics g)
   {
      if (menuMode == 0) {
         return;
      }

      int itemId = -1;
      int slotX = 0;
      int slotY = 0;
      int x = overlay.count;
      int y = overlay.kind;
      overlay.paintFrame(g);
      if (menuMode == 1) {
         overlay.paintButton(g, 10584926, x + 17, y + 21, 70, 92, "s7");
         overlay.paintButton(g, 10584926, x + 103, y + 21, 70, 92, "s8");
         overlay.paintButton(g, 13283987, x + 17, y + 21 + 105, 156, 52, "s17");
         drawGroundItems(g, x + 17, y + 21);
         drawCarriedItems(g, x + 103, y + 21);
         // First row's y: title line, gaps of 3+3, then 6; rows lie 19 apart, the same 18+1 pitch
         // the list drawers use.
         slotY = y + 21 + menuFont.getHeight() + 3 + 3 + 6;
         if (cursorState == 0) {
            itemId = ChunkRecord.getObjectId(ChunkRecord.cellCodes[ChunkRecord.rowBase + ChunkRecord.rowIndex]);
            slotX = x + 17;
            slotY = slotY + ChunkRecord.rowIndex * 19;
         }

         if (cursorState == 1) {
            itemId = ((ChunkRecord)ChunkRecord.listItems.elementAt(ChunkRecord.listBase + ChunkRecord.listRow)).kind;
            slotX = x + 103;
            slotY = slotY + ChunkRecord.listRow * 19;
         }

         // itemId holds the object id under the cursor and feeds the shared info row at the
         // bottom panel.
         if (cursorState != -1) {
            drawSlotFrames(g, slotX, slotY);
            drawItemInfo(g, itemId);
         }
      } else if (menuMode == 2) {
         overlay.paintButton(g, 10584926, x + 17, y + 21, 70, 92, "s8");
         overlay.paintButton(g, 10584926, x + 103, y + 21, 70, 32, "s9");
         overlay.paintButton(g, 10584926, x + 103, y + 21 + 55, 70, 36, "s10");
         overlay.paintButton(g, 13283987, x + 17, y + 21 + 105, 156, 52, "s17");
         drawCarriedItems(g, x + 17, y + 21);
         // Slot contents start after the panel's border inset, the width of frame 7 of sprite 11
         // plus 3.
         slotX = x + 103 + Assets.sprites[11].getFrameWidth(7) + 3;
         slotY = y + 21 + menuFont.getHeight() + 3 + Assets.sprites[11].getFrameWidth(7) + 4;
         // A negative weaponId or armorId means the slot is empty, and nothing is drawn for it.
         int weapon = getUnit(candidate).weaponId;
         if (weapon >= 0) {
            drawIcon(g, weapon, slotX, slotY);
            appendInt(getUnit(candidate).charges, codeBuf);
            Assets.fonts[1].drawString(g, slotX + 58 - Assets.fonts[1].stringWidth(codeBuf), slotY + 18 - Assets.fonts[1].getHeight(), codeBuf);
         }

         slotY = y + 21 + 55 + menuFont.getHeight() + 3 + Assets.sprites[11].getFrameWidth(7) + 7;
         itemId = getUnit(candidate).armorId;
         if (itemId >= 0) {
            drawIcon(g, itemId, slotX, slotY);
            appendInt(getUnit(candidate).armorValue, codeBuf);
            Assets.fonts[1].drawString(g, slotX + 58 - Assets.fonts[1].stringWidth(codeBuf), slotY + 18 - Assets.fonts[1].getHeight(), codeBuf);
         }

         if (cursorState == 0) {
            itemId = getUnit(candidate).weaponId;
            slotX = x + 103;
            slotY = y + 21 + menuFont.getHeight() + 3 + 3 + 6;
         }

         if (cursorState == 1) {
            itemId = ((ChunkRecord)ChunkRecord.listItems.elementAt(ChunkRecord.listBase + ChunkRecord.listRow)).kind;
            slotX = x + 17;
            slotY = y + 21 + menuFont.getHeight() + 3 + 3 + 6 + listRow * 19;
         }

         if (cursorState == 2) {
            itemId = getUnit(candidate).armorId;
            slotX = x + 103;
            slotY = y + 21 + 55 + menuFont.getHeight() + 3 + 3 + 6;
         }

         if (cursorState != -1) {
            drawSlotFrames(g, slotX, slotY);
            drawItemInfo(g, itemId);
         }
      }

      // Left and right soft-key labels are centred on x=33 and x=110 by subtracting half their
      // measured width.
      menuFont.drawString(g, 33 - menuFont.stringWidth(hintText) / 2, 152, hintText);
      menuFont.drawString(g, 110 - menuFont.stringWidth(footerText) / 2, 152, footerText);
      menuFont.drawString(g, 61, 150, hintBuf);
   }

   /**
    * Frames a 70-pixel-wide slot: frame 5 goes 11 px left of x and frame 6 just past its right
    * edge.
    */
   public static void drawSlotFrames(Graphics g, int x, int y)
   {
      Assets.sprites[11].drawFrame(g, 5, x - 11, y - 4);
      Assets.sprites[11].drawFrame(g, 6, x + 70 + 1, y - 4);
   }

   /**
    * Draws at most four rows, rowBase to rowBase+3; y only advances for rows that exist, so a
    * short list leaves the bottom of the panel empty.
    */
   public static void drawGroundItems(Graphics g, int x, int y)
   {
      int showCount = 0;
      x += Assets.sprites[11].getFrameWidth(7) + 1;
      y = y + menuFont.getHeight() + 3 + Assets.sprites[11].getFrameWidth(7) + 1;
      if (visibleCount > 0) {
         for(int i = rowBase; i < rowBase + 5 - 1; ++i) {
            if (i < visibleCount) {
               drawIcon(g, getObjectId(cellCodes[i]), x, y);
               // Ones for object types 0, 1 and 2; only those get the getObjectLayer value
               // right-aligned to x+58.
               showCount = (getObjectType(getObjectId(cellCodes[i])) == 0 ? 1 : 0) | (getObjectType(getObjectId(cellCodes[i])) == 1 ? 1 : 0) | (getObjectType(getObjectId(cellCodes[i])) == 2 ? 1 : 0);
               if (showCount != 0) {
                  appendInt(getObjectLayer(cellCodes[i]), codeBuf);
                  Assets.fonts[1].drawString(g, x + 58 - Assets.fonts[1].stringWidth(codeBuf), y + 18 - Assets.fonts[1].getHeight(), codeBuf);
               }

               y = y + 18 + 1;
            }
         }
      }

   }

   /**
    * Each entry's kind is the object id and count the quantity; types 1 and 2 show the raw
    * count on the right and a derived number on the left.
    */
   public static void drawCarriedItems(Graphics g, int x, int y)
   {
      int itemId = 0;
      int amount = 0;
      x += Assets.sprites[11].getFrameWidth(7) + 1;
      y = y + menuFont.getHeight() + 3 + Assets.sprites[11].getFrameWidth(7) + 1;
      if (listItems != null && listItems.size() > 0) {
         for(int i = listBase; i < listBase + 5 - 1; ++i) {
            if (i < listItems.size()) {
               itemId = ((ChunkRecord)listItems.elementAt(i)).kind;
               amount = ((ChunkRecord)ChunkRecord.listItems.elementAt(i)).count;
               drawIcon(g, itemId, x, y);
               if (((getObjectType(itemId) == 1 ? 1 : 0) | (getObjectType(itemId) == 2 ? 1 : 0)) != 0) {
                  appendInt(amount, codeBuf);
                  Assets.fonts[1].drawString(g, x + 58 - Assets.fonts[1].stringWidth(codeBuf), y + 18 - Assets.fonts[1].getHeight(), codeBuf);
                  // Type 1 shows how many groups of getClipSize(itemId) the count fills, rounded up,
                  // e.g. count 7 with 3 gives (7+2)/3=3; type 2 always shows 1.
                  amount = getObjectType(itemId) == 1 ? (amount + getClipSize(itemId) - 1) / getClipSize(itemId) : 1;
               }

               appendInt(amount, codeBuf);
               Assets.fonts[1].drawString(g, x, y + 18 - Assets.fonts[1].getHeight(), codeBuf);
               y = y + 18 + 1;
            }
         }
      }

   }

   /**
    * Draws codeText centred over the 156-px info panel, then a row of icon-and-number pairs whose
    * count depends on the object type; type 4 and other values get only the title.
    */
   public static void drawItemInfo(Graphics g, int itemId)
   {
      int type = getObjectType(itemId);
      int x = overlay.count + 17;
      int y = overlay.kind + 126 + menuFont.getHeight() + Assets.sprites[11].getFrameWidth(7) + 3;
      menuFont.drawString(g, x + (156 - menuFont.stringWidth(codeText)) / 2, y, codeText);
      y = y + (menuFont.getHeight() + 3);
      int columnStep = Assets.sprites[5].getFrameWidth(8) + 10;
      int textDrop = Assets.sprites[5].getFrameHeight(8) + 2;
      switch(type) {
      case 0:
         // The last column needs no trailing gap of 10, so it is added back: with columnStep=26,
         // 5 columns take 120 px and x moves by (156-130+10)/2=18.
         x = x + (156 - columnStep * 5 + 10) / 2;
         appendInt(getWeight(itemId), codeBuf);
         Assets.sprites[5].drawFrame(g, 11, x, y);
         menuFont.drawString(g, x + 4, y + textDrop, codeBuf);
         appendInt(getRecordOffsetB(itemId), codeBuf);
         Assets.sprites[5].drawFrame(g, 8, x + columnStep, y);
         menuFont.drawString(g, x + columnStep + 4, y + textDrop, codeBuf);
         appendInt(getStartFrame(itemId), codeBuf);
         Assets.sprites[5].drawFrame(g, 16, x + 2 * columnStep, y);
         menuFont.drawString(g, x + 2 * columnStep + 4, y + textDrop, codeBuf);
         appendInt(getAccuracy(itemId), codeBuf);
         Assets.sprites[5].drawFrame(g, 12, x + 3 * columnStep, y);
         menuFont.drawString(g, x + 3 * columnStep + 4, y + textDrop, codeBuf);
         appendInt(getClipSize(itemId), codeBuf);
         Assets.sprites[5].drawFrame(g, 9, x + 4 * columnStep, y);
         menuFont.drawString(g, x + 4 * columnStep + 4, y + textDrop, codeBuf);
         break;
      case 1:
         x = x + (156 - columnStep * 2 + 10) / 2;
         appendInt(getAccuracy(itemId), codeBuf);
         Assets.sprites[5].drawFrame(g, 12, x, y);
         menuFont.drawString(g, x + 4, y + textDrop, codeBuf);
         appendInt(getClipSize(itemId), codeBuf);
         Assets.sprites[5].drawFrame(g, 9, x + columnStep, y);
         menuFont.drawString(g, x + columnStep + 4, y + textDrop, codeBuf);
         break;
      case 2:
         x = x + (156 - columnStep * 2 + 10) / 2;
         appendInt(getAccuracy(itemId), codeBuf);
         Assets.sprites[5].drawFrame(g, 12, x, y);
         menuFont.drawString(g, x + 4, y + textDrop, codeBuf);
         appendInt(getStartFrame(itemId), codeBuf);
         Assets.sprites[5].drawFrame(g, 15, x + columnStep, y);
         menuFont.drawString(g, x + columnStep + 4, y + textDrop, codeBuf);
         break;
      case 3:
         x = x + (156 - columnStep * 2 + 10) / 2;
         appendInt(getAccuracy(itemId), codeBuf);
         Assets.sprites[5].drawFrame(g, 12, x, y);
         menuFont.drawString(g, x + 4, y + textDrop, codeBuf);
         appendInt(getStartFrame(itemId), codeBuf);
         Assets.sprites[5].drawFrame(g, 10, x + columnStep, y);
         menuFont.drawString(g, x + columnStep + 4, y + textDrop, codeBuf);
         break;
      case 5:
         x = x + (156 - columnStep * 2 + 10) / 2;
         appendInt(getAccuracy(itemId), codeBuf);
         Assets.sprites[5].drawFrame(g, 12, x, y);
         menuFont.drawString(g, x + 4, y + textDrop, codeBuf);
         appendInt(getStartFrame(itemId), codeBuf);
         // Object ids 34 and 35 swap the second icon frame; all other type-5 ids use frame 17.
         int frame = 17;
         if (itemId == 34) {
            frame = 14;
         }

         if (itemId == 35) {
            frame = 13;
         }

         Assets.sprites[5].drawFrame(g, frame, x + columnStep, y);
         menuFont.drawString(g, x + columnStep + 4, y + textDrop, codeBuf);
      }

   }

   /**
    * The parameter is GameState.animationSpeed. Unknown values leave the previous limits.
    */
   public static void setAnimationSpeed(int speed)
   {
      switch(speed) {
      case 0:
         slideTicks = 10;
         shotStepPixels = 5;
         walkFrameTicks = 3;
         break;
      case 1:
         slideTicks = 5;
         shotStepPixels = 8;
         walkFrameTicks = 2;
         break;
      case 2:
         slideTicks = 2;
         shotStepPixels = 12;
         walkFrameTicks = 1;
      }

      impactTicks = 5;
      // All three delays are half of slideTicks rounded up: 10 gives 5, 5 gives 3, 2 gives 1.
      toggleTicks = (slideTicks + 1) / 2;
      turnTicks = (slideTicks + 1) / 2;
      removalTicks = (slideTicks + 1) / 2;
   }

   /**
    * Starts state 2 with two intermediate frames, run from frame 0 upward if the unit is now
    * selected or from 1 downward if not; finishMove then sets the resting frame.
    */
   public static void toggleStance(int i)
   {
      ChunkRecord unit = getUnit(i);
      int startFrame = 0;
      if (!unit.selected) {
         unit.selected = true;
         startFrame = 0;
      } else {
         unit.selected = false;
         startFrame = 1;
      }

      animFrame = startFrame;
      animTick = 0;
      animSteps = 2;
      animUnit = i;
      state = 2;
      walkPhase = 0;
   }

   /**
    * Direction 10 turns one step down and 11 one step up the 0–3 facing; any other value only
    * waits for one delay and ends.
    */
   public static void startRotate(int i, int dir, int relative)
   {
      ChunkRecord unit = getUnit(i);
      animSteps = 0;
      switch(dir) {
      case 10:
         animSteps = -1;
         break;
      case 11:
         animSteps = 1;
      }

      // Starting the counter at turnTicks makes the first turn happen on the next tick instead of
      // after a full delay.
      animTick = relative == 1 ? 0 : turnTicks;
      animUnit = i;
      animFrame = unit.baseY;
      state = 3;
   }

   /**
    * Each direction targets one neighbouring tile; the per-tick offsets always add up to 20,10 px
    * over slideTicks ticks, e.g. 2,1 for 10 ticks or 10,5 for 2.
    */
   public static void stepUnit(int i, int dir)
   {
      ChunkRecord unit = getUnit(i);
      stepX = 0;
      stepY = 0;
      switch(dir) {
      case 0:
         slideToX = unit.posX + 1;
         slideToY = unit.posY;
         // Integer division: the steps are exact only because slideTicks is 10, 5 or 2.
         stepX = 20 / slideTicks;
         stepY = 10 / slideTicks;
         break;
      case 1:
         slideToX = unit.posX;
         slideToY = unit.posY + 1;
         stepX = -20 / slideTicks;
         stepY = 10 / slideTicks;
         break;
      case 2:
         slideToX = unit.posX - 1;
         slideToY = unit.posY;
         stepX = -20 / slideTicks;
         stepY = -10 / slideTicks;
         break;
      case 3:
         slideToX = unit.posX;
         slideToY = unit.posY - 1;
         stepX = 20 / slideTicks;
         stepY = -10 / slideTicks;
      }

      animSteps = 0;
      animHeight = unit.elevation;
      // Resumes the walk cycle where the previous slide stopped; state 1 saves it in walkPhase and
      // finishMove resets it to 0.
      animFrame = walkPhase;
      unit.heading = dir;
      unit.walkOffsetX = 0;
      unit.walkOffsetY = 0;
      animUnit = i;
      state = 1;
   }

   /**
    * Sets the unit's resting frame pair from its selected flag and clears the walk phase.
    */
   public static void finishMove(int i)
   {
      ChunkRecord unit = getUnit(i);
      if (!unit.selected) {
         unit.baseY = getStandFrame(unit);
         unit.layer = 0;
      } else {
         unit.baseY = getCrouchFrame(unit, 1);
         unit.layer = getCrouchOffset(unit, 1);
      }

      if (unit.visible) {
         drawTileSet(unit.posX, unit.posY, -1);
      }

      // The next slide restarts its walk cycle from frame 0.
      walkPhase = 0;
   }

   /**
    * Sets every status-2 unit to its getDyingFrame frame and starts state 6, which removes them after two
    * removalTicks periods.
    */
   public static void startRemoval()
   {
      for(int i = 0; i < getUnitCount(); ++i) {
         ChunkRecord unit;
         if ((unit = getUnit(i)).status == 2) {
            unit.baseY = getDyingFrame(unit);
         }
      }

      animSteps = 0;
      animTick = 0;
      state = 6;
   }

   /**
    * The pan origin sits 40 px left of and 20 px above the given point.
    */
   public static void startImpact(int x, int y)
   {
      impactX = x - 40;
      impactY = y - 20;
      animFrame = 0;
      animSteps = 0;
      state = 5;
   }

   /**
    * Works in screen space: both endpoints go through tileToPixel, the position is kept ×1000 and the
    * height ×100, and the step count is the screen distance divided by shotStepPixels plus 1, so it is
    * never zero.
    */
   public static void startShot(int viewX, int viewY, int aimX, int aimY, int aimHeight, int fromX, int fromY, int fromHeight, int attack, int power, int extra, int impact, int shooter)
   {
      shotViewX = viewX;
      shotViewY = viewY;
      aimTileX = aimX;
      aimTileY = aimY;
      tileSlots[0] = aimX;
      tileSlots[1] = aimY;
      // Aim and source are converted one after the other because both reuse tileSlots.
      tileToPixel(tileSlots, aimHeight);
      int aimScreenX = tileSlots[0];
      int aimScreenY = tileSlots[1];
      hoverX = fromX;
      hoverY = fromY;
      tileSlots[0] = fromX;
      tileSlots[1] = fromY;
      tileToPixel(tileSlots, fromHeight);
      int fromScreenX = tileSlots[0];
      int fromScreenY = tileSlots[1];
      shotRecentred = false;
      int colDiff = aimScreenX - fromScreenX;
      int rowDiff = aimScreenY - fromScreenY;
      shotHeight = fromHeight * 100;
      shotX = fromScreenX * 1000;
      shotY = fromScreenY * 1000;
      // e.g. if distance gives 50 and shotStepPixels is 8, animSteps=7 and the first stepX for a 30-px
      // run is 30000/7=4285.
      animSteps = distance(0, 0, colDiff, rowDiff) / shotStepPixels + 1;
      animTick = 1;
      // The first step uses the same formula state 4 uses for later steps, with animTick=1.
      stepX = colDiff * 1000 / animSteps;
      stepY = rowDiff * 1000 / animSteps;
      stepHeight = (aimHeight - fromHeight) * 100 / animSteps;
      shotDx = colDiff * 1000;
      shotDy = rowDiff * 1000;
      animHeight = (aimHeight - fromHeight) * 100;
      shotType = attack;
      shotPower = power;
      hitX = aimTileX;
      hitY = aimTileY;
      impactType = impact;
      impactExtra = extra;
      // Strength comes from the shooter's weaponId item through getBaseAmount.
      impactDamage = getBaseAmount(getUnit(shooter).weaponId);
      state = 4;
   }

   /**
    * Tile offsets map to the same 40×20 diagonal layout as stepUnit: dx=1, dy=0 gives 20,10 px,
    * with scrollPx and scrollPy added as a screen bias.
    */
   public static void startPan(int dstX, int dstY, int srcX, int srcY)
   {
      int dx = dstX - srcX;
      int dy = dstY - srcY;
      int adjX = (dx - dy) * TILE_WIDTH / 2 + scrollPx;
      int adjY = (dx + dy) * TILE_HEIGHT / 2 + scrollPy;
      // Step count is at least 1; the first shift is 1/animSteps of the whole move.
      animSteps = distance(0, 0, adjX, adjY) / scrollStep + 1;
      animTick = 1;
      offsetX = adjX / animSteps;
      offsetY = adjY / animSteps;
      hoverX = adjX;
      hoverY = adjY;
      state = 7;
   }

   /**
    * Advances the current state by one tick and returns 0 while it runs, 1 when it ends, 2 when a
    * projectile lands and starts its impact, or 3 when the impact's applyImpact call returns
    * true.
    */
   public static int advanceAnimation()
   {
      int result = 0;
      switch(state) {
      case 1: {
         ChunkRecord unit;
         // Units without visible jump straight to the last step, so they only get the occupancy
         // update below.
         if (!(unit = getUnit(animUnit)).visible) {
            animSteps = slideTicks;
         } else {
            ++animFrame;
            // animFrame cycles 0 to 4*walkFrameTicks-1 and divides down to walk frames 0–3, e.g. with
            // walkFrameTicks 3 the frame changes every 3 ticks.
            if (animFrame >= 4 * walkFrameTicks) {
               animFrame = 0;
            }

            unit.baseY = getWalkFrame(unit, animFrame / walkFrameTicks);
            unit.layer = getWalkOffset(unit, animFrame / walkFrameTicks);
            ++animSteps;
            unit.walkOffsetX += stepX;
            unit.walkOffsetY += stepY;
            unit.elevation = animHeight + (getTileHeight(unit.posX, unit.posY) * 4 - unit.elevation) * animSteps / slideTicks;
            drawTileSet(unit.posX, unit.posY, unit.heading);
            if (GameState.followUnit == 1) {
               moveView(-stepX, -stepY);
            }
         }

         // The grid position stays on the source tile until here, so occupancy and height are
         // still looked up for the tile being left.
         if (animSteps >= slideTicks) {
            unit.walkOffsetX = 0;
            unit.walkOffsetY = 0;
            // Saves the walk phase so a chained slide continues the cycle.
            walkPhase = animFrame;
            // Occupancy moves from old to new tile in this order so the unit is never marked on
            // both tiles.
            setBlocked(unit.posX, unit.posY, false);
            unit.posX = slideToX;
            unit.posY = slideToY;
            unit.elevation = getTileHeight(unit.posX, unit.posY);
            setBlocked(unit.posX, unit.posY, true);
            state = 0;
            if (unit.visible && GameState.followUnit == 0) {
               tileSlots[0] = unit.posX;
               tileSlots[1] = unit.posY;
               tileToPixel(tileSlots, 18);
               // recenter the view when the piece nears the screen edge
               if (tileSlots[0] < 60 | tileSlots[0] > 148 | tileSlots[1] < 30 | tileSlots[1] > 134) {
                  targetTileX = unit.posX;
                  targetTileY = unit.posY;
                  redraw();
               }
            }

            animUnit = -1;
            result = 1;
            if (unit.visible) {
               drawTileSet(unit.posX, unit.posY, -1);
            }
         }
         break;
      }
      // Every toggleTicks ticks, one intermediate frame is shown; when none remain, finishMove
      // sets the resting frame.
      case 2:
         ++animTick;
         if (animTick >= toggleTicks) {
            ChunkRecord toggled = getUnit(animUnit);
            animTick = 0;
            if (animSteps != 0) {
               --animSteps;
               toggled.baseY = getCrouchFrame(toggled, animFrame);
               toggled.layer = getCrouchOffset(toggled, animFrame);
               // Selected units step their frame index up and unselected units step it down,
               // matching the start chosen in toggleStance.
               animFrame = toggled.selected ? animFrame + 1 : animFrame - 1;
               if (toggled.visible) {
                  drawTileSet(toggled.posX, toggled.posY, -1);
               }
               break;
            }

            finishMove(animUnit);
            animUnit = -1;
            state = 0;
            result = 1;
         }
         break;
      case 3: {
         ChunkRecord turning = getUnit(animUnit);
         // Units without visible jump the counter to the threshold, so they turn one step every
         // tick.
         animTick = turning.visible ? animTick + 1 : turnTicks;
         if (animTick >= turnTicks) {
            animTick = 0;
            if (animSteps > 0) {
               --animSteps;
               ++turning.heading;
               if (turning.heading > 3) {
                  turning.heading = 0;
               }
               break;
            }

            if (animSteps < 0) {
               ++animSteps;
               --turning.heading;
               if (turning.heading < 0) {
                  turning.heading = 3;
               }
               break;
            }

            result = 1;
            animUnit = -1;
            state = 0;
            if (turning.visible) {
               drawTileSet(turning.posX, turning.posY, -1);
            }
         }
         break;
      }
      case 4:
         // After tick k the position has moved by exactly shotDx*k/animSteps, because the steps below
         // are differences of rounded totals.
         shotX += stepX;
         shotY += stepY;
         shotHeight += stepHeight;
         tileSlots[0] = shotX / 1000;
         tileSlots[1] = shotY / 1000;
         // Maps the pixel point back to its tile at the current height, then takes that tile's
         // screen anchor again, so offsetX/offsetY hold the projectile's offset inside its tile.
         toTile(tileSlots, shotHeight / 100);
         hoverX = tileSlots[0];
         hoverY = tileSlots[1];
         tileSlots[0] = hoverX;
         tileSlots[1] = hoverY;
         tileToPixel(tileSlots, shotHeight / 100);
         offsetX = shotX / 1000 - tileSlots[0];
         offsetY = shotY / 1000 - tileSlots[1];
         // Happens at most once per shot: outside 40–168 by 36–160 px, the view target goes to
         // shotViewX/shotViewY and the position is rebuilt from its tile plus the in-tile shift.
         if (!shotRecentred && (shotX / 1000 < 40 | shotX / 1000 > 168 | shotY / 1000 < 36 | shotY / 1000 > 160)) {
            shotRecentred = true;
            targetTileX = shotViewX;
            targetTileY = shotViewY;
            tileSlots[0] = hoverX;
            tileSlots[1] = hoverY;
            tileToPixel(tileSlots, shotHeight / 100);
            shotX = (tileSlots[0] + offsetX) * 1000;
            shotY = (tileSlots[1] + offsetY) * 1000;
            redraw();
         }

         // Marks the tile the projectile is over on every tick.
         drawTileSet(hoverX, hoverY, 20);
         ++animTick;
         // spread the remaining distance evenly over the steps without accumulating rounding errors
         stepX = (shotDx * animTick) / animSteps - (shotDx * (animTick - 1)) / animSteps;
         stepY = (shotDy * animTick) / animSteps - (shotDy * (animTick - 1)) / animSteps;
         stepHeight = (animHeight * animTick) / animSteps - (animHeight * (animTick - 1)) / animSteps;
         // Ends once animTick passes animSteps, so animSteps ticks run, e.g. 7 for animSteps=7.
         if (animTick > animSteps) {
            state = 0;
            result = 1;
            // On a tile that is not free, the view is moved to it and the pixel position is
            // rebuilt from the tile plus the in-tile shift.
            if (isOnScreen(hoverX, hoverY)) {
               drawTileSet(hoverX, hoverY, 20);
            } else {
               targetTileX = hoverX;
               targetTileY = hoverY;
               tileSlots[0] = hoverX;
               tileSlots[1] = hoverY;
               tileToPixel(tileSlots, shotHeight / 100);
               shotX = (tileSlots[0] + offsetX) * 1000;
               shotY = (tileSlots[1] + offsetY) * 1000;
               redraw();
            }

            // Impact type 0 ends the shot; other types start state 5 at the landing pixel and
            // return 2 rather than 1.
            if (impactType != 0) {
               startImpact(shotX / 1000, shotY / 1000);
               // Overrides the 1 set at landing so the caller can tell that an impact animation is
               // now running.
               result = 2;
            }
         }
         break;
      // Shows three impact frames of impactTicks ticks each, e.g. 15 ticks with impactTicks 5, then
      // resolves the hit.
      case 5:
         animSteps++;
         if (animSteps >= impactTicks) {
            animSteps = 0;
            animFrame++;
            GameCanvas.repaintPending = true;

            if (animFrame == 3) {
               state = 0;
               // The impact data was saved by startShot, so it outlives the projectile state.
               result = applyImpact(hitX, hitY, impactType, impactDamage) ? 3 : 1;
               GameCanvas.repaintPending = true;
            }
         }
         break;
      // Two removalTicks periods: the first only marks the tiles of status-2 units, the second kills
      // them and refreshes the view.
      case 6:
         animSteps++;
         if (animSteps >= removalTicks) {
            animSteps = 0;

            // animTick is 0 in the first period because startRemoval set it, and 1 after the
            // first increment.
            if (animTick == 1) {
               for(int i = 0; i < getUnitCount(); ++i) {
                  ChunkRecord dying;
                  if ((dying = getUnit(i)).status == 2) {
                     killUnit(i);
                  }
               }

               state = 0;
               result = 1;
               redraw();
            } else {
               for(int i = 0; i < getUnitCount(); ++i) {
                  ChunkRecord dying;
                  if ((dying = getUnit(i)).status == 2) {
                     drawTileSet(dying.posX, dying.posY, -1);
                  }
               }
            }

            ++animTick;
         }
         break;
      // Scrolls by the step computed last tick, then computes the next one; the telescoping
      // formula makes all animSteps scrolls add up to hoverX, hoverY exactly.
      case 7:
         moveView(-offsetX, -offsetY);
         ++animTick;
         offsetX = (hoverX * animTick) / animSteps - (hoverX * (animTick - 1)) / animSteps;
         offsetY = (hoverY * animTick) / animSteps - (hoverY * (animTick - 1)) / animSteps;
         // Runs animSteps scroll calls: the check comes after the increment, so the last step is
         // applied when animTick reaches animSteps+1.
         if (animTick >= animSteps + 1) {
            result = 1;
            state = 0;
         }
         break;
      default:
         break;
      }

      // States 0 and unknown codes return 0 without changing anything.
      return result;
   }

    /**
     * For each unit it draws, the top frame is getCol + getRow * heading and the base frame is
     * baseY + getRow * heading; for example, row 2, col 5 and heading 1 give top frame 7.
     */
    public static void drawCell ( Graphics g, int tx, int ty, int x, int y )
    {
        // In unit mode the unit at index animUnit is drawn from a neighbouring cell rather than its
        // own: from the cell below it when heading is 1, and from the cell to its right when
        // heading is 0. The draw position is pulled back by slideTicks * stepX and slideTicks *
        // stepY.
        if ( state == 1 )
        {
            int i = unitIndexAt ( tx, ty - 1 );
            ChunkRecord unit;

            if ( animUnit >= 0 && i == animUnit && ( unit = getUnit ( i ) ).heading == 1 && unit.visible )
                drawTile(g, getCol(unit) + getRow(unit) * unit.heading,
                       unit.baseY + getRow(unit) * unit.heading, unit.count,
                       unit.elevation, x - ( slideTicks * stepX - unit.walkOffsetX ),
                       y - ( slideTicks * stepY - unit.walkOffsetY ), unit.layer, hasOverlay(unit.kind) ? unit.weaponId : -1,
                       unit.heading);

            i = unitIndexAt ( tx - 1, ty );

            if ( animUnit >= 0 && i == animUnit && ( unit = getUnit ( i ) ).heading == 0 && unit.visible )
                drawTile(g, getCol(unit) + getRow(unit) * unit.heading,
                       unit.baseY + getRow(unit) * unit.heading, unit.count,
                       unit.elevation, x - ( slideTicks * stepX - unit.walkOffsetX ),
                       y - ( slideTicks * stepY - unit.walkOffsetY ), unit.layer, hasOverlay(unit.kind) ? unit.weaponId : -1,
                       unit.heading);
        }

        int i = unitIndexAt ( tx, ty );
        ChunkRecord unit;

        if ( i >= 0 && ( unit = getUnit ( i ) ).visible )
        {
            if ( unit.status == 0 )
            {
                // Non-short-circuit operators evaluate every test; this skips the unit at index
                // animUnit in its own cell in exactly the cases where the neighbour branches above
                // already drew it, so it is never drawn twice.
                if ( ! ( ( animUnit >= 0 ) & ( i == animUnit ) & ( state == 1 )
                       & ( ( unit.heading == 0 ) | ( unit.heading == 1 ) ) ) )
                    drawTile(g, getCol(unit) + getRow(unit) * unit.heading,
                           unit.baseY + getRow(unit) * unit.heading, unit.count,
                           unit.elevation, x + unit.walkOffsetX, y + unit.walkOffsetY, unit.layer,
                           hasOverlay(unit.kind) ? unit.weaponId : -1, unit.heading);
            }
            else if ( ( unit.status == 2 ) & ( state == 6 ) )
                drawSprite(g, unit.baseY, unit.count, unit.elevation, x, y );
        }
    }

    /**
     * Draws the base frame at y - anchor, then the top frame moved down by lift. If the sheet lookup
     * returns null both frames are skipped, but the overlay is still drawn whenever overlay is 0
     * or more.
     */
    public static void drawTile ( Graphics g, int topFrame, int baseFrame, int sheet,
            int anchor, int x, int y, int lift, int overlay, int facing )
    {
        unitSprite = Assets.getBodySheet ( sheet );
        if ( unitSprite != null )
        {
            unitSprite.drawFrame(g, baseFrame, x, y - anchor);
            unitSprite.drawFrame(g, topFrame, x, y + lift - anchor);
        }
        if ( overlay >= 0 )
            drawOverlay(g, overlay, facing, x, y + lift - anchor );
    }

    public static void drawSprite( Graphics g, int frame, int sheet, int anchor, int x, int y )
    {
        unitSprite = Assets.getBodySheet ( sheet );
        if ( unitSprite != null )
            unitSprite.drawFrame(g, frame, x, y - anchor);
    }

    /**
     * Draws the projectile only in the cell at (hoverX, hoverY), using frame shotType * 2
     * raised by shotHeight / 100; for example, shotHeight = 250 lifts it 2 pixels.
     */
    public static void drawMarker ( Graphics g, int tx, int ty, int x, int y )
    {
        if ( state == 4 )
        {
            if ( ( tx == hoverX ) & ( ty == hoverY ) )
                drawProjectile(g, shotType * 2, x + offsetX, y + offsetY, shotHeight / 100);
        }
    }

    public static void drawHighlight ( Graphics g, int tx, int ty, int x, int y )
    {
        if ( state == 4 )
        {
            if ( ( tx == hoverX ) & ( ty == hoverY ) )
            {
                // The highlight frame (shotType * 2 + 1) appears only when unitIndexAt
                // returns a value other than -1 for the projectile's cell.
                int i = unitIndexAt ( tx, ty );
                if ( i != -1 )
                    drawProjectile(g, shotType * 2 + 1, x + offsetX, y + offsetY, 0);
            }
        }
    }

    public static void drawProjectile ( Graphics g, int frame, int x, int y, int lift )
    {
        Assets.sprites[4].drawFrame(g, frame, x, y - lift);
    }

    public static void drawImpact ( Graphics g )
    {
        // The frame is centred on (impactX, impactY) by subtracting half its own width and
        // height.
        if ( state == 5 )
            Assets.sprites[3].drawFrame(g, impactType * 3 + animFrame,
                    impactX - Assets.sprites[3].getFrameWidth(impactType * 3 + animFrame) / 2,
                    impactY - Assets.sprites[3].getFrameHeight(impactType * 3 + animFrame) / 2);
    }

    /**
     * The getters below read fixed offsets in the unit's 16-byte record at count * 16: 0 row, 1
     * col, 2 standing frame, 3-6 walk frames, 7-10 walk offsets, 11-12 crouch frames, 13-14
     * crouch offsets, 15 dying frame. Bytes are signed,
     * so each result lies between -128 and 127.
     */
    public static int getRow ( ChunkRecord unit )
    {
        return bodyTable[unit.count * 16];
    }
    public static int getCol ( ChunkRecord unit )
    {
        return bodyTable[unit.count * 16 + 1];
    }
    public static int getStandFrame ( ChunkRecord unit )
    {
        return bodyTable[unit.count * 16 + 2];
    }
    public static int getWalkFrame ( ChunkRecord unit, int index )
    {
        return bodyTable[unit.count * 16 + 3 + index];
    }
    public static int getWalkOffset ( ChunkRecord unit, int index )
    {
        return bodyTable[unit.count * 16 + 7 + index];
    }
    public static int getCrouchFrame ( ChunkRecord unit, int index )
    {
        return bodyTable[unit.count * 16 + 11 + index];
    }
    public static int getCrouchOffset ( ChunkRecord unit, int index )
    {
        return bodyTable[unit.count * 16 + 13 + index];
    }
    public static int getDyingFrame ( ChunkRecord unit )
    {
        return bodyTable[unit.count * 16 + 15];
    }

    /**
     * Picks frame 15 + targetX from sheet 9 and a speed (charges) of randomScaled(3) + 1. drawY is a
     * vertical offset below armorId minus that frame's height, which keeps the frame inside the
     * clip. kind is set to minus the frame height so the sprite enters from the left.
     */
    public void reset()
    {
        targetX = randomScaled( 4 );
        charges = ( randomScaled( 3 ) + 1 );
        drawY = randomScaled( armorId -
                Assets.sprites[9].getFrameHeight( 15 + targetX ) );
        kind = -Assets.sprites[9].getFrameHeight( 15 + targetX );
    }

    public void scroll()
    {
        // Once kind passes posY the sprite is re-randomised and enters again from the left.
        kind += charges;
        if ( kind > posY )
            reset();
    }

    public void paint( Graphics g, int x, int y )
    {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // The clip is narrowed to the sprite area for this one draw and then restored, so the
        // caller's clip is unchanged afterwards; each call draws first and then advances the
        // position.
        g.setClip( x, y, posY, armorId );
        Assets.sprites[9].drawFrame( g, 15 + targetX, kind + x,
                drawY + y );
        g.setClip( clipX, clipY, clipWidth, clipHeight );
        scroll();
    }

    public static void initLayout()
    {
        panel=Assets.sprites[10];
        cellW=panel.getFrameWidth(5);
        cellH=panel.getFrameHeight(5);
        cellStepX=panel.getFrameWidth(0);
        cellStepY=panel.getFrameHeight(0);
        // The board is 12 by 9 cells of the size of frame 5. The panel holds three button columns,
        // each cellStepX wide, plus three widths of frame 7 as padding. boardX centres the board
        // across the panel.
        boardHeight = cellH * 9;
        boardWidth = cellW * 12;
        panelWidth = 3 * cellStepX + 3 * panel.getFrameWidth( 7 );
        panelHeight = 4 * cellStepY + 3 * panel.getFrameHeight( 7 ) + panel.getFrameHeight( 7 ) / 2 + boardHeight;
        marginX = panel.getFrameWidth( 7 ) + panel.getFrameWidth( 7 ) / 2;
        marginY = boardHeight + 2 * panel.getFrameHeight( 7 );
        boardX = ( panelWidth - boardWidth ) / 2;
        boardY = panel.getFrameHeight( 7 ) + panel.getFrameHeight( 7 ) / 2;
    }

    public static void drawCheck( Graphics g, int x, int y, boolean on )
    {
        int frame;
        if ( on )
            frame = 5;
        else
            frame = 6;
        panel.drawFrame( g, frame, x, y );
    }

    /**
     * Draws 7 rows starting at glyph-table row `row`. The mask takes the values 8, 16, 32, 64 and
     * 128, so each row shows 5 check frames taken from bits 3 to 7; a row index past the end of
     * the table draws all five unchecked.
     */
    public static void drawGlyphs( Graphics g, int x, int y, int row )
    {
        int i = 0;
        int rowY = y;
        int tableRow = row;
        while ( i++ < 7 )
        {
            int cellX = x;
            short bits = tableRow >= 0 && tableRow >= glyphRows.length ? 0 : glyphRows[ tableRow ];
            for ( short mask = 8; mask != 256; mask <<= 1 )
            {
                drawCheck( g, cellX, rowY, ( bits & mask ) != 0 );
                cellX += cellW;
            }
            rowY += cellH;
            tableRow++;
        }
    }

    public static void drawArrow( Graphics g, int x, int y )
    {
        // While moving, rows 80 - i (up) or 88 + i (down) are shown, and row 96 when idle. i
        // equals subFrame when subFrame is 0 or 1 and is 0 otherwise, so the arrow animates only
        // during the first two steps of each row.
        if ( direction > 0 )
        {
            int i = subFrame < 2 ? subFrame : 4 - subFrame;
            if ( subFrame >= 2 )
                i = 0;
            drawGlyphs( g, x, y, 80 - i );
            return;
        }
        if ( direction < 0 )
        {
            int j = subFrame < 2 ? subFrame : 4 - subFrame;
            if ( subFrame >= 2 )
                j = 0;
            drawGlyphs( g, x, y, 88 + j );
            return;
        }
        drawGlyphs( g, x, y, 96 );
    }

    public static void drawBar( Graphics g, int x, int y )
    {
        drawGlyphs( g, x, y, position );
    }

    public static synchronized void startBoardScroll( int from, int target )
    {
        // Rows are 8 glyph rows apart; for example, startBoardScroll(3, 5) starts at position 24 with
        // direction +1, and reaching row 5 means position 40.
        position = from * 8;
        targetRow = target;
        direction = target > from ? 1 : -1;
        moving = true;
        // Calling tick here also updates currentRow and subFrame right away, but it shifts
        // blinkTimer and tickCount; those are then reset to their start values.
        tick();
        blinkTimer = 20;
        tickCount = 4;
    }

    public static void resyncSelection()
    {
        // Board rows are slot + 1. When the board does not show the current selection, an animated
        // move starts from the row of GameState.levelIndex toward the selection.
        if ( GameState.levelIndex + 1 != selection )
        {
            startBoardScroll( GameState.levelIndex + 1, selection );
        }
    }

    public static synchronized void selectButton( int button )
    {
        // Unavailable slots are ignored, so callers can pass any candidate. Otherwise the board is
        // parked, not moving, on the row of GameState.levelIndex + 1.
        if ( !GameState.isMapFlagged( button ) )
            return;
        position = ( GameState.levelIndex + 1 ) * 8;
        targetRow = GameState.levelIndex + 1;
        direction = 0;
        moving = false;
        tick();
        blinkTimer = 20;
        selection = button;
    }

    public static int getSelectedButton()
    {
        return selection;
    }

    public static void selectPrevious()
    {
        int i;
        // Because of the post-decrement, the loop ends one below the first available slot it
        // tests, starting from the current one; for example, if slot 5 is available, i ends at 4.
        // selectButton then ignores i if it is unavailable.
        for ( i = selection; i >= 1 && !GameState.isMapFlagged( i-- ); );
        if ( i >= 1 )
            selectButton( i );
    }

    public static void selectNext()
    {
        int i;
        // Same as selectPrevious in the other direction: with the post-increment, an available
        // current slot 5 leaves i at 6.
        for ( i = selection; i <= 9 && !GameState.isMapFlagged( i++ ); );
        if ( i <= 9 )
            selectButton( i );
    }

    public static void moveUp()
    {
        int n;
        // The buttons form a 3-by-3 grid (1-3, 4-6, 7-9) with 0 under 8, so up from 0 goes to 8.
        // Otherwise the method steps back 3 at a time past unavailable slots; for example, 7 goes
        // to 4 and then to 1.
        if ( selection == 0 )
        {
            n=8;
        } else
        {
            int i = selection;
            do
            {
                i -= 3;
            } while ( i >= 1 && !GameState.isMapFlagged( i ) );
            if ( i < 1 )
                return;
            n=i;
        }
        selectButton( n );
    }

    public static void moveDown()
    {
        int n;
        if ( selection == 8 )
        {
            n=0;
        } else
        {
            int i = selection;
            do
            {
                i += 3;
            } while ( i <= 9 && !GameState.isMapFlagged( i ) );
            if ( i > 9 )
                return;
            n=i;
        }
        selectButton( n );
    }

    public static boolean isBoardSettled()
    {
        // Settled only while a move is active and the board has reached the target row exactly,
        // with no remaining step within the row.
        if ( moving )
            return ( currentRow == targetRow & subFrame == 0 );
        return false;
    }

    public static synchronized void advanceBoard()
    {
        // tickCount equals 4 once every four ticks, so position moves 2 glyph rows every 4 ticks;
        // one row of 8 takes 16 ticks. The non-short-circuit & means isBoardSettled is always called.
        if ( !isBoardSettled() & moving & tickCount == 4 )
            position += direction * 2;
        tick();
    }

    public static synchronized void tick()
    {
        currentRow = position / 8;
        subFrame = position % 8;
        --blinkTimer;
        if ( blinkTimer == 0 )
            blinkTimer = 20;
        --tickCount;
        if ( tickCount == 0 )
            tickCount = 4;
    }

    public static synchronized void drawCellPair( Graphics g, int x, int y )
    {
        drawArrow( g, x, y );
        drawBar( g, x + 5 * cellW, y );
    }

    public static void drawLevelSelect( Graphics g )
    {
        GameCanvas.repaintPending = true;
        // Centres the panel on a 128 by 160 screen, 10 pixels below true centre. The bevel is lit
        // on the top and left and dark on the bottom and right.
        int x = ( 128 - panelWidth ) / 2;
        int y = ( 160 - panelHeight ) / 2 + 10;
        g.setColor( 0x90A6BB );
        g.fillRect( x, y, panelWidth, panelHeight );
        g.setColor( 0xCBCBCB );
        g.drawLine( x + 1, y, x + panelWidth - 2, y );
        g.drawLine( x, y + 1, x, y + panelHeight - 2 );
        g.setColor( 0x3C3C3C );
        g.drawLine( x + 1, y + panelHeight - 1, x + panelWidth - 2, y + panelHeight - 1 );
        g.drawLine( x + panelWidth - 1, y + 1, x + panelWidth - 1, y + panelHeight - 2 );
        panel.drawFrame( g, 7, x + 2, y + 2 );
        panel.drawFrame( g, 8, x + panelWidth - panel.getFrameWidth( 8 ) - 2, y + 2 );
        panel.drawFrame( g, 8, x + 2, y + panelHeight - panel.getFrameHeight( 7 ) - 2 );
        panel.drawFrame( g, 7, x + panelWidth - panel.getFrameWidth( 8 ) - 2, y + panelHeight - panel.getFrameHeight( 7 ) - 2 );
        int buttonY = y + marginY;
        for ( int gridRow = 0; gridRow < 3; gridRow++ )
        {
            int buttonX = x + marginX;
            for ( int gridCol = 0; gridCol < 3; gridCol++ )
            {
                // The selected button alternates between frames 1 and 3 on blinkTimer; other
                // buttons use frame 3 when available and frame 0 otherwise.
                int button = gridRow * 3 + gridCol + 1;
                if ( button == selection )
                    if ( blinkTimer > 10 )
                        panel.drawFrame( g, 1, buttonX, buttonY );
                    else
                        panel.drawFrame( g, 3, buttonX, buttonY );
                else
                if ( GameState.isMapFlagged( button ) )
                    panel.drawFrame( g, 3, buttonX, buttonY );
                else
                    panel.drawFrame( g, 0, buttonX, buttonY );
                appendInt( button, buttonNumber );
                Assets.fonts[0].drawString( g, buttonX + 7, buttonY + 5, buttonNumber );
                buttonX += cellStepX;
            }

            buttonY += cellStepY;
        }

        // Button 0 sits in the middle column of a fourth row, under 8, which matches the wrap in
        // moveUp and moveDown. Frames 2 and 4 fill the left and right places of that row.
        int zeroX = x + marginX + cellStepX;
        int zeroY = y + marginY + cellStepY * 3;
        if ( selection == 0 )
            if ( blinkTimer > 10 )
                panel.drawFrame( g, 1, zeroX, zeroY );
            else
                panel.drawFrame( g, 3, zeroX, zeroY );
        else
        if ( GameState.isMapFlagged( 0 ) )
            panel.drawFrame( g, 3, zeroX, zeroY );
        else
            panel.drawFrame( g, 0, zeroX, zeroY );
        Assets.fonts[0].drawString( g, zeroX + 7, zeroY + 5, "0" );
        panel.drawFrame( g, 2, x + marginX, y + marginY + 3 * cellStepY );
        panel.drawFrame( g, 4, x + marginX + cellStepX * 2, y + marginY + 3 * cellStepY );
        g.setColor( 0 );
        // The board is black with a reversed bevel: dark on the top and left, light on the bottom
        // and right, so it looks sunken. The glyphs start one cell in from its corner.
        g.fillRect( x + boardX, y + boardY, boardWidth, boardHeight );
        g.setColor( 0x3C3C3C );
        g.drawLine( x + boardX, (y + boardY) - 1, (x + boardX) + boardWidth - 1, (y + boardY) - 1 );
        g.drawLine( (x + boardX) - 1, y + boardY, (x + boardX) - 1, (y + boardY) + boardHeight - 1 );
        g.setColor( 0xCBCBCB );
        g.drawLine( x + boardX, y + boardY + boardHeight, (x + boardX) + boardWidth - 1, y + boardY + boardHeight );
        g.drawLine( x + boardX + boardWidth, y + boardY, x + boardX + boardWidth, (y + boardY) + boardHeight - 1 );
        drawCellPair( g, (x + boardX) + cellW, (y + boardY) + cellH );
    }

    public static void closeCurtains()
    {
        flashing = true;
        // A fade of 64, half of the 128-pixel width, means the two curtains meet in the middle
        // and cover the screen.
        fadeWidth = 64;
    }

    public static void setLoadingProgress( int value )
    {
        progress = value;
    }

    public static void paintCurtains( Graphics g )
    {
        if ( !flashing )
            return;
        // The flag is cleared only on the call after fadeWidth reaches 0 or less, so that call still
        // draws one last frame.
        if ( fadeWidth <= 0 )
            flashing = false;
        GameCanvas.repaintPending = true;
        g.setColor( 0xA1835E );
        // Each curtain is a fill fadeWidth pixels wide from its screen edge, with light, black and pale
        // strips along its inner edge.
        g.fillRect( 0, 0, fadeWidth, 160 );
        g.fillRect( 128 - fadeWidth, 0, fadeWidth, 160 );
        g.setColor( 0xB7B7A7 );
        g.fillRect( fadeWidth - 1, 0, 1, 160 );
        g.fillRect( 128 - fadeWidth, 0, 1, 160 );
        g.setColor( 0 );
        g.fillRect( fadeWidth - 5, 0, 4, 160 );
        g.fillRect( ( 128 - fadeWidth ) + 1, 0, 4, 160 );
        g.setColor( 0xD0D0D0 );
        g.fillRect( fadeWidth - 7, 0, 2, 160 );
        g.fillRect( ( 128 - fadeWidth ) + 5, 0, 2, 160 );
        // The progress bar is drawn only while the curtains are fully closed. Its width is
        // progress * 108 / 100 and its colour comes from progress * 120 / 100 - 20; for example,
        // progress 50 gives 54 pixels and colour argument 40.
        if ( fadeWidth == 64 )
        {
            int s = Assets.fonts[1].getHeight() ;
            g.setColor( 0xCAB293 );
            g.fillRect( 10, 140, 108, s + 2 );
            g.setColor( healthColor( progress * 120 / 100 - 20 ) );
            g.fillRect( 10, 140, progress * 108 / 100, s + 2 );
            g.setColor( 0xFFFFFF );
            g.drawRect( 10, 140, 108, s + 2 );
            Assets.fonts[1].drawString( g, 64 - Assets.fonts[1].stringWidth( translate( "g14" ) ) / 2, 141, translate( "g14" ) );
        }
        // The curtains open by 10 pixels per call, except while GameState.state is 14, which holds
        // them closed.
        if ( GameState.state != 14 )
            fadeWidth -= 10;
    }

    /*
     * Draws the heads-up display: the status bar, blinking markers over ground objects and a movement path with
     * its step cost. Each ChunkRecord instance is also a composite font that holds up to three glyph sets and
     * hands every character to the first set that has a glyph for it. The static part keeps a 50 by 50
     * map loaded from a stream: mapLayers holds a dense base layer plus sparse per-row layers,
     * tileDefs holds five bytes per tile definition, and two bit grids mark blocked and reserved
     * cells. loadTerrain must run before any map lookup or drawing, and releaseTerrain drops those arrays
     * again. Typed, length-tagged little-endian packets are built here, and a stream can be read until
     * a buffer is full.
     */

    // Composite font state: the child count, and the clip saved by drawChar.
    public int clipX;
    public int childCount;
    public int clipHeight;
    public int clipY;
    public int clipWidth;

    /*
     * Fields that the status bar, font and terrain members below use:
     *
     * drawMarkers reads the mapObjects objects through getObjectId, getObjectX, getObjectY,
     * getObjectFrame, getObjectType and isDrawnOnGround(int).
     *
     * drawPoint:
     * Two-int scratch pair handed to tileToPixel, which rewrites index 0 and 1 in place from map
     * to screen coordinates.
     * numberText:
     * Shared scratch for numbers formatted by appendInt before drawing, so each draw overwrites
     * the previous text.
     * children:
     * Up to three glyph sets; index 0 is the fallback for measuring and for characters no set has.
     * activeGlyphs:
     * Cached glyph set used by drawChar; it is replaced only when it lacks the character being
     * drawn.
     * mapWidth, mapHeight:
     * Fixed at 50 by loadTerrain; every bounds check and bit index depends on it.
     * mapLayers:
     * First ten bytes are five little-endian layer offsets; layer 0 is dense and indexed by x plus
     * y times mapWidth, while the other layers are sparse row tables.
     * blockedBits:
     * One bit per map cell, row-major; the same layout is used by reservedBits.
     * bitMasks:
     * loadTerrain writes eight entries without allocating the array, so it must already exist with
     * length at least 8.
     * tileSprite:
     * Sprite last looked up by drawCellTile; it is null when the sheet id has no sprite.
     * candidate:
     * Passed to getUnit to pick the unit whose stats and position drive the status bar and the
     * path.
     * weaponId:
     * A value of -1 means no unit stats are drawn in the status bar.
     */

    /**
     * Starts with three empty child slots and no active font; add must be called before any
     * measuring or drawing, since those dereference children[0] or activeGlyphs.
     * The seventh int is a dummy that only sets this font constructor apart from the 6-int ones.
     */
    public ChunkRecord(int defId, int runtimeId, int xPos, int yPos, int group, int direction, int dummy) {
        this.children = new ChunkRecord[3];
        this.childCount = 0;
        this.activeGlyphs = null;
    }

    /**
     * The zeroed unit of GameState's script opcode 8; every argument is ignored, as in the other
     * unit constructors, and initUnit, setPosition and setAiOrders fill the unit afterwards.
     */
    public ChunkRecord(int v1, int v2, int v3, int v4, int v5, int v6, int v7, int v8, int v9,
            int v10, int v11, int v12, int v13, int v14, int v15, int v16, int v17) {
    }

    /**
     * Draws the bar image, then the selected unit's icon and numbers unless an overlay is shown,
     * and finally two context labels chosen from GameState.state, each centred on a fixed x.
     */
    public static void drawInfoPanel(Graphics g) {
        g.drawImage(Assets.statusBar, 0, 140, 0);

        if (!isActive()) {
            int weapon = getUnit(candidate).weaponId;
            int ammo = getUnit(candidate).charges;

            if (weapon != -1) {
                // Scales the base stat by a percentage with integer division; for example a base
                // of 80 at 50 percent gives 40, and 75 at 33 gives 24.
                int cost = getRecordOffsetB(weapon) * getUnit(candidate).shotCost / 100;

                drawIcon(g, weapon, 14, 144);
                appendInt(cost, numberText);
                Assets.fonts[0].drawString(g, 51, 144, numberText);
                appendInt(ammo, numberText);
                Assets.fonts[0].drawString(g, 76, 149, numberText);

                // fireMode 30/50/100 selects frame 2/1/0
                int band = 0;
                // Any fireMode other than 30 or 50 keeps band 0, the same frame as 100.
                int mode = getUnit(candidate).fireMode;
                if (mode == 30) {
                    band = 2;
                } else if (mode == 50) {
                    band = 1;
                } else if (mode == 100) {
                    band = 0;
                }

                Assets.sprites[8].drawFrame(g, band, 109, 144);
            }
        }

        // Labels reset to a single space each call, so a state without a case draws blank labels
        // rather than the previous frame's text.
        leftLabel = " ";
        rightLabel = " ";

        // The non-short-circuit & calls isActive and reads the state together; with an
        // overlay outside state 6 only the right label is set.
        if (isActive() & GameState.state != 6) {
            rightLabel = translate("m1");
        } else {
            switch (GameState.state) {
                case 0:
                case 7:
                    leftLabel = translate("m2");
                    rightLabel = translate("m1");
                    break;
                case 13:
                    leftLabel = translate("m32");
                    rightLabel = translate("m3");
                    break;
                case 1:
                case 8:
                    if (GameState.moveQueued) {
                        rightLabel = translate("m4");
                    }
                    break;
                case 4:
                    leftLabel = translate("m32");
                    rightLabel = translate("m31");
                    break;
            }
        }

        // Centring subtracts half the width; a 30-pixel label is drawn starting at x 18 around 33.
        Assets.fonts[1].drawString(g, 33 - Assets.fonts[1].stringWidth(leftLabel) / 2, 152, leftLabel);
        Assets.fonts[1].drawString(g, 110 - Assets.fonts[1].stringWidth(rightLabel) / 2, 152, rightLabel);
        g.setColor(0);
        g.drawLine(0, 139, 128, 139);
        g.drawLine(0, 138, 128, 138);
    }

    /**
     * Runs only when blinkOn. It marks each mapObjects entry that is drawn on the ground, not of type
     * 4 and on screen, converting the entry position through drawPoint. It lifts the frame by
     * nine pixels per height step, so height 2 rises 18 pixels.
     */
    public static void drawMarkers(Graphics g) {
        if (blinkOn) {
            for (int i = 0; i < mapObjects.size(); i++) {
                if (getObjectType(getObjectId(i)) != 4 && isDrawnOnGround(getObjectId(i)) && isOnScreen(getObjectX(i), getObjectY(i))) {
                    drawPoint[0] = getObjectX(i);
                    drawPoint[1] = getObjectY(i);
                    tileToPixel(drawPoint, 0);
                    Assets.sprites[0].drawFrame(g, getGroundFrame(getObjectId(i)) + 1, drawPoint[0] - 20 - 40, drawPoint[1] - getObjectFrame(i) * 9 - 10 - 36 - 20);
                }
            }
        }
    }

    /**
     * Walks the step codes from the selected unit's position, tracking map and screen coordinates
     * side by side. It draws one marker per step, then the total cost at the last point. An empty
     * path returns before anything is drawn, including the cost label.
     */
    public static void drawRoute(Graphics g, byte[] steps, int length) {
        if (length == 0) {
            return;
        }

        // The cost limit compared against the running cost to choose the marker colour pair.
        int limit = getUnit(candidate).actionPoints;
        int count = 0;
        drawPoint[0] = getUnit(candidate).posX;
        drawPoint[1] = getUnit(candidate).posY;

        int mapX = drawPoint[0];
        int mapY = drawPoint[1];

        tileToPixel(drawPoint, 0);

        int drawX = drawPoint[0];
        int drawY = drawPoint[1];

        for (int i = 0; i < length; i++) {
            // Codes 0 to 3 move one map cell in +x, +y, -x or -y, each shifting the screen point
            // 20 pixels across and 10 up or down; any other code moves nothing but still costs.
            switch (steps[i]) {
                case 0:
                    mapX++;
                    drawX += 20;
                    drawY += 10;
                    break;
                case 1:
                    mapY++;
                    drawX -= 20;
                    drawY += 10;
                    break;
                case 2:
                    mapX--;
                    drawX -= 20;
                    drawY -= 10;
                    break;
                case 3:
                    mapY--;
                    drawX += 20;
                    drawY -= 10;
                    break;
            }

            // Every step costs 2; with 5 move points, steps one and two cost 2 and 4 and stay
            // within the limit, while step three reaches 6 and switches to the over-limit frame.
            count += 2;

            if (drawX <= 0 || drawX >= 168 || drawY <= 0 || drawY >= 160) {
                continue;
            }

            // frame depends on free neighbourhood, last step and whether the cost is within the limit
            int typeIndex;
            if (findEntry(mapX, mapY + 1, 1) == -1 && findEntry(mapX + 1, mapY, 2) == -1
                    && findEntry(mapX + 1, mapY + 1, 1) == -1 && findEntry(mapX + 1, mapY + 1, 2) == -1
                    && findEntry(mapX + 1, mapY + 2, 1) == -1 && findEntry(mapX + 2, mapY + 1, 2) == -1
                    && findEntry(mapX + 2, mapY + 2, 1) == -1 && findEntry(mapX + 2, mapY + 2, 2) == -1) {
                // Frames come in within/over pairs: 11/13 and 7/9 when all eight probes of layers
                // 1 and 2 are empty or off the grid, otherwise 12/14 and 8/10, with the 7 to 10
                // range kept for the final step.
                if (i < length - 1) {
                    typeIndex = (count <= limit) ? 11 : 13;
                } else {
                    typeIndex = (count <= limit) ? 7 : 9;
                }
            } else {
                if (i < length - 1) {
                    typeIndex = (count <= limit) ? 12 : 14;
                } else {
                    typeIndex = (count <= limit) ? 8 : 10;
                }
            }

            // Each marker is centred on the step point shifted 40 left and 20 up, the same offset
            // the cost label uses.
            Assets.sprites[8].drawFrame(g, typeIndex, drawX - 40 - Assets.sprites[8].getFrameWidth(typeIndex) / 2,
                    drawY - 20 - Assets.sprites[8].getFrameHeight(typeIndex) / 2);
        }

        // The cost label is drawn at the final step's screen position, after the loop leaves drawX
        // and drawY there.
        appendInt(count, numberText);

        Assets.fonts[0].drawString(g, drawX - 40 - Assets.fonts[0].stringWidth(numberText) / 2,
                drawY - 20 - Assets.fonts[0].getHeight() / 2, numberText);
    }

    /**
     * Additions past the third are dropped silently, and each accepted addition resets the active
     * font to the first child.
     */
    public void add(ChunkRecord child) {
        if (this.childCount < 3) {
            this.children[this.childCount++] = child;
            this.activeGlyphs = this.children[0];
        }
    }

    /**
     * Measures with the first child that has the glyph, falling back to child 0.
     */
    public int charWidth(char ch) {
        return this.children[childIndexFor(ch)].glyphWidth(ch);
    }

    /**
     * Font width and height come from child 0 only, even when other sets have larger glyphs.
     */
    public int getHeight() {
        return this.children[0].maxGlyphHeight();
    }

    /**
     * Screen lifts a label by this; it gives child 0's glyph height, as getHeight does.
     */
    public int getBaseline() {
        return this.children[0].maxGlyphHeight();
    }

    /**
     * Sums the per-character widths, so glyphs of 5 and 7 pixels give 12; null measures as 0 so
     * callers can centre missing text.
     */
    public int stringWidth(String text) {
        if (text == null) {
            return 0;
        }

        int width = 0;
        int index = 0;
        int length = text.length();

        while (length-- > 0) {
            width += charWidth(text.charAt(index++));
        }

        return width;
    }

    public int stringWidth(StringBuffer text) {
        if (text == null) {
            return 0;
        }

        int width = 0;
        int index = 0;
        int length = text.length();

        while (length-- > 0) {
            width += charWidth(text.charAt(index++));
        }

        return width;
    }

    /**
     * Returns 0 when no child has the glyph, so unknown characters are measured with the primary
     * set.
     */
    public int childIndexFor(char ch) {
        for (int i = 0; i < this.childCount; i++) {
            if (this.children[i].hasGlyph(ch)) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Same search as childIndexFor, but it stores the match as activeGlyphs instead of returning its
     * index.
     */
    public void selectChild(char ch) {
        for (int i = 0; i < this.childCount; i++) {
            if (this.children[i].hasGlyph(ch)) {
                this.activeGlyphs = this.children[i];
                return;
            }
        }

        this.activeGlyphs = this.children[0];
    }

    /**
     * Saves the current clip, culls glyphs that lie fully outside it and restores the saved clip
     * after drawing, so a clip change made while drawing the glyph does not reach later draws.
     */
    public void drawChar(Graphics g, int x, int y, char ch) {
        this.clipX = g.getClipX();
        this.clipY = g.getClipY();
        this.clipWidth = g.getClipWidth();
        this.clipHeight = g.getClipHeight();

        // The set is searched only when the cached one lacks the glyph, so a run of characters
        // from one set skips the search.
        if (!this.activeGlyphs.hasGlyph(ch)) {
            selectChild(ch);
        }

        // skip glyphs entirely outside the clip
        if (x > this.clipX + this.clipWidth || y > this.clipY + this.clipHeight
                || x < this.clipX - this.activeGlyphs.glyphWidth(ch) || y < this.clipY - this.activeGlyphs.glyphHeight()) {
            // The early return skips the restore because nothing has touched the clip yet.
            return;
        }

        this.activeGlyphs.drawGlyph(g, x, y, ch);
        g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
    }

    /**
     * Advances x by each character's measured width, so adjacent glyphs never overlap.
     */
    public void drawString(Graphics g, int x, int y, String text) {
        int length = text.length();
        for (int i = 0; i < length; i++) {
            drawChar(g, x, y, text.charAt(i));
            x += charWidth(text.charAt(i));
        }
    }

    public void drawString(Graphics g, int x, int y, StringBuffer text) {
        int length = text.length();
        for (int i = 0; i < length; i++) {
            drawChar(g, x, y, text.charAt(i));
            x += charWidth(text.charAt(i));
        }
    }

    /**
     * The end index is inclusive: start 2 and end 4 draw three characters.
     */
    public void drawSubstring(Graphics g, int x, int y, String text, int start, int end) {
        for (int i = start; i <= end; i++) {
            drawChar(g, x, y, text.charAt(i));
            x += charWidth(text.charAt(i));
        }
    }

    /**
     * Fills the bit masks, fixes the grid at 50 by 50, and allocates both bit grids. It then reads
     * the tileset id list and the map block, takes the layer offsets from the header, and builds
     * tileDefs from every listed tileset resource.
     */
    public static void loadTerrain(DataInputStream in) throws IOException {
        for (int i = 0; i < 8; i++) {
            bitMasks[i] = 1 << i;
        }

        mapWidth = 50;
        mapHeight = 50;

        // The 2500 cells need 312.5 bytes; 2500/8+1 gives 313, so the last cell, 2499, lands in
        // byte 312.
        blockedBits = new byte[(mapWidth * mapHeight) / 8 + 1];
        reservedBits = new byte[(mapWidth * mapHeight) / 8 + 1];

        // Two length-prefixed blocks are read in order: the tileset ids first, then the map data.
        byte[] tilesetIds = Assets.readByteArray(in, Assets.readInt(in));
        mapLayers = Assets.readByteArray(in, Assets.readInt(in));

        // little-endian offsets of the five layers in the header
        layerOffsets = new int[] {
            makeShort(mapLayers[0], mapLayers[1]),
            makeShort(mapLayers[2], mapLayers[3]),
            makeShort(mapLayers[4], mapLayers[5]),
            makeShort(mapLayers[6], mapLayers[7]),
            makeShort(mapLayers[8], mapLayers[9])
        };

        GameState.setProgress(45);

        // Resource sizes are byte counts at three bytes per tile, so dividing the total by 3 gives
        // the tile count.
        int totalCells = 0;
        for (int i = 0; i < tilesetIds.length; i++) {
            totalCells += Assets.entryLengthOf("t" + tilesetIds[i]);
        }

        // five bytes per tile: code, flags, replacement, sheet, frame
        tileDefs = new byte[totalCells / 3 * 5];
        // tileIndex counts the tiles of the tilesets already copied; adding it turns a set-local
        // replacement reference into a global index, so reference 3 in a set after a 10-tile set
        // becomes 13.
        int tileIndex = 0;
        int writeIndex = 0;

        for (int i = 0; i < tilesetIds.length; i++) {
            byte[] cells = Assets.readBytes("t" + tilesetIds[i]);

            for (int j = 0; j < cells.length / 3; j++) {
                tileDefs[writeIndex++] = cells[j * 3];
                tileDefs[writeIndex++] = cells[j * 3 + 1];

                // Zero means no replacement and is copied unchanged, so it is never offset.
                if (cells[j * 3 + 2] != 0) {
                    tileDefs[writeIndex++] = (byte)(cells[j * 3 + 2] + tileIndex);
                } else {
                    tileDefs[writeIndex++] = 0;
                }

                tileDefs[writeIndex++] = tilesetIds[i];
                // The frame index is stored as a byte, so it is the tile's position within its own
                // tileset.
                tileDefs[writeIndex++] = (byte) j;
            }

            tileIndex += cells.length / 3;
        }

        // Asks for collection after the per-tileset resource arrays go out of use.
        System.gc();
    }

    /**
     * Afterwards any in-grid lookup or bit access throws NullPointerException until loadTerrain runs
     * again; out-of-grid coordinates still return early.
     */
    public static void releaseTerrain() {
        blockedBits = null;
        reservedBits = null;
        mapLayers = null;
        tileDefs = null;
        layerOffsets = null;
    }

    /**
     * Off-grid returns -1. Stored bytes are sign-extended, so codes above 127 read back negative
     * and are skipped by drawCellTile.
     */
    public static int tileAt(int x, int y) {
        if (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight) {
            return -1;
        }

        return mapLayers[x + y * mapWidth + layerOffsets[0]];
    }

    /**
     * Layer 1 swaps the coordinates, so its row table is indexed by x and searched by y; the other
     * sparse layers use y rows. It returns -1 when the cell is off the grid or has no entry.
     */
    public static int findEntry(int x, int y, int layer) {
        if (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight) {
            return -1;
        }

        int base;
        int cellX;
        int cellY;

        if (layer == 1) {
            base = layerOffsets[layer];
            cellX = y;
            cellY = x;
        } else {
            base = layerOffsets[layer];
            cellX = x;
            cellY = y;
        }

        int index;
        if ((index = findCellEntry(base, cellX, cellY)) != -1) {
            return mapLayers[index];
        }

        return -1;
    }

    /**
     * Writes only where an entry already exists; off-grid cells and missing entries are ignored,
     * and the value is truncated to a byte.
     */
    public static void setCell(int x, int y, int layer, int value) {
        if (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight) {
            return;
        }

        int base;
        int cellX;
        int cellY;

        if (layer == 1) {
            base = layerOffsets[layer];
            cellX = y;
            cellY = x;
        } else {
            base = layerOffsets[layer];
            cellX = x;
            cellY = y;
        }

        int index;
        if ((index = findCellEntry(base, cellX, cellY)) != -1) {
            mapLayers[index] = (byte) value;
        }
    }

    // binary search of a sparse row for the entry at column x
    public static int findCellEntry(int base, int x, int y) {
        if (x < 0 && x >= mapWidth && y < 0 && y >= mapHeight) {
            return -1;
        }

        int offset;
        // The layer begins with two little-endian bytes per row giving that row's data offset;
        // zero marks a row with no entries.
        if ((offset = makeShort(mapLayers[base + y * 2], mapLayers[base + 1 + y * 2])) == 0) {
            return -1;
        }

        int low = 0;
        // The byte at the offset counts the bytes of the column/value pairs that follow, so a
        // count of 6 holds three pairs and high starts at 2.
        int high = mapLayers[offset] / 2 - 1;
        int mid = 0;

        do {
            mid = (low + high) / 2;

            // Columns must be stored in ascending order, and they are compared as signed bytes.
            if (x < mapLayers[offset + 1 + mid * 2]) {
                high = mid - 1;
            } else {
                if (x <= mapLayers[offset + 1 + mid * 2]) {
                    // On a match it returns the index of the value byte right after the column
                    // byte.
                    return offset + 2 + mid * 2;
                }

                low = mid + 1;
            }
        } while (low <= high);

        return -1;
    }

    /**
     * The tile id selects a five-byte row of tileDefs: code, flags, replacement, sheet, frame.
     */
    public static int getEntryId(int index) {
        return tileDefs[index * 5 + 0];
    }

    public static int getEntryExtra(int index) {
        if (index < 0 || index >= tileDefs.length) {
            return 0;
        }

        return tileDefs[index * 5 + 1];
    }

    /**
     * Returns the third byte of the row, which loadTerrain fills with the global replacement index.
     */
    public static int getReplacement(int index) {
        if (index < 0 || index >= tileDefs.length) {
            return 0;
        }

        return tileDefs[index * 5 + 2];
    }

    public static int getSheetId(int index) {
        return tileDefs[index * 5 + 3];
    }

    public static int getFrameId(int index) {
        return tileDefs[index * 5 + 4];
    }

    /**
     * Only codes 5 and 6 are accepted, checked against layers 1 and 2. For example, with code 5, a
     * layer-1 cell holding tile 12 whose code is 5 and whose replacement is 20 is rewritten to 20
     * and true is returned.
     */
    public static boolean tryConsume(int x, int y, int code) {
        if (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight) {
            return false;
        }

        int source = code;
        int cellLayer = 0;

        switch (code) {
            case 5:
                cellLayer = 1;
                if ((source = findEntry(x, y, cellLayer)) < 0 || getEntryId(source) != code) {
                    return false;
                }
                break;
            case 6:
                cellLayer = 2;
                if ((source = findEntry(x, y, cellLayer)) < 0 || getEntryId(source) != code) {
                    return false;
                }
                break;
            default:
                return false;
        }

        setCell(x, y, cellLayer, getReplacement(source));
        return true;
    }

    public static void setBlocked(int x, int y, boolean blocked) {
        setBit(blockedBits, x, y, blocked);
    }

    public static void setReserved(int x, int y, boolean reserved) {
        setBit(reservedBits, x, y, reserved);
    }

    /**
     * Has no bounds check, so callers must pass in-grid coordinates; x 3 and y 1
     * give cell 53, byte 6, bit 5.
     */
    public static void setBit(byte[] grid, int x, int y, boolean value) {
        int cell = y * mapWidth + x;
        int byteIndex = cell / 8;
        int bitIndex = cell - byteIndex * 8;

        if (value) {
            grid[byteIndex] = (byte)(grid[byteIndex] | bitMasks[bitIndex]);
        } else {
            grid[byteIndex] = (byte)(grid[byteIndex] & ~bitMasks[bitIndex]);
        }
    }

    /**
     * Layer 0 reads the dense grid and other layers the sparse tables. A negative cell or a sheet
     * id without a sprite draws nothing.
     */
    public static void drawCellTile(Graphics g, int mapX, int mapY, int x, int y, int layer) {
        int cell = 0;

        if ((cell = (layer == 0) ? tileAt(mapX, mapY) : findEntry(mapX, mapY, layer)) < 0) {
            return;
        }

        int sheet = getSheetId(cell);
        tileSprite = Assets.getTileSheet(sheet);

        if (tileSprite != null) {
            tileSprite.drawFrame(g, getFrameId(cell), x, y);
        }
    }

    // packet header: id (2 bytes), type, payload length; payload starts at byte 7
    public static byte[] makeBoolPacket(int id, boolean value) {
        // For the fixed-size types only byte 3 holds the payload length, and bytes 4 to 6 stay
        // zero.
        byte[] out = new byte[8];
        out[0] = (byte) id;
        out[1] = (byte)(id >>> 8);
        out[2] = 1;
        out[3] = 1;
        out[7] = (byte)(value ? 1 : 0);
        return out;
    }

    public static byte[] makeBytePacket(int id, byte value) {
        byte[] out = new byte[8];
        out[0] = (byte) id;
        out[1] = (byte)(id >>> 8);
        out[2] = 2;
        out[3] = 1;
        out[7] = value;
        return out;
    }

    public static byte[] makeShortPacket(int id, short value) {
        byte[] out = new byte[9];
        out[0] = (byte) id;
        out[1] = (byte)(id >>> 8);
        out[2] = 3;
        out[3] = 2;
        out[7] = (byte)(value & 0xFF);
        // Low byte first: 0x1234 becomes 0x34 at byte 7 and 0x12 at byte 8.
        out[8] = (byte)((value & 0xFF00) >>> 8);
        return out;
    }

    public static byte[] makeIntPacket(int id, int value) {
        byte[] out = new byte[11];
        out[0] = (byte) id;
        out[1] = (byte)(id >>> 8);
        out[2] = 4;
        out[3] = 4;
        out[7] = (byte)(value & 0xFF);
        out[8] = (byte)((value & 0xFF00) >>> 8);
        out[9] = (byte)((value & 0xFF0000) >>> 16);
        out[10] = (byte)((value & 0xFF000000) >>> 24);
        return out;
    }

    public static byte[] makeLongPacket(int id, long value) {
        byte[] out = new byte[15];
        out[0] = (byte) id;
        out[1] = (byte)(id >>> 8);
        out[2] = 5;
        out[3] = 8;
        out[7] = (byte)(value & 0xFF);

        // Writes the other seven bytes of the long in little-endian order after byte 7.
        for (int i = 1; i < 8; i++) {
            out[7 + i] = (byte)(value >>> (i * 8));
        }

        return out;
    }

    /**
     * Returns null when toUtfBytes fails; otherwise the encoded length fills bytes 3 to 6 as a
     * 32-bit little-endian value.
     */
    public static byte[] makeStringPacket(int id, String text) {
        byte[] encoded = null;

        try {
            encoded = toUtfBytes(text);
        } catch (IOException e) {
            System.out.println(new StringBuffer().append("String->bytes:").append(e.toString()).toString());
            e.printStackTrace();
            return null;
        }

        byte[] out = new byte[7 + encoded.length];
        out[0] = (byte) id;
        out[1] = (byte)(id >>> 8);
        out[2] = 6;
        out[3] = (byte)(encoded.length & 0xFF);
        out[4] = (byte)((encoded.length & 0xFF00) >>> 8);
        out[5] = (byte)((encoded.length & 0xFF0000) >>> 16);
        out[6] = (byte)((encoded.length & 0xFF000000) >>> 24);

        for (int i = 0; i < encoded.length; i++) {
            out[7 + i] = encoded[i];
        }

        return out;
    }

    /**
     * Same layout as the string packet but with type 7; the array must be non-null, since its
     * length is read first.
     */
    public static byte[] makeBlobPacket(int id, byte[] value) {
        byte[] out = new byte[7 + value.length];
        out[0] = (byte) id;
        out[1] = (byte)(id >>> 8);
        out[2] = 7;
        out[3] = (byte)(value.length & 0xFF);
        out[4] = (byte)((value.length & 0xFF00) >>> 8);
        out[5] = (byte)((value.length & 0xFF0000) >>> 16);
        out[6] = (byte)((value.length & 0xFF000000) >>> 24);

        for (int i = 0; i < value.length; i++) {
            out[7 + i] = value[i];
        }

        return out;
    }

    /**
     * Repeats reads into the unfilled remainder until the buffer is full or read returns a
     * negative value. It returns the buffer length on success and that negative value on end of
     * stream.
     */
    public static int readFully(InputStream in, byte[] buf) throws IOException {
        int offset = 0;
        int read;
        do {
            read = in.read(buf, offset, buf.length - offset);
            offset += read;
        } while (read >= 0 && offset < buf.length);

        if (read < 0) {
            return read;
        }

        return buf.length;
    }

    /**
     * GameState calls it once, with true, when the player's turn starts, between
     * refillActionPoints(true), which refills the action points, and the clears of the lock and spotted
     * flags, so nothing is left for it to reset.
     */
    public static void resetUnits(boolean side) {
    }

  public static int getGroundFrame(int index) {
    return objectDefs[index * 15 + 3];
  }

	/**
	 * Directions 4 to 7 pan up, right, down and left by panPixels pixels through moveView; other
	 * values are ignored. It is synchronized on the class, like drawView.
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
     * Column 7 of the type record is the flag; only the value 1 counts.
     */
    public static boolean hasOverlay(int type)
    {
        if (unitTypes[type * unitTypeSize + 7] == 1)
            return true;
        return false;
    }

    /**
     * The ground height of a tile is the weight of its layer-3 cell, the one classifyMove
     * lets a unit step onto while it is at most 1.
     */
    public static int getTileHeight(int x, int y)
    {
        return getEntryExtra(findEntry(x, y, 3));
    }
}
