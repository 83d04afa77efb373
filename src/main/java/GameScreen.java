/*
 * Runs the title screen as a state machine. menuPhase switches between the main menu, slide-out
 * and slide-in transitions, a submenu (save slots, sound options or a scrolling text panel), a
 * slide-back return and a rotating four-item carousel, and a separate flag lays two About pages
 * over all of it. update moves the counters step and result once per tick, and render reads the
 * same fields to place sprites. onKey acts only in the idle phases 0, 3 and 6. Mode switches go
 * through the inherited start call and finishStep, which acts on stage.
 */
import javax.microedition.io.ConnectionNotFoundException;

public final class GameScreen extends Scene {
    private ReelDisplay menu;
    private TextPanel textPanel;
    private int chosenItem;             // primary menu selection saved across menu phases
    private int selectedIndex;          // submenu item index (save slot / carousel item)
    private int angle;                  // 360-degree angle for 3D carousel
    private boolean rotateRight;        // rotation direction
    private int menuPhase;              // primary phase: 0=main menu, 1=scroll out, 2=text in, 3=submenu active, 4=fade out, 5=menu return, 6=3D carousel
    private int step;                   // slide animation step counter
    private boolean loadSaved;          // true=loading saved state, false=new game
    /**
     * Frame rows of sheet 1018 for the left [0] and right [1] corner icons drawn by
     * drawStatusBars, where the value 8 hides that corner. The menu paths set 1 and 2, the submenu
     * and carousel paths set 1 and 0, and the text panels set 8 and 0.
     */
    private short[] keyFrames = new short[2];
    /**
     * Cell height of sheet 1015 in the options menu; onKey multiplies it by 0 or 1 to pick the on
     * or off row of the music toggle.
     */
    private int itemSize;
    /**
     * Widths of the two sprites of the first options row: labelX for the label cell and labelY for
     * the toggle cell beside it.
     */
    private int labelX;
    private int labelY;
    /**
     * Cell height of the sheet last laid out by initMenu or the save-slot setup; initTextPanel
     * starts the panel this far down so it sits below the label drawn at the top.
     */
    private int rowHeight;
    /**
     * Width of the current menu sheet; phase 4 uses it to start the rebuilt main menu half a label
     * width off the left edge.
     */
    private int imageWidth;
    private boolean showingAbout;       // About overlay active
    private int aboutPage;              // About page: 0-1

    /**
     * Always lets the scene exit.
     */
    protected final boolean onExit() {
        return true;
    }

    /**
     * Issues the same start call that finishStep stage 2 issues again, then builds the main menu
     * and resets selection, phase and About state so the scene opens on the main menu.
     */
    protected final boolean init() {
        start(1, 4, 0, true);
        this.initMenu();
        this.menu.enabled = true;
        this.chosenItem = this.menu.selected;
        this.menuPhase = 0;
        this.selectedIndex = 0;
        this.showingAbout = false;
        this.aboutPage = 0;
        return true;
    }

    /**
     * Draws the 14-pixel bottom strip and the two corner icons from sheet 1018, which holds 8
     * equal cells stacked vertically; keyFrames picks the cell for each corner and the value 8
     * skips it. alpha passes straight through as the tint level, so the phase code fades the
     * corners by stepping it between 0 and 32.
     */
    private void drawStatusBars(int alpha) {
        int w;
        int h;
        int bottom;
        w = PixelCanvas.getWidth();
        h = PixelCanvas.getHeight();
        bottom = h - 14;

        // bottom strip
        PixelCanvas.fillRect(0, bottom, w, 14, 0x2E00, 0, 0);

        // The right corner sits flush with the right edge, and its source y is keyFrames[1] cells
        // down, e.g. cell height 12 and keyFrames 2 reads from y 24.
        if (this.keyFrames[1] != 8) {
            SpriteFrame frame;
            int width;
            int cell;
            frame = MapCache.getEntry(1018);
            width = frame.x;
            cell = frame.y / 8;
            PixelCanvas.drawSpriteTinted(w - width, h - cell, width, cell, frame, 0, this.keyFrames[1] * cell, 8, alpha, 0);
        }

        if (this.keyFrames[0] != 8) {
            SpriteFrame frame;
            int width;
            int cell;
            frame = MapCache.getEntry(1018);
            width = frame.x;
            cell = frame.y / 8;
            PixelCanvas.drawSpriteTinted(0, h - cell, width, cell, frame, 0, this.keyFrames[0] * cell, 8, alpha, 0);
        }
    }

