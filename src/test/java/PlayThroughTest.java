import static org.junit.Assert.*;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

import server.ScoreServer;

/**
 * One game played through the keys, in the order a player reaches the program's jobs: the
 * options, the main menu's panels and links, a campaign on map 4 (script message, party, door,
 * usable object, the action ring's texts and turn commands, enemy turns and the pause menu, items,
 * equipment, attack, level exit to map 5), walks by taps and by keys, save and load, the way back
 * to the main menu, a challenge on the unlocked map, its score sent to the score server and
 * reset, and quit.
 */
public class PlayThroughTest {

	// Menu commands of the "cd" menu pages; choose() finds their rows.
	private static final int NEW_GAME = 20, SAVE = 22, LOAD = 23, OPTIONS = 24, MORE_OPTIONS = 25, LANGUAGE = 30, QUIT = 33, NO = 34, YES = 35,
			EXIT_TO_MENU = 41, ABOUT = 43, INSTRUCTIONS = 44, PRESET = 57, CHALLENGE = 58, START = 60, MY_SCORES = 61, ONLINE = 67,
			RESET = 70, LINK = 72, VOLUME = 77, MORE_GAMES = 80;
	// GameState.state values.
	private static final int IDLE = 0, ACTION_RING = 4, ENEMY_TURN = 5, MENU = 6, TEXT = 10, ITEMS = 11, EXIT_PANEL = 13,
			PATH = 7, EQUIPMENT = 12, PANEL = 16, HIGH_SCORES = 18;
	private static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
	// Items of the "cd" item table.
	private static final int GUN = 0, ARMOUR = 2, MEDKIT = 3, BOOST = 4;
	private static int fire, up, down, left, right;
	private static ScoreServer server;

