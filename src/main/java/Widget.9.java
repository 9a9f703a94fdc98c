/*
 * Keeps a list of units in the static items Vector and answers grid queries over it: lookup by
 * cell, cost, distance, reach and facing checks. Group passes use those checks to mark reachable
 * targets through the lockFlag and visible flags. Each Widget instance is also a growable byte
 * buffer: writeItem encodes a typed value held in payload and appends it, and flushTo writes the
 * buffered bytes out and empties the buffer. The rest drives an item menu for selectedUnit.
 * initMainMenu or initSubMenu set menuMode and the cursor, the scroll and action methods move
 * rowIndex/rowBase or listRow/listBase, and every path ends in refreshLabels to rebuild the hint,
 * code and footer text.
 */
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public final class Widget {
  public static Random random;
  public static int counter2, delay, difficulty;
  public static Graphics[] graphicsBuffers;
  public static byte aiMode;
  public static boolean paused;
  public static int selectedSlot, tickCount, stepCount;
  public static byte[] coordTable;
  public static byte[] chooseMove;
  public static byte[] offsetTable;
  public static boolean dirty2;
  public static int[] canRetreat;
  public static int[] heights;
  public static int aData, bData, cursorIndex;
  public int charHeight, count, capacity;
  public int posX;
  public Widget next;
  public static int goldAmount, frameTick;
  public static int eventCount;
  public static int anchor;
  public static int activeCount;
  public static int[] frameTimers, frameCounters, levelTimes;
  public static String currentText;
  public static Vector history;
  public static int historyIndex;
  public Widget[] children;
  public Widget prevNode;
  public static int mapWidth, mapHeight;
  public static byte[] iconA;
  public static byte[] iconB;
  public static byte[] iconC;
  public static byte[] iconD;
  public static int[] rowMap;
  public static int[] colMap;
  public static Widget focusItem;
  public static String[] labels;
  public static Hashtable labelCache;
  public byte[] bytes;
  public Object payload;
  public boolean compressed;
  public static int selectedUnit;
  public static Vector items;
  public static byte[] costTable;
  public static int[] pairBuf;
  public static int menuMode;
  public static int rowIndex, listRow, rowBase, listBase, visibleCount, cursorState;
  public static int[] cellCodes;
  public static Vector listItems;
  public static Widget currentPanel, overlay;
  public static String hintText, footerText;
  public static StringBuffer hintBuf;
  public static StringBuffer codeBuf;
  public static String codeText;
  public int posY;
  public int heading;
  public int targetX;
  public int targetY;
  public int status;
  public boolean enabled;
  public boolean lockFlag;
  public boolean visible;
  public int weaponId;
  public int armorId;
  public Vector children2;

  /**
   * Returns the index of the last item at column tileX and row tileY whose status is not 1, because later
   * matches overwrite idx. Returns -1 when the cell fails isValidCell or nothing matches.
   */
  public static int findIndex(int tileX, int tileY) {
    if (!isValidCell(tileX, tileY)) return -1;
    int idx = -1;
    for (int i = 0; i < items.size(); i++) {
      Widget w = (Widget) items.elementAt(i);
      if (w.posX == tileX && w.posY == tileY && w.status != 1) {
        idx = i;
      }
    }
    return idx;
  }

  // Picks the unit cell next to the given screen point, trying the neighbours on the side the point lies on first.
  public static int findNearestIndex(int screenX, int screenY) {
    // pairBuf is shared scratch space. After screenToCell its two slots are read as the cell, and
    // after cellToScreen they are compared against the original point.
    pairBuf[0] = screenX;
    pairBuf[1] = screenY;
    screenToCell(pairBuf, 0);
    int cellX = pairBuf[0], cellY = pairBuf[1];
    int preferred = -1;
    int fallback = -1;
    cellToScreen(pairBuf, 0);
    int dir = -1;
    // The four tests are mutually exclusive and together cover every case, so dir always ends in 1
    // to 4 and the default branch is never reached. For example, a point with larger x and larger
    // y than the reference gives 1, and larger x with y not larger gives 2.
    dir = ((screenX > pairBuf[0] ? 1 : 0) & (screenY > pairBuf[1] ? 1 : 0)) != 0 ? 1 : dir;
    dir = ((screenX > pairBuf[0] ? 1 : 0) & (screenY <= pairBuf[1] ? 1 : 0)) != 0 ? 2 : dir;
    dir = ((screenX <= pairBuf[0] ? 1 : 0) & (screenY <= pairBuf[1] ? 1 : 0)) != 0 ? 3 : dir;
    dir = ((screenX <= pairBuf[0] ? 1 : 0) & (screenY > pairBuf[1] ? 1 : 0)) != 0 ? 4 : dir;
    switch (dir) {
      case 2: {
        // Each quadrant tries its cells in a fixed order and returns the first hit, with the
        // unit's own cell tried last. If nothing is found, control breaks out and fallback is
        // still -1.
        if ((preferred = findIndex(cellX + 1, cellY + 1)) != -1) return preferred;
        if ((preferred = findIndex(cellX + 1, cellY)) != -1) return preferred;
        if ((fallback = findIndex(cellX, cellY)) != -1) return fallback;
      }
      break;
      case 1: {
        if ((preferred = findIndex(cellX + 2, cellY + 1)) != -1) return preferred;
        if ((preferred = findIndex(cellX + 1, cellY + 1)) != -1) return preferred;
        if ((preferred = findIndex(cellX + 1, cellY)) != -1) return preferred;
        if ((fallback = findIndex(cellX, cellY)) != -1) return fallback;
      }
      break;
      case 3: {
        if ((preferred = findIndex(cellX + 1, cellY + 1)) != -1) return preferred;
        if ((preferred = findIndex(cellX, cellY + 1)) != -1) return preferred;
        if ((fallback = findIndex(cellX, cellY)) != -1) return fallback;
      }
      break;
      case 4: {
        if ((preferred = findIndex(cellX + 1, cellY + 2)) != -1) return preferred;
        if ((preferred = findIndex(cellX + 1, cellY + 1)) != -1) return preferred;
        if ((preferred = findIndex(cellX, cellY + 1)) != -1) return preferred;
        if ((fallback = findIndex(cellX, cellY)) != -1) return fallback;
      }
      break;
      default:
        break;
    }
    return fallback;
  }

  public static boolean isEnabled(int index) {
    Widget w = (Widget) items.elementAt(index);
    return w.enabled;
  }

  /**
   * Returns 0 for an index outside items or for status 1. Otherwise the cost is costTable[count],
   * reduced to three fifths when compressed using integer division: an entry of 10 gives 30/5 = 6,
   * and an entry of 7 gives 21/5 = 4.
   */
  public static int getCost(int index, boolean checkEnabled) {
    if (!((index < 0) | (index >= items.size()))) {
      Widget widget = (Widget) items.elementAt(index);
      if (widget.status == 1) {
        return 0;
      } else if (checkEnabled & !widget.visible & !isAllVisible()) {
        if (widget.enabled) {
          return (widget.compressed ? 3 * costTable[widget.count] / 5 : costTable[widget.count]);
        } else {
          return 0;
        }
      } else {
        return widget.compressed ? 3 * costTable[widget.count] / 5 : costTable[widget.count];
      }
    } else {
      return 0;
    }
  }

  /**
   * Looks only at slots 0 to 2 and counts those that have a unit, are enabled and have
   * getUnitCount zero. Returns true when none qualify.
   */
  public static boolean noneActive() {
    int active = 0;
    for (int i = 0; i < 3; i++) {
      active += getUnit(i) != null && isEnabled(i) && getUnitCount(i) == 0 ? 1 : 0;
    }
    return active == 0;
  }

  /**
   * Returns -1 for the same index. Otherwise returns cellDistance between the two items'
   * posX/posY cells.
   */
  public static int distanceBetween(int a, int b) {
    int distance = -1;
    if (a != b) {
      distance = cellDistance(getUnit(a).posX, getUnit(a).posY, getUnit(b).posX, getUnit(b).posY);
    }
    return distance;
  }

  public static void updateLimits(boolean enabled) {
    for (int i = 0; i < items.size(); i++) {
      Widget w = (Widget) items.elementAt(i);
      if (((w.enabled == enabled) & (w.status == 0))) {
        // Disabled status-0 items get the base value scaled by Game.percent, truncated. For example,
        // a base of 200 with percent 75 gives 150.
        w.charHeight = w.enabled ? getBaseValue(w.capacity) : getBaseValue(w.capacity) * Game.percent / 100;
      }
    }
  }

  public static boolean isVisible(int index) {
    Widget w = (Widget) items.elementAt(index);
    return w.visible;
  }

  /**
   * Both branches fetch the same item and differ only in the flag stored, so the result is visible
   * set to shown.
   */
  public static void setVisible(boolean shown, int index) {
    Widget w = null;
    boolean h;
    if (shown) {
      w = (Widget) items.elementAt(index);
      h = true;
    } else {
      w = (Widget) items.elementAt(index);
      h = false;
    }
    w.visible = h;
  }

  /**
   * The lock flag lives in the lockFlag field.
   */
  public static boolean isLocked(int index) {
    Widget w = (Widget) items.elementAt(index);
    return w.lockFlag;
  }

  public static void setLocked(boolean lock, int index) {
    Widget w = null;
    boolean l;
    if (lock) {
      w = (Widget) items.elementAt(index);
      l = true;
    } else {
      w = (Widget) items.elementAt(index);
      l = false;
    }
    w.lockFlag = l;
  }

  /**
   * Fills indexArray from the front with indices of items on the opposite enabled side from
   * unitIndex, with getUnitCount zero, that pass canReach. Unused slots are left at -1. checkRange
   * picks the direction: unitIndex reaching the candidate, or the candidate reaching unitIndex.
   * The array must hold every match, or the write throws ArrayIndexOutOfBoundsException.
   */
  public static void applyFilter(int[] indexArray, int unitIndex, boolean checkRange, boolean useMoves) {
    Widget unit = getUnit(unitIndex);
    boolean targetSide = !unit.enabled;
    if (indexArray == null) {
      return;
    }
    int arrayIndex = 0;
    // The reset comes first so that indices from an earlier pass do not survive past the new
    // matches.
    for (int i = 0; i < indexArray.length; i++) {
      indexArray[i] = -1;
    }
    for (int i = 0; i < getTotalUnits(); i++) {
      if (((isEnabled(i) == targetSide) & (getUnitCount(i) == 0)) && (checkRange ? canReach(unitIndex, i, useMoves) : canReach(i, unitIndex, useMoves))) {
        indexArray[arrayIndex] = i;
        arrayIndex++;
      }
    }
  }

  // Unit a can reach unit b when close enough and the path is clear; with useMoves a unit not
  // facing b also has to have b within its facing range.
  public static boolean canReach(int a, int b, boolean useMoves) {
    boolean result = false;
    int fromX = getUnit(a).posX;
    int fromY = getUnit(a).posY;
    int toX = getUnit(b).posX;
    int toY = getUnit(b).posY;
    // distanceBetween gives -1 when a equals b, which also passes this test.
    if (distanceBetween(a, b) < 15) {
      // heading serves as the facing passed to turnDistance and inRange. Both units' getCost
      // values feed hasClearPath.
      boolean moves = (!useMoves) | turnDistance(getUnit(a).heading, directionTo(fromX, fromY, toX, toY)) == 0;
      if (moves ? hasClearPath(fromX, fromY, getCost(a, false), toX, toY, getCost(b, false), true, null) : (inRange(fromX, fromY, toX, toY, getUnit(a).heading) && hasClearPath(fromX, fromY, getCost(a, false), toX, toY, getCost(b, false), true, null))) {
        result = true;
      }
    }
    return result;
  }

  // Whether (otherX, otherY) lies within two cells in front of (x, y) for facing dir.
  public static boolean inRange(int x, int y, int otherX, int otherY, int dir) {
    // Case 0 extends toward larger x, 1 toward larger y, 2 toward smaller x and 3 toward smaller
    // y, each allowing a sideways spread of two. For example, with dir = 0 and (x, y) = (4, 4), otherX
    // from 4 to 6 and otherY from 2 to 6 pass, so (7, 4) fails. Any other dir returns false.
    switch (dir) {
      case 0:
        if (((otherX >= x ? 1 : 0) & (otherX <= x + 2 ? 1 : 0) & (abs(y - otherY) <= 2 ? 1 : 0)) != 0) {
          return true;
        }
        break;
      case 1:
        if (((otherY >= y ? 1 : 0) & (otherY <= y + 2 ? 1 : 0) & (abs(x - otherX) <= 2 ? 1 : 0)) != 0) {
          return true;
        }
        break;
      case 2:
        if (((x >= otherX ? 1 : 0) & (x <= otherX + 2 ? 1 : 0) & (abs(y - otherY) <= 2 ? 1 : 0)) != 0) {
          return true;
        }
        break;
      case 3:
        if (((y >= otherY ? 1 : 0) & (y <= otherY + 2 ? 1 : 0) & (abs(x - otherX) <= 2 ? 1 : 0)) != 0) {
          return true;
        }
        break;
      default:
        break;
    }
    return false;
  }

  /**
   * Skips -1 slots and items already locked. With reveal it locks and reveals disabled items;
   * otherwise it locks enabled items without revealing them. Returns true if any item changed.
   */
  public static boolean markTargets(int[] indexArray, boolean reveal) {
    boolean modified = false;
    for (int i = 0; i < indexArray.length; i++) {
      if (reveal) {
        if (indexArray[i] != -1 && !isEnabled(indexArray[i]) && !isLocked(indexArray[i])) {
          setLocked(true, indexArray[i]);
          setVisible(reveal, indexArray[i]);
          modified = true;
        }
      } else {
        if (indexArray[i] != -1 && isEnabled(indexArray[i]) && !isLocked(indexArray[i])) {
          setLocked(true, indexArray[i]);
          modified = true;
        }
      }
    }
    return modified;
  }

  /**
   * Touches only status-0 items on the given side, the same filter used by updateLimits, clearVisible
   * and resetGroup.
   */
  public static void clearLocks(boolean enabled) {
    for (int i = 0; i < items.size(); i++) {
      Widget w = (Widget) items.elementAt(i);
      if (((w.enabled == enabled) & (w.status == 0))) {
        w.lockFlag = false;
      }
    }
  }

  public static void clearVisible(boolean enabled) {
    for (int i = 0; i < items.size(); i++) {
      Widget w = (Widget) items.elementAt(i);
      if (((w.enabled == enabled) & (w.status == 0))) {
        w.visible = false;
      }
    }
  }

  /**
   * Game.level is reused as the target array for each item, so each pass overwrites the previous
   * one. Passing the side as reveal means enabled items lock and reveal the disabled targets they
   * reach, while disabled items only lock enabled targets.
   */
  public static void resetGroup(boolean enabled) {
    for (int i = 0; i < items.size(); i++) {
      Widget w = (Widget) items.elementAt(i);
      if (((w.enabled == enabled) & (w.status == 0))) {
        applyFilter(Game.level, i, true, true);
        markTargets(Game.level, enabled);
      }
    }
  }

  public static void aimAt(int index, int targetX, int targetY) {
    // A negative index is ignored, so a -1 from findIndex or findNearestIndex can be passed
    // straight in.
    if (index < 0) {
      return;
    }
    Widget w = (Widget) items.elementAt(index);
    w.targetX = targetX;
    w.targetY = targetY;
  }

  /**
   * Every argument is ignored. Each instance starts as an empty 512-byte buffer with capacity 512.
   */
  public Widget(int a, int b, int c, int d, int id, int code, int flags, int idx, int slotIndex, int hp, int depth, int posX, int posY, int hr, int lr, int range) {
    capacity = 512;
    count = 0;
    bytes = new byte[512];
  }

  public synchronized int getLength() {
    return count;
  }

  /**
   * Copies only the first count bytes, so newCapacity must be at least count or arraycopy throws.
   */
  public void resize(int newCapacity) {
    byte[] newBuffer = new byte[newCapacity];
    System.arraycopy(bytes, 0, newBuffer, 0, count);
    bytes = newBuffer;
    capacity = newCapacity;
  }

  /**
   * Grows to the exact need plus 64 spare bytes. For example, with count 500 and capacity 512,
   * appending 20 bytes resizes to 584 before copying at offset 500.
   */
  public synchronized void append(byte[] data) {
    if (count + data.length > capacity) {
      resize(count + data.length + 64);
    }
    System.arraycopy(data, 0, bytes, count, data.length);
    count += data.length;
  }

  /**
   * item.count selects the encoder, payload holds a value of the matching wrapper type, and
   * item.capacity is passed as the first argument. Counts 1 to 7 map to boolean, short, long, byte
   * array, int, byte and String as listed. A payload of the wrong type throws ClassCastException.
   */
  public void writeItem(Widget item) {
    byte[] data = null;
    switch (item.count) {
      case 1: {
        data = encodeBoolean(item.capacity, ((Boolean) item.payload).booleanValue());
        break;
      }
      case 3: {
        data = encodeShort(item.capacity, ((Short) item.payload).shortValue());
        break;
      }
      case 5: {
        data = encodeLong(item.capacity, ((Long) item.payload).longValue());
        break;
      }
      case 7: {
        data = encodeBytes(item.capacity, (byte[]) item.payload);
        break;
      }
      case 4: {
        data = encodeInt(item.capacity, ((Integer) item.payload).intValue());
        break;
      }
      case 2: {
        data = encodeByte(item.capacity, ((Byte) item.payload).byteValue());
        break;
      }
      case 6: {
        data = encodeString(item.capacity, (String) item.payload);
        break;
      }
    }
    append(data);
  }

  /**
   * Resets count only after the write, keeping the array and capacity for reuse. If write throws,
   * count is untouched and the bytes stay buffered.
   */
  public synchronized void flushTo(OutputStream out) throws Exception {
    out.write(bytes, 0, count);
    count = 0;
  }

  /**
   * Mode 1 shows both the items on the unit's cell (cellCodes, visibleCount) and its carried
   * children2. The cursor starts on cell items if any exist, otherwise on the carried list,
   * otherwise at -1 with nothing selectable.
   */
  public static void initMainMenu() {
    menuMode = 1;
    currentPanel = Assets.panels[1];
    overlay = new Widget(25, 110, 190, 210, getString("s18"), 0, -1);
    visibleCount = collectCellItems(cellCodes, getUnit(selectedUnit).posX, getUnit(selectedUnit).posY);
    listItems = getUnit(selectedUnit).children2;
    rowIndex = 0;
    listRow = 0;
    rowBase = 0;
    listBase = 0;
    cursorState = visibleCount > 0 ? 0 : listItems != null && listItems.size() > 0 ? 1 : -1;
    refreshLabels();
  }

  public static void initSubMenu() {
    menuMode = 2;
    currentPanel = Assets.panels[1];
    overlay = new Widget(25, 110, 190, 210, getString("s1"), 0, getUnit(selectedUnit).capacity);
    visibleCount = 0;
    listItems = getUnit(selectedUnit).children2;
    listRow = 0;
    listBase = 0;
    // Mode 2 shows only carried items. The cursor prefers the list (1), then the weapon slot (0),
    // then the armor slot (2), and is -1 if none of these exist.
    cursorState = listItems != null && listItems.size() > 0 ? 1 : getUnit(selectedUnit).weaponId >= 0 ? 0 : getUnit(selectedUnit).armorId >= 0 ? 2 : -1;
    refreshLabels();
  }

  public static void exitMenu() {
    Widget unit = getUnit(selectedUnit);
    // A weaponId of -1 triggers equipWeapon on the last carried item before the menu closes, which
    // relies on children2 being non-null.
    if (unit.weaponId == -1) {
      equipWeapon(selectedUnit, unit.children2.size() - 1);
    }
    menuMode = 0;
    overlay = null;
    System.gc();
  }

  /**
   * Cursor 0 picks up the highlighted cell item and cursor 1 drops the highlighted carried item,
   * each only when Game.tryAction allows it. Both lists are then rebuilt and the cursor is kept
   * inside them.
   */
  public static void moveSelection() {
    switch (cursorState) {
      case 0:
        if (Game.tryAction(selectedUnit, 11)) {
          if (canCarry(selectedUnit, cellItemId(cellCodes[rowIndex + rowBase]))) {
            pickUpItem(selectedUnit, cellCodes[rowIndex + rowBase]);
            if (Game.soundMode == 1) {
              playSound(6);
            }
          }
        }
        break;
      case 1:
        if (Game.tryAction(selectedUnit, 12)) {
          dropItem(selectedUnit, listRow + listBase);
          if (Game.soundMode == 1) {
            playSound(5);
          }
        }
        break;
      default:
        break;
    }
    visibleCount = collectCellItems(cellCodes, getUnit(selectedUnit).posX, getUnit(selectedUnit).posY);
    listItems = getUnit(selectedUnit).children2;
    switch (cursorState) {
      default:
        break;
      case 0: {
        // When the cell list empties, the cursor moves to the carried list. If the index now
        // points past the end, the row steps back by one; from the top row the window scrolls back
        // instead. For example, if visibleCount drops to 3 with rowBase 1 and rowIndex 2, index 3
        // is out of range, so rowIndex becomes 1.
        if ((visibleCount == 0) & (listItems.size() == 0)) {
          cursorState = -1;
        } else if (visibleCount == 0) {
          cursorState = 1;
          rowIndex = 0;
          rowBase = 0;
        } else {
          if (rowIndex + rowBase >= visibleCount) {
            rowIndex--;
            if (rowIndex < 0) {
              rowIndex = 0;
              rowBase--;
            }
          }
        }
      }
      break;
      case 1: {
        // Mirrors the cell case for the carried list, and an empty carried list sends the cursor
        // back to cell items.
        if (listItems != null && listItems.size() == 0) {
          cursorState = 0;
          rowIndex = 0;
          rowBase = 0;
        } else {
          if (listRow + listBase >= listItems.size()) {
            listRow--;
            if (listRow < 0) {
              listRow = 0;
              listBase--;
            }
          }
        }
      }
      break;
    }
    refreshLabels();
  }

  public static void activateSelected() {
    switch (cursorState) {
      case 0:
        if (Game.tryAction(selectedUnit, 12)) {
          unequipWeapon(selectedUnit);
          if (Game.soundMode == 1) {
            playSound(5);
          }
        }
        break;
      case 1:
        // The highlighted item's type picks the action: 0 equips a weapon, 1 uses it if canUseItem
        // allows (otherwise message 13), 2 equips armor, 3 consumes and 5 applies. Each action
        // passes its own code to Game.tryAction first, then clamps the scroll because the list may
        // have shrunk.
        switch (getObjectType(((Widget) listItems.elementAt(listBase + listRow)).capacity)) {
          case 1:
            if (canUseItem(selectedUnit, listRow + listBase)) {
              if (Game.tryAction(selectedUnit, 19)) {
                useItem(selectedUnit, listRow + listBase);
                if (Game.soundMode == 1) {
                  playSound(4);
                }
                clampScroll();
              }
            } else {
              Game.showMessage(13);
            }
            break;
          case 3:
            if (Game.tryAction(selectedUnit, 16)) {
              consumeItem(selectedUnit, listRow + listBase);
              if (Game.soundMode == 1) {
                playSound(14);
              }
              clampScroll();
            }
            break;
          case 0:
            if (Game.tryAction(selectedUnit, 15)) {
              equipWeapon(selectedUnit, listRow + listBase);
              if (Game.soundMode == 1) {
                playSound(6);
              }
              clampScroll();
            }
            break;
          case 2:
            if (Game.tryAction(selectedUnit, 18)) {
              equipArmor(selectedUnit, listRow + listBase);
              if (Game.soundMode == 1) {
                playSound(6);
              }
              clampScroll();
            }
            break;
          case 5:
            if (Game.tryAction(selectedUnit, 17)) {
              applyItem(selectedUnit, listRow + listBase);
              if (Game.soundMode == 1) {
                playSound(14);
              }
              clampScroll();
            }
            break;
          default:
            break;
        }
        break;
      case 2:
        if (Game.tryAction(selectedUnit, 12)) {
          unequipArmor(selectedUnit);
          if (Game.soundMode == 1) {
            playSound(5);
          }
        }
        break;
      default:
        break;
    }
    listItems = getUnit(selectedUnit).children2;
    // The cursor is chosen again by the same preference order as initSubMenu, because the action
    // may have emptied the list or a slot.
    cursorState = listItems != null && listItems.size() > 0 ? 1 : getUnit(selectedUnit).weaponId >= 0 ? 0 : getUnit(selectedUnit).armorId >= 0 ? 2 : -1;
    refreshLabels();
  }

  /**
   * When the selection falls past the end, it jumps to the last item and keeps it on row 3 of a
   * four-row window. For example, size 6 gives listRow 3 and listBase 2, which is index 5. For
   * size 2, listBase would be -2, so it becomes 0 and listRow becomes 1.
   */
  public static void clampScroll() {
    if (listRow + listBase >= listItems.size()) {
      listRow = 3;
      listBase = listItems.size() - listRow - 1;
      if (listBase < 0) {
        listBase = 0;
        listRow = listItems.size() - 1;
      }
    }
  }

  public static void focusItems() {
    if (visibleCount != 0) {
      cursorState = 0;
    }
    refreshLabels();
  }

  public static void focusList() {
    // A null or empty carried list leaves both the cursor and the labels unchanged.
    if (listItems != null && listItems.size() != 0) {
      cursorState = 1;
      refreshLabels();
    }
  }

  /**
   * Returns true and moves to cursor 0 only when a weapon is equipped.
   */
  public static boolean focusWeapon() {
    if (getUnit(selectedUnit).weaponId >= 0) {
      cursorState = 0;
      refreshLabels();
      return true;
    }
    return false;
  }

  /**
   * Returns true and moves to cursor 2 only when armor is equipped.
   */
  public static boolean focusArmor() {
    if (getUnit(selectedUnit).armorId >= 0) {
      cursorState = 2;
      refreshLabels();
      return true;
    }
    return false;
  }

  /**
   * Moves down one row in a four-row window. With more than four entries, the cursor stays on row
   * 2 while the window slides, and reaches row 3 only once the base hits size - 4. With four or
   * fewer entries it stops at the last one. For example, with size 6, base 0 and row 2, the row
   * becomes 3, then goes back to 2 with base 1. Always returns false.
   */
  public static boolean scrollDown() {
    int base = 0, size = 0, row = 0;
    switch (menuMode) {
      default:
        break;
      case 1: {
        if (cursorState == 0) {
          base = rowBase;
          row = rowIndex;
          size = visibleCount;
        }
        if (cursorState == 1) {
          if (listItems != null) {
            size = listItems.size();
          }
          base = listBase;
          row = listRow;
        }
        row++;
        if (size > 4) {
          if (row == 3) {
            if (base != size - 4) {
              row = 2;
              base++;
            }
          } else if (row > 3) {
            row = 3;
          }
        } else if (row >= size) {
          row = size - 1;
          base = 0;
        }
        if (cursorState == 0) {
          rowBase = base;
          rowIndex = row;
        }
        if (cursorState == 1) {
          listBase = base;
          listRow = row;
        }
      }
      break;
      case 2: {
        if (cursorState == 1) {
          if (listItems == null) {
            break;
          }
          size = listItems.size();
          listRow++;
          if (size > 4) {
            if (listRow != 3) {
              if (listRow > 3) {
                listRow = 3;
              }
            } else {
              if (listBase != size - 4) {
                listRow = 2;
                listBase++;
              }
            }
          } else if (listRow >= size) {
            listRow = size - 1;
            listBase = 0;
          }
        }
        // In mode 2, moving down from the weapon slot goes to the armor slot when armor is
        // equipped.
        if (cursorState == 0) {
          focusArmor();
        }
      }
      break;
    }
    refreshLabels();
    return false;
  }

  /**
   * Mirrors scrollDown. While earlier entries are hidden, the cursor stops at row 1 and the window
   * slides back. For example, row 1 with base 2 becomes row 1 with base 1. In mode 2, moving up
   * from the armor slot goes to the weapon slot.
   */
  public static void scrollUp() {
    switch (menuMode) {
      default:
        break;
      case 1:
        if (cursorState == 0) {
          --rowIndex;
          if (rowIndex == 0) {
            if (rowBase != 0) {
              rowIndex = 1;
              --rowBase;
            }
          } else if (rowIndex < 0) {
            rowIndex = 0;
          }
        }
        if (cursorState == 1) {
          --listRow;
          if (listRow == 0) {
            if (listBase != 0) {
              listRow = 1;
              --listBase;
            }
          } else if (listRow < 0) {
            listRow = 0;
          }
        }
        break;
      case 2:
        if (cursorState == 1) {
          --listRow;
          if (listRow == 0) {
            if (listBase != 0) {
              listRow = 1;
              --listBase;
            }
          } else if (listRow < 0) {
            listRow = 0;
          }
        }
        if (cursorState == 2) {
          focusWeapon();
        }
        break;
    }
    refreshLabels();
  }

  /**
   * Chooses a hint string key, a number hintNumber for hintBuf and an item id itemId for codeBuf. The text in
   * codeBuf, prefixed with "i", is then looked up as codeText. A value of -1 in hintNumber or itemId skips that
   * buffer, so an unset cursor leaves only the footer.
   */
  public static void refreshLabels() {
    hintText = "";
    footerText = "";
    codeText = "";
    int hintNumber = -1, itemId = -1;
    switch (menuMode) {
      case 1:
        if (cursorState == 0) {
          hintText = getString("s3");
          hintNumber = 4;
          itemId = cellItemId(cellCodes[rowBase + rowIndex]);
        }
        if (cursorState == 1) {
          hintText = getString("s13");
          hintNumber = 1;
          itemId = ((Widget) listItems.elementAt(listBase + listRow)).capacity;
        }
        break;
      case 2:
        if (cursorState == 0) {
          hintText = getString("s13");
          hintNumber = 1;
          itemId = getUnit(selectedUnit).weaponId;
        }
        if (cursorState == 1) {
          // Types 3 and 5 share hint s6 with number 10. Any other type leaves the hint empty and hintNumber
          // at -1.
          switch (getObjectType(((Widget) listItems.elementAt(listBase + listRow)).capacity)) {
            case 3:
              hintText = getString("s6");
              hintNumber = 10;
              break;
            case 2:
              hintText = getString("s12");
              hintNumber = 6;
              break;
            case 5:
              hintText = getString("s6");
              hintNumber = 10;
              break;
            case 0:
              hintText = getString("s3");
              hintNumber = 3;
              break;
            case 1:
              hintText = getString("s5");
              hintNumber = 4;
              break;
            default:
              break;
          }
          itemId = ((Widget) listItems.elementAt(listBase + listRow)).capacity;
        }
        if (cursorState == 2) {
          hintText = getString("s13");
          hintNumber = 1;
          itemId = getUnit(selectedUnit).armorId;
        }
        break;
      default:
        break;
    }
    if (hintNumber > -1) {
      writeNumber(hintNumber, hintBuf);
    }
    if (itemId > -1) {
      writeNumber(itemId, codeBuf);
      codeBuf.insert(0, "i");
      codeText = getString(codeBuf.toString());
    }
    footerText = getString("s2");
  }
}
