/*
 * Draws the heads-up display: the status bar, debug markers over units and a movement path with
 * its step cost. Each Node instance is also a composite font that holds up to three glyph sets and
 * hands every character to the first set that has a glyph for it. The static part keeps a 50 by 50
 * map loaded from a stream: tileCodes holds a dense base layer plus sparse per-row layers,
 * tileDefinitions holds five bytes per tile definition, and two bit grids mark blocked and reserved
 * cells. loadGrid must run before any map lookup or drawing, and releaseGrid drops those arrays
 * again. Typed, length-tagged little-endian packets are built here, and a stream can be read until
 * a buffer is full.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public final class Node {
    public static Random random;
    public static int counter;
    public static int frameCounter;
    public static int stage;
    public static Graphics[] buffers;
    public static byte fillValue;
    public static int[] rowOffsets;
    public static boolean isPaused;
    public static boolean isLoaded;
    public static int scrollX;
    public static int scrollY;
    public static int cursorX2;
    public static int cursorY2;
    public static byte[] dataBuffer;
    public static int[] pairSlots;
    public static int[] quadSlots;
    public static String mapName;
    public static int defaultSpeed;
    public static int baseHeight;
    public static Node current;
    public static OutputStream outStream;
    public int clipX;
    public int childCount;
    public int clipHeight;
    public int clipY;
    public int clipWidth;
    public static byte[] cellCodes;
    public static byte[] bodyBytes2;
    public static int[] cellHeights;
    public static int activeIndex;
    public static int[] pathX;
    public static boolean debugEnabled;
    /**
     * Two-int scratch pair handed to mapToScreen, which rewrites index 0 and 1 in place from map
     * to screen coordinates.
     */
    public static int[] pathScratch;
    /**
     * Shared scratch for numbers formatted by formatNumber before drawing, so each draw overwrites
     * the previous text.
     */
    public static StringBuffer numberBuffer;
    public static String leftLabel;
    public static String rightLabel;
    /**
     * Up to three glyph sets; index 0 is the fallback for measuring and for characters no set has.
     */
    public Node[] children;
    /**
     * Cached glyph set used by drawChar; it is replaced only when it lacks the character being
     * drawn.
     */
    public Node activeFont;
    /**
     * Fixed at 50 by loadGrid; every bounds check and bit index depends on it.
     */
    public static int gridCols;
    public static int gridRows;
    /**
     * First ten bytes are five little-endian layer offsets; layer 0 is dense and indexed by x plus
     * y times gridCols, while the other layers are sparse row tables.
     */
    public static byte[] tileCodes;
    public static byte[] tileDefinitions;
    /**
     * One bit per map cell, row-major; the same layout is used by reservedBits.
     */
    public static byte[] blockedBits;
    public static byte[] reservedBits;
    public static int[] layerOffsets;
    /**
     * loadGrid writes eight entries without allocating the array, so it must already exist with
     * length at least 8.
     */
    public static int[] bitMasks;
    /**
     * Sprite last looked up by drawCellTile; it is null when the sheet id has no sprite.
     */
    public static Node tileSprite;
    public static Vector levelList;
    /**
     * Passed to getUnit to pick the unit whose stats and position drive the status bar and the
     * path.
     */
    public static int selectedUnit;
    /**
     * A value of -1 means no unit stats are drawn in the status bar.
     */
    public int weaponId;
    public int ammo;

    /**
     * Draws the bar image, then the selected unit's icon and numbers unless an overlay is shown,
     * and finally two context labels chosen from Config.state, each centred on a fixed x.
     */
    public static void drawStatusBar(Graphics g) {
        g.drawImage(Assets.statusBar, 0, 284, 0);

        if (!isOverlayShown()) {
            int weapon = getUnit(selectedUnit).weaponId;
            int ammo = getUnit(selectedUnit).ammo;

            if (weapon != -1) {
                // Scales the base stat by a percentage with integer division; for example a base
                // of 80 at 50 percent gives 40, and 75 at 33 gives 24.
                int scaledStat = baseStat(weapon) * getUnit(selectedUnit).statPercent / 100;

                drawUnitIcon(g, weapon, 14, 288);
                formatNumber(scaledStat, numberBuffer);
                Assets.fonts[0].drawString(g, 95, 288, numberBuffer);
                formatNumber(ammo, numberBuffer);
                Assets.fonts[0].drawString(g, 142, 305, numberBuffer);

                // tier 30/50/100 selects frame 2/1/0
                int band = 0;
                // Any tier other than 30 or 50 keeps band 0, the same frame as 100.
                int tier = getUnit(selectedUnit).tier;
                if (tier == 30) {
                    band = 2;
                } else if (tier == 50) {
                    band = 1;
                } else if (tier == 100) {
                    band = 0;
                }

                Assets.sprites[8].drawFrame(g, band, 204, 288);
            }
        }

        // Labels reset to a single space each call, so a state without a case draws blank labels
        // rather than the previous frame's text.
        leftLabel = " ";
        rightLabel = " ";

        // The non-short-circuit & calls isOverlayShown and reads the state together; with an
        // overlay outside state 6 only the right label is set.
        if (isOverlayShown() & Config.state != 6) {
            rightLabel = getText("m1");
        } else {
            switch (Config.state) {
                case 0:
                case 7:
                    leftLabel = getText("m2");
                    rightLabel = getText("m1");
                    break;
                case 13:
                    leftLabel = getText("m32");
                    rightLabel = getText("m3");
                    break;
                case 1:
                case 8:
                    if (Config.actionReady) {
                        rightLabel = getText("m4");
                    }
                    break;
                case 4:
                    leftLabel = getText("m32");
                    rightLabel = getText("m31");
                    break;
            }
        }

        // Centring subtracts half the width; a 30-pixel label is drawn starting at x 34 around 49.
        Assets.fonts[1].drawString(g, 49 - Assets.fonts[1].stringWidth(leftLabel) / 2, 308, leftLabel);
        Assets.fonts[1].drawString(g, 207 - Assets.fonts[1].stringWidth(rightLabel) / 2, 308, rightLabel);
        g.setColor(0);
        g.drawLine(0, 283, 240, 283);
        g.drawLine(0, 282, 240, 282);
    }

    /**
     * Runs only when debugEnabled. It marks each levelList entry whose unit is alive, not in state
     * 4 and on screen, converting the entry position through pathScratch. It lifts the frame by
     * nine pixels per height step, so height 2 rises 18 pixels.
     */
    public static void drawMarkers(Graphics g) {
        if (debugEnabled) {
            for (int i = 0; i < levelList.size(); i++) {
                if (unitState(entryUnit(i)) != 4 && isUnitAlive(entryUnit(i)) && isOnScreen(entryX(i), entryY(i))) {
                    pathScratch[0] = entryX(i);
                    pathScratch[1] = entryY(i);
                    mapToScreen(pathScratch, 0);
                    Assets.sprites[0].drawFrame(g, unitFrame(entryUnit(i)) + 1, pathScratch[0] - 20 - 40, pathScratch[1] - entryHeight(i) * 9 - 10 - 36 - 20);
                }
            }
        }
    }

    /**
     * Walks the step codes from the selected unit's position, tracking map and screen coordinates
     * side by side. It draws one marker per step, then the total cost at the last point. An empty
     * path returns before anything is drawn, including the cost label.
     */
    public static void drawPath(Graphics g, byte[] steps, int length) {
        if (length == 0) {
            return;
        }

        // The cost limit compared against the running cost to choose the marker colour pair.
        int limit = getUnit(selectedUnit).movePoints;
        int cost = 0;
        pathScratch[0] = getUnit(selectedUnit).posX;
        pathScratch[1] = getUnit(selectedUnit).posY;

        int mapX = pathScratch[0];
        int mapY = pathScratch[1];

        mapToScreen(pathScratch, 0);

        int drawX = pathScratch[0];
        int drawY = pathScratch[1];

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
            cost += 2;

            if (drawX <= 0 || drawX >= 240 || drawY <= 0 || drawY >= 284) {
                continue;
            }

            // frame depends on free neighbourhood, last step and whether the cost is within the limit
            int frame;
            if (getCell(mapX, mapY + 1, 1) == -1 && getCell(mapX + 1, mapY, 2) == -1
                    && getCell(mapX + 1, mapY + 1, 1) == -1 && getCell(mapX + 1, mapY + 1, 2) == -1
                    && getCell(mapX + 1, mapY + 2, 1) == -1 && getCell(mapX + 2, mapY + 1, 2) == -1
                    && getCell(mapX + 2, mapY + 2, 1) == -1 && getCell(mapX + 2, mapY + 2, 2) == -1) {
                // Frames come in within/over pairs: 11/13 and 7/9 when all eight probes of layers
                // 1 and 2 are empty or off the grid, otherwise 12/14 and 8/10, with the 7 to 10
                // range kept for the final step.
                if (i < length - 1) {
                    frame = (cost <= limit) ? 11 : 13;
                } else {
                    frame = (cost <= limit) ? 7 : 9;
                }
            } else {
                if (i < length - 1) {
                    frame = (cost <= limit) ? 12 : 14;
                } else {
                    frame = (cost <= limit) ? 8 : 10;
                }
            }

            // Each marker is centred on the step point shifted 40 left and 20 up, the same offset
            // the cost label uses.
            Assets.sprites[8].drawFrame(g, frame, drawX - 40 - Assets.sprites[8].frameWidth(frame) / 2,
                    drawY - 20 - Assets.sprites[8].frameHeight(frame) / 2);
        }

        // The cost label is drawn at the final step's screen position, after the loop leaves drawX
        // and drawY there.
        formatNumber(cost, numberBuffer);

        Assets.fonts[0].drawString(g, drawX - 40 - Assets.fonts[0].stringWidth(numberBuffer) / 2,
                drawY - 20 - Assets.fonts[0].fontHeight() / 2, numberBuffer);
    }

    /**
     * Starts with three empty child slots and no active font; addChild must be called before any
     * measuring or drawing, since those dereference children[0] or activeFont.
     */
    public Node(int defId, int runtimeId, int xPos, int yPos, int group, int direction) {
        this.children = new Node[3];
        this.childCount = 0;
        this.activeFont = null;
    }

    /**
     * Additions past the third are dropped silently, and each accepted addition resets the active
     * font to the first child.
     */
    public void addChild(Node child) {
        if (this.childCount < 3) {
            this.children[this.childCount++] = child;
            this.activeFont = this.children[0];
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
    public int fontWidth() {
        return this.children[0].maxGlyphWidth();
    }

    public int fontHeight() {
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
     * Same search as childIndexFor, but it stores the match as activeFont instead of returning its
     * index.
     */
    public void selectChild(char ch) {
        for (int i = 0; i < this.childCount; i++) {
            if (this.children[i].hasGlyph(ch)) {
                this.activeFont = this.children[i];
                return;
            }
        }

        this.activeFont = this.children[0];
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
        if (!this.activeFont.hasGlyph(ch)) {
            selectChild(ch);
        }

        // skip glyphs entirely outside the clip
        if (x > this.clipX + this.clipWidth || y > this.clipY + this.clipHeight
                || x < this.clipX - this.activeFont.glyphWidth(ch) || y < this.clipY - this.activeFont.glyphHeight()) {
            // The early return skips the restore because nothing has touched the clip yet.
            return;
        }

        this.activeFont.drawGlyph(g, x, y, ch);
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
     * tileDefinitions from every listed tileset resource.
     */
    public static void loadGrid(DataInputStream in) throws IOException {
        for (int i = 0; i < 8; i++) {
            bitMasks[i] = 1 << i;
        }

        gridCols = 50;
        gridRows = 50;

        // The 2500 cells need 312.5 bytes; 2500/8+1 gives 313, so the last cell, 2499, lands in
        // byte 312.
        blockedBits = new byte[(gridCols * gridRows) / 8 + 1];
        reservedBits = new byte[(gridCols * gridRows) / 8 + 1];

        // Two length-prefixed blocks are read in order: the tileset ids first, then the map data.
        byte[] tilesetIds = Assets.readBytes(in, Assets.readLength(in));
        tileCodes = Assets.readBytes(in, Assets.readLength(in));

        // little-endian offsets of the five layers in the header
        layerOffsets = new int[] {
            joinBytes(tileCodes[1], tileCodes[0]),
            joinBytes(tileCodes[3], tileCodes[2]),
            joinBytes(tileCodes[5], tileCodes[4]),
            joinBytes(tileCodes[7], tileCodes[6]),
            joinBytes(tileCodes[9], tileCodes[8])
        };

        Config.setProgress(45);

        // Resource sizes are byte counts at three bytes per tile, so dividing the total by 3 gives
        // the tile count.
        int totalBytes = 0;
        for (int i = 0; i < tilesetIds.length; i++) {
            totalBytes += Assets.resourceSize("t" + tilesetIds[i]);
        }

        // five bytes per tile: code, flags, replacement, sheet, frame
        tileDefinitions = new byte[totalBytes / 3 * 5];
        // tileIndex counts the tiles of the tilesets already copied; adding it turns a set-local
        // replacement reference into a global index, so reference 3 in a set after a 10-tile set
        // becomes 13.
        int tileIndex = 0;
        int writeIndex = 0;

        for (int i = 0; i < tilesetIds.length; i++) {
            byte[] tilesetBytes = Assets.loadResource("t" + tilesetIds[i]);

            for (int j = 0; j < tilesetBytes.length / 3; j++) {
                tileDefinitions[writeIndex++] = tilesetBytes[j * 3];
                tileDefinitions[writeIndex++] = tilesetBytes[j * 3 + 1];

                // Zero means no replacement and is copied unchanged, so it is never offset.
                if (tilesetBytes[j * 3 + 2] != 0) {
                    tileDefinitions[writeIndex++] = (byte)(tilesetBytes[j * 3 + 2] + tileIndex);
                } else {
                    tileDefinitions[writeIndex++] = 0;
                }

                tileDefinitions[writeIndex++] = tilesetIds[i];
                // The frame index is stored as a byte, so it is the tile's position within its own
                // tileset.
                tileDefinitions[writeIndex++] = (byte) j;
            }

            tileIndex += tilesetBytes.length / 3;
        }

        // Asks for collection after the per-tileset resource arrays go out of use.
        System.gc();
    }

    /**
     * Afterwards any in-grid lookup or bit access throws NullPointerException until loadGrid runs
     * again; out-of-grid coordinates still return early.
     */
    public static void releaseGrid() {
        blockedBits = null;
        reservedBits = null;
        tileCodes = null;
        tileDefinitions = null;
        layerOffsets = null;
    }

    /**
     * Off-grid returns -1. Stored bytes are sign-extended, so codes above 127 read back negative
     * and are skipped by drawCellTile.
     */
    public static int getTile(int x, int y) {
        if (x < 0 || x >= gridCols || y < 0 || y >= gridRows) {
            return -1;
        }

        return tileCodes[x + y * gridCols + layerOffsets[0]];
    }

    /**
     * Layer 1 swaps the coordinates, so its row table is indexed by x and searched by y; the other
     * sparse layers use y rows. It returns -1 when the cell is off the grid or has no entry.
     */
    public static int getCell(int x, int y, int layer) {
        if (x < 0 || x >= gridCols || y < 0 || y >= gridRows) {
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
            return tileCodes[index];
        }

        return -1;
    }

    /**
     * Writes only where an entry already exists; off-grid cells and missing entries are ignored,
     * and the value is truncated to a byte.
     */
    public static void setCell(int x, int y, int layer, int value) {
        if (x < 0 || x >= gridCols || y < 0 || y >= gridRows) {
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
            tileCodes[index] = (byte) value;
        }
    }

    // binary search of a sparse row for the entry at column x
    public static int findCellEntry(int base, int x, int y) {
        if (x < 0 && x >= gridCols && y < 0 && y >= gridRows) {
            return -1;
        }

        int offset;
        // The layer begins with two little-endian bytes per row giving that row's data offset;
        // zero marks a row with no entries.
        if ((offset = joinBytes(tileCodes[base + 1 + y * 2], tileCodes[base + y * 2])) == 0) {
            return -1;
        }

        int low = 0;
        // The byte at the offset counts the bytes of the column/value pairs that follow, so a
        // count of 6 holds three pairs and high starts at 2.
        int high = tileCodes[offset] / 2 - 1;
        int mid = 0;

        do {
            mid = (low + high) / 2;

            // Columns must be stored in ascending order, and they are compared as signed bytes.
            if (x < tileCodes[offset + 1 + mid * 2]) {
                high = mid - 1;
            } else {
                if (x <= tileCodes[offset + 1 + mid * 2]) {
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
     * The tile id selects a five-byte row of tileDefinitions: code, flags, replacement, sheet, frame.
     */
    public static int getTileCode(int index) {
        return tileDefinitions[index * 5 + 0];
    }

    public static int getTileFlags(int index) {
        if (index < 0 || index >= tileDefinitions.length) {
            return 0;
        }

        return tileDefinitions[index * 5 + 1];
    }

    /**
     * An empty or off-grid layer-3 cell yields -1, which getTileFlags turns into 0.
     */
    public static int getFlagsAt(int x, int y) {
        return getTileFlags(getCell(x, y, 3));
    }

    /**
     * Returns the third byte of the row, which loadGrid fills with the global replacement index.
     */
    public static int getReplacementTile(int index) {
        if (index < 0 || index >= tileDefinitions.length) {
            return 0;
        }

        return tileDefinitions[index * 5 + 2];
    }

    public static int getSheetId(int index) {
        return tileDefinitions[index * 5 + 3];
    }

    public static int getFrameId(int index) {
        return tileDefinitions[index * 5 + 4];
    }

    /**
     * Only codes 5 and 6 are accepted, checked against layers 1 and 2. For example, with code 5, a
     * layer-1 cell holding tile 12 whose code is 5 and whose replacement is 20 is rewritten to 20
     * and true is returned.
     */
    public static boolean tryReplaceTile(int x, int y, int code) {
        if (x < 0 || x >= gridCols || y < 0 || y >= gridRows) {
            return false;
        }

        int source = code;
        int cellLayer = 0;

        switch (code) {
            case 5:
                cellLayer = 1;
                if ((source = getCell(x, y, cellLayer)) < 0 || getTileCode(source) != code) {
                    return false;
                }
                break;
            case 6:
                cellLayer = 2;
                if ((source = getCell(x, y, cellLayer)) < 0 || getTileCode(source) != code) {
                    return false;
                }
                break;
            default:
                return false;
        }

        setCell(x, y, cellLayer, getReplacementTile(source));
        return true;
    }

    public static void setBlocked(int x, int y, boolean blocked) {
        setBit(blockedBits, x, y, blocked);
    }

    public static boolean isBlocked(int x, int y) {
        return getBit(blockedBits, x, y);
    }

    public static void setReserved(int x, int y, boolean reserved) {
        setBit(reservedBits, x, y, reserved);
    }

    public static boolean isReserved(int x, int y) {
        return getBit(reservedBits, x, y);
    }

    /**
     * Has no bounds check, unlike getBit, so callers must pass in-grid coordinates; x 3 and y 1
     * give cell 53, byte 6, bit 5.
     */
    public static void setBit(byte[] grid, int x, int y, boolean value) {
        int cell = y * gridCols + x;
        int byteIndex = cell / 8;
        int bitIndex = cell - byteIndex * 8;

        if (value) {
            grid[byteIndex] = (byte)(grid[byteIndex] | bitMasks[bitIndex]);
        } else {
            grid[byteIndex] = (byte)(grid[byteIndex] & ~bitMasks[bitIndex]);
        }
    }

    /**
     * Off-grid cells read as false, so callers can probe around edges freely.
     */
    public static boolean getBit(byte[] grid, int x, int y) {
        if (x < 0 || x >= gridCols || y < 0 || y >= gridRows) {
            return false;
        }

        int cell;
        int byteIndex = (cell = y * gridCols + x) / 8;
        int bitIndex = cell - byteIndex * 8;

        return (grid[byteIndex] & bitMasks[bitIndex]) != 0;
    }

    /**
     * Layer 0 reads the dense grid and other layers the sparse tables. A negative cell or a sheet
     * id without a sprite draws nothing.
     */
    public static void drawCellTile(Graphics g, int mapX, int mapY, int x, int y, int layer) {
        int cell = 0;

        if ((cell = (layer == 0) ? getTile(mapX, mapY) : getCell(mapX, mapY, layer)) < 0) {
            return;
        }

        int sheetId = getSheetId(cell);
        tileSprite = Assets.getSprite(sheetId);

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
     * Returns null when encodeString fails; otherwise the encoded length fills bytes 3 to 6 as a
     * 32-bit little-endian value.
     */
    public static byte[] makeStringPacket(int id, String text) {
        byte[] encoded = null;

        try {
            encoded = encodeString(text);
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
}