    /**
     * Draws one frame from the current state without changing it. The About overlay replaces
     * everything, phase 6 draws the carousel scene, and phases 0 to 5 draw the menu background and
     * title plus whatever that phase animates. The status-bar fades for phases 0, 1 and 5 are
     * added after the branch.
     */
    protected final boolean render() {
        int w;
        int h;
        int ch;

        w = PixelCanvas.getWidth();
        h = PixelCanvas.getHeight();
        ch = PixelCanvas.getCellHeight();

        // The overlay returns early, so no menu or status bars are drawn under it.
        if (this.showingAbout) {
            PixelCanvas.fillRect(0, 0, w, h, 0, 0, 0);
            {
                SpriteFrame lPers;
                int lPersW;
                int lPersH;
                lPers = MapCache.getEntry(7021);
                lPersW = lPers.x;
                lPersH = lPers.y;
                // Sprite 7021 is centred horizontally with its top 24 pixels above the bottom
                // edge.
                PixelCanvas.drawSpriteTinted((w - lPersW) / 2, h - 24, lPersW, lPersH, lPers, 0, 0, 0, 0, 0);
            }
            if (this.aboutPage == 0) {
                short[] text;
                short[] arrow;
                short[] exit;
                text = TileResources.getPage(4000);
                arrow = TileResources.getPage(4001);
                exit = TileResources.getPage(4002);
                // Centres the text vertically using one cell height, e.g. h 208 and cell 12 gives
                // y 98.
                PixelCanvas.decodeBlock(text, 0, -1, (w - TileResources.measureWidth(text)) / 2, (h - ch) / 2, null, 0xFFFFFF, false, false);
                // labels at the bottom-left and bottom-right
                PixelCanvas.decodeBlock(arrow, 0, -1, 10, h - ch - 2, null, 0xFFFFFF, false, false);
                PixelCanvas.decodeBlock(exit, 0, -1, w - TileResources.measureWidth(exit) - 10, h - ch - 2, null, 0xFFFFFF, false, false);
            } else if (this.aboutPage == 1) {
                // Logo
                // three centered lines
                short[][] info;
                short[] arrow;
                short[] exit;
                int totalH;
                int startY;
                int tw;
                {
                    SpriteFrame logo = MapCache.getEntry(7020);
                    int logoW = logo.x;
                    int logoH = logo.y;
                    PixelCanvas.drawSpriteTinted((w - logoW) / 2, (h - logoH) / 2, logoW, logoH, logo, 0, 0, 0, 0, 0);
                }
                info = new short[3][];
                info[0] = TileResources.getPage(4003);
                info[1] = TileResources.getPage(4004);
                info[2] = TileResources.getPage(4005);
                arrow = TileResources.getPage(4006);
                exit = TileResources.getPage(4007);
                // The three lines are centred as a block with a 2-pixel gap after each; with cell
                // height 12 and h 208 the block is 42 tall and starts at y 83.
                totalH = 3 * (ch + 2);
                startY = (h - totalH) / 2;
                tw = TileResources.measureWidth(info[0]);
                PixelCanvas.decodeBlock(info[0], 0, -1, (w - tw) / 2, startY, null, 0xFFFFFF, false, false);
                startY += ch + 2;
                tw = TileResources.measureWidth(info[1]);
                PixelCanvas.decodeBlock(info[1], 0, -1, (w - tw) / 2, startY, null, 0xFFFFFF, false, false);
                startY += ch + 2;
                tw = TileResources.measureWidth(info[2]);
                PixelCanvas.decodeBlock(info[2], 0, -1, (w - tw) / 2, startY, null, 0xFFFFFF, false, false);
                PixelCanvas.decodeBlock(arrow, 0, -1, 10, h - ch - 2, null, 0xFFFFFF, false, false);
                PixelCanvas.decodeBlock(exit, 0, -1, w - TileResources.measureWidth(exit) - 10, h - ch - 2, null, 0xFFFFFF, false, false);
            }
            return true;
        }

        // Only chosenItem 0 draws in phase 6, and it is the only item that enters the carousel.
        if (this.menuPhase == 6) {
            // Phase 6: 3D carousel
            if (this.chosenItem == 0) {
                int ypos;
                int pi;
                int bgH;
                int yy;
                int clBot;
                int clColor1;
                int clColor2;
                int clColor3;
                int carouselY;
                int carouselGap;
                int lineY;

                // Background texture 1024 at the top-left
                {
                    SpriteFrame bg = MapCache.getEntry(1024);
                    bgH = bg.y;
                    PixelCanvas.drawSpriteTinted(0, 0, bg.x, bgH, bg, 0, 0, 0, 0, 0);
                    // fill the rest of the top row with 1025 tiles
                    {
                        SpriteFrame tile = MapCache.getEntry(1025);
                        // Tiles start where the background sprite ends and repeat to the right
                        // edge; the last one may run past the screen.
                        int tx = bg.x;

                        int tileColW = tile.x;
                        int tileColH = tile.y;
                        for (; tx < w; tx += tileColW) {
                            PixelCanvas.drawSpriteTinted(tx, 0, tileColW, tileColH, tile, 0, 0, 0, 0, 0);
                        }
                    }
                }
                // alternating line pattern from bg bottom to the bottom bar
                yy = bgH;
                // Fills the space between the top sprite and the bottom bar with 1-pixel stripes
                // in two greens, two rows per pass. With an odd gap the last pair spills one row
                // into the bar, which is painted over next.
                clBot = h - 30;
                clColor1 = 0x64B727;
                clColor2 = 0x7BC92E;
                clColor3 = 0x0A710A;
                while (yy < clBot) {
                    PixelCanvas.fillRect(0, yy, w, 1, 0, clColor1, 0);
                    PixelCanvas.fillRect(0, yy + 1, w, 1, 0, clColor2, 0);
                    yy += 2;
                }
                // bottom bar, border lines and sprite 1026 near the right edge
                carouselY = h - 30;
                // The 30-pixel bar is drawn after the stripes, so it covers any overrun.
                PixelCanvas.fillRect(0, carouselY, w, 30, 0, clColor3, 0);
                {
                SpriteFrame gameName = MapCache.getEntry(1026);
                int gnW = gameName.x;
                int gnH = gameName.y;
                // Sprite 1026 sits 70 pixels from the right edge with its bottom on the bar; its x
                // also becomes carouselGap, the length of the accent lines to its left.
                int gnX = w - 70;
                int gnY = carouselY - gnH;
                        carouselGap = gnX;
                PixelCanvas.drawSpriteTinted(gnX, gnY, gnW, gnH, gameName, 0, 0, 0, 0, 0);
                // thin accent lines
                PixelCanvas.fillRect(0, gnY, carouselGap, 1, 0, clColor3, 0);
                PixelCanvas.fillRect(0, gnY + 1, carouselGap, 1, 0, clColor2, 0);
                PixelCanvas.fillRect(0, gnY + 2, carouselGap, 3, 0, clColor3, 0);
                lineY = gnY + 3;
                // The lines to the right of the sprite start 4 pixels past carouselGap and run to
                // the right edge.
                PixelCanvas.fillRect(carouselGap + 4, lineY, w - (carouselGap + 4), 1, 0, clColor3, 0);
                PixelCanvas.fillRect(carouselGap + 4, lineY + 1, w - (carouselGap + 4), 1, 0, clColor2, 0);
                }
                // status bars on the bottom bar
                this.drawStatusBars(32);

                // ── frame of the selected item and fade level while rotating
                ypos = this.selectedIndex;
                // result counts down the six rotation ticks set by onKey. From 6 down to 3 the
                // label shown is the previous item fading out (6→32, 5→21, 4→10, 3→0); below 3 the
                // new selectedIndex fades in (2→10, 1→21, 0→32). The previous item is one step
                // against the way onKey moved selectedIndex, which is why rotateRight adds here
                // while its key subtracted.
                if (this.result > 2) {
                    if (this.rotateRight) {
                        ypos++;
                    } else {
                        ypos--;
                    }
                    pi = 32 * (this.result - 3) / 3;
                } else {
                    pi = 32 * (3 - this.result) / 3;
                }
                // Wraps the shifted index into 0..3, e.g. selectedIndex 3 moved forward by one
                // reads as 0.
                if (ypos < 0) {
                    ypos = 3;
                } else if (ypos >= 4) {
                    ypos = 0;
                }
                // labels: 1028 strip, 1023 next to it, 1027 at the left
                {
                    SpriteFrame scoreStrip = MapCache.getEntry(1028);
                    int ssW = scoreStrip.x;
                    // Sheets 1028 and 1027 each hold four label cells, one per carousel item,
                    // chosen by ypos and faded by pi.
                    int ssCell = scoreStrip.y / 4;
                    int ssX = w - ssW - 3;
                    int ssY = lineY + 4;
                    PixelCanvas.drawSpriteTinted(ssX, ssY, ssW, ssCell, scoreStrip, 0, ypos * ssCell, 8, pi, 0);
                    ssY -= 1;
                    // 1023 right before 1028
                    SpriteFrame scoreNum = MapCache.getEntry(1023);
                    int snW = scoreNum.x;
                    // Sprite 1023 goes one pixel left of the strip and one pixel higher; the
                    // prompt 1027 then goes at x 2, five pixels above the strip's top.
                    int snX = ssX - (snW + 1);
                    PixelCanvas.drawSpriteTinted(snX, ssY, snW, scoreNum.y, scoreNum, 0, 0, 1, 0, 0);
                    ssY -= 4;
                    SpriteFrame prompt = MapCache.getEntry(1027);
                    int pCell = prompt.y / 4;
                    PixelCanvas.drawSpriteTinted(2, ssY, prompt.x, pCell, prompt, 0, ypos * pCell, 9, pi, 0);
                }
                    // ── 3D carousel sprite drawing ──
                    {
                        // Four carousel items spaced 90 degrees apart. origin holds each sprite's
                        // anchor point in unscaled pixels; it is scaled along with the sprite and
                        // subtracted, so the anchor rather than the top-left corner lands on the
                        // computed position.
                        int[] alpha = new int[4];
                        int[] pscale = new int[4];
                        int[] order = new int[4];
                        int[][] origin = {{54, 88}, {24, 92}, {25, 89}, {21, 95}};
                        int[][] pos = {new int[2], new int[2], new int[2], new int[2]};
                        int centerY = h - 50;
                        int baseSize;
                        int ci;
                        // baseSize is the sprite scale in percent. When the free height below the
                        // top sprite, minus 34, is under 100 it is used as is; larger screens keep
                        // 100 plus a third of the excess and raise the centre by 20, e.g. h 208
                        // and bgH 40 gives 134, so baseSize 111 and centerY 138.
                        if (h - bgH - 34 < 100) {
                            baseSize = h - bgH - 34;
                        } else {
                            baseSize = 100 + (h - bgH - 134) / 3;
                            centerY -= 20;
                        }
                        // With w 176 the radius is 52.
                        int scaleX = w * 3 / 10; // horizontal radius, 30% of screen width
                        // order starts at -1 in every slot so the depth sort below can tell an
                        // empty slot.
                        for (ci = 0; ci < 4; ci++) {
                            order[ci] = -1;
                        }
                        for (ci = 0; ci < 4; ci++) {
                            // The >> 16 shifts treat table values as 16.16 fixed point. Taking the
                            // sine as 65536 at 90 degrees: the x offset is the cosine times the
                            // radius, depth is the sine times 10 (range -10..10), the fade level
                            // drops from 32 at the back through 21 at the sides to 10 at the
                            // front, and pscale goes 50, 75, 100 percent.
                            int sv = TrigTable.sin(angle + ci * 90);
                            int cv = TrigTable.cos(angle + ci * 90);
                            pos[ci][0] = scaleX * cv >> 16;
                            pos[ci][1] = sv * 10 >> 16;
                            alpha[ci] = (131072 - sv << 5) / 3 >> 16;
                            pscale[ci] = (sv + 196608) * 100 / 4 >> 16;
                            // drawing order by depth, back to front
                            if (pos[ci][1] > 0) {
                                // Positive depth fills slots 3 and 2, with the deeper positive one
                                // drawn last. Negative depth fills slots 0 and 1, and zero depth
                                // fills 1, then 2. At angle 0, items 1 and 3 sit at depth 10 and
                                // -10 and items 0 and 2 at depth 0, which gives order 3, 0, 2, 1.
                                if (order[3] == -1) { order[3] = ci; }
                                else if (pos[order[3]][1] < pos[ci][1]) { order[2] = order[3]; order[3] = ci; }
                                else { order[2] = ci; }
                            } else if (pos[ci][1] < 0) {
                                if (order[0] == -1) { order[0] = ci; }
                                else if (pos[order[0]][1] > pos[ci][1]) { order[1] = order[0]; order[0] = ci; }
                                else { order[1] = ci; }
                            } else if (order[1] == -1) {
                                order[1] = ci;
                            } else {
                                order[2] = ci;
                            }
                        }
                        for (ci = 0; ci < 4; ci++) {
                            SpriteFrame s = MapCache.getEntry(1019 + order[ci]);
                            int sw = s.x;
                            int sh = s.y;
                            // Each item uses sprite 1019 plus its index. Size and anchor are
                            // scaled twice by percent, pscale then baseSize, e.g. an 80-pixel
                            // sprite at pscale 100 and baseSize 111 is drawn 88 wide.
                            PixelCanvas.drawSpriteScaled(
                                    w / 2 + pos[order[ci]][0] - origin[order[ci]][0] * pscale[order[ci]] * baseSize / 100 / 100,
                                    centerY + pos[order[ci]][1] - origin[order[ci]][1] * pscale[order[ci]] * baseSize / 100 / 100,
                                    sw * pscale[order[ci]] * baseSize / 100 / 100,
                                    sh * pscale[order[ci]] * baseSize / 100 / 100,
                                    s, 0, 0, sw, sh, 16, 0, alpha[order[ci]] << 24);
                        }
                    }
                }  // carousel drawing block
        } else {
            // Phase 0-5: menu rendering
            SpriteFrame bg = MapCache.getEntry(1008);
            // The background is anchored to the bottom-right corner. When the sprite is larger
            // than the screen, bx or by goes negative and the matching black fill is skipped.
            int bx;
            bx = bg.x;
            int by;
            bx = w - bx;   // background shifted right by (screenW - bgWidth)
            by = h - bg.y;  // background shifted up by (screenH - bgHeight)
            if (by > 0) {
                // fill only the uncovered top strip — do NOT overdraw the background sprite
                PixelCanvas.fillRect(0, 0, w, by, 0, 0, 0);
            }
            if (bx > 0) {
                // fill only the uncovered left strip beside the background
                PixelCanvas.fillRect(0, by, bx, bg.y, 0, 0, 0);
            }
            // On screens under 120 pixels tall the background is lowered 10 pixels after the
            // fills, so its bottom rows fall below the screen edge.
            if (h < 120) {
                by += 10;
            }
            PixelCanvas.drawSpriteTinted(bx, by, bg.x, bg.y, bg, 0, 0, 0, 0, 0);
            // title anchored at the top (y=0)
            SpriteFrame title = MapCache.getEntry(1009);
            // The title is centred at y 0, the same row the chosen label animates to and is drawn
            // at during the submenu.
            int tw2 = title.x;
            int th2 = title.y;
            int tx = (w - tw2) / 2;
            PixelCanvas.drawSpriteTinted(tx, 0, tw2, th2, title, 0, 0, 1, 0, 0);
            if (this.menuPhase == 0) {
                // Main menu active

                this.menu.draw();
            } else if (this.menuPhase == 1) {
                // Scroll out: menu slides from center to right
                this.menu.draw();
                SpriteFrame tex = MapCache.getEntry(1013);
                int tw0 = tex.x;
                int th0 = tex.y / 7;
                // Sheet 1013 has 7 label rows, the same rows the main menu items use, so srcY
                // picks the chosen item's own label to animate out of the menu.
                int srcY = this.chosenItem * th0;
                int scaleY;

                int screenCX;
                // step runs 0 to 5 here because update increments it and resets it at 6. Steps 0-3
                // keep the label centred and lift it from the middle menu row to the top in
                // eighths, e.g. row y 114 gives 99, 57, 14, 0. Steps 4 and 5 then slide it to half
                // the centred x and then to 0.
                if (this.step < 4) {
                    // Play move down animation
                    int ySteps[] = { 7, 4, 1, 0 };
                    screenCX = (w - tw0) / 2;
                    int itemH = (this.menu.itemCount / 2);
                    itemH = this.menu.baseY + this.menu.spacing * itemH;
                    scaleY = (itemH * ySteps[this.step]) / 8;
                } else {
                    // Play move toward right animation
                    screenCX = (w - tw0) / 2;
                    screenCX = (screenCX * (5 - this.step)) / 2;
                    scaleY = 0;
                }
                int tx2 = screenCX;
                int ty = scaleY;
                PixelCanvas.drawSpriteTinted(tx2, ty, tw0, th0, tex, 0, srcY, 1, 0, 0);
            } else if (this.menuPhase == 2 || this.menuPhase == 3 || this.menuPhase == 4) {
                // Submenu slide in/out + also shown during display
                SpriteFrame tex = MapCache.getEntry(1013);
                int th0 = tex.y / 7;
                int srcY = this.chosenItem * th0;
                PixelCanvas.drawSpriteTinted(0, 0, tex.x, th0, tex, 0, srcY, 1, 0, 0);
                // anim fades the corner icons in during slide-in (0, 8, 16, 24 over steps 0-3) and
                // out during slide-out, and stays at 32 while the submenu is idle.
                int anim = 32;
                if (this.menuPhase == 2) {
                    anim = (32 * this.step) / 4;
                } else if (this.menuPhase == 4) {
                    anim = (32 * (4 - this.step)) / 4;
                }
                this.drawStatusBars(anim);

                if (this.chosenItem == 3) {
                    // options menu
                    this.menu.draw();
                } else if (this.chosenItem == 1) {
                    // save slot menu; while idle, show the state of the highlighted slot
                    if (this.menuPhase == 3 && this.menu.direction == 0) {
                        PlayerState2 spset = CMainApp.instance.saveSlots[this.menu.selected];
                        // Sheet 1036 has 5 rows. An empty slot shows row 4 and a used slot the row
                        // of its saved character, drawn two rows' height above the bottom edge.
                        if (!spset.enabled) {
                            SpriteFrame tex2 = MapCache.getEntry(1036);
                            int th3 = tex2.y / 5;
                            PixelCanvas.drawSpriteTinted((w - tex2.x) / 2, h - (th3 << 1), tex2.x, th3, tex2, 0, (th3 << 2), 1, 0, 0);
                        } else {
                            SpriteFrame tex2 = MapCache.getEntry(1036);
                            int th3 = tex2.y / 5;
                            PixelCanvas.drawSpriteTinted((w - tex2.x) / 2, h - (th3 << 1), tex2.x, th3, tex2, 0, th3 * spset.character, 1, 0, 0);
                        }
                    }
                                    this.menu.draw();
                } else {
                    // Text panel
                    this.textPanel.draw();
                }
            } else if (this.menuPhase == 5) {
                // Menu return: slides back from left to center
                this.menu.draw();
                SpriteFrame tex = MapCache.getEntry(1013);
                int tw0 = tex.x;
                int th0 = tex.y / 7;
                int srcY = this.chosenItem * th0;
                int scaleY;

                int screenCX;
                // This runs phase 1 in reverse. Steps 0 and 1 move the label from x 0 to half the
                // centred x along the top. Steps 2-5 then read ySteps backwards (index 3 down to
                // 0), so the label drops from the top to the middle menu row.
                if (this.step >= 2) {
                    // Play move up animation
                    int ySteps[] = { 7, 4, 1, 0 };
                    screenCX = (w - tw0) / 2;
                    int itemH = (this.menu.itemCount / 2);
                    itemH = this.menu.baseY + this.menu.spacing * itemH;
                    scaleY = (itemH * ySteps[5 - this.step]) / 8;
                } else {
                    // Play move toward left animation
                    screenCX = (w - tw0) / 2;
                    screenCX = (screenCX * this.step) / 2;
                    scaleY = 0;
                }
                int tx2 = screenCX;
                int ty = scaleY;
                PixelCanvas.drawSpriteTinted(tx2, ty, tw0, th0, tex, 0, srcY, 1, 0, 0);
            }
        }

        // Status bars in phases 0, 1 and 5
        if (this.menuPhase == 1 || this.menuPhase == 0 || this.menuPhase == 5) {
            // Phase 1 fades the corners out in sixths over its six steps and phase 5 fades them
            // back in, e.g. step 3 gives 16 in both.
            int anim = 32;
            if (this.menuPhase == 1) {
                anim = (32 * (6 - this.step)) / 6;
            } else if (this.menuPhase == 5) {
                anim = (32 * this.step) / 6;
            }
            this.drawStatusBars(anim);
        }

        return true;
    }

