/*
 * Widget bundles three jobs that share static state: a blocking HTTP exchange, drawing of framed
 * panels, and a map cursor with a scrolling menu. sendRequest starts a connection thread and waits
 * on lock until connection and outputStream are set, then writes request and stores the decoded
 * reply bytes in receivedData or receivedExtra. The cursor path runs from handleKey through
 * updateCursorState, which sets cursorMode from the tile and unit under the pixel cursor. setMode
 * loads menuItems, sizes the visible window and can start the slide-in that setPageState prepares.
 * The stepping and move methods then change menuRow and menuScroll, which the getters read.
 * initMenu must run before setMode for modes 1 to 16, because setMode divides by rowHeight.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;

public final class Widget {

    public static Random sharedRandom;
    public static int targetTileX;
    public static int targetTileY;
    public static int phase;
    public static int[] values;
    public static boolean enabled;
    public static boolean visible;
    public static boolean ready;
    public static int primaryIndex;
    public static int secondaryIndex;
    /**
     * Serialized by sendRequest while holding its monitor, so other code that locks the same
     * object cannot change it mid-write.
     */
    public static Widget request;
    /**
     * Set through setConnection and cleared in the finally block of sendRequest; sendRequest polls
     * it to learn when the connection thread is ready.
     */
    public static HttpConnection connection;
    public static OutputStream outputStream;
    /**
     * Byte payload of a type-27 reply that sendRequest accepted; receivedExtra takes the type-32
     * reply in the same way.
     */
    public static byte[] receivedData;
    public static byte[] receivedExtra;

    /**
     * Menu item height base.
     */
    public static int rowHeight;

    /**
     * The constructor stores width here, height in charHeight, x in count and y in capacity, and
     * drawBorder reads them as the panel box; sendRequest also reads capacity and level on decoded
     * messages.
     */
    public int charIndex;
    public int charHeight;
    public int count;
    public int capacity;

    /**
     * Height of the visible menu area.
     */
    public static int menuAreaHeight;
    /**
     * Menu table: per-mode offsets followed by the entries.
     */
    public static byte[] menuTable;
    /**
     * Entries of the current menu.
     */
    public static int[] menuItems;
    /**
     * Current menu mode.
     */
    public static int menuPage;
    /**
     * Selected row among the visible entries.
     */
    public static int menuRow;
    /**
     * Scroll offset of the first visible entry.
     */
    public static int menuScroll;
    /**
     * Number of visible entries.
     */
    public static int visibleRows;
    /**
     * Number of entries in the current menu.
     */
    public static int menuSize;

    public static int slidePhase;
    public static int slideAction;
    public static int[] rowSteps;
    public static int[] rowDelays;
    public static int[] rowPositions;
    public static int slideOffset;

    public static int menuTop;
    public static int cursorX;
    public static int cursorY;
    /** Cursor state. */
    public static int cursorMode;

    /**
     * Cursor blink state.
     */
    public static int cursorFrame;
    public static int blinkTicks;
    public static int cursorStep;

    /** Move pacing. */
    public static int accelTicks;
    /** Damage preview. */
    public static int hitPreview;
    public static Vector menuIcons;

    public static int menuIconCount;

    /**
     * Two-slot buffer that updateCursorState fills with cursorX and cursorY and then passes to
     * clampToGrid before testing it against the map bounds.
     */
    public static int[] cursorTile;
    public static boolean blinkOn;
    public int cornerHeight;
    public int cornerWidth;
    public int labelWidth;
    public Widget frameSprite;
    /**
     * Monitor that sendRequest waits on between its polls of connection and outputStream.
     */
    public static Object lock;
    public static Graphics[] graphicsBuffers;
    public int[] highlightColors;
    public int[] shadowColors;
    public static byte fillValue;
    public Widget labelFont;
    public String label;
    public Widget titleFont;
    public int[] boxShadowColors;
    public int[] boxHighlightColors;
    public int[] titleTopColors;
    public int[] titleBottomColors;

    public int level;
    public int portrait;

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
            // The thread is started before the canvas refresh, and the wait below is what
            // synchronizes with it.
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
            // Only connection is tested here; if outputStream were still null, the write below
            // would throw, and the outer catch would return 15.
            if (connection == null) {
                return 15;
            }
            // Content-Length is taken from getEncodedLength and set before writeTo, because
            // request headers must be in place before the body is sent.
            synchronized (request) {
                connection.setRequestProperty("Content-Length",
                        new StringBuffer().append("").append(request.getEncodedLength()).toString());
                request.writeTo(outputStream);
            }
            // Closing the output ends the request body, and the response code is read after that;
            // nulling the field stops the finally block from closing it a second time.
            outputStream.close();
            outputStream = null;
            if (connection.getResponseCode() != 200) {
                connection.close();
                return 15;
            }
            stream = connection.openInputStream();
            try {
                // Messages are read until readMessage returns null, and only messages of type 4
                // are used; their Integer payload picks the case.
                for (Widget message = readMessage(stream); message != null; message = readMessage(stream)) {
                    if (message.capacity != 4) {
                        continue;
                    }
                    Widget reply;
                    switch (((Integer) message.payload).intValue()) {
                        // A 26 marker is accepted only when the next message has type 27 and level
                        // below 1000; any other follow-up is dropped and the loop keeps reading.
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
                        // A 401 marker is followed by an Integer status message and one more
                        // message that is read and discarded. The status is kept and returned if
                        // no data message follows.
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
            // Runs on every return path, including the early returns with data, so the streams and
            // connection get closed and both statics are reset for the next call.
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

    /**
     * Only starts the thread; callers must wait for it as sendRequest does.
     */
    public static void startConnection() {
        new ConnectionThread().start();
    }

    /**
     * XORs the data with a random stream seeded from the first six key bytes.
     */
    public static byte[] xorWithKey(byte[] key, byte[] data) {
        // Bytes key[5] down to key[0] are folded into an int with key[0] lowest. Signed bytes
        // count as negative, and the int wraps, so the bytes added first are shifted out of the 32
        // bits. For example, key {1,0,0,0,0,0} gives seed 1.
        int seed = 0;
        for (int n = 5; n >= 0; n--) {
            seed = seed * 256 + key[n];
        }
        // The int seed is widened to long. With the same seed the stream repeats, so calling this
        // again with the same key on the output gives back the input.
        Random random = new Random(seed);
        byte[] result = new byte[data.length];
        for (int n = 0; n < data.length; n++) {
            // One nextInt is drawn per data byte, and its low eight bits form the mask; data of
            // length zero returns an empty array.
            result[n] = (byte) (data[n] ^ (byte) (random.nextInt() & 0xff));
        }
        return result;
    }

    /**
     * Returns its argument so that the caller can assign and use it in one expression.
     */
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

    /**
     * The corner size comes from frame 0 of frame sprite 11. labelWidth is the title-font width of
     * label plus 20, so a 40-pixel title gives a tab 60 wide.
     */
    public Widget(int x, int y, int width, int height, String label, int level, int portrait) {
        this.highlightColors = new int[]{12756611, 14667965, 4536360, 8349770};
        this.shadowColors = new int[]{4536360, 14667965, 8349770, 12756611};
        this.boxShadowColors = new int[]{4536360, 14667965, 6837565};
        this.boxHighlightColors = new int[]{10650719, 14667965, 4536360};
        this.titleTopColors = new int[]{10650719, 14667965, 4536360};
        this.titleBottomColors = new int[]{0, 14667965, 10650719};
        this.charIndex = width;
        this.charHeight = height;
        this.count = x;
        this.capacity = y;
        this.frameSprite = Assets.sprites[11];
        this.cornerWidth = this.frameSprite.getFrameWidth(0);
        this.cornerHeight = this.frameSprite.getFrameHeight(0);
        this.labelFont = Assets.fonts[1];
        this.label = label;
        this.titleFont = Assets.fonts[0];
        this.labelWidth = this.titleFont.measureText(this.label) + 20;
        this.level = level;
        this.portrait = portrait;
    }

    public void drawBorder(Graphics graphics) {
        int bodyY = this.capacity;
        int bodyHeight = this.charHeight;
        // A null or empty label skips the title tab; the non-short-circuit & still works, because
        // "".equals(null) is false.
        if (this.label != null & !"".equals(this.label)) {
            int titleX = this.count + 5 + 23;
            graphics.setColor(9479867);
            graphics.fillRect(titleX, this.capacity, this.labelWidth + 1, 15);
            for (int n = 0; n < 3; ++n) {
                graphics.setColor(this.titleTopColors[n]);
                graphics.drawLine(titleX, this.capacity + n - 1, titleX + this.labelWidth, this.capacity + n - 1);
                graphics.setColor(this.titleBottomColors[n]);
                graphics.drawLine(titleX, this.capacity + 15 - n - 1, titleX + this.labelWidth, this.capacity + 15 - n - 1);
            }
            this.frameSprite.drawFrame(graphics, 11, this.count + 5, this.capacity);
            this.frameSprite.drawFrame(graphics, 12, this.count + 5 + this.labelWidth + 23 + 1, this.capacity);
            this.titleFont.drawText(graphics, this.count + 5 + 23 + 10, this.capacity + 2, this.label);
            // With a title, the body starts 15 pixels lower and loses 15 pixels of height. The tab
            // begins 28 pixels right of the left edge, and its right cap sits at
            // x+5+labelWidth+24.
            bodyY = this.capacity + 15;
            bodyHeight = this.charHeight - 15;
        }
        // A negative portrait draws no portrait. Otherwise the portrait from sprite 12 is aligned
        // 5 pixels inside the right edge and drawn above the body top, with frame 14 to its left.
        if (this.portrait >= 0) {
            int portraitX = this.count + this.charIndex - Assets.sprites[12].getFrameWidth(this.portrait) - 5;
            this.frameSprite.drawFrame(graphics, 14, portraitX - Assets.sprites[11].getFrameWidth(14), bodyY - Assets.sprites[11].getFrameHeight(14));
            Assets.sprites[12].drawFrame(graphics, this.portrait, portraitX, bodyY - Assets.sprites[12].getFrameHeight(this.portrait) - 4);
        }
        graphics.setColor(15719850);
        // The bottom 13 pixels of bodyHeight are kept outside the frame in every step below; the
        // fill is inset 4 pixels on each side.
        graphics.fillRect(this.count + 4, bodyY + 4, this.charIndex - 8, bodyHeight - 13 - 8);
        this.frameSprite.drawFrame(graphics, 0, this.count, bodyY);
        this.frameSprite.drawFrame(graphics, 1, this.count + this.charIndex - this.cornerWidth, bodyY);
        this.frameSprite.drawFrame(graphics, 2, this.count, bodyY + bodyHeight - 13 - this.cornerHeight);
        this.frameSprite.drawFrame(graphics, 3, this.count + this.charIndex - this.cornerWidth, bodyY + bodyHeight - 13 - this.cornerHeight);
        // Four one-pixel lines per edge: highlightColors on the top and left edges, shadowColors
        // on the bottom and right, drawn between the corner frames.
        for (int i = 0; i < 4; ++i) {
            graphics.setColor(this.highlightColors[i]);
            graphics.drawLine(this.count + this.cornerWidth, bodyY + i, this.count + this.charIndex - this.cornerWidth, bodyY + i);
            graphics.drawLine(this.count + i, bodyY + this.cornerHeight, this.count + i, bodyY - this.cornerHeight + bodyHeight - 13);
            graphics.setColor(this.shadowColors[i]);
            graphics.drawLine(this.count + this.cornerWidth, bodyY + bodyHeight - 13 - i - 1, this.count + this.charIndex - this.cornerWidth, bodyY + bodyHeight - 13 - i - 1);
            graphics.drawLine(this.count + this.charIndex - i - 1, bodyY + this.cornerHeight, this.count + this.charIndex - i - 1, bodyY - this.cornerHeight + bodyHeight - 13);
        }
        // Levels 0 and 1 add frame 4 or frame 13 at fixed x 99 across the bottom edge; any other
        // level adds nothing.
        if (this.level == 0) {
            this.frameSprite.drawFrame(graphics, 4, 99, bodyY + bodyHeight - 13 - 4);
        }
        if (this.level == 1) {
            this.frameSprite.drawFrame(graphics, 13, 99, bodyY + bodyHeight - 13 - 4);
        }
    }

    public void drawLabeledBox(Graphics graphics, int borderColor, int x, int y, int width, int height, String label) {
        graphics.setColor(borderColor);
        if (label != null) {
            this.labelFont.drawText(graphics, x, y, translate(label));
        }
        // The box starts 3 pixels below the label line, whether or not a label was drawn, so the
        // layout does not change for a null label.
        int boxY = y + this.labelFont.getTextHeight() + 3;
        graphics.fillRect(x, boxY, width, height);
        // A three-pixel bevel is drawn: boxHighlightColors on the top and left, boxShadowColors on
        // the bottom and right. The top lines start further right (i = 2 - n) so they meet the
        // corner frames.
        for (int n = 0; n < 3; ++n) {
            int i = 2 - n;
            graphics.setColor(this.boxHighlightColors[n]);
            graphics.drawLine(x + i, boxY + n, x + width - 3, boxY + n);
            graphics.drawLine(x + n, boxY, x + n, boxY + height - 3);
            graphics.setColor(this.boxShadowColors[n]);
            graphics.drawLine(x, boxY + height - n - 1, x + width - 3, boxY + height - n - 1);
            graphics.drawLine(x + width - n - 1, boxY, x + width - n - 1, boxY + height - 3);
        }
        // Frames 7 to 10 cover the four 3-pixel corners of the bevel.
        this.frameSprite.drawFrame(graphics, 7, x, boxY);
        this.frameSprite.drawFrame(graphics, 8, x + width - 3, boxY);
        this.frameSprite.drawFrame(graphics, 9, x, boxY + height - 3);
        this.frameSprite.drawFrame(graphics, 10, x + width - 3, boxY + height - 3);
    }

    public static void initMenu() {
        // Each menu row is two pixels taller than frame 0 of sprite 9; setMode and setPageState
        // divide by this value.
        rowHeight = Assets.sprites[9].getFrameHeight(0) + 2;
        menuIconCount = 28;
        menuIcons = new Vector();
        for (int i = 0; i < menuIconCount; ++i) {
            menuIcons.addElement(new Widget(Assets.sprites[9].getFrameWidth(5) * 2,Assets.sprites[9].getFrameHeight(5),0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0));
        }
        cursorFrame = 0;
        cursorStep = 2;
    }

    /**
     * Sets the pixel cursor only; the tile-based cursorMode changes when updateCursorState runs.
     */
    public static void setCursor(int x, int y) {
        cursorX = x;
        cursorY = y;
    }

    public static int[] getCursor(int[] cursor) {
        cursor[0] = cursorX;
        cursor[1] = cursorY;
        return cursor;
    }

    /**
     * Keys 5 and 7 move x down and up, and keys 6 and 4 move y down and up, inside the pixel
     * window x 60 to 260 and y 30 to 294.
     */
    public static void handleKey(int key) {
        if (key == -1) {
            return;
        }
        GameCanvas.needsRepaint = true;
        switch (key) {
            case 5: {
                // The bound is checked before the step, so a large step can pass it: 61 is above
                // 60, and 61 - 12 gives 49.
                if (cursorX > 60) {
                    cursorX -= cursorStep;
                    break;
                }
                // At the window edge the map scrolls instead, only if targetTileX and targetTileY
                // meet the conditions tested for that direction.
                if (targetTileX > 0 & targetTileY < mapHeight) {
                    scrollMap(key);
                }
                break;
            }
            case 7: {
                if (cursorX < 260) {
                    cursorX += cursorStep;
                    break;
                }
                if (targetTileX < mapWidth & targetTileY > 0) {
                    scrollMap(key);
                }
                break;
            }
            case 6: {
                if (cursorY > 30) {
                    cursorY -= cursorStep;
                    break;
                }
                if (targetTileX > 0 & targetTileY > 0) {
                    scrollMap(key);
                }
                break;
            }
            case 4: {
                if (cursorY < 294) {
                    cursorY += cursorStep;
                    break;
                }
                if (targetTileX < mapWidth & targetTileY < mapHeight) {
                    scrollMap(key);
                }
                break;
            }

        }
        // Every key other than -1, including ones that match no case, recomputes cursorMode and
        // speeds up the step.
        updateCursorState();
        advanceStep();
    }

    public static int getCursorMode() {
        return cursorMode;
    }

    public static void setCursorMode(int mode) { cursorMode = mode; }

    /**
     * cursorMode gets 0 off the map, 1 on selectedUnit, 2 on another enabled unit, and 3 on a
     * hidden unit. On an empty tile it gets 1 or 0. A unit that is neither enabled nor hidden
     * leaves the previous mode in place.
     */
    public static void updateCursorState() {
        cursorTile[0] = cursorX;
        cursorTile[1] = cursorY;
        clampToGrid(cursorTile, 0);
        if (cursorTile[0] < 0 | cursorTile[0] >= mapWidth | cursorTile[1] < 0 | cursorTile[1] >= mapHeight) {
            cursorMode = 0;
            return;
        }
        int cursorUnit;
        // The unit is found from the raw pixel cursor, not from cursorTile.
        if ((cursorUnit = findNearestIndex(cursorX,cursorY)) != -1) {
            if (isEnabled(cursorUnit)) {
                cursorMode = cursorUnit == selectedUnit ? 1 : 2;
                return;
            }
            if (isHidden(cursorUnit)) {
                cursorMode = 3;
                hitPreview = 0;
                if (getUnit(selectedUnit).weaponId != -1) {
                    // Crouching adds 15 to fireMode. With fireMode 40 while crouched and a weapon
                    // height of 20, aim is 55*20/100 = 11 by integer division, and it is passed to
                    // calcDamage with distance and accuracy.
                    int fireModePercent = getUnit(selectedUnit).crouched ? getUnit(selectedUnit).fireMode + 15 : getUnit(selectedUnit).fireMode;
                    int aim = (fireModePercent * getHeight(getUnit(selectedUnit).weaponId)) / 100;
                    hitPreview = calcDamage(distanceBetween(selectedUnit, cursorUnit), getUnit(selectedUnit).accuracy, aim);
                    return;
                }
                return;
            }
        } else {
            // cursorUnit is reused as the mode value: 1 only when the tile is within distance 1
            // and getTileIndex finds it.
            cursorUnit = 0;
            if (getDistance(cursorTile[0], cursorTile[1]) <= 1 & getTileIndex(cursorTile[0], cursorTile[1]) != -1) {
                cursorUnit = 1;
            }
            cursorMode = cursorUnit;
        }
    }

    /**
     * The counter passes 10 on every eleventh call, and each time both cursorFrame (0 or 1) and
     * blinkOn flip and a repaint is requested.
     */
    public static void advanceBlink() {
        blinkTicks++;
        if (blinkTicks > 10) {
            GameCanvas.needsRepaint = true;
            blinkTicks = 0;
            cursorFrame++;
            if (cursorFrame > 1) {
                cursorFrame = 0;
            }
            blinkOn = !blinkOn;
        }
    }

    /**
     * Puts the cursor back to its slow starting speed, for example when the key is released.
     */
    public static void resetStep() {
        accelTicks = 0;
        cursorStep = 2;
    }

    /**
     * The step grows by 1 every fourth call and stops at 12, so going from 2 to 12 takes 40 calls.
     */
    public static void advanceStep() {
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
    public static void setMode(int mode, boolean open) {

        menuPage = mode;
        menuRow = menuScroll = 0;
        // For modes other than 16, entries lie between menuTable[mode] and menuTable[mode+1];
        // offsets 20 and 25 give five items taken from menuTable[20..24].
        if (mode != 16) {
            menuSize = menuTable[menuPage + 1] - menuTable[menuPage];
            menuItems = new int[menuSize];
            for (int i = 0; i < menuSize; ++i) {
                menuItems[i] = menuTable[menuTable[menuPage] + i];
            }
        } else {
            // Mode 16 builds a fixed list: 69, then 100 to 108, then 31 and 32 in the last two
            // slots.
            menuSize = 12;
            menuItems = new int[menuSize];
            menuItems[0] = 69;
            for (int j = 1; j < 10; ++j) {
                menuItems[j] = j + 99;
            }
            menuItems[menuSize - 2] = 31;
            menuItems[menuSize - 1] = 32;
        }
        // Modes outside 0 to 16 only load items, with no layout or help.
        switch (menuPage) {
            case 0: {
                visibleRows = menuSize;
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
                // The last two items are left out of menuSize, so stepping never reaches them;
                // getSecondLast and getLast read them.
                menuSize -= 2;
                // The full layout uses the screen below y 172 minus the footer frame 12 of sprite
                // 9; the compact layout starts at 152 and holds at most six rows.
                if (!Config.isCompactMenu()) {
                    menuTop = 172;
                    menuAreaHeight = 320 - menuTop - Assets.sprites[9].getFrameHeight(12);
                } else {
                    menuTop = 152;
                    menuAreaHeight = menuSize > 6 ? rowHeight * 6 : rowHeight * menuSize;
                }
                // visibleRows is the smaller of the rows that fit and menuSize. A compact menu
                // with rowHeight 20 and 8 items gets an area of 120 and shows 6 rows.
                visibleRows = menuAreaHeight / rowHeight > menuSize ? menuSize : menuAreaHeight / rowHeight;
                if (open) {
                    setPageState(1, 0);
                }
            }
        }
    }

    /**
     * Any phase resets slideOffset; only phase 1 builds new per-row arrays sized to visibleRows,
     * so setMode must set visibleRows first.
     */
    public static void setPageState(int phase, int action) {
        Widget.slidePhase = phase;
        slideAction = action;
        slideOffset = 0;
        if (Widget.slidePhase == 1) {
            rowSteps = new int[visibleRows];
            rowDelays = new int[visibleRows];
            rowPositions = new int[visibleRows];
            int delay = 0;
            // Each row starts at y 320 and waits longer than the row above. With menuTop 172 and
            // rowHeight 20, the delays are 0, 4, 8 and the step counts are 17, 15, 13.
            int delayStep = rowHeight / 9 + 2;
            int firstRowSteps = (320 - menuTop) / 9 + 1;
            int stepsLessPerRow = rowHeight / 9;
            for (int i = 0; i < visibleRows; ++i) {
                rowPositions[i] = 320;
                rowDelays[i] = delay;
                delay += delayStep;
                rowSteps[i] = firstRowSteps - stepsLessPerRow * i;
            }
        }

    }

    public static boolean hasActivePage() {
        if (slidePhase > 0) {
            return true;
        }
        return false;
    }

    public static int getMode() {
        return menuPage;
    }

    /**
     * menuRow counts from menuScroll, and one row of margin is kept below the selection while more
     * items remain.
     */
    public static void stepForward() {
        if (Config.menuSoundMode == 1) {
            playSoundSlot(11);
        }
        menuRow++;
        // With 5 visible rows and 8 items, reaching row 4 at scroll 0 gives row 3 and scroll 1.
        // Only at scroll 3 may the selection sit on row 4.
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
        if (Config.menuSoundMode == 1) {
            playSoundSlot(11);
        }
        // Mirror of stepForward: row 0 is allowed only at scroll 0, and stepping below it wraps to
        // the final page.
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

    /**
     * Here menuRow is used as one of eight fixed slots, not as a list position. North blocks rows
     * 1 to 3 and maps 6 to 2. It moves 0 and 7 up by one, wrapping past visibleRows-1 to 0, and
     * moves other rows down by one.
     */
    public static void moveNorth() {
        if (Config.cursorSoundMode == 1) {
            playSoundSlot(11);
        }
        // The sound plays even when the move is blocked, but the reset and the help text happen
        // only after a move.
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
        GameScreen.reset();
        Config.showHelp(getCurrent() + 100);
    }

    /**
     * South blocks rows 5 to 7 and maps 2 to 6. It moves 0 and 1 down by one, with 0 wrapping to
     * visibleRows-1, and moves other rows up by one.
     */
    public static void moveSouth() {
        if (Config.cursorSoundMode == 1) {
            playSoundSlot(11);
        }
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
        GameScreen.reset();
        Config.showHelp(getCurrent() + 100);
    }

    /**
     * West blocks rows 0, 1 and 7. It maps 4 to 0, moves 2 and 3 down by one, and moves 5 and 6 up
     * by one.
     */
    public static void moveWest() {
        if (Config.cursorSoundMode == 1) {
            playSoundSlot(11);
        }
        if (menuRow >= 0 & menuRow <= 1 | menuRow == 7) {
            return;
        }
        menuRow = menuRow == 4 ? 0 : (menuRow == 3 | menuRow == 2 ? menuRow - 1 : menuRow + 1);
        GameScreen.reset();
        Config.showHelp(getCurrent() + 100);
    }

    /**
     * East blocks rows 3 to 5. It maps 0 to 4, moves 1 and 2 up by one, and moves 6 and 7 down by
     * one.
     */
    public static void moveEast() {
        if (Config.cursorSoundMode == 1) {
            playSoundSlot(11);
        }
        if (menuRow >= 3 & menuRow <= 5) {
            return;
        }
        menuRow = menuRow == 0 ? 4 : (menuRow == 1 | menuRow == 2 ? menuRow + 1 : menuRow - 1);
        GameScreen.reset();
        Config.showHelp(getCurrent() + 100);
    }

    /**
     * Wraps once past menuSize, so with 8 items an absolute position of 9 reads item 1.
     */
    public static int peekNext() {
        int index = menuRow + menuScroll >= menuSize ? menuRow + menuScroll - menuSize : menuRow + menuScroll;
        return menuItems[index];
    }

    /**
     * Reads the selected item at its absolute position, with no wrap.
     */
    public static int getCurrent() {
        return menuItems[menuRow + menuScroll];
    }

    /**
     * Returns the next-to-last slot of menuItems, one of the two that setMode leaves out of
     * menuSize for modes 1 to 16.
     */
    public static int getSecondLast() {
        return menuItems[menuItems.length - 2];
    }

    public static int getLast() {
        return menuItems[menuItems.length - 1];
    }

    /**
     * Changes the row without touching menuScroll; the check is against menuSize, not visibleRows.
     */
    public static void setIndex(int index) {
        if (index >= 0 & index < menuSize) {
            menuRow = index;
        }
    }

    /**
     * Absolute position of the selection within menuItems.
     */
    public static int getIndex() {
        return menuRow + menuScroll;
    }

    /**
     * Selects an absolute item, scrolling only when it lies beyond the first page.
     */
    public static void setOffset(int offset) {
        if (offset >= 0 & offset < menuSize) {
            if (offset < visibleRows) {
                menuScroll = 0;
                menuRow = offset;
            } else {
                // The target goes on the last visible row. With 5 visible rows, offset 7 gives
                // scroll 3 and row 4.
                menuScroll = offset - visibleRows + 1;
                menuRow = visibleRows - 1;
            }
        }
    }

}
