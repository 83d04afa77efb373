/**
 * Plays a timed title sequence driven by the inherited result counter, which update raises by one
 * per frame. render layers elements that switch on at fixed frames: a bottom-right background from
 * the start, a sliding title from 6, five markers from 13, a prompt from 20 and a blinking banner
 * from 28. Key 13 or 21 calls start(2, 4, 1, true), and finishStep moves to a GameScreen when
 * stage is 1.
 */
public final class ProgressScene extends Scene {
    protected final boolean onExit() {
        return true;
    }

    protected final boolean init() {
        start(1, 4, 0, true);
        return true;
    }

    protected final boolean render() {
        int screenWidth = PixelCanvas.getWidth();
        int screenHeight = PixelCanvas.getHeight();

        SpriteFrame background;
        short bgWidth = (background = MapCache.getEntry(1008)).x;
        short bgHeight = background.y;
        // Anchors the background to the bottom-right corner and paints black only over the
        // uncovered strips; with a 176x208 screen and a 176x180 sprite, bgY is 28 and bgX is 0, so
        // only the top strip is filled.
        int bgX = screenWidth - bgWidth;
        int bgY;
        if ((bgY = screenHeight - bgHeight) > 0) {
            PixelCanvas.fillRect(0, 0, screenWidth, bgY, 0, 0, 0);
        }
        if (bgX > 0) {
            PixelCanvas.fillRect(0, bgY, bgX, bgHeight, 0, 0, 0);
        }

        // Small screens shift the background down.
        if (screenHeight < 120) {
            // Applied after the fills, so those strips use the unshifted position.
            bgY += 10;
        }
        PixelCanvas.drawSpriteTinted(bgX, bgY, bgWidth, bgHeight, background, 0, 0, 0, 0, 0);

        // Title slides in from the left, overshooting slightly before settling.
        int frame;
        if ((frame = this.result) >= 6) {
            SpriteFrame title;
            short titleWidth = (title = MapCache.getEntry(1009)).x;
            short titleHeight = title.y;
            int step = frame - 6;

            int titleX;
            if (step < 7) {
                // targetRight is where the title's right edge sits when centred; the switch picks
                // a right edge for each frame and the width is subtracted afterwards, so frame 0
                // places the title entirely left of the screen.
                int targetRight = ((screenWidth + titleWidth) / 2);
                switch (step) {
                    case 0: titleX = 0; break;
                    case 1: titleX = targetRight / 3; break;
                    case 2: titleX = targetRight * 2 / 3; break;
                    case 3: titleX = targetRight * 5 / 6; break;
                    case 4: titleX = targetRight; break;
                    // With a 176-pixel screen and a 100-pixel title, targetRight is 138 and titleX
                    // runs -100, -54, -8, 15, 38, 40, 38, ending on the centred 38 used from step
                    // 7 on.
                    case 5: titleX = targetRight + 2; break;
                    case 6: titleX = targetRight; break;
                    default: titleX = targetRight; break;
                }
                titleX -= titleWidth;
            } else {
                titleX = (screenWidth - titleWidth) / 2;
            }
            PixelCanvas.drawSpriteTinted(titleX, 10, titleWidth, titleHeight, title, 0, 0, 1, 0, 0);
        }

        // Five markers appear one per frame at fixed positions.
        if ((frame = this.result) >= 13) {
            // Design coordinates are scaled by 2 horizontally and 3 vertically, so the first
            // marker lands at (90, 177).
            int[][] points = {{45, 59}, {82, 44}, {59, 55}, {51, 71}, {80, 62}};
            SpriteFrame marker;
            short markerWidth = (marker = MapCache.getEntry(1012)).x;
            short markerHeight = marker.y;
            frame -= 13;

            for (int index = 0; index < 5; index++) {
                // Marker index i appears once result reaches 14 + i, so all five show from result
                // 18.
                if (frame >= index + 1) {
                    PixelCanvas.drawSpriteTinted(
                            points[index][0] * 2, points[index][1] * 3,
                            markerWidth, markerHeight, marker,
                            0, 0, 1, 0, 0);
                }
            }
        }

        // Prompt fades in, then flashes white once every 20 frames.
        if ((frame = this.result) >= 20) {
            SpriteFrame prompt;
            short promptWidth = (prompt = MapCache.getEntry(1011)).x;
            short promptHeight = prompt.y;

            int promptX = (screenWidth - promptWidth) / 2;
            int promptY = screenHeight - promptHeight - 2;
            frame -= 20;

            if (frame <= 4) {
                // Frames 0–4 raise alpha in steps of 8 from 0 to 32 over a black colour, packed
                // into the top byte above the colour.
                int alpha = (frame << 5) / 4;
                PixelCanvas.drawSpriteTinted(promptX, promptY, promptWidth, promptHeight, prompt, 0, 0, 17, 0, alpha << 24 | 0);
            } else if (frame <= 9) {
                // The shift binds after the subtraction, so frames 5–9 give alpha 0, 8, 16, 24, 32
                // over white.
                int alpha = (frame - 4 - 1 << 5) / 4;
                PixelCanvas.drawSpriteTinted(promptX, promptY, promptWidth, promptHeight, prompt, 0, 0, 17, 0, 0xFFFFFF | alpha << 24);
            } else {
                frame -= 9;
                // From frame 10 the count restarts and repeats every 20 frames; the last four of
                // each cycle give alpha 32, 24, 16, 8 over white, and the other sixteen draw
                // plainly.
                frame %= 20;
                if (frame >= 16) {
                    int alpha = (20 - frame << 5) / 4;
                    PixelCanvas.drawSpriteTinted(promptX, promptY, promptWidth, promptHeight, prompt, 0, 0, 17, 0, 0xFFFFFF | alpha << 24);
                } else {
                    PixelCanvas.drawSpriteTinted(promptX, promptY, promptWidth, promptHeight, prompt, 0, 0, 1, 0, 0);
                }
            }
        }

        // Blinks every four frames over a cleared strip.
        if ((frame = this.result) >= 28) {
            frame -= 28;
            SpriteFrame banner;
            short bannerWidth = (banner = MapCache.getEntry(1010)).x;
            short bannerHeight = banner.y;

            int bannerX = (screenWidth - bannerWidth) / 2;
            int bannerY = screenHeight - bannerHeight - 40;
            // Clears a strip reaching 5 pixels above and below the banner every frame, so frames
            // where it is hidden leave no old pixels.
            PixelCanvas.fillRect(0, bannerY - 5, screenWidth, bannerHeight + 10, 0, 0, 0);

            // Visible for four frames, hidden for four: frames 0–3 draw it, frames 4–7 do not.
            if ((frame / 4 & 1) == 0) {
                PixelCanvas.drawSpriteTinted(bannerX, bannerY, bannerWidth, bannerHeight, banner, 0, 0, 1, 0, 0);
            }
        }

        return true;
    }

    protected final boolean update() {
        this.result++;
        return true;
    }

    protected final boolean onKey(int type, int key) {
        // Other keys and non-zero types are ignored but still return true.
        if (type == 0) {
            switch (key) {
                case 13: // Left soft key
                case 21: // Fire / key 5
                    start(2, 4, 1, true);
                    break;
            }
        }
        return true;
    }

    protected final boolean runStep() {
        return true;
    }

    protected final boolean finishStep() {
        // Only stage 1 replaces the screen with a reset GameScreen, after advance on the outgoing
        // one; other values return true.
        switch (stage) {
            case 1:
                CMainApp.screen.advance();
                CMainApp.screen = new GameScreen();
                CMainApp.screen.reset();
                return false;
        }
        return true;
    }
}
