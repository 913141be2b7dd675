/*
 * Static helpers for the game's drawing and input. They cover clipped and region image drawing,
 * markup-aware text wrapping and rendering, framed panels, scrolled text, button and yes/no
 * layouts, hit tests and small value mappings. In the text markup, '#', '$' and '*' switch the
 * colour, '/' restores the caller's colour, '&' breaks the line and '^' escapes the next
 * character. wrapText splits text into lines, and drawScrollBar then draws them through
 * drawMarkupText. Several methods reset the clip to the screen size held by GameView.canvas, so
 * that must be set up before they run.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DrawUtil
{
    /**
     * One generator shared by every randomInt call.
     */
    private static Random random = new Random();
    /**
     * Escape state for drawMarkupText. Being static, a '^' that ends one drawn string still
     * escapes the first character of the next call.
     */
    private static boolean isLastCharEscape = false;
    /**
     * Set while the about text is wrapped.
     */
    static boolean textMode = false;

    /**
     * Linear scan. Each element must be an int[] of length two or more. An empty vector gives
     * false.
     */
    public static boolean containsPair(int x, int y, Vector pairs)
    {
	int len;
	int[] pair;
	boolean res = false;
	len = pairs.size();
	for (int i = 0; i < len; ++i) {
	    pair = (int[]) pairs.elementAt(i);
	    if (pair[0] == x && pair[1] == y) {
		res = true;
		break;
	    }
	}

	return res;
    }

    /**
     * Maps the keys '0'–'9', '*' and '#' to single bits 1<<7 through 1<<18, for example '0' to 128
     * and '#' to 262144. Any other key gives 0, so it can be OR'd into a key mask without effect.
     */
    public static int keyToFlag(int key)
    {
	int flag;
	switch (key) {
	case '0':
	    flag = 128;
	    break;
	case '1':
	    flag = 256;
	    break;
	case '2':
	    flag = 512;
	    break;
	case '3':
	    flag = 1024;
	    break;
	case '4':
	    flag = 2048;
	    break;
	case '5':
	    flag = 4096;
	    break;
	case '6':
	    flag = 8192;
	    break;
	case '7':
	    flag = 16384;
	    break;
	case '8':
	    flag = 32768;
	    break;
	case '9':
	    flag = 65536;
	    break;
	case '*':
	    flag = 131072;
	    break;
	case '#':
	    flag = 262144;
	    break;
	default:
	    flag = 0;
	}

	return flag;
    }

    /**
     * Shows a width-by-height window of img whose source pixel (xOffset, yOffset) lands at (x, y).
     * The clip is then set to the full screen, not back to the clip in place before the call.
     */
    public static void drawClippedImage(Graphics g, Image img, int x, int y, int xOffset, int yOffset, int width, int height)
    {
	g.setClip(x, y, width, height);
	g.drawImage(img, x - xOffset, y - yOffset, 0);
	g.setClip(0, 0, GameView.canvas.screenWidth, GameView.canvas.screenHeight);
    }

    /**
     * Scans back from the last character to the nearest '/' and returns the text before it, so
     * "a/b/c.png" gives "a/b" and "a/" gives "a". With no slash, or only a leading one, the result
     * is "". The path must not be empty.
     */
    static String parentPath(String filePath)
    {
	int index = filePath.length() - 1;
	int end = filePath.length();
	String last = filePath.substring(index, end);
	for (; !(last.equals("/")) && --index >= 0; last = filePath.substring(index, end)) {
	    --end;
	}

	String ret = "";
	if (index > 0) {
	    ret = filePath.substring(0, index);
	}

	return ret;
    }

    /**
     * Lazy load: an image already loaded is returned as is. On failure the error is printed and
     * null is returned, so a later call tries again.
     */
    public static Image loadImage(Image img, String url)
    {
	if (img != null) return img;

	try {
	    img = Image.createImage(url);
	} catch (Exception e) {
	    System.out.println("createImage " + url + " error");
	}

	return img;
    }

    /**
     * Picks cell w from a sheet of cells imgwidth wide and 17 pixels high, filled row by row. With
     * a 64-wide sheet and imgwidth 16 there are 4 columns, so w=6 is column 2, row 1, and the
     * sheet is drawn at x-32, y-17.
     */
    public static void drawImageGrid(Graphics g, Image img, int x, int y, int imgwidth, int imgheight, int w)
    {
	int number = img.getWidth() / imgwidth;
	g.setClip(x, y, imgwidth, 17);
	g.drawImage(img, x - w % number * imgwidth, y - w / number * 17, 0);
	g.setClip(0, 0, GameView.canvas.screenWidth, GameView.canvas.screenHeight);
    }

    public static int randomInt(int maxNum)
    {
	int rand = 0;
	if (maxNum == 0)
	    return rand;

	if (random != null) {
	    rand = random.nextInt();
	    // Clearing the sign bit, unlike Math.abs, cannot leave Integer.MIN_VALUE negative, so a
	    // positive maxNum gives 0 to maxNum-1.
	    rand &= Integer.MAX_VALUE;
	    rand %= maxNum;
	} else {
	    rand = -1;
	}

	return rand;
    }

    /**
     * Packs two 0/1 values, value1 as the high bit, so (1,0) gives 2. Any value other than 0 or 1
     * gives 0.
     */
    public static byte bitPair(int value1, int value2)
    {
	int value = 0;

	if (value1 == 0 && value2 == 0)
	    value = 0;
	else if (value1 == 1 && value2 == 0)
	    value = 2;
	else if (value1 == 0 && value2 == 1)
	    value = 1;
	else if (value1 == 1 && value2 == 1) {
	    value = 3;
	}

	return (byte) value;
    }

    public static void drawImageRegion(Graphics g, Image img, int x_src, int y_src, int width, int height, int transform, int x_dest, int y_dest, int anchor)
    {
	if (img == null)
	    return;

	g.drawRegion(img, x_src, y_src, width, height, transform, x_dest, y_dest, anchor);
    }

    /**
     * Splits info into lines no wider than maxWidth pixels. Markup characters stay in the text for
     * drawMarkupText but count toward the width. Returns null rather than an empty array when no
     * line results.
     */
    static String[] wrapText(String info, int maxWidth, GameCanvas parent)
    {
	Vector v = new Vector();
	// Last colour marker seen. It is re-added at the start of each new line so a colour carries
	// across wraps.
	String fontColor = null;
	String str = null;

	if (info.length() > 0) {
	    str = info.substring(0, 1);
	    if ((!(str.equals("#"))) && (!(str.equals("$"))) && (!(str.equals("*")))) {
		str = null;
	    }
	}
	// This local hides the static field, so wrapping leaves drawMarkupText's escape state alone.
	boolean isLastCharEscape = false;
	while (true) {
	    // If the game stops, the lines built so far are returned.
	    if (!(GameCanvas.running)) break;
	    String line = "";
	    int lineWidth = 0;
	    if ((fontColor != null) && (str == null)) {
		// The prefix adds no width to lineWidth.
		line = fontColor + line;
	    }
	    while (info.length() > 0) {
		String previousLine = line;

		String ch = info.substring(0, 1);
		// The '^' and the escaped marker both fall through and are kept in the line. Only an
		// escaped marker clears the flag.
		if (ch.equals("^"))
		{
		    isLastCharEscape = true;
		} else if (ch.equals("#"))
		{
		    if (!(isLastCharEscape)) {
			fontColor = ch;
		    }
		    else {
			isLastCharEscape = false;
		    }

		} else if (ch.equals("$"))
		{
		    if (!(isLastCharEscape)) {
			fontColor = ch;
		    }
		    else {
			isLastCharEscape = false;
		    }

		} else if (ch.equals("*"))
		{
		    if (!(isLastCharEscape)) {
			fontColor = ch;
		    }
		    else {
			isLastCharEscape = false;
		    }

		}
		else if (ch.equals("/"))
		{
		    if (!(isLastCharEscape))
			fontColor = null;
		    else {
			isLastCharEscape = false;
		    }
		} else if (ch.equals("&"))
		{
		    // '&' is dropped and ends the current line. Repeated '&' adds no empty lines, since
		    // empty lines are skipped.
		    info = info.substring(1, info.length());
		    if (!(line.equals(""))) {
			v.addElement(line);
			line = "";
			lineWidth = 0;
		    }
		    continue;
		}

		String nextChar = info.substring(0, 1);

		line = line + nextChar;

		// Widths are summed per character, so markup characters count as well.
		lineWidth += GameCanvas.font.stringWidth(nextChar);

		// The character stays unconsumed and starts the next line. maxWidth must fit the widest
		// single character, or no input is ever consumed.
		if (lineWidth > maxWidth) {
		    line = previousLine;
		    break;
		}

		info = info.substring(1, info.length());
		// Once any character is consumed, the leading marker is gone.
		str = null;
	    }

	    // Keeps a line ended by the width limit or by the end of the input.
	    if (!(line.equals(""))) {
		v.addElement(line);
	    }

	    // Unconsumed input loops back to start a fresh line, prefixed with the current colour.
	    if (info.length() <= 0) break;

	}

	int lineNumber = v.size();
	String[] record = null;
	if (lineNumber > 0) {
	    record = new String[lineNumber];

	    v.copyInto(record);
	}

	return record;
    }

    /**
     * y serves as the view height. With 20 lines, row height 14 and y=140, 10 lines fit, so
     * first=15 is clamped to 10. The thumb then starts at 25+5+10*5=80 and is 50 high. The clamped
     * first line is returned.
     */
    public static int drawScrollBar(GameCanvas source, Graphics g, String[] record, int first, int recordLineNum, int eachRecordHeight, int x, int y, boolean bg)
    {
	int origcolor = g.getColor();

	if ((record == null) || (record.length == 0)) return 0;

	int displaynum = y / (GameCanvas.fontHeight + 2);
	if (displaynum > record.length) {
	    displaynum = record.length;
	}

	int topArrow = 30;

	// Each line gets an integer share of the track. The leftover pixels (shiftArrow) are split
	// above and below to centre the track.
	int topymove = (y - topArrow) / record.length;
	int shiftArrow = (y - topArrow) % record.length;

	int realfirst = first;
	if (first > record.length - displaynum) realfirst = record.length - displaynum;
	if (realfirst < 0) realfirst = 0;
	g.setColor(origcolor);
	for (int i = realfirst; i < realfirst + displaynum; ++i)
	{
	    drawMarkupText(source, g, record[i], 15, 10 + (i - realfirst) * (GameCanvas.fontHeight + 2) + 5, 0);
	}

	g.setColor(5925747);
	g.drawRect(x + 10 - 4, 20 + shiftArrow / 2, 4, y - 21 - shiftArrow);

	g.drawLine(x + 10, 23 + shiftArrow / 2, x + 10 - 4, 23 + shiftArrow / 2);

	g.drawLine(x + 10, y + 10 - 14 - shiftArrow / 2, x + 10 - 4, y + 10 - 14 - shiftArrow / 2);

	g.setColor(11119019);
	g.fillRect(x + 10 - 3, 25 + shiftArrow / 2 + realfirst * topymove, 3, topymove * displaynum);

	return realfirst;
    }

    /**
     * Stacks the buttons with equal gaps; for example height 200, three names and a font height of
     * 16 give gaps of 26. pos[1] is set only for the highlighted index FIRSTBUTTON and stays 0
     * when it matches none.
     */
    public static int[] layoutButtons(GameCanvas source, String[] name, Graphics g, int FIRSTBUTTON, int x, int y, int width, int height)
    {
	int[] pos;
	pos = new int[2];
	int each = GameCanvas.fontHeight << 1;
	int widthMargin = width / 2;
	int margin = (height - name.length * each) / (name.length + 1);
	y = margin + 10;

	for (int i = 0; i < name.length; ++i) {
	    int xspot = 10 + (width - widthMargin - GameCanvas.fontCharWidth) / 2;
	    int color = 10577920;
	    if (FIRSTBUTTON == i) {
		color = 16711680;
	    }
	    g.setColor(color);
	    g.fillRect(xspot + 4, y + 4, widthMargin + GameCanvas.fontCharWidth - 8, each - 8);
	    drawColoredText(g, name[i], 10 + (width - GameCanvas.font.stringWidth(name[i])) / 2, y + GameCanvas.fontHeight / 2, 3154432);
	    if (FIRSTBUTTON == i) {
		pos[1] = (y + (GameCanvas.fontHeight / 3 << 1) + 5);
	    }
	    y += each + margin;
	}
	pos[0] = (10 + width / 5 * 3);
	return pos;
    }

    /**
     * Centres a panel as wide as info plus 16 and five line heights tall, with "是" on the left and
     * "否" on the right. The returned point sits by "是" when select is 1, otherwise by "否".
     */
    public static int[] drawYesNoDialog(GameView v, String info, Graphics g, int select)
    {
	int[] pos;
	pos = new int[2];

	drawPanel(g, (GameView.canvas.screenWidth - GameCanvas.font.stringWidth(info)) / 2 - 8, (GameView.canvas.screenHeight - 5 * v.lineHeight) / 2, GameCanvas.font.stringWidth(info) + 16, 5 * v.lineHeight, true);
	g.setColor(0);
	drawMarkupText(GameView.canvas, g, info, (GameView.canvas.screenWidth - GameCanvas.font.stringWidth(info)) / 2, (GameView.canvas.screenHeight - 5 * v.lineHeight) / 2 + 6, 0);
	g.drawString("是", (GameView.canvas.screenWidth - GameCanvas.font.stringWidth(info)) / 2 + v.lineHeight, GameView.canvas.screenHeight / 2 + 4, 0);
	g.drawString("否", (GameView.canvas.screenWidth + GameCanvas.font.stringWidth(info)) / 2 - 2 * v.lineHeight, GameView.canvas.screenHeight / 2 + 4, 0);
	pos[1] = (GameView.canvas.screenHeight / 2 + 10);
	if (select == 1) {
	    pos[0] = ((GameView.canvas.screenWidth - GameCanvas.font.stringWidth(info)) / 2 + 2 * v.lineHeight);
	} else {
	    pos[0] = ((GameView.canvas.screenWidth + GameCanvas.font.stringWidth(info)) / 2 - v.lineHeight);
	}
	return pos;
    }

    /**
     * The dark text drawn at four one-pixel offsets, then bright text on top, gives a one-pixel
     * outline.
     */
    static void drawOutlinedText(Graphics g, String text, int x, int y, int slideX, int slideY)
    {
	g.setColor(7013380);
	g.drawString(text, x - 1, y, 0);
	g.drawString(text, x, y + 1, 0);
	g.drawString(text, x + 1, y, 0);
	g.drawString(text, x, y - 1, 0);
	g.setColor(16775424);
	g.drawString(text, x, y, 0);
    }

    public static void drawColoredText(Graphics g, String text, int x, int y, int color)
    {
	g.setColor(color);
	g.drawString(text, x, y, 0);
    }

    static void drawMarkupText(GameCanvas source, Graphics g, String text, int x, int y, int cursorPosition)
    {
	boolean isColorCode = false;
	int consoleCursor = 0;
	String str = "";
	int origcolor = g.getColor();
	// Text with no colour or break character is drawn in one call, so any '^' in it is drawn as
	// is.
	if ((text.indexOf("#") == -1) && (text.indexOf("$") == -1) && (text.indexOf("*") == -1) && (text.indexOf("/") == -1) && (text.indexOf("&") == -1))
	{
	    g.drawString(text, x, y, 0);
	} else {
	    consoleCursor = text.length();
	    for (int i = 0; i < consoleCursor; ++i) {
		str = text.substring(i, i + 1);
		// An escaped character, markers included, is drawn literally.
		if (str.equals("^")) {
		    isLastCharEscape = true;
		} else if (isLastCharEscape) {
		    isLastCharEscape = false;
		    g.drawString(str, x, y, 0);
		    x += GameCanvas.font.stringWidth(str);
		} else {
		    if (str.equals("&")) {
			// Draws two spaces but advances by the width of '&'.
			g.drawString("  ", x, y, 0);
			x += GameCanvas.font.stringWidth(str);
			continue;
		    }

		    isColorCode = true;

		    if (str.equals("#")) {
			g.setColor(16711680);
		    } else if (str.equals("$")) {
			g.setColor(29853);
		    } else if (str.equals("*")) {
			g.setColor(255);
		    } else if (str.equals("/")) {
			g.setColor(origcolor);
		    } else {
			isColorCode = false;
		    }

		    if (!(isColorCode)) {
			g.drawString(str, x, y, 0);
			x += GameCanvas.font.stringWidth(str);
		    }
		}
	    }
	}
	// Restores the caller's colour so markup colours never leak out.
	g.setColor(origcolor);
    }

    static void drawPanel(Graphics g, int x, int y, int width, int height, boolean drawBk)
    {
	if (drawBk) {
	    // Paints alternating 9-pixel stripes inside a 2-pixel inset, and the last stripe takes the
	    // remainder. Height 30 leaves 26, so the stripes are 9, 9 and 8 high.
	    int numRepeat = (height - 4) % 9;
	    int hN = (height - 4) / 9 + ((numRepeat == 0) ? 0 : 1);
	    for (int i = 0; i < hN; ++i) {
		if (i % 2 == 1)
		    g.setColor(16114369);
		else {
		    g.setColor(13746341);
		}

		if ((i != hN - 1) || (numRepeat == 0))
		    g.fillRect(x + 2, y + 2 + i * 9, width - 4, 9);
		else {
		    g.fillRect(x + 2, y + 2 + i * 9, width - 4, numRepeat);
		}
	    }
	}

	// Four nested one-pixel frames, black, black, coloured and black, cover the stripe edges.
	g.setColor(0);
	g.drawRect(x, y, width, height);
	g.drawRect(++x, ++y, (width -= 2), (height -= 2));
	g.setColor(8866074);
	g.drawRect(++x, ++y, (width -= 2), (height -= 2));
	g.setColor(0);
	g.drawRect(++x, ++y, (width -= 2), (height -= 2));
    }

    /**
     * Fills the area with one ARGB colour; the top byte is the alpha.
     */
    static void fillTranslucent(Graphics g, int x, int y, int width, int height, int argb)
    {
	// Reusing one 1-pixel-high row image keeps memory at width ints. Width and height must be
	// positive for createRGBImage.
	int[] row = new int[width];
	for (int i = 0; i < width; ++i) {
	    row[i] = argb;
	}
	// An image with alpha blends where drawRGB may copy the pixels as they are.
	Image line = Image.createRGBImage(row, width, 1, true);
	for (int j = 0; j < height; ++j) {
	    g.drawImage(line, x, y + j, 0);
	}
    }

    static boolean isInCircle(int x1, int y1, int x, int y, int t)
    {
	// Strictly inside: a point exactly t away does not count.
	if (((x1 - x) * (x1 - x) + (y1 - y) * (y1 - y) < t * t)) {
	    return true;
	}

	return false;
    }

    /**
     * True when the w-by-h box at (x1, y1) overlaps the first box. Boxes that only touch edges
     * give false; for x=0, width=10 and w=5, x1 must lie between -5 and 10.
     */
    static boolean isInRect(int x, int y, int width, int height, int x1, int y1, int w, int h)
    {
	if ((((x1 > x - w) && (x1 < x + width) && (y1 > y - h) && (y1 < y + height))))
	{
	    return true;
	}

	return false;
    }

    /**
     * Pairs even and odd neighbours, so 4 gives 5 and 5 gives 4.
     */
    public static int pairedIndex(int selectedItem)
    {
	if (selectedItem % 2 == 0) {
	    return selectedItem + 1;
	}

	return selectedItem - 1;
    }

    /**
     * Markup hint strings for indices 0–3, where '&' breaks the line when wrapped. Any other index
     * gives "".
     */
    public static String getHintText(int index)
    {
	String info = "";
	switch (index) {
	case 0 :
	    info = " 【#魂魄一/】&前往夜魂基地找到魂魄一。";
	    break;
	case 1 :
	    info = " 【#魂魄二/】&前往鬼谷道找到魂魄二。";
	    break;
	case 2 :
	    info = " 【#魂魄三/】&前往咸阳城找到魂魄三";
	    break;
	case 3 :
	    info = " 【#魂魄四/】&前往地下宫殿找到魂魄四";
	    break;
	}
	return info;
    }
}
