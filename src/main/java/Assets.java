/*
 * Loads the game's images, sprite, tile and body sheets, fonts, sounds and config tables from
 * resource archives under /res/ into static fields, and releases them again. loadAll opens the six
 * archives first and then loads in a fixed order, pushing percent values to the loading canvas;
 * every other loader reads from those archive fields, so loadAll must run first. Tile and body
 * sheets are loaded on demand into fixed slots and kept until released: releaseUnused frees the
 * slots beyond the startup ones, and releaseAll frees the startup set. Each entry is read as
 * length-prefixed blocks in the exact sequence it was written.
 */
import com.samsung.util.AudioClip;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

///////////////////////////////////////////////////////////////////////////
// LOADS AND RELEASES THE GAME'S RESOURCES ////////////////////////////////
/////////////////////////////////////////////////////////////////////////
public final class Assets {
	public static Image titleImage;
	public static AudioClip[] sounds;
	/**
	 * Eleven slots indexed by sheet number; null means not loaded, which loadTileSheet checks
	 * before reading anything.
	 */
	private static ChunkRecord[] tileSheets;
	/**
	 * Eight slots, filled lazily by loadBodySheet from archiveG2 entries named "ut" plus the
	 * index.
	 */
	private static ChunkRecord[] bodySheets;
	/**
	 * Thirteen sheets, filled in order by loadSpriteSheets from the second entry of archiveG1.
	 */
	public static ChunkRecord[] sprites;
	public static ChunkRecord[] fonts;
	public static Image background;
	public static Image statusBar;
	/**
	 * Prefix for every archive path and for the sound resource.
	 */
	private static String resourcePrefix = "/res/";
	/**
	 * Set by loadAll; the loaders read their named or numbered entries through these fields, so
	 * none of them may be used before loadAll runs.
	 */
	public static ChunkRecord archiveG1;
	public static ChunkRecord archiveG3;
	public static ChunkRecord archiveG2;
	public static ChunkRecord archiveD2;
	public static ChunkRecord archiveD1;
	public static ChunkRecord archiveL;
		
	static {
		// These sizes fix the valid index ranges: fonts 0–1, sprites 0–12, body sheets 0–7 and
		// tile sheets 0–10.
		fonts = new ChunkRecord[2];
		sprites = new ChunkRecord[13];
		bodySheets = new ChunkRecord[8];
		tileSheets = new ChunkRecord[11];
		sounds = null;
		background = null;
		titleImage = null;
		resourcePrefix = "/res/";
	}


	/**
	 * Any exception ends loading at the failing step and is swallowed, so later resources stay
	 * unloaded and the bar stops below 95.
	 */
	public static void loadAll() {
		try {

			archiveG1 = new ChunkRecord(resourcePrefix + "g1");
			archiveG3 = new ChunkRecord(resourcePrefix + "g3");
			archiveG2 = new ChunkRecord(resourcePrefix + "g2");
			archiveL = new ChunkRecord(resourcePrefix + "l");

			archiveD2 = new ChunkRecord(resourcePrefix + "d2");
			
			archiveD1 = new ChunkRecord(resourcePrefix + "d1");
			
			// The title image is read from archiveG1, so this must come after the archives are
			// opened.
			loadTitleImage();
			// Below, are the percentile values we show on the loading screen
			GameMidlet.instance.loadingCanvas.setProgress(5);
			loadSpriteSheets();
			GameMidlet.instance.loadingCanvas.setProgress(40);
			loadFonts();
			GameMidlet.instance.loadingCanvas.setProgress(50);
			loadSounds();
			GameMidlet.instance.loadingCanvas.setProgress(60);
			
			// Fills static tables on ChunkRecord from entry "cd" of archiveD2.
			loadConfig();
			
			GameMidlet.instance.loadingCanvas.setProgress(70);
			// Body sheets 0–2 and tile sheets 0–1 are preloaded; releaseUnused leaves exactly
			// these slots alone, and releaseAll frees them.
			loadBodySheet(0);
			GameMidlet.instance.loadingCanvas.setProgress(75);
			loadBodySheet(1);
			GameMidlet.instance.loadingCanvas.setProgress(80);
			loadBodySheet(2);
			GameMidlet.instance.loadingCanvas.setProgress(85);
			loadTileSheet(0);
			GameMidlet.instance.loadingCanvas.setProgress(90);
			loadTileSheet(1);

			GameMidlet.instance.loadingCanvas.setProgress(95);
			
			
			System.gc();
		} catch (Exception e) {
		}
	}

	
	/**
	 * Each table is an int byte count followed by that many bytes, read in this fixed order;
	 * reordering the reads would misalign every later table.
	 */
	private static void loadConfig() throws IOException
	{
		DataInputStream stream = archiveD2.openEntry("cd");
		int layoutLength = readInt(stream);
		ChunkRecord.layout = readByteArray(stream, layoutLength);
		
		int menuTableLength = readInt(stream);
		ChunkRecord.menuTable = readByteArray(stream, menuTableLength);
		int objectDefsLength = readInt(stream);
		ChunkRecord.objectDefs = readByteArray(stream, objectDefsLength);
		int glyphRowsLength = readInt(stream);
		// The count is in bytes, so it is halved to get shorts: a count of 40 yields 20 shorts.
		ChunkRecord.glyphRows = readShortArray(stream, glyphRowsLength / 2);
		int unitTypesLength = readInt(stream);
		ChunkRecord.unitTypes = readByteArray(stream, unitTypesLength);
		int bodyHeightsLength = readInt(stream);
		ChunkRecord.bodyHeights = readByteArray(stream, bodyHeightsLength);
		
		int bodyTableLength = readInt(stream);
		ChunkRecord.bodyTable = readByteArray(stream, bodyTableLength);
		stream.close();
	}
	
