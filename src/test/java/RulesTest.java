import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Rules that the game's jobs rest on: score checksums, number text, the challenge score, the
 * map cursor, path finding, the stored settings, the string tables, a killed unit's drops and
 * the pages of a text panel. The last four need the emulator (RecordStore, the resource archive,
 * fonts); the others set up the static state they read.
 */
public class RulesTest {

	/** Starts the game once for this JVM and waits for the first menu, when init has finished. */
	private static void startGame() {
		Emulator.start();
		Emulator.waitFor(() -> GameState.state == 6);
	}

	@Test
	public void crc16IsModbusWithSignExtendedBytes() {
		// The CRC-16/MODBUS check value of "123456789" (poly 0xA001 reflected, start 0xFFFF).
		assertEquals(0x4B37, ChunkRecord.crc16("123456789".getBytes()));
		// A byte is XORed in as a signed value: 0xFF sign-extends, 0xFFFF ^ 0xFFFFFFFF =
		// 0xFFFF0000, and eight shifts without a carry give 0x00FFFF00. Stored checksums and the
		// score server's check depend on this; an unsigned XOR would give 0x00FF.
		assertEquals(0x00FFFF00, ChunkRecord.crc16(new byte[] { (byte) 0xFF }));
	}

	@Test
	public void scoreChecksumCatchesAChangedScore() {
		for (int i = 0; i < 36; i++) {
			GameState.scoreTable[i] = 0;
		}
		// Map 2's row: turns, attacks, damage and the score, whose bytes 0x08 0xAE include one above
		// 0x7F.
		GameState.scoreTable[8] = 12;
		GameState.scoreTable[9] = 3;
		GameState.scoreTable[10] = 4;
		GameState.scoreTable[11] = 2222;
		GameState.checksumSlotUpdate(0);
		assertTrue(GameState.verifyScores());

		GameState.scoreTable[11] = 2223;
		assertFalse(GameState.verifyScores());
	}

	@Test
	public void appendIntReplacesTheWholeBuffer() {
		// Screen and the panels reuse their buffers without clearing them.
		StringBuffer sb = new StringBuffer("123456");
		ChunkRecord.appendInt(7, sb);
		assertEquals("7", sb.toString());
		ChunkRecord.appendInt(-305, sb);
		assertEquals("-305", sb.toString());
		ChunkRecord.appendInt(1000000, sb);
		assertEquals("1000000", sb.toString());
	}

	@Test
	public void challengeScoreWeighsAttacksTurnsAndDamage() {
		// GameState passes (attacks, turns, damage); 1000000 / (15 * 2 + 20 * 3 + 10 * 4) = 1000000 / 130.
		assertEquals(7692, ChunkRecord.challengeScore(2, 3, 4));
		// Fewer actions give the higher score, which GameState stores as a new record.
		assertTrue(ChunkRecord.challengeScore(2, 2, 4) > ChunkRecord.challengeScore(2, 3, 4));
	}

	@Test
	public void cursorPicksTheTileItPointsAt() {
		// A view as initBuffers sets it, moved to another centre and part-way scrolled.
		ChunkRecord.viewTiles = 15;
		ChunkRecord.targetTileX = 9;
		ChunkRecord.targetTileY = 4;
		ChunkRecord.scrollPx = -13;
		ChunkRecord.scrollPy = 7;
		int[] p = new int[2];
		for (int height = 0; height <= 18; height += 18) {
			for (int x = 0; x < 20; x++) {
				for (int y = 0; y < 20; y++) {
					p[0] = x;
					p[1] = y;
					ChunkRecord.tileToPixel(p, height);
					ChunkRecord.toTile(p, height);
					assertEquals("x of " + x + "," + y + " at height " + height, x, p[0]);
					assertEquals("y of " + x + "," + y + " at height " + height, y, p[1]);
				}
			}
		}
		// Tiles are 40x20 diamonds around the projected point: a point inside the diamond picks
		// the tile, one just past its right corner the next tile to the right, (x + 1, y - 1).
		int[][] inside = { { 0, 0 }, { 19, 0 }, { -19, 0 }, { 0, 9 }, { 0, -9 }, { 9, 4 }, { -9, -4 } };
		for (int[] d : inside) {
			p[0] = 6;
			p[1] = 5;
			ChunkRecord.tileToPixel(p, 0);
			p[0] += d[0];
			p[1] += d[1];
			ChunkRecord.toTile(p, 0);
			assertArrayEquals("offset " + d[0] + "," + d[1], new int[] { 6, 5 }, p);
		}
		p[0] = 6;
		p[1] = 5;
		ChunkRecord.tileToPixel(p, 0);
		p[0] += 21;
		ChunkRecord.toTile(p, 0);
		assertArrayEquals(new int[] { 7, 4 }, p);
	}

