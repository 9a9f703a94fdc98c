/*
 * Lays out and draws a single overlay panel and a short-lived toast, keeping all state in static
 * fields. Each start or open method sets screenMode, picks a font, wraps any text into lineEnds
 * with paginate, and sizes a Widget panel from the font's line height so it sits against the
 * bottom of a 240x320 screen. paint reads those same fields on every frame to draw the panel,
 * scroll bar, footer labels, per-mode rows and the wrapped body text. nextPage and previousPage
 * move pageIndex for the text modes, and reset clears the mode so paint draws nothing. textBuffer
 * and numberBuffer are scratch buffers that each draw step overwrites.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Static-only holder for the in-game overlay: one active screen mode (0 none, 2 message, 3 stats,
 * 4 result, 5 list, 6 records, 7/8 text dialog) plus a transient toast.
 */
public final class GameScreen {
  /**
   * Number of characters in the separator set that isSeparator scans, which is 5.
   */
  private static final int separatorCount;

  // Index of the last character of every wrapped line of the current text
  private static int[] lineEnds;

  /**
   * Pixel height of the text or row area, and also the length of the scroll bar track.
   */
  private static int blockHeight;

  private static int textWidth;

  private static int textLeft;

  private static int textTop;

  /**
   * Remaining drawToast calls before the toast is dropped.
   */
  private static int toastTicks;

  /**
   * Number of wrapped lines, one more than paginate's return value.
   */
  private static int lineTotal;

  private static int pageIndex;

  /**
   * Highest valid pageIndex, computed as (lineTotal - 1) / linesPerPage.
   */
  private static int lastPage;

  /**
   * When true, drawText shows only the current page window and paint draws a scroll bar.
   */
  private static boolean paged;

  /**
   * Set by openResult when newRecord is 1; it adds the s30 row and the s35 footer.
   */
  private static boolean hasExtraOption;

  private static int linesPerPage;

  private static String bodyText;

  private static Widget font;

  private static Widget panel;

  private static int screenMode;

  /**
   * Index given to Widget.getEntry and Widget.getEnergy in stats mode.
   */
  private static int detailUnit;

  private static String kindLabel;

  private static Widget toastFont;

  private static Widget toast;

  private static String toastText;

  private static int toastX;

  private static int toastY;

  private static int boxLeft;

  private static int boxTop;

  private static int statsY;

  private static int boxWidth;

  private static int boxHeight;

  private static int statsHeight;

  private static byte[] recordData;

  /**
   * Zero selects the m69 heading; any other value is shown after the s15 text.
   */
  private static int recordsMap;

  private static String footerText;

  private static StringBuffer textBuffer;

  private static StringBuffer numberBuffer;

  /**
   * When true, paint also draws the s37 label at the left of the footer.
   */
  public static boolean offersChoice;

  static {
    toastFont = Assets.fonts[1];
    textBuffer = new StringBuffer();
    numberBuffer = new StringBuffer();
    separatorCount = " -.,\n".length();
    // There are 61 slots because paginate stops at row 60 and then writes one more entry at that
    // index.
    lineEnds = new int[61];
  }

  private GameScreen() {
  }

  /**
   * Centres the text within 230 px, and 40 ticks means it appears on 40 drawToast calls; the
   * layout flag switches the widget's sixth argument between 1 and -1.
   */
  public static void showToast(String txt) {
    toastText = txt;
    toastTicks = 40;
    toastX = (230 - toastFont.stringWidth(toastText)) / 2;
    toastY = 291;
    if (Config.isAlternateLayout()) {
      toast = new Widget(5, toastY - 5, 230, 34, null, 1, -1);
    } else {
      toast = new Widget(5, toastY - 5, 230, 34, null, -1, -1);
    }
  }