	@Test
	public void playsTheGameThroughItsJobs() throws IOException {
		// The score server stand-in, which the game's HTTP reaches through the proxy settings.
		server = ScoreServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		Emulator.start();
		Canvas canvas = GameMidlet.instance.gameScreen;
		fire = canvas.getKeyCode(Canvas.FIRE);
		up = canvas.getKeyCode(Canvas.UP);
		down = canvas.getKeyCode(Canvas.DOWN);
		left = canvas.getKeyCode(Canvas.LEFT);
		right = canvas.getKeyCode(Canvas.RIGHT);
		// Every roll comes out lowest, so shots (99% hit chance) always hit.
		ChunkRecord.random = new Random() {
			public int nextInt() {
				return 0;
			}
		};

		// First start asks about music (page 7); yes leads to the main menu (page 1).
		menuKey(fire);
		assertPage(1);

		// Options: the language switches to "de" and back to "en", and the menu row follows.
		choose(OPTIONS);
		choose(LANGUAGE);
		assertEquals("de", ChunkRecord.languageCodes[ChunkRecord.languageIndex]);
		assertTrue(ChunkRecord.menuLabels[0], ChunkRecord.menuLabels[0].endsWith("Deutsch"));
		choose(LANGUAGE);
		assertEquals("en", ChunkRecord.languageCodes[ChunkRecord.languageIndex]);
		assertEquals("New game", ChunkRecord.translate("m20"));
		// Each toggle changes its value and so its row's text; "more options" opens page 15,
		// whose back returns to the options page.
		toggle(VOLUME);
		choose(MORE_OPTIONS);
		assertPage(15);
		toggle(26, 27, 28, 29, 73);
		menuKey(RIGHT_SOFT);
		assertPage(3);
		menuKey(RIGHT_SOFT);
		assertPage(1);

		// Instructions and about open text panels (state 16) and close back to the menu. The about
		// text shows the descriptor's MIDlet-Version; its left soft key opens a link, as the two link
		// rows do: each reaches the platform's URL handler.
		List<String> requests = new Vector<>();
		Message.addListener((level, title, text, error) -> {
			if (text.contains("URL")) {
				requests.add(text);
			}
		});
		choose(INSTRUCTIONS);
		closePanel();
		choose(ABOUT);
		assertTrue(screenField("bodyText"), screenField("bodyText").contains("Version 1.0"));
		key(LEFT_SOFT, () -> requests.size() == 1);
		closePanel();
		choose(LINK);
		choose(MORE_GAMES);
		Emulator.waitFor(() -> requests.size() == 3);
		assertTrue(requests.toString(), requests.get(2).endsWith("wap.gamestudio.example"));

		// A new campaign game starts on map 4 with the stat preset the new-game page picks, and its
		// level script opens a text panel.
		choose(NEW_GAME);
		int speedStat = GameState.speedStat;
		toggle(PRESET);
		assertNotEquals(speedStat, GameState.speedStat);
		toggle(PRESET, PRESET); // the three presets cycle back to the first
		assertEquals(speedStat, GameState.speedStat);
		choose(START);
		Emulator.waitFor(() -> GameState.state == TEXT);
		assertEquals("map", 4, GameState.levelIndex);
		assertEquals("text panel", 2, Screen.getMode());
		closeText();

		// The party stands in the map's exit area facing the enemy; the selected unit 0 holds the
		// gun script 0 gave it.
		assertEquals("P10,10 P10,11 P10,12 E13,11", units());
		assertEquals("charges of the selected unit", 6, ChunkRecord.getUnit(ChunkRecord.candidate).charges);

		// Unit 0 opens the door on its tile's west side (ring key 3): the wall cell turns from the
		// closed to the open tile. It uses the object on its tile (ring key 9) for 16 points, which
		// runs the object's script; a second use is refused.
		ChunkRecord first = ChunkRecord.getUnit(0);
		int full = first.actionPoints;
		assertEquals("closed door", 1, ChunkRecord.findEntry(10, 10, 2));
		ring('3', () -> ChunkRecord.findEntry(10, 10, 2) == 2 && GameState.state == IDLE);
		// With 3 points a second use of the door is refused: once with a hint, then with message
		// 19. The stance toggle (ring key 2) that follows costs its 2 points alone and leaves the
		// door open.
		int open = first.actionPoints;
		first.actionPoints = 3;
		ring('3', () -> GameState.state == TEXT);
		closeText();
		ring('3', () -> GameState.state == IDLE && "Too few points".equals(screenField("toastText")));
		first.actionPoints = open;
		ring('2', () -> first.actionPoints == open - 2 && GameState.state == IDLE);
		assertEquals("open door", 2, ChunkRecord.findEntry(10, 10, 2));
		int points = first.actionPoints;
		ring('9', () -> GameState.state == TEXT);
		assertEquals("points after the use", points - 16, first.actionPoints);
		closeText();
		ring('9', () -> "Already used".equals(screenField("toastText")));
		key(LEFT_SOFT, () -> GameState.state == IDLE);

		// The ring's mission text (ring key 7) and unit info (ring key 4) open panels that close;
		// the stance toggle (ring key 2) costs 2 points.
		ring('7', () -> GameState.state == TEXT);
		closeText();
		ring('4', () -> GameState.state == TEXT);
		closeText();
		int stance = first.actionPoints - 2;
		ring('2', () -> first.actionPoints == stance && GameState.state == IDLE);

		// End turn (ring key 1) hands the turn to the enemy, which fires both charges; the
		// turn comes back with the party's points refilled.
		ChunkRecord enemy = ChunkRecord.getUnit(3);
		ring('1', ChunkRecord::isActive);
		awaitPlayerTurn();
		assertEquals("enemy charges", 0, enemy.charges);
		assertEquals("points refilled", full, first.actionPoints);

		// The right soft key in the enemy turn opens the pause menu (page 9); its back resumes the
		// enemy turn, in which the enemy, out of charges, walks up to the party and shoots no one.
		int[] healths = { first.originX, ChunkRecord.getUnit(1).originX, ChunkRecord.getUnit(2).originX };
		key('0', () -> GameState.state == ENEMY_TURN);
		Emulator.key(RIGHT_SOFT);
		assertPage(9);
		menuKey(RIGHT_SOFT);
		awaitPlayerTurn();
		assertTrue("enemy moved", enemy.posX != 13 || enemy.posY != 11);
		assertArrayEquals("party health", healths,
				new int[] { first.originX, ChunkRecord.getUnit(1).originX, ChunkRecord.getUnit(2).originX });

		// Unit 0, hit by the enemy, takes the medkit and the boost that lie in its reach (beside
		// the gun) and applies them in the equipment menu (star key): health, then the most health.
		assertEquals(0, ChunkRecord.candidate);
		ring('8', () -> GameState.state == ITEMS && ChunkRecord.visibleCount == 3);
		key(fire, () -> carries(first, MEDKIT));
		key(fire, () -> carries(first, BOOST));
		key(RIGHT_SOFT, () -> GameState.state == IDLE);
		int health = first.originX, most = first.level;
		assertTrue("hurt " + health + " of " + most, health < most);
		key('*', () -> GameState.state == EQUIPMENT);
		points = first.actionPoints;
		key(fire, () -> !carries(first, MEDKIT));
		assertEquals("healed", Math.min(most, health + 10), first.originX);
		assertEquals("points after the medkit", points - 10, first.actionPoints);
		key(fire, () -> !carries(first, BOOST));
		assertEquals("boosted", most + 5, first.level);
		assertEquals("healed fully", first.level, first.originX);
		key(RIGHT_SOFT, () -> GameState.state == IDLE);

		// Unit 1 takes a round of ammunition, the armour and the gun from the ground in the items
		// menu; leaving the menu equips the gun.
		ChunkRecord unit = ChunkRecord.getUnit(1);
		key('2', () -> ChunkRecord.candidate == 1 && GameState.state == IDLE);
		ring('8', () -> GameState.state == ITEMS && ChunkRecord.visibleCount == 3);
		key(fire, () -> ChunkRecord.visibleCount == 2);
		key(fire, () -> ChunkRecord.visibleCount == 1);
		key(fire, () -> ChunkRecord.visibleCount == 0);
		assertTrue("gun carried", carries(unit, GUN));
		key(RIGHT_SOFT, () -> GameState.state == IDLE);
		assertEquals("weapon", GUN, unit.weaponId);
		assertEquals("charges", 6, unit.charges);

		// Unit 1 shoots the enemy, which stands beyond the open door, west of unit 0: a charge is
		// used and the enemy loses health. The cursor takes it from the tile west of it (the point
		// on its own tile would pick unit 1, findUnitIndexAt).
		assertArrayEquals("enemy", new int[] { 9, 10 }, new int[] { enemy.posX, enemy.posY });
		health = enemy.originX;
		int[] point = { 9, 10 };
		ChunkRecord.tileToPixel(point, 0);
		pointAt(point[0] - 12, point[1] - 12);
		assertArrayEquals("cursor", new int[] { 8, 10 }, cursorTile());
		Emulator.key(fire); // the first attack shows a hint
		closeText();
		shoot();
		assertEquals("charges after the shot", 5, unit.charges);
		assertTrue("enemy health " + enemy.originX, enemy.originX < health);
		if (GameState.state == TEXT) {
			closeText();
		}

		// In the equipment menu unit 1 reloads the gun from the round it carries, then puts on
		// the armour.
		key('*', () -> GameState.state == EQUIPMENT);
		key(fire, () -> unit.charges == 6);
		key(fire, () -> unit.armorId == ARMOUR);
		assertEquals("armour", 10, unit.armorValue);
		key(RIGHT_SOFT, () -> GameState.state == IDLE);

		// The party leaves through the level-exit panel: button 6 leads to map 5.
		key(LEFT_SOFT, () -> GameState.state == ACTION_RING);
		key('6', () -> GameState.state == EXIT_PANEL);
		Emulator.key('6');
		Emulator.key(fire);
		Emulator.waitFor(() -> GameState.levelIndex == 5 && GameState.state == IDLE);
		assertEquals("P10,10 P10,11 P10,12 E13,11", units());

		// A tap on the free tile east of the selected unit shows the path there; a second tap on
		// it walks the unit there. (West of it, the sprite of the unit south of it would take the
		// tap.)
		ChunkRecord walker = ChunkRecord.getUnit(ChunkRecord.candidate);
		int x = walker.posX + 1, y = walker.posY;
		tap(x, y, () -> GameState.state == PATH);
		tap(x, y, () -> walker.posX == x && walker.posY == y && GameState.state == IDLE);

		// Save in the game menu keeps this game in slot 0.
		Emulator.key(RIGHT_SOFT);
		choose(SAVE);
		Emulator.waitFor(() -> GameState.state == IDLE);
		String saved = units();

		// Walking by keys: the cursor moves onto the next tile it offers a walk to (the pixel may
		// first be over another unit's sprite), where fire shows the path and fire again walks the
		// unit.
		int[] tile = cursorTile();
		while (tile[0] == walker.posX && tile[1] == walker.posY || ChunkRecord.getPending() != 1) {
			Emulator.key(right);
			tile = cursorTile();
		}
		int[] next = tile;
		key(fire, () -> GameState.state == PATH);
		key(fire, () -> walker.posX == next[0] && walker.posY == next[1] && GameState.state == IDLE);

		// A tile no path reaches, more than the 60 steps the search goes, shows message 6 and the
		// unit stays. Keys 9 and 7 scroll the view, and the cursor with it, to higher x and y.
		while (Math.abs(cursorTile()[0] - walker.posX) + Math.abs(cursorTile()[1] - walker.posY) <= 60) {
			Emulator.key(cursorTile()[0] < 45 ? '9' : '7');
		}
		key(fire, () -> "No path".equals(screenField("toastText")));
		assertEquals(IDLE, GameState.state);
		assertArrayEquals(next, new int[] { walker.posX, walker.posY });

		// Load in the game menu puts the unit back where the save found it.
		Emulator.key(RIGHT_SOFT);
		choose(LOAD);
		Emulator.waitFor(() -> GameState.state == IDLE && saved.equals(units()));

		// Exit in the game menu, confirmed, leads back to the main menu; load on the new-game page
		// restores the same game.
		exitToMenu();
		choose(NEW_GAME);
		choose(LOAD);
		Emulator.waitFor(() -> GameState.levelIndex == 5 && GameState.state == IDLE);
		assertEquals(saved, units());
		exitToMenu();

		// A challenge: load on its page reads slot 1, which is empty, and changes nothing. The
		// challenge on the first unlocked map, won by shooting its enemy, ends on the result panel
		// with the score stored.
		choose(CHALLENGE);
		choose(LOAD);
		assertPage(11);
		assertEquals("no map loaded", -1, GameState.levelIndex);
		choose(START);
		Emulator.waitFor(() -> GameState.challengeMode && GameState.state == IDLE);
		assertEquals("challenge map", 4, GameState.levelIndex);
		Emulator.key('8');
		shoot();
		// The shot flies all the way to the point it was aimed at: the target tile at the aim
		// height.
		int[] aim = { ChunkRecord.aimTileX, ChunkRecord.aimTileY };
		ChunkRecord.tileToPixel(aim, ChunkRecord.shotHeight / 100);
		assertArrayEquals("landing point", aim, new int[] { ChunkRecord.shotX / 1000, ChunkRecord.shotY / 1000 });
		Emulator.key('0');
		Emulator.waitFor(() -> GameState.state == TEXT && Screen.getMode() == 4);
		assertTrue("challenge score", GameState.scoreTable[4 * 4 + 3] > 0);
		Emulator.key(RIGHT_SOFT);
		assertPage(11);

		// The online page sits under the challenge page. Its high-score panel (state 18) sends,
		// with the left soft key and credentials set, every stored result to the score server.
		choose(ONLINE);
		choose(MY_SCORES);
		Emulator.waitFor(() -> GameState.state == HIGH_SCORES);
		GameState.userName = "EVE";
		GameState.userPassword = "pw";
		// Map 4's result goes under record id 5 (GameState.uploadAllScores); the game then shows
		// message 153 and takes keys again.
		key(LEFT_SOFT, () -> "Scores sent".equals(screenField("toastText")));
		assertEquals(GameState.scoreTable[4 * 4 + 3], server.bestScore(ChunkRecord.gameId, 4 + 1, "EVE"));
		key(RIGHT_SOFT, () -> GameState.state == MENU);

		// The reset asks on page 14, whose "no" keeps the scores and "yes" clears them, both back
		// to page 13.
		choose(RESET);
		choose(NO);
		assertPage(13);
		assertTrue(GameState.scoreTable[4 * 4 + 3] > 0);
		choose(RESET);
		choose(YES);
		assertPage(13);
		assertEquals("score after the reset", 0, GameState.scoreTable[4 * 4 + 3]);
		assertTrue("checksum of the cleared scores", GameState.verifyScores());
		menuKey(RIGHT_SOFT);
		assertPage(11);

		// Quit on the main menu, confirmed, ends the MIDlet.
		menuKey(RIGHT_SOFT);
		choose(QUIT);
		choose(YES);
		Emulator.waitFor(() -> GameMidlet.instance == null);
	}

