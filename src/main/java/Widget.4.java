import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Graphics;

public final class Widget {

    public static Random sharedRandom;
    public static int counter2;
    public static int delay;
    public static int phase;
    public static int[] values;
    public static boolean enabled;
    public static boolean visible;
    public static boolean ready;
    public static int primaryIndex;
    public static int secondaryIndex;
    public static Widget request;
    public static HttpConnection connection;
    public static OutputStream outputStream;
    public static byte[] receivedData;
    public static byte[] receivedExtra;

    /**
     * Menu item height base.
     */
    public static int frameCount;

    public int charIndex;
    public int charHeight;
    public int count;
    public int capacity;

    /**
     * Height of the visible menu area.
     */
    public static int cursor;
    /**
     * Menu table: per-mode offsets followed by the entries.
     */
    public static byte[] unitData;
    /**
     * Entries of the current menu.
     */
    public static int[] expTable;
    /**
     * Current menu mode.
     */
    public static int goldAmount;
    /**
     * Selected row among the visible entries.
     */
    public static int frameTick;
    /**
     * Scroll offset of the first visible entry.
     */
    public static int killCount;
    /**
     * Number of visible entries.
     */
    public static int deathCount;
    /**
     * Number of entries in the current menu.
     */
    public static int eventCount;

    public static int anchor;
    public static int activeCount;
    public static int[] frameTimers;
    public static int[] frameCounters;
    public static int[] levelTimes;
    public static int saveIndex;

    public static int lastSaveSlot;
    public static int centerX;
    public static int centerY;
    /** Cursor state. */
    public static int pending;

    /**
     * Cursor blink state.
     */
    public static int iconBase;
    public static int recordFlags;
    public static int recordMask;

    /** Move pacing. */
    public static int animPhase;
    /** Damage preview. */
    public static int columnCount;
    public static Vector history;

    public static int historyIndex;

    public static int[] levelUpStats;
    public static boolean paused;
    public int charWidth;
    public int defense;
    public int columnIndex;
    public Widget nextUnit;
    public static Object lock;
    public static Graphics[] graphicsBuffers;
    public int[] itemHistory;
    public int[] shadowColors;
    public static byte fillValue;
    public Widget previous;
    public String label;
    public Widget next;
    public int[] ids;
    public int[] flags;
    public int[] levels;
    public int[] colors;

    public int level;
    public int armor;

    /** Map bounds. */
    public static int mapWidth;
    public static int mapHeight;
    public Object payload;
    public static int selectedUnit;

