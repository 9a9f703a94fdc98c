import java.io.OutputStream;
import java.util.Random;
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
    public static byte[] cellCodes;
    public static byte[] bodyBytes2;
    public static int[] cellHeights;
    public static int activeIndex;
    public static int[] pathX;

    /**
     * Font width and height come from child 0 only, even when other sets have larger glyphs.
     */
    public int fontWidth() {
        return this.children[0].maxGlyphWidth();
    }

    /**
     * An empty or off-grid layer-3 cell yields -1, which getTileFlags turns into 0.
     */
    public static int getFlagsAt(int x, int y) {
        return getTileFlags(getCell(x, y, 3));
    }

    public static boolean isBlocked(int x, int y) {
        return getBit(blockedBits, x, y);
    }

    public static boolean isReserved(int x, int y) {
        return getBit(tileNames, x, y);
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
}
