import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Test;

/** The archive entries the program opens, through Assets and ChunkRecord. */
public class ResourcesTest {

	// Map 4, where a new game starts, and map 5, reached through the level exit.
	private static final int[] MAPS = { 4, 5 };

	@Test
	public void loadingFillsEveryAsset() {
		Emulator.start(); // LoadingCanvas runs Assets.loadAll and ChunkRecord.loadLanguages
		assertNotNull(Assets.titleImage);
		for (int i = 0; i < Assets.sprites.length; i++) {
			assertNotNull("sprite sheet " + i, Assets.sprites[i]);
		}
		assertNotNull(Assets.background);
		assertNotNull(Assets.statusBar);
		for (ChunkRecord font : Assets.fonts) {
			assertTrue("font height", font.getHeight() > 0);
		}
		assertEquals(8, Assets.sounds.length);
		for (int i = 0; i < Assets.sounds.length; i++) {
			assertNotNull("sound " + i, Assets.sounds[i]);
		}
		for (int i = 0; i < 3; i++) {
			assertNotNull("party body sheet " + i, Assets.getBodySheet(i));
		}
		for (int i = 0; i < 2; i++) {
			assertNotNull("tile sheet " + i, Assets.getTileSheet(i));
		}
		// The seven "cd" tables, each an int length and its bytes, use the whole entry.
		int tables = ChunkRecord.layout.length + ChunkRecord.menuTable.length + ChunkRecord.objectDefs.length
				+ 2 * ChunkRecord.glyphRows.length + ChunkRecord.unitTypes.length + ChunkRecord.bodyHeights.length
				+ ChunkRecord.bodyTable.length;
		assertEquals(Assets.archiveD2.entryLength(Assets.archiveD2.indexOf("cd")), 7 * 4 + tables);
		assertArrayEquals(new String[] { "en", "de" }, ChunkRecord.languageCodes);
	}

	@Test
	public void everyEntryOpenedByNameReadsFully() throws IOException {
		Emulator.start();
		for (String language : ChunkRecord.languageCodes) {
			readFully(Assets.archiveL, language);
		}
		readFully(Assets.archiveD2, "ec");
		readFully(Assets.archiveD2, "ld");
		for (int map : MAPS) {
			readFully(Assets.archiveD2, "e" + map);
			// A map starts with its tileset list: tile definitions "t<n>" and tile art "mt<n>".
			DataInputStream mapData = new DataInputStream(new ByteArrayInputStream(readFully(Assets.archiveD1, "m" + map)));
			byte[] tilesets = Assets.readByteArray(mapData, mapData.readInt());
			for (byte tileset : tilesets) {
				readFully(Assets.archiveD2, "t" + tileset);
				readFully(Assets.archiveG3, "mt" + tileset);
			}
		}
		readFully(Assets.archiveG3, "mt1"); // loaded at start-up, used by no map
		// Unit types are 8 bytes in "cd"; byte 6 is the body, drawn from "ut<body>".
		for (int type = 0; type < ChunkRecord.unitTypes.length / 8; type++) {
			readFully(Assets.archiveG2, "ut" + ChunkRecord.unitTypes[type * 8 + 6]);
		}
	}

	@Test
	public void anUnknownEntryOpensAsNull() {
		Emulator.start();
		// ChunkRecord.loadStrings falls back to "en" on this null.
		assertNull(Assets.archiveL.openStream("xx"));
		assertNull(Assets.archiveD2.openStream("xx"));
	}

	/** Opens the entry by name and reads all of its entryLength bytes. */
	private static byte[] readFully(ChunkRecord archive, String name) throws IOException {
		int entry = archive.indexOf(name);
		assertTrue(name + " in " + archive.label, entry >= 0);
		byte[] data = new byte[archive.entryLength(entry)];
		assertTrue(name + " has data", data.length > 0);
		try (DataInputStream in = archive.openStream(name)) {
			in.readFully(data);
		}
		return data;
	}
}
