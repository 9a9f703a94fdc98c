/*
 * Provides static helpers for a mobile game and reuses Widget instances in several unrelated
 * roles. Those roles are a decoded tagged value, a named-entry resource archive, a bitmap font and
 * a placed level object, so the same fields mean different things per role. The language table
 * fills languageCodes and labelCache. Object code reads 15-byte definitions from objectDefs and keeps
 * placed objects in the mapObjects Vector. Save slots go through RecordStore. Some calls must come
 * first: loadLanguages before setLanguage or nextLanguage, objectDefs before computeObjectCount
 * and any object lookup, and loadObjects before addObject.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class Widget {

  public static Random random;
  public static int state;
  public static int mode;
  public static int phase;
  public static int tick;
  public static Graphics[] graphicsBuffers;
  public static int[] values;
  public static boolean enabled;
  public static int total;
  public static byte[] data;
  public static byte[] extraData;
  public static byte[] rawData;
  public static boolean ready;
  public static int[] firstTable;
  public static int[] secondTable;
  public static int[] thirdTable;
  public static String text;
  public static int amount;
  public static int limit;
  public static int position;
  public static Widget instance;
  public static HttpConnection connection;
  public static OutputStream outputStream;
  public static byte[] requestData;
  public static byte[] responseData;
  public static Object lock;
  /**
   * Instance fields change meaning by role, for example capacity is a value key, a font's first
   * character or an object's definition id.
   */
  public int glyphIndex;
  public int charHeight;
  public int count;
  public int capacity;
  public Widget nextUnit;
  public int glyphRow;
  public int charWidth;
  public int[] entrySizes;
  public int[] entryOffsets;
  public int[] ids;
  public int[] levels;
  public int[] flags;
  public int[] amounts;
  public String resourcePath;
  public int glyphColumn;
  public int level;
  public int armor;
  public static int ax;
  public static int ay;
  public static int bx;
  public static int by;
  public static int pointCount;
  public static String[] labels3;
  public static int selection;
  public static int scroll;
  public static int[] timers;
  public static int[] counts;
  public static int[] limits;
  public static int menuIndex;
  public static int menuOffset;
  public static int menuSize;
  public static int menuState;
  // two-letter language codes
  public static String[] languageCodes;
  /**
   * Must be created before setLanguage, reloadLanguage or loadStrings run, since they clear and
   * fill it without checking for null.
   */
  public static Hashtable labelCache;
  public static int languageIndex;
  public static String lastLookup;
  public byte[] buffer2;
  public String[] entryNames;
  public static int soundPriority;
  public static Display display;
  public static PlayerThread playerManager;
  public Image image;
  // object definitions, 15 bytes per object
  public static byte[] objectDefs;
  /**
   * Number of 15-byte definitions in objectDefs, set by computeObjectCount and used as the upper
   * bound in drawSprite, drawIcon and findObjectOfType.
   */
  public static int objectDefCount;
  /**
   * Placed objects of the current level, each a Widget with capacity as definition id, count as
   * layer, level as x, armor as y and charWidth as frame.
   */
  public static Vector mapObjects;
  public static byte[] defaultData;
  /**
   * Slot whose records are on screen; -1 means none, which makes saveSlot skip copying.
   */
  public static int currentSlot;
  public Object payload;

  /**
   * Reads one record: a 2-byte little-endian key into capacity, a 1-byte type tag into count, a
   * 4-byte little-endian length into level, then that many payload bytes decoded by tag into
   * payload. A null stream gives an empty widget. Hitting end of stream on the key, an unknown tag
   * or any exception gives null.
   */
  public static Widget readValue(InputStream inputStream) {
    Widget widget = new Widget(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    if (inputStream == null) return widget;
    try {
      byte[] key = new byte[2];
      if (readChunk(inputStream, key) == -1) return null;
      // Little-endian, so key bytes 0x34 0x12 give 0x1234 = 4660; masking with 255 keeps bytes
      // unsigned.
      widget.capacity = (key[0] & '\377') | ((key[1] & '\377') << 8);
      byte[] tag = new byte[1];
      readChunk(inputStream, tag);
      widget.count = tag[0] & '\377';
      byte[] length = new byte[4];
      readChunk(inputStream, length);
      // A length with the top bit set is negative, so the array allocation below throws and the
      // catch returns null.
      widget.level = (length[0] & '\377') | ((length[1] & '\377') << 8)
             | ((length[2] & '\377') << 16)
             | ((length[3] & '\377') << 24);
      byte[] data = new byte[widget.level];
      readChunk(inputStream, data);
      switch (widget.count) {
        default:
          return null;

        case 1: // '\001'
          // True only when the first byte is exactly 1; any other value decodes as false.
          boolean booleanValue = data[0] == 1;
          widget.payload = new Boolean(booleanValue);
          break;

        case 2: // '\002'
          byte byteValue = data[0];
          widget.payload = new Byte(byteValue);
          break;

        case 3: // '\003'
          // Bytes 0xFE 0xFF build 0xFFFE, which the short cast turns into -2.
          short shortValue = (short) ((data[0] & '\377') | ((data[1] & '\377') << 8));
          widget.payload = new Short(shortValue);
          break;

        case 4: // '\004'
          int intValue = (data[0] & '\377') | ((data[1] & '\377') << 8)
                        | ((data[2] & '\377') << 16)
                        | ((data[3] & '\377') << 24);
          widget.payload = new Integer(intValue);
          break;

        case 5: // '\005'
          // Masking with 255L makes each byte a long before shifting, so shifts of 32 to 56 bits
          // are not lost as they would be in int arithmetic.
          long longValue = data[0] & 255;
          for (int i = 1; i < 8; i++)
            longValue |= (data[i] & 255L) << i * 8;

          widget.payload = new Long(longValue);
          break;

        case 6: // '\006'
          try {
            // If conversion fails, payload stays null but the widget is still returned.
            widget.payload = bytesToString(data);
          } catch (IOException ioexception) {
            System.out.println((new StringBuffer("Array->string")).append(ioexception.toString()).toString());
            ioexception.printStackTrace();
          }
          break;

        case 7: // '\007'
          widget.payload = data;
          break;
      }
    } catch (Exception exception) {
      System.out.println((new StringBuffer()).append(formatTime(System.currentTimeMillis())).append(": getNextChunk(): ").append(exception.toString()).toString());
      exception.printStackTrace();
      return null;
    }
    return widget;
  }

  /**
   * Splits the code bytes into two-character strings; with 6 bytes this gives 3 codes, and an odd
   * trailing byte is ignored.
   */
  public static void loadLanguages() {
    byte[] languages = Resources.getLanguageCodes();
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
    DataInputStream stream = Resources.openLanguage(langKey);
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
  public Widget(String resourcePath) throws IOException {
    buffer2 = new byte[24];
    this.resourcePath = resourcePath;
    DataInputStream stream = openResource();
    skipFully(stream, 4);
    readIndex(stream);
    stream.close();
  }

  public DataInputStream openResource() {
    InputStream resourceStream = getClass().getResourceAsStream(resourcePath);
    return new DataInputStream(resourceStream);
  }

  /**
   * The first int is the index size in bytes, and each entry takes 32 bytes (a 24-byte name plus
   * two ints), so 96 gives 3 entries. An IOException leaves the later array slots at null or zero.
   */
  public void readIndex(DataInputStream dataInputStream) {
    try {
      int entryCount = dataInputStream.readInt() / 32;
      entryNames = new String[entryCount];
      entryOffsets = new int[entryCount];
      entrySizes = new int[entryCount];
      for (int entry = 0; entry < entryCount; entry++)
        readEntry(dataInputStream, entry);

      return;
    } catch (IOException _ex) {
      return;
    }
  }

  // entry names are stored inverted and zero-terminated in 24 bytes
  public void readEntry(DataInputStream dataInputStream, int entry) throws IOException {
    // Inverts every byte in buffer2 in place. The name ends at the first byte whose inverse is
    // zero, or fills all 24 bytes.
    readFully(dataInputStream, buffer2, buffer2.length);
    int nameLength;
    for (nameLength = 0; nameLength < 24; nameLength++)
      if ((buffer2[nameLength] ^= -1) == 0) break;

    entryNames[entry] = new String(buffer2, 0, nameLength);
    // Both ints are big-endian as DataInputStream reads them: the offset from the start of the
    // resource, then the entry size.
    entryOffsets[entry] = dataInputStream.readInt();
    entrySizes[entry] = dataInputStream.readInt();
  }

  /**
   * Repeats read until exactly length bytes are in buffer; a negative count means end of stream and throws
   * IOException.
   */
  public static void readFully(DataInputStream dataInputStream, byte buffer[], int length)
      throws IOException {
    int total = 0;
    int count;
    do {
      if (total >= length) break;
      count = dataInputStream.read(buffer, total, length - total);
      total += count;
      if (count < 0 || total > length) throw new IOException();
    } while (true);
  }

  /**
   * Same loop for skip, so the stream moves forward exactly length bytes.
   */
  public static void skipFully(DataInputStream dataInputStream, int length)
      throws IOException {
    int total = 0;
    int count;
    do {
      if (total >= length) break;
      count = (int) dataInputStream.skip(length - total);
      total += count;
      if (count < 0 || total > length) throw new IOException();
    } while (true);
  }

  /**
   * Opens a fresh stream from the start of the resource and skips to the entry's offset. A skip
   * failure is ignored and the stream is returned anyway.
   */
  public DataInputStream openEntry(int entry) {
    DataInputStream stream = openResource();
    try {
      skipFully(stream, entryOffsets[entry]);
    } catch (IOException e) {}
    return stream;
  }

  public DataInputStream openEntryByName(String name) {
    return openEntry(findEntry(name));
  }

  /**
   * Compares up to the first 24 characters of name, case-sensitively, against each stored name and
   * returns the first match or -1. A stored name shorter than that prefix never matches.
   */
  public int findEntry(String name) {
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

  public int getEntrySize(int entry) {
    return entrySizes[entry];
  }

  public int getEntrySizeByName(String name) {
    return getEntrySize(findEntry(name));
  }

  public static void setDisplay(Display newDisplay) {
    display = newDisplay;
  }

  public static void stopSound() {
    if (playerManager != null) {
      playerManager.stop();
    }
  }

  /**
   * Synchronized on the class, so it can't overlap another static synchronized call.
   */
  public static synchronized void releaseSound() {
    if (playerManager != null) {
      playerManager.close();
    }
  }

  public static void setVolume(int level, Player player) {
    // Maps level 0 to 3 onto 0 to 100 with integer division: level 2 gives 200 / 3 = 66. A null
    // player or a player without the control is skipped.
    int volume = 100 * level / 3;
    VolumeControl control;
    if (player != null && (control = (VolumeControl) player.getControl("VolumeControl")) != null) {
      control.setLevel(volume);
    }
  }

  public static void setAllVolumes(int level) {
    for (int i = 0; i < Resources.getSoundCount(); i++) {
      setVolume(level, Resources.players[i]);
    }
  }

  // a sound only interrupts a playing one of lower priority
  public static void playSound(Player player, int priority) {
    if (Game.soundLevel != 0) {
      if (playerManager == null) {
        soundPriority = priority;
        playerManager = new PlayerThread(player);
        return;
      }
      if (!playerManager.isPlaying() || priority >= soundPriority) {
        soundPriority = priority;
        playerManager.play(player);
      }
    }
  }

  public static void playSoundIndex(int soundIndex) {
    // Indexed sounds always use priority 1.
    playSound(Resources.players[soundIndex], 1);
  }

  public static void vibrate() {
    // Vibrates for 500 ms, only when a display was set and Game.vibration is 1.
    if (display != null && Game.vibration == 1) {
      display.vibrate(500);
    }
  }

  /**
   * Font role: capacity and count bound the character range, armor is the column count, buffer2
   * holds widths indexed from the first character, and the cell size is the image size divided by
   * columns and rows.
   */
  public Widget(Image image, byte[] widths, int firstChar, int lastChar, int rows, int columns) {
    this.image = image;
    capacity = firstChar;
    count = lastChar;
    armor = columns;
    buffer2 = widths;
    charWidth = image.getWidth() / columns;
    charHeight = image.getHeight() / rows;
  }

  public boolean hasChar(char letter) {
    if (letter >= capacity && letter <= count)
      return true;
    return false;
  }

  public int getCharWidth(char letter) {
    // A character outside the range gets half the cell width, for example 6 for a 12-pixel cell.
    if (letter >= capacity && letter <= count)
      return buffer2[letter - capacity];
    return charWidth >>> 1;
  }

  public int getFontHeight() {
    return charHeight;
  }

  public int getFontWidth() {
    return charWidth;
  }

  public int getRowHeight() {
    return charHeight;
  }

  /**
   * With first character 32 and 16 columns, 'A' (65) is index 33, so it is row 2, column 1. The
   * image is drawn shifted left one cell and up two rows, with anchor 20 (TOP|LEFT), so the glyph
   * falls inside the clip. clipRect only narrows the current clip, so the caller must reset the
   * clip between characters.
   */
  public void drawChar(Graphics g, int x, int y, char letter) {
    if (letter >= capacity && letter <= count) {
      glyphIndex = letter - capacity;
      glyphRow = glyphIndex / armor;
      glyphColumn = glyphIndex % armor;
      g.clipRect(x, y, getCharWidth(letter), getFontHeight());
      g.drawImage(image, x - glyphColumn * charWidth,
                  y - glyphRow * charHeight, 20);
    }
  }

  public static void computeObjectCount() {
    // A 45-byte table gives 3 definitions.
    Widget.objectDefCount = objectDefs.length / 15;
  }

  // each placed object takes 5 bytes: id, layer, x, y, frame
  public static void loadObjects(DataInputStream dataInputStream)
      throws IOException {
    // Reads a length, then that many bytes, and builds one object per 5 bytes. Bytes are signed,
    // so values above 127 come out negative.
    byte objectBytes[] = Resources.readBlock(dataInputStream, Resources.readLength(dataInputStream));
    mapObjects = new Vector();
    for (int i = 0; i < objectBytes.length / 5; i++) {
      Widget gameObject = new Widget(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
      gameObject.capacity = objectBytes[i * 5];
      // A layer byte of -1 takes its value from the definition: the sound id for types 0 and 1,
      // getRowCount for type 2, and 0 otherwise.
      if (objectBytes[i * 5 + 1] == -1) {
        if ((getObjectType(gameObject.capacity) == 0)
            | (getObjectType(gameObject.capacity) == 1))
          gameObject.count = getSoundId(gameObject.capacity);
        else if (getObjectType(gameObject.capacity) == 2)
          gameObject.count = getRowCount(gameObject.capacity);
      } else gameObject.count = objectBytes[i * 5 + 1];
      gameObject.level = objectBytes[i * 5 + 2];
      gameObject.armor = objectBytes[i * 5 + 3];
      gameObject.charWidth = objectBytes[i * 5 + 4];
      mapObjects.addElement(gameObject);
    }

    // Marks every loaded object's cell as occupied once all objects are read.
    for (int i = 0; i < mapObjects.size(); i++)
      setOccupied(
          getObjectX(i), getObjectY(i),
          true);

  }

  public static void clearObjects() {
    // Drops the list entirely, so loadObjects must run again before addObject.
    if (mapObjects == null) return;
    for (int i = 0; i < mapObjects.size(); i++) {
      mapObjects.setElementAt(null, i);
    }
    mapObjects = null;
  }

  public static void addObject(int id, int layer, int x, int y, int frame) {
    Widget gameObject = new Widget(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    gameObject.capacity = id;
    gameObject.count = layer;
    gameObject.level = x;
    gameObject.armor = y;
    gameObject.charWidth = frame;
    mapObjects.addElement(gameObject);
    setOccupied(x, y, true);
  }

  /**
   * Later indices shift down by one. The cell is marked free only when no other object still
   * stands on it.
   */
  public static void removeObject(int index) {
    Widget o = (Widget) mapObjects.elementAt(index);
    mapObjects.removeElementAt(index);

    if (!hasObjectAt(o.level, o.armor)) setOccupied(o.level, o.armor, false);

  }

  // collects visible objects within one cell of (x, y)
  public static int findObjectsAt(int[] array, int x, int y) {
    // Writes mapObjects indices into array, which must be large enough, and returns how many were
    // written. An object at x 4 to 6 matches x = 5, and definitions whose visible flag is not 1
    // are skipped.
    int count = 0;
    for (int i = 0; i < mapObjects.size(); i++) {
      Widget gameObject = (Widget) mapObjects.elementAt(i);
      if (!isVisible(gameObject.capacity))
        continue;
      if ((gameObject.level <= x + 1) & (gameObject.level >= x - 1) & (gameObject.armor <= y + 1) & (gameObject.armor >= y - 1)) {
        array[count] = i;
        count++;
      }
    }
    return count;
  }

  /**
   * Checks for an exact cell match and ignores the visibility flag.
   */
  public static boolean hasObjectAt(int x, int y) {
    boolean result = false;
    for (int i = 0; i < mapObjects.size(); i++) {
      Widget gameObject = (Widget) mapObjects.elementAt(i);
      if (gameObject.level == x && gameObject.armor == y) {
        result = true;
        break;
      }
    }
    return result;
  }

  public static int getObjectId(int index) {
    Widget gameObject = (Widget) mapObjects.elementAt(index);
    return gameObject.capacity;
  }

  public static int getObjectX(int index) {
    Widget gameObject = (Widget) mapObjects.elementAt(index);
    return gameObject.level;
  }

  public static int getObjectY(int index) {
    Widget gameObject = (Widget) mapObjects.elementAt(index);
    return gameObject.armor;
  }

  public static int getObjectFrame(int index) {
    Widget gameObject = (Widget) mapObjects.elementAt(index);
    return gameObject.charWidth;
  }

  public static int getObjectLayer(int index) {
    Widget gameObject = (Widget) mapObjects.elementAt(index);
    return gameObject.count;
  }

  public static int getObjectType(int id) {
    // Each definition accessor reads one signed byte at a fixed offset within the id's 15-byte
    // block, starting at id * 15.
    return objectDefs[id * 15];
  }

  public static int getWidth(int index) {
    return objectDefs[index * 15 + 3];
  }

  public static int getHeight(int index) {
    return objectDefs[index * 15 + 6];
  }

  public static int getDamage(int i) {
    return objectDefs[i * 15 + 7];
  }

  public static int getSpeed(int index) {
    return objectDefs[index * 15 + 9];
  }

  public static int getStartFrame(int i) {
    return objectDefs[i * 15 + 8];
  }

  public static int getEndFrame(int i) {
    return objectDefs[i * 15 + 10];
  }

  public static int getSoundId(int i) {
    return objectDefs[i * 15 + 11];
  }

  public static boolean isSolid(int i) {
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

  public static boolean isActive(int i) {
    if (objectDefs[i * 15 + 14] == 1)
      return true;
    return false;
  }

  public static int getGroup(int i) {
    return objectDefs[i * 15 + 5];
  }

  public static int getLevel(int i) {
    return objectDefs[i * 15 + 4];
  }

  public static int getRowCount(int i) {
    // Types 0, 1, 2, 3 and 5 derive a value from the start-frame byte, and every other type gives
    // 0.
    int type = getObjectType(i);
    int startFrame = getStartFrame(i);
    int value;
    switch (type) {
      case 0:
        // random value between three quarters of startFrame and startFrame
        int quarter = startFrame / 4 * 3;
        value = randomInt(startFrame - quarter) + quarter;
        break;

      case 1:
        value = 0;
        break;

      case 3:
      case 5:
      case 2:
        value = startFrame;
        break;

      default:
        return 0;
    }

    return value;
  }

  /**
   * Returns the first type-4 definition with a matching start frame. A 0 is returned when none
   * matches, which can't be told apart from definition 0.
   */
  public static int findObjectOfType(int startFrame) {
    for (int i = 0; i < objectDefCount; i++)
      if (getObjectType(i) == 4) {
        if (getStartFrame(i) == startFrame) {
          return i;
        }
      }

    return 0;
  }

  public static void drawObjectsAt(Graphics graphics, int cellX, int cellY, int x, int y) {
    // Draws only active objects on exactly this cell, and lifts each one 9 pixels per frame unit:
    // a frame of 2 draws at y - 18.
    if (isOnScreen(cellX, cellY)) {
      for (int objectIndex = 0; objectIndex < mapObjects.size(); objectIndex++) {
        Widget gameObject = (Widget) mapObjects.elementAt(objectIndex);
        if (!isActive(gameObject.capacity))
          continue;
        if ((gameObject.level == cellX) && (gameObject.armor == cellY))
          Resources.sprites[0].drawFrame(graphics, objectDefs[gameObject.capacity * 15 + 3], x, y - (gameObject.charWidth * 9));

      }
    }
  }

  /**
   * Rejects indices outside the loaded definitions, and a byte of -1 means no sprite. The frame is
   * byte * 4 + frameOffset, so byte 3 with frameOffset = 1 gives frame 13.
   */
  public static void drawSprite(Graphics graphics, int index, int frameOffset, int x, int y) {
    if ((index < 0) || (index > Widget.objectDefCount - 1))
      return;

    if (objectDefs[index * 15 + 2] == -1)
      return;
    Resources.sprites[1].drawFrame(graphics, objectDefs[index * 15 + 2] * 4 + frameOffset, x, y);
  }

  public static void drawIcon(Graphics graphics, int index, int x, int y) {
    if ((index < 0) || (index > Widget.objectDefCount - 1))
      return;

    // A byte of -1 means the definition has no icon.
    if (objectDefs[index * 15 + 1] == -1) {
      return;
    } else {
      Resources.sprites[2].drawFrame(graphics, objectDefs[index * 15 + 1], x, y);

    }
  }

  /**
   * Ignores every argument, so all fields start at zero or null.
   */
  public Widget(int i1, int i2, int i3, int i4, int i5, int i6, int i7, int i8, int i9, int i10, int i11, int i12) {}

  public static void resetSlot() {
    currentSlot = -1;
  }

  /**
   * Saving to a slot other than the current one deletes that slot's store first, so it is rebuilt
   * from scratch. Settings and units are always written. The level records come from different
   * places depending on the branch, and currentSlot changes only after everything succeeds; any
   * failure sets Game.storageError.
   */
  public static void saveSlot(int slot, boolean skipCopy) {
    if (slot != currentSlot) try {
      RecordStore.deleteRecordStore((new StringBuffer("slot")).append(slot).toString());
    } catch (Exception exception) {}
    try {
      RecordStore recordStore = openSlotStore(slot);
      if (recordStore.getNumRecords() == 0) createEmptyRecords(recordStore);
      saveSettings(recordStore);
      saveUnits(recordStore);
      // The non-short-circuit & evaluates all three conditions. Copying happens only when changing
      // to another slot, the copy is not skipped and a previous slot exists.
      if ((slot != currentSlot) & !skipCopy & (currentSlot != -1)) {
        // copy the other levels' records from the previous slot
        RecordStore previousStore = openSlotStore(currentSlot);
        // For each of the 9 levels, records 15+i, 24+i and 33+i are copied from the old slot,
        // while the current level is saved fresh. With level 4, records 19, 28 and 37 come from
        // saveLevel.
        for (int i = 0; i < 9; i++) {
          if (i != Game.currentLevel) {
            int size;
            if ((size = previousStore.getRecordSize((15 + i))) > 0)
              recordStore.setRecord((15 + i), previousStore.getRecord((15 + i)), 0, size);
            if ((size = previousStore.getRecordSize((24 + i))) > 0)
              recordStore.setRecord((24 + i), previousStore.getRecord((24 + i)), 0, size);
            if ((size = previousStore.getRecordSize((33 + i))) > 0)
              recordStore.setRecord((33 + i), previousStore.getRecord((33 + i)), 0, size);
          } else saveLevel(recordStore, Game.currentLevel);
        }

        previousStore.closeRecordStore();
      } else saveLevel(recordStore, Game.currentLevel);
      currentSlot = slot;
      recordStore.closeRecordStore();
    } catch (Exception exception1) {
      Game.storageError = true;
    }
    System.gc();
  }

  /**
   * An empty store loads nothing and leaves currentSlot unchanged. Otherwise settings, units and
   * the requested level load in that order, with progress reported at 60, 70 and 80.
   */
  public static void loadSlot(int slotIndex, int level) {
    try {
      RecordStore recordStore = openSlotStore(slotIndex);
      if (recordStore.getNumRecords() == 0) {
        recordStore.closeRecordStore();
      } else {
        restoreSettings(recordStore);
        Game.setProgress(60);
        loadUnits(recordStore);
        Game.setProgress(70);
        loadLevel(recordStore, level);
        currentSlot = slotIndex;
        Game.setProgress(80);
        recordStore.closeRecordStore();
      }
    } catch (Exception exception) {
      Game.storageError = true;
    }
  }

  /**
   * Reloads one level from the current slot; every failure returns silently without setting
   * Game.storageError.
   */
  public static void restoreSlot(int level) {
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
  public static boolean hasRecord(int level) {
    int size = 0;
    try {
      RecordStore recordStore = openSlotStore(currentSlot);
      if (recordStore == null)
        return false;
      if (recordStore.getNumRecords() == 0) {
        recordStore.closeRecordStore();
        return false;
      } else {
        size = recordStore.getRecordSize((15 + level));
        recordStore.closeRecordStore();
      }
    } catch (Exception exception) {
      return false;
    }
    if (size <= 1)
      return false;
    return true;

  }

  /**
   * Reads the first 8 bytes of record 7 as a little-endian long. An empty store or any exception,
   * including a record too large for the buffer, gives -1.
   */
  public static long readSlotTimestamp(int slotIndex) {
    byte bytes[] = new byte[8];
    try {
      RecordStore recordStore = openSlotStore(slotIndex);
      if (recordStore == null || recordStore.getNumRecords() == 0) {
        recordStore.closeRecordStore();
        return -1L;
      }
      recordStore.getRecord(7, bytes, 0);
      recordStore.closeRecordStore();
    } catch (Exception exception) {
      return -1L;
    }
    long timestamp = 0L;
    for (int i = 0; i < 8; i++)
      timestamp |= (bytes[i] & 255L) << i * 8;

    return timestamp;
  }

  /**
   * Returns the first byte of record 1, or -1 for an empty store or any exception.
   */
  public static int readSlotStatus(int slotIndex) {
    byte bytes[] = new byte[10];
    try {
      RecordStore recordStore = openSlotStore(slotIndex);
      if (recordStore == null || recordStore.getNumRecords() == 0) {
        recordStore.closeRecordStore();
        return -1;
      }
      recordStore.getRecord(1, bytes, 0);
      recordStore.closeRecordStore();
    } catch (Exception exception) {
      return -1;
    }
    return bytes[0];
  }

  /**
   * The three records are created empty on first use and then overwritten. Record 1 takes the
   * whole options array, so defaultData must hold at least 10 bytes.
   */
  public static void saveOptions() {
    byte[] options = new byte[defaultData.length];
    try {
      RecordStore recordStore = RecordStore.openRecordStore("setting", true);
      if (recordStore.getNumRecords() == 0) {
        recordStore.addRecord(null, 0, 0);
        recordStore.addRecord(null, 0, 0);
        recordStore.addRecord(null, 0, 0);
      }
      options[0] = (byte) Game.controlMode;
      options[1] = (byte) Game.difficulty;
      options[2] = (byte) Game.musicLevel;
      options[3] = (byte) Game.soundLevel;
      options[4] = (byte) Game.vibration;
      options[5] = (byte) languageIndex;
      options[6] = (byte) (Game.showHints ? 1 : 0);
      options[7] = (byte) Game.displayMode;
      options[8] = (byte) Game.gameSpeed;
      options[9] = (byte) Game.detailLevel;
      recordStore.setRecord(1, options, 0, options.length);
      // Reuses the options buffer after record 1 is written, and record 2 stores only its first
      // two bytes.
      putShort(options, Game.bestScore);
      recordStore.setRecord(2, options, 0, 2);
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      DataOutputStream dataStream = new DataOutputStream(byteStream);
      // DataOutputStream writes the int big-endian, unlike the little-endian slot values read
      // above.
      dataStream.writeInt(Game.totals[1]);
      recordStore.setRecord(3, byteStream.toByteArray(), 0, 4);
      recordStore.closeRecordStore();
      return;
    } catch (Exception exception) {
      Game.storageError = true;
      return;
    }
  }

}