	// Loads the tile sheets listed for the given map.
	public static void loadMapTileSheets(int id)
	{
		try
		{
			// Entry "m" plus the map id holds a length-prefixed list of tile sheet indices, one
			// byte each.
			DataInputStream stream = archiveD1.openEntry("m" + id);
			int dataLength = readInt(stream);
			byte[] data = readByteArray(stream, dataLength);
			stream.close();

			for(int i = 0; i < data.length; i++)
			{
				loadTileSheet(data[i]);
				// Progress starts at 15 and rises by 5 per sheet: the third sheet (i = 2) reports
				// 25.
				GameState.setProgress(15 + (i * 5));
			}
		}
		catch(IOException e)
		{
			
		}
	}
	
	
	private static void loadTileSheet(int index) {
		try {
			// A sheet already loaded is kept, so repeated calls for the same index read nothing.
			if (tileSheets[index] == null) {
				// An "mt" entry holds a length-prefixed image, then a byte count and half that
				// many shorts of metadata.
				DataInputStream stream = archiveG3.openEntry("mt" + index);

				Image image = readImage(stream, -1);
				int metadataLength = readInt(stream);
				short[] metadata = readShortArray(stream, metadataLength / 2);
				boolean hasOffsets = true;
				tileSheets[index] = new ChunkRecord(image, metadata, hasOffsets);
				stream.close();
			}
		} catch (IOException e) {
		}
	}

	public static void loadBodySheet(int index) {
		if (bodySheets[index] == null) {
			try {
				// Same layout as the tile sheet entries, read from archiveG2.
				DataInputStream stream = archiveG2.openEntry("ut" + index);

				Image image = readImage(stream, -1);
				int metadataLength = readInt(stream);
				short[] metadata = readShortArray(stream, metadataLength / 2);
				boolean hasOffsets = true;
				bodySheets[index] = new ChunkRecord(image, metadata, hasOffsets);
				stream.close();
			} catch (IOException e) {
			}
		}
	}
	
	public static void releaseUnused()
	{
		// Frees only tile sheets 2–10 and body sheets 3–7; the startup slots stay loaded for
		// reuse.
		for(int i = 2; i <= 10; i++)
		{
			if(tileSheets[i] != null)
			{
				tileSheets[i].release();
				tileSheets[i] = null;
			}
		}
		
		for(int i = 3; i <= 7; i++)
		{
			if(bodySheets[i] != null)
			{
				bodySheets[i].release();
				bodySheets[i] = null;
			}
		}
		
		System.gc();
	}

	/**
	 * Returns null for a sheet not yet loaded or already released.
	 */
	public static ChunkRecord getTileSheet(int index) {
		return tileSheets[index];
	}

	public static ChunkRecord getBodySheet(int index) {
		return bodySheets[index];
	}

	public static void loadTitleImage() {
		try {
			// Entry 0 of archiveG1 is the whole image, so its entry length is passed instead of
			// reading a length prefix.
			if (titleImage == null) {
				// Loads the title image
				titleImage = readImage(archiveG1.entryStream(0),
						archiveG1.entryLength(0));
			}
		} catch (Exception ioe) {
		}
	}

