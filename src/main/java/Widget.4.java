import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Widget {

    public static Random sharedRandom;
    public static int phase;
    public static int[] values;
    public static boolean enabled;
    public static boolean visible;
    public static boolean ready;
    public static int primaryIndex;
    public static int secondaryIndex;
    public static Graphics[] graphicsBuffers;
    public static byte fillValue;

    public static int peekNext() {
        int _frameTick = frameTick + killCount >= eventCount ? frameTick + killCount - eventCount : frameTick + killCount;
        return expTable[_frameTick];
    }

}