    /**
     * Advances one tick: steps the menu reel and the text panel, moves the slide animations by a
     * fixed fraction of the screen width, and changes menuPhase when step reaches its count. While
     * the About overlay is shown, nothing advances.
     */
    protected final boolean update() {
        if (this.showingAbout) {
            return true;
        }
        int _w = PixelCanvas.getWidth();
        if (this.menu != null && this.menu.enabled) {
            this.menu.advance();
        }
        // advance the text panel while it is active
        if (this.textPanel != null && this.textPanel.closed) {
            this.textPanel.tick();
        }

        switch (this.menuPhase) {
            case 0:
                break;
            case 1:
                // Scroll out: slide += width/6 per tick
                this.step++;
                // Six ticks of w/6 move the reel about one screen width right, from w/2 to roughly
                // 3w/2.
                menu.centerX += (_w / 6);
                if (this.step >= 6) {
                    this.step = 0;
                    this.menuPhase = 2; // submenu slide-in
                    // Options submenu: a two-item reel from sheet 1015 (7 rows), laid out with the
                    // same spacing formula as initMenu and started at -w/2 so phase 2 slides it
                    // in.
                    if (this.chosenItem == 3) {
                        int cellH;
                        int tanW;
                        int _h;
                        SpriteFrame tanTex = MapCache.getEntry(1015);
                        this.menu.scrolling = false;
                        this.menu.trackLength = 2;
                        this.menu.itemCount = 2;
                        cellH = tanTex.y / 7;
                        tanW = tanTex.x;
                        _h = PixelCanvas.getHeight();
                        _w = PixelCanvas.getWidth();
                        this.imageWidth = tanW;
                        // The gap is a tenth of the height left after five cells, capped at 8, and
                        // one cell is added to get the row pitch, e.g. h 208 and cell 20 gives
                        // (208-100)/10 = 10, capped to 8, pitch 28.
                        this.menu.spacing = (_h - cellH * 5) / 10;
                        if (this.menu.spacing > 8) {
                            this.menu.spacing = 8;
                        }
                        this.menu.spacing += cellH;
                        // With itemCount 2 this is cell + (h-cell)/2 minus one pitch, e.g. 20 + 94
                        // - 28 = 86.
                        this.menu.baseY = cellH + (_h - cellH) / 2 - this.menu.spacing * (this.menu.itemCount / 2);
                        this.menu.centerX = -_w / 2;
                        {
                            itemSize = cellH;
                            labelX = 68;
                            labelY = 30;
                        }
                        {
                            int _i = 0;
                            while (_i < 2) {
                                this.menu.spriteIds[_i][0] = 1015;
                                this.menu.spriteOffsets[_i][0][0] = this.imageWidth * 0;
                                this.menu.spriteSizes[_i][0][1] = cellH;
                                this.menu.dimmed[_i] = true;
                                // Row 0 shows label row 3, cut to labelX wide, beside a toggle
                                // cell at sheet row 0 or 1 depending on musicEnabled. Row 1 shows
                                // label row 6 at full width with no second sprite.
                                if (_i == 0) {
                                    this.menu.spriteOffsets[_i][0][1] = itemSize * 3;
                                    this.menu.spriteSizes[_i][0][0] = labelX;
                                    this.menu.spriteIds[_i][1] = 1015;
                                    this.menu.spriteOffsets[_i][1][0] = this.imageWidth * 0;
                                    this.menu.spriteOffsets[_i][1][1] = itemSize * (CMainApp.instance.musicEnabled ? 0 : 1);
                                    this.menu.spriteSizes[_i][1][0] = labelY;
                                    this.menu.spriteSizes[_i][1][1] = cellH;
                                } else if (_i == 3) {
                                    this.menu.spriteOffsets[_i][0][1] = itemSize * 4;
                                    this.menu.spriteSizes[_i][0][0] = labelX;
                                    this.menu.spriteIds[_i][1] = 1015;
                                    this.menu.spriteOffsets[_i][1][0] = this.imageWidth * 0;
                                    this.menu.spriteOffsets[_i][1][1] = itemSize * (CMainApp.instance.sfxEnabled ? 0 : 1);
                                    this.menu.spriteSizes[_i][1][0] = labelY;
                                    this.menu.spriteSizes[_i][1][1] = cellH;
                                } else if (_i == 1) {
                                    this.menu.spriteOffsets[_i][0][1] = itemSize * 6;
                                    this.menu.spriteSizes[_i][0][0] = this.imageWidth;
                                    this.menu.spriteIds[_i][1] = -1;
                                    this.menu.spriteOffsets[_i][1][0] = 0;
                                    this.menu.spriteOffsets[_i][1][1] = 0;
                                    this.menu.spriteSizes[_i][1][0] = 0;
                                    this.menu.spriteSizes[_i][1][1] = 0;
                                }
                                _i++;
                            }
                        }
                        // Resets the reel state so the submenu opens on item 0.
                        this.menu.direction = 0;
                        this.menu.selected = 0;
                        this.menu.previous = 0;
                        this.menu.phase = 0;
                        this.keyFrames[0] = 1;
                        this.keyFrames[1] = 0;
                    } else if (this.chosenItem == 5) {
                        // fade in text panel at center
                        this.initTextPanel();
                        // Pages 1201 to 1212 give twelve lines.
                        for (int i = 1201; i < 1213; i++) {
                            this.textPanel.addLine(TileResources.getPage(i));
                        }
                        // With the menu disabled, later keys in phase 3 go to the text-panel
                        // branch of onKey instead of the reel.
                        this.menu.enabled = false;
                        this.textPanel.closed = true;
                        this.keyFrames[0] = 8;
                        this.keyFrames[1] = 0;
                    } else if (this.chosenItem == 1) {
                        if (this.menu == null) {
                            this.menu = new ReelDisplay();
                        }
                        int cellH;
                        int tanW;
                        int _h;
                        // Save-slot submenu: each of the seven reel entries shows the row of sheet
                        // 1035 matching its index, with no second sprite.
                        SpriteFrame pTanTex = MapCache.getEntry(1035);
                        this.menu.scrolling = true;
                        this.menu.trackLength = 5;
                        this.menu.itemCount = 5;
                        // Here the cell height is the sheet height divided by trackLength, which
                        // is 5.
                        cellH = pTanTex.y / this.menu.trackLength;
                        tanW = pTanTex.x;
                        _h = PixelCanvas.getHeight();
                        _w = PixelCanvas.getWidth();
                        this.imageWidth = tanW;
                        this.menu.spacing = (_h - cellH * 5) / 10;
                        if (this.menu.spacing > 8) {
                            this.menu.spacing = 8;
                        }
                        this.menu.spacing += cellH;
                        this.menu.baseY = cellH + (_h - cellH) / 2 - this.menu.spacing * (this.menu.itemCount / 2);
                        this.menu.centerX = -_w / 2;
                        this.rowHeight = cellH;
                        for (int i = 0; i < 7; i++) {
                            this.menu.spriteIds[i][0] = 1035;
                            this.menu.spriteIds[i][1] = -1;
                            this.menu.spriteOffsets[i][0][0] = this.imageWidth * 0;
                            this.menu.spriteOffsets[i][0][1] = cellH * i;
                            this.menu.spriteOffsets[i][1][0] = 0;
                            this.menu.spriteOffsets[i][1][1] = 0;
                            this.menu.spriteSizes[i][0][0] = this.imageWidth;
                            this.menu.spriteSizes[i][0][1] = cellH;
                            this.menu.spriteSizes[i][1][0] = 0;
                            this.menu.spriteSizes[i][1][1] = 0;
                            this.menu.dimmed[i] = true;
                        }
                        this.menu.direction = 0;
                        this.menu.selected = 0;
                        this.menu.previous = 0;
                        this.menu.phase = 0;
                        this.keyFrames[0] = 1;
                        this.keyFrames[1] = 0;
                    } else if (this.chosenItem == 4) {
                        // fade in text panel at center
                        this.initTextPanel();
                        // Pages 1301 to 1308 give eight lines.
                        for (int i = 1301; i < 1309; i++) {
                            this.textPanel.addLine(TileResources.getPage(i));
                        }
                        this.menu.enabled = false;
                        this.textPanel.closed = true;
                        this.keyFrames[0] = 8;
                        this.keyFrames[1] = 0;
                    }
                }
                break;
            case 2:
                // Submenu slide-in
                this.step++;
                // Reel submenus move through the reel's centerX and text panels through their x.
                // Four ticks of w/4 bring the reel from -w/2 to w/2 and the panel from 4-w to 4,
                // e.g. w 176: -172 + 4*44 = 4.
                if (this.chosenItem == 3 || this.chosenItem == 1) {
                    menu.centerX += _w / 4;
                } else {
                    textPanel.x += _w / 4;
                }
                if (this.step >= 4) {
                    this.step = 0;
                    this.menuPhase = 3;
                }
                break;
            case 3:
                break;
            case 4:
                // Submenu slide-out
                this.step++;
                if (this.chosenItem == 3 || this.chosenItem == 1) {
                    // (w+w)/2/4 is w/4, so four ticks push the reel from w/2 to 3w/2, off the
                    // right edge; a text panel leaves the same way, from 4 to w+4.
                    menu.centerX += (_w + _w) / 2 / 4;
                } else {
                    textPanel.x += _w / 4;
                }
                if (this.step >= 4) {
                    this.step = 0;
                    this.menuPhase = 5;
                    // reinitialize menu and select the current primary item
                    this.initMenu();
                    this.menu.centerX = -this.imageWidth / 2;
                    this.menu.previous = this.chosenItem;
                    this.menu.selected = this.chosenItem;
                    this.menu.enabled = true;
                    // Clearing closed stops update from ticking the panel once it has slid away.
                    if (textPanel != null) textPanel.closed = false;
                    this.keyFrames[0] = 1;
                    this.keyFrames[1] = 2;
                }
                break;
            case 5:
                // Menu return: slides from left to center
                this.step++;
                // Six ticks of w/6 carry the reel from -imageWidth/2 toward the right; the snap to
                // w/2 below sets the final position whatever the starting point was.
                menu.centerX += (_w / 6);
                if (this.step >= 6) {
                    this.step = 0;
                    this.menuPhase = 0;
                    menu.centerX = _w / 2;
                }
                break;
            case 6:
                // rotate the carousel 15 degrees per tick
                if (this.chosenItem == 0 && this.result > 0) {
                    if (this.rotateRight) {
                        this.angle += 15;
                        if (this.angle >= 360) this.angle -= 360;
                    } else {
                        this.angle -= 15;
                        if (this.angle < 0) this.angle += 360;
                    }
                    this.result--;
                }
                break;
        }

        return true;
    }

