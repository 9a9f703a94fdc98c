/*
 * Runs a tile-board game's menu overlay and its frame-by-frame piece animations, all through
 * shared static state. The paint methods lay out two item panels, a cursor frame and a stats row
 * from the static lists, the selected unit and the overlay's origin. The start methods each load a
 * set of scratch fields and set state to a code from 1 to 7. After that, updateAnimation must be
 * called once per tick until it returns non-zero. The same scratch fields (stepCount, tickCounter,
 * spriteBase, stepX/stepY, shiftX/shiftY, trackX/trackY) mean different things in each state, so
 * only one animation can run at a time.
 */
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;

/**
 * Instances act both as board units (grid position, facing, sprite frames) and as panel or list
 * entries (count and capacity), while the class-level fields hold the single shared menu and
 * animation state.
 */
public final class Widget {
   public static Random random;
   public static int targetTileX;
   public static int targetTileY;
   public static int scrollPx;
   public static int scrollPy;
   public static int status;
   public static Graphics[] layerGraphics;
   public static byte streamIndex;
   public static int imageIndex;
   public static boolean dirty;
   public static int[] iconMap;
   public static int loadCounter;
   public static int saveCounter;
   public static Widget current;
   public static HttpConnection connection;
   public static OutputStream outputStream;
   public static byte[] mainBuffer;
   public static byte[] decodedBuffer;
   public int charIndex;
   /**
    * Reused by role: on overlay these two are the panel's x and y origin, and on a listItems entry
    * capacity is the object id and count is its quantity.
    */
   public int count;
   public int capacity;
   public int charWidth;
   public String label;
   /**
    * Grid column of a unit; posY is its row, as startSlide shows by stepping posY for directions 1
    * and 3.
    */
   public int posX;
   public static byte[] buffer;
   public static int sharedIndex;
   public static int sharedCount;
   public static int sharedOffset;
   public static int sharedLength;
   public static int sharedFlags;
   public static String statusText;
   public static int textIndex;
   public static String currentText;
   /**
    * Flipped by toggleSelection, and picks which resting frame pair finishMove applies.
    */
   public boolean compressed;
   public static int selectedUnit;
   /**
    * 0 hides the overlay, 1 shows the two-list screen and 2 shows the list plus the selected
    * unit's two equipment slots.
    */
   public static int menuMode;
   public static int rowIndex;
   public static int listRow;
   public static int rowBase;
   public static int listBase;
   public static int visibleCount;
   /**
    * Index of the panel that holds the cursor; -1 draws no cursor frame or info row.
    */
   public static int cursorState;
   /**
    * Codes for the left list; entries from rowBase up to visibleCount are drawn, and their ids
    * come from getObjectId.
    */
   public static int[] cellCodes;
   public static Vector listItems;
   public static Widget currentPanel;
   public static Widget overlay;
   public static String hintText;
   public static String footerText;
   public static StringBuffer hintBuf;
   public static StringBuffer codeBuf;
   public static String codeText;
   public static int walkFrameTicks;
   /**
    * Tick count of one slide step, set by setDifficulty; it is a divisor in startSlide, so it must
    * not be zero.
    */
   public static int slideTicks;
   public static int toggleDelay;
   public static int turnDelay;
   public static int removeDelay;
   /**
    * Divisor of the projectile's path length in startProjectile; larger values mean fewer and longer
    * steps.
    */
   public static int shotStepLength;
   /**
    * Ticks per impact frame in state 5, always set to 5 by setDifficulty.
    */
   public static int impactFrameTicks;
   public static int scrollStep;
   /**
    * Animation code read by updateAnimation: 0 idle, 1 slide, 2 toggle, 3 rotate, 4 projectile, 5
    * impact, 6 removal of kind-2 units, 7 view scroll.
    */
   public static int state;
   public static int spriteBase;
   public static int walkPhase;
   /**
    * Step count or remaining steps of the current animation; its sign gives the turn direction in
    * state 3.
    */
   public static int stepCount;
   /**
    * Tick counter inside the current step; the projectile and scroll states use it as the 1-based
    * number of the step.
    */
   public static int tickCounter;
   public static int shiftX;
   public static int shiftY;
   public static int heightStep;
   public static int stepX;
   public static int stepY;
   // projectile position in screen pixels, fixed point (x1000)
   public static int pixelX;
   public static int pixelY;
   public static int heightBase;
   public static int totalDX;
   public static int totalDY;
   public static int trackX;
   public static int trackY;
   // projectile height, fixed point (x100)
   public static int trackHeight;
   public static int destCol;
   public static int destRow;
   public static int aimCol;
   public static int aimRow;
   public static int activeUnit;
   public static int attackType;
   public static boolean offScreenHandled;
   public static int viewCol;
   public static int viewRow;
   public static int impactCol;
   public static int impactRow;
   public static int impactX;
   public static int impactY;
   public static int impactType;
   public static int attackExtra;
   public static int attackPower;
   public static int impactStrength;
   /**
    * Two-slot scratch array handed to toScreen and toGrid; the results are read back from the same
    * slots right after each call, so each caller reloads both slots first.
    */
   public static int[] tileSlots;
   public int posY;
   public int elevation;
   /**
    * Facing from 0 to 3: startSlide sets it to the move direction, and state 3 turns it with
    * wrap-around.
    */
   public int heading;
   public int kind;
   /**
    * Only units with this set animate step by step; the others finish a slide or rotation on the
    * first tick.
    */
   public boolean active2;
   public int weaponId;
   public int ammo;
   public int armorId;
   public int armorCount;
   public int offsetX;
   public int offsetY;
   /**
    * Sprite frame pair: spriteFrame is the frame and layer its companion value, both set from
    * getSlotB/getSlotC/getWalkFrame lookups.
    */
   public int spriteFrame;
   public int layer;

