/*
 * Saves game state to MIDP record stores and reads it back. There are three kinds of store: a
 * "setting" store of option bytes, a "records" store holding 36 ints, two strings and a checksum,
 * and per-slot stores named "slot" plus a number. Each save method has a load counterpart that
 * uses the same record ids and byte offsets, so a layout change must be made in both. Values move
 * between static fields of Config and Widget, mostly as single bytes or as big-endian ints written
 * by DataOutputStream. Widget instances also serve as the slot units, children and cache entries
 * whose fields are packed into those records.
 */
import java.util.Random;

public final class Widget {

    public static Random random;
    public static int mode;
    public static int phase;
    public static int total;
    public static int offset;
    public static int cursor;
    public static int[] xValues;
    public static int[] yValues;
    public static String message;
    public static int selection;
    public static int target;

    public int[] primaryValues;
    public int[] secondaryValues;
    public int[] extraValues;

    public static int initialDelay;
    public static int anchor;
    public static int pending;
    public static int activeCount;
    public static int recordIndex;
    public static int recordFlags;
    public static int recordMask;
    public static String currentText;
    public static String currentName;
    public static int columnCount;

    /**
     * Leaves every field at its default value: zero, false or null.
     */
    public Widget(int i1, int i2, int i3, int i4, int i5, int i6, int i7, int i8, int i9, int i10, int i11, int i12,
            int i13, int i14) {
    }

}