	/**
	 * Dropping the reference lets the collector reclaim the image; loadTitleImage will load it
	 * again if called later.
	 */
	public static void releaseTitleImage() {
		titleImage = null;
		System.gc();
	}

	/**
	 * Entry 1 of archiveG1 holds thirteen image-plus-metadata records back to back, then the
	 * background and status bar images, each with its own length prefix, so they must be read in
	 * this order. The third constructor argument is true only for sheets 0, 1, 2 and 4.
	 */
	private static void loadSpriteSheets() throws Exception {
		DataInputStream stream = archiveG1.entryStream(1);

		Image image = readImage(stream, -1);
		int metadataLength = readInt(stream);
		short[] metadata = readShortArray(stream, metadataLength / 2);
		sprites[0] = new ChunkRecord(image, metadata, true);

		image = readImage(stream, -1);
		metadataLength = readInt(stream);
		metadata = readShortArray(stream, metadataLength / 2);
		sprites[1] = new ChunkRecord(image, metadata, true);

		// Intermediate percentages between 5 and 40 keep the bar moving during this long step.
		GameMidlet.instance.loadingCanvas.setProgress(14);

		image = readImage(stream, -1);
		metadataLength = readInt(stream);
		metadata = readShortArray(stream, metadataLength / 2);
		sprites[2] = new ChunkRecord(image, metadata, true);

		image = readImage(stream, -1);
		metadataLength = readInt(stream);
		metadata = readShortArray(stream, metadataLength / 2);
		sprites[3] = new ChunkRecord(image, metadata, false);

		GameMidlet.instance.loadingCanvas.setProgress(18);

		image = readImage(stream, -1);
		metadataLength = readInt(stream);
		metadata = readShortArray(stream, metadataLength / 2);
		sprites[4] = new ChunkRecord(image, metadata, true);

		image = readImage(stream, -1);
		metadataLength = readInt(stream);
		metadata = readShortArray(stream, metadataLength / 2);
		sprites[5] = new ChunkRecord(image, metadata, false);

		GameMidlet.instance.loadingCanvas.setProgress(22);

		image = readImage(stream, -1);
		metadataLength = readInt(stream);
		metadata = readShortArray(stream, metadataLength / 2);
		sprites[6] = new ChunkRecord(image, metadata, false);

		image = readImage(stream, -1);
		metadataLength = readInt(stream);
		metadata = readShortArray(stream, metadataLength / 2);
		sprites[7] = new ChunkRecord(image, metadata, false);

		GameMidlet.instance.loadingCanvas.setProgress(27);

		image = readImage(stream, -1);
		metadataLength = readInt(stream);
		metadata = readShortArray(stream, metadataLength / 2);
		sprites[8] = new ChunkRecord(image, metadata, false);

		image = readImage(stream, -1);
		metadataLength = readInt(stream);
		metadata = readShortArray(stream, metadataLength / 2);
		sprites[9] = new ChunkRecord(image, metadata, false);

		GameMidlet.instance.loadingCanvas.setProgress(31);

		image = readImage(stream, -1);
		metadataLength = readInt(stream);
		metadata = readShortArray(stream, metadataLength / 2);
		sprites[10] = new ChunkRecord(image, metadata, false);

		image = readImage(stream, -1);
		metadataLength = readInt(stream);
		metadata = readShortArray(stream, metadataLength / 2);
		sprites[11] = new ChunkRecord(image, metadata, false);

		GameMidlet.instance.loadingCanvas.setProgress(36);

		image = readImage(stream, -1);
		metadataLength = readInt(stream);
		metadata = readShortArray(stream, metadataLength / 2);
		sprites[12] = new ChunkRecord(image, metadata, false);

		// Loads the background image
		background = readImage(stream, 0);
		// A length of 0 makes readImage take the length from the stream, the same as -1.
		statusBar = readImage(stream, 0);
	}

	/**
	 * Every sprite slot must be filled, since each is released without a null check; tile sheets
	 * 0–1 and body sheets 0–2 are the startup ones, and higher slots are left to releaseUnused.
	 */
	public static void releaseAll() {
		for (int i = 0; i < sprites.length; i++) {
			sprites[i].release();
			sprites[i] = null;
		}

		background = null;
		statusBar = null;

		for (int i = 0; i < 2; i++) {
			if (tileSheets[i] != null) {
				tileSheets[i].release();
				tileSheets[i] = null;
			}
		}

		for (int i = 0; i < 3; i++) {
			if (bodySheets[i] != null) {
				bodySheets[i].release();
				bodySheets[i] = null;
			}
		}

		System.gc();
	}

