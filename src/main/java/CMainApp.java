/*
 * Serves as the MIDlet entry point. The constructor loads map and tile data, creates the pixel and
 * game canvases, sets up a text panel with its prompt and loading pages, reads saved settings and
 * slots, prepares the game scene, makes a menu scene the current screen and creates a looping
 * music player. The static tick, advance and handleInput methods pass drawing, frame updates and
 * key events to whichever Scene sits in the static screen field. Once destroyApp has cleared the
 * canvas and loader they skip the screen and return false. The static instance field lets these
 * methods and the settings setters reach the running MIDlet.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class CMainApp extends MIDlet {
   /**
    * Set by the constructor; every static method here dereferences it, so none may run before
    * construction.
    */
   public static CMainApp instance;
   private Display display;
   public MapCache loader;
   private PixelCanvas pixelCanvas;
   private TileResources tileResources;
   public GameCanvas gameCanvas;
   public TextPanel messagePanel;
   public short[][] promptPages = new short[3][];
   public short[] loadingText;
   public boolean musicEnabled = true;
   public boolean sfxEnabled = true;
   public PlayerState2[] saveSlots;
   public PlayerState2 progress = new PlayerState2();
   public Player music;
   SceneGame game = new SceneGame();
   /**
    * The one scene that receives draw, update and key calls; null after destroyApp.
    */
   public static Scene screen;
   private static int frameCounter = 0;
   /**
    * Set by pauseApp and cleared by startApp, so music is resumed only after a real pause.
    */
   public static boolean paused = false;

   public CMainApp() {
      instance = this;
      this.display = Display.getDisplay(this);
      this.loader = new MapCache();
      this.loader.load();
      this.tileResources = new TileResources();
      // Fills the static page tables that the getPage calls below read, so it has to come before
      // them.
      this.tileResources.load();
      this.pixelCanvas = new PixelCanvas();
      PixelCanvas.instance = this.pixelCanvas;
      this.gameCanvas = new GameCanvas();
      this.gameCanvas.onSizeChanged();
      this.display.setCurrent(this.gameCanvas);
      int width = PixelCanvas.getWidth();
      int height = PixelCanvas.getHeight();
      this.messagePanel = new TextPanel();
      // Leaves 4-pixel side margins and covers the middle half of the screen height; a 240x320
      // screen gives x 4, y 80, width 232, height 160.
      this.messagePanel.setBounds(4, height / 4, width - 8, height / 2, 6, 6);
      this.messagePanel.setScrollStep(PixelCanvas.getCellWidth());
      this.messagePanel.setTextColor(16777215);
      this.messagePanel.resetScroll();
      this.loadingText = TileResources.getPage(4);
      this.promptPages[0] = TileResources.getPage(1);
      this.promptPages[1] = TileResources.getPage(2);
      this.promptPages[2] = TileResources.getPage(3);
      // Music starts off on every launch whatever was saved, while the effects flag comes from
      // saved settings.
      this.musicEnabled = false;
      this.sfxEnabled = SaveManager.isSfxEnabled();
      this.saveSlots = SaveManager.loadLevels();
      this.game.resetState();
      this.game.loadGlobalResources();
      screen = new MenuScene();
      screen.reset();
      InputStream stream = this.getClass().getResourceAsStream("GAMESTARTUP.wav");
      // A missing sound file or unsupported format is swallowed here, leaving music null; every
      // other use of music sits in a try block or checks for null first.
      try {
         this.music = Manager.createPlayer(stream, "audio/x-wav");
         // A loop count of -1 repeats playback indefinitely.
         this.music.setLoopCount(-1);
      } catch (Exception e) {
         ;
      }
   }

   /**
    * Restarts the canvas on every call, but resumes music only when returning from a pause, when
    * the current screen is not the menu and when music is enabled.
    */
   public void startApp() {
      this.gameCanvas.start();
      if (paused) {
         try {
            if (!(screen instanceof MenuScene) && instance.musicEnabled) {
               instance.music.start();
            }
         } catch (Exception e) {
            ;
         }

         paused = false;
      }
   }

   public void pauseApp() {
      // The paused flag makes repeated pause notifications do their work only once.
      if (!paused) {
         paused = true;
         if (screen != null) {
            screen.onExit();
         }

         try {
            if (instance == null || instance.music == null) {
               return;
            }

            instance.music.stop();
         } catch (Exception e) {
            ;
         }
      }
   }

   /**
    * Gives the current screen one last advance call, then releases resources; with pixelCanvas and
    * loader null, later tick, advance and handleInput calls return false without touching any
    * screen.
    */
   public synchronized void destroyApp(boolean unconditional) {
      if (screen != null) {
         screen.advance();
         screen = null;
      }

      this.messagePanel.release();
      this.messagePanel = null;
      this.game.release();
      this.game = null;
      this.saveSlots = null;
      TileResources.release();
      this.tileResources = null;
      MapCache.release();
      this.loader = null;
      PixelCanvas.release();
      this.pixelCanvas = null;
      this.gameCanvas.stop();
      this.gameCanvas = null;

      try {
         this.music.stop();
         this.music.close();
      } catch (Exception e) {
         ;
      }

      this.music = null;
   }

   public static final boolean setMusicEnabled(boolean enabled) {
      instance.musicEnabled = enabled;

      try {
         if (!instance.musicEnabled) {
            instance.music.stop();
         } else {
            instance.music.start();
         }
      } catch (Exception e) {
         ;
      }

      // Persists both flags together and returns the save result, whether or not the player could
      // be started or stopped.
      return SaveManager.saveSettings(instance.musicEnabled, instance.sfxEnabled);
   }

   public static final boolean setSfxEnabled(boolean enabled) {
      instance.sfxEnabled = enabled;
      return SaveManager.saveSettings(instance.musicEnabled, instance.sfxEnabled);
   }

   public static final synchronized boolean tick() {
      if (instance.pixelCanvas != null && instance.loader != null) {
         if (screen != null) {
            screen.draw();
         }

         return true;
      } else {
         return false;
      }
   }

   public static final synchronized boolean advance() {
      if (instance.pixelCanvas != null && instance.loader != null) {
         ++frameCounter;
         // Wraps the counter back to zero once the increment overflows past the largest int.
         if (frameCounter < 0) {
            frameCounter = 0;
         }

         if (screen != null) {
            screen.tickUpdate();
         }

         return true;
      } else {
         return false;
      }
   }

   public static final synchronized boolean handleInput(int eventType, int keyCode) {
      if (instance.pixelCanvas != null && instance.loader != null) {
         if (screen != null) {
            screen.handleKey(eventType, keyCode);
         }

         return true;
      } else {
         return false;
      }
   }
}
