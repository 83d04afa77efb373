/**
 * 场景状态机基类。管理关卡的生命周期：初始化、帧循环、输入处理、过渡效果和阶段转换。
 * 子类实现 init(), render(), update(), onKey() 和 onExit() 定义具体关卡逻辑。
 * 提供渐入/渐出淡入效果（fade-in/out）和文本过渡页面支持。
 */
public abstract class Scene {
    /**
     * Fade kind: 0 none; 1 is white with alpha falling from 32 to 0; 2 is white rising; 3 is black
     * rising; 4 is black falling.
     */
    private int mode;
    private int elapsed;
    private int duration;
    /**
     * A nonzero stage makes finishStep run once when the current fade ends.
     */
    protected int stage;
    private boolean showLoadingText;
    private int waitTicks;
    /**
     * Message state: 0 none; 1 closes itself after waitLimit ticks; 2, 3 and 4 wait for the keys
     * checked in handleKey.
     */
    private int phase;
    private int waitLimit;
    public int result;
    private boolean firstFrame = true;

    /**
     * time must be above zero whenever effect is nonzero, because draw divides by duration.
     */
    public final void start(int effect, int time, int nextStage, boolean withLoadingText) {
        mode = effect;
        elapsed = 0;
        duration = time;
        stage = nextStage;
        showLoadingText = withLoadingText;
    }

    protected abstract boolean init();
    protected abstract boolean render();
    protected abstract boolean update();
    protected abstract boolean onKey(int type, int keyCode);
    protected abstract boolean runStep();
    protected abstract boolean finishStep();
    protected abstract boolean onExit();

    /**
     * firstFrame stays true while init runs, so any draw in that window shows only the loading
     * screen.
     */
    public final boolean reset() {
        mode = 0;
        result = 0;
        firstFrame = true;
        MapCache.clearCache();
        System.gc();
        init();
        firstFrame=false;
        return true;
    }

    public final boolean draw() {
        if(firstFrame){
            PixelCanvas.fillRect(0, 0, PixelCanvas.getWidth(), PixelCanvas.getHeight(), 0, 0xffffff, 0);
            PixelCanvas.decodeBlock(CMainApp.instance.loadingText, 0, -1, 0, PixelCanvas.getHeight() - PixelCanvas.getCellWidth(), null, 0, false, true);
            return true;
        }
        render();
        int alpha = 0;
        int color = 0;
        if (phase != 0) {
            CMainApp.instance.messagePanel.draw();
        }
        if (mode != 0) {
            if (mode == 1) {
                color = 0xffffff;
                // Subtraction binds before the shift, so duration 16 and elapsed 4 give (12 << 5)
                // / 16 = 24.
                alpha = (duration - elapsed << 5) / duration;
            } else if (mode == 2) {
                color = 0xffffff;
                alpha = (elapsed << 5) / duration;
            } else if (mode == 3) {
                color = 0;
                alpha = (elapsed << 5) / duration;
            } else if (mode == 4) {
                color = 0;
                alpha = (duration - elapsed << 5) / duration;
            }
            // The overlay covers both the scene and the message panel. Alpha is packed from bit 8
            // up, beside the 0x02 flag.
            PixelCanvas.fillRect(0, 0, PixelCanvas.getWidth(), PixelCanvas.getHeight(), 0x02 | (alpha << 8), color, 0);
            if(showLoadingText){
                int y=PixelCanvas.getHeight() - PixelCanvas.getCellWidth();
                if(mode == 1||mode==2){
                    //黑色文字
                    PixelCanvas.decodeBlock(CMainApp.instance.loadingText, 0, -1, 0,y, null, 0, false, true);
                }else{
                    //白色文字
                    PixelCanvas.decodeBlock(CMainApp.instance.loadingText, 0, -1, 0, y, null, 0xffffff, false, true);
                }
            }
        }
        return true;
    }

    public final boolean advance() {
        return runStep();
    }

    public final boolean tickUpdate() {
        // While a message is shown, neither update nor the fade clock advances. Phase 1 closes
        // once waitTicks exceeds waitLimit, which is the fifth tick with the limit of 4 set by
        // showMessage.
        if (phase != 0) {
            CMainApp.instance.messagePanel.tick();
            ++waitTicks;
            if (phase == 1) {
                if (waitTicks > waitLimit) {
                    phase = 0;
                    waitTicks = 0;
                }
                return true;
            }
            return true;
        } else {
            boolean result;
            if (mode != 0) {
                ++elapsed;
                // A fade of duration 16 ends on the 17th tick. mode is cleared first, so
                // finishStep runs only once, and a false result from it skips update.
                if (elapsed > duration) {
                    mode = 0;
                    elapsed = 0;
                    if (stage != 0) {
                        result = finishStep();
                        if (!result)
                            return false;
                    }
                }
            }
            return update();
        }
    }

    public final boolean handleKey(int type, int keyCode) {
        if (phase != 0) {
            // The panel sees keys first so its scroll keys work. Unused keys close phase 2 on 13
            // or 21, phase 3 on 20, and phase 4 on any type-0 key; every key counts as handled
            // while a message is up.
            if (!CMainApp.instance.messagePanel.onKey(type, keyCode) && phase != 1) {
                if (phase == 2) {
                    if (type == 0 && (keyCode == 13 || keyCode == 21)) {
                        phase = 0;
                        waitTicks = 0;
                        return true;
                    }
                } else if (phase == 3) {
                    if (type == 0 && keyCode == 20) {
                        phase = 0;
                        waitTicks = 0;
                        return true;
                    }
                } else if (phase == 4 && type == 0) {
                    phase = 0;
                    waitTicks = 0;
                    return true;
                }

                return true;
            } else {
                return true;
            }
        } else {
            // Scene input is ignored while a fade runs.
            return mode != 0 ? false : onKey(type, keyCode);
        }
    }

    public final void showMessage(int closeWith, int y, int pageId) {
        short[] page =TileResources.getPage(pageId);
        int delay = 4;
        CMainApp app = CMainApp.instance;
        TextPanel panel = app.messagePanel;
        panel.clearLines();
        panel.addLine(page);
        // Close modes 2 to 4 append the prompt at promptPages index 0 to 2.
        if (closeWith == 2 || closeWith == 4 || closeWith == 3) {
            panel.addLine(app.promptPages[closeWith - 2]);
        }
        this.phase = closeWith;
        if (closeWith == 1) {
            this.waitLimit = delay;
        }
        this.waitTicks = 0;
        this.onExit();
    }
}