   /**
    * Does nothing when menuMode is 0; every position comes from the overlay origin (overlay.count,
    * overlay.capacity) plus fixed offsets, so moving the overlay moves everything it draws.
    */
   public static void paintBoard(Graphics g)
   {
      if (menuMode == 0) {
         return;
      }

      int objectId = -1;
      int x2 = 0;
      int y2 = 0;
      int x = overlay.count;
      int y = overlay.capacity;
      overlay.drawContent(g);
      if (menuMode == 1) {
         overlay.drawPanel(g, 10584926, x + 17, y + 21, 70, 92, "s7");
         overlay.drawPanel(g, 10584926, x + 103, y + 21, 70, 92, "s8");
         overlay.drawPanel(g, 13283987, x + 17, y + 21 + 105, 156, 52, "s17");
         drawCellItems(g, x + 17, y + 21);
         drawListItems(g, x + 103, y + 21);
         // First row's y: title line, gaps of 3+3, then 6; rows lie 19 apart, the same 18+1 pitch
         // the list drawers use.
         y2 = y + 21 + currentPanel.getLineHeight() + 3 + 3 + 6;
         if (cursorState == 0) {
            objectId = Widget.getObjectId(Widget.cellCodes[Widget.rowBase + Widget.rowIndex]);
            x2 = x + 17;
            y2 = y2 + Widget.rowIndex * 19;
         }

         if (cursorState == 1) {
            objectId = ((Widget)Widget.listItems.elementAt(Widget.listBase + Widget.listRow)).capacity;
            x2 = x + 103;
            y2 = y2 + Widget.listRow * 19;
         }

         // objectId holds the object id under the cursor and feeds the shared info row at the bottom
         // panel.
         if (cursorState != -1) {
            drawSlotFrames(g, x2, y2);
            drawItemInfo(g, objectId);
         }
      } else if (menuMode == 2) {
         overlay.drawPanel(g, 10584926, x + 17, y + 21, 70, 92, "s8");
         overlay.drawPanel(g, 10584926, x + 103, y + 21, 70, 32, "s9");
         overlay.drawPanel(g, 10584926, x + 103, y + 21 + 55, 70, 36, "s10");
         overlay.drawPanel(g, 13283987, x + 17, y + 21 + 105, 156, 52, "s17");
         drawListItems(g, x + 17, y + 21);
         // Slot contents start after the panel's border inset, the width of frame 7 of sprite 11
         // plus 3.
         x2 = x + 103 + Assets.sprites[11].getFrameWidth(7) + 3;
         y2 = y + 21 + currentPanel.getLineHeight() + 3 + Assets.sprites[11].getFrameWidth(7) + 4;
         // A negative weaponId or armorId means the slot is empty, and nothing is drawn for it.
         int weapon = getUnit(selectedUnit).weaponId;
         if (weapon >= 0) {
            drawIcon(g, weapon, x2, y2);
            formatValue(getUnit(selectedUnit).ammo, codeBuf);
            Assets.fonts[1].drawText(g, x2 + 58 - Assets.fonts[1].measureText(codeBuf), y2 + 18 - Assets.fonts[1].getLineHeight(), codeBuf);
         }

         y2 = y + 21 + 55 + currentPanel.getLineHeight() + 3 + Assets.sprites[11].getFrameWidth(7) + 7;
         objectId = getUnit(selectedUnit).armorId;
         if (objectId >= 0) {
            drawIcon(g, objectId, x2, y2);
            formatValue(getUnit(selectedUnit).armorCount, codeBuf);
            Assets.fonts[1].drawText(g, x2 + 58 - Assets.fonts[1].measureText(codeBuf), y2 + 18 - Assets.fonts[1].getLineHeight(), codeBuf);
         }

         if (cursorState == 0) {
            objectId = getUnit(selectedUnit).weaponId;
            x2 = x + 103;
            y2 = y + 21 + currentPanel.getLineHeight() + 3 + 3 + 6;
         }

         if (cursorState == 1) {
            objectId = ((Widget)Widget.listItems.elementAt(Widget.listBase + Widget.listRow)).capacity;
            x2 = x + 17;
            y2 = y + 21 + currentPanel.getLineHeight() + 3 + 3 + 6 + listRow * 19;
         }

         if (cursorState == 2) {
            objectId = getUnit(selectedUnit).armorId;
            x2 = x + 103;
            y2 = y + 21 + 55 + currentPanel.getLineHeight() + 3 + 3 + 6;
         }

         if (cursorState != -1) {
            drawSlotFrames(g, x2, y2);
            drawItemInfo(g, objectId);
         }
      }

      // Left and right soft-key labels are centred on x=49 and x=207 by subtracting half their
      // measured width.
      currentPanel.drawText(g, 49 - currentPanel.measureText(hintText) / 2, 308, hintText);
      currentPanel.drawText(g, 207 - currentPanel.measureText(footerText) / 2, 308, footerText);
      currentPanel.drawText(g, 117, 306, hintBuf);
   }