	/*
	 * Loads the file that has all the sounds for the game in the res folder.
	 */
	private static void loadSounds() {
		// Sounds come from a standalone resource "s" under the prefix, not from one of the
		// archives.
		DataInputStream stream = new DataInputStream(GameMidlet.instance.getClass()
				.getResourceAsStream(resourcePrefix + "s"));

		// Each record is a format byte, an int length and that many bytes; a record that fails to
		// read leaves a null slot.
		sounds = new AudioClip[8];
		for (int i = 0; i < sounds.length; i++) {
			sounds[i] = readSound(stream);
		}
		try {
			stream.close();
		} catch (IOException e) {
		}
	}

	private static AudioClip readSound(DataInputStream stream) {

		AudioClip audio = null;

		try {

			byte format = stream.readByte();
			int length = stream.readInt();
			byte[] buffer = readByteArray(stream, length);

			audio = new AudioClip(format, buffer, 0, length);
		} catch (Exception e) {
			
		}
		return audio;
	}

	
	private static void loadFonts() throws IOException
	{
		
		DataInputStream stream = archiveL.entryStream(0);

		// The glyph set count is read once and applies to both fonts.
		int glyphSetCount = stream.readByte();
		
		// Load the two fonts.
		for(int i = 0; i < 2; i++)
		{
			fonts[i] = new ChunkRecord(0, 0, 0, 0, 0, 0, 0);
			for(int j = 0; j < glyphSetCount; j++)
			{
				short firstChar = stream.readShort();
				short lastChar = stream.readShort();
				short rows = stream.readShort();
				short columns = stream.readShort();
				// One width byte per character in the inclusive range: first 32 and last 127 give
				// 96 bytes.
				byte[] widths = readByteArray(stream, lastChar - firstChar + 1);
				Image image = readImage(stream, -1);
				fonts[i].add(new ChunkRecord(image, widths, firstChar, 
						lastChar, rows, columns));
			}
		}
	}
	
	public static DataInputStream openStream(String path)
	{
		return archiveL.openEntry(path);
	}
	
	public static byte[] loadListBytes()
	{
		try
		{
			// The "lst" entry is returned whole, sized by its entry length; a read failure gives
			// null.
			int index = archiveL.indexOf("lst");
			return readByteArray(archiveL.entryStream(index), archiveL.entryLength(index));
		}
		catch(IOException e) { return null; }
	}
	
	// A length of zero or less means the length is read from the stream first.
	private static Image readImage(DataInputStream stream, int imageLength) throws IOException
	{
		Image image = null;
		// Both -1 and 0 mean the image bytes are preceded by an int length.
		if(imageLength <= 0)
			imageLength = readInt(stream);
		byte[] imageBytes = readByteArray(stream, imageLength);
		image = Image.createImage(imageBytes, 0, imageLength);
		imageBytes = null;
		return image;
	}
	
	public static byte[] readBytes(String fileName)
	{
		try
		{
			// Reads a named archiveD2 entry whole; an IOException gives null.
			int index = archiveD2.indexOf(fileName);
			return readByteArray(archiveD2.entryStream(index), archiveD2.entryLength(index));
		}
		catch(IOException e){ return null; }
	}
	
	public static int entryLengthOf(String fileName)
	{
		return archiveD2.entryLengthOf(fileName);
	}
	
	public static byte[] readByteArray(DataInputStream stream, int length) throws IOException
	{
		// read may return fewer bytes than asked for, so the loop repeats until the array is full
		// or the stream reports its end with -1, leaving any remaining bytes zero. A length of 0
		// exits after one empty read.
		byte[] array = new byte[length];
		int index = 0;
		int read;
		do
		{
			read = stream.read(array, index, length - index);
			index += read;
		}
		while(read >= 0 && index < array.length);
		return array;
	}

	public static short[] readShortArray(DataInputStream stream, int length) throws IOException
	{
		// The length counts shorts, each read as two big-endian bytes.
		short[] array = new short[length];
		for(int i = 0; i < array.length; i++)
		{
			array[i] = stream.readShort();
		}
		return array;
	}
	
	public static int readInt(DataInputStream stream) throws IOException
	{
		return stream.readInt();
	}
}
