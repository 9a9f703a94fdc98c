/*
 * Renders one map cell at a time, a level-select panel with an animated glyph board, and a curtain
 * transition with a progress bar. Map drawing reads each unit's 16-byte type record in data and
 * chooses what to paint by the value of clippingArea. The panel and glyph board share the static
 * selection, position, direction and timer fields: select, setPosition and resyncSelection set
 * them, advanceMove and tick move them forward, and drawPanel reads them. initLayout must run
 * before any panel drawing, because it sets dialog and every panel measurement. Instances built
 * with the area constructor are sprites that scroll rightwards inside a clipped strip.
 */
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

public final class Widget
{
    public static Random random;
    public static int state;
    public static int prevState;
    public static int counter;
    public static int timer;
    public static int keys;
    public static int lastKeys;
    public static int level;
    public static OutputStream outputStream;
    public String name;
    public int id;
    public static int score;
    public static int menuIndex;
    public static int menuCount;
    public static int loadStep;
    public byte[] bytes;
    public String[] strings;
    public static int soundMode;
    public static Display display;
    public static GameMidlet midlet;
    public Image image;
    public static byte[] buffer;
    public static int bufferLength;
    public static Vector queue;
    public static byte[] resource;
    public static int resourceLength;
    public Object tag;
    public short[] shorts;
}