   /**
    * Frames a 70-pixel-wide slot: frame 5 goes 11 px left of x and frame 6 just past its right
    * edge.
    */
   public static void drawSlotFrames(Graphics g, int x, int y)
   {
      Assets.sprites[11].drawFrame(g, 5, x - 11, y - 4);
      Assets.sprites[11].drawFrame(g, 6, x + 70 + 1, y - 4);
   }

   /**
    * Draws at most four rows, rowBase to rowBase+3; y only advances for rows that exist, so a
    * short list leaves the bottom of the panel empty.
    */
   public static void drawCellItems(Graphics g, int x, int y)
   {
      int hasAmount = 0;
      x += Assets.sprites[11].getFrameWidth(7) + 1;
      y = y + currentPanel.getLineHeight() + 3 + Assets.sprites[11].getFrameWidth(7) + 1;
      if (visibleCount > 0) {
         for(int i = rowBase; i < rowBase + 5 - 1; ++i) {
            if (i < visibleCount) {
               drawIcon(g, getObjectId(cellCodes[i]), x, y);
               // Ones for object types 0, 1 and 2; only those get the getObjectLayer value
               // right-aligned to x+58.
               hasAmount = (getObjectType(getObjectId(cellCodes[i])) == 0 ? 1 : 0) | (getObjectType(getObjectId(cellCodes[i])) == 1 ? 1 : 0) | (getObjectType(getObjectId(cellCodes[i])) == 2 ? 1 : 0);
               if (hasAmount != 0) {
                  formatValue(getObjectLayer(cellCodes[i]), codeBuf);
                  Assets.fonts[1].drawText(g, x + 58 - Assets.fonts[1].measureText(codeBuf), y + 18 - Assets.fonts[1].getLineHeight(), codeBuf);
               }

               y = y + 18 + 1;
            }
         }
      }

   }

   /**
    * Each entry's capacity is the object id and count the quantity; types 1 and 2 show the raw
    * count on the right and a derived number on the left.
    */
   public static void drawListItems(Graphics g, int x, int y)
   {
      int itemId = 0;
      int amount = 0;
      x += Assets.sprites[11].getFrameWidth(7) + 1;
      y = y + currentPanel.getLineHeight() + 3 + Assets.sprites[11].getFrameWidth(7) + 1;
      if (listItems != null && listItems.size() > 0) {
         for(int i = listBase; i < listBase + 5 - 1; ++i) {
            if (i < listItems.size()) {
               itemId = ((Widget)listItems.elementAt(i)).capacity;
               amount = ((Widget)Widget.listItems.elementAt(i)).count;
               drawIcon(g, itemId, x, y);
               if (((getObjectType(itemId) == 1 ? 1 : 0) | (getObjectType(itemId) == 2 ? 1 : 0)) != 0) {
                  formatValue(amount, codeBuf);
                  Assets.fonts[1].drawText(g, x + 58 - Assets.fonts[1].measureText(codeBuf), y + 18 - Assets.fonts[1].getLineHeight(), codeBuf);
                  // Type 1 shows how many groups of getSoundId(itemId) the count fills, rounded up,
                  // e.g. count 7 with 3 gives (7+2)/3=3; type 2 always shows 1.
                  amount = getObjectType(itemId) == 1 ? (amount + getSoundId(itemId) - 1) / getSoundId(itemId) : 1;
               }

               formatValue(amount, codeBuf);
               Assets.fonts[1].drawText(g, x, y + 18 - Assets.fonts[1].getLineHeight(), codeBuf);
               y = y + 18 + 1;
            }
         }
      }

   }

