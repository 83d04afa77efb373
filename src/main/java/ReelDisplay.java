/**
 * Draws a vertical list of rows, each built from up to two sprites side by side, and marks a
 * selected row with a pulse. In scrolling mode the rows are a window onto a circular track of
 * trackLength entries centred on selected, and each move slides the window over phases 0–3;
 * otherwise rows 0 to itemCount-1 are drawn in place. handleKey changes selected and previous and
 * starts a slide, advance raises phase once per frame and ends the slide after phase 3, and draw
 * reads all of this state.
 */
public final class ReelDisplay {
    /**
     * Chooses the circular, sliding layout in draw; when false, handleKey still moves selected but
     * starts no slide.
     */
    public boolean scrolling;
    /**
     * When false, advance and handleKey change nothing and handleKey returns 0.
     */
    public boolean enabled;
    /**
     * Number of entries on the circular track; selection and row indices wrap within it, so it
     * must not exceed 10, the size of the arrays below.
     */
    public int trackLength;
    /**
     * Number of visible rows; half of it picks the centre row.
     */
    public int itemCount;
    /**
     * Vertical distance between row tops, which is also the length of one slide.
     */
    public int spacing;
    public int baseY;
    public int centerX;
    /**
     * For each entry, the MapCache ids of the left and right sprite; the right one is drawn only
     * when its lookup returns non-null.
     */
    public int[][] spriteIds = new int[10][2];
    public int[][][] spriteOffsets = new int[10][2][2];
    /**
     * For each entry and sprite, width and height; the two widths together centre the row on
     * centerX, and the left height sizes the row background.
     */
    public int[][][] spriteSizes = new int[10][2][2];
    /**
     * Switches the selected entry's pulse to its white-only variant.
     */
    public boolean[] dimmed = new boolean[10];
    /**
     * 0 at rest, 1 after moving up, 2 after moving down; set by handleKey and cleared by advance.
     */
    public int direction;
    public int selected;
    /**
     * Entry selected before the last move, used to anchor the window during a downward slide.
     */
    public int previous;
    /**
     * Frames since the last move; drives the slide offset, the pulse and the arrow bob.
     */
    public int phase;