	/**
	 * A w x h map of flat ground, laid out as loadTerrain leaves it: mapLayers holds the dense layer 0
	 * (tile 0 everywhere) and the sparse layers, whose row tables hold little-endian offsets of
	 * rows of (column, tile) pairs. Each listed cell gets a layer-3 tile of ground height 5, which
	 * classifyMove refuses to step onto. No units stand on the map.
	 */
	private static void flatMap(int w, int h, int[]... walls) {
		int empty = w * h;
		int table = empty + 2 * Math.max(w, h);
		int data = table + 2 * h;
		byte[] terrain = new byte[data + h * (1 + 2 * w)];
		for (int y = 0; y < h; y++) {
			int row = data;
			int pairs = 0;
			for (int x = 0; x < w; x++) {
				for (int[] c : walls) {
					if (c[0] == x && c[1] == y) {
						terrain[row + 1 + 2 * pairs] = (byte) x;
						terrain[row + 2 + 2 * pairs] = 1;
						pairs++;
					}
				}
			}
			if (pairs > 0) {
				terrain[row] = (byte) (2 * pairs);
				terrain[table + 2 * y] = (byte) row;
				terrain[table + 2 * y + 1] = (byte) (row >> 8);
				data += 1 + 2 * pairs;
			}
		}
		ChunkRecord.mapWidth = w;
		ChunkRecord.mapHeight = h;
		ChunkRecord.mapLayers = terrain;
		ChunkRecord.layerOffsets = new int[] { 0, empty, empty, table, empty };
		// Five bytes per tile: code, weight (the ground height for layer 3), replacement, sheet, frame.
		ChunkRecord.tileDefs = new byte[] { 0, 0, 0, 0, 0, 0, 5, 0, 0, 0 };
		ChunkRecord.units = new Vector();
	}

	@Test
	public void pathGoesAroundABlockedCellAndIsZeroWhenWalledOff() {
		flatMap(5, 5, new int[] { 2, 2 });
		byte[] path = new byte[60];
		int steps = ChunkRecord.computePath(0, 2, 4, 2, path);
		// The straight line takes 4 steps; going round the cell adds one step out and one back.
		assertEquals(6, steps);
		// Four-way directions: 0 +x, 1 +y, 2 -x, 3 -y.
		int[] step = { 1, 0, 0, 1, -1, 0, 0, -1 };
		int x = 0;
		int y = 2;
		for (int i = 0; i < steps; i++) {
			assertTrue("direction " + path[i], path[i] >= 0 && path[i] <= 3);
			x += step[path[i] * 2];
			y += step[path[i] * 2 + 1];
			assertTrue("inside the map at step " + i, x >= 0 && x < 5 && y >= 0 && y < 5);
			assertFalse("onto the blocked cell at step " + i, x == 2 && y == 2);
		}
		assertEquals(4, x);
		assertEquals(2, y);

		flatMap(5, 5, new int[] { 2, 0 }, new int[] { 2, 1 }, new int[] { 2, 2 }, new int[] { 2, 3 },
				new int[] { 2, 4 });
		assertEquals(0, ChunkRecord.computePath(0, 2, 4, 2, path));
	}

	@Test
	public void facingATileTurnsTheShortWay() {
		// directionBetween gives the dominant axis in the shared codes (0 +x, 1 +y, 2 -x, 3 -y);
		// a tie goes to the y axis and the same point gives -1.
		assertEquals(0, ChunkRecord.directionBetween(5, 5, 9, 7));
		assertEquals(1, ChunkRecord.directionBetween(5, 5, 3, 9));
		assertEquals(2, ChunkRecord.directionBetween(5, 5, 1, 8));
		assertEquals(3, ChunkRecord.directionBetween(5, 5, 6, 1));
		assertEquals(3, ChunkRecord.directionBetween(5, 5, 8, 2));
		assertEquals(-1, ChunkRecord.directionBetween(5, 5, 5, 5));
		// GameState.queueTurn turns a unit by turnDelta's count, one facing step each:
		// the count must lead from one facing to the other the short way, and be 0 only when the
		// unit already faces that way (canReach reads 0 as facing).
		for (int from = 0; from < 4; from++) {
			for (int to = 0; to < 4; to++) {
				int count = ChunkRecord.turnDelta(from, to);
				assertEquals(from + " to " + to, to, ((from + count) % 4 + 4) % 4);
				assertTrue(from + " to " + to, Math.abs(count) <= 2);
				assertEquals(from + " to " + to, from == to, count == 0);
			}
		}
	}

