import java.util.Random;
import javax.microedition.lcdui.Graphics;

public final class Widget {
    public static Random random;
    public static int counter;
    public static int delay;
    public static int ticks;
    public static Graphics[] graphicsBuffers;
    public static byte flags;
    public static int[] values;
    public static boolean enabled;
    public static int[] table;
    public static Object lock;
    public int state;
    public int[] data;
    public int[] params;
    public int[] extra;
    public String name;
    public static int menuLeft;
    public static int menuResult;
    public static String message;
}