	private static void exitToMenu() {
		Emulator.key(RIGHT_SOFT);
		choose(EXIT_TO_MENU);
		choose(YES);
		assertPage(1);
		assertEquals("no map loaded", -1, GameState.levelIndex);
	}

	/** Moves the cursor by the arrow keys as near as they go to the screen point (x, y). */
	private static void pointAt(int x, int y) {
		for (int i = 0; i < 40; i++) {
			int[] cursor = ChunkRecord.getCursor(new int[2]);
			if (Math.abs(cursor[0] - x) > 2 && Math.abs(cursor[0] - x) >= Math.abs(cursor[1] - y)) {
				Emulator.key(cursor[0] > x ? left : right);
			} else if (Math.abs(cursor[1] - y) > 2) {
				Emulator.key(cursor[1] > y ? up : down);
			} else {
				return;
			}
		}
	}

	/** The map tile under the cursor, as tryMove reads it. */
	private static int[] cursorTile() {
		int[] tile = ChunkRecord.getCursor(new int[2]);
		ChunkRecord.toTile(tile, 0);
		return tile;
	}

	/** Runs each toggle command and checks that its row's label changes. */
	private static void toggle(int... commands) {
		for (int command : commands) {
			waitForMenu();
			String[] before = ChunkRecord.menuLabels.clone();
			choose(command);
			assertFalse("label of " + command, Arrays.equals(before, ChunkRecord.menuLabels));
		}
	}