    /**
     * Acts only in the idle phases 0, 3 and 6, and every path returns true. The About overlay is
     * checked first, then the reel if it is enabled, then the carousel or text panel.
     */
    protected final boolean onKey(int state, int keyCode) {
        if (this.menuPhase == 0 || this.menuPhase == 3 || this.menuPhase == 6) {
            // Main menu, submenu or carousel active

            if (this.showingAbout) {
                // On page 0, key 13 closes the overlay and key 20 turns to page 1. On page 1 both
                // keys end the application; key 13 first issues a platformRequest, and its
                // ConnectionNotFoundException is caught and ignored so the exit still happens.
                if (this.aboutPage == 0) {
                    if (state == 0 && keyCode == 13) {
                        this.showingAbout = false;
                    } else if (state == 0 && keyCode == 20) aboutPage++;
                } else if (this.aboutPage == 1) {
                    if (state == 0 && keyCode == 13) {
                        try {
                            CMainApp.instance.platformRequest("http://games.example");
                        } catch (ConnectionNotFoundException e) {
                        }
                        CMainApp.instance.destroyApp(false);
                        CMainApp.instance.notifyDestroyed();
                    }
                    else if (state == 0 && keyCode == 20) {
                        CMainApp.instance.destroyApp(false);
                        CMainApp.instance.notifyDestroyed();
                    }
                }
                return true;
            }

            if (this.menu.enabled) {
                // Menu input
                int _p = this.menu.handleKey(state, keyCode);
                // The value from handleKey picks the action. 2 opens About from the main menu or
                // slides a reel submenu out, 3 acts on the highlighted item, and any other value
                // only copies the highlighted index into chosenItem or selectedIndex.
                if (_p == 2) {
                    if (this.menuPhase == 0) {
                        this.showingAbout = true;
                        this.aboutPage = 0;
                        return true;
                    } else if (this.menuPhase == 3) {
                        if (this.chosenItem == 3 || this.chosenItem == 1) {
                            this.menuPhase = 4;
                            this.step = 0;
                            return true;
                        }
                    }
                } else if (_p == 3) {
                    if (this.menuPhase == 0) {
                        this.chosenItem = this.menu.selected;
                        // Item 0 leaves through a screen transition to the carousel. Items 1, 3, 4
                        // and 5 slide the menu out in phase 1, and update then picks the submenu
                        // from chosenItem. Items 2 and 6 open About.
                        switch (this.menu.selected) {
                            case 2: {
                                this.showingAbout = true;
                                this.aboutPage = 0;
                                return true;
                            }
                            case 0: {
                                // start the transition to the carousel
                                this.start(2, 4, 2, true);
                                return true;
                            }
                            case 5: {
                                this.menuPhase = 1;
                                this.step = 0;
                                return true;
                            }
                            case 6: {
                                this.showingAbout = true;
                                this.aboutPage = 0;
                                return true;
                            }
                            case 3:
                            case 4: {
                                // scroll the menu out
                                this.menuPhase = 1;
                                this.step = 0;
                                return true;
                            }
                            case 1: {
                                // save slot selection — start scroll-out
                                this.menuPhase = 1;
                                this.step = 0;
                                return true;
                            }
                        }
                    } else if (this.chosenItem == 1) {
                        // save slot: remember the slot for finishStep
                        this.selectedIndex = this.menu.selected;
                        // only an existing save can be continued
                        PlayerState2 _sp = CMainApp.instance.saveSlots[this.selectedIndex];
                        // Only a slot whose enabled flag is set starts loading, so confirming an
                        // empty slot does nothing. loadSaved tells finishStep stage 1 to copy the
                        // slot instead of starting fresh.
                        if (_sp.enabled) {
                            this.loadSaved = true;
                            this.start(2, 4, 1, true);
                        }

                    }else if (this.chosenItem == 3) {
                        // game options: toggle music/sfx
                        switch (this.menu.selected) {
                            case 0: {
                                // Flips the setting, then points row 0's toggle sprite at sheet
                                // row 0 for on or row 1 for off.
                                boolean on = !CMainApp.instance.musicEnabled;
                                CMainApp.setMusicEnabled(on);
                                int idx = on ? 0 : 1;
                                this.menu.spriteOffsets[0][1][1] = idx * itemSize;
                                return true;
                            }
                            case 3: {
                                boolean on = !CMainApp.instance.sfxEnabled;
                                CMainApp.setSfxEnabled(on);
                                this.menu.spriteOffsets[3][1][1] = (on ? 0 : 1) * itemSize;
                                return true;
                            }
                            case 1: {
                                // back: slide the options menu out
                                this.menuPhase = 4;
                                this.step = 0;
                                return true;
                            }
                        }
                    }
                } else {
                    if (this.menuPhase == 0) {
                        this.chosenItem = this.menu.selected;
                    } else if (this.menuPhase == 3) {
                        // save slot selection
                        this.selectedIndex = this.menu.selected;
                    }
                }
                return true;
            }
            // carousel or text panel input
            if (this.chosenItem == 0) {
                // Carousel keys act only on state 0. Key 20 returns to the main menu through a
                // transition. Keys 15 and 14 move the selection by one with wrap-around in 0..3
                // and start a six-tick rotation in opposite directions. Keys 13 and 21 start a new
                // game. Moves and confirm are ignored while result is non-zero, so a rotation
                // always finishes first.
                if (state == 0) {
                    if (keyCode == 20) {
                        this.start(2, 4, 2, true);
                        return true;
                    }
                    if (keyCode == 15) {
                        if (this.result == 0) {
                            if (this.selectedIndex == 3) {
                                this.selectedIndex = 0;
                            } else {
                                this.selectedIndex++;
                            }
                            this.result = 6;
                            this.rotateRight = false;
                        }
                    } else if (keyCode == 14) {
                        if (this.result == 0) {
                            if (this.selectedIndex == 0) {
                                this.selectedIndex = 3;
                            } else {
                                this.selectedIndex--;
                            }
                            this.result = 6;
                            this.rotateRight = true;
                        }
                    } else if ((keyCode == 13 || keyCode == 21) && this.result == 0) {
                        // confirm the selected item and start a new game
                        this.start(2, 4, 1, true);
                    }
                }
            } else {
                // Text panel: key 20 goes back, other keys go to the panel
                if ((this.chosenItem == 5 || this.chosenItem == 4) && state == 0) {
                    // Key 20 slides the text panel out the same way as the reel submenus; every
                    // other key on state 0 goes to the panel.
                    if (keyCode == 20) {
                        this.menuPhase = 4;
                        this.step = 0;
                        return true;
                    }
                    this.textPanel.onKey(state, keyCode);
                    return true;
                }

            }
            return true;
        }
        return true;
    }

