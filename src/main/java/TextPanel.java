/**
 * Holds up to 50 glyph lines and draws them as a framed, scrollable box with the text clipped to
 * its inner area. Callers clear the panel, add lines, then call draw each frame. The first draw
 * after clearLines or resetScroll measures the content and view heights; onKey uses them to clamp
 * scrolling by scrollStep. tick animates the markers shown when more text lies above or below.
 */
public final class TextPanel {
    private int y;
    private int width;
    private int height;
    private int padding;
    private int margin;
    private int textColor;
    private int tick;
    private int scrollOffset;
    private int scrollStep;
    private int contentHeight;
    private int viewHeight;
    private int lineCount;
    private short[][] lines;
    public int x;
    public boolean closed = false;

    /**
     * After release the line array is null, so the panel must not take or draw lines again.
     */
    public final void release() {
        clearLines();
        lines = null;
    }

    public TextPanel() {
        tick = 0;
        scrollOffset = 0;
        contentHeight = 0;
        viewHeight = 0;
        lineCount = 0;
        lines = new short[50][];
    }

    public final void setBounds(int left, int top, int panelWidth, int panelHeight, int panelPadding, int panelMargin) {
        x = left;
        y = top;
        width = panelWidth;
        height = panelHeight;
        padding = panelPadding;
        margin = panelMargin;
    }

    public final void setTextColor(int color) {
        textColor = color;
    }

    public final void setScrollStep(int step) {
        scrollStep = step;
    }

    public final void resetScroll() {
        tick = 0;
        scrollOffset = 0;
        contentHeight = 0;
        viewHeight = 0;
    }

    public final void clearLines() {
        for (int i = 0; i < lineCount; i++) {
            lines[i] = null;
        }
        lineCount = 0;
        resetScroll();
    }

    public final void addLine(short[] line) {
        // Lines past the 50th, and null lines, are dropped silently.
        if (lineCount < 50 && line != null) {
            lines[lineCount++] = line;
        }
    }

    public final void draw() {
        int[] clip = new int[4];
        PixelCanvas.fillRect(x, y, width, 10, 0, 0x002e00, 0);
        PixelCanvas.fillRect(x, y, 1, height, 0, 0x002e00, 0);
        PixelCanvas.fillRect(x + width - 1, y, 1, height, 0, 0x002e00, 0);
        PixelCanvas.fillRect(x, y + height - 1, width, 1, 0, 0x002e00, 0);
        PixelCanvas.fillRect(x + 1, y + 10, width - 2, height - 11, 16, 0x055b05, 0);
        clip[0] = x + padding;
        clip[1] = y + 16;
        clip[2] = width - padding * 2;
        clip[3] = height - 18;
        int ox = clip[0];
        // decodeBlock returns how many rows a line wrapped to. A 2-row line with an 8-pixel cell
        // moves the next line down 16 pixels.
        int oy = clip[1] - scrollOffset;
        int nw = 0;
        int fontSize = PixelCanvas.getCellWidth();
        for (int i = 0; i < lineCount; i++) {
            int offset;
            int rows;
            // 以 '[' 开头的行居中显示
            if (lines[i][0] == 91) {
                offset = clip[0] + (clip[2] - TileResources.measureWidth(lines[i])) / 2;
                rows = PixelCanvas.decodeBlock(lines[i], 0, -1, offset, oy, clip, 0xffff, false, true);
            } else
                rows = PixelCanvas.decodeBlock(lines[i], 0, -1, ox, oy, clip, textColor, true, true);
            oy += rows * fontSize;
            nw += rows * fontSize;
        }
        // Heights are measured only while contentHeight is zero, that is, once after each reset.
        // viewHeight excludes the 10-pixel top strip and both margins.
        if (contentHeight == 0) {
            contentHeight = nw;
            viewHeight = height - margin * 2 - 10;
        }
        SpriteFrame aw = MapCache.getEntry(1014);
        int dw = aw.x;
        int dh = aw.y / 2;
        // The top half of sprite 1014 is drawn when scrolled down, and the bottom half when text
        // remains below. tick % 4 shifts each by up to 3 pixels.
        if (scrollOffset > 0)
            PixelCanvas.drawSpriteTinted(x + width - dw - padding, y + 10 + margin + tick % 4, dw, dh, aw, 0, 0, 1, 0, 0);
        if (scrollOffset + viewHeight < contentHeight)
            PixelCanvas.drawSpriteTinted(x + width - dw - padding, y + height - margin - dh - tick % 4, dw, dh, aw, 0, dh, 1, 0, 0);
    }

    public final void tick() {
        tick++;
        // Resetting on overflow keeps tick % 4 non-negative.
        if (tick < 0) {
            tick = 0;
        }
    }

    public final boolean onKey(int type, int value) {
        if (type == 0) {
            switch(value) {
                case 16:
                    if (scrollOffset < scrollStep)
                        scrollOffset = 0;
                    else
                        scrollOffset -= scrollStep;
                    return true;
                case 17:
                    // Moves down by scrollStep but clamps so the view ends at the content's end.
                    // When content is shorter than the view, nothing moves.
                    if (scrollOffset + viewHeight <= contentHeight) {
                        scrollOffset += scrollStep;
                        if (scrollOffset + viewHeight > contentHeight)
                            scrollOffset = contentHeight - viewHeight;
                    }
                    return true;
                default:
                    return false;
            }
        }
        return false;
    }
}
