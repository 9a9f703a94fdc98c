import java.io.OutputStream;
import java.util.Random;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;

public final class Widget
{
    public static int cursorIndex;
    public static HttpConnection connection;
    public static OutputStream outputStream;
    public static byte[] imageData;
    public static int eventCount;
    public static int anchor;
    public static int activeCount;
    public static String currentName;
    public static String statusText;
    public Widget next;
    public static int bData;
    public int level2;
    public Widget nextUnit;
    public static int selectedSlot;
    public static boolean paused2;
    public static int counter2;
    public static int stateCode;
    public static byte chooseAiMode;
    public static int[] endTurn;
    public static int delay;
    public static Random random;
    public static Graphics[] graphicsBuffers;
}