    /**
     * Releases the text panel, if one exists, and drops the keyFrames array.
     */
    protected final boolean runStep() {
        if (this.textPanel != null) {
            this.textPanel.release();
        }
        this.keyFrames = null;
        return true;
    }

    /**
     * Acts on the inherited stage. Stage 1 sets up player progress and replaces this screen with
     * ShopScreen. Stage 2 toggles between the main menu and the carousel. Any other stage returns
     * true with no change.
     */
    protected final boolean finishStep() {
        switch (this.stage) {
            case 1: {
                // Copies the chosen save slot field by field, including 14 missions, 10 weapons
                // and 7 equipment entries, element by element into progress's own arrays.
                if (loadSaved) {
                    // load saved state
                    CMainApp.instance.progress.enabled = CMainApp.instance.saveSlots[this.selectedIndex].enabled;
                    CMainApp.instance.progress.character = CMainApp.instance.saveSlots[this.selectedIndex].character;
                    CMainApp.instance.progress.kills = CMainApp.instance.saveSlots[this.selectedIndex].kills;
                    CMainApp.instance.progress.headShots = CMainApp.instance.saveSlots[this.selectedIndex].headShots;
                    CMainApp.instance.progress.damageTaken = CMainApp.instance.saveSlots[this.selectedIndex].damageTaken;
                    CMainApp.instance.progress.coins = CMainApp.instance.saveSlots[this.selectedIndex].coins;
                    CMainApp.instance.progress.missionsDone = CMainApp.instance.saveSlots[this.selectedIndex].missionsDone;
                    CMainApp.instance.progress.money = CMainApp.instance.saveSlots[this.selectedIndex].money;
                    for (int i = 0; i < 14; i++) {
                        CMainApp.instance.progress.missions[i] = CMainApp.instance.saveSlots[this.selectedIndex].missions[i];
                    }
                    for (int i = 0; i < 10; i++) {
                        CMainApp.instance.progress.weapons[i] = CMainApp.instance.saveSlots[this.selectedIndex].weapons[i];
                    }
                    for (int i = 0; i < 7; i++) {
                        CMainApp.instance.progress.equipment[i] = CMainApp.instance.saveSlots[this.selectedIndex].equipment[i];
                    }
                } else {
                    // new game with selected character
                    CMainApp.instance.progress.enabled = true;
                    // New game: the character is the carousel index 0..3, every counter and array
                    // is zeroed, and then mission 0 and weapons 0 and 1 are set to 1.
                    CMainApp.instance.progress.character = (byte) this.selectedIndex;
                    CMainApp.instance.progress.kills = 0;
                    CMainApp.instance.progress.headShots = 0;
                    CMainApp.instance.progress.damageTaken = 0;
                    CMainApp.instance.progress.coins = 0;
                    CMainApp.instance.progress.missionsDone = 0;
                    CMainApp.instance.progress.money = 0;
                    for (int i = 0; i < 14; i++) {
                        CMainApp.instance.progress.missions[i] = 0;
                    }
                    for (int i = 0; i < 10; i++) {
                        CMainApp.instance.progress.weapons[i] = 0;
                    }
                    for (int i = 0; i < 7; i++) {
                        CMainApp.instance.progress.equipment[i] = 0;
                    }
                    CMainApp.instance.progress.missions[0] = 1;
                    CMainApp.instance.progress.weapons[0] = 1;
                    CMainApp.instance.progress.weapons[1] = 1;
                }
                // swap to ShopScreen
                CMainApp.screen.advance();
                // Calls advance on the outgoing screen before replacing CMainApp.screen; this
                // stage returns false where stage 2 returns true.
                CMainApp.screen = new ShopScreen();
                CMainApp.screen.reset();
                return false;
            }
            case 2: {
                // From the main menu this enters the carousel at angle 0 with item 0 selected and
                // result cleared. From any other phase it returns to the main menu with the reel
                // enabled again.
                if (this.menuPhase == 0) {
                    // switch from the main menu to the 3D carousel
                    this.menuPhase = 6;
                    this.menu.enabled = false;
                    this.result = 0;
                    if (this.chosenItem == 0) {
                    this.keyFrames[0] = 1;
                    this.keyFrames[1] = 0;
                    this.selectedIndex = 0;
                    this.angle = 0;
                    }
                } else {
                    this.menuPhase = 0;
                    this.menu.enabled = true;
                    this.keyFrames[0] = 1;
                    this.keyFrames[1] = 2;
                }
                // Issues the same start call as init for the incoming view.
                this.start(1, 4, 0, true);
                return true;
            }
        }

        return true;
    }