	@Test
	public void hitChanceStaysBelowCertain() {
		// (15 * skill * accuracy) / distance / 100, as documented: 15 * 100 * 10 / 3 / 100.
		assertEquals(50, ChunkRecord.chanceOfHit(3, 100, 10));
		// Close and skilled still leaves the 1 in 100 miss that computeImpact's roll allows.
		assertEquals(99, ChunkRecord.chanceOfHit(1, 100, 100));
		// getDistance gives -1 for a unit and itself; the chance never goes negative.
		assertEquals(1, ChunkRecord.chanceOfHit(-1, 100, 10));
	}

	@Test
	public void settingsKeepUnlockedMapsLanguageAndStateChecksum() {
		startGame();
		GameState.pendingNotice = false;
		// Maps 1, 4 and 9: bits in both bytes, so swapping the byte order would show.
		GameState.unlockMask = (short) 0x0212;
		ChunkRecord.languageIndex = ChunkRecord.languageCodes.length - 1;
		GameState.checksums[1] = 0x12F0A3C4;
		ChunkRecord.saveSettings();

		GameState.unlockMask = 0;
		ChunkRecord.languageIndex = 0;
		GameState.checksums[1] = 0;
		ChunkRecord.loadSettings();
		assertFalse("a store error was swallowed", GameState.pendingNotice);
		assertEquals((short) 0x0212, GameState.unlockMask);
		assertEquals(ChunkRecord.languageCodes.length - 1, ChunkRecord.languageIndex);
		assertEquals(0x12F0A3C4, GameState.checksums[1]);
	}

	@Test
	public void languagesFallBackToEnglishAndCycle() {
		startGame();
		// Only the first two letters of a locale count.
		ChunkRecord.setLanguage("de-DE");
		assertEquals("de", ChunkRecord.languageCodes[ChunkRecord.languageIndex]);
		assertEquals("Deutsch", ChunkRecord.translate("lang"));
		// A key no table holds is shown as it is.
		assertEquals("no-such-key", ChunkRecord.translate("no-such-key"));

		// No locale means English.
		ChunkRecord.setLanguage(null);
		int en = ChunkRecord.languageIndex;
		assertEquals("en", ChunkRecord.languageCodes[en]);
		assertEquals("English", ChunkRecord.translate("lang"));

		// The options' language entry visits every code once, then comes back to the first.
		int n = ChunkRecord.languageCodes.length;
		assertTrue(n >= 2);
		for (int i = 1; i <= n; i++) {
			assertEquals((en + i) % n, ChunkRecord.nextLanguage());
			assertEquals((en + i) % n, ChunkRecord.languageIndex);
		}
	}

	@Test
	public void aKilledUnitDropsAllItCarries() {
		startGame();
		flatMap(5, 5);
		ChunkRecord.blockedBits = new byte[4];
		ChunkRecord.reservedBits = new byte[4];
		ChunkRecord.mapObjects = new Vector();
		ChunkRecord unit = new ChunkRecord(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
		unit.posX = 2;
		unit.posY = 3;
		unit.weaponId = -1;
		unit.armorId = -1;
		unit.inventory = new Vector();
		// Three medkits (item 3), and ten rounds of ammunition (item 1), which drop in batches of
		// at most six.
		unit.inventory.addElement(carried(3, 3));
		unit.inventory.addElement(carried(1, 10));
		ChunkRecord.units.addElement(unit);
		ChunkRecord.killUnit(0);

		StringBuilder ground = new StringBuilder();
		for (Object o : ChunkRecord.mapObjects) {
			ChunkRecord object = (ChunkRecord) o;
			if (object.kind == 1 || object.kind == 3) {
				assertEquals("x", 2, object.level);
				assertEquals("y", 3, object.originX);
				ground.append(object.kind).append(':').append(object.count).append(' ');
			}
		}
		assertEquals("1:6 1:4 3:0 3:0 3:0 ", ground.toString());
		assertEquals(0, unit.inventory.size());
	}

	private static ChunkRecord carried(int kind, int count) {
		ChunkRecord item = new ChunkRecord(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
		item.kind = kind;
		item.count = count;
		return item;
	}

	@Test
	public void textPanelsPageToTheirLastLineOnly() throws ReflectiveOperationException {
		startGame();
		Graphics g = Image.createImage(128, 160).getGraphics();
		Field perPage = Screen.class.getDeclaredField("linesPerPage");
		Field page = Screen.class.getDeclaredField("scrollPos");
		perPage.setAccessible(true);
		page.setAccessible(true);
		Screen.openText("x", -1, false);
		int rows = perPage.getInt(null);
		// Exactly one page of rows, the last of them one letter long.
		StringBuilder text = new StringBuilder();
		for (int i = 1; i < rows; i++) {
			text.append("ab\n");
		}
		Screen.openText(text.append("c").toString(), -1, false);
		Screen.paint(g);
		Screen.scrollDown();
		assertEquals("page", 0, page.getInt(null));
		Screen.paint(g);
		Screen.close();
	}
}
