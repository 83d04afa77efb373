/**
 * Shows a start screen that waits for a key choosing whether music plays, then runs a short timed
 * animation and hands over to ProgressScene. The step field separates the two phases: render and
 * onKey read it, and onKey moves it from 0 to 1 and zeroes the inherited result counter. update
 * raises result once per call, and in step 1, once result reaches 60, it sets stage and calls
 * finishStep, which replaces CMainApp.screen.
 */
public final class MenuScene extends Scene {
    /**
     * Holds 0 while waiting for the music choice and 1 once a key has chosen; init sets it back to
     * 0.
     */
    private int step;

    protected final boolean onExit() {
        return true;
    }

    protected final boolean init() {
        this.step = 0;
        return true;
    }

    protected final boolean render() {
        int screenWidth = PixelCanvas.getWidth();
        int screenHeight = PixelCanvas.getHeight();
        PixelCanvas.fillRect(0, 0, screenWidth, screenHeight, 0, 0, 0);

        SpriteFrame sprite;
        if (this.step == 0) {
            // Splits the height left after a 150-pixel allowance into three equal gaps, so 7001
            // and 7002 each have a gap above them; for a 208-pixel screen gap is 19 and 7001
            // starts at y 19.
            int gap = (screenHeight - 150) / 3;

            short width = (sprite = MapCache.getEntry(7001)).x;
            short height = sprite.y;
            int y = gap;
            PixelCanvas.drawSpriteTinted((screenWidth - width) / 2, y, width, height, sprite, 0, 0, 0, 0, 0);

            y += height + gap;
            width = (sprite = MapCache.getEntry(7002)).x;
            height = sprite.y;
            PixelCanvas.drawSpriteTinted((screenWidth - width) / 2, y, width, height, sprite, 0, 0, 0, 0, 0);

            width = (sprite = MapCache.getEntry(7003)).x;
            height = sprite.y;
            // Bottom-aligned whatever the gap, unlike the two sprites above.
            PixelCanvas.drawSpriteTinted((screenWidth - width) / 2, screenHeight - height, width, height, sprite, 0, 0, 0, 0, 0);
        } else {
            PixelCanvas.fillRect(0, 0, screenWidth, screenHeight, 0, 0, 0);

            short width = (sprite = MapCache.getEntry(7004)).x;
            short height = sprite.y;
            int panelX = (screenWidth - width) / 2;
            int panelY = (screenHeight - height) / 2;
            PixelCanvas.drawSpriteTinted(panelX, panelY, width, height, sprite, 0, 0, 0, 0, 0);

            // result was zeroed when the choice was made, so each branch lasts 20 frames: 0–19,
            // 20–39, then 40 on until update ends the scene at 60.
            if (this.result < 20) {
                width = (sprite = MapCache.getEntry(7005)).x;
                height = sprite.y;
                PixelCanvas.drawSpriteTinted(panelX + 35 - width / 2, panelY + 100 - height / 2, width, height, sprite, 0, 0, 1, 0, 0);

                sprite = MapCache.getEntry(7006);
                // Placed at a fixed offset 24 left of and 20 above the second slot's centre, not
                // centred by its own size.
                PixelCanvas.drawSpriteTinted(panelX + 35 + 52 - 24, panelY + 100 - 20, sprite.x, sprite.y, sprite, 0, 0, 1, 0, 0);
            } else if (this.result < 40) {
                // Three slots centred 35, 87 and 139 pixels from the panel's left edge; the ids
                // rotate through 7007–7009 each frame, so at result 20 the slots show 7009, 7007,
                // 7008.
                for (int slot = 0; slot < 3; slot++) {
                    width = (sprite = MapCache.getEntry(7007 + (this.result + slot) % 3)).x;
                    height = sprite.y;
                    PixelCanvas.drawSpriteTinted(panelX + 35 + slot * 52 - width / 2, panelY + 100 - height / 2, width, height, sprite, 0, 0, 0, 0, 0);
                }
            } else {
                width = (sprite = MapCache.getEntry(7010)).x;
                height = sprite.y;
                PixelCanvas.drawSpriteTinted(panelX + 35 - width / 2, panelY + 100 - height / 2, width, height, sprite, 0, 0, 1, 0, 0);

                width = (sprite = MapCache.getEntry(7005)).x;
                height = sprite.y;
                PixelCanvas.drawSpriteTinted(panelX + 35 + 52 - width / 2, panelY + 100 - height / 2, width, height, sprite, 0, 0, 1, 0, 0);

                width = (sprite = MapCache.getEntry(7011)).x;
                height = sprite.y;
                PixelCanvas.drawSpriteTinted(panelX + 35 + 104 - width / 2, panelY + 100 - height / 2, width, height, sprite, 0, 0, 0, 0, 0);
            }
        }
        return true;
    }

    protected final boolean update() {
        this.result++;
        // Only step 1 can end the scene; stage is set first so that finishStep takes its case 1
        // branch.
        if (this.step != 0 && this.step == 1 && this.result >= 60) {
            this.stage = 1;
            this.finishStep();
        }
        return true;
    }

    protected final boolean onKey(int type, int key) {
        // Consume input until a choice is made.
        if (type != 0 || this.step != 0) {
            return true;
        }
        // Key 13 turns music on and key 20 turns it off; any other key leaves the choice pending.
        if (key == 13 || key == 20) {
            if (key == 13) {
                CMainApp.instance.musicEnabled = true;
            } else {
                CMainApp.instance.musicEnabled = false;
            }
            this.step = 1;
            // Restarts the frame count so the step-1 animation and the 60-frame limit are measured
            // from the choice.
            this.result = 0;
        }
        return true;
    }

    protected final boolean runStep() {
        return true;
    }

    protected final boolean finishStep() {
        switch (this.stage) {
            case 1:
                // advance runs on the outgoing screen before the new scene is created and reset;
                // any other stage value falls through and returns true.
                CMainApp.screen.advance();
                CMainApp.screen = new ProgressScene();
                CMainApp.screen.reset();
                return false;
        }
        return true;
    }
}