    public final void draw() {
        int lineColor = 8112430;
        int spacing = this.spacing;
        int top = this.baseY;
        int selected = this.selected;
        int previous = this.previous;
        int phase = this.phase;
        // Y of the middle row when the window is at rest, used to measure each row's distance.
        int centerY = top + (this.itemCount >> 1) * spacing;
        int screenWidth = PixelCanvas.getWidth();

        if (this.scrolling) {
            int first;
            if (this.direction == 1) {
                first = selected - (this.itemCount >> 1);
                // After moving up, the window is anchored on the new selection and starts one row
                // high, closing by a third of spacing per phase; with spacing 30, phases 0 to 3
                // shift it by 30, 20, 10, 0.
                top = (short)(top - (3 - phase) * spacing / 3);
            } else if (this.direction == 2) {
                first = previous - (this.itemCount >> 1);
                // After moving down, the window stays anchored on the old selection and slides up
                // a third of spacing per phase, so at phase 3 the new selection, one entry later,
                // reaches the centre.
                top = (short)(top - phase * spacing / 3);
            } else {
                first = selected - (this.itemCount >> 1);
            }

            // Wraps only once, which is enough while half of itemCount is at most trackLength.
            if (first < 0) {
                first += this.trackLength;
            }

            // One extra row is drawn while sliding so the edge the window moves away from stays
            // filled; at rest exactly itemCount rows are drawn.
            for (int row = 0; row < this.itemCount + 1 && (this.direction != 0 || row != this.itemCount); row++) {
                int index = first + row;
                if (index >= this.trackLength) {
                    index -= this.trackLength;
                }

                int rowWidth = this.spriteSizes[index][0][0] + this.spriteSizes[index][1][0];
                int x = this.centerX - (rowWidth >> 1);
                int y = top + spacing * row;

                int distance;
                if (y <= centerY) {
                    distance = centerY - y << 5;
                    // Distance from the centre scaled so that half the window height is 32; with 5
                    // rows and spacing 30, the top row at rest gives 60*32/90 = 21.
                    distance /= spacing * ((this.itemCount + 1) / 2);
                } else {
                    distance = y - centerY << 5;
                    distance /= spacing * ((this.itemCount + 1) / 2);
                }

                if (distance < 0) {
                    distance = 0;
                } else if (distance > 32) {
                    distance = 32;
                }

                // The colour argument carries 2 in its low bits and 32 - distance shifted up by 8,
                // so rows nearer the centre get a larger value.
                PixelCanvas.fillRect(this.centerX - screenWidth / 2 + 4, y - 1, screenWidth - 8, this.spriteSizes[index][0][1] + 2, 2 | 32 - distance << 8, 20480, 0);

                // The centre item pulses while the reel is at rest.
                if (this.direction == 0 && row == this.itemCount >> 1) {
                    // Over an 8-phase cycle an undimmed item gets black tint alphas 32, 26, 20,
                    // 14, then white 0, then black 6, 12, 18; a dimmed one stays white with alphas
                    // 24, 18, 12, 6, 0, 6, 12, 18.
                    int cycle = phase % 8;
                    int alpha;
                    int tint;

                    if (cycle < 4) {
                        alpha = !this.dimmed[index]
                            ? cycle * 6
                            : 32 + (4 - cycle) * 6;
                    } else {
                        alpha = this.dimmed[index]
                            ? 32 + (cycle - 4) * 6
                            : 32 + (4 - cycle) * 6;
                    }

                    // Values below 32 become a black tint that weakens as they rise, values from
                    // 32 a white tint that grows, with the alpha packed into the top byte.
                    if (alpha < 32) {
                        tint = 0;
                        alpha = 32 - alpha;
                    } else {
                        tint = 16777215;
                        alpha -= 32;
                    }

                    PixelCanvas.drawSpriteTinted(x, y, this.spriteSizes[index][0][0], this.spriteSizes[index][0][1], MapCache.getEntry(this.spriteIds[index][0]), this.spriteOffsets[index][0][0], this.spriteOffsets[index][0][1], 17, 0, alpha << 24 | tint);
                    SpriteFrame sprite;
                    if ((sprite = MapCache.getEntry(this.spriteIds[index][1])) != null) {
                        PixelCanvas.drawSpriteTinted(x + this.spriteSizes[index][0][0], y, this.spriteSizes[index][1][0], this.spriteSizes[index][1][1], sprite, this.spriteOffsets[index][1][0], this.spriteOffsets[index][1][1], 17, 0, alpha << 24 | tint);
                    }
                } else {
                    int scale;
                    if (y <= centerY) {
                        // The same scaled distance but unclamped, turned into a scale of 32 at the
                        // centre that falls toward the edges.
                        scale = 32 - (centerY - y << 5) / (spacing * (this.itemCount + 1 >> 1));
                    } else {
                        scale = 32 - (y - centerY << 5) / (spacing * (this.itemCount + 1 >> 1));
                    }

                    SpriteFrame sprite = MapCache.getEntry(this.spriteIds[index][0]);
                    PixelCanvas.drawSpriteTinted(x, y, this.spriteSizes[index][0][0], this.spriteSizes[index][0][1], sprite, this.spriteOffsets[index][0][0], this.spriteOffsets[index][0][1], 9, scale, 0);
                    if ((sprite = MapCache.getEntry(this.spriteIds[index][1])) != null) {
                        PixelCanvas.drawSpriteTinted(x + this.spriteSizes[index][0][0], y, this.spriteSizes[index][1][0], this.spriteSizes[index][1][1], sprite, this.spriteOffsets[index][1][0], this.spriteOffsets[index][1][1], 9, scale, 0);
                    }
                }
            }

            // Arrows and lines framing the centre item.
            if (this.direction == 0) {
                // Recomputes the centre entry with the same wrap so the lower line sits under that
                // entry's height.
                int middle = first + this.itemCount / 2;
                if (middle >= this.trackLength) {
                    middle -= this.trackLength;
                }

                int markerY = top + this.itemCount / 2 * spacing;
                int lineX = this.centerX - screenWidth / 2 + 4;
                SpriteFrame arrow;
                short arrowWidth = (arrow = MapCache.getEntry(1014)).x;
                int arrowHeight = arrow.y / 2;
                // The top half of sprite 1014 sits above the centre row and the bottom half, read
                // from source offset arrowHeight, sits below it; phase & 1 moves both 1 pixel
                // outward on odd phases.
                PixelCanvas.drawSpriteTinted(this.centerX - arrowWidth / 2, markerY - 2 - arrowHeight - (phase & 1), arrowWidth, arrowHeight, arrow, 0, 0, 1, 0, 0);
                PixelCanvas.fillRect(lineX, markerY - 2, screenWidth - 8, 1, 0, lineColor, 0);
                int bottomY = markerY + this.spriteSizes[middle][0][1];
                PixelCanvas.fillRect(lineX, bottomY + 1, screenWidth - 8, 1, 0, lineColor, 0);
                PixelCanvas.drawSpriteTinted(this.centerX - arrowWidth / 2, bottomY + 2 + (phase & 1), arrowWidth, arrowHeight, arrow, 0, arrowHeight, 1, 0, 0);
            }
        } else {
            // Static mode uses entries 0 to itemCount-1 directly with no wrap, so itemCount must
            // not exceed the array size.
            for (int index = 0; index < this.itemCount; index++) {
                int rowWidth = this.spriteSizes[index][0][0] + this.spriteSizes[index][1][0];
                int x = this.centerX - (rowWidth >> 1);
                int y = top + spacing * index;
                PixelCanvas.fillRect(this.centerX - screenWidth / 2 + 4, y - 1, screenWidth - 8, this.spriteSizes[index][0][1] + 2, 0, 20480, 0);
                if (index != selected) {
                    SpriteFrame sprite = MapCache.getEntry(this.spriteIds[index][0]);
                    PixelCanvas.drawSpriteTinted(x, y, this.spriteSizes[index][0][0], this.spriteSizes[index][0][1], sprite, this.spriteOffsets[index][0][0], this.spriteOffsets[index][0][1], 1, 0, 0);

                    if ((sprite = MapCache.getEntry(this.spriteIds[index][1])) != null) {
                        PixelCanvas.drawSpriteTinted(x + this.spriteSizes[index][0][0], y, this.spriteSizes[index][1][0], this.spriteSizes[index][1][1], sprite, this.spriteOffsets[index][1][0], this.spriteOffsets[index][1][1], 1, 0, 0);
                    }
                } else {
                    int cycle;
                    int tint;
                    // Same pulse cycle as in scrolling mode, applied to the selected entry
                    // wherever it sits in the list.
                    int alpha = (cycle = phase % 8) < 4
                        ? (!this.dimmed[selected] ? cycle * 6 : 32 + (4 - cycle) * 6)
                        : (this.dimmed[selected] ? 32 + (cycle - 4) * 6 : 32 + (4 - cycle) * 6);

                    if (alpha < 32) {
                        tint = 0;
                        alpha = 32 - alpha;
                    } else {
                        tint = 16777215;
                        alpha -= 32;
                    }

                    SpriteFrame sprite = MapCache.getEntry(this.spriteIds[selected][0]);
                    PixelCanvas.drawSpriteTinted(x, y, this.spriteSizes[selected][0][0], this.spriteSizes[selected][0][1], sprite, this.spriteOffsets[selected][0][0], this.spriteOffsets[selected][0][1], 17, 0, alpha << 24 | tint);
                    if ((sprite = MapCache.getEntry(this.spriteIds[selected][1])) != null) {
                        PixelCanvas.drawSpriteTinted(x + this.spriteSizes[selected][0][0], y, this.spriteSizes[selected][1][0], this.spriteSizes[selected][1][1], sprite, this.spriteOffsets[selected][1][0], this.spriteOffsets[selected][1][1], 17, 0, alpha << 24 | tint);
                    }
                }
            }
        }
    }

