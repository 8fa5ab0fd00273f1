/*
 * Draws text in a bitmap font, where text is an array of glyph ids rather than characters. setup
 * loads the glyph sheet and a metrics file, decodeGlyphTable spreads the metrics into five-byte
 * slots from id 100 up, and the measure and draw methods read those slots to cut each glyph from
 * the sheet. wrapLines splits one id array into the static lines array, which drawLines and
 * drawVisibleLines paint, with topLine, scrollOffset and the canScroll flags as scroll state
 * shared with scrollLines. The spacing values and lines are static, so all instances share them
 * and the last setup or wrapLines call wins.
 */
package Brisara;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextPager {

    /**
     * Right edge of the panel; the scrollbar is drawn 7 px to its left.
     */
    private int panelRight;
    /**
     * The height that drawScrollbar compares the text against.
     */
    private int panelHeight;

    private byte[] sourceData;

    // five bytes per glyph: source x, source y, width, height, vertical offset
    private byte[] glyphTable;
    /**
     * Holds the glyphs below id 100. The font has none, so setup points it at glyphTable, whose
     * slots below 100 stay zero: those glyphs measure and draw as empty.
     */
    private byte[] rawGlyphTable;

    /**
     * Glyph sheet for ids 100 and up; each glyph is cut from it by clipping.
     */
    private Image upperGlyphImage;

    /**
     * Sheet for glyphs below id 100; setup points it at the font's one sheet.
     */
    private Image lowerGlyphImage;

    /**
     * Scratch values that loadGlyph fills and drawGlyph reads right after, so one glyph's metrics
     * are valid only until the next load.
     */
    private int srcX, srcY, glyphWidth, glyphHeight, yOffset;

    /**
     * These are static and set by setup: a space advances 4 + 1 px, other glyphs advance their
     * width + 1, and each line is maxHeight + 1 px tall.
     */
    private static int spaceWidth = 0;
    private static int charSpacing = 0;
    private static int lineGap = 0;

    /**
     * Tallest glyph height over all 256 slots; it is used for the line height, for centring text
     * and for vertical alignment.
     */
    public int maxHeight;

    /**
     * Wrapped rows of glyph ids built by wrapLines; null until the first wrap and after
     * clearLines.
     */
    public static int[][] lines;

    /**
     * Index of the first line that drawVisibleLines shows; scrollLines moves it.
     */
    public static int topLine = 0;
    /**
     * Pixel shift added by drawLines. drawScrollbar sets it to centre text that fits the panel,
     * and wrapLines resets it to 0.
     */
    public static int scrollOffset = 0;
    public static boolean canScrollBack = false;
    public static boolean canScrollForward = true;

    /**
     * Order matters here: the table must be decoded before it is shared with rawGlyphTable and
     * before computeMaxHeight reads it, and sourceData is valid only during this call.
     */
    public final void setup(int imageId, int dataId, int panelWidth, int panelHeight)
    {
        this.panelRight = panelWidth;
        this.panelHeight = panelHeight;
        spaceWidth = 4;
        charSpacing = 1;
        lineGap = 1;

        this.upperGlyphImage = ResourceReader.loadImage(imageId, 1);

        this.sourceData = ResourceReader.loadBytesFromFile(dataId, 1);

        this.decodeGlyphTable();
        this.rawGlyphTable = this.glyphTable;
        this.lowerGlyphImage = this.upperGlyphImage;
        this.maxHeight = this.computeMaxHeight();

        // the raw data is only needed while building the glyph table
        this.sourceData = null;
    }

    // glyph 255 is a space, 254 a forced line break
    public final int measureWidth(int[] characters, int count)
    {
        try
        {
            // Each glyph adds its width plus charSpacing, and the final spacing is taken off.
            // Glyphs of widths 5 and 6 with a space between give 6 + 5 + 7 - 1 = 17. With count 0
            // the result is -1, and any exception, such as an index past the array, gives 0.
            int totalWidth = 0;

            for (int index = 0; index < count; ++index)
            {
                int character;
                switch (character = characters[index])
                {
                    case 255:
                        {
                            totalWidth += TextPager.spaceWidth + TextPager.charSpacing;
                            break;
                        }

                    case 254:
                        {
                            totalWidth += TextPager.charSpacing;
                            break;
                        }

                    default:
                        {
                            if (character < 100)
                            {
                                totalWidth += this.getLowGlyphWidth(character * 5) + TextPager.charSpacing;
                                break;
                            }

                            totalWidth += this.getGlyphWidth(character * 5) + TextPager.charSpacing;
                            break;
                        }
                }
            }

            return totalWidth - TextPager.charSpacing;
        }

        catch (Exception ex)
        {
            return 0;
        }
    }

    private int getLineHeight()
    {
        return this.maxHeight + TextPager.lineGap;
    }

    private int getGlyphWidth(int n)
    {
        // Id 255 is recognised from the offset, since callers pass id * 5.
        if (n / 5 == 255) return TextPager.spaceWidth + TextPager.charSpacing;
        return this.glyphTable[n + 2];
    }

    /**
     * Returns a glyph's width plus charSpacing, found from the offset id * 5; a space gives
     * spaceWidth + charSpacing, the same as in measureWidth.
     */
    private int getAdvance(int n)
    {
        if (n / 5 == 255) return TextPager.spaceWidth + TextPager.charSpacing;
        if (n >= 100) return this.glyphTable[n + 2] + TextPager.charSpacing;
        return this.rawGlyphTable[n + 2] + TextPager.charSpacing;
    }

    /**
     * Byte 3 of a slot is the glyph's height.
     */
    private int getGlyphExtent(int n)
    {
        return this.glyphTable[n + 3];
    }

    private int getLowGlyphWidth(int n)
    {
        return this.rawGlyphTable[n + 2];
    }

    private void loadGlyph(int glyphId, int offset)
    {
        if (glyphId >= 100)
        {
            // Bytes are signed, so a coordinate or size above 127 reads back as a negative number.
            this.srcX = this.glyphTable[offset++];
            this.srcY = this.glyphTable[offset++];
            this.glyphWidth = this.glyphTable[offset++];
            this.glyphHeight = this.glyphTable[offset++];
            this.yOffset = this.glyphTable[offset];
            return;
        }

        this.srcX = this.rawGlyphTable[offset++];
        this.srcY = this.rawGlyphTable[offset++];
        this.glyphWidth = this.rawGlyphTable[offset++];
        this.glyphHeight = this.rawGlyphTable[offset++];
        this.yOffset = this.rawGlyphTable[offset];
    }

    // source records are six bytes; the first byte of each is skipped
    private void decodeGlyphTable()
    {
        // The table has 256 slots of 5 bytes. Record i lands in slot 100 + i, so bytes 1 to 5 of
        // record 0 fill table bytes 500 to 504, and the slots below 100 stay 0.
        this.glyphTable = new byte[256 * 5];
        int glyphCount = this.sourceData.length / 6;

        for (int glyphIndex = 0; glyphIndex < glyphCount; ++glyphIndex)
        {
            int sourceOffset = glyphIndex * 6 + 1;
            int targetOffset = (100 + glyphIndex) * 5;
            this.glyphTable[targetOffset++] = this.sourceData[sourceOffset++];
            this.glyphTable[targetOffset++] = this.sourceData[sourceOffset++];
            this.glyphTable[targetOffset++] = this.sourceData[sourceOffset++];
            this.glyphTable[targetOffset++] = this.sourceData[sourceOffset++];
            this.glyphTable[targetOffset] = this.sourceData[sourceOffset];
        }
    }

    private int computeMaxHeight()
    {
        int glyphCount = this.glyphTable.length / 5;
        // Starts at -1, but the zero slots below 100 raise the result to at least 0.
        int maxGlyphHeight = -1;

        for (int index = 0; index < glyphCount; ++index)
        {
            int height;
            if ((height = this.getGlyphExtent(index * 5)) > maxGlyphHeight)
                maxGlyphHeight = height;
        }

        return maxGlyphHeight;
    }

    private void drawGlyphRun(Graphics g, int[] indices, int offset, int count, int anchorX, int anchorY, int alignment)
    {
        int drawX = anchorX;

        // Bit 8 puts the right end of the text at the anchor and bit 1 centres it; bit 32 puts the
        // bottom of the tallest glyph at the anchor and bit 2 centres it vertically. Other bits,
        // such as 16, leave the top-left corner at the anchor.
        if ((alignment & 8) != 0) drawX -= this.measureWidth(indices, count);
        else if ((alignment & 1) != 0) drawX -= this.measureWidth(indices, count) / 2;

        int drawY = anchorY;
        if ((alignment & 32) != 0) drawY -= this.maxHeight;
        else if ((alignment & 2) != 0) drawY -= this.maxHeight / 2;

        // drawGlyph returns the width without spacing, so adding charSpacing here keeps the run in
        // step with measureWidth.
        for (int i = 0; i < count; ++i)
            drawX += this.drawGlyph(g, indices[offset + i], drawX, drawY) + TextPager.charSpacing;
    }

    private int drawGlyph(Graphics g, int glyphId, int drawX, int drawY)
    {
        // A space draws nothing and moves by spaceWidth; the caller adds charSpacing.
        if (glyphId == 255) return TextPager.spaceWidth;

        this.loadGlyph(glyphId, glyphId * 5);

        // Each glyph is moved down from the top of the line by its own yOffset.
        if (glyphId < 100) TextPager.drawImageClipped(g, this.lowerGlyphImage, drawX, drawY + this.yOffset, this.srcX, this.srcY, this.glyphWidth, this.glyphHeight);
        else TextPager.drawImageClipped(g, this.upperGlyphImage, drawX, drawY + this.yOffset, this.srcX, this.srcY, this.glyphWidth, this.glyphHeight);

        return this.glyphWidth;
    }

    public final void drawIndices(Graphics g, int[] indices, int x, int y, int alignment)
    {
        if (indices == null) return;
        this.drawGlyphRun(g, indices, 0, indices.length, x, y, alignment);
    }

    public final void drawString(Graphics g, String s, int x, int y, int alignment)
    {
        if (s == null) return;

        int len = s.length();
        int[] indices = new int[len];

        for (int index = 0; index < len; ++index)
        {
            char ch;
            switch (ch = s.charAt(index))
            {
                case '_':
                    indices[index] = 161;
                    break;

                case ' ':
                    indices[index] = 255;
                    break;

                default:
                    // Characters from 'a' up are shifted by 65 and all others by 67, so 'a'
                    // becomes 162, 'A' becomes 132 and '0' becomes 115; '_' and ' ' have fixed
                    // ids.
                    if (ch >= 'a') indices[index] = ch + 65;
                    else indices[index] = ch + 67;
                    break;
            }
        }

        this.drawIndices(g, indices, x, y, alignment);
    }

    private static void drawImageClipped(Graphics graphics, Image image, int drawX, int drawY, int srcX, int srcY, int glyphWidth, int glyphHeight)
    {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // The clip is narrowed to the glyph cell and the whole sheet is drawn shifted by the
        // source position, so only that glyph shows; the old clip is restored afterwards. setClip
        // replaces the clip rather than intersecting it.
        graphics.setClip(drawX, drawY, glyphWidth, glyphHeight);
        graphics.drawImage(image, drawX - srcX, drawY - srcY, 20);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private void drawIndicesAligned(Graphics g, int[] indices, int anchorX, int anchorY, int alignment)
    {
        if (indices == null) return;
        this.drawIndices(g, indices, anchorX, anchorY, alignment);
    }

    // a non-zero x centres the text horizontally
    private void drawAligned(Graphics g, int[] indices, int anchorX, int anchorY, int color, boolean hasHorizontal, boolean hasVertical)
    {
        if (indices == null) return;

        int alignment = 0;
        if (anchorX != 0) alignment = 1;
        // hasVertical adds bit 2 for vertical centring. drawLines and drawVisibleLines pass false,
        // so their lines are aligned at the top.
        if (hasVertical) alignment += 2;

        this.drawIndicesAligned(g, indices, anchorX, anchorY, alignment);
    }

    public static void clearLines()
    {
        if (TextPager.lines != null)
        {
            // Each row is nulled before the array itself is dropped.
            for (int index = 0, length = TextPager.lines.length; index < length; ++index)
                TextPager.lines[index] = null;
            TextPager.lines = null;
        }
    }

    public final void wrapLines(int[] indices, int left, int right)
    {
        // The scroll state is reset first, so new text always starts at its first line.
        TextPager.topLine = 0;
        TextPager.canScrollBack = false;
        TextPager.canScrollForward = true;

        try
        {
            if (TextPager.lines != null) TextPager.clearLines();
            // A null input leaves one line holding null, which drawIndices skips.
            if (indices == null)
            {
                TextPager.lines = new int[1][];
                return;
            }

            // Lines may be up to right - left px wide; the menu's call with 2 and screenWidth - 4
            // gives screenWidth - 6.
            int maxWidth = right - left;

            int pass = 0;
            int length = indices.length;

            // the first pass counts the lines, the second one fills them
            while (pass < 2)
            {
                int explicitBreak = -1;
                int lastSpace = -1;
                int startIndex = 0;
                int currentWidth = 0;
                int idx = 0;
                int lineCount = 0;

                while (idx < length)
                {
                    int glyphIdx;

                    // Only the last space before an overflow is kept, and the line breaks there
                    // with the space dropped. With glyphs advancing 6 px, a 5 px space and a limit
                    // of 20, "ab cd" reaches 6, 12, 17 and then 23 at c, so line one is ab and
                    // scanning restarts at c with width 0.
                    if ((glyphIdx = indices[idx]) == 255) lastSpace = idx;
                    if (glyphIdx == 254) explicitBreak = 1;

                    currentWidth += this.getAdvance(glyphIdx * 5);

                    if (explicitBreak == 1)
                    {
                        explicitBreak = -1;
                        // Setting the width past the limit forces the break below. The 254 itself
                        // starts the next line, where it draws nothing.
                        currentWidth = maxWidth + 1;
                        lastSpace = -1;
                    }

                    if (currentWidth > maxWidth)
                    {
                        // The width is reset here. After a break at a space, the rescan recounts
                        // the glyphs that follow it; for other breaks the width is set again
                        // below.
                        currentWidth = 0;

                        if (lastSpace != -1)
                        {
                            if (pass == 1)
                            {
                                // The second pass walks the same spans that the first pass
                                // counted, so each copy fills the next slot of an array sized
                                // exactly for them.
                                TextPager.lines[lineCount] = new int[lastSpace - startIndex];

                                for (int j = 0; j < lastSpace - startIndex; ++j)
                                    TextPager.lines[lineCount][j] = indices[startIndex + j];

                                ++lineCount;
                            }
                            else
                            {
                                ++lineCount;
                            }

                            // The ++idx below starts the scan again at lastSpace+1, where the next
                            // line begins, so that glyph is counted like any other.
                            startIndex = lastSpace + 1;
                            idx = lastSpace;
                            lastSpace = -1;
                        }
                        else
                        {
                            if (pass == 1)
                            {
                                // With no space to break at, the glyph that overflowed starts the
                                // next line, and its width counts there.
                                TextPager.lines[lineCount] = new int[idx - startIndex];

                                for (int j = 0; j < idx - startIndex; ++j)
                                    TextPager.lines[lineCount][j] = indices[startIndex + j];

                                ++lineCount;
                            }
                            else
                            {
                                ++lineCount;
                            }

                            startIndex = idx;
                            currentWidth = this.getAdvance(glyphIdx * 5);
                        }
                    }
                    ++idx;
                }

                // Whatever remains after the last break becomes the final line; with no break at
                // all, the whole input is one line.
                if (startIndex < idx)
                {
                    if (pass == 1)
                    {
                        TextPager.lines[lineCount] = new int[idx - startIndex];

                        for (int j = 0; j < idx - startIndex; ++j)
                            TextPager.lines[lineCount][j] = indices[startIndex + j];

                        ++lineCount;
                    }
                    else
                    {
                        ++lineCount;
                    }
                }

                ++pass;
                if (pass == 1)
                {
                    // Allocated between the passes, using the count from pass 0.
                    TextPager.lines = new int[lineCount][];
                    TextPager.scrollOffset = 0;
                }
            }
        }

        catch (Exception ex)
        {

        }
    }

    /**
     * Draws every line from y + scrollOffset downward, one line height apart, each centred on x
     * when x is non-zero. The scrollbar step runs first because it may reset scrollOffset to
     * centre text that fits.
     */
    public final void drawLines(Graphics g, int x, int y, boolean showScrollbar)
    {
        if (TextPager.lines == null) return;

        int lineCount = TextPager.lines.length;
        int lineHeight = this.getLineHeight();

        if (showScrollbar) this.drawScrollbar(g, TextPager.lines, y);

        for (int lineIndex = 0; lineIndex < lineCount; ++lineIndex)
            this.drawAligned(g, TextPager.lines[lineIndex], x, y + TextPager.scrollOffset + lineIndex * lineHeight, 16777215, true, false);
    }

    public final void drawVisibleLines(Graphics graphics, int x, int y, int height)
    {
        if (TextPager.lines == null) return;

        // Cleared first and set again only when lines remain below the page shown, so scrollLines
        // acts on the result of the last draw.
        TextPager.canScrollForward = false;

        int totalLines = TextPager.lines.length;
        int lineHeight = this.getLineHeight();

        int visibleLines;
        int totalHeight = totalLines * this.getLineHeight();

        if (totalHeight > height)
        {
            // Example: 10 lines of 12 px in a 48 px area show 4 lines at a time. With topLine 0 to
            // 5 the text can still scroll forward, topLine 6 shows the last 4 lines, and topLine 8
            // shows only 2.
            if ((visibleLines = height / lineHeight) <= 0) visibleLines = 1;

            if (TextPager.topLine >= totalLines - visibleLines)
            {
                // From the last full page on nothing lies below; past it, fewer lines are drawn so
                // the index never goes beyond the array.
                visibleLines = totalLines - TextPager.topLine;
            }
            else
            {
                TextPager.canScrollForward = true;
            }
        }
        else
        {
            // Text that fits is drawn from topLine to the end.
            visibleLines = totalLines - TextPager.topLine;
        }

        for (int i = 0; i < visibleLines; ++i)
            this.drawAligned(graphics, TextPager.lines[i + TextPager.topLine], x, y + i * lineHeight, 16777215, true, false);

        if (TextPager.topLine == 0)
        {
            canScrollBack = false;
        }
        else
        {
            TextPager.canScrollBack = true;
        }
    }

    /**
     * Forward moves need canScrollForward from the last drawVisibleLines call; backward moves
     * always apply and stop at 0.
     */
    public static void scrollLines(int delta)
    {
        if (delta > 0)
        {
            if (TextPager.canScrollForward) TextPager.topLine += delta;
            return;
        }

        TextPager.topLine += delta;
        if (TextPager.topLine <= 0)
            TextPager.topLine = 0;
    }

    // draws a scrollbar when the text is taller than the panel, otherwise centres it vertically
    private void drawScrollbar(Graphics graphics, int[][] lines, int offset)
    {
        int panelHeight = this.panelHeight;
        int lineHeight = this.getLineHeight();

        int contentHeight;

        // The thumb uses 16.16 fixed point. A 100 px panel and 200 px of text give a fraction of
        // 32768 and a 50 px thumb, and a scrollOffset of -40 places the thumb 20 px below offset.
        if ((contentHeight = lineHeight * lines.length) > panelHeight)
        {
            int scrollFraction;
            int thumbHeight = (panelHeight * (scrollFraction = (panelHeight << 16) / contentHeight)) >> 16;
            int scrollPos = (-TextPager.scrollOffset * scrollFraction) >> 16;
            scrollPos += offset;

            graphics.setColor(15790320);
            graphics.fillRect(this.panelRight - 7, scrollPos, 6, thumbHeight);

            graphics.setColor(4210752);
            graphics.drawRect(this.panelRight - 7, scrollPos, 6, thumbHeight);
            graphics.drawRect(this.panelRight - 7, scrollPos + 2, 6, thumbHeight - 4);
            return;
        }

        // Text that fits is centred: 60 px of text in a 100 px panel gives a scrollOffset of 20.
        TextPager.scrollOffset = (panelHeight - contentHeight) >> 1;
    }

    /**
     * Copies first and then second into a new array without changing either input; a null input
     * throws NullPointerException.
     */
    public static int[] concat(int[] first, int[] second)
    {
        int[] merged = new int[first.length + second.length];
        int i = 0;

        for (int j = 0; j < first.length; j++) {
            merged[i++] = first[j];
        }

        for (int j = 0; j < second.length; j++) {
            merged[i++] = second[j];
        }

        return merged;
    }
}
