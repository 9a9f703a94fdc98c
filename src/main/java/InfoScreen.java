/*
 * Lays out and paints one modal panel at a time on a 130-pixel-wide screen: wrapped scrolling
 * text, a unit's stats, a round result table, rankings, serialized records, or a headed list. Each
 * open method sets the shared mode, font, geometry and bodyText fields and builds the panel
 * Widget; draw then reads those fields and branches on mode. Wrapping runs in wrapText, which
 * fills lineBreaks for drawWrappedText to read later, so the font must be set before wrapping and
 * bodyText must stay the same between open and draw. A separate timed message is handled by
 * showMessage and drawMessage, independent of mode.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class InfoScreen {

	/**
	 * Number of separator characters (five), used by isSeparator to bound its scan of the same
	 * literal.
	 */
	private static final int separatorCount = " -.,\n".length();

	/**
	 * When true, draw adds the "s37" label centered at x 33 on the footer row; openText sets it
	 * and reset clears it.
	 */
	public static boolean offersChoice = false;

	/**
	 * wrapText stops after 60 breaks and then writes one final end index, so at most index 60 is
	 * used.
	 */
	private static int[] lineBreaks = new int[61];

	private static int lineAreaHeight;
	private static int lineWidth;

	private static int textX;
	private static int textY;

	/**
	 * Frames the message stays up; drawMessage decrements it once per call and clears the message
	 * when it reaches zero or below.
	 */
	private static int messageTimer;
	private static int lineCount;

	/**
	 * Page index from 0 to maxScroll; each page holds linesPerPage lines.
	 */
	private static int scrollPos;

	/**
	 * Set to (lineCount - 1) / linesPerPage, e.g. 25 lines at 10 per page gives 2, so the pages
	 * are 0, 1 and 2.
	 */
	private static int maxScroll;
	private static boolean scrollable;
	private static boolean hasExtraOption;
	private static int linesPerPage;
	private static String bodyText;

	private static Widget font;
	private static Widget panel;
	/**
	 * 0 means nothing is shown; 2 is text, 3 stats, 4 result, 5 ranking, 6 records, and 7 or 8 a
	 * list, as set by the open methods.
	 */
	private static int mode;
	private static int detailUnit;

	private static String kindLabel;
	private static Widget messageFont = Assets.fonts[1];
	private static Widget messagePanel;
	private static String messageText;
	private static int messageX;
	private static int messageY;


	private static int columnX;
	private static int detailY;
	private static int statsY;
	private static int columnWidth;
	
	
	private static int detailHeight;
	private static int statsHeight;

	/**
	 * Read by draw in mode 6 as an int count followed by records of int rank, UTF name, int score,
	 * int length and that many bytes.
	 */
	private static byte[] recordData;
	private static int recordsMap;
	private static String footerText;
	private static StringBuffer textBuffer = new StringBuffer();
	private static StringBuffer valueBuffer = new StringBuffer();

	private InfoScreen() {}

	/**
	 * Centers the text in the 130-pixel width, e.g. a 50-pixel string gets messageX 40, and shows
	 * it for 40 calls of drawMessage.
	 */
	public static void showMessage(String message) {
		messageText = message;
		messageTimer = 40;
		messageX = (130 - messageFont.stringWidth(messageText)) / 2;
		messageY = 109;
		messagePanel = GameData.isAltLayout() ?
				new Widget(0, 105, 130, 25, null, 1, -1)
				: new Widget(0, 105, 130, 25, null, -1, -1);
	}

	public static void openText(String msgText, int portrait, boolean withChoice) {
		mode = 2;
		font = Assets.fonts[1];
		bodyText = msgText;
		offersChoice = withChoice;

		textX = 6;
		lineWidth = 118;
		// wrapText returns the index of the last line, so one is added to get the count.
		lineCount = wrapText(bodyText, lineWidth) + 1;
		// E.g. a font 11 pixels high gives 103 / 12 = 8 lines per page; when lineCount equals
		// maxLines the text is still marked scrollable, with maxScroll 0.
		int maxLines = 103 / (font.getHeight() + 1);
		linesPerPage = maxLines;
		int visibleLines;
		if (maxLines > lineCount) {
			scrollable = false;
			visibleLines = lineCount;
		} else {
			scrollable = true;
			visibleLines = maxLines;
		}
		lineAreaHeight = visibleLines * (font.getHeight() + 1);

		// The panel sits against the bottom edge: with 8 lines of 12 pixels the height is 127,
		// panelY 3 and textY 21.
		int panelHeight = lineAreaHeight + 10 + 9 + 12;
		int panelY = 130 - panelHeight;
		textY = panelY + 18;
		scrollPos = 0;
		maxScroll = (lineCount - 1) / linesPerPage;

		// The title key is "h" followed by portrait + 5, e.g. portrait 0 gives "h5".
		Widget.setNumber(portrait + 5, textBuffer);
		textBuffer.insert(0, "h");

		panel = new Widget(0, panelY, 130, panelHeight, Widget.getText(textBuffer.toString()), 1, -1);
	}

	public static void openStats(int unitIndex) {
		mode = 3;
		font = Assets.fonts[1];
		detailUnit = unitIndex;
		// Description key is "d" plus the unit index; the kind label key is "u" plus the unit's
		// type.
		bodyText = Widget.getText("d" + unitIndex);
		kindLabel = Widget.getText("u" + Widget.getUnit(detailUnit).type);
		scrollable = false;

		statsHeight = 25;
		columnWidth = 116;
		columnX = 7;
		lineWidth = columnWidth - 8;
		textX = columnX + 6;

		lineCount = wrapText(bodyText, lineWidth) + 1;
		// The extra fonts[0] line makes room for kindLabel, which draw places above the wrapped
		// description.
		lineAreaHeight = lineCount * (font.getHeight() + 1) + Assets.fonts[0].getHeight() + 1;
		// One page holds every line, so the description is never scrolled.
		linesPerPage = lineCount;

		// detailHeight must be known before panelHeight and statsY, which both build on it; the
		// two frame-7 heights pad the box top and bottom.
		detailHeight = lineAreaHeight + 4 + Assets.sprites[11].getFrameHeight(7) * 2;
		int panelHeight = detailHeight + statsHeight + 9 + 12
				+ Assets.sprites[11].getFrameHeight(0) * 2
				+ font.getHeight() * 2 + 3 - 2;
		
		int panelY = 130 - panelHeight;
		detailY = panelY + 12 + Assets.sprites[11].getFrameHeight(0) - 2;
		textY = detailY + font.getHeight() + Assets.sprites[11].getFrameHeight(7) + Assets.fonts[0].getHeight() + 1 + 2;
		statsY = panelY + detailHeight + 12 + 2 + Assets.sprites[11].getFrameHeight(0) + Assets.fonts[1].getHeight();
		panel = new Widget(1, panelY, 128, panelHeight, Widget.getText("s19"), 1, -1);
	}

	public static void openList(String text, String heading, int fontIndex, boolean isAbout) {
		// isAbout picks mode 7, otherwise 8; both modes scroll and show the "s38" footer label.
		mode = isAbout ? 7 : 8;
		font = Assets.fonts[fontIndex];
		bodyText = text;

		textX = 6;
		lineWidth = 116;
		lineCount = wrapText(bodyText, lineWidth) + 1;
		// The list fills the whole screen from y 0, with text starting at y 18 and 99 pixels of
		// line area.
		int maxLines = 99 / (font.getHeight() + 1);

		linesPerPage = maxLines;
		int visibleLines;
		if (maxLines > lineCount) {
			scrollable = false;
			visibleLines = lineCount;
		} else {
			scrollable = true;
			visibleLines = maxLines;
		}

		lineAreaHeight = visibleLines * (font.getHeight() + 1);
		textY = 18;
		scrollPos = 0;
		maxScroll = (lineCount - 1) / linesPerPage;

		panel = GameData.isAltLayout() ? 
				new Widget(0, 0, 130, 130, heading, 1, -1)
				: new Widget(0, 0, 130, 130, heading, -1, -1);
	}

	public static void openResult(int newRecord) {
		mode = 4;
		font = Assets.fonts[0];
		bodyText = null;
		hasExtraOption = newRecord == 1;
		scrollable = false;

		// A new record adds a sixth row for the line that is drawn only when hasExtraOption is set.
		int rows = newRecord == 1 ? 6 : 5;

		lineWidth = 114;
		textX = 8;
		lineAreaHeight = rows * (font.getHeight() + 1);

		int panelHeight = lineAreaHeight + 12 + 9 + 12;
		int panelY = 130 - panelHeight;
		textY = panelY + 18;

		panel = new Widget(2, panelY, 126, panelHeight, Widget.getText("h0"), 1, -1);
	}

	/**
	 * Nine rows match the nine ranking entries draw prints in mode 5.
	 */
	public static void openRanking() {
		mode = 5;
		font = Assets.fonts[1];
		bodyText = null;
		scrollable = false;

		lineWidth = 106;
		textX = 12;
		lineAreaHeight = 9 * (font.getHeight() + 1);

		int panelHeight = lineAreaHeight + 18 + 9 + 12;
		int panelY = 130 - panelHeight;
		textY = panelY + 22;

		panel = new Widget(0, panelY, 130, panelHeight, Widget.getText("h9"), -1, -1);
	}

	public static void openRecords(byte[] data, int listKind, int mapNumber) {
		mode = 6;
		font = Assets.fonts[1];
		bodyText = null;
		scrollable = false;

		lineWidth = 106;
		textX = 12;
		// Eleven striped rows: the first holds the map title and record rows start one row below
		// it.
		lineAreaHeight = 11 * (font.getHeight() + 1);

		int panelHeight = lineAreaHeight + 9 + 12 + 18;
		int panelY = 130 - panelHeight;

		recordData = data;
		recordsMap = mapNumber;
		textY = panelY + 22;

		// Any listKind other than 1 or 2 leaves tag null when it is passed to Widget.getText.
		String tag = null;
		if (listKind == 1) {
			tag = "h10";
		}
		if (listKind == 2) {
			tag = "h11";
		}
		panel = GameData.isAltLayout() ? 
				new Widget(0, panelY, 130, panelHeight, Widget.getText(tag), 1, -1)
				: new Widget(0, panelY, 130, panelHeight, Widget.getText(tag), -1, -1);
	}

	/**
	 * Replaces only the panel; mode is unchanged, so draw paints it only while mode is nonzero.
	 */
	public static void showBlank() {
		panel = new Widget(0, 0, 130, 130, "", 1, -1);
	}

	public static int getMode() {
		return mode;
	}

	/**
	 * Clamps to maxScroll after incrementing, so a repaint is requested even when already on the
	 * last page.
	 */
	public static void scrollDown() {
		if ((mode == 2) | (mode == 7) | (mode == 8)) {
			scrollPos++;
			Display.repaintNeeded = true;
			if (scrollPos > maxScroll) {
				scrollPos = maxScroll;
			}
		}
	}

	/**
	 * Clamps at page 0, mirroring scrollDown.
	 */
	public static void scrollUp() {
		if ((mode == 2) | (mode == 7) | (mode == 8)) {
			scrollPos--;
			Display.repaintNeeded = true;
			if (scrollPos < 0) {
				scrollPos = 0;
			}
		}
	}

	/**
	 * The message panel is kept, but with messageTimer at 0 the next drawMessage paints it once
	 * more, brings the timer to -1 and clears it.
	 */
	public static void reset() {
		offersChoice = false;
		messageTimer = 0;
		mode = 0;
		bodyText = null;
		panel = null;
	}

	/**
	 * Must be called every frame while a message is up, since each call both paints and counts
	 * down.
	 */
	public static void drawMessage(Graphics graphics) {
		if (messagePanel != null) {
			messageTimer--;
			messagePanel.paint(graphics);
			Display.repaintNeeded = true;
			if (messageText != null) {
				messageFont.drawString(graphics, messageX, messageY, messageText);
			}
			if (messageTimer <= 0) {
				messagePanel = null;
				messageText = null;
			}
		}
	}

	public static void draw(Graphics graphics) {
		if (mode == 0) {
			return;
		}

		if (panel != null) {
			panel.paint(graphics);
		}

		// The track sits 8 pixels in from the panel's right edge; e.g. lineAreaHeight 96 with
		// maxScroll 2 gives a 32-pixel thumb that starts 32 pixels down on page 1. panel must be
		// non-null here.
		if (scrollable) {
			graphics.setColor(0);
			int indicatorHeight = lineAreaHeight / (maxScroll + 1);
			graphics.drawRect(panel.x + panel.width - 8, textY,
					3, lineAreaHeight - 1);
			graphics.fillRect(panel.x + panel.width - 8, textY
					+ (scrollPos * lineAreaHeight) / (maxScroll + 1), 3,
					indicatorHeight);
		}

		// Every nonzero mode draws "s2" centered on x 106, or 111 on the alternate layout, at y
		// 121; left labels are centered on x 33.
		if ((mode == 2) | (mode == 3) | (mode == 4) | (mode == 5) | (mode == 6)
				| (mode == 7) | (mode == 8)) {
			footerText = Widget.getText("s2");
			int centerX = 106;
			if (GameData.isAltLayout()) {
				centerX = 111;
			}
			Assets.fonts[1].drawString(graphics, centerX - (Assets.fonts[1].stringWidth(footerText) / 2),
					121, footerText);
			
			if (offersChoice) {
				Assets.fonts[1].drawString(graphics,
						33
								- (Assets.fonts[1].stringWidth(Widget.getText("s37")) / 2),
						121, Widget.getText("s37"));
			}
			if ((mode == 7) | (mode == 8)) {
				Assets.fonts[1].drawString(
						graphics,
						33
								- (Assets.fonts[1].stringWidth(Widget.getText("s38")) / 2),
						121, Widget.getText("s38"));
			}
		}

		if (mode == 3) {
			panel.drawBox(graphics, 0xcab293, columnX, detailY, columnWidth, detailHeight, "s31");
			panel.drawBox(graphics, 0xcab293, columnX, statsY, columnWidth, statsHeight, "s20");
			// Each of the five cells is the icon width plus 12 pixels of spacing.
			int iconStep = Assets.sprites[5].getFrameWidth(8) + 12;
			int valueDy = Assets.sprites[5].getFrameHeight(8) + 2;
			int iconY = statsY
					+ font.getHeight()
					+ 2
					+ Assets.sprites[11].getFrameWidth(7);

			// Centers the five cells of width iconStep inside the stat box.
			int iconX = columnX
					+ (((columnWidth - (iconStep * 5)) + 12) / 2);

			Assets.sprites[5].drawFrame(graphics, 11, iconX, iconY);
			Widget.setNumber(Widget.getUnit(detailUnit).level, textBuffer);
			font.drawString(graphics, iconX + 2, iconY + valueDy, textBuffer);

			Assets.sprites[5].drawFrame(graphics, 17, iconX + iconStep, iconY);
			Widget.setNumber(Widget.getUnit(detailUnit).attack, textBuffer);
			textBuffer.append(":");
			Widget.setNumber(Widget.maxAttack(Widget.getUnit(detailUnit).type), valueBuffer);
			textBuffer.append(valueBuffer);
			font.drawString(graphics, iconX - font.stringWidth(textBuffer) / 2 + iconStep + 7, iconY + valueDy,
					textBuffer);

			Assets.sprites[5].drawFrame(graphics, 13, iconX + (2 * iconStep), iconY);
			// The current defense value is divided by 8 before it is shown against maxDefense.
			Widget.setNumber(Widget.getDefense(detailUnit) / 8, textBuffer);
			textBuffer.append(":");
			Widget.setNumber(Widget.getUnit(detailUnit).maxDefense, valueBuffer);
			textBuffer.append(valueBuffer);
			font.drawString(graphics, iconX - font.stringWidth(textBuffer) / 2 + (2 * iconStep) + 7,
					iconY + valueDy, textBuffer);

			Assets.sprites[5].drawFrame(graphics, 8, iconX + (3 * iconStep), iconY);
			Widget.setNumber(Widget.getUnit(detailUnit).speed, textBuffer);
			textBuffer.append(":");
			Widget.setNumber(Widget.maxSpeed(Widget.getUnit(detailUnit).type), valueBuffer);
			textBuffer.append(valueBuffer);
			font.drawString(graphics, iconX - font.stringWidth(textBuffer) / 2 + (3 * iconStep) + 7,
					iconY + valueDy, textBuffer);

			Assets.sprites[5].drawFrame(graphics, 14, iconX + (4 * iconStep), iconY);
			Widget.setNumber(Widget.getUnit(detailUnit).cost, textBuffer);
			font.drawString(graphics, iconX + (4 * iconStep) + 2, iconY + valueDy, textBuffer);
			Assets.fonts[0].drawString(graphics, textX, textY - font.getAscent() - 1 - 3, kindLabel);

			font.drawString(graphics, 33 - font.stringWidth(Widget.getText("s8")) / 2,
					121, Widget.getText("s8"));
		}

		if (mode == 5) {
			int dy = font.getHeight() + 1;
			int y = textY;
			int idx = 0;

			drawStripes(graphics, textX, y - 1, lineWidth, 9, dy);

			// Each ranking reads every fourth entry of GameData.rankings from offset 3, so entries
			// 3, 7, up to 35 for the nine rows.
			while (idx < 9) {
				Widget.setNumber(idx + 1, textBuffer);
				textBuffer.insert(0, " ");
				textBuffer.insert(0, Widget.getText("s15"));
				font.drawString(graphics, textX + 6, y - 1, textBuffer);
				Widget.setNumber(GameData.rankings[(idx * 4) + 3], textBuffer);
				font.drawString(graphics, textX + lineWidth - font.stringWidth(textBuffer) - 6,
						y - 1, textBuffer);
				y += dy;
				idx++;
			}

			footerText = Widget.getText("s35");
			Assets.fonts[1].drawString(graphics,
					28
							- (Assets.fonts[1].stringWidth(footerText) / 2),
					121, footerText);
		}

		if (mode == 6) {
			int dy = font.getHeight() + 1;
			int y = textY + dy;

			drawStripes(graphics, textX, textY - 1, lineWidth, 11, dy);

			// Map 0 shows the "m69" title; any other map shows "s15" followed by its number.
			if (recordsMap == 0) {
				textBuffer.delete(0, textBuffer.length());
				textBuffer.append(Widget.getText("m69"));
			} else {
				Widget.setNumber(recordsMap, textBuffer);
				textBuffer.insert(0, " ");
				textBuffer.insert(0, Widget.getText("s15"));
			}

			font.drawString(
					graphics,
					(130 - font.stringWidth(textBuffer)) / 2,
					textY - 1, textBuffer);

			// Each record is read in order; the image bytes are consumed only to reach the next
			// record and are not drawn. Any parse exception is printed and ends the loop, so rows
			// drawn before it stay on screen.
			try {
				ByteArrayInputStream inputStream = new ByteArrayInputStream(recordData);
				DataInputStream dataInput = new DataInputStream(inputStream);
				
				int count = dataInput.readInt();
				for (int idx = 0; idx < count; idx++) {
					int rank = dataInput.readInt();
					String name = dataInput.readUTF();
					int score = dataInput.readInt();
					int imageLen = dataInput.readInt();

					byte[] imageBytes = new byte[imageLen];
					dataInput.read(imageBytes, 0, imageLen);
					// The row whose name matches the player's name is highlighted before its text
					// is drawn.
					if (name.equals(GameData.playerName)) {
						graphics.setColor(0x90a6bb);
						graphics.fillRect(textX, y - 1, lineWidth, dy);
					}

					Widget.setNumber(rank, textBuffer);
					textBuffer.append(".");
					font.drawString(graphics, textX + 6, y - 1, textBuffer);
					font.drawString(graphics, textX + 16, y - 1, name);
					Widget.setNumber(score, textBuffer);
					font.drawString(graphics,
							(textX + lineWidth) - font.stringWidth(textBuffer) - 6, y - 1,
							textBuffer);
					y += dy;
				}
			} catch (Exception err) {
				err.printStackTrace();
			}
		}

		if (mode == 4) {
			int dy = font.getHeight() + 1;
			int y = textY + 1;

			// Only five stripes are drawn, so the sixth row a new record adds has no background
			// band.
			drawStripes(graphics, textX, y - 1, lineWidth, 5, dy);

			font.drawString(graphics, textX
					+ ((lineWidth - font.stringWidth(Widget.getText("s25"))) / 2), textY,
					Widget.getText("s25"));

			y += dy;
			font.drawString(graphics, textX + 10, y, Widget.getText("s26"));
			Widget.setNumber(GameData.roundScore, textBuffer);
			font.drawString(graphics, (textX + lineWidth) - font.stringWidth(textBuffer) - 10, y,
					textBuffer);

			y += dy;
			font.drawString(graphics, textX + 10, y, Widget.getText("s27"));
			Widget.setNumber(GameData.roundBonus, textBuffer);
			font.drawString(graphics, (textX + lineWidth) - font.stringWidth(textBuffer) - 10, y,
					textBuffer);

			y += dy;
			font.drawString(graphics, textX + 10, y, Widget.getText("s28"));
			Widget.setNumber(GameData.roundCount, textBuffer);
			font.drawString(graphics, (textX + lineWidth) - font.stringWidth(textBuffer) - 10, y,
					textBuffer);

			y += dy;
			font.drawString(graphics, textX + 10, y, Widget.getText("s29"));
			Widget.setNumber(Widget.calcTotal(GameData.roundScore, GameData.roundCount,
					GameData.roundBonus), textBuffer);
			font.drawString(graphics, (textX + lineWidth) - font.stringWidth(textBuffer) - 10, y,
					textBuffer);

			y += dy;
			// The "s30" line and the "s35" label appear only when openResult was given a new
			// record.
			if (hasExtraOption) {
				font.drawString(graphics, textX
						+ ((lineWidth - font.stringWidth(Widget.getText("s30"))) / 2), y,
						Widget.getText("s30"));

				footerText = Widget.getText("s35");
				Assets.fonts[1].drawString(graphics,
						33
								- (Assets.fonts[1].stringWidth(footerText) / 2),
						121, footerText);
			}
		}

		// Only modes 2, 3, 7 and 8 leave bodyText set, so only they draw wrapped text here.
		if (bodyText != null) {
			drawWrappedText(graphics, textX, textY, lineWidth, bodyText);
		}
	}

	private static void drawWrappedText(Graphics graphics, int x, int y,
			int maxWidth, String text) {
		// Without scrolling, every line from the first character to the last is drawn.
		int lineIdx = 0;
		int endIdx;
		int startIdx = 0;

		if (!scrollable) {
			endIdx = text.length() - 1;
		} else {
			// only the lines of the current page are drawn
			if (linesPerPage * (scrollPos + 1) > lineCount) {
				endIdx = lineBreaks[lineCount - 1];
			} else {
				endIdx = lineBreaks[(linesPerPage * (scrollPos + 1)) - 1];
			}
			lineIdx = linesPerPage * scrollPos;
			if (scrollPos == 0) {
				startIdx = 0;
			} else {
				startIdx = lineBreaks[lineIdx - 1] + 1;
			}
		}

		int lineY = y;
		int idx = startIdx;
		// The do-while draws at least one line; after each one idx skips the separator at lineEnd.
		do {
			int lineEnd = lineBreaks[lineIdx++];

			// a line starting with "/#" is drawn centered
			if (text.startsWith("/#", idx)) {
				// The two marker characters are skipped, and the rest of the line is measured
				// without the separator at lineEnd, then centered within maxWidth.
				idx += 2;
				int textWidth = font.stringWidth(text.substring(idx, lineEnd));

				font.drawSubstring(graphics, x
						+ ((maxWidth - textWidth) / 2), lineY, text, idx,
						lineEnd);
			} else {
				font.drawSubstring(graphics, x, lineY, text, idx, lineEnd);
			}

			idx = lineEnd + 1;
			lineY += font.getHeight() + 1;
		} while (idx <= endIdx);
	}

	/**
	 * Bands alternate between two fills, starting with 0xceb068, each height pixels tall.
	 */
	private static void drawStripes(Graphics graphics, int x, int y, int width,
			int lines, int height) {
		boolean alternate = true;

		for (int i = 0; i < lines; i++) {
			graphics.setColor(alternate ? 0xceb068 : 0xe2c682);
			graphics.fillRect(x, y + (i * height), width, height);
			alternate = !alternate;
		}
	}

	// Stores the index of each line's last character in lineBreaks and
	// returns the index of the last line.
	private static int wrapText(String text, int maxWidth) {
		int width = 0;
		int breakIdx = 0;
		int end = text.length() - 1;
		int idx = 0;

		// Widths add up character by character and the latest separator is stored in the current
		// slot. E.g. "ab cd" with 6-pixel characters and maxWidth 20: the space at 2 goes into
		// lineBreaks[0], "c" brings the width to 24, idx rewinds to 3, and the call returns 1
		// after storing the end index 4.
		while (idx <= end) {
			width += font.charWidth(text.charAt(idx));
			if (isSeparator(text.charAt(idx))) {
				lineBreaks[breakIdx] = idx;
			}
			if (isNewline(text.charAt(idx))) {
				// A newline forces the width over the limit, so the line ends right at it.
				width = maxWidth + 1;
			}
			idx++;
			if (width > maxWidth) {
				width = 0;
				idx = lineBreaks[breakIdx] + 1;
				breakIdx++;
				// The cap keeps writes inside the 61-entry table; text past the 60th break is not
				// wrapped further.
				if (breakIdx == 60) {
					break;
				}
			}
		}

		// The last line always ends at the final character.
		lineBreaks[breakIdx] = end;
		return breakIdx;
	}

	/**
	 * Linear scan over space, hyphen, period, comma and newline.
	 */
	private static final boolean isSeparator(char c) {
		int i = 0;

		while (i < separatorCount) {
			if (c == " -.,\n".charAt(i++)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Used by wrapText to force a line end at each newline.
	 */
	private static final boolean isNewline(char c) {
		if (c == '\n') {
			return true;
		}
		return false;
	}
}