  /**
   * Worked example with a line height of 13: the step is 16, so linesPerPage is 286/16 = 17. A
   * text of 20 lines is paged, with blockHeight 17*16+3 = 275, lastPage 1, panel height 313, py 7
   * and textTop 28. When the lines exactly fill a page, paged is still true and lastPage is 0.
   */
  public static void startMessage(String txt, int portrait, boolean withChoice) {
    screenMode = 2;
    font = Assets.fonts[1];
    bodyText = txt;
    offersChoice = withChoice;
    textWidth = 222;
    textLeft = 9;
    lineTotal = paginate(bodyText, textWidth) + 1;
    linesPerPage = 286 / (font.getLineHeight() + 3);
    if (linesPerPage > lineTotal) {
      paged = false;
      blockHeight = lineTotal * (font.getLineHeight() + 3) + 3;
    } else {
      paged = true;
      blockHeight = linesPerPage * (font.getLineHeight() + 3) + 3;
    }
    int panelHeight = blockHeight + 10 + 13 + 15;
    final int px = 2;
    final int py = 320 - panelHeight;
    textTop = py + 15 + 6;
    pageIndex = 0;
    lastPage = (lineTotal - 1) / linesPerPage;
    // The title key is "h" followed by portrait + 5, so a portrait of 2 reads "h7".
    Widget.formatNumber(portrait + 5, textBuffer);
    textBuffer.insert(0, "h");
    final String title = Widget.getText(textBuffer.toString());
    // portrait is passed both to build the "h" title key (offset by 5) and to the widget itself.
    panel = new Widget(px, py, 236, panelHeight, title, 1, portrait);
  }

  /**
   * Stats mode shows text key "d"+unitIndex and kind label "u"+typeId in a description box, with a
   * stats box below it. It is never paged, so linesPerPage simply equals lineTotal.
   */
  public static void startStats(int unitIndex) {
    screenMode = 3;
    font = Assets.fonts[1];
    detailUnit = unitIndex;
    bodyText = "d" + unitIndex;
    bodyText = Widget.getText(bodyText);
    kindLabel = "u" + Widget.getEntry(detailUnit).typeId;
    kindLabel = Widget.getText(kindLabel);
    paged = false;
    statsHeight = 44;
    boxWidth = 160;
    boxLeft = 40;
    textWidth = boxWidth - 8;
    textLeft = boxLeft + 6;
    lineTotal = paginate(bodyText, textWidth) + 1;
    // Adds one line of the small font for the kind label drawn above the description.
    blockHeight = lineTotal * (font.getLineHeight() + 3) + Assets.fonts[0].getLineHeight() + 3;
    linesPerPage = lineTotal;
    // The box adds twice the height of sprite frame 7 for its borders; the panel also adds the
    // stats box, twice frame 0, and two large-font lines.
    boxHeight = blockHeight + 9 + Assets.sprites[11].getFrameHeight(7) * 2;
    int panelHeight = boxHeight + statsHeight + 13 + 15 + Assets.sprites[11]
        .getFrameHeight(0) * 2 + font.getLineHeight() * 2 + 9;
    int py = 320 - panelHeight;
    boxTop = py + 15 + Assets.sprites[11].getFrameHeight(0);
    textTop = boxTop + font.getLineHeight() + Assets.sprites[11].getFrameHeight(7)
        + Assets.fonts[0].getLineHeight() + 9;
    // The stats box sits below the description box plus one caption line of the large font.
    statsY = py + boxHeight + 15 + 6 + Assets.sprites[11].getFrameHeight(0)
        + Assets.fonts[1].getLineHeight();
    panel = new Widget(25, py, 190, panelHeight,
        Widget.getText("s19"), 1, Widget.getEntry(detailUnit).typeId);
  }

  /**
   * Both dialog modes use a full-screen panel with a fixed textTop of 21. Unlike startMessage,
   * blockHeight here has no +3 padding and a page holds 282/step lines.
   */
  public static void startTextDialog(String text, String heading, int fontIndex, boolean isAbout) {
    screenMode = isAbout ? 7 : 8;
    font = Assets.fonts[fontIndex];
    bodyText = text;
    textLeft = 6;
    textWidth = 226;
    lineTotal = paginate(bodyText, textWidth) + 1;
    linesPerPage = 282 / (font.getLineHeight() + 3);
    if (linesPerPage > lineTotal) {
      paged = false;
      blockHeight = lineTotal * (font.getLineHeight() + 3);
    } else {
      paged = true;
      blockHeight = linesPerPage * (font.getLineHeight() + 3);
    }
    textTop = 21;
    pageIndex = 0;
    lastPage = (lineTotal - 1) / linesPerPage;
    if (Config.isAlternateLayout()) {
      panel = new Widget(0, 0, 240, 320, heading, 1, -1);
    } else {
      panel = new Widget(0, 0, 240, 320, heading, -1, -1);
    }
  }