   /**
    * Draws codeText centred over the 156-px info panel, then a row of icon-and-number pairs whose
    * count depends on the object type; type 4 and other values get only the title.
    */
   public static void drawItemInfo(Graphics g, int objectId)
   {
      int type = getObjectType(objectId);
      int x = overlay.count + 17;
      int y = overlay.capacity + 126 + currentPanel.getLineHeight() + Assets.sprites[11].getFrameWidth(7) + 3;
      currentPanel.drawText(g, x + (156 - currentPanel.measureText(codeText)) / 2, y, codeText);
      y = y + (currentPanel.getLineHeight() + 3);
      // pitch is the column pitch (icon width plus 10) and textDrop the text drop below the icon.
      int pitch = Assets.sprites[5].getFrameWidth(8) + 10;
      int textDrop = Assets.sprites[5].getFrameHeight(8) + 2;
      switch(type) {
      case 0:
         // The last column needs no trailing gap of 10, so it is added back: with pitch=26, 5 columns
         // take 120 px and x moves by (156-130+10)/2=18.
         x = x + (156 - pitch * 5 + 10) / 2;
         formatValue(getSpeed(objectId), codeBuf);
         Assets.sprites[5].drawFrame(g, 11, x, y);
         currentPanel.drawText(g, x + 4, y + textDrop, codeBuf);
         formatValue(getDamage(objectId), codeBuf);
         Assets.sprites[5].drawFrame(g, 8, x + pitch, y);
         currentPanel.drawText(g, x + pitch + 4, y + textDrop, codeBuf);
         formatValue(getStartFrame(objectId), codeBuf);
         Assets.sprites[5].drawFrame(g, 16, x + 2 * pitch, y);
         currentPanel.drawText(g, x + 2 * pitch + 4, y + textDrop, codeBuf);
         formatValue(getHeight(objectId), codeBuf);
         Assets.sprites[5].drawFrame(g, 12, x + 3 * pitch, y);
         currentPanel.drawText(g, x + 3 * pitch + 4, y + textDrop, codeBuf);
         formatValue(getSoundId(objectId), codeBuf);
         Assets.sprites[5].drawFrame(g, 9, x + 4 * pitch, y);
         currentPanel.drawText(g, x + 4 * pitch + 4, y + textDrop, codeBuf);
         break;
      case 1:
         x = x + (156 - pitch * 2 + 10) / 2;
         formatValue(getHeight(objectId), codeBuf);
         Assets.sprites[5].drawFrame(g, 12, x, y);
         currentPanel.drawText(g, x + 4, y + textDrop, codeBuf);
         formatValue(getSoundId(objectId), codeBuf);
         Assets.sprites[5].drawFrame(g, 9, x + pitch, y);
         currentPanel.drawText(g, x + pitch + 4, y + textDrop, codeBuf);
         break;
      case 2:
         x = x + (156 - pitch * 2 + 10) / 2;
         formatValue(getHeight(objectId), codeBuf);
         Assets.sprites[5].drawFrame(g, 12, x, y);
         currentPanel.drawText(g, x + 4, y + textDrop, codeBuf);
         formatValue(getStartFrame(objectId), codeBuf);
         Assets.sprites[5].drawFrame(g, 15, x + pitch, y);
         currentPanel.drawText(g, x + pitch + 4, y + textDrop, codeBuf);
         break;
      case 3:
         x = x + (156 - pitch * 2 + 10) / 2;
         formatValue(getHeight(objectId), codeBuf);
         Assets.sprites[5].drawFrame(g, 12, x, y);
         currentPanel.drawText(g, x + 4, y + textDrop, codeBuf);
         formatValue(getStartFrame(objectId), codeBuf);
         Assets.sprites[5].drawFrame(g, 10, x + pitch, y);
         currentPanel.drawText(g, x + pitch + 4, y + textDrop, codeBuf);
         break;
      case 5:
         x = x + (156 - pitch * 2 + 10) / 2;
         formatValue(getHeight(objectId), codeBuf);
         Assets.sprites[5].drawFrame(g, 12, x, y);
         currentPanel.drawText(g, x + 4, y + textDrop, codeBuf);
         formatValue(getStartFrame(objectId), codeBuf);
         // Object ids 34 and 35 swap the second icon frame; all other type-5 ids use frame 17.
         int frame = 17;
         if (objectId == 34) {
            frame = 14;
         }

         if (objectId == 35) {
            frame = 13;
         }

         Assets.sprites[5].drawFrame(g, frame, x + pitch, y);
         currentPanel.drawText(g, x + pitch + 4, y + textDrop, codeBuf);
      }

   }

