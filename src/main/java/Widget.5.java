/*
 * Builds the text of menu rows and draws the menu and the in-game overlay. buildMenuLabels turns
 * the item codes in menuItems into the parallel menuLabels array, reading settings and record
 * slots from Config. drawMenu draws the visible rows through drawMenuRow and runs the slide-in and
 * slide-out animations, acting on selectedItem once the slide-out ends. The in-game half draws the
 * action panel from the layout bytes, arrows for off-screen units, bars over units and the cursor.
 * State is mostly static and shared, including the point scratch array and the text buffer, so
 * labels must be built before anything reads menuLabels.
 */
import java.util.Random;
import java.util.Vector;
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
    public int level;
    public int type;
    public int state;
    public int[] data;
    public int[] params;
    public int[] extra;
    public String name;
    public int x;
    public int maxHealth;
    /**
     * Read with maxHealth in drawUnitBars to size and colour the bar, so a unit at 50 of 100 gets
     * a 12 pixel bar.
     */
    public int health;
    public static int rowHeight;
    public static int menuLeft;
    /**
     * Five bytes per action entry (number, button x, button y, counter x, counter y), followed at
     * indexes 40 and 41 by the panel offset, so up to eight entries fit before the panel bytes.
     */
    public static byte[] layout;
    /**
     * Item codes, one per menu row; the last two also supply the soft-key labels, and in the
     * action panel each code minus 10 picks an icon frame.
     */
    public static int[] menuItems;
    /**
     * Index among the visible rows, not into menuItems; scrollOffset is added to reach the label.
     */
    public static int selectedRow;
    public static int scrollOffset;
    public static int visibleRows;
    public static int menuResult;
    /**
     * Parallel to menuItems and filled by buildMenuLabels; drawMenu reads entry row +
     * scrollOffset, so scrollOffset + visibleRows must stay within its length.
     */
    public static String[] menuLabels;
    /**
     * 0 draws the menu still, 1 runs the slide-in and 2 runs the slide-out, as handled in
     * drawMenu.
     */
    public static int menuAnimation;
    public static int selectedItem;
    /**
     * Per visible row: frames left to animate in the slide-in, counted down once the row's wait is
     * over.
     */
    public static int[] rowSteps;
    /**
     * Per visible row: frames to skip before the row starts to slide in; a row is not drawn while
     * its wait is above zero.
     */
    public static int[] rowWait;
    /**
     * Per visible row: current y of a sliding row, moved 9 pixels up per frame while its steps
     * exceed 1.
     */
    public static int[] rowPositions;
    /**
     * Horizontal offset of all rows during the slide-out; lowered by 30 each frame.
     */
    public static int menuX;
    public static int menuY;
    /**
     * Cursor position before the 40 and 20 pixel shift that drawCursor applies, the same shift
     * used for units.
     */
    public static int cursorX;
    public static int cursorY;
    /**
     * Picks a pair of cursor frames; mode 3 also shows cursorValue beside the cursor.
     */
    public static int cursorMode;
    public static int cursorFrame;
    /**
     * Two-element scratch array holding x then y, rewritten in place by toScreen; shared by the
     * drawing loops.
     */
    public static int[] point;
    /**
     * Shared buffer that formatNumber fills just before each number is drawn, so a number must be
     * drawn before the next one is formatted.
     */
    public static StringBuffer text;
    public static String message;
    public static int cursorValue;
    /**
     * Four icons per visible row, indexed icon + row * 4 in drawMenuRow.
     */
    public static Vector menuIcons;
    public static int selectedUnit;
    /**
     * Indexed by unit type; the bar is drawn that many pixels plus 5 above the unit.
     */
    public static byte[] unitHeights;
    public int y;
    /**
     * The unit's bar is drawn only while this is 0.
     */
    public int hideDelay;
    public boolean playerOwned;
    public boolean visible;
    /**
     * A negative value means no action; 0 or more draws the progress strip and is passed to
     * actionDuration.
     */
    public int actionType;
    public int actionProgress;
    public int offsetX;
    public int offsetY;

    /**
     * Fills menuLabels from menuItems. Plain items get text key "m" plus the code plus the suffix
     * chosen in the first switch; items that leave the suffix empty fall through to the record
     * switch. Item codes of 100 and up become numbered entries, so 100 gives the "s15" text
     * followed by 1.
     */
    public static void buildMenuLabels() {
        menuLabels = new String[menuItems.length];
        // the suffix carries over between rows unless a row builds a record label
        String suffix = "";
        for (int row = 0; row < menuItems.length; row++) {
            int item = menuItems[row];
            // Numbered entries skip the suffix logic, so they neither read nor change the carried
            // suffix.
            if (item >= 100) {
                menuLabels[row] = new StringBuffer().append(getString("s15")).append(" ").append(item - 99).toString();
                continue;
            }
            switch (item) {
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                case 41:
                case 42:
                case 43:
                case 44:
                case 52:
                case 53:
                case 58:
                case 60:
                case 61:
                case 65:
                case 66:
                case 67:
                case 69:
                case 70:
                case 71:
                case 72:
                case 80:
                    // These items only need a trailing space, but it also makes the suffix
                    // non-empty so the label is built from its "m" key.
                    suffix = " ";
                    break;
                case 26:
                    suffix = new StringBuffer().append(": ").append(getString(Config.soundOption == 0 ? "m36" : "m40")).toString();
                    break;
                case 27:
                    suffix = new StringBuffer().append(": ").append(getString(Config.vibrationOption == 0 ? "m36" : "m40")).toString();
                    break;
                case 28: {
                    int difficulty = Config.difficulty;
                    if (difficulty == 0) {
                        suffix = getString("m37");
                    }
                    if (difficulty == 1) {
                        suffix = getString("m38");
                    }
                    if (difficulty == 2) {
                        suffix = getString("m39");
                    }
                    suffix = new StringBuffer().append(": ").append(suffix).toString();
                    break;
                }
                case 29: {
                    int speed = Config.speed;
                    // Speed maps to the texts in reverse of difficulty: speed 2 gives "m37" and
                    // speed 0 gives "m39".
                    if (speed == 2) {
                        suffix = getString("m37");
                    }
                    if (speed == 1) {
                        suffix = getString("m38");
                    }
                    if (speed == 0) {
                        suffix = getString("m39");
                    }
                    suffix = new StringBuffer().append(": ").append(suffix).toString();
                    break;
                }
                case 30:
                    suffix = new StringBuffer().append(": ").append(getString("lang")).toString();
                    break;
                case 57:
                    // The text key is built from the mode, so mode 0 uses "m54" and mode 1 uses
                    // "m55".
                    suffix = new StringBuffer().append(" ")
                            .append(getString(new StringBuffer().append("m").append(Config.mode + 54).toString())).toString();
                    break;
                case 59:
                    // With no progress a placeholder is shown; otherwise the level is shown
                    // counting from 1, so level index 0 reads " 1".
                    if (Config.progress == 0) {
                        suffix = " --";
                        break;
                    }
                    suffix = new StringBuffer().append(" ").append(Config.currentLevel() + 1).toString();
                    break;
                case 73:
                    suffix = new StringBuffer().append(": ").append(getString(Config.hintsOption == 0 ? "m36" : "m40")).toString();
                    break;
                case 75:
                    suffix = new StringBuffer().append(": ").append(getString(Config.autoSaveOption == 0 ? "m79" : "m78")).toString();
                    break;
                case 76:
                    suffix = new StringBuffer().append(": ").append(getString(Config.helpOption == 0 ? "m79" : "m78")).toString();
                    break;
                case 77: {
                    int detail = Config.detail;
                    if (detail == 0) {
                        suffix = getString("m36");
                    }
                    if (detail == 1) {
                        suffix = getString("m37");
                    }
                    if (detail == 2) {
                        suffix = getString("m38");
                    }
                    // Detail has four settings and reuses "m36" through "m39" in order.
                    if (detail == 3) {
                        suffix = getString("m39");
                    }
                    suffix = new StringBuffer().append(": ").append(suffix).toString();
                    break;
                }
                default:
                    break;
            }
            // A non-empty suffix means the row is a plain item: its label is its own text followed
            // by the suffix.
            if (suffix != "") {
                menuLabels[row] = new StringBuffer().append(getString(new StringBuffer().append("m").append(menuItems[row]).toString()))
                        .append(suffix).toString();
            } else {
                // record slots of the second campaign follow those of the first
                int base = Config.secondCampaign ? 5 : 0;
                // Slot within the current campaign: 0 for items 45 and 63, 1 to 4 for the pairs
                // below, added to base to pick the record.
                int slot = 0;
                switch (menuItems[row]) {
                    case 46:
                    case 49:
                        slot = 1;
                        break;
                    case 47:
                    case 50:
                        slot = 2;
                        break;
                    case 48:
                    case 51:
                        slot = 3;
                        break;
                    case 62:
                    case 64:
                        slot = 4;
                        break;
                    default:
                        break;
                }
                switch (menuItems[row]) {
                    case 45:
                    case 63: {
                        // In the second campaign these items read slot 0 of that campaign (record
                        // 5) and show a level and time; in the first they read record 0 and show
                        // the "s14" text with only the time.
                        if (Config.secondCampaign) {
                            int recordLevel = recordLevel(base) + 1;
                            long time = recordTime(base);
                            if (recordLevel == -1 | time == -1L) {
                                suffix = getString("s16");
                                break;
                            }
                            suffix = new StringBuffer().append(getString("s15")).append(" ").append(recordLevel)
                                    .append(" ").append(formatTime(time)).toString();
                            break;
                        }
                        int recordLevel = recordLevel(0) + 1;
                        long time = recordTime(0);
                        if (recordLevel == -1 | time == -1L) {
                            suffix = getString("s16");
                            break;
                        }
                        suffix = new StringBuffer().append(getString("s14")).append(" ").append(formatTime(time)).toString();
                        break;
                    }
                    case 46:
                    case 47:
                    case 48:
                    case 49:
                    case 50:
                    case 51:
                    case 62:
                    case 64: {
                        // Example: item 47 in the second campaign reads record 2 + 5 = 7, shown as
                        // the "s15" text, the level counting from 1 and the time from formatTime.
                        int recordLevel = recordLevel(slot + base) + 1;
                        long time = recordTime(slot + base);
                        if (recordLevel == -1 | time == -1L) {
                            suffix = getString("s16");
                            break;
                        }
                        suffix = new StringBuffer().append(getString("s15")).append(" ").append(recordLevel)
                                .append(" ").append(formatTime(time)).toString();
                        break;
                    }
                    default:
                        break;
                }
                // Items matched by neither switch reach this line with an empty suffix and so get
                // an empty label.
                menuLabels[row] = suffix;
                // Clearing the suffix here keeps a record text from being carried into the next
                // row as a suffix.
                suffix = "";
            }
        }
    }

    /**
     * Draws nothing when no background image is loaded.
     */
    public static void drawBackground(Graphics graphics) {
        if (Assets.background != null) {
            graphics.drawImage(Assets.background, 0, 0, 0);
        }
    }

    public static void drawMenu(Graphics graphics) {
        // Every call marks the screen for redraw, since all three animation states change or may
        // change what is shown.
        Screen.dirty = true;
        switch (menuAnimation) {
            case 0: {
                int rowY = menuY;
                for (int row = 0; row < visibleRows; row++) {
                    // Still menu: rows are stacked rowHeight apart from menuY, and only the
                    // selected row gets the highlighted frames.
                    drawMenuRow(graphics, 0, rowY, row, menuLabels[row + scrollOffset], Assets.fonts[0], row == selectedRow);
                    rowY += rowHeight;
                }
                return;
            }
            case 1: {
                // rows slide in one after another
                int rowY = menuY;
                for (int row = 0; row < visibleRows; row++) {
                    // Example with steps 5 once the wait is over: steps drop to 4, 3 and 2 while
                    // the row moves up 9 pixels each time, then to 1 and 0 while it is drawn at
                    // its resting y.
                    rowWait[row]--;
                    if (rowWait[row] <= 0) {
                        rowSteps[row]--;
                        int drawY;
                        if (rowSteps[row] > 1) {
                            rowPositions[row] = rowPositions[row] - 9;
                            drawY = rowPositions[row];
                        } else {
                            drawY = rowY;
                        }
                        // No row is highlighted while rows slide in.
                        drawMenuRow(graphics, 0, drawY, row, menuLabels[row + scrollOffset], Assets.fonts[0], false);
                    }
                    rowY += rowHeight;
                }
                // The last visible row ends the slide-in, so its wait and steps must be the
                // longest for every row to settle first.
                if (rowSteps[visibleRows - 1] == 0) {
                    menuAnimation = 0;
                    return;
                }
                break;
            }
            case 2: {
                // rows slide out to the left, then the chosen item is acted on
                int rowX = menuX;
                int rowY = menuY;
                for (int row = 0; row < visibleRows; row++) {
                    drawMenuRow(graphics, rowX, rowY, row, menuLabels[row + scrollOffset], Assets.fonts[0], row == selectedRow);
                    rowY += rowHeight;
                }
                // Starting from 0, menuX reaches -270 after nine frames, the first value past the
                // 246 limit that ends the slide-out.
                menuX -= 30;
                if (-menuX > 246) {
                    // The animation is cleared before the dispatch, so items with no case here
                    // simply leave the menu standing still.
                    menuAnimation = 0;
                    int menu;
                    switch (selectedItem) {
                        case 20:
                            Config.secondCampaign = false;
                            menu = 10;
                            break;
                        case 21:
                            // These branches change Config.state or start a game and return
                            // without opening another menu.
                            if (hasSavedGame()) {
                                Config.state = 5;
                                return;
                            }
                            Game.reset();
                            Config.state = 0;
                            return;
                        case 22:
                            menu = 6;
                            break;
                        case 23:
                            menu = Config.secondCampaign ? 12 : 5;
                            break;
                        case 24:
                            menu = 3;
                            break;
                        case 25:
                            menu = 15;
                            break;
                        case 32: {
                            // go back to the menu this one was opened from
                            int previous = previousMenu();
                            switch (previous) {
                                case 3:
                                case 6:
                                case 7:
                                case 8:
                                case 10:
                                case 11:
                                    // The parent depends on whether a game is running and whether
                                    // a saved game exists; returning from menu 3 selects row 2,
                                    // the others the pending slot.
                                    openMenu(!Config.inGame() ? 1 : hasSavedGame() ? 9 : 2, true);
                                    selectSlot(previous == 3 ? 2 : Config.pendingSlot);
                                    break;
                                case 5:
                                case 12:
                                    openMenu(!Config.inGame() ? Config.secondCampaign ? 11 : 10 : hasSavedGame() ? 9 : 2, true);
                                    selectSlot(Config.pendingSlot);
                                    break;
                                case 13:
                                    openMenu(11, true);
                                    selectSlot(Config.pendingSlot);
                                    break;
                                case 14:
                                case 16:
                                    openMenu(13, true);
                                    selectSlot(Config.pendingSlot);
                                    break;
                                default:
                                    return;
                            }
                            Config.pendingSlot = 0;
                            return;
                        }
                        case 33:
                            menu = 8;
                            break;
                        case 34:
                            menu = hasSavedGame() ? 9 : 2;
                            break;
                        case 41:
                            menu = 4;
                            break;
                        case 57:
                            Config.startGame();
                            return;
                        case 58:
                            Config.secondCampaign = true;
                            menu = 11;
                            break;
                        case 67:
                            menu = 13;
                            break;
                        case 68:
                            menu = 16;
                            break;
                        case 70:
                            menu = 14;
                            break;
                        default:
                            return;
                    }
                    // Opens the menu chosen above with the shared flag set.
                    openMenu(menu, true);
                }
                break;
            }
            default:
                break;
        }
    }

    public static void drawMenuFrame(Graphics graphics) {
        // Nothing is drawn during the slide-in.
        if (menuAnimation == 1) {
            return;
        }
        // The bar is aligned so its bottom edge sits at y 320.
        int frameY = 320 - Assets.sprites[9].frameHeight(10);
        Assets.sprites[9].drawFrame(graphics, 10, 0, frameY);
        // Five 16 pixel tiles fill x 11 to 90, so the piece at x 91 follows the last tile at 75
        // directly.
        for (int i = 0; i < 5; i++) {
            Assets.sprites[9].drawFrame(graphics, 11, 11 + i * 16, frameY);
        }
        Assets.sprites[9].drawFrame(graphics, 12, 91, frameY);
        Assets.sprites[9].drawFrame(graphics, 13, 159, frameY);
        // Four tiles from x 165 end at 228, just before the end piece at 229.
        for (int i = 0; i < 4; i++) {
            Assets.sprites[9].drawFrame(graphics, 11, 165 + i * 16, frameY);
        }
        Assets.sprites[9].drawFrame(graphics, 14, 229, frameY);
    }

    public static void drawSoftKeys(Graphics graphics) {
        // Outside a game the soft keys are hidden during the slide-in; in a game they are always
        // drawn.
        if (!Config.inGame() & menuAnimation == 1) {
            return;
        }
        int leftX = 54;
        int rightX = 200;
        if (Config.inGame()) {
            leftX = 49;
            rightX = 207;
        }
        // the last two labels belong to the soft keys
        Assets.fonts[1].drawString(graphics, leftX - Assets.fonts[1].stringWidth(menuLabels[menuItems.length - 2]) / 2, 308, menuLabels[menuItems.length - 2]);
        Assets.fonts[1].drawString(graphics, rightX - Assets.fonts[1].stringWidth(menuLabels[menuItems.length - 1]) / 2, 308, menuLabels[menuItems.length - 1]);
    }

    /**
     * Draws one row: body frames, the row's icons when the menu is still, then the border frames
     * over them and the label centred at rowX + 93. Selected rows use body frames 7 to 9 instead
     * of 4 to 6.
     */
    public static void drawMenuRow(Graphics graphics, int rowX, int rowY, int row, String label, Widget font, boolean selected) {
        int leftFrame;
        int middleFrame;
        int rightFrame;
        if (selected) {
            leftFrame = 7;
            middleFrame = 8;
            rightFrame = 9;
        } else {
            leftFrame = 4;
            middleFrame = 5;
            rightFrame = 6;
        }
        Assets.sprites[9].drawFrame(graphics, leftFrame, rowX + 20, rowY + 3);
        Assets.sprites[9].drawFrame(graphics, middleFrame, rowX + 25, rowY + 3);
        Assets.sprites[9].drawFrame(graphics, middleFrame, rowX + 89, rowY + 3);
        Assets.sprites[9].drawFrame(graphics, rightFrame, rowX + 153, rowY + 3);
        // Icons are only drawn in the still menu, since during the slide-in each row's row index
        // no longer matches its drawn y.
        if (menuAnimation == 0) {
            for (int i = 0; i < 4; i++) {
                ((Widget) menuIcons.elementAt(i + row * 4)).paint(graphics, rowX + 24, rowY + 5);
            }
        }
        // Border frames are drawn after the body and icons so they overlap them.
        Assets.sprites[9].drawFrame(graphics, 0, rowX, rowY);
        Assets.sprites[9].drawFrame(graphics, 1, rowX + 26, rowY);
        Assets.sprites[9].drawFrame(graphics, 2, rowX + 26, rowY + 18);
        Assets.sprites[9].drawFrame(graphics, 3, rowX + 173, rowY + 4);
        font.drawString(graphics, rowX + 93 - font.stringWidth(label) / 2, rowY + 6, label);
    }

    public static void drawActionMenu(Graphics graphics) {
        // The panel's position comes from layout bytes 40 and 41, offset from the base point 48,
        // 114.
        Assets.sprites[8].drawFrame(graphics, 6, 48 + layout[40], 114 + layout[41]);
        for (int i = 0; i < visibleRows; i++) {
            // each entry has five layout bytes: number, button x/y, counter x/y
            Assets.sprites[8].drawFrame(graphics, i == selectedRow ? 4 : 3, 48 + layout[i * 5 + 1], 114 + layout[i * 5 + 2]);
            Assets.sprites[8].drawFrame(graphics, 5, 48 + layout[i * 5 + 3], 114 + layout[i * 5 + 4]);
            formatNumber(layout[i * 5 + 0], text);
            Assets.fonts[0].drawBuffer(graphics, 48 + layout[i * 5 + 3] + 3, 114 + layout[i * 5 + 4], text);
            // The icon frame is the item code minus 10, so item code 12 shows frame 2 inside the
            // button.
            Assets.sprites[5].drawFrame(graphics, menuItems[i] - 10, 48 + layout[i * 5 + 1] + 11, 114 + layout[i * 5 + 2] + 10);
        }
    }

    public static void drawOffscreenMarkers(Graphics graphics) {
        for (int i = 0; i < unitCount(); i++) {
            // Only units that are not removed, are active, have owner 0 and are outside the view
            // get an arrow.
            if (!isRemoved(i) & isActiveUnit(i) & ownerOf(i) == 0 && !isVisible(unitAt(i).x, unitAt(i).y)) {
                point[0] = unitAt(i).x;
                point[1] = unitAt(i).y;
                toScreen(point, 0);
                // offset from the screen centre
                int dx = point[0] - 120 - 40;
                int dy = point[1] - 142 - 20;
                int markerX;
                int markerY;
                int side;
                // The edge is chosen by which offset passes its half-size first. Example: dx 60
                // and dy 300 give 158 against -60, so the arrow goes on the bottom edge at x 60 *
                // 142 / 300 + 120 = 148.
                if (abs(dy) - 142 > abs(dx) - 120) {
                    markerX = dx * 142 / abs(dy) + 120;
                    if (dy > 0) {
                        markerY = 277;
                        side = 0;
                    } else {
                        markerY = 0;
                        side = 1;
                    }
                } else {
                    // Side edges scale dy by 120 over the horizontal distance so the arrow lies on
                    // the line towards the unit.
                    markerY = dy * 120 / abs(dx) + 142;
                    if (dx > 0) {
                        markerX = 235;
                        side = 2;
                    } else {
                        markerX = 0;
                        side = 3;
                    }
                }
                int frame;
                // Sides 0 to 3 are bottom, top, right and left, mapped to arrow frames 16, 15, 18
                // and 17.
                switch (side) {
                    case 0:
                        frame = 16;
                        break;
                    case 1:
                        frame = 15;
                        break;
                    case 2:
                        frame = 18;
                        break;
                    case 3:
                        frame = 17;
                        break;
                    default:
                        continue;
                }
                Assets.sprites[8].drawFrame(graphics, frame, markerX, markerY);
            }
        }
    }

    public static void drawUnitBars(Graphics graphics) {
        for (int i = 0; i < unitCount(); i++) {
            Widget unit = unitAt(i);
            int height = unitHeights[unit.type] + 5;
            // Bars are drawn for visible units whose hide delay has run out, whoever owns them.
            if (unit.visible & unit.hideDelay == 0) {
                point[0] = unit.x;
                point[1] = unit.y;
                toScreen(point, 0);
                int screenY = point[1] - 20 + unit.offsetY;
                int screenX = point[0] - 40 + unit.offsetX;
                graphics.setColor(0x101010);
                graphics.fillRect(screenX - 12, screenY - height - 4, 24, 4);
                int unitMaxHealth = unit.maxHealth;
                // The bar is 24 pixels at full health; the colour index runs from 100 at full
                // health down to -30 at zero, so half health gives 35.
                int barWidth = unit.health * 24 / unitMaxHealth;
                graphics.setColor(healthColor(unit.health * 130 / unitMaxHealth - 30));
                graphics.fillRect(screenX - 12, screenY - height - 4, barWidth, 4);
                graphics.setColor(0xE0E0E0);
                graphics.drawRect(screenX - 12 - 1, screenY - height - 4 - 1, 24, 5);
                if (unit.playerOwned) {
                    if (unit.actionType >= 0) {
                        // The progress strip is drawn along the top two pixels of the bar, 24
                        // pixels wide once the progress reaches the action's duration.
                        int progressWidth = unit.actionProgress * 24 / actionDuration(unit.actionType);
                        graphics.setColor(0x4040FF);
                        graphics.fillRect(screenX - 12, screenY - height - 4, progressWidth - 1, 2);
                    }
                    formatNumber(unit.level, text);
                    // The unit's level is drawn centred above the bar, measured with the second
                    // font but drawn with the first.
                    Assets.fonts[0].drawBuffer(graphics, screenX - 1 - Assets.fonts[1].bufferWidth(text) / 2, screenY - height - 6 - Assets.fonts[1].fontHeight(), text);
                    if (i == selectedUnit) {
                        // the marker changes when any neighbouring tile is occupied
                        int frame;
                        // Looks up layers 1 and 2 at the eight tiles around the unit's position;
                        // any hit switches to the second pair of marker frames.
                        if (objectAt(unit.x, unit.y + 1, 1) == -1 && objectAt(unit.x + 1, unit.y, 2) == -1
                                && objectAt(unit.x + 1, unit.y + 1, 1) == -1 && objectAt(unit.x + 1, unit.y + 1, 2) == -1
                                && objectAt(unit.x + 1, unit.y + 2, 1) == -1 && objectAt(unit.x + 2, unit.y + 1, 2) == -1
                                && objectAt(unit.x + 2, unit.y + 2, 1) == -1 && objectAt(unit.x + 2, unit.y + 2, 2) == -1) {
                            frame = cursorFrame;
                        } else {
                            frame = cursorFrame + 2;
                        }
                        // The marker is centred using the size of cursorFrame even when frame
                        // cursorFrame + 2 is drawn.
                        Assets.sprites[7].drawFrame(graphics, frame, screenX - Assets.sprites[7].frameWidth(cursorFrame) / 2, screenY - Assets.sprites[7].frameHeight(cursorFrame) / 2);
                    }
                }
            }
        }
    }

    public static void drawCursor(Graphics graphics) {
        // Each mode owns two consecutive frames, so mode 3 with cursorFrame 1 draws frame 7.
        int frame = cursorMode * 2 + cursorFrame;
        int screenX = cursorX - 40;
        int screenY = cursorY - 20;
        Assets.sprites[6].drawFrame(graphics, frame, screenX - Assets.sprites[6].frameWidth(frame) / 2, screenY - Assets.sprites[6].frameHeight(frame) / 2);
        // Mode 3 adds a small icon and the number in cursorValue to the upper right of the cursor.
        if (cursorMode == 3) {
            Assets.sprites[8].drawFrame(graphics, 19, screenX + 7, screenY - 6);
            formatNumber(cursorValue, text);
            Assets.fonts[1].drawBuffer(graphics, screenX + 9, screenY - 4, text);
        }
    }
}
