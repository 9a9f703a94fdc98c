/*
 * Keeps one dialog at a time in static state and draws it on a 128-pixel-wide area whose bottom
 * edge is y 116. Each opener sets screenMode, the font, the text geometry and a new panel TextBox.
 * draw then reads those same fields to render the mode's rows, icons or wrapped text and the
 * footer labels. paginate fills breakPositions, which drawWrappedText and the paging methods use.
 * The toast is separate: showToast arms it and drawToast counts it down on each call, independent
 * of screenMode.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class GameDialog
{
	/**
	 * When true, draw adds the "s37" label centred at x 33 on the footer line; only showPagedText
	 * sets it and reset clears it.
	 */
	public static boolean offersChoice; 

    /**
     * Five break characters: space, hyphen, period, comma and newline.
     */
    private static final int separatorCount = " -.,\n".length();

    /**
     * Holds the index of the last character of each wrapped line. paginate stops after row 60 and
     * then writes index 60, so 61 slots are needed.
     */
    private static int[] breakPositions = new int[ 61 ];
    private static int linesPerPage = 0;  
    private static int textY = 0;
    private static int statsY = 0; 
    private static int statsHeight = 0; 
    private static int detailHeight = 0;
    private static boolean paged = false;
    private static int lineCount = 0;
    private static int textX = 0; 
    private static int textWidth = 0; 
    private static int boxHeight = 0; 
    /**
     * Page shown in paged modes, kept within 0..maxPageIndex by pageNext and pagePrevious.
     */
    private static int pageIndex = 0; 
    private static int maxPageIndex = 0;
    /**
     * Number of drawToast calls left before the toast is dropped.
     */
    private static  int toastTimer = 0; 
    /**
     * Heading selector for mode 6: 0 shows the "m69" text, any other value shows "s15" followed by
     * the number.
     */
    private static int level = 0; 
    
    /**
     * Font for the current dialog; paginate measures with it, so each opener sets it before
     * paginating.
     */
    private static TextBox font = null;
    private static TextBox panel = null;
    private static TextBox smallFont = Fonts.fonts[ 1 ];
    private static TextBox toast = null;
    
    /**
     * 0 means nothing is drawn; 2 to 8 select the layouts built by the openers below.
     */
    private static int screenMode = 0;
    private static int detailUnit = 0;
    private static int toastX = 0;
    private static int toastY = 0;
    private static int columnX = 0;
    private static int detailY = 0;
    private static int columnWidth = 0;
    
    /**
     * Serialized score list, kept by reference and parsed again on every draw in mode 6.
     */
    private static byte[] recordData = null;
    
    private static boolean hasExtraOption = false;
    
    private static String toastText = null;
    private static String bodyText = null;
    private static String kindLabel = null;
    private static String footerText = null;

    /**
     * Scratch buffers reused to build number labels; valueBuffer holds the limit appended after
     * ":".
     */
    private static StringBuffer textBuffer = new StringBuffer();
    private static StringBuffer valueBuffer = new StringBuffer();

    private GameDialog()
    {
    }

    public static void showToast(String message)
    {
        toastText = message;
        toastTimer = 40;
        // Centres the text in the 128-pixel width, e.g. a 60-pixel string gives toastX 34.
        toastX = ( 128 - smallFont.stringWidth( toastText ) ) / 2;
        toastY = 95;
        
        // The layout flag changes only the sixth TextBox argument; position and size stay the
        // same.
        if( Config.isAltLayout() )
            toast = new TextBox( 0, 91, 128, 25, null, 1, -1 );
        else
            toast = new TextBox( 0, 91, 128, 25, null, -1, -1 );
            
    }

    public static void showPagedText(String text, int portrait, boolean withChoice)
    {
        // Mode 2 is wrapped text in a box anchored to the bottom edge, paged when it does not fit.
        screenMode = 2;
        font = Fonts.fonts[1];
        bodyText = text;
        offersChoice = withChoice;
        textX = 6;
        textWidth = 116;

        // paginate returns the last line's index, so adding 1 gives the line count.
        lineCount = paginate( bodyText, textWidth ) + 1;
        // With line height 9 this is 89 / 10 = 8 lines per page.
        linesPerPage = 89 / ( font.getLineHeight() + 1 );
        // A count equal to linesPerPage still turns paging on; e.g. 8 lines at 8 per page gives
        // maxPageIndex 7 / 8 = 0, one page with a full-height scroll thumb.
        if( linesPerPage > lineCount )
        {
            paged = false; // turn off paging
            boxHeight = lineCount * ( font.getLineHeight() + 1 );
        }
        else
        {
            paged = true; // turn on paging
            boxHeight = linesPerPage * ( font.getLineHeight() + 1 );
        }
        // Adds 10 + 9 + 12 pixels of margin around the text; subtracting the total from 116 puts
        // the box bottom at 116.
        int boxContentHeight = boxHeight + 10 + 9 + 12;
        int boxYPosition = 116 - boxContentHeight;
        textY = boxYPosition + 12 + 6;
        pageIndex = 0;
        // E.g. 20 lines at 8 per page gives 19 / 8 = 2, so pages 0 to 2.
        maxPageIndex = ( lineCount - 1 ) / linesPerPage;
        // The title key is "h" followed by portrait + 5. For example, portrait 2 selects "h7".
        TextBox.formatInt( portrait + 5, textBuffer );
        textBuffer.insert( 0, "h" );
        panel = new TextBox( 0,
                boxYPosition,
                128,
                boxContentHeight,
                TextBox.getText( textBuffer.toString() ), 1, -1 );

    }

    public static void showRecord(int unitIndex)
    {
        // Mode 3 shows a record: body text from key "d" plus the index, and a kind label from "u"
        // plus the record's type.
        screenMode = 3;
        font = Fonts.fonts[ 1 ];
        detailUnit = unitIndex;
        bodyText = TextBox.getText( "d" + unitIndex );
        kindLabel = TextBox.getText( "u" + TextBox.getRecord( detailUnit ).type );
        paged = false;
        statsHeight = 25;
        columnWidth = 116;
        columnX = 6;
        // columnWidth (116) is the width of the record sections, so text wraps at
        // 108 pixels.
        textWidth = columnWidth - 8;
        textX = columnX + 6;
        lineCount = paginate( bodyText, textWidth ) + 1;
        // One extra line of fonts[0] makes room for the kind label drawn above the body.
        boxHeight = lineCount * ( font.getLineHeight() + 1 ) + Fonts.fonts[ 0  ].getLineHeight() + 1;
        // Paging stays off, so drawWrappedText draws every line.
        linesPerPage = lineCount;
        int detailBoxHeight = boxHeight + 4 + Fonts.sprites[ 11 ].getFrameHeight( 7 ) * 2;
        detailHeight = detailBoxHeight;
        // Sums the detail section, the stats section, margins, sprite-frame borders and two font
        // lines; subtracting from 116 anchors the panel to the bottom.
        int totalHeight = detailBoxHeight + statsHeight + 9 + 12 + Fonts.sprites[ 11 ].getFrameHeight( 0 ) * 2 + font.getLineHeight() * 2 + 3 - 2;
        int topY = 116 - totalHeight;
        // detailY, textY and statsY are all offsets from topY, so they stay in step with the
        // computed height.
        detailY = topY + 12 + Fonts.sprites[ 11 ].getFrameHeight( 0 ) - 2;
        textY = detailY + font.getLineHeight() + Fonts.sprites[ 11 ].getFrameHeight( 7 ) + Fonts.fonts[ 0 ].getLineHeight() + 3 + 1;
        statsY = topY + detailBoxHeight + 12 + 2 + Fonts.sprites[ 11 ].getFrameHeight( 0 ) + Fonts.fonts[ 1 ].getLineHeight();
        
        panel = new TextBox( 0, topY, 
        		             128,
        		             totalHeight, 
        		             TextBox.getText( "s19" ),
        		             1,
        		             -1 );

    }

    public static void openList(String text, String heading, int fontIndex, boolean isAbout)
    {
        // Mode 7 is used for the about text, and mode 8 otherwise.
        screenMode = isAbout ? 7 : 8;
        // The caller picks the font, so line height and the page size below depend on fontIndex.
        font = Fonts.fonts[ fontIndex ];
        bodyText = text;
        textX = 6;
        textWidth = 114;
        
        lineCount = paginate( bodyText, textWidth ) + 1;	
        
        // 85 pixels of text height are used here, against 89 in showPagedText.
        linesPerPage = 85 / ( font.getLineHeight() + 1 );
        if( linesPerPage > lineCount )
        {
            paged = false; // turn off paging
            boxHeight = lineCount * ( font.getLineHeight() + 1 );
        }
        else
        {
            paged = true; // turn on paging
            boxHeight = linesPerPage * ( font.getLineHeight() + 1 );
        }
        // The panel fills the whole 128 x 116 area from the top, and text starts 18 pixels down.
        int boxYPosition = 0;
        textY = boxYPosition + 18;
        pageIndex = 0;
        maxPageIndex = ( lineCount - 1 ) / linesPerPage;
        

        panel = Config.isAltLayout() ? new TextBox( 0,
                boxYPosition,
                128,
                116,
                heading, 1, -1 )
        : new TextBox( 0,
                boxYPosition,
                128,
                116,
                heading, -1, -1 );

    }

    public static void openResult(int newRecord)
    {
        // Mode 4 shows the result table in fonts[0]; it has no wrapped text.
        screenMode = 4;
        font = Fonts.fonts[ 0 ];
        bodyText = null;
        paged = false;
        // A new record adds a sixth row that draws the "s30" line and an extra footer label.
        hasExtraOption = newRecord == 1;
        int rowCount = ( newRecord == 1 ) ? 6 : 5;
        textWidth = 112;
        textX = 8;
        // E.g. five rows with line height 8 gives 45 pixels.
        boxHeight = rowCount * ( font.getLineHeight() + 1 );
        int panelTotalHeight = boxHeight + 12 + 9 + 12;
        int boxYPosition = 116 - panelTotalHeight;
        textY = boxYPosition + 12 + 6;
        // Inset 2 pixels on each side: x 2, width 124.
        panel = new TextBox( 2,
                boxYPosition,
                124,
                panelTotalHeight,
                TextBox.getText( "h0" ),
                1,
                -1 );

    }

    public static void openHighScores()
    {
        // Mode 5 lists nine fixed rows, one per entry read from Config.levelData.
        screenMode = 5; 
        font = Fonts.fonts[ 1 ];
        bodyText = null;
        paged = false;
        textWidth = 104;
        textX = 12;
        int rowCount = 9;
        boxHeight = rowCount * ( font.getLineHeight() + 1 );
        int panelTotalHeight = boxHeight + 18 + 9 + 12;
        int boxYPosition = 116 - panelTotalHeight;
        // Text starts 22 pixels below the panel top, below the title.
        textY = boxYPosition + 12 + 10;
        panel = new TextBox( 0,
                boxYPosition,
                128,
                panelTotalHeight,
                TextBox.getText( "h9" ),
                -1,
                -1 );

    }

    public static void showScores(byte[] data, int listKind, int level)
    {
        // Mode 6 shows a heading row and entries parsed from data at draw time.
        screenMode = 6;
        font = Fonts.fonts[ 1 ];
        bodyText = null;
        paged = false;
        textWidth = 104; 
        textX = 12; 
        // Eleven rows sized for the striped area: the heading row and ten rows below it.
        int rowCount = 11; 
        boxHeight = rowCount * ( font.getLineHeight() + 1 );
        int panelTotalHeight = boxHeight + 9 + 12 + 18;
        int boxYPosition = 116 - panelTotalHeight; 
        recordData = data;
        GameDialog.level = level;
        textY = boxYPosition + 12 + 10;
        String heading = null;
        // listKind 1 selects "h10" and 2 selects "h11".
        if( listKind == 1 )
            heading = "h10";
        if( listKind == 2 )
            heading = "h11";
        
        panel = Config.isAltLayout() ? new TextBox( 0,
                boxYPosition,
                128,
                panelTotalHeight,
                TextBox.getText( heading ),
                1,
                -1 )
                : new TextBox( 0,
                        boxYPosition,
                        128,
                        panelTotalHeight,
                        TextBox.getText( heading ),
                        -1,
                        -1 );
    }
    
    public static void clearPanel()
    {
    	// Replaces only the panel with a full-screen box with an empty title; screenMode and the
    	// text fields stay as they were.
    	panel = new TextBox( 0,
                0,
                128,
                116,
                "",
                1,
                -1 );
    }
    
    public static int getScreenMode()
    {
    	return screenMode;
    }

    /**
     * Acts only in the text modes 2, 7 and 8. The repaint flag is set even when the index is
     * already on the last page and gets clamped back.
     */
    public static void pageNext()
    {
        if( screenMode == 2
                || screenMode == 7
                || screenMode == 8 
            )
        {
            pageIndex++;
            Display.repaintNeeded = true;
            if( pageIndex > maxPageIndex )
                pageIndex = maxPageIndex;
        }
    }

    /**
     * Same modes as pageNext; clamps at page 0.
     */
    public static void pagePrevious()
    {
        if( screenMode == 2
                || screenMode == 7
                || screenMode == 8
         )
        {
            pageIndex--;
            Display.repaintNeeded = true;
            if( pageIndex < 0 )
                pageIndex = 0;
        }
    }

    /**
     * Mode 0 makes draw return at once. The toast box is kept, so a toast already showing is drawn
     * once more (timer 0 becomes -1) and then dropped.
     */
    public static void reset()
    {
        offersChoice = false;
        toastTimer = 0;
        screenMode = 0;
        bodyText = null;
        panel = null;
    }

    public static void drawToast(Graphics g)
    {
    	/* ---------------------- */
    	/* --- DRAW THE TOAST --- */
    	/* ---------------------- */
    	
        if( toast != null )
        {
            // Each call is one frame; with the timer at 40 the toast is drawn 40 times and cleared
            // on the 40th call.
            toastTimer--;
            toast.draw( g );
            // Keeps repaints coming so the countdown continues while nothing else changes.
            Display.repaintNeeded = true;
            if( toastText != null )
            {
                smallFont.drawString( g, toastX, toastY, toastText );
            }
            if( toastTimer <= 0 )
            {
                toast = null;
                toastText = null;
            }
        }
    }

    public static void draw(Graphics g)
    {
        // Mode 0 draws nothing, not even the panel.
        if( screenMode == 0 )
            return;
        
        if( panel != null )
            panel.draw( g );
        if( paged )
        {
            g.setColor( 0 );
            // Thumb height and offset both split boxHeight into equal page slices. E.g. boxHeight
            // 80 with 3 pages gives a 26-pixel thumb, and page 1 sits at 1 * 80 / 3 = 26.
            int barHeight = boxHeight / ( maxPageIndex + 1 );
            g.drawRect( panel.x + panel.width - 8, textY, 3, boxHeight - 1 );
            g.fillRect( panel.x + panel.width - 8, textY + pageIndex * boxHeight
                    / ( maxPageIndex + 1 ), 3, barHeight );
        }
        // Every non-zero mode gets the "s2" label centred at x 105, or 110 in the alternate
        // layout, on the footer line y 108.
        if( screenMode == 2
                        || screenMode == 3
                            || screenMode == 4
                            || screenMode == 5
                            || screenMode == 6
                            
                            || screenMode == 7
                            || screenMode == 8

                            )
                        {
            footerText = TextBox.getText( "s2" );
            int labelX = 105;
            if( Config.isAltLayout() )
                labelX = 110;

            Fonts.fonts[ 1 ].drawString( g,
                    labelX - Fonts.fonts[ 1 ].stringWidth( footerText ) / 2,
                    108,
                    footerText );
            // Left footer label, centred at x 33.
            if( offersChoice )
            Fonts.fonts[ 1 ].drawString( g,
                    33 - Fonts.fonts[ 1 ].stringWidth( TextBox.getText( "s37" ) ) / 2,
                    108,
                    TextBox.getText( "s37" ) );
            
            // The list modes put "s38" at the same left-footer spot.
            if( screenMode == 7
					            || screenMode == 8 )
            {
             Fonts.fonts[ 1 ].drawString( g,
                    33 - Fonts.fonts[ 1 ].stringWidth( TextBox.getText( "s38" ) ) / 2,
                    108,
                    TextBox.getText( "s38" ) );
            }
                        }

        if( screenMode == 3 )
        {
        	/* -----------------------------------
        	 * --- DRAW RECORD DETAILS SUMMARY ---
        	 * ----------------------------------- */
            
            panel.drawSection( g, 13283987, columnX,
                    detailY,
                    columnWidth,
                    detailHeight, "s31" );

            panel.drawSection( g, 13283987, columnX, statsY,
                    columnWidth, statsHeight, "s20" );

            // horizontal step between the five icons
            int iconStep = Fonts.sprites[ 5 ].getFrameWidth( 8 ) + 12;
            // Centres five icons spaced iconStep apart. The +12 removes the gap after the last
            // icon. Example: frame width 10 gives a step of 22, and (116 - 110 + 12) / 2 = 9, so
            // iconX = columnX + 9.
            int iconX = columnX + ( columnWidth
                    - iconStep * 5 + 12 )
                    / 2;

            // The icon row sits below the stats section's title line.
            int iconY = statsY + font.getLineHeight() + 2
                    + Fonts.sprites[ 11 ].getFrameWidth( 7 );

            Fonts.sprites[ 5 ].drawFrame( g, 11, iconX, iconY );
            // Each number is drawn 2 pixels below its icon frame.
            int numberOffset = Fonts.sprites[ 5 ].getFrameHeight( 8 ) + 2;
            TextBox.formatInt(
                    TextBox.getRecord( detailUnit ).firstValue,
                    textBuffer );
            // The first and fifth values start 2 pixels inside their icons; the middle three are
            // "value:limit" strings centred on the icon x plus 7.
            font.drawBuffer( g, iconX + 2,
                    iconY + numberOffset, textBuffer );
            Fonts.sprites[ 5 ].drawFrame( g, 17, iconX + iconStep, iconY );
            TextBox.formatInt(
                    TextBox.getRecord( detailUnit ).secondValue,
                    textBuffer );
            textBuffer.append( ":" );
            TextBox.formatInt(
                    TextBox.getSecondLimit( TextBox.getRecord( detailUnit ).type ),
                    valueBuffer );
            textBuffer.append( (Object) valueBuffer );
            font.drawBuffer( g, iconX + iconStep
                    - font.bufferWidth( textBuffer ) / 2 + 7,
                    iconY + numberOffset, textBuffer );
            Fonts.sprites[ 5 ].drawFrame( g, 13, iconX + 2
                    * iconStep, iconY );
            // The third progress is divided by 8 before it is shown, e.g. 80 shows as 10.
            TextBox.formatInt(
                    TextBox.getThirdProgress( detailUnit ) / 8, textBuffer );
            textBuffer.append( ":" );
            TextBox.formatInt(
                    TextBox.getRecord( detailUnit ).thirdLimit,
                    valueBuffer );
            textBuffer.append( (Object) valueBuffer );
            font.drawBuffer( g, iconX + 2
                    * iconStep - font.bufferWidth( textBuffer ) / 2 + 7,
                    iconY + numberOffset, textBuffer );
            Fonts.sprites[ 5 ].drawFrame( g, 8, iconX + 3
                    * iconStep, iconY );
            TextBox.formatInt(
                    TextBox.getRecord( detailUnit ).fourthValue,
                    textBuffer );
            textBuffer.append( ":" );
            TextBox.formatInt(
                    TextBox.getFourthLimit( TextBox.getRecord( detailUnit ).type ),
                    valueBuffer );
            textBuffer.append( (Object) valueBuffer );
            font.drawBuffer( g, iconX + 3
                    * iconStep - font.bufferWidth( textBuffer ) / 2 + 7,
                    iconY + numberOffset, textBuffer );
            Fonts.sprites[ 5 ].drawFrame( g, 14, iconX + 4
                    * iconStep, iconY );
            TextBox.formatInt(
                    TextBox.getRecord( detailUnit ).fifthValue,
                    textBuffer );
            font.drawBuffer( g, iconX + 4 * iconStep + 2,
                    iconY + numberOffset, textBuffer );

            // The kind label sits just above the body text, raised by the baseline offset plus 4
            // pixels.
            Fonts.fonts[ 0 ].drawString( g,
                    textX,
                    textY - font.getBaselineOffset() - 1 - 3,
                    kindLabel );
            // "s8" takes the left footer spot in this mode.
            font.drawString( g, 33 - font.stringWidth( TextBox.getText( "s8" ) ) / 2,
                             108,
                             TextBox.getText( "s8" ) );
        }

        if( screenMode == 5 )
        {
            int currentY = textY;
            int rowHeight = font.getLineHeight() + 1;
            // The stripes and the row text both start one pixel above currentY, so each label sits
            // inside its stripe.
            drawStripes( g, textX, currentY - 1, textWidth, 9, rowHeight );
            for( int loop = 0 ; loop < 9 ; loop++ )
            {
                // Builds "s15 N" with a 1-based number, e.g. loop 2 gives "<s15> 3".
                TextBox.formatInt( loop + 1, textBuffer );
                textBuffer.insert( 0, " " );
                textBuffer.insert( 0, TextBox.getText( "s15" ) );
                font.drawBuffer( g, textX + 6, currentY - 1,
                        textBuffer );
                // levelData has a stride of 4 and the fourth entry of each group is shown, e.g.
                // loop 2 reads index 11. It is right-aligned 6 pixels in from the stripe's edge.
                TextBox.formatInt( Config.levelData[ loop * 4 + 3 ],
                        textBuffer );
                font.drawBuffer( g, textX + textWidth
                        - font.bufferWidth( textBuffer ) - 6, currentY - 1,
                        textBuffer );
                currentY += rowHeight;
            }

            footerText = TextBox.getText( "s35" );
            // This footer is centred at x 28, not 33.
            Fonts.fonts[ 1 ].drawString( g, 28 - Fonts.fonts[ 1 ].stringWidth( footerText ) / 2,
                    108,
                    footerText );

        }
        
        if( screenMode == 6 )
        {
            int currentX = textX + 2;
            int rowHeight = font.getLineHeight() + 1;
            // Entries start one row below the heading row.
            int currentY = textY + rowHeight;
            drawStripes( g, textX, textY - 1, textWidth, 11, rowHeight );
            if( level == 0 )
            {
            	textBuffer.delete( 0, textBuffer.length() );
            	textBuffer.append( TextBox.getText( "m69" ) );
            }
            else
            {
            	TextBox.formatInt( level, textBuffer );
                textBuffer.insert( 0, " " );
                textBuffer.insert( 0,  TextBox.getText( "s15" ) );
            }
            
            font.drawBuffer( g, ( 128 - font.bufferWidth( textBuffer ) ) / 2,
                    textY - 1, 
                    textBuffer  );
            try
            {
                // A new stream is built on each draw, so every frame parses the list from its
                // first entry.
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
                        recordData );
                DataInputStream dataInputStream = new DataInputStream(
                        byteArrayInputStream );
                // Format: an int count, then for each entry an int place, a UTF name, an int score
                // and an int length followed by that many bytes, which are read and ignored.
                int numberOfTopScores = dataInputStream.readInt();
                for( int listLoop = 0 ; listLoop < numberOfTopScores ; listLoop++ )
                {
                    int place = dataInputStream.readInt();
                    String name = dataInputStream.readUTF();
                    int score = dataInputStream.readInt();
                    byte[] restBytes = new byte[ dataInputStream
                            .readInt() ];
                    dataInputStream.read( restBytes, 0, restBytes.length );
                    // highlight the current player's row
                    if( name.equals( Config.playerName ) )
                    {
                        // The fill is drawn before the row's text, so the text stays on top.
                        g.setColor( 0x90A6BB );
                        g.fillRect( textX, currentY - 1, textWidth , rowHeight  );
                    }
                    TextBox.formatInt( place, textBuffer );
                    textBuffer.append( "." );
                    font.drawBuffer( g, currentX + 4, currentY - 1,
                            textBuffer );
                    font.drawString( g, currentX + 14, currentY - 1,
                            name );
                    TextBox.formatInt( score, textBuffer );
                    font.drawBuffer( g, textX + textWidth
                            - font.bufferWidth( textBuffer ) - 6, currentY - 1,
                            textBuffer );
                    currentY += rowHeight;
                }
            }
            catch( Exception exception )
            {
                // Rows drawn before the failure stay on screen; the rest of the list is skipped
                // for this frame.
                exception.printStackTrace();
            }
        }

		if( screenMode == 4 )
		{
			
			/* ---------------------- */
			/* --- DRAW RESULT ---  */
			/* ---------------------- */
						
			int currentY = textY + 1;
			int rowHeight = font.getLineHeight() + 1;
			// Five stripes cover the heading and the four stat rows; the optional sixth row sits
			// on the plain panel.
			drawStripes( g, textX, currentY - 1, textWidth, 5, rowHeight );
			// The heading is drawn at textY, while the rows below step from textY + 1.
			font.drawString( g, textX + ( textWidth - font.stringWidth( TextBox.getText( "s25" ) ) )  / 2 ,
                    textY ,
                    TextBox.getText( "s25" ) );
			currentY += rowHeight;
			font
					.drawString(
							g,
							textX + 10,
							currentY, TextBox.getText( "s26" ) );

			// Each stat is right-aligned 10 pixels in from the stripe's right edge.
			TextBox.formatInt( Config.firstStat, textBuffer );
			font.drawBuffer(
					g,
					textX + textWidth - font.bufferWidth( textBuffer ) - 10,
					currentY,
					textBuffer );
					
			currentY += rowHeight;
			font.drawString( g, textX + 10 , currentY ,
					TextBox.getText( "s27" ) );
			TextBox.formatInt( Config.secondStat, textBuffer );
			font.drawBuffer(
					g,
					textX + textWidth - font.bufferWidth( textBuffer ) - 10,
					currentY,
					textBuffer );
			
			currentY += rowHeight;
			
			font.drawString( g, textX + 10, currentY ,
					TextBox.getText( "s28" ) );
			TextBox.formatInt( Config.thirdStat, textBuffer );
			font.drawBuffer(
					g,
					textX + textWidth - font.bufferWidth( textBuffer ) - 10,
					currentY,
					textBuffer );
			
			currentY += rowHeight;
			
			font.drawString( g, textX + 10 , currentY ,
					TextBox.getText( "s29" ) );
			// The arguments go first, third, second, not in stat order.
			TextBox.formatInt( TextBox.combineStats( Config.firstStat,
											Config.thirdStat,
											Config.secondStat ), textBuffer );
			font.drawBuffer(
					g,
					textX + textWidth - font.bufferWidth( textBuffer ) - 10,
					currentY,
					textBuffer );
			
			currentY += rowHeight;
			if( hasExtraOption )
			{
			
				font.drawString( g, textX + ( textWidth - font.stringWidth( TextBox.getText( "s30" ) ) )  / 2 , currentY ,
						TextBox.getText( "s30" ) );

				// The "s35" footer appears only with the new-record row.
				footerText = TextBox.getText("s35");
				Fonts.fonts[1].drawString( g, 33 - Fonts.fonts[1].stringWidth( footerText )/2,
						108,
						footerText );
			}
		}

		// Drawn last, so wrapped text sits on top of the panel. Modes 4, 5 and 6 clear bodyText,
		// which skips this step.
		if( bodyText != null )
		{
			drawWrappedText( g, textX, textY, textWidth, bodyText );
		}
    }

    // Draws the message line by line from breakPositions; a line starting with "/#" is centred.
    private static void drawWrappedText(Graphics g, int x, int y, int width, String text)
    {
        int fontHeight = font.getLineHeight();
        int from = 0;
        int to = 0;
        int line = 0;
        int lineEnd = 0;

        if( paged )
        {
            to = linesPerPage * ( pageIndex + 1 ) > lineCount ? breakPositions[ lineCount - 1 ]
                    : breakPositions[ linesPerPage * ( pageIndex + 1 ) - 1 ];
            line = pageIndex * linesPerPage;
            from = pageIndex == 0 ? 0 : breakPositions[ line - 1 ] + 1;
        }
        else
        {
            // With paging off, to is the text's last index, so every line is drawn.
            to = text.length() - 1;
            from = 0;
        }

        // A do-while, so at least one line is drawn even for the shortest text.
        do
        {
            lineEnd = breakPositions[ line++ ];
            // The "/#" marker is skipped, and the line is centred by the width of the text after
            // it.
            if( text.startsWith( "/#", from ) )
            {
                from += 2;
                font.drawSubstring( g, x + (width - font.stringWidth( text.substring( from, lineEnd ) ))/2, y, text, from, lineEnd );
            }
            else 
            {
            	font.drawSubstring( g, x, y, text, from, lineEnd );
			}
            // The next line starts after the break character at lineEnd. The last line ends at the
            // final index, so from passes to and the loop stops.
            from = lineEnd + 1;
            y += fontHeight + 1;
        }
        while( from <= to );
    }

    private static void drawStripes(Graphics gfx, int xPos, int yPos, int width, int totalRows, int rowHeight)
    {
        // Rows alternate between two colours, starting with 0xCEB068; row i starts at yPos + i *
        // rowHeight.
        boolean dark = true;
        for( int rowIndex = 0 ; rowIndex < totalRows ; rowIndex++ )
        {
            gfx.setColor( dark ? 0xCEB068 : 0xE2C682 );
            gfx.fillRect( xPos, yPos + rowIndex * rowHeight, width, rowHeight );
            dark = !dark;
        }
    }

    // Stores the end position of each wrapped line in breakPositions and returns the index of the last line.
    private static int paginate(String text, int width)
    {
        int lineWidth = 0;
        int row = 0;
        // For empty text the loop is skipped, breakPositions[0] becomes -1 and 0 is returned, i.e.
        // one line.
        int lastCharPos = text.length() - 1;
        int textPos = 0;
        int charWidth = 0;
        while( textPos <= lastCharPos )
        {
            charWidth = font.charWidth( text.charAt( textPos ) );
            lineWidth += charWidth;
            // The separator check runs before the newline check, so a newline's own index is
            // stored as the break. Forcing lineWidth past width then ends the line there. E.g.
            // "ab\ncd" stores 2, restarts at 3 and returns 1 (two lines).
            if( isSeparator( text.charAt( textPos ) ) )
                breakPositions[ row ] = textPos;
            if( isNewline( text.charAt( textPos ) ) )
                lineWidth = width + 1;
            textPos++;
            if( lineWidth > width )
            {
                lineWidth = 0;
                // On overflow, scanning restarts just after the last separator of this line, so
                // the word that did not fit begins the next line. lineWidth holds the width of
                // the whole current line, not of one word.
                textPos = breakPositions[ row ] + 1;

                // At 60 rows scanning stops; the final line then runs to the last character,
                // however long it is.
                if( ++row == 60 )
                    break;
            }
        }
        // Overwrites the last row's end so the final line always reaches the end of the text.
        breakPositions[ row ] = lastCharPos;
        return row;
    }

    private static final boolean isNewline(char value)
    {
        if( value == '\n' )
            return true;
        return false;
    }

    private static final boolean isSeparator(char value)
    {
        // Hyphens, periods and commas end a line just as spaces do.
        for( int i = 0 ; i < separatorCount ; i++ )
            if( value == " -.,\n".charAt( i ) )
                return true;
        return false;
    }

}