   /**
    * Unknown values leave the previous limits.
    */
   public static void setDifficulty(int difficulty)
   {
      switch(difficulty) {
      case 0:
         slideTicks = 10;
         shotStepLength = 5;
         walkFrameTicks = 3;
         break;
      case 1:
         slideTicks = 5;
         shotStepLength = 8;
         walkFrameTicks = 2;
         break;
      case 2:
         slideTicks = 2;
         shotStepLength = 12;
         walkFrameTicks = 1;
      }

      impactFrameTicks = 5;
      // All three delays are half of slideTicks rounded up: 10 gives 5, 5 gives 3, 2 gives 1.
      toggleDelay = (slideTicks + 1) / 2;
      turnDelay = (slideTicks + 1) / 2;
      removeDelay = (slideTicks + 1) / 2;
   }

   /**
    * Starts state 2 with two intermediate frames, run from frame 0 upward if the unit is now
    * compressed or from 1 downward if not; finishMove then sets the resting frame.
    */
   public static void toggleSelection(int i)
   {
      Widget w = getUnit(i);
      int startFrame = 0;
      if (!w.compressed) {
         w.compressed = true;
         startFrame = 0;
      } else {
         w.compressed = false;
         startFrame = 1;
      }

      spriteBase = startFrame;
      tickCounter = 0;
      stepCount = 2;
      activeUnit = i;
      state = 2;
      walkPhase = 0;
   }

   /**
    * Direction 10 turns one step down and 11 one step up the 0–3 facing; any other value only
    * waits for one delay and ends.
    */
   public static void rotatePiece(int i, int dir, int relative)
   {
      Widget w = getUnit(i);
      stepCount = 0;
      switch(dir) {
      case 10:
         stepCount = -1;
         break;
      case 11:
         stepCount = 1;
      }

      // Starting the counter at turnDelay makes the first turn happen on the next tick instead of
      // after a full delay.
      tickCounter = relative == 1 ? 0 : turnDelay;
      activeUnit = i;
      spriteBase = w.spriteFrame;
      state = 3;
   }

   /**
    * Each direction targets one neighbouring tile; the per-tick offsets always add up to 20,10 px
    * over slideTicks ticks, e.g. 2,1 for 10 ticks or 10,5 for 2.
    */
   public static void startSlide(int i, int dir)
   {
      Widget w = getUnit(i);
      stepX = 0;
      stepY = 0;
      switch(dir) {
      case 0:
         destCol = w.posX + 1;
         destRow = w.posY;
         // Integer division: the steps are exact only because slideTicks is 10, 5 or 2.
         stepX = 20 / slideTicks;
         stepY = 10 / slideTicks;
         break;
      case 1:
         destCol = w.posX;
         destRow = w.posY + 1;
         stepX = -20 / slideTicks;
         stepY = 10 / slideTicks;
         break;
      case 2:
         destCol = w.posX - 1;
         destRow = w.posY;
         stepX = -20 / slideTicks;
         stepY = -10 / slideTicks;
         break;
      case 3:
         destCol = w.posX;
         destRow = w.posY - 1;
         stepX = 20 / slideTicks;
         stepY = -10 / slideTicks;
      }

      stepCount = 0;
      heightBase = w.elevation;
      // Resumes the walk cycle where the previous slide stopped; state 1 saves it in walkPhase and
      // finishMove resets it to 0.
      spriteBase = walkPhase;
      w.heading = dir;
      w.offsetX = 0;
      w.offsetY = 0;
      activeUnit = i;
      state = 1;
   }

   /**
    * Sets the unit's resting frame pair from its compressed flag and clears the walk phase.
    */
   public static void finishMove(int i)
   {
      Widget w = getUnit(i);
      if (!w.compressed) {
         w.spriteFrame = getSlotC(w);
         w.layer = 0;
      } else {
         w.spriteFrame = getSlotB(w, 1);
         w.layer = getSlotC(w, 1);
      }

      if (w.active2) {
         setCellState(w.posX, w.posY, -1);
      }

      // The next slide restarts its walk cycle from frame 0.
      walkPhase = 0;
   }

