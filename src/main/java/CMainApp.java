import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class CMainApp extends MIDlet {
   public static CMainApp instance;
   private Display display;
   public MapCache loader;
   private PixelCanvas world;
   private TileResources tileResources;
   public GameCanvas menu;
   public TextPanel canvas;
   public short[][] levelData = new short[3][];
   public short[] fontData;
   public boolean musicEnabled = true;
   public boolean sfxEnabled = true;
   public PlayerState2[] saveSlots;
   public PlayerState2 progress = new PlayerState2();
   public Player music;
   SceneGame game = new SceneGame();
   public static Scene screen;
   private static int frameCounter = 0;
   public static boolean paused = false;

   public CMainApp() {
      instance = this;
      this.display = Display.getDisplay(this);
      this.loader = new MapCache();
      this.loader.load();
      this.tileResources = new TileResources();
      this.tileResources.load();
      this.world = new PixelCanvas();
      PixelCanvas.instance = this.world;
      this.menu = new GameCanvas();
      this.menu.onSizeChanged();
      this.display.setCurrent(this.menu);
      int width = PixelCanvas.getWidth();
      int height = PixelCanvas.getHeight();
      this.canvas = new TextPanel();
      this.canvas.setBounds(4, height / 4, width - 8, height / 2, 6, 6);
      this.canvas.setScrollStep(PixelCanvas.getCellWidth());
      this.canvas.setTextColor(16777215);
      this.canvas.resetScroll();
      this.fontData = TileResources.getPage(4);
      this.levelData[0] = TileResources.getPage(1);
      this.levelData[1] = TileResources.getPage(2);
      this.levelData[2] = TileResources.getPage(3);
      this.musicEnabled = false;
      this.sfxEnabled = SaveManager.isSfxEnabled();
      this.saveSlots = SaveManager.loadLevels();
      this.game.resetState();
      this.game.loadGlobalResources();
      screen = new MenuScene();
      screen.reset();
      InputStream stream = this.getClass().getResourceAsStream("GAMESTARTUP.wav");
      try {
         this.music = Manager.createPlayer(stream, "audio/x-wav");
         this.music.setLoopCount(-1);
      } catch (Exception e) {
         ;
      }
   }

   public void startApp() {
      this.menu.start();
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

   public synchronized void destroyApp(boolean unconditional) {
      if (screen != null) {
         screen.advance();
         screen = null;
      }

      this.canvas.release();
      this.canvas = null;
      this.game.release();
      this.game = null;
      this.saveSlots = null;
      TileResources.release();
      this.tileResources = null;
      MapCache.release();
      this.loader = null;
      PixelCanvas.release();
      this.world = null;
      this.menu.stop();
      this.menu = null;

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

      return SaveManager.saveSettings(instance.musicEnabled, instance.sfxEnabled);
   }

   public static final boolean setSfxEnabled(boolean enabled) {
      instance.sfxEnabled = enabled;
      return SaveManager.saveSettings(instance.musicEnabled, instance.sfxEnabled);
   }

   public static final synchronized boolean tick() {
      if (instance.world != null && instance.loader != null) {
         if (screen != null) {
            screen.draw();
         }

         return true;
      } else {
         return false;
      }
   }

   public static final synchronized boolean advance() {
      if (instance.world != null && instance.loader != null) {
         ++frameCounter;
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

   public static final synchronized boolean handleInput(int keyCode, int eventType) {
      if (instance.world != null && instance.loader != null) {
         if (screen != null) {
            screen.handleKey(keyCode, eventType);
         }

         return true;
      } else {
         return false;
      }
   }
}
