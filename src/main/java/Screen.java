/*
 * Lays out and paints the game's popup panels: scrolling text, unit detail, end-of-game result,
 * high scores, record lists and full-screen dialogs, plus a short-lived toast along the bottom
 * edge. Each open method fills the shared static layout fields (font, list area, line counts,
 * scroll state, panel) and sets mode. paint then branches on mode to draw that content on every
 * frame. Text is wrapped once into breakPoints when a popup opens, and drawWrappedText reads those
 * offsets for the current scroll page. close resets mode to 0, which makes paint do nothing until
 * another open call.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class Screen
{

  /**
   * Text popup shows an additional soft-key label
   */
  public static boolean offersChoice;

  /**
   * Popup kind read by paint and the scroll methods: 0 closed, 2 text, 3 unit detail, 4 result, 5
   * high scores, 6 records, 7 or 8 list dialog.
   */
  private static int mode;

  /**
   * Total number of lines of text
   */
  private static int lineCount;

  /**
   * Lines per scroll-page
   */
  private static int linesPerPage;

  /**
   * Position of scroll-stripe
   */
  private static int scrollPos;

  /**
   * Maximum position of scroll-stripe
   */
  private static int maxScroll;

  /**
   * Popup is scrollable
   */
  private static boolean scrollable;

  /**
   * Result popup shows the new-record line
   */
  private static boolean hasExtraOption;

  /**
   * Font used for the popup text
   */
  private static ChunkRecord font;

  /**
   * Margins and dimensions of scrolling area
   */
  private static int listX;
  private static int listY;
  private static int listWidth;
  private static int listHeight;

  /**
   * Margins and dimensions of detail blocks
   */

  private static int columnX;
  private static int columnWidth;
  private static int statsHeight;
  private static int detailY;
  private static int detailHeight;
  private static int statsY;

  /**
   * Text shown in the popup
   */
  private static String bodyText;
  /**
   * Unit index shown by the detail popup; paint looks the unit up again on every frame to read its
   * current values.
   */
  private static int detailUnit;
  /**
   * Buffers used to format numbers and labels
   */
  private static StringBuffer lineBuffer = new StringBuffer();
  private static StringBuffer tempBuffer = new StringBuffer();
  /**
   * Label of the unit's kind
   */
  private static String kindLabel;

  /**
   * Current popup panel
   */
  private static ChunkRecord panel;

  /**
   * Popup with status message, disappears after a while
   */
  private static ChunkRecord toast;

  /**
   * Remaining ticks to display the toast
   */
  private static int toastTicks;

  private static String toastText;
  private static ChunkRecord smallFont = Assets.fonts[1];
  private static int toastX;
  private static int toastY;

  /**
   * Map number for the records heading; 0 selects a fixed translated label instead of a numbered
   * one.
   */
  private static int recordsMap;
  /**
   * Serialized record list, parsed again on every paint in mode 6.
   */
  private static byte[] recordData;
  private static String footerText;

  /**
   * Margins
   */
  private static final int MARGIN = 6;

  /**
   * Tag delimiting sub-headings
   */
  private static final String SYMBOL_HEADING = "/#";

  /**
   * Heading height
   */
  private static final int HEADING_HEIGHT = 12;

  /**
   * Horizontal space between screen-edge and scroll-stripe
   */
  private static final int SCROLL_X_OFFSET = 8;

  /**
   * Width and vertical space between stripes
   */
  private static final int STRIPE_WIDTH = 3;
  private static final int STRIPE_SPACING = 1;

  /**
   * Panel widths and heights
   */
  private static final int SCREEN_WIDTH = 128;
  private static final int SCREEN_HEIGHT = 160;
  private static final int PANEL_HELP_X = 0;
  private static final int PANEL_HELP_Y = 0;
  private static final int PANEL_HELP_WIDTH = SCREEN_WIDTH;
  private static final int PANEL_HELP_HEIGHT = SCREEN_HEIGHT;
  private static final int PANEL_GO_X = 2;

  /**
   * Attributes of all breaking characters
   */
  private static final String SYMBOL_BREAKS = " -.,\n";
  /**
   * Cached so isBreakChar does not call length() for every character.
   */
  private static final int breaksLen = SYMBOL_BREAKS.length();

  /**
   * Positions of line-breaks
   */
  private static int[] breakPoints = new int[61];

  /**
   * Static-only holder, so construction is blocked.
   */
  private Screen()
  {
  }

  /**
   * Show a short-lived message popup
   */
  public static void showToast(String text)
  {
    // Each paintToast call uses one of these 40 ticks, so the toast stays for 40 repaints.
    toastText = text;
    toastTicks = 40;

    // Centres the message across the 128-pixel screen; a message wider than the screen gives a
    // negative x.
    toastX = (SCREEN_WIDTH - smallFont.stringWidth(toastText)) / 2;
    toastY = 139;

    // Only the second-to-last constructor argument depends on whether a level is loaded, 1 when
    // loaded and -1 otherwise.
    toast = GameState.isLevelLoaded() ? new ChunkRecord(0, 135, SCREEN_WIDTH, 25, null, 1, -1) : new ChunkRecord(0,
            135, SCREEN_WIDTH, 25, null, -1, -1);
  }

  /**
   * Text popup
   */
  public static void openText(String msgText, int portrait, boolean withChoice)
  {

    mode = 2;
    font = Assets.fonts[1];
    bodyText = msgText;

    // For a text that offers a choice
    offersChoice = withChoice;

    listX = MARGIN;
    // Symmetric margins: 128 - 2*6 = 116 pixels of text width.
    listWidth = SCREEN_WIDTH - 2 * listX;

    // wrapText returns the index of the last line, so adding 1 gives the count; it also fills
    // breakPoints, which drawWrappedText later needs.
    lineCount = wrapText(bodyText, listWidth) + 1;
    // 133 pixels are available for text; with a 9-pixel font each line takes 10 pixels, giving 13
    // lines per page.
    linesPerPage = 133 / (font.getHeight() + STRIPE_SPACING);
    // A text whose line count equals linesPerPage still counts as scrollable, and then maxScroll
    // is 0.
    if (linesPerPage > lineCount)
    {
      scrollable = false;
      listHeight = lineCount * (font.getHeight() + STRIPE_SPACING);
    } else
    {
      scrollable = true;
      listHeight = linesPerPage * (font.getHeight() + STRIPE_SPACING);
    }
    // The panel is anchored to the bottom edge, and its height is the text block plus heading and
    // fixed padding.
    int panelHeight = listHeight + 10 + 9 + HEADING_HEIGHT;
    int panelY = SCREEN_HEIGHT - panelHeight;
    listY = panelY + HEADING_HEIGHT + MARGIN;

    scrollPos = 0;
    // Index of the last page; 25 lines at 10 per page gives (25-1)/10 = 2, so scrollPos runs from
    // 0 to 2.
    maxScroll = (lineCount - 1) / linesPerPage;

    // Builds the heading key from the portrait number: portrait 3 gives the key "h8".
    ChunkRecord.appendInt(portrait + 5, lineBuffer);
    lineBuffer.insert(0, "h");

    panel = new ChunkRecord(0, panelY, SCREEN_WIDTH, panelHeight, ChunkRecord.translate(lineBuffer.toString()), 1,
            portrait);
  }

  /**
   * Detail popup
   */
  public static void openDetail(int unitIndex)
  {
    mode = 3;
    font = Assets.fonts[1];
    detailUnit = unitIndex;
    // Body and kind label are translated once here; paint then reuses the stored strings.
    bodyText = ChunkRecord.translate("d" + unitIndex);
    kindLabel = ChunkRecord.translate("u" + ChunkRecord.getUnit(detailUnit).kind);
    scrollable = false;

    statsHeight = 26;
    columnWidth = 116;
    columnX = MARGIN;
    // The scroll-stripe offset is taken from the column width for the text even though this popup
    // never scrolls.
    listWidth = columnWidth - SCROLL_X_OFFSET;
    listX = columnX + MARGIN;

    lineCount = wrapText(bodyText, listWidth) + 1;
    // Room for all lines plus one line of the other font, which carries the kind label above the
    // description.
    listHeight = lineCount * (font.getHeight() + STRIPE_SPACING) + Assets.fonts[0].getHeight() + STRIPE_SPACING;
    // Equal to lineCount so a full page holds all the text.
    linesPerPage = lineCount;

    // The description box also covers frame 7 of sprite set 11, counted twice.
    detailHeight = listHeight + 4 + Assets.sprites[11].getFrameHeight(7) * 2;

    // Total height stacks heading, description box, stats box, sprite borders and two font lines;
    // the panel is then placed at the screen's bottom.
    int panelHeight = detailHeight + statsHeight + 9 + HEADING_HEIGHT + Assets.sprites[11].getFrameHeight(0) * 2
            + font.getHeight() * 2 + 3 - 2;

    int panelY = SCREEN_HEIGHT - panelHeight;
    // The description box starts under the heading, the frame-0 border and then moves 2 pixels up.
    detailY = panelY + HEADING_HEIGHT + Assets.sprites[11].getFrameHeight(0) - 2;
    listY = detailY + font.getHeight() + Assets.sprites[11].getFrameHeight(7) + Assets.fonts[0].getHeight() + 3
            + 1;
    // The stats box follows the description box, with one font line between them for its title.
    statsY = panelY + detailHeight + HEADING_HEIGHT + 2 + Assets.sprites[11].getFrameHeight(0)
            + Assets.fonts[1].getHeight();

    panel = new ChunkRecord(0, panelY, SCREEN_WIDTH, panelHeight, ChunkRecord.translate("s19"), 1,
            ChunkRecord.getUnit(unitIndex).kind);
  }

  /**
   * Dialog popup
   */
  public static void openList(String text, String heading, int fontIndex, boolean isAbout)
  {
    // Both kinds share this layout and differ only in the mode, which paint and the scroll methods
    // check.
    mode = isAbout ? 7 : 8;
    font = Assets.fonts[fontIndex];
    bodyText = text;

    listX = MARGIN;
    listWidth = 114;

    lineCount = wrapText(bodyText, listWidth) + 1;
    // Up to 129 pixels of text starting at y = 18 on a full-screen panel.
    linesPerPage = 129 / (font.getHeight() + STRIPE_SPACING);
    if (linesPerPage > lineCount)
    {
      scrollable = false;
      listHeight = lineCount * (font.getHeight() + STRIPE_SPACING);
    } else
    {
      scrollable = true;
      listHeight = linesPerPage * (font.getHeight() + STRIPE_SPACING);
    }
    listY = 18;

    scrollPos = 0;
    maxScroll = (lineCount - 1) / linesPerPage;

    panel = GameState.isLevelLoaded() ? new ChunkRecord(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, heading, 1, -1) : new ChunkRecord(
            0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, heading, -1, -1);
  }

  /**
   * Result popup
   */
  public static void openResult(int newRecord)
  {

    mode = 4;
    font = Assets.fonts[0];
    bodyText = null;

    // Only the value 1 counts; any other value yields the five-row layout without the record line.
    hasExtraOption = newRecord == 1;
    scrollable = false;

    // Six rows leave space for the extra line drawn under the four statistics.
    int rowCount = newRecord == 1 ? 6 : 5;

    listWidth = SCREEN_WIDTH - 2 * SCROLL_X_OFFSET;
    // Puts the list 8 pixels in from the panel's x of 2, less 2 pixels.
    listX = PANEL_GO_X + SCROLL_X_OFFSET - 2;

    listHeight = rowCount * (font.getHeight() + STRIPE_SPACING);

    int panelHeight = listHeight + HEADING_HEIGHT + 9 + HEADING_HEIGHT;
    int panelY = SCREEN_HEIGHT - panelHeight;
    listY = panelY + HEADING_HEIGHT + MARGIN;

    panel = new ChunkRecord(PANEL_GO_X, panelY, 124, panelHeight, ChunkRecord.translate("h0"), 1, -1);
  }

  /**
   * High-score table
   */
  public static void openHighScores()
  {

    mode = 5;
    font = Assets.fonts[0];
    bodyText = null;
    scrollable = false;

    listWidth = 104;
    listX = 12;

    // Nine rows, one per high-score entry.
    listHeight = 9 * (font.getHeight() + STRIPE_SPACING);

    int panelHeight = listHeight + 18 + 9 + HEADING_HEIGHT;
    int panelY = SCREEN_HEIGHT - panelHeight;
    listY = panelY + HEADING_HEIGHT + 10;

    panel = new ChunkRecord(0, panelY, SCREEN_WIDTH, panelHeight, ChunkRecord.translate("h9"), -1, -1);
  }

  /**
   * Display game records
   */
  public static void openRecords(byte[] data, int listKind, int mapNumber)
  {
    mode = 6;

    font = Assets.fonts[0];
    bodyText = null;
    scrollable = false;

    listWidth = 104;
    listX = 12;

    // Eleven stripes: the first holds the heading row and the rest hold records.
    listHeight = 11 * (font.getHeight() + STRIPE_SPACING);

    int panelHeight = listHeight + 9 + HEADING_HEIGHT + 18;
    int panelY = SCREEN_HEIGHT - panelHeight;

    recordData = data;
    recordsMap = mapNumber;

    listY = panelY + HEADING_HEIGHT + 10;

    String heading = null;
    // listKind picks the heading key: 1 gives "h10", 2 gives "h11".
    if (listKind == 1)
      heading = "h10";
    if (listKind == 2)
      heading = "h11";

    panel = GameState.isLevelLoaded() ? new ChunkRecord(0, panelY, SCREEN_WIDTH, panelHeight, ChunkRecord
            .translate(heading), 1, -1) : new ChunkRecord(0, panelY, SCREEN_WIDTH, panelHeight,
            ChunkRecord.translate(heading), -1, -1);
  }

  /**
   * Display image without heading
   */
  public static void openEmpty()
  {

    // mode is left unchanged here, so paint keeps following whatever mode was set before.
    panel = new ChunkRecord(PANEL_HELP_X, PANEL_HELP_Y, PANEL_HELP_WIDTH, PANEL_HELP_HEIGHT, "", 1, -1);
  }

  /**
   * Determine screen mode (a unique code)
   * 
   * @return current screen mode
   */
  public static int getMode()
  {

    return mode;
  }

  /**
   * Scroll down screen
   */
  public static void scrollDown()
  {
    // Scrolling acts only in the text and list popups; in other modes a key press does nothing.
    if (((mode == 2) | (mode == 7) | (mode == 8)))
    {
      scrollPos++;
      // A repaint is requested even when the clamp below leaves scrollPos where it was.
      GameCanvas.repaintPending = true;
      if (scrollPos > maxScroll)
        scrollPos = maxScroll;
    }
  }

  /**
   * Scroll up screen
   */
  public static void scrollUp()
  {
    if (((mode == 2) | (mode == 7) | (mode == 8)))
    {
      scrollPos--;
      GameCanvas.repaintPending = true;
      if (scrollPos < 0)
        scrollPos = 0;
    }
  }

  /**
   * Close current screen
   */
  public static void close()
  {
    // The toast object is kept, but with zero ticks the next paintToast counts down to -1, draws
    // it once more and drops it.
    offersChoice = false;
    toastTicks = 0;
    mode = 0;
    bodyText = null;
    panel = null;
  }

  /**
   * Paint toast-panel
   */
  public static void paintToast(Graphics g)
  {
    if (toast != null)
    {
      // Counting down happens here, so the toast's lifetime is measured in repaints.
      toastTicks--;
      toast.paintFrame(g);
      // Keeps frames coming so the toast can expire without other input.
      GameCanvas.repaintPending = true;
      if (toastText != null)
        smallFont.drawString(g, toastX, toastY, toastText);
      if (toastTicks <= 0)
      {
        toast = null;
        toastText = null;
      }
    }
  }

  /**
   * Paint screen
   */
  public static void paint(Graphics g)
  {

    // Mode 0 means closed; scroll state and the other fields may still hold the last popup's
    // values.
    if (mode == 0)
      return;

    if (panel != null)
    {
      panel.paintFrame(g);
    }

    // scrollable is only set by open methods that also create panel, so panel is non-null here.
    if (scrollable)
    {
      g.setColor(0x0);
      // The stripe takes an equal share per page: listHeight 120 with maxScroll 2 gives a 40-pixel
      // stripe drawn at offsets 0, 40 or 80.
      int stripeHeight = listHeight / (maxScroll + 1);
      g.drawRect(panel.originX + panel.posX - SCROLL_X_OFFSET, listY, STRIPE_WIDTH, listHeight - 1);
      g.fillRect(panel.originX + panel.posX - SCROLL_X_OFFSET, listY + scrollPos * listHeight / (maxScroll + 1), STRIPE_WIDTH,
              stripeHeight);
    }

    // Soft-key labels
    if (((mode == 2) | (mode == 3) | (mode == 4) | (mode == 5) | (mode == 6) | (mode == 7) | (mode == 8)))
    {
      // Right soft-key label, centred on x 105, or on x 110 when a level is loaded, at y 152.
      footerText = ChunkRecord.translate("s2");

      int x = 105;
      if (GameState.isLevelLoaded())
        x = 110;
      Assets.fonts[1].drawString(g, x - Assets.fonts[1].stringWidth(footerText) / 2, 152, footerText);

      // Left soft-key label, centred on x 33, shown only when the text popup offers a choice.
      if (offersChoice)
      {
        Assets.fonts[1].drawString(g, 33 - Assets.fonts[1].stringWidth(ChunkRecord.translate("s37")) / 2, 152,
                ChunkRecord.translate("s37"));
      }

      // Dialog popups get their own left label
      if ((mode == 7) | (mode == 8))
      {
        Assets.fonts[1].drawString(g, 33 - Assets.fonts[1].stringWidth(ChunkRecord.translate("s38")) / 2, 152,
                ChunkRecord.translate("s38"));
      }
    }

    if (mode == 3)
    {

      panel.paintButton(g, 0xCAB293, columnX, detailY, columnWidth, detailHeight, "s31");

      panel.paintButton(g, 0xCAB293, columnX, statsY, columnWidth, statsHeight, "s20");

      // Each icon is spaced by its frame width plus a 12-pixel gap.
      int iconStep = Assets.sprites[5].getFrameWidth(8) + 12;
      int valueDy = Assets.sprites[5].getFrameHeight(8) + 2;
      // Centres five icons, leaving out the trailing gap: with 10-pixel frames the step is 22,
      // (116 - 110 + 12)/2 = 9, so iconX = 6 + 9 = 15.
      int iconX = columnX + (columnWidth - (iconStep * 5) + 12) / 2;
      int iconY = statsY + font.getHeight() + 2 + Assets.sprites[11].getFrameWidth(7);

      // Row of icons, each with its values below
      Assets.sprites[5].drawFrame(g, 11, iconX, iconY);
      ChunkRecord.appendInt(ChunkRecord.getUnit(detailUnit).attackSkill, lineBuffer);
      font.drawString(g, iconX + 2, iconY + valueDy, lineBuffer);

      Assets.sprites[5].drawFrame(g, 17, iconX + iconStep, iconY);
      // Second icon shows a current value and a kind base value joined by a colon; tempBuffer
      // collects the second number before it is appended.
      ChunkRecord.appendInt(ChunkRecord.getUnit(detailUnit).originX, lineBuffer);
      lineBuffer.append(":");
      ChunkRecord.appendInt(ChunkRecord.getBaseHealth(ChunkRecord.getUnit(detailUnit).kind), tempBuffer);
      lineBuffer.append((Object) tempBuffer);

      // Two-part values are centred under the icon with a 7-pixel shift; single values are drawn
      // from the icon's x plus 2.
      font.drawString(g, iconX + iconStep - (font.stringWidth(lineBuffer) / 2) + 7, iconY + valueDy,
              lineBuffer);

      Assets.sprites[5].drawFrame(g, 13, iconX + 2 * iconStep, iconY);
      // The carry weight is divided by 8 before display.
      ChunkRecord.appendInt(ChunkRecord.getCarryWeight(detailUnit) / 8, lineBuffer);
      lineBuffer.append(":");
      ChunkRecord.appendInt(ChunkRecord.getUnit(detailUnit).defense, tempBuffer);
      lineBuffer.append((Object) tempBuffer);
      font.drawString(g, iconX + 2 * iconStep - font.stringWidth(lineBuffer) / 2 + 7, iconY + valueDy,
              lineBuffer);

      Assets.sprites[5].drawFrame(g, 8, iconX + 3 * iconStep, iconY);
      ChunkRecord.appendInt(ChunkRecord.getUnit(detailUnit).actionPoints, lineBuffer);
      lineBuffer.append(":");
      ChunkRecord.appendInt(ChunkRecord.getBaseActionPoints(ChunkRecord.getUnit(detailUnit).kind), tempBuffer);
      lineBuffer.append((Object) tempBuffer);
      font.drawString(g, iconX + 3 * iconStep - font.stringWidth(lineBuffer) / 2 + 7, iconY + valueDy,
              lineBuffer);

      Assets.sprites[5].drawFrame(g, 14, iconX + 4 * iconStep, iconY);
      ChunkRecord.appendInt(ChunkRecord.getUnit(detailUnit).originY, lineBuffer);
      font.drawString(g, iconX + 4 * iconStep + 2, iconY + valueDy, lineBuffer);

      // The kind label sits just above the first description line, on the same line that
      // openDetail reserved in listHeight.
      Assets.fonts[0].drawString(g, listX, listY - font.getBaseline() - 1 - 3, kindLabel);

      // The detail popup's own left soft-key label, drawn at y 152.
      font.drawString(g, 33 - font.stringWidth(ChunkRecord.translate("s8")) / 2, 152, ChunkRecord.translate("s8"));
    }

    if (mode == 5)
    {
      int dy = (font.getHeight() + STRIPE_SPACING);
      int y = listY;

      // Background stripes
      drawStripes(g, listX, y - STRIPE_SPACING, listWidth, 9, dy);

      // One row per rank 1 to 9: the translated label plus the rank on the left, and the score
      // aligned right.
      for (int i = 0; i < 9; i++)
      {
        ChunkRecord.appendInt(i + 1, lineBuffer);
        lineBuffer.insert(0, " ");
        lineBuffer.insert(0, ChunkRecord.translate("s15"));
        font.drawString(g, listX + MARGIN, y - STRIPE_SPACING, lineBuffer);
        // Scores are taken from every fourth slot of scoreTable, starting at index 3.
        ChunkRecord.appendInt(GameState.scoreTable[i * 4 + 3], lineBuffer);
        font.drawString(g, listX + listWidth - font.stringWidth(lineBuffer) - MARGIN, y - STRIPE_SPACING,
                lineBuffer);

        y += dy;
      }

      footerText = ChunkRecord.translate("s35");
      Assets.fonts[1].drawString(g, 28 - Assets.fonts[1].stringWidth(footerText) / 2, 152, footerText);
    }

    if (mode == 6)
    {
      int dy = (font.getHeight() + STRIPE_SPACING);
      int y = listY + dy;

      // Background stripes
      drawStripes(g, listX, listY - STRIPE_SPACING, listWidth, 11, dy);

      // Heading
      if (recordsMap == 0)
      {
        // Cleared explicitly because the heading appends the translated text rather than
        // formatting a number.
        lineBuffer.delete(0, lineBuffer.length());
        lineBuffer.append(ChunkRecord.translate("m69"));
      } else
      {
        ChunkRecord.appendInt(recordsMap, lineBuffer);
        lineBuffer.insert(0, " ");
        lineBuffer.insert(0, ChunkRecord.translate("s15"));
      }
      font.drawString(g, (SCREEN_WIDTH - font.stringWidth(lineBuffer)) / 2, listY - STRIPE_SPACING, lineBuffer);

      try
      {

        // Record layout: an int count, then for each entry an int rank, a UTF name, an int score,
        // an int length and that many extra bytes.
        ByteArrayInputStream bais = new ByteArrayInputStream(recordData);
        DataInputStream dis = new DataInputStream(bais);

        int size = dis.readInt();
        for (int i = 0; i < size; i++)
        {

          int rank = dis.readInt();
          String name = dis.readUTF();
          int score = dis.readInt();
          int restLength = dis.readInt();
          // Skip the remaining record bytes
          dis.read(new byte[restLength], 0, restLength);

          // The player's own row is marked by filling its stripe with a different colour before
          // the text is drawn.
          if (name.equals(GameState.userName))
          {
            g.setColor(0x90A6BB);
            g.fillRect(listX, y - STRIPE_SPACING, listWidth, dy);
          }

          ChunkRecord.appendInt(rank, lineBuffer);
          lineBuffer.append(".");
          font.drawString(g, listX + MARGIN, y - STRIPE_SPACING, lineBuffer);

          font.drawString(g, listX + 16, y - STRIPE_SPACING, name);

          ChunkRecord.appendInt(score, lineBuffer);
          font.drawString(g, listX + listWidth - font.stringWidth(lineBuffer) - MARGIN, y - STRIPE_SPACING,
                  lineBuffer);

          y += dy;
        }
      } catch (Exception e)
      {
        e.printStackTrace();
      }
    }

    if (mode == 4)
    {

      int dy = (font.getHeight() + STRIPE_SPACING);
      int y = listY + STRIPE_SPACING;

      // Five stripes even when six rows were laid out; the record line then appears below the
      // striped area.
      drawStripes(g, listX, y - STRIPE_SPACING, listWidth, 5, dy);

      font.drawString(g, listX + (listWidth - font.stringWidth(ChunkRecord.translate("s25"))) / 2, listY, ChunkRecord.translate("s25"));

      
      y += dy;
      font.drawString(g, listX + 10, y, ChunkRecord.translate("s26"));
      ChunkRecord.appendInt(GameState.attackCount, lineBuffer);
      font.drawString(g, listX + listWidth - font.stringWidth(lineBuffer) - 10, y, lineBuffer);

      y += dy;
      font.drawString(g, listX + 10, y, ChunkRecord.translate("s27"));
      ChunkRecord.appendInt(GameState.damageTaken, lineBuffer);
      font.drawString(g, listX + listWidth - font.stringWidth(lineBuffer) - 10, y, lineBuffer);

      y += dy;
      font.drawString(g, listX + 10, y, ChunkRecord.translate("s28"));
      ChunkRecord.appendInt(GameState.turnsPlayed, lineBuffer);
      font.drawString(g, listX + listWidth - font.stringWidth(lineBuffer) - 10, y, lineBuffer);

      y += dy;
      font.drawString(g, listX + 10, y, ChunkRecord.translate("s29"));
      // The fourth row is computed from the three statistics above rather than read directly.
      ChunkRecord.appendInt(
              ChunkRecord.challengeScore(GameState.attackCount, GameState.turnsPlayed,
                      GameState.damageTaken), lineBuffer);
      font.drawString(g, listX + listWidth - font.stringWidth(lineBuffer) - 10, y, lineBuffer);

      y += dy;
      
      // Only with a new record are the extra line and the left soft-key label drawn.
      if (hasExtraOption)
      {
        font.drawString(g, listX + (listWidth - font.stringWidth(ChunkRecord.translate("s30"))) / 2, y,
                ChunkRecord.translate("s30"));
        
        footerText = ChunkRecord.translate("s35");

        Assets.fonts[1].drawString(g, 33 - Assets.fonts[1].stringWidth(footerText) / 2, 152, footerText);

      }
    }

    // bodyText is non-null only in text, detail and list popups; it is drawn last, above the panel
    // and stripes.
    if (bodyText != null)
    {
      drawWrappedText(g, listX, listY, listWidth, bodyText);
    }
  }

  /**
   * Draw wrapped text
   */
  private static void drawWrappedText(Graphics g, int x, int y, int w, String text)
  {

    int from;
    int to;
    int i;
    if (scrollable)
    {
      // Last character index on the current page, limited to the final line: lineCount 25,
      // linesPerPage 10, scrollPos 2 gives 30 > 25, so breakPoints[24] is used.
      to = linesPerPage * (scrollPos + 1) > lineCount ? breakPoints[lineCount - 1] : breakPoints[linesPerPage
              * (scrollPos + 1) - 1];
      i = scrollPos * linesPerPage;
      // The page starts one character past the previous line's break: page 2 starts at
      // breakPoints[19] + 1.
      from = scrollPos == 0 ? 0 : breakPoints[i - 1] + 1;
    } else
    {
      // Without scrolling, the loop runs through the whole string from the first line.
      to = text.length() - 1;
      from = 0;
      i = 0;
    }

    int lineY = y;
    // A do-while always draws at least one line, even for empty text.
    do
    {
      int lineEnd = breakPoints[i++];
      // A line starting with the heading tag has the tag skipped and is centred in the width.
      if (text.startsWith(SYMBOL_HEADING, from))
      {
        from += 2;

        int width = font.stringWidth(text.substring(from, lineEnd));
        font.drawSubstring(g, x + (w - width) / 2, lineY, text, from, lineEnd);
      } else
      {
        font.drawSubstring(g, x, lineY, text, from, lineEnd);
      }
      // Skipping the break character means spaces and newlines at line ends are never drawn.
      from = lineEnd + 1;

      lineY += (font.getHeight() + STRIPE_SPACING);

    } while (from <= to);
  }

  /**
   * Draw background stripes
   */
  private static void drawStripes(Graphics g, int x, int y, int w, int n, int h)
  {
    boolean dark = true;
    for (int i = 0; i < n; i++)
    {
      // Two colours alternate, starting with the darker one.
      g.setColor(dark ? 0xCEB068 : 0xE2C682);
      g.fillRect(x, y + i * h, w, h);
      dark = !dark;
    }
  }

  /**
   * Wrap text, returns the index of the last line
   */
  private static int wrapText(String text, int width)
  {
    int row = 0;
    int lineWidth = 0;
    // For empty text to is -1, the loop is skipped, breakPoints[0] becomes -1 and 0 is returned,
    // that is one line.
    int to = text.length() - 1;
    int i = 0;
    while (i <= to)
    {
      // Greedy wrap: the width of each character is added, and the position of the most recent
      // break character on this row is kept.
      lineWidth += font.charWidth(text.charAt(i));
      if (isBreakChar(text.charAt(i)))
        breakPoints[row] = i;
      if (isNewline(text.charAt(i)))
        lineWidth = width + 1;
      i++;
      if (lineWidth <= width)
        continue;
      // On overflow, scanning restarts after the last break: width 12, 5-pixel chars, "ab cd": the
      // space at 2 brings the sum to 15, so row 0 ends at 2 and scanning resumes at 3.
      lineWidth = 0;
      i = breakPoints[row] + 1;
      row++;
      // Rows are capped at 60; any text beyond that is left out of the layout.
      if (row == 60)
      { // Trim if too big
        break;
      }
    }
    // The last row ends at the string's final character, and breakPoints has 61 slots so that
    // index 60 also fits.
    breakPoints[row] = to;
    return row;
  }

  /**
   * Test whether a character is a break-character
   */
  private static final boolean isBreakChar(char c)
  {
    // Break characters are space, hyphen, period, comma and newline.
    for (int i = 0; i < breaksLen;)
    {
      if (c == SYMBOL_BREAKS.charAt(i++))
        return true;
    }
    return false;
  }

  /**
   * Test whether a character is a newline character
   */
  private static final boolean isNewline(char c)
  {
    if (c == '\n')
      return true;
    return false;
  }

}
