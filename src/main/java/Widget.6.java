/*
 * Provides static helpers for a mobile game and reuses Widget instances in several unrelated
 * roles. Those roles are a decoded tagged value, a named-entry resource archive, a bitmap font and
 * a placed level object, so the same fields mean different things per role. The language table
 * fills labels and labelCache. Object code reads 15-byte definitions from frameBytes and keeps
 * placed objects in the cache Vector. Save slots go through RecordStore. Some calls must come
 * first: loadLanguages before setLanguage or nextLanguage, frameBytes before computeObjectCount
 * and any object lookup, and loadObjects before addObject.
 */
import java.io.OutputStream;
import java.util.Random;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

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
  public Widget nextUnit;
  public int[] ids;
  public int[] levels;
  public int[] flags;
  public int[] amounts;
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
  // object definitions, 15 bytes per object
  public static byte[] frameBytes;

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

  public static int getWidth(int index) {
    return frameBytes[index * 15 + 3];
  }

}