  /**
   * Rows are a centred title, then won, drawn, lost and rating, plus the s30 row when newRecord is
   * 1.
   */
  public static void openResult(int newRecord) {
    screenMode = 4;
    font = Assets.fonts[0];
    bodyText = null;
    hasExtraOption = newRecord == 1;
    paged = false;
    int rowCount = newRecord == 1 ? 6 : 5;
    textWidth = 222;
    textLeft = 9;
    blockHeight = rowCount * (font.getLineHeight() + 3);
    int panelHeight = blockHeight + 12 + 13 + 15;
    int py = 320 - panelHeight;
    textTop = py + 15 + 6;
    panel = new Widget(2, py, 236, panelHeight, Widget.getText("h0"), 1, -1);
  }

  /**
   * Nine rows, one per level record drawn in paint.
   */
  public static void startList() {
    screenMode = 5;
    font = Assets.fonts[0];
    bodyText = null;
    paged = false;
    textWidth = 212;
    textLeft = 14;
    blockHeight = 9 * (font.getLineHeight() + 3);
    int panelHeight = blockHeight + 18 + 13 + 15;
    int py = 320 - panelHeight;
    textTop = py + 15 + 10;
    panel = new Widget(0, py, 240, panelHeight, Widget.getText("h9"), -1,
        -1);
  }

  /**
   * Eleven rows tall: row 0 holds the map heading, and records from data fill the rows below it.
   */
  public static void startRecords(byte[] data, int listKind, int mapNumber) {
    screenMode = 6;
    font = Assets.fonts[0];
    bodyText = null;
    paged = false;
    textWidth = 212;
    textLeft = 14;
    blockHeight = 11 * (font.getLineHeight() + 3);
    int panelHeight = blockHeight + 13 + 15 + 18;
    int py = 320 - panelHeight;
    recordData = data;
    recordsMap = mapNumber;
    textTop = py + 15 + 10;
    String titleKey = null;
    if (listKind == 1) {
      titleKey = "h10";
    }
    if (listKind == 2) {
      titleKey = "h11";
    }
    if (Config.isAlternateLayout()) {
      panel = new Widget(0, py, 240, panelHeight, Widget.getText(titleKey), 1, -1);
    } else {
      panel = new Widget(0, py, 240, panelHeight, Widget.getText(titleKey), -1, -1);
    }
  }

  /**
   * Replaces only the panel and leaves screenMode as it is, so paint shows it only while a mode is
   * active.
   */
  public static void showLoading() {
    panel = new Widget(0, 0, 240, 320, "", 1, -1);
  }

  public static int getMode() {
    return screenMode;
  }

  /**
   * Repaint is requested before the clamp, so pressing at the last page still triggers a redraw.
   */
  public static void nextPage() {
    if (screenMode == 2 | screenMode == 7 | screenMode == 8) {
      pageIndex++;
      GameCanvas.needsRepaint = true;
      if (pageIndex > lastPage) {
        pageIndex = lastPage;
      }
    }
  }

  public static void previousPage() {
    if (screenMode == 2 | screenMode == 7 | screenMode == 8) {
      pageIndex--;
      GameCanvas.needsRepaint = true;
      if (pageIndex < 0) {
        pageIndex = 0;
      }
    }
  }

  /**
   * The toast widget survives this call. With toastTicks at 0, the next drawToast draws it once,
   * counts down to -1 and then drops it.
   */
  public static void reset() {
    offersChoice = false;
    toastTicks = 0;
    screenMode = 0;
    bodyText = null;
    panel = null;
  }

  /**
   * Each call draws once and counts down, and it keeps setting needsRepaint so frames continue
   * until the toast is removed.
   */
  public static void drawToast(Graphics g) {
    if (toast != null) {
      toastTicks--;
      toast.draw(g);
      GameCanvas.needsRepaint = true;
      if (toastText != null) {
        toastFont.drawString(g, toastX, toastY, toastText);
      }
      if (toastTicks <= 0) {
        toast = null;
        toastText = null;
      }
    }
  }