    public final void advance() {
        if (this.enabled) {
            this.phase++;
            // Keeps phase non-negative if the increment overflows.
            if (this.phase < 0) {
                this.phase = 0;
            }

            // A slide lasts phases 0–3; the advance that takes phase to 4 sets direction back to
            // 0, and the rest pulse takes over.
            if (this.scrolling && this.direction != 0 && this.phase > 3) {
                this.direction = 0;
            }
        }
    }

    public final int handleKey(int type, int key) {
        int result = 0;
        if (this.enabled) {
            if (type == 0) {
                switch (key) {
                    case 13:
                    case 21:
                        // Confirm keys return 1 while a slide is running and 3 otherwise.
                        result = this.direction != 0 ? 1 : 3;
                        break;
                    case 16:
                        this.previous = this.selected;
                        // Moving up from entry 0 wraps to the last track entry; moving down from
                        // the last wraps to 0.
                        if (this.selected == 0) {
                            this.selected = this.trackLength - 1;
                        } else {
                            this.selected--;
                        }
                        // Resetting phase restarts the slide and the pulse from their first frame.
                        this.phase = 0;
                        if (this.scrolling) {
                            this.direction = 1;
                        }
                        result = 1;
                        break;
                    case 17:
                        this.previous = this.selected;
                        if (this.selected == this.trackLength - 1) {
                            this.selected = 0;
                        } else {
                            this.selected++;
                        }
                        this.phase = 0;
                        if (this.scrolling) {
                            this.direction = 2;
                        }
                        result = 1;
                        break;
                    case 20:
                        // Key 20 returns 2; other keys and non-zero types return 0.
                        result = 2;
                        break;
                }
            }
        }
        return result;
    }
}
