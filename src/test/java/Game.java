import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** Runs the MIDlet once, headless, with the loop thread's ticks stopped, and drives it like the phone does. */
final class Game {
   static CMainApp app;

   static synchronized CMainApp start() throws Exception {
      if (app == null) {
         org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--device", "org/microemu/device/large/device.xml", "CMainApp"});
         for (int i = 0; i < 200 && CMainApp.screen == null; i++) {
            Thread.sleep(50);
         }
         Thread.sleep(300);
         CMainApp.paused = true;
         app = CMainApp.instance;
      }
      return app;
   }

   /** Swaps in a new screen the way the scenes' finishStep does. */
   static Scene show(Scene next) {
      if (CMainApp.screen != null) {
         CMainApp.screen.advance();
      }
      CMainApp.screen = next;
      next.reset();
      return next;
   }

   /** A new game with this character, as GameScreen.finishStep starts it, then the base. */
   static ShopScreen newGame(int character) {
      PlayerState2 s = CMainApp.instance.spriteSet;
      s.enabled = true;
      s.mode = (byte) character;
      s.score = s.lives = s.bombs = s.coins = s.timer = s.health = 0;
      for (int i = 0; i < 14; i++) {
         s.weapons[i] = 0;
      }
      for (int i = 0; i < 10; i++) {
         s.ammo[i] = 0;
      }
      for (int i = 0; i < 7; i++) {
         s.upgrades[i] = 0;
      }
      s.weapons[0] = 1;
      s.ammo[0] = 1;
      s.ammo[1] = 1;
      ShopScreen shop = (ShopScreen) show(new ShopScreen());
      ticks(6);
      return shop;
   }

   /** Mission n (0-based) after its loading ticks, as ShopScreen.finishStep opens it. */
   static GameScene mission(int n) {
      GameScene scene = new GameScene();
      scene.stage2 = n;
      show(scene);
      ticks(6);
      return scene;
   }

   static Object get(Object o, String name) throws Exception {
      java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f.get(o);
   }

   /** The main menu with item n chosen, as the player moves down to it and presses 5. */
   static GameScreen menuItem(int n) {
      GameScreen menu = (GameScreen) show(new GameScreen());
      ticks(6);
      for (int i = 0; i < n; i++) {
         key(17);
         ticks(6);
      }
      key(21);
      ticks(12);
      return menu;
   }

   /** The base, switched to tab m with the 6 key. */
   static ShopScreen tab(ShopScreen shop, int m) throws Exception {
      while (((Integer) get(shop, "mode")).intValue() != m) {
         key(15);
         ticks(6);
      }
      return shop;
   }

   /** A key press and release, as GameCanvas sends them. */
   static void key(int code) {
      CMainApp.handleInput(0, code);
      CMainApp.handleInput(1, code);
      CMainApp.handleInput(2, code);
   }

   static void hold(int code, int ticks) {
      CMainApp.handleInput(0, code);
      CMainApp.handleInput(1, code);
      ticks(ticks);
      CMainApp.handleInput(2, code);
   }

   static void ticks(int n) {
      for (int i = 0; i < n; i++) {
         CMainApp.advance();
         CMainApp.tick();
      }
   }

   static void shot(String name) throws Exception {
      int w = PixelCanvas.getWidth();
      int h = PixelCanvas.getHeight();
      BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
      img.setRGB(0, 0, w, h, PixelCanvas.getPixels(), 0, w);
      ImageIO.write(img, "png", new File("target/" + name + ".png"));
   }
}