  /**
   * Drawing order is panel, scroll bar, footer, mode rows and finally the body text, so the text
   * is drawn over the stripes and boxes.
   */
  public static void paint(Graphics g) {
    if (screenMode == 0) {
      return;
    }
    if (panel != null) {
      panel.draw(g);
    }
    if (paged) {
      // Scroll bar along the right edge of the panel
      g.setColor(0);
      // The thumb is one page's share of the track. With blockHeight 275 and lastPage 1 it is 137
      // px tall and starts at an offset of 0 or 137.
      int barHeight = blockHeight / (lastPage + 1);
      g.drawRect(panel.x + panel.width - 8, textTop, 3, blockHeight - 1);
      g.fillRect(panel.x + panel.width - 8,
          textTop + pageIndex * blockHeight / (lastPage + 1), 3, barHeight);
    }
    if (screenMode == 2 | screenMode == 3 | screenMode == 4 | screenMode == 5
        | screenMode == 6 | screenMode == 7 | screenMode == 8) {
      // s2 is centred at x 200, or at 207 in the alternate layout, on the footer baseline 308.
      footerText = Widget.getText("s2");
      int labelX = 200;
      if (Config.isAlternateLayout()) {
        labelX = 207;
      }
      Assets.fonts[1].drawString(g, labelX - (Assets.fonts[1].stringWidth(footerText) / 2), 308,
          footerText);
      if (offersChoice) {
        Assets.fonts[1].drawString(g, 49 - (Assets.fonts[1].stringWidth(Widget.getText("s37")) / 2),
            308, Widget.getText("s37"));
      }
      if (screenMode == 7 | screenMode == 8) {
        Assets.fonts[1].drawString(g, 49 - (Assets.fonts[1].stringWidth(Widget.getText("s38")) / 2),
            308, Widget.getText("s38"));
      }
    }
    if (screenMode == 3) {
      panel.drawBox(g, 13283987, boxLeft, boxTop, boxWidth, boxHeight, "s31");
      panel.drawBox(g, 13283987, boxLeft, statsY, boxWidth, statsHeight, "s20");
      // Icons are spaced by sprite frame 8's width plus 12 px.
      int iconStep = Assets.sprites[5].getFrameWidth(8) + 12;
      int valueDy = Assets.sprites[5].getFrameHeight(8) + 2;
      // Centres five stat icons spaced iconStep apart inside the stats box.
      int iconX = boxLeft + ((boxWidth - (iconStep * 5)) + 15) / 2;
      int iconY = statsY + font.getLineHeight() + 6 + Assets.sprites[11].getFrameWidth(7);
      Assets.sprites[5].drawFrame(g, 11, iconX, iconY);
      Widget.formatNumber(Widget.getEntry(detailUnit).width, textBuffer);
      font.drawBuffer(g, iconX + 3, iconY + valueDy, textBuffer);
      Assets.sprites[5].drawFrame(g, 17, iconX + iconStep, iconY);
      Widget.formatNumber(Widget.getEntry(detailUnit).hitPoints, textBuffer);
      textBuffer.append(":");
      // Hit points, energy and experience appear as current:limit, built from the two scratch
      // buffers.
      Widget.formatNumber(Widget.getHitPointLimit(Widget.getEntry(detailUnit).typeId), numberBuffer);
      textBuffer.append(numberBuffer);
      font.drawBuffer(g, (iconX + iconStep) - (font.bufferWidth(textBuffer) / 2) + 9,
          iconY + valueDy, textBuffer);
      Assets.sprites[5].drawFrame(g, 13, iconX + 2 * iconStep, iconY);
      // Energy is divided by 8 before display, so 64 shows as 8.
      Widget.formatNumber(Widget.getEnergy(detailUnit) / 8, textBuffer);
      textBuffer.append(":");
      Widget.formatNumber(Widget.getEntry(detailUnit).energyLimit, numberBuffer);
      textBuffer.append(numberBuffer);
      font.drawBuffer(g,
          (iconX + 2 * iconStep) - (font.bufferWidth(textBuffer) / 2) + 9,
          iconY + valueDy, textBuffer);
      Assets.sprites[5].drawFrame(g, 8, iconX + 3 * iconStep, iconY);
      Widget.formatNumber(Widget.getEntry(detailUnit).experience, textBuffer);
      textBuffer.append(":");
      Widget.formatNumber(Widget.getExperienceLimit(Widget.getEntry(detailUnit).typeId), numberBuffer);
      textBuffer.append(numberBuffer);
      font.drawBuffer(g,
          (iconX + 3 * iconStep) - (font.bufferWidth(textBuffer) / 2) + 9,
          iconY + valueDy, textBuffer);
      Assets.sprites[5].drawFrame(g, 14, iconX + 4 * iconStep, iconY);
      Widget.formatNumber(Widget.getEntry(detailUnit).score, textBuffer);
      font.drawBuffer(g, (iconX + 4 * iconStep) + 3, iconY + valueDy,
          textBuffer);
      // The kind label sits one small-font row above the description text.
      Assets.fonts[0]
          .drawString(g, textLeft, textTop - font.getAscent() - 3 - 3,
              kindLabel);
      font.drawString(g, 49 - (font.stringWidth(Widget.getText("s8")) / 2), 308,
          Widget.getText("s8"));
    }
    if (screenMode == 5) {
      int dy = font.getLineHeight() + 3;
      int startY = textTop;
      drawStripes(g, textLeft, startY - 1, textWidth, 9, dy);
      for (int pos = 0; pos < 9; pos++) {
        Widget.formatNumber(pos + 1, textBuffer);
        textBuffer.insert(0, " ");
        textBuffer.insert(0, Widget.getText("s15"));
        font.drawBuffer(g, textLeft + 10, startY, textBuffer);
        // levelRecords has a stride of 4 and the fourth field is shown, so level 3 (pos 2) reads
        // index 11.
        Widget.formatNumber(Config.levelRecords[pos * 4 + 3], textBuffer);
        font.drawBuffer(g, (textLeft + textWidth) - font.bufferWidth(textBuffer) - 10, startY,
            textBuffer);
        startY += dy;
      }
      footerText = Widget.getText("s35");
      Assets.fonts[1].drawString(g, 54 - (Assets.fonts[1].stringWidth(footerText) / 2), 308,
          footerText);
    }
    if (screenMode == 6) {
      int dy = font.getLineHeight() + 3;
      // Records start one row down because the heading occupies the first row.
      int startY = textTop + dy;
      drawStripes(g, textLeft, textTop - 1, textWidth, 11, dy);
      if (recordsMap == 0) {
        textBuffer.delete(0, textBuffer.length());
        textBuffer.append(Widget.getText("m69"));
      } else {
        Widget.formatNumber(recordsMap, textBuffer);
        textBuffer.insert(0, " ");
        textBuffer.insert(0, Widget.getText("s15"));
      }
      font.drawBuffer(g, (240 - font.bufferWidth(textBuffer)) / 2, textTop, textBuffer);
      // The format is an int count, then for each record an int rank, a UTF name, int points, and
      // an int length followed by that many bytes, which are read and ignored. Any exception stops
      // the remaining rows, while rows already drawn stay on screen.
      try {
        DataInputStream dis = new DataInputStream(
            new ByteArrayInputStream(recordData));
        int count = dis.readInt();
        for (int pos = 0; pos < count; pos++) {
          int rank = dis.readInt();
          String name = dis.readUTF();
          int points = dis.readInt();
          int restLength = dis.readInt();
          // A negative length, or one longer than the remaining bytes, is rejected before the
          // array is allocated and lands in the catch block.
          if (restLength < 0 || restLength > dis.available()) {
            throw new IOException("Invalid record length");
          }
          byte[] restBytes = new byte[restLength];
          dis.read(restBytes, 0, restBytes.length);
          // Highlight the local player's row
          if (name.equals(Config.playerName)) {
            g.setColor(9479867);
            g.fillRect(textLeft, startY - 1, textWidth, dy);
          }
          Widget.formatNumber(rank, textBuffer);
          textBuffer.append(".");
          font.drawBuffer(g, textLeft + 10, startY, textBuffer);
          font.drawString(g, 30 + textLeft, startY, name);
          Widget.formatNumber(points, textBuffer);
          font.drawBuffer(g, (textLeft + textWidth) - font.bufferWidth(textBuffer) - 10, startY,
              textBuffer);
          startY += dy;
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    if (screenMode == 4) {
      int dy = font.getLineHeight() + 3;
      // The centred title uses textTop, and data rows begin one step below, offset by 1 px.
      int startY = textTop + 1;
      drawStripes(g, textLeft, startY - 1, textWidth, 5, dy);
      font.drawString(g,
          textLeft + (textWidth - font.stringWidth(Widget.getText("s25"))) / 2, textTop,
          Widget.getText("s25"));
      startY += dy;
      font.drawString(g, textLeft + 10, startY, Widget.getText("s26"));
      Widget.formatNumber(Config.gamesWon, textBuffer);
      font.drawBuffer(g, (textLeft + textWidth) - font.bufferWidth(textBuffer) - 10, startY,
          textBuffer);
      startY += dy;
      font.drawString(g, textLeft + 10, startY, Widget.getText("s27"));
      Widget.formatNumber(Config.gamesDrawn, textBuffer);
      font.drawBuffer(g, (textLeft + textWidth) - font.bufferWidth(textBuffer) - 10, startY,
          textBuffer);
      startY += dy;
      font.drawString(g, textLeft + 10, startY, Widget.getText("s28"));
      Widget.formatNumber(Config.gamesLost, textBuffer);
      font.drawBuffer(g, (textLeft + textWidth) - font.bufferWidth(textBuffer) - 10, startY,
          textBuffer);
      startY += dy;
      font.drawString(g, textLeft + 10, startY, Widget.getText("s29"));
      Widget.formatNumber(Widget.computeRating(Config.gamesWon, Config.gamesLost, Config.gamesDrawn),
          textBuffer);
      font.drawBuffer(g, (textLeft + textWidth) - font.bufferWidth(textBuffer) - 10, startY,
          textBuffer);
      startY += dy;
      if (hasExtraOption) {
        font.drawString(g,
            textLeft + (textWidth - font.stringWidth(Widget.getText("s30"))) / 2, startY,
            Widget.getText("s30"));
        footerText = Widget.getText("s35");
        Assets.fonts[1].drawString(g, 49 - (Assets.fonts[1].stringWidth(footerText) / 2), 308,
            footerText);
      }
    }
    // Modes 4, 5 and 6 set bodyText to null, so only the message, stats and dialog modes draw
    // wrapped text.
    if (bodyText != null) {
      drawText(g, textLeft, textTop, textWidth, bodyText);
    }
  }

  private static void drawText(Graphics g, int px, int py, int wid, String text) {
    int limit = text.length() - 1;
    int startPos = 0;
    int pos = 0;
    int lineEnd = 0;
    if (paged) {
      int endMarker = linesPerPage * (pageIndex + 1) > lineTotal ?
          lineEnds[lineTotal - 1] : lineEnds[linesPerPage * (pageIndex + 1) - 1];
      pos = pageIndex * linesPerPage;
      startPos = pageIndex == 0 ? 0 : lineEnds[pos - 1] + 1;
      limit = endMarker;
    }
    int startX = px;
    int startY = py;
    do {
      lineEnd = lineEnds[pos++];
      // Lines starting with "/#" are drawn centred
      if (text.startsWith("/#", startPos)) {
        startPos += 2;
        int w = font.stringWidth(text.substring(startPos, lineEnd));
        font.drawSubstring(g, startX + (wid - w) / 2, startY, text, startPos, lineEnd);
      } else {
        font.drawSubstring(g, startX, startY, text, startPos, lineEnd);
      }
      startPos = lineEnd + 1;
      startY += font.getLineHeight() + 3;
    } while (startPos <= limit);
  }

  /**
   * Draws cnt bands of itemHeight, alternating between two colours and starting with the first.
   */
  private static void drawStripes(Graphics g, int px, int py, int wid, int cnt,
      int itemHeight) {
    int startY = 0;
    int dark = 1;
    for (int n = 0; n < cnt; n++) {
      if (dark != 0) {
        g.setColor(13545576);
      } else {
        g.setColor(14861954);
      }
      g.fillRect(px, py + startY, wid, itemHeight);
      startY += itemHeight;
      dark = dark != 0 ? 0 : 1;
    }
  }

  // Wraps the text at separators to fit the width; returns the index of the last line
  private static int paginate(String text, int wid) {
    // Tracks the last separator seen on the current row in lineEnds[rowCount]. On overflow,
    // scanning restarts just after it, so each row ends at and includes a separator. With a width
    // of 20 and 5 px characters, "ab cd ef" yields lineEnds 2, 5, 7 and returns 2.
    int lineWidth = 0;
    int rowCount = 0;
    int limit = text.length() - 1;
    int pos = 0;
    while (pos <= limit) {
      int charWidth = font.charWidth(text.charAt(pos));
      lineWidth += charWidth;
      if (isSeparator(text.charAt(pos))) {
        lineEnds[rowCount] = pos;
      }
      if (isNewline(text.charAt(pos))) {
        // A newline forces an immediate break by pushing the width past the limit.
        lineWidth = wid + 1;
      }
      pos++;
      if (lineWidth > wid) {
        lineWidth = 0;
        pos = lineEnds[rowCount] + 1;
        // Stopping at 60 rows keeps writes inside the 61-entry array; the text left over is then
        // marked as ending the last row.
        if (++rowCount == 60) {
          break;
        }
      }
    }
    // The final row always ends at the text's last character.
    lineEnds[rowCount] = limit;
    return rowCount;
  }

  /**
   * Linear search over the five separator characters.
   */
  private static final boolean isSeparator(char ch) {
    for (int i = 0; i < separatorCount;) {
      if (ch == " -.,\n".charAt(i++)) {
        return true;
      }
    }
    return false;
  }

  private static final boolean isNewline(char ch) {
    if (ch == 10) {
      return true;
    }
    return false;
  }
}