    /**
     * Builds the main menu reel: seven entries, each showing its own row of sheet 1013, laid out
     * for five items with the formula the submenus share and centred at w/2. Creates the reel on
     * first use and resets selection, direction and phase to 0.
     */
    private void initMenu() {
        if (this.menu == null) {
            this.menu = new ReelDisplay();
        }
        int cellH2;
        int tanW2;
        int _h;
        SpriteFrame pTanTex2 = MapCache.getEntry(1013);
        this.menu.scrolling = true;
        this.menu.trackLength = 7;
        this.menu.itemCount = 5;
        cellH2 = pTanTex2.y / 7;
        tanW2 = pTanTex2.x;
        _h = PixelCanvas.getHeight();
        int _w = PixelCanvas.getWidth();
        this.imageWidth = tanW2;
        this.menu.spacing = (_h - cellH2 * 5) / 10;
        if (this.menu.spacing > 8) {
            this.menu.spacing = 8;
        }
        this.menu.spacing += cellH2;
        // With five items the middle row is two pitches below baseY, e.g. cell 20, pitch 28 and h
        // 208 give 20 + 94 - 56 = 58, so the middle row sits at 114.
        this.menu.baseY = cellH2 + (_h - cellH2) / 2 - this.menu.spacing * (this.menu.itemCount / 2);
        this.menu.centerX = _w / 2;
        this.rowHeight = cellH2;
        for (int i = 0; i < 7; i++) {
            this.menu.spriteIds[i][0] = 1013;
            this.menu.spriteIds[i][1] = -1;
            this.menu.spriteOffsets[i][0][0] = this.imageWidth * 0;
            this.menu.spriteOffsets[i][0][1] = cellH2 * i;
            this.menu.spriteOffsets[i][1][0] = 0;
            this.menu.spriteOffsets[i][1][1] = 0;
            this.menu.spriteSizes[i][0][0] = this.imageWidth;
            this.menu.spriteSizes[i][0][1] = cellH2;
            this.menu.spriteSizes[i][1][0] = 0;
            this.menu.spriteSizes[i][1][1] = 0;
            this.menu.dimmed[i] = true;
        }
        this.menu.direction = 0;
        this.menu.selected = 0;
        this.menu.previous = 0;
        this.menu.phase = 0;
        this.keyFrames[0] = 1;
        this.keyFrames[1] = 2;
    }

    /**
     * Creates the panel once and clears its lines when it is reused. It then places the panel at x
     * 4-w, y rowHeight+4, with width w-8 and height h-rowHeight-28, e.g. w 176, h 208 and
     * rowHeight 20 give x -172, y 24 and a 168 by 160 panel.
     */
    private void initTextPanel() {
        if (this.textPanel == null) {
            this.textPanel = new TextPanel();
        } else {
            this.textPanel.clearLines();
        }
        int w;
        int h;
        w = PixelCanvas.getWidth();
        h = PixelCanvas.getHeight();
        // the panel starts off-screen to the left and slides right into view
        this.textPanel.setBounds(4 - w, rowHeight + 4, w - 8, h - rowHeight - 20 - 8, 4, 4);
        // The scroll step is one character cell width.
        this.textPanel.setScrollStep(PixelCanvas.getCellWidth());
        this.textPanel.setTextColor(0xFFFFFF);
    }

}