	private static void closePanel() {
		Emulator.waitFor(() -> GameState.state == PANEL);
		key(RIGHT_SOFT, () -> GameState.state == MENU);
	}

	/** Taps the screen over a map tile: its lattice point, less the (40, 20) pointerPressed adds. */
	private static void tap(int x, int y, BooleanSupplier then) {
		int[] point = { x, y };
		ChunkRecord.tileToPixel(point, 0);
		MIDletBridge.getMIDletAccess().getDisplayAccess().pointerPressed(point[0] - 40, point[1] - 20);
		Emulator.waitFor(then);
	}

	/** Opens the action ring and presses a key in it. */
	private static void ring(int code, BooleanSupplier then) {
		key(LEFT_SOFT, () -> GameState.state == ACTION_RING);
		key(code, then);
	}

	/** A text Screen shows: the panel's text (bodyText), or the message line (toastText). */
	private static String screenField(String name) {
		try {
			Field field = Screen.class.getDeclaredField(name);
			field.setAccessible(true);
			return (String) field.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Moves the menu cursor to the row that runs command, and runs it. */
	private static void choose(int command) {
		waitForMenu();
		int row = 0;
		while (row < ChunkRecord.menuItems.length && ChunkRecord.menuItems[row] != command) {
			row++;
		}
		assertTrue("command " + command + " on page " + ChunkRecord.getCurrentMenu(),
				row < ChunkRecord.menuItems.length);
		while (ChunkRecord.cursorAbsolute() != row) {
			menuKey(ChunkRecord.cursorAbsolute() < row ? down : up);
		}
		menuKey(fire);
	}

	private static void menuKey(int code) {
		waitForMenu();
		Emulator.key(code);
	}

	/** Waits until the menu is shown and no page is sliding in or out. */
	private static void waitForMenu() {
		Emulator.waitFor(() -> GameState.state == MENU && !ChunkRecord.isMenuSliding());
		Emulator.sleep(100);
	}

	private static void assertPage(int page) {
		waitForMenu();
		assertEquals("menu page", page, ChunkRecord.getCurrentMenu());
	}

	private static void key(int code, BooleanSupplier then) {
		Emulator.key(code);
		Emulator.waitFor(then);
	}

	private static void closeText() {
		Emulator.waitFor(() -> GameState.state == TEXT);
		key(RIGHT_SOFT, () -> GameState.state == IDLE);
	}

	/** Fires at the unit under the cursor and waits until the shot is over. */
	private static void shoot() {
		key(fire, () -> GameState.state != IDLE);
		Emulator.waitFor(() -> !ChunkRecord.isActive() && (GameState.state == IDLE || GameState.state == TEXT));
	}

	/** Waits until the enemy turn is over. */
	private static void awaitPlayerTurn() {
		Emulator.waitFor(() -> !ChunkRecord.isActive() && (GameState.state == IDLE || GameState.state == TEXT));
		if (GameState.state == TEXT) {
			closeText(); // the one-time "your turn" hint
		}
	}

	private static boolean carries(ChunkRecord unit, int item) {
		for (Object carried : unit.inventory) {
			if (((ChunkRecord) carried).kind == item) {
				return true;
			}
		}
		return false;
	}

	/** "P" (party) or "E" (enemy) and the map position of each unit. */
	private static String units() {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < ChunkRecord.getUnitCount(); i++) {
			ChunkRecord u = ChunkRecord.getUnit(i);
			s.append(i == 0 ? "" : " ").append(ChunkRecord.isPlayerUnit(i) ? "P" : "E").append(u.posX).append(',')
					.append(u.posY);
		}
		return s.toString();
	}
}
