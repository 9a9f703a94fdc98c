/*
 * Keeps a list of game units in the static Vector items. Each unit is a Widget whose instance
 * fields hold its stats, tile position, equipped weapon and armor, and an inventory of item
 * Widgets in children2. Base stats come from unitTable, a flat byte table of recordSize-byte
 * records indexed by type. loadUnits builds units from 10-byte records, while activateSlots and
 * placeUnit put the three persistent slot units at the front of items. Inventory methods find a
 * unit by its index in items through getUnit, and pruneInventory removes stacks whose count has
 * fallen to zero or below. Widgets also act as sprite sheets, where frameData holds capacity
 * shorts per frame for add to draw.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Widget
{
    public static Random random;
    public static int maxX;
    public static int maxY;
    public static Graphics[] graphicsBuffers;
    public static int[] levelUpStats;
    public static int fontHeight;
    public static int margin;
    public static int animPos;
    public static byte[] moveTable;
    public static byte[] coordTable;
    public static byte[] moveChoices;
    public static byte[] offsetTable;
    public static boolean dirty;
    public static int[] heights;
    public static int[] widths;
    public static int[] coords;
    public static String name;
    public static int gold;
    public static int kills;
    public static OutputStream outputStream;
    public static byte[] buffer;
    public static Object lock;
    public int speed;
    public int attack;
    /**
     * For a unit this is column 6 of its type record and is passed to Assets.preload and
     * getLootObject; for an inventory entry it is the stack quantity, and entries at 0 or below
     * are removed by pruneInventory.
     */
    public int count;
    /**
     * Has several roles: the frame stride of frameData on a sprite, the type id (unitTable column
     * 0) on a unit, and the item id on an inventory entry.
     */
    public int capacity;
    public int magic;
    public int defense;
    public int[] path;
    public String label;
    public int columnIndex;
    public Widget previous;
    public Widget next;
    public int maxHealth;
    public int health;
    public static int deaths;
    public static int events;
    public static byte[] unitData;
    public static byte[] imageData;
    public static int[] positions;
    public static int anim;
    public static int text1Y;
    public static int text2Y;
    public static int column;
    public static int columnCount;
    public static String[] labels;
    public static int aiState;
    public static int aiMode;
    public static int cursor;
    public static int counter;
    public static boolean paused;
    public static int[] stats;
    public static StringBuffer textBuffer;
    public static String text1;
    public static String text2;
    public static int difficulty;
    public Image image;
    public short[] frameData;
    public boolean compressed;
    /**
     * Index into items of the selected unit, or -1 after selectUnit rejects an index.
     */
    public static int selectedUnit;
    /**
     * The unit list that every index-based method reads; it is null after releaseUnits until
     * initUnitList runs again.
     */
    public static Vector items;
    /**
     * Bytes per unitTable record; column k of type t is at t * recordSize + k.
     */
    public static int recordSize;
    public static byte[] unitTable;
    /**
     * Must have room for three units before initSlots runs; releaseUnits writes units back here by
     * their type id.
     */
    public static Widget[] slots;
    public int posX;
    public int animFrame;
    public int facing;
    public int targetX;
    public int targetY;
    /**
     * 0 for an active unit, 1 once killUnit runs, 2 once takeDamage drops health to 0 or below;
     * selection only accepts 0.
     */
    public int kind;
    /**
     * Checked by initUnit, so it must be set before that call: enabled units keep raw table stats,
     * others are scaled by Config.
     */
    public boolean enabled;
    public boolean bDirty;
    public boolean hasActed;
    public boolean active2;
    public int atkBonus;
    public int defBonus;
    public int xpValue;
    /**
     * Equipped weapon item id, or -1 when there is none; skillB holds the quantity loaded into it.
     */
    public int colour;
    public int skillB;
    /**
     * Equipped armor item id, or -1 when there is none; capacity2 holds its remaining value,
     * capped at getRowCount(armor).
     */
    public int armor;
    public int capacity2;
    public int timer;
    public int action;
    /**
     * Inventory of item Widgets (capacity = item id, count = quantity); null for units built by
     * loadUnits.
     */
    public Vector children2;

    /**
     * The insert index is the count of leading units for which isEnabled holds among the first
     * two: true then false gives 1, and true then true gives 2. getUnit(index) is therefore the
     * slot just inserted, and that unit is the one positioned.
     */
    public static void placeUnit(int slot, int tileX, int tileY, int facing)
    {
        int index = isEnabled(0) ? isEnabled(1) ? 2 : 1 : 0;
        slots[slot].bDirty = true;
        items.insertElementAt(slots[slot], index);
        setUnitPosition(getUnit(index), tileX, tileY, facing);
    }

    public static void updateAll()
    {
        for (int index = 0; index < items.size(); index++)
            finishMove(index);
    }
}
