import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import server.ScoreServer;

/**
 * GameState's score upload and record download against the score server stand-in on localhost.
 * The game keeps its URL; http.proxyHost/http.proxyPort send its HTTP to the stand-in. Every
 * exchange takes about a second (ChunkRecord.downloadData first waits 1 s for the connection
 * thread), a failed connection up to 20 s.
 */
public class ScoreServerTest {

	private static ScoreServer server;

	@BeforeClass
	public static void startServerAndGame() throws IOException {
		server = ScoreServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		Emulator.start();
		Emulator.waitFor(() -> GameState.state == 6);
	}

	/** Drops request items a failed exchange may have left unsent. */
	@Before
	public void noPendingRequest() throws Exception {
		ChunkRecord.request.flushTo(new ByteArrayOutputStream());
	}

	@AfterClass
	public static void stopServer() {
		if (server != null) {
			server.close();
		}
	}

	// ---------------------------------------------------------------------------------------
	// 1. Upload and download

	@Test
	public void uploadedScoreIsStoredAndComesBackInTheMapsRecordList() throws Exception {
		int map = 3;
		login("ALICE", "pw1");
		putResult(map, 4, 2, 3);
		int expected = 1000000 / (15 * 2 + 20 * 4 + 10 * 3); // 7142
		assertEquals(-1, server.bestScore(ChunkRecord.gameId, map, "ALICE"));

		GameState.uploadAllScores();

		assertTrue(server.isRegistered("ALICE"));
		assertEquals(expected, server.bestScore(ChunkRecord.gameId, map, "ALICE"));
		assertEquals(ChunkRecord.translate("g153"), toastText());

		// The menu's download: 65 opens the map choice, 99 + map downloads that map's top list.
		ChunkRecord.recordData = null;
		GameState.handleCommand(65);
		assertEquals(65, GameState.downloadCommand);
		GameState.handleCommand(99 + map);

		assertEquals(18, GameState.state);
		assertNotNull(ChunkRecord.recordData);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(ChunkRecord.recordData));
		assertEquals(1, in.readInt());
		assertEquals(1, in.readInt()); // rank
		assertEquals("ALICE", in.readUTF());
		assertEquals(expected, in.readInt());
		assertEquals(12, in.readInt()); // extra: turns, attacks, damage of the best result
		assertEquals(4, in.readInt());
		assertEquals(2, in.readInt());
		assertEquals(3, in.readInt());
		assertEquals(0, in.available());
	}

	// ---------------------------------------------------------------------------------------
	// 2. Refused login

	@Test
	public void knownNameWithAnotherPasswordIsRefusedAndStoresNothing() {
		int map = 5;
		// Registers BOB; the game then also holds a session key the server would accept for BOB,
		// so an upload that went on after the refusal would be stored.
		login("BOB", "right");
		ChunkRecord.writeLoginRequest();
		assertEquals(0, ChunkRecord.downloadData());
		assertTrue(server.isRegistered("BOB"));

		login("BOB", "wrong");
		ChunkRecord.writeLoginRequest();
		assertEquals(ChunkRecord.loginRefusedStatus, ChunkRecord.downloadData());

		putResult(map, 2, 1, 1);
		GameState.uploadAllScores();

		assertEquals(-1, server.bestScore(ChunkRecord.gameId, map, "BOB"));
		assertEquals(ChunkRecord.translate("g151"), toastText());
	}

	@Test
	public void loginRefusedFromTheFormForgetsNameAndPassword() throws Exception {
		int map = 6;
		login("DORA", "right");
		ChunkRecord.writeLoginRequest();
		assertEquals(0, ChunkRecord.downloadData());

		// Empty credentials: uploadAllScores asks with InputForm and blocks on syncLock, so it runs
		// on a thread of its own while this one fills the form.
		login("", "");
		putResult(map, 2, 1, 1);
		final AtomicBoolean done = new AtomicBoolean();
		Thread upload = new Thread(() -> {
			GameState.uploadAllScores();
			done.set(true);
		}, "uploadAllScores");
		upload.setDaemon(true);
		upload.start();
		try {
			Emulator.waitFor(() -> currentDisplayable() instanceof InputForm);
			InputForm form = (InputForm) currentDisplayable();
			((TextField) form.get(1)).setString("dora");
			((TextField) form.get(2)).setString("wrong");
			form.commandAction(okCommand(form), form);
			upload.join(15000);
			assertTrue(done.get());
		} finally {
			if (upload.isAlive()) {
				synchronized (GameState.syncLock) {
					GameState.syncLock.notifyAll();
				}
			}
		}

		assertEquals("", GameState.userName);
		assertEquals("", GameState.userPassword);
		assertEquals(ChunkRecord.translate("g152"), toastText());
		assertEquals(-1, server.bestScore(ChunkRecord.gameId, map, "DORA"));
	}

	// ---------------------------------------------------------------------------------------
	// 3. InputForm

	@Test
	public void inputFormRefusesAnEmptyNameAndAcceptsAGoodOne() throws Exception {
		login("", "");
		InputForm form = new InputForm();
		TextField name = (TextField) form.get(1);
		TextField password = (TextField) form.get(2);
		Command ok = okCommand(form);

		name.setString("");
		password.setString("secret");
		form.commandAction(ok, form);
		assertEquals("", GameState.userName);
		assertEquals("", GameState.userPassword);

		name.setString("carl-1");
		form.commandAction(ok, form);
		assertEquals("CARL-1", GameState.userName);
		assertEquals("secret", GameState.userPassword);
	}

	// ---------------------------------------------------------------------------------------

	private static void login(String name, String password) {
		GameState.userName = name;
		GameState.userPassword = password;
	}

	/** Only map's row holds a result (turns, attacks, damage); the score checksum is made real. */
	private static void putResult(int map, int turnsPlayed, int attacks, int damage) {
		for (int i = 0; i < GameState.scoreTable.length; i++) {
			GameState.scoreTable[i] = 0;
		}
		GameState.scoreTable[(map - 1) * 4] = turnsPlayed;
		GameState.scoreTable[(map - 1) * 4 + 1] = attacks;
		GameState.scoreTable[(map - 1) * 4 + 2] = damage;
		GameState.checksumSlotUpdate(0);
		assertTrue(GameState.verifyScores());
		setToastText(null);
	}

	private static Displayable currentDisplayable() {
		return Display.getDisplay(GameMidlet.instance).getCurrent();
	}

	private static Command okCommand(InputForm form) throws Exception {
		Field f = InputForm.class.getDeclaredField("okCommand");
		f.setAccessible(true);
		return (Command) f.get(form);
	}

	/** The text of the last message the game showed (Screen.showToast). */
	private static String toastText() {
		try {
			return (String) toastField().get(null);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	private static void setToastText(String text) {
		try {
			toastField().set(null, text);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	private static Field toastField() {
		try {
			Field f = Screen.class.getDeclaredField("toastText");
			f.setAccessible(true);
			return f;
		} catch (NoSuchFieldException e) {
			throw new AssertionError(e);
		}
	}
}