   /**
    * Sets every kind-2 unit to its getFlags frame and starts state 6, which removes them after two
    * removeDelay periods.
    */
   public static void resetPieceStates()
   {
      for(int i = 0; i < getUnitCount(); ++i) {
         Widget w;
         if ((w = getUnit(i)).kind == 2) {
            w.spriteFrame = getFlags(w);
         }
      }

      stepCount = 0;
      tickCounter = 0;
      state = 6;
   }

   /**
    * The pan origin sits 40 px left of and 20 px above the given point.
    */
   public static void startImpact(int x, int y)
   {
      impactX = x - 40;
      impactY = y - 20;
      spriteBase = 0;
      stepCount = 0;
      state = 5;
   }

   /**
    * Works in screen space: both endpoints go through toScreen, the position is kept ×1000 and the
    * height ×100, and the step count is the screen distance divided by shotStepLength plus 1, so it is
    * never zero.
    */
   public static void startProjectile(int viewX, int viewY, int aimX, int aimY, int aimHeight, int fromX, int fromY, int fromHeight, int attack, int power, int extra, int impact, int shooter)
   {
      viewCol = viewX;
      viewRow = viewY;
      aimCol = aimX;
      aimRow = aimY;
      tileSlots[0] = aimX;
      tileSlots[1] = aimY;
      // Aim and source are converted one after the other because both reuse tileSlots.
      toScreen(tileSlots, aimHeight);
      int aimScreenX = tileSlots[0];
      int aimScreenY = tileSlots[1];
      trackX = fromX;
      trackY = fromY;
      tileSlots[0] = fromX;
      tileSlots[1] = fromY;
      toScreen(tileSlots, fromHeight);
      int fromScreenX = tileSlots[0];
      int fromScreenY = tileSlots[1];
      offScreenHandled = false;
      int screenDX = aimScreenX - fromScreenX;
      int screenDY = aimScreenY - fromScreenY;
      trackHeight = fromHeight * 100;
      pixelX = fromScreenX * 1000;
      pixelY = fromScreenY * 1000;
      // e.g. if pathDistance gives 50 and shotStepLength is 8, stepCount=7 and the first stepX for a 30-px
      // run is 30000/7=4285.
      stepCount = pathDistance(0, 0, screenDX, screenDY) / shotStepLength + 1;
      tickCounter = 1;
      // The first step uses the same formula state 4 uses for later steps, with tickCounter=1.
      stepX = screenDX * 1000 / stepCount;
      stepY = screenDY * 1000 / stepCount;
      heightStep = (aimHeight - fromHeight) * 100 / stepCount;
      totalDX = screenDX * 1000;
      totalDY = screenDY * 1000;
      heightBase = (aimHeight - fromHeight) * 100;
      attackType = attack;
      attackPower = power;
      impactCol = aimCol;
      impactRow = aimRow;
      impactType = impact;
      attackExtra = extra;
      // Strength comes from the shooter's weapon item through getRowCount.
      impactStrength = getRowCount(getUnit(shooter).weaponId);
      state = 4;
   }

   /**
    * Tile offsets map to the same 40×20 diagonal layout as startSlide: dx=1, dy=0 gives 20,10 px,
    * with scrollPx and scrollPy added as a screen bias.
    */
   public static void startScroll(int dstX, int dstY, int srcX, int srcY)
   {
      int dx = dstX - srcX;
      int dy = dstY - srcY;
      int adjX = (dx - dy) * 40 / 2 + scrollPx;
      int adjY = (dx + dy) * 20 / 2 + scrollPy;
      // Step count is at least 1; the first shift is 1/stepCount of the whole move.
      stepCount = pathDistance(0, 0, adjX, adjY) / scrollStep + 1;
      tickCounter = 1;
      shiftX = adjX / stepCount;
      shiftY = adjY / stepCount;
      trackX = adjX;
      trackY = adjY;
      state = 7;
   }

