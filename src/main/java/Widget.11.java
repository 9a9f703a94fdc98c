/*
 * Renders one map cell at a time, a level-select panel with an animated glyph board, and a curtain
 * transition with a progress bar. Map drawing reads each unit's 16-byte type record in typeRecords and
 * chooses what to paint by the value of drawMode. The panel and glyph board share the static
 * selection, position, direction and timer fields: select, setPosition and resyncSelection set
 * them, advanceMove and tick move them forward, and drawPanel reads them. initLayout must run
 * before any panel drawing, because it sets dialog and every panel measurement. Instances built
 * with the area constructor are sprites that scroll rightwards inside a clipped strip.
 */
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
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
    public int count;
    public int posX;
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
    public static int tileSize;
    // 16 bytes per unit type
    public static byte[] typeRecords;
    /**
     * Chooses what the cell draw methods paint: 1 draws units, 4 the cursor marker and highlight,
     * 5 the bonus frame, and 6 kind-2 sprites.
     */
    public static int drawMode;
    public static int spriteBase;
    public static int offsetX;
    public static int offsetY;
    public static int cellWidth;
    public static int cellHeight;
    public static int cursorX;
    public static int cursorY;
    public static int cursorLift;
    public static int movingUnit;
    public static int cursorFrame;
    public static int bonusX;
    public static int bonusY;
    public static int bonusType;
    public static Widget currentWidget;
    public int areaWidth;
    public int elevation;
    public int heading;
    public int frameIndex;
    public int kind;
    public boolean visible;
    public int posY;
    public int colour;
    public int speed;
    public int limit;
    public int slideOffsetX;
    public int slideOffsetY;
    public int spriteFrame;
    public int layer;
    public static boolean curtainsShown;
    public static int cellW;
    public static int cellH;
    public static Widget dialog;
    public static int currentRow;
    public static int subFrame;
    public static int targetRow;
    /**
     * Glyph-board scroll position in glyph-table rows: position / 8 is the board row and position
     * % 8 is the step within that row.
     */
    public static int position;
    public static int direction;
    public static boolean moving;
    public static short[] glyphTable;
    /**
     * Counts down from 20 and wraps back to 20 on each tick; values above 10 show the selected
     * button in its lit frame, which gives a 20-tick blink.
     */
    public static int blinkTimer;
    public static int tickCount;
    public static int selection;
    public static int fade;
    public static int progress;
    public static int panelWidth;
    public static int panelHeight;
    public static int boardWidth;
    public static int boardHeight;
    public static int cellStepX;
    public static int cellStepY;
    public static int marginX;
    public static int marginY;
    public static int boardX;
    public static int boardY;
    public static StringBuffer sb = new StringBuffer();

    /**
     * For each unit it draws, the top frame is getCol + getRow * heading and the base frame is
     * spriteFrame + getRow * heading; for example, row 2, col 5 and heading 1 give top frame 7.
     */
    public static void drawCell ( Graphics g, int tx, int ty, int x, int y )
    {
        // In unit mode the unit at index movingUnit is drawn from a neighbouring cell rather than its
        // own: from the cell below it when heading is 1, and from the cell to its right when
        // heading is 0. The draw position is pulled back by tileSize * cellWidth and tileSize *
        // cellHeight.
        if ( drawMode == 1 )
        {
            int i = findIndex ( tx, ty - 1 );
            Widget unit;

            if ( movingUnit >= 0 && i == movingUnit && ( unit = getUnit ( i ) ).heading == 1 && unit.visible )
                drawTile(g, getCol(unit) + getRow(unit) * unit.heading,
                       unit.spriteFrame + getRow(unit) * unit.heading, unit.count,
                       unit.elevation, x - ( tileSize * cellWidth - unit.slideOffsetX ),
                       y - ( tileSize * cellHeight - unit.slideOffsetY ), unit.layer, hasOverlay(unit.posX) ? unit.colour : -1,
                       unit.heading);

            i = findIndex ( tx - 1, ty );

            if ( movingUnit >= 0 && i == movingUnit && ( unit = getUnit ( i ) ).heading == 0 && unit.visible )
                drawTile(g, getCol(unit) + getRow(unit) * unit.heading,
                       unit.spriteFrame + getRow(unit) * unit.heading, unit.count,
                       unit.elevation, x - ( tileSize * cellWidth - unit.slideOffsetX ),
                       y - ( tileSize * cellHeight - unit.slideOffsetY ), unit.layer, hasOverlay(unit.posX) ? unit.colour : -1,
                       unit.heading);
        }

        int i = findIndex ( tx, ty );
        Widget unit;

        if ( i >= 0 && ( unit = getUnit ( i ) ).visible )
        {
            if ( unit.kind == 0 )
            {
                // Non-short-circuit operators evaluate every test; this skips the unit at index
                // movingUnit in its own cell in exactly the cases where the neighbour branches above
                // already drew it, so it is never drawn twice.
                if ( ! ( ( movingUnit >= 0 ) & ( i == movingUnit ) & ( drawMode == 1 )
                       & ( ( unit.heading == 0 ) | ( unit.heading == 1 ) ) ) )
                    drawTile(g, getCol(unit) + getRow(unit) * unit.heading,
                           unit.spriteFrame + getRow(unit) * unit.heading, unit.count,
                           unit.elevation, x + unit.slideOffsetX, y + unit.slideOffsetY, unit.layer,
                           hasOverlay(unit.posX) ? unit.colour : -1, unit.heading);
            }
            else if ( ( unit.kind == 2 ) & ( drawMode == 6 ) )
                drawSprite(g, unit.spriteFrame, unit.count, unit.elevation, x, y );
        }
    }

    /**
     * Draws the base frame at y - anchor, then the top frame raised by lift. If the sheet lookup
     * returns null both frames are skipped, but the overlay is still drawn whenever overlay is 0
     * or more.
     */
    public static void drawTile ( Graphics g, int topFrame, int baseFrame, int sheet,
            int anchor, int x, int y, int lift, int overlay, int facing )
    {
        currentWidget = Assets.getWidget ( sheet );
        if ( currentWidget != null )
        {
            currentWidget.drawFrame(g, baseFrame, x, y - anchor);
            currentWidget.drawFrame(g, topFrame, x, y + lift - anchor);
        }
        if ( overlay >= 0 )
            drawOverlay(g, overlay, facing, x, y + lift - anchor );
    }

    public static void drawSprite( Graphics g, int frame, int sheet, int anchor, int x, int y )
    {
        currentWidget = Assets.getWidget ( sheet );
        if ( currentWidget != null )
            currentWidget.drawFrame(g, frame, x, y - anchor);
    }

    /**
     * Draws the cursor only in the cell at (cursorX, cursorY), using frame cursorFrame * 2
     * raised by cursorLift / 100; for example, cursorLift = 250 lifts it 2 pixels.
     */
    public static void drawMarker ( Graphics g, int tx, int ty, int x, int y )
    {
        if ( drawMode == 4 )
        {
            if ( ( tx == cursorX ) & ( ty == cursorY ) )
                drawCursor(g, cursorFrame * 2, x + offsetX, y + offsetY, cursorLift / 100);
        }
    }

    public static void drawHighlight ( Graphics g, int tx, int ty, int x, int y )
    {
        if ( drawMode == 4 )
        {
            if ( ( tx == cursorX ) & ( ty == cursorY ) )
            {
                // The highlight frame (cursorFrame * 2 + 1) appears only when findHoverSlot
                // returns a value other than -1 for the cursor cell.
                int i = findHoverSlot ( tx, ty );
                if ( i != -1 )
                    drawCursor(g, cursorFrame * 2 + 1, x + offsetX, y + offsetY, 0);
            }
        }
    }

    public static void drawCursor ( Graphics g, int frame, int x, int y, int lift )
    {
        Assets.frames[4].drawFrame(g, frame, x, y - lift);
    }

    public static void drawBonus ( Graphics g )
    {
        // The frame is centred on (bonusX, bonusY) by subtracting half its own width and
        // height.
        if ( drawMode == 5 )
            Assets.frames[3].drawFrame(g, bonusType * 3 + spriteBase,
                    bonusX - Assets.frames[3].getFrameWidth(bonusType * 3 + spriteBase) / 2,
                    bonusY - Assets.frames[3].getFrameHeight(bonusType * 3 + spriteBase) / 2);
    }

    /**
     * The getters below read fixed offsets in the unit's 16-byte record at count * 16: 0 row, 1
     * col, 2 colour, 3-6 slot, 7-10 slotA, 11-12 slotB, 13-14 slotC, 15 flags. Bytes are signed,
     * so each result lies between -128 and 127.
     */
    public static int getRow ( Widget unit )
    {
        return typeRecords[unit.count * 16];
    }
    public static int getCol ( Widget unit )
    {
        return typeRecords[unit.count * 16 + 1];
    }
    public static int getColor ( Widget unit )
    {
        return typeRecords[unit.count * 16 + 2];
    }
    public static int getSlot ( Widget unit, int index )
    {
        return typeRecords[unit.count * 16 + 3 + index];
    }
    public static int getSlotA ( Widget unit, int index )
    {
        return typeRecords[unit.count * 16 + 7 + index];
    }
    public static int getSlotB ( Widget unit, int index )
    {
        return typeRecords[unit.count * 16 + 11 + index];
    }
    public static int getSlotC ( Widget unit, int index )
    {
        return typeRecords[unit.count * 16 + 13 + index];
    }
    public static int getFlags ( Widget unit )
    {
        return typeRecords[unit.count * 16 + 15];
    }

    public Widget ( int value1, int value2, int value3, int value4, int value5, int value6, int value7,
            int value8, int value9, int value10, int value11, int value12, int value13, int value14,
            int value15, int value16, int value17, int value18, int value19 )
    {
    }

    public Widget ( int value1, int value2, int value3, int value4, int value5, int value6, int value7,
            int value8, int value9, int value10, int value11, int value12, int value13, int value14,
            int value15, int value16, int value17, int value18, int value19, int value20 )
    {
    }

    /**
     * Builds a scrolling sprite. limit, the clip height, is the area height minus 4. After reset,
     * posX is overwritten with a value from nextRandom(areaWidth), so a new sprite starts
     * somewhere inside the area rather than at the left edge.
     */
    public Widget ( int areaWidth, int areaHeight, int value2, int value3, int value4, int value5, int value6,
            int value7, int value8, int value9, int value10, int value11, int value12, int value13,
            int value14, int value15, int value16, int value17, int value18, int value19, int value20 )
    {
        this.areaWidth = areaWidth;
        limit = areaHeight - 4;
        reset();
        posX = nextRandom( this.areaWidth );
    }

    /**
     * Picks frame 15 + frameIndex from sheet 9 and a speed of nextRandom(3) + 1. posY is a
     * vertical offset below limit minus that frame's height, which keeps the frame inside the
     * clip. posX is set to minus the frame height so the sprite enters from the left.
     */
    public void reset()
    {
        frameIndex = nextRandom( 4 );
        speed = ( nextRandom( 3 ) + 1 );
        posY = nextRandom( limit -
                Assets.frames[9].getFrameHeight( 15 + frameIndex ) );
        posX = -Assets.frames[9].getFrameHeight( 15 + frameIndex );
    }

    public void scroll()
    {
        // Once posX passes areaWidth the sprite is re-randomised and enters again from the left.
        posX += speed;
        if ( posX > areaWidth )
            reset();
    }

    public void drawScrolling( Graphics g, int x, int y )
    {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // The clip is narrowed to the sprite area for this one draw and then restored, so the
        // caller's clip is unchanged afterwards; each call draws first and then advances the
        // position.
        g.setClip( x, y, areaWidth, limit );
        Assets.frames[9].drawFrame( g, 15 + frameIndex, posX + x,
                posY + y );
        g.setClip( clipX, clipY, clipWidth, clipHeight );
        scroll();
    }

    public static void initLayout()
    {
        dialog=Assets.frames[10];
        cellW=dialog.getFrameWidth(5);
        cellH=dialog.getFrameHeight(5);
        cellStepX=dialog.getFrameWidth(0);
        cellStepY=dialog.getFrameHeight(0);
        // The board is 12 by 9 cells of the size of frame 5. The panel holds three button columns,
        // each cellStepX wide, plus three widths of frame 7 as padding. boardX centres the board
        // across the panel.
        boardHeight = cellH * 9;
        boardWidth = cellW * 12;
        panelWidth = 3 * cellStepX + 3 * dialog.getFrameWidth( 7 );
        panelHeight = 4 * cellStepY + 3 * dialog.getFrameHeight( 7 ) + dialog.getFrameHeight( 7 ) / 2 + boardHeight;
        marginX = dialog.getFrameWidth( 7 ) + dialog.getFrameWidth( 7 ) / 2;
        marginY = boardHeight + 2 * dialog.getFrameHeight( 7 );
        boardX = ( panelWidth - boardWidth ) / 2;
        boardY = dialog.getFrameHeight( 7 ) + dialog.getFrameHeight( 7 ) / 2;
    }

    public static void drawCheck( Graphics g, int x, int y, boolean on )
    {
        int frame;
        if ( on )
            frame = 5;
        else
            frame = 6;
        dialog.drawFrame( g, frame, x, y );
    }

    /**
     * Draws 7 rows starting at glyph-table row `row`. The mask takes the values 8, 16, 32, 64 and
     * 128, so each row shows 5 check frames taken from bits 3 to 7; a row index past the end of
     * the table draws all five unchecked.
     */
    public static void drawGlyphs( Graphics g, int x, int y, int row )
    {
        int i = 0;
        int rowY = y;
        int glyphRow = row;
        while ( i++ < 7 )
        {
            int cellX = x;
            short bits = glyphRow >= 0 && glyphRow >= glyphTable.length ? 0 : glyphTable[ glyphRow ];
            for ( short mask = 8; mask != 256; mask <<= 1 )
            {
                drawCheck( g, cellX, rowY, ( bits & mask ) != 0 );
                cellX += cellW;
            }
            rowY += cellH;
            glyphRow++;
        }
    }

    public static void drawArrow( Graphics g, int x, int y )
    {
        // While moving, rows 80 - i (up) or 88 + i (down) are shown, and row 96 when idle. i
        // equals subFrame when subFrame is 0 or 1 and is 0 otherwise, so the arrow animates only
        // during the first two steps of each row.
        if ( direction > 0 )
        {
            int i = subFrame < 2 ? subFrame : 4 - subFrame;
            if ( subFrame >= 2 )
                i = 0;
            drawGlyphs( g, x, y, 80 - i );
            return;
        }
        if ( direction < 0 )
        {
            int j = subFrame < 2 ? subFrame : 4 - subFrame;
            if ( subFrame >= 2 )
                j = 0;
            drawGlyphs( g, x, y, 88 + j );
            return;
        }
        drawGlyphs( g, x, y, 96 );
    }

    public static void drawBar( Graphics g, int x, int y )
    {
        drawGlyphs( g, x, y, position );
    }

    public static synchronized void setPosition( int from, int target )
    {
        // Rows are 8 glyph rows apart; for example, setPosition(3, 5) starts at position 24 with
        // direction +1, and reaching row 5 means position 40.
        position = from * 8;
        targetRow = target;
        direction = target > from ? 1 : -1;
        moving = true;
        // Calling tick here also updates currentRow and subFrame right away, but it shifts
        // blinkTimer and tickCount; those are then reset to their start values.
        tick();
        blinkTimer = 20;
        tickCount = 4;
    }

    public static void resyncSelection()
    {
        // Board rows are slot + 1. When the board does not show the current selection, an animated
        // move starts from the row of Config.selectedSlot toward the selection.
        if ( Config.selectedSlot + 1 != selection )
        {
            setPosition( Config.selectedSlot + 1, selection );
        }
    }

    public static synchronized void select( int slot )
    {
        // Unavailable slots are ignored, so callers can pass any candidate. Otherwise the board is
        // parked, not moving, on the row of Config.selectedSlot + 1.
        if ( !Config.isAvailable( slot ) )
            return;
        position = ( Config.selectedSlot + 1 ) * 8;
        targetRow = Config.selectedSlot + 1;
        direction = 0;
        moving = false;
        tick();
        blinkTimer = 20;
        selection = slot;
    }

    public static int getSelection()
    {
        return selection;
    }

    public static void selectPrevious()
    {
        int i;
        // Because of the post-decrement, the loop ends one below the first available slot it
        // tests, starting from the current one; for example, if slot 5 is available, i ends at 4.
        // select then ignores i if it is unavailable.
        for ( i = selection; i >= 1 && !Config.isAvailable( i-- ); );
        if ( i >= 1 )
            select( i );
    }

    public static void selectNext()
    {
        int i;
        // Same as selectPrevious in the other direction: with the post-increment, an available
        // current slot 5 leaves i at 6.
        for ( i = selection; i <= 9 && !Config.isAvailable( i++ ); );
        if ( i <= 9 )
            select( i );
    }

    public static void moveUp()
    {
        int n;
        // The buttons form a 3-by-3 grid (1-3, 4-6, 7-9) with 0 under 8, so up from 0 goes to 8.
        // Otherwise the method steps back 3 at a time past unavailable slots; for example, 7 goes
        // to 4 and then to 1.
        if ( selection == 0 )
        {
            n=8;
        } else
        {
            int i = selection;
            do
            {
                i -= 3;
            } while ( i >= 1 && !Config.isAvailable( i ) );
            if ( i < 1 )
                return;
            n=i;
        }
        select( n );
    }

    public static void moveDown()
    {
        int n;
        if ( selection == 8 )
        {
            n=0;
        } else
        {
            int i = selection;
            do
            {
                i += 3;
            } while ( i <= 9 && !Config.isAvailable( i ) );
            if ( i > 9 )
                return;
            n=i;
        }
        select( n );
    }

    public static boolean isSettled()
    {
        // Settled only while a move is active and the board has reached the target row exactly,
        // with no remaining step within the row.
        if ( moving )
            return ( currentRow == targetRow & subFrame == 0 );
        return false;
    }

    public static synchronized void advanceMove()
    {
        // tickCount equals 4 once every four ticks, so position moves 2 glyph rows every 4 ticks;
        // one row of 8 takes 16 ticks. The non-short-circuit & means isSettled is always called.
        if ( !isSettled() & moving & tickCount == 4 )
            position += direction * 2;
        tick();
    }

    public static synchronized void tick()
    {
        currentRow = position / 8;
        subFrame = position % 8;
        --blinkTimer;
        if ( blinkTimer == 0 )
            blinkTimer = 20;
        --tickCount;
        if ( tickCount == 0 )
            tickCount = 4;
    }

    public static synchronized void drawCellPair( Graphics g, int x, int y )
    {
        drawArrow( g, x, y );
        drawBar( g, x + 5 * cellW, y );
    }

    public static void drawPanel( Graphics g )
    {
        GameCanvas.fullRepaint = true;
        // Centres the panel on a 240 by 320 screen, 10 pixels below true centre. The bevel is lit
        // on the top and left and dark on the bottom and right.
        int x = ( 240 - panelWidth ) / 2;
        int y = ( 320 - panelHeight ) / 2 + 10;
        g.setColor( 0x90A6BB );
        g.fillRect( x, y, panelWidth, panelHeight );
        g.setColor( 0xCBCBCB );
        g.drawLine( x + 1, y, x + panelWidth - 2, y );
        g.drawLine( x, y + 1, x, y + panelHeight - 2 );
        g.setColor( 0x3C3C3C );
        g.drawLine( x + 1, y + panelHeight - 1, x + panelWidth - 2, y + panelHeight - 1 );
        g.drawLine( x + panelWidth - 1, y + 1, x + panelWidth - 1, y + panelHeight - 2 );
        dialog.drawFrame( g, 7, x + 2, y + 2 );
        dialog.drawFrame( g, 8, x + panelWidth - dialog.getFrameWidth( 8 ) - 2, y + 2 );
        dialog.drawFrame( g, 8, x + 2, y + panelHeight - dialog.getFrameHeight( 7 ) - 2 );
        dialog.drawFrame( g, 7, x + panelWidth - dialog.getFrameWidth( 8 ) - 2, y + panelHeight - dialog.getFrameHeight( 7 ) - 2 );
        int rowY = y + marginY;
        for ( int row = 0; row < 3; row++ )
        {
            int buttonX = x + marginX;
            for ( int col = 0; col < 3; col++ )
            {
                // Button n is row * 3 + col + 1. The selected button alternates between frames 1 and 3
                // on blinkTimer; other buttons use frame 3 when available and frame 0 otherwise.
                int n = row * 3 + col + 1;
                if ( n == selection )
                    if ( blinkTimer > 10 )
                        dialog.drawFrame( g, 1, buttonX, rowY );
                    else
                        dialog.drawFrame( g, 3, buttonX, rowY );
                else
                if ( Config.isAvailable( n ) )
                    dialog.drawFrame( g, 3, buttonX, rowY );
                else
                    dialog.drawFrame( g, 0, buttonX, rowY );
                appendNumber( n, sb );
                Assets.fonts[0].drawString( g, buttonX + 7, rowY + 5, sb );
                buttonX += cellStepX;
            }

            rowY += cellStepY;
        }

        // Button 0 sits in the middle column of a fourth row, under 8, which matches the wrap in
        // moveUp and moveDown. Frames 2 and 4 fill the left and right places of that row.
        int zeroX = x + marginX + cellStepX;
        int zeroY = y + marginY + cellStepY * 3;
        if ( selection == 0 )
            if ( blinkTimer > 10 )
                dialog.drawFrame( g, 1, zeroX, zeroY );
            else
                dialog.drawFrame( g, 3, zeroX, zeroY );
        else
        if ( Config.isAvailable( 0 ) )
            dialog.drawFrame( g, 3, zeroX, zeroY );
        else
            dialog.drawFrame( g, 0, zeroX, zeroY );
        Assets.fonts[0].drawString( g, zeroX + 7, zeroY + 5, "0" );
        dialog.drawFrame( g, 2, x + marginX, y + marginY + 3 * cellStepY );
        dialog.drawFrame( g, 4, x + marginX + cellStepX * 2, y + marginY + 3 * cellStepY );
        g.setColor( 0 );
        // The board is black with a reversed bevel: dark on the top and left, light on the bottom
        // and right, so it looks sunken. The glyphs start one cell in from its corner.
        g.fillRect( x + boardX, y + boardY, boardWidth, boardHeight );
        g.setColor( 0x3C3C3C );
        g.drawLine( x + boardX, (y + boardY) - 1, (x + boardX) + boardWidth - 1, (y + boardY) - 1 );
        g.drawLine( (x + boardX) - 1, y + boardY, (x + boardX) - 1, (y + boardY) + boardHeight - 1 );
        g.setColor( 0xCBCBCB );
        g.drawLine( x + boardX, y + boardY + boardHeight, (x + boardX) + boardWidth - 1, y + boardY + boardHeight );
        g.drawLine( x + boardX + boardWidth, y + boardY, x + boardX + boardWidth, (y + boardY) + boardHeight - 1 );
        drawCellPair( g, (x + boardX) + cellW, (y + boardY) + cellH );
    }

    public static void closeCurtains()
    {
        curtainsShown = true;
        // A fade of 120, half of the 240-pixel width, means the two curtains meet in the middle
        // and cover the screen.
        fade = 120;
    }

    public static void setProgress( int value )
    {
        progress = value;
    }

    public static void drawTransition( Graphics g )
    {
        if ( !curtainsShown )
            return;
        // The flag is cleared only on the call after fade reaches 0 or less, so that call still
        // draws one last frame.
        if ( fade <= 0 )
            curtainsShown = false;
        GameCanvas.fullRepaint = true;
        g.setColor( 0xA1835E );
        // Each curtain is a fill fade pixels wide from its screen edge, with light, black and pale
        // strips along its inner edge.
        g.fillRect( 0, 0, fade, 320 );
        g.fillRect( 240 - fade, 0, fade, 320 );
        g.setColor( 0xB7B7A7 );
        g.fillRect( fade - 1, 0, 1, 320 );
        g.fillRect( 240 - fade, 0, 1, 320 );
        g.setColor( 0 );
        g.fillRect( fade - 5, 0, 4, 320 );
        g.fillRect( ( 240 - fade ) + 1, 0, 4, 320 );
        g.setColor( 0xD0D0D0 );
        g.fillRect( fade - 7, 0, 2, 320 );
        g.fillRect( ( 240 - fade ) + 5, 0, 2, 320 );
        // The progress bar is drawn only while the curtains are fully closed. Its width is
        // progress * 220 / 100 and its colour comes from progress * 120 / 100 - 20; for example,
        // progress 50 gives 110 pixels and colour argument 40.
        if ( fade == 120 )
        {
            int textHeight = Assets.fonts[1].getHeight() ;
            g.setColor( 0xCAB293 );
            g.fillRect( 10, 300, 220, textHeight + 2 );
            g.setColor( getBarColor( progress * 120 / 100 - 20 ) );
            g.fillRect( 10, 300, progress * 220 / 100, textHeight + 2 );
            g.setColor( 0xFFFFFF );
            g.drawRect( 10, 300, 220, textHeight + 2 );
            Assets.fonts[1].drawString( g, 120 - Assets.fonts[1].stringWidth( translate( "g14" ) ) / 2, 301, translate( "g14" ) );
        }
        // The curtains open by 10 pixels per call, except while Config.screen is 14, which holds
        // them closed.
        if ( Config.screen != 14 )
            fade -= 10;
    }

}