    /**
     * Sends the pending request and reads the reply. Returns the status received from the
     * server, 9 when the reply cannot be read and 15 when the connection fails.
     */
    public static int sendRequest() {
        int status = 0;
        InputStream stream = null;
        try {
            int attempts = 0;
            startConnection();
            GameMidlet.instance.canvas.refresh();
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
                connection.setRequestProperty("Content-Length",
                        new StringBuffer().append("").append(request.getEncodedLength()).toString());
                request.writeTo(outputStream);
            }
            outputStream.close();
            outputStream = null;
            if (connection.getResponseCode() != 200) {
                ((Connection) connection).close();
                return 15;
            }
            stream = ((InputConnection) connection).openInputStream();
            try {
                for (Widget message = readMessage(stream); message != null; message = readMessage(stream)) {
                    if (message.capacity != 4) {
                        continue;
                    }
                    Widget reply;
                    switch (((Integer) message.payload).intValue()) {
                        case 26:
                            reply = readMessage(stream);
                            if (reply.capacity == 27 && reply.level < 1000) {
                                receivedData = (byte[]) reply.payload;
                                return status;
                            }
                            break;
                        case 36:
                            reply = readMessage(stream);
                            if (reply.capacity == 32 && reply.level < 1000) {
                                receivedExtra = (byte[]) reply.payload;
                                return status;
                            }
                            break;
                        case 401:
                            status = ((Integer) readMessage(stream).payload).intValue();
                            readMessage(stream);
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
                    ((Connection) connection).close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            connection = null;
            outputStream = null;
        }
    }

    public static void startConnection() {
        new ConnectionThread().start();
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

    public Widget(int x, int y, int width, int height, String label, int level, int armor) {
        this.itemHistory = new int[]{12756611, 14667965, 4536360, 8349770};
        this.shadowColors = new int[]{4536360, 14667965, 8349770, 12756611};
        this.ids = new int[]{4536360, 14667965, 6837565};
        this.flags = new int[]{10650719, 14667965, 4536360};
        this.levels = new int[]{10650719, 14667965, 4536360};
        this.colors = new int[]{0, 14667965, 10650719};
        this.charIndex = width;
        this.charHeight = height;
        this.count = x;
        this.capacity = y;
        this.nextUnit = Assets.sprites[11];
        this.defense = this.nextUnit.getFrameWidth(0);
        this.charWidth = this.nextUnit.getFrameHeight(0);
        this.previous = Assets.fonts[1];
        this.label = label;
        this.next = Assets.fonts[0];
        this.columnIndex = this.next.measureText(this.label) + 20;
        this.level = level;
        this.armor = armor;
    }

    public void drawBorder(Graphics graphics) {
        int _x = this.capacity;
        int _y = this.charHeight;
        if (this.label != null & !"".equals(this.label)) {
            int _columnIndex = this.count + 5 + 23;
            graphics.setColor(9479867);
            graphics.fillRect(_columnIndex, this.capacity, this.columnIndex + 1, 15);
            for (int n = 0; n < 3; ++n) {
                graphics.setColor(this.levels[n]);
                graphics.drawLine(_columnIndex, this.capacity + n - 1, _columnIndex + this.columnIndex, this.capacity + n - 1);
                graphics.setColor(this.colors[n]);
                graphics.drawLine(_columnIndex, this.capacity + 15 - n - 1, _columnIndex + this.columnIndex, this.capacity + 15 - n - 1);
            }
            this.nextUnit.drawFrame(graphics, 11, this.count + 5, this.capacity);
            this.nextUnit.drawFrame(graphics, 12, this.count + 5 + this.columnIndex + 23 + 1, this.capacity);
            this.next.drawText(graphics, this.count + 5 + 23 + 10, this.capacity + 2, this.label);
            _x = this.capacity + 15;
            _y = this.charHeight - 15;
        }
        if (this.armor >= 0) {
            int _level = this.count + this.charIndex - Assets.sprites[12].getFrameWidth(this.armor) - 5;
            this.nextUnit.drawFrame(graphics, 14, _level - Assets.sprites[11].getFrameWidth(14), _x - Assets.sprites[11].getFrameHeight(14));
            Assets.sprites[12].drawFrame(graphics, this.armor, _level, _x - Assets.sprites[12].getFrameHeight(this.armor) - 4);
        }
        graphics.setColor(15719850);
        graphics.fillRect(this.count + 4, _x + 4, this.charIndex - 8, _y - 13 - 8);
        this.nextUnit.drawFrame(graphics, 0, this.count, _x);
        this.nextUnit.drawFrame(graphics, 1, this.count + this.charIndex - this.defense, _x);
        this.nextUnit.drawFrame(graphics, 2, this.count, _x + _y - 13 - this.charWidth);
        this.nextUnit.drawFrame(graphics, 3, this.count + this.charIndex - this.defense, _x + _y - 13 - this.charWidth);
        for (int i = 0; i < 4; ++i) {
            graphics.setColor(this.itemHistory[i]);
            graphics.drawLine(this.count + this.defense, _x + i, this.count + this.charIndex - this.defense, _x + i);
            graphics.drawLine(this.count + i, _x + this.charWidth, this.count + i, _x - this.charWidth + _y - 13);
            graphics.setColor(this.shadowColors[i]);
            graphics.drawLine(this.count + this.defense, _x + _y - 13 - i - 1, this.count + this.charIndex - this.defense, _x + _y - 13 - i - 1);
            graphics.drawLine(this.count + this.charIndex - i - 1, _x + this.charWidth, this.count + this.charIndex - i - 1, _x - this.charWidth + _y - 13);
        }
        if (this.level == 0) {
            this.nextUnit.drawFrame(graphics, 4, 99, _x + _y - 13 - 4);
        }
        if (this.level == 1) {
            this.nextUnit.drawFrame(graphics, 13, 99, _x + _y - 13 - 4);
        }
    }

    public void drawLabeledBox(Graphics graphics, int borderColor, int x, int y, int width, int height, String label) {
        graphics.setColor(borderColor);
        if (label != null) {
            this.previous.drawText(graphics, x, y, translate(label));
        }
        int _y = y + this.previous.getTextHeight() + 3;
        graphics.fillRect(x, _y, width, height);
        for (int n = 0; n < 3; ++n) {
            int i = 2 - n;
            graphics.setColor(this.flags[n]);
            graphics.drawLine(x + i, _y + n, x + width - 3, _y + n);
            graphics.drawLine(x + n, _y, x + n, _y + height - 3);
            graphics.setColor(this.ids[n]);
            graphics.drawLine(x, _y + height - n - 1, x + width - 3, _y + height - n - 1);
            graphics.drawLine(x + width - n - 1, _y, x + width - n - 1, _y + height - 3);
        }
        this.nextUnit.drawFrame(graphics, 7, x, _y);
        this.nextUnit.drawFrame(graphics, 8, x + width - 3, _y);
        this.nextUnit.drawFrame(graphics, 9, x, _y + height - 3);
        this.nextUnit.drawFrame(graphics, 10, x + width - 3, _y + height - 3);
    }

    public static void initHistory() {
        frameCount = Assets.sprites[9].getFrameHeight(0) + 2;
        historyIndex = 28;
        history = new Vector();
        for (int i = 0; i < historyIndex; ++i) {
            history.addElement(new Widget(Assets.sprites[9].getFrameWidth(5) * 2,Assets.sprites[9].getFrameHeight(5),0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0));
        }
        iconBase = 0;
        recordMask = 2;
    }

    public static void setCenter(int x, int y) {
        centerX = x;
        centerY = y;
    }

    public static int[] getCenter(int[] center) {
        center[0] = centerX;
        center[1] = centerY;
        return center;
    }

    public static void handleKey(int key) {
        if (key == -1) {
            return;
        }
        GameCanvas.needsRepaint = true;
        switch (key) {
            case 5: {
                if (centerX > 60) {
                    centerX -= recordMask;
                    break;
                }
                if (counter2 > 0 & delay < mapHeight) {
                    scrollMap(key);
                }
                break;
            }
            case 7: {
                if (centerX < 260) {
                    centerX += recordMask;
                    break;
                }
                if (counter2 < mapWidth & delay > 0) {
                    scrollMap(key);
                }
                break;
            }
            case 6: {
                if (centerY > 30) {
                    centerY -= recordMask;
                    break;
                }
                if (counter2 > 0 & delay > 0) {
                    scrollMap(key);
                }
                break;
            }
            case 4: {
                if (centerY < 294) {
                    centerY += recordMask;
                    break;
                }
                if (counter2 < mapWidth & delay < mapHeight) {
                    scrollMap(key);
                }
                break;
            }

        }
        updateCursorState();
        advanceStep();
    }

    public static int getPending() {
        return pending;
    }

    public static void setPending(int p) { pending = p; }

    public static void updateCursorState() {
        levelUpStats[0] = centerX;
        levelUpStats[1] = centerY;
        clampToGrid(levelUpStats, 0);
        if (levelUpStats[0] < 0 | levelUpStats[0] >= mapWidth | levelUpStats[1] < 0 | levelUpStats[1] >= mapHeight) {
            pending = 0;
            return;
        }
        int _selectedUnit;
        if ((_selectedUnit = findNearestIndex(centerX,centerY)) != -1) {
            if (isEnabled(_selectedUnit)) {
                pending = _selectedUnit == selectedUnit ? 1 : 2;
                return;
            }
            if (isHidden(_selectedUnit)) {
                pending = 3;
                columnCount = 0;
                if (getUnit(selectedUnit).colour != -1) {
                    int moveAllowance = getUnit(selectedUnit).compressed ? getUnit(selectedUnit).actionTimer + 15 : getUnit(selectedUnit).actionTimer;
                    int calcDamage = (moveAllowance * getHeight(getUnit(selectedUnit).colour)) / 100;
                    int calcDamage2 = calcDamage(distanceBetween(selectedUnit, _selectedUnit), getUnit(selectedUnit).charIndex, calcDamage);
                    columnCount = calcDamage2;
                    return;
                }
                return;
            }
        } else {
            _selectedUnit = 0;
            if (getDistance(levelUpStats[0], levelUpStats[1]) <= 1 & getTileIndex(levelUpStats[0], levelUpStats[1]) != -1) {
                _selectedUnit = 1;
            }
            pending = _selectedUnit;
        }
    }

    public static void advanceBlink() {
        recordFlags++;
        if (recordFlags > 10) {
            GameCanvas.needsRepaint = true;
            recordFlags = 0;
            iconBase++;
            if (iconBase > 1) {
                iconBase = 0;
            }
            paused = !paused;
        }
    }

    public static void resetStep() {
        animPhase = 0;
        recordMask = 2;
    }

    public static void advanceStep() {
        animPhase++;
        if (animPhase > 3) {
            animPhase = 0;
            recordMask++;
            if (recordMask > 12) {
                recordMask = 12;
            }
        }
    }

    /**
     * Initializes menu.
     */
    public static void setMode(int mode, boolean open) {

        goldAmount = mode;
        frameTick = killCount = 0;
        if (mode != 16) {
            eventCount = unitData[goldAmount + 1] - unitData[goldAmount];
            expTable = new int[eventCount];
            for (int i = 0; i < eventCount; ++i) {
                expTable[i] = unitData[unitData[goldAmount] + i];
            }
        } else {
            eventCount = 12;
            expTable = new int[eventCount];
            expTable[0] = 69;
            for (int j = 1; j < 10; ++j) {
                expTable[j] = j + 99;
            }
            expTable[eventCount - 2] = 31;
            expTable[eventCount - 1] = 32;
        }
        switch (goldAmount) {
            case 0: {
                deathCount = eventCount;
                Config.showHelp(getCurrent() + 100);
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
                buildMenuTexts();
                eventCount -= 2;
                if (!Config.isCompactMenu()) {
                    lastSaveSlot = 172;
                    cursor = 320 - lastSaveSlot - Assets.sprites[9].getFrameHeight(12);
                } else {
                    lastSaveSlot = 152;
                    cursor = eventCount > 6 ? frameCount * 6 : frameCount * eventCount;
                }
                deathCount = cursor / frameCount > eventCount ? eventCount : cursor / frameCount;
                if (open) {
                    setPageState(1, 0);
                }
            }
        }
    }

    public static void setPageState(int anchor, int index) {
        Widget.anchor = anchor;
        activeCount = index;
        saveIndex = 0;
        if (Widget.anchor == 1) {
            frameTimers = new int[deathCount];
            frameCounters = new int[deathCount];
            levelTimes = new int[deathCount];
            int n = 0;
            int n2 = frameCount / 9 + 2;
            int n3 = (320 - lastSaveSlot) / 9 + 1;
            int n4 = frameCount / 9;
            for (int i = 0; i < deathCount; ++i) {
                levelTimes[i] = 320;
                frameCounters[i] = n;
                n += n2;
                frameTimers[i] = n3 - n4 * i;
            }
        }

    }

    public static boolean hasActivePage() {
        if (anchor > 0) {
            return true;
        }
        return false;
    }

    public static int getMode() {
        return goldAmount;
    }

    public static void stepForward() {
        if (Config.menuSoundMode == 1) {
            playSoundSlot(11);
        }
        frameTick++;
        if (frameTick == deathCount - 1) {
            if (killCount == eventCount - deathCount) {
                return;
            }
            frameTick = deathCount - 2;
            killCount++;
        } else if (frameTick > deathCount - 1) {
            killCount = frameTick = 0;
        }
    }

    public static void stepBackward() {
        if (Config.menuSoundMode == 1) {
            playSoundSlot(11);
        }
        if (--frameTick == 0) {
            if (killCount == 0) {
                return;
            }
            frameTick = 1;
            killCount--;
        } else if (frameTick < 0) {
            frameTick = deathCount - 1;
            killCount = eventCount - deathCount;
        }
    }

    public static void moveNorth() {
        if (Config.cursorSoundMode == 1) {
            playSoundSlot(11);
        }
        if (frameTick >= 1 & frameTick <= 3) {
            return;
        }
        if (frameTick == 6) {
            frameTick = 2;
        } else if (frameTick == 7 | frameTick == 0) {
            ++frameTick;
            if (frameTick > deathCount - 1) {
                frameTick = 0;
            }
        } else {
            --frameTick;
        }
        GameScreen.reset();
        Config.showHelp(getCurrent() + 100);
    }

    public static void moveSouth() {
        if (Config.cursorSoundMode == 1) {
            playSoundSlot(11);
        }
        if (frameTick >= 5 & frameTick <= 7) {
            return;
        }
        if (frameTick == 2) {
            frameTick = 6;
        } else if (frameTick == 0 | frameTick == 1) {
            --frameTick;
            if (frameTick < 0) {
                frameTick = deathCount - 1;
            }
        } else {
            ++frameTick;
        }
        GameScreen.reset();
        Config.showHelp(getCurrent() + 100);
    }

    public static void moveWest() {
        if (Config.cursorSoundMode == 1) {
            playSoundSlot(11);
        }
        if (frameTick >= 0 & frameTick <= 1 | frameTick == 7) {
            return;
        }
        frameTick = frameTick == 4 ? 0 : (frameTick == 3 | frameTick == 2 ? frameTick - 1 : frameTick + 1);
        GameScreen.reset();
        Config.showHelp(getCurrent() + 100);
    }

    public static void moveEast() {
        if (Config.cursorSoundMode == 1) {
            playSoundSlot(11);
        }
        if (frameTick >= 3 & frameTick <= 5) {
            return;
        }
        frameTick = frameTick == 0 ? 4 : (frameTick == 1 | frameTick == 2 ? frameTick + 1 : frameTick - 1);
        GameScreen.reset();
        Config.showHelp(getCurrent() + 100);
    }

    public static int peekNext() {
        int _frameTick = frameTick + killCount >= eventCount ? frameTick + killCount - eventCount : frameTick + killCount;
        return expTable[_frameTick];
    }

    public static int getCurrent() {
        return expTable[frameTick + killCount];
    }

    public static int getSecondLast() {
        return expTable[expTable.length - 2];
    }

    public static int getLast() {
        return expTable[expTable.length - 1];
    }

    public static void setIndex(int index) {
        if (index >= 0 & index < eventCount) {
            frameTick = index;
        }
    }

    public static int getIndex() {
        return frameTick + killCount;
    }

    public static void setOffset(int offset) {
        if (offset >= 0 & offset < eventCount) {
            if (offset < deathCount) {
                killCount = 0;
                frameTick = offset;
            } else {
                killCount = offset - deathCount + 1;
                frameTick = deathCount - 1;
            }
        }
    }

}