   /**
    * Advances the current state by one tick and returns 0 while it runs, 1 when it ends, 2 when a
    * projectile lands and starts its impact, or 3 when the impact's resolveImpact call returns
    * true.
    */
   public static int updateAnimation()
   {
      int result = 0;
      switch(state) {
      case 1: {
         Widget w;
         // Units without active2 jump straight to the last step, so they only get the occupancy
         // update below.
         if (!(w = getUnit(activeUnit)).active2) {
            stepCount = slideTicks;
         } else {
            ++spriteBase;
            // spriteBase cycles 0 to 4*walkFrameTicks-1 and divides down to walk frames 0–3, e.g. with
            // walkFrameTicks 3 the frame changes every 3 ticks.
            if (spriteBase >= 4 * walkFrameTicks) {
               spriteBase = 0;
            }

            w.spriteFrame = getWalkFrame(w, spriteBase / walkFrameTicks);
            w.layer = getWalkLayer(w, spriteBase / walkFrameTicks);
            ++stepCount;
            w.offsetX += stepX;
            w.offsetY += stepY;
            w.elevation = heightBase + (getTileHeight(w.posX, w.posY) * 4 - w.elevation) * stepCount / slideTicks;
            setCellState(w.posX, w.posY, w.heading);
            if (Config.cameraMode == 1) {
               scrollBy(-stepX, -stepY);
            }
         }

         // The grid position stays on the source tile until here, so occupancy and height are
         // still looked up for the tile being left.
         if (stepCount >= slideTicks) {
            w.offsetX = 0;
            w.offsetY = 0;
            // Saves the walk phase so a chained slide continues the cycle.
            walkPhase = spriteBase;
            // Occupancy moves from old to new tile in this order so the unit is never marked on
            // both tiles.
            setOccupied(w.posX, w.posY, false);
            w.posX = destCol;
            w.posY = destRow;
            w.elevation = getTileHeight(w.posX, w.posY);
            setOccupied(w.posX, w.posY, true);
            state = 0;
            if (w.active2 && Config.cameraMode == 0) {
               tileSlots[0] = w.posX;
               tileSlots[1] = w.posY;
               toScreen(tileSlots, 18);
               // recenter the view when the piece nears the screen edge
               if (tileSlots[0] < 60 | tileSlots[0] > 260 | tileSlots[1] < 30 | tileSlots[1] > 294) {
                  targetTileX = w.posX;
                  targetTileY = w.posY;
                  refreshView();
               }
            }

            activeUnit = -1;
            result = 1;
            if (w.active2) {
               setCellState(w.posX, w.posY, -1);
            }
         }
         break;
      }
      // Every toggleDelay ticks, one intermediate frame is shown; when none remain, finishMove
      // sets the resting frame.
      case 2:
         ++tickCounter;
         if (tickCounter >= toggleDelay) {
            Widget w = getUnit(activeUnit);
            tickCounter = 0;
            if (stepCount != 0) {
               --stepCount;
               w.spriteFrame = getSlotB(w, spriteBase);
               w.layer = getSlotC(w, spriteBase);
               // Compressed units step their frame index up and uncompressed units step it down,
               // matching the start chosen in toggleSelection.
               spriteBase = w.compressed ? spriteBase + 1 : spriteBase - 1;
               if (w.active2) {
                  setCellState(w.posX, w.posY, -1);
               }
               break;
            }

            finishMove(activeUnit);
            activeUnit = -1;
            state = 0;
            result = 1;
         }
         break;
      case 3: {
         Widget w = getUnit(activeUnit);
         // Units without active2 jump the counter to the threshold, so they turn one step every
         // tick.
         tickCounter = w.active2 ? tickCounter + 1 : turnDelay;
         if (tickCounter >= turnDelay) {
            tickCounter = 0;
            if (stepCount > 0) {
               --stepCount;
               ++w.heading;
               if (w.heading > 3) {
                  w.heading = 0;
               }
               break;
            }

            if (stepCount < 0) {
               ++stepCount;
               --w.heading;
               if (w.heading < 0) {
                  w.heading = 3;
               }
               break;
            }

            result = 1;
            activeUnit = -1;
            state = 0;
            if (w.active2) {
               setCellState(w.posX, w.posY, -1);
            }
         }
         break;
      }
      case 4:
         // After tick k the position has moved by exactly totalDX*k/stepCount, because the steps below
         // are differences of rounded totals.
         pixelX += stepX;
         pixelY += stepY;
         trackHeight += heightStep;
         tileSlots[0] = pixelX / 1000;
         tileSlots[1] = pixelY / 1000;
         // Maps the pixel point back to its tile at the current height, then takes that tile's
         // screen anchor again, so shiftX/shiftY hold the projectile's offset inside its tile.
         toGrid(tileSlots, trackHeight / 100);
         trackX = tileSlots[0];
         trackY = tileSlots[1];
         tileSlots[0] = trackX;
         tileSlots[1] = trackY;
         toScreen(tileSlots, trackHeight / 100);
         shiftX = pixelX / 1000 - tileSlots[0];
         shiftY = pixelY / 1000 - tileSlots[1];
         // Happens at most once per shot: outside 40–280 by 36–320 px, the view target goes to
         // viewCol/viewRow and the position is rebuilt from its tile plus the in-tile shift.
         if (!offScreenHandled && (pixelX / 1000 < 40 | pixelX / 1000 > 280 | pixelY / 1000 < 36 | pixelY / 1000 > 320)) {
            offScreenHandled = true;
            targetTileX = viewCol;
            targetTileY = viewRow;
            tileSlots[0] = trackX;
            tileSlots[1] = trackY;
            toScreen(tileSlots, trackHeight / 100);
            pixelX = (tileSlots[0] + shiftX) * 1000;
            pixelY = (tileSlots[1] + shiftY) * 1000;
            refreshView();
         }

         // Marks the tile the projectile is over on every tick.
         setCellState(trackX, trackY, 20);
         ++tickCounter;
         // spread the remaining distance evenly over the steps without accumulating rounding errors
         stepX = (totalDX * tickCounter) / stepCount - (totalDX * (tickCounter - 1)) / stepCount;
         stepY = (totalDY * tickCounter) / stepCount - (totalDY * (tickCounter - 1)) / stepCount;
         heightStep = (heightBase * tickCounter) / stepCount - (heightBase * (tickCounter - 1)) / stepCount;
         // Ends once tickCounter passes stepCount, so stepCount ticks run, e.g. 7 for stepCount=7.
         if (tickCounter > stepCount) {
            state = 0;
            result = 1;
            // On a tile that is not free, the view is moved to it and the pixel position is
            // rebuilt from the tile plus the in-tile shift.
            if (isCellFree(trackX, trackY)) {
               setCellState(trackX, trackY, 20);
            } else {
               targetTileX = trackX;
               targetTileY = trackY;
               tileSlots[0] = trackX;
               tileSlots[1] = trackY;
               toScreen(tileSlots, trackHeight / 100);
               pixelX = (tileSlots[0] + shiftX) * 1000;
               pixelY = (tileSlots[1] + shiftY) * 1000;
               refreshView();
            }

            // Impact type 0 ends the shot; other types start state 5 at the landing pixel and
            // return 2 rather than 1.
            if (impactType != 0) {
               if ((impactType == 2 | impactType == 3 | impactType == 4 | impactType == 5) && Config.screenHeight == 1) {
                  playSoundSlot(13);
               }

               startImpact(pixelX / 1000, pixelY / 1000);
               // Overrides the 1 set at landing so the caller can tell that an impact animation is
               // now running.
               result = 2;
            }
         }
         break;
      // Shows three impact frames of impactFrameTicks ticks each, e.g. 15 ticks with impactFrameTicks 5, then
      // resolves the hit.
      case 5:
         stepCount++;
         if (stepCount >= impactFrameTicks) {
            stepCount = 0;
            spriteBase++;
            GameCanvas.needsRepaint = true;

            if (spriteBase == 3) {
               state = 0;
               // The impact data was saved by startProjectile, so it outlives the projectile state.
               result = resolveImpact(impactCol, impactRow, impactType, impactStrength) ? 3 : 1;
               GameCanvas.needsRepaint = true;
            }
         }
         break;
      // Two removeDelay periods: the first only marks the tiles of kind-2 units, the second kills
      // them and refreshes the view.
      case 6:
         stepCount++;
         if (stepCount >= removeDelay) {
            stepCount = 0;

            // tickCounter is 0 in the first period because resetPieceStates set it, and 1 after the
            // first increment.
            if (tickCounter == 1) {
               for(int i = 0; i < getUnitCount(); ++i) {
                  Widget w;
                  if ((w = getUnit(i)).kind == 2) {
                     killUnit(i);
                  }
               }

               state = 0;
               result = 1;
               refreshView();
            } else {
               for(int i = 0; i < getUnitCount(); ++i) {
                  Widget w;
                  if ((w = getUnit(i)).kind == 2) {
                     setCellState(w.posX, w.posY, -1);
                  }
               }
            }

            ++tickCounter;
         }
         break;
      // Scrolls by the step computed last tick, then computes the next one; the telescoping
      // formula makes all stepCount scrolls add up to trackX, trackY exactly.
      case 7:
         scrollBy(-shiftX, -shiftY);
         ++tickCounter;
         shiftX = (trackX * tickCounter) / stepCount - (trackX * (tickCounter - 1)) / stepCount;
         shiftY = (trackY * tickCounter) / stepCount - (trackY * (tickCounter - 1)) / stepCount;
         // Runs stepCount scroll calls: the check comes after the increment, so the last step is
         // applied when tickCounter reaches stepCount+1.
         if (tickCounter >= stepCount + 1) {
            result = 1;
            state = 0;
         }
         break;
      default:
         break;
      }

      // States 0 and unknown codes return 0 without changing anything.
      return result;
   }
}
