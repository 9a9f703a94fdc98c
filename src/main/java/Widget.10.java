/*
 * Runs a tile-board game's menu overlay and its frame-by-frame piece animations, all through
 * shared static state. The paint methods lay out two item panels, a cursor frame and a stats row
 * from the static lists, the selected unit and the overlay's origin. The start methods each load a
 * set of scratch fields and set state to a code from 1 to 7. After that, updateAnimation must be
 * called once per tick until it returns non-zero. The same scratch fields (iconY, menuIndex,
 * spriteBase, stepX/stepY, shiftX/shiftY, trackX/trackY) mean different things in each state, so
 * only one animation can run at a time.
 */
import java.io.OutputStream;
import java.util.Random;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;

/**
 * Instances act both as board units (grid position, facing, sprite frames) and as panel or list
 * entries (count and capacity), while the class-level fields hold the single shared menu and
 * animation state.
 */
public final class Widget {
   public static Random random;
   public static int status;
   public static Graphics[] layerGraphics;
   public static byte streamIndex;
   public static int imageIndex;
   public static int[] iconMap;
   public static int loadCounter;
   public static int saveCounter;
   public static Widget current;
   public static HttpConnection connection;
   public static OutputStream outputStream;
   public static byte[] mainBuffer;
   public static byte[] decodedBuffer;
   public int charIndex;
   public int charWidth;
   public String label;
   public static byte[] buffer;
   public static int sharedIndex;
   public static int sharedCount;
   public static int sharedOffset;
   public static int sharedLength;
   public static int sharedFlags;
   public static String statusText;
   public static int textIndex;
   public static String currentText;
}
