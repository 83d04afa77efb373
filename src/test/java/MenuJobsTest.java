/*
 * Drives the start-up screens, main menu and base by sending key codes through
 * CMainApp.handleInput and running ticks by hand, then checks screens, menu fields, pixels, saved
 * records and progress. Every test shares the one CMainApp that Game.start boots, with its screen,
 * progress and record store, so each sets up the state it needs first. Music calls are recorded by
 * a Player proxy, and the loop thread stays paused except where a test unpauses it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** Jobs 1-12, 19 and 20: start-up, main menu and base, keys through CMainApp.handleInput. */
public class MenuJobsTest {
   CMainApp app;

   @Before
   public void start() throws Exception {
      // Game.start boots only once, so every test gets the same app and sees what earlier tests
      // left behind.
      app = Game.start();
   }

   @Test
   public void startGoesFromSoundPromptThroughSplashAndTitleToMenu() {
      assertTrue(app.game.weaponDefCount > 0 && app.game.characterDefs.length == 4);
      // Key 13 on the first screen turns music on; 65 ticks then reach ProgressScene, and key 21
      // moves on to the main menu.
      Game.show(new MenuScene());
      Game.key(13);
      assertTrue(app.musicEnabled);
      Game.ticks(65);
      assertTrue(CMainApp.screen instanceof ProgressScene);
      Game.key(21);
      Game.ticks(10);
      assertTrue(CMainApp.screen instanceof GameScreen);
   }

   @Test
   public void loopTicksOncePerFrameInterval() throws Exception {
      int before = ((Integer) Game.get(CMainApp.class, "frameCounter")).intValue();
      long start = System.currentTimeMillis();
      // Only this test lets the real loop thread run, and it pauses it again so later tests
      // control each tick; at 75 ms a frame, 1500 ms allows at most 1500 / 75 + 2 = 22 ticks.
      CMainApp.paused = false;
      Thread.sleep(1500);
      CMainApp.paused = true;
      long ms = System.currentTimeMillis() - start;
      int frames = ((Integer) Game.get(CMainApp.class, "frameCounter")).intValue() - before;
      assertTrue(frames + " ticks in " + ms + " ms at 75 ms a frame", frames > 0 && frames <= ms / 75 + 2);
   }

   /**
    * Returns the first record of HKCS.rs whose first byte is 'O', or null; ids whose getRecord
    * throws, such as deleted ones, are skipped, and the store is closed even when a read fails.
    */
   static byte[] settingsRecord() throws Exception {
      RecordStore rs = RecordStore.openRecordStore("HKCS.rs", true);
      try {
         for (int id = 1; id < rs.getNextRecordID(); id++) {
            try {
               byte[] r = rs.getRecord(id);
               if (r[0] == 'O') {
                  return r;
               }
            } catch (Exception e) {
               // deleted record
            }
         }
         return null;
      } finally {
         rs.closeRecordStore();
      }
   }

   @Test
   public void optionsToggleMusicAndSaveTheChoice() throws Exception {
      // Music starts off so the first press of 21 must turn it on; each toggle is written to the
      // record at once, its second byte 't' or 'f'.
      app.musicEnabled = false;
      GameScreen menu = Game.menuItem(3);
      assertEquals(3, Game.get(menu, "menuPhase"));
      Game.key(21);
      assertTrue(app.musicEnabled);
      assertEquals('t', settingsRecord()[1]);
      assertEquals(app.sfxEnabled, SaveManager.isSfxEnabled());
      Game.key(21);
      assertFalse(app.musicEnabled);
      assertEquals('f', settingsRecord()[1]);
      Game.key(17);
      Game.ticks(6);
      Game.key(21);
      Game.ticks(12);
      assertEquals(0, Game.get(menu, "menuPhase"));
      // On a 176 by 176 screen the options must end inside it, for example baseY 60, spacing 20
      // and 5 items reach 160; finally restores 240 by 320 for later pixel checks.
      PixelCanvas.resize(176, 176);
      try {
         ReelDisplay items = (ReelDisplay) Game.get(Game.menuItem(3), "menu");
         assertTrue("options fit a 176-pixel screen", items.baseY + items.spacing * items.itemCount <= 176);
      } finally {
         PixelCanvas.resize(240, 320);
      }
   }

   /** The leftmost column of the screen that holds a pixel of this colour, or -1. */
   static int leftmost(int colour) {
      // Scans every pixel, ignoring the top byte, and keeps the smallest column x = i % width.
      int[] pixels = PixelCanvas.getPixels();
      int left = -1;
      for (int i = 0; i < pixels.length; i++) {
         int x = i % PixelCanvas.getWidth();
         if ((pixels[i] & 0xffffff) == colour && (left < 0 || x < left)) {
            left = x;
         }
      }
      return left;
   }

   @Test
   public void helpAndAboutTextsScrollAndGoBack() throws Exception {
      for (int item = 4; item <= 5; item++) {
         GameScreen menu = Game.menuItem(item);
         assertEquals(3, Game.get(menu, "menuPhase"));
         TextPanel panel = (TextPanel) Game.get(menu, "textPanel");
         // Help (item 4) has 8 lines and about (item 5) 12; only the longer one must scroll after
         // key 17.
         assertEquals(item == 4 ? 8 : 12, Game.get(panel, "lineCount"));
         assertTrue("text in the colour the menu sets", leftmost(0xffffff) >= 0 && leftmost(0xffff00) < 0);
         // The title column is taken relative to panel.x, so one tick after key 20 it must keep
         // the same offset while the panel moves.
         int title = leftmost(0x00ffff) - panel.x;
         assertTrue(title > 0);
         Game.key(17);
         Game.ticks(2);
         if (item == 5) {
            assertTrue("the long text scrolls", ((Integer) Game.get(panel, "scrollOffset")).intValue() > 0);
         }
         Game.key(16);
         Game.key(20);
         Game.ticks(1);
         assertEquals("the centred title moves with the panel", title, leftmost(0x00ffff) - panel.x);
         Game.ticks(11);
         assertEquals(0, Game.get(menu, "menuPhase"));
      }
   }

   @Test
   public void newGameTurnsTheCarouselAndOpensTheBase() throws Exception {
      GameScreen menu = Game.menuItem(0);
      Game.ticks(10);
      assertEquals(6, Game.get(menu, "menuPhase"));
      // Once the carousel is open (phase 6), one press of 14 must land on index 3 of the four
      // characters.
      Game.key(14);
      Game.ticks(8);
      assertEquals(3, Game.get(menu, "selectedIndex"));
      Game.key(21);
      Game.ticks(10);
      assertTrue(CMainApp.screen instanceof ShopScreen);
      PlayerState2 s = app.progress;
      assertEquals(3, s.character);
      assertEquals(0, s.money);
      // A new game owns exactly two of the first three weapons, with mission 0 open and mission 1
      // closed.
      assertEquals(2, s.weapons[0] + s.weapons[1] + s.weapons[2]);
      assertEquals(1, s.missions[0]);
      assertEquals(0, s.missions[1]);
   }

   @Test
   public void continueLoadsAFilledSlotAndIgnoresAnEmptyOne() throws Exception {
      PlayerState2[] slots = SaveManager.loadLevels();
      // Slot 1 is written and reread into app.saveSlots; slot 0 is expected empty, so selecting it
      // keeps the menu on screen.
      slots[1].enabled = true;
      slots[1].character = 2;
      slots[1].money = 50000;
      slots[1].weapons[3] = 1;
      slots[1].missions[4] = 2;
      assertTrue(SaveManager.saveLevels(slots));
      app.saveSlots = SaveManager.loadLevels();
      assertEquals(50000, app.saveSlots[1].money);
      GameScreen menu = Game.menuItem(1);
      Game.key(21);
      Game.ticks(10);
      assertTrue("empty slot", CMainApp.screen == menu);
      Game.key(17);
      Game.ticks(6);
      Game.key(21);
      Game.ticks(10);
      assertTrue(CMainApp.screen instanceof ShopScreen);
      assertEquals(50000, app.progress.money);
      assertEquals(2, app.progress.character);
      assertEquals(1, app.progress.weapons[3]);
      assertEquals(2, app.progress.missions[4]);
   }

   @Test
   public void exitPagesGoBackOrOn() throws Exception {
      // Items 2 and 6 both open the about pages, and key 13 closes them; on item 6, key 20 turns
      // to page 1.
      for (int item : new int[] {2, 6}) {
         GameScreen menu = Game.menuItem(item);
         assertEquals(true, Game.get(menu, "showingAbout"));
         Game.key(13);
         assertEquals(false, Game.get(menu, "showingAbout"));
      }
      GameScreen menu = Game.menuItem(6);
      Game.key(20);
      assertEquals(1, Game.get(menu, "aboutPage"));
   }

   @Test
   public void progressTabShowsTheCurrentGame() throws Exception {
      ShopScreen shop = Game.newGame(1);
      app.progress.money = 1234;
      Game.tab(shop, 0);
      Game.ticks(4);
      // Money changes between two frames, so differing pixels show the tab redraws money from
      // progress.
      int[] a = PixelCanvas.getPixels().clone();
      app.progress.money = 9999;
      Game.ticks(1);
      assertFalse("money is drawn", java.util.Arrays.equals(a, PixelCanvas.getPixels()));
   }

   @Test
   public void weaponsTabBuysAndRefuses() throws Exception {
      ShopScreen shop = Game.tab(Game.newGame(0), 1);
      // Two presses of 21 on weapon 0, which a new game owns, must leave its count at 1.
      Game.key(21);
      Game.key(21);
      assertEquals("already owned", 1, app.progress.weapons[0]);
      Game.ticks(6);
      Game.key(13);
      Game.key(20);
      Game.ticks(6);
      Game.tab(shop, 0);
      Game.tab(shop, 1);
      Game.key(17);
      Game.key(17);
      Game.ticks(4);
      Game.key(21);
      Game.key(21);
      assertEquals("not enough money", 0, app.progress.weapons[2]);
      Game.key(13);
      // The price is scaled by the character's costScale percent, so 1000 at 90 costs 900; paying
      // price + 7 must leave exactly 7.
      int price = app.game.weaponDefs[2].price * app.game.characterDefs[0].costScale / 100;
      app.progress.money = price + 7;
      Game.key(21);
      assertEquals(1, app.progress.weapons[2]);
      assertEquals(7, app.progress.money);
   }

   @Test
   public void equipmentTabBuysAndRefuses() throws Exception {
      Game.tab(Game.newGame(1), 2);
      Game.key(21);
      assertEquals("not enough money", 0, app.progress.equipment[0]);
      Game.key(13);
      // One press of 21 buys here; money equal to the price is enough and leaves 0, and buying
      // owned equipment again must not take money.
      int price = app.game.objectDefs[0].price * app.game.characterDefs[1].costScale / 100;
      assertTrue(price > 0);
      app.progress.money = price;
      Game.key(21);
      assertEquals(1, app.progress.equipment[0]);
      assertEquals(0, app.progress.money);
      Game.key(13);
      app.progress.money = price;
      Game.key(21);
      assertEquals("already owned", price, app.progress.money);
   }

   @Test
   public void saveTabStoresTheGameInASlot() throws Exception {
      Game.tab(Game.newGame(3), 3);
      app.progress.money = 40000;
      // Two presses of 17 select slot index 2, and 21 writes it straight to the record store.
      Game.key(17);
      Game.key(17);
      Game.ticks(4);
      Game.key(21);
      PlayerState2 saved = SaveManager.loadLevels()[2];
      assertTrue(saved.enabled);
      assertEquals(3, saved.character);
      assertEquals(40000, saved.money);
   }

   @Test
   public void missionsTabShowsAMissionAndStartsIt() throws Exception {
      ShopScreen shop = Game.newGame(0);
      // A new game opens the base on the missions tab (mode 4); the first 21 opens the detail, the
      // second starts mission 0.
      assertEquals(4, Game.get(shop, "mode"));
      Game.key(21);
      assertEquals(true, Game.get(shop, "detailOpen"));
      Game.key(21);
      Game.ticks(10);
      assertTrue(CMainApp.screen instanceof GameScene);
      assertEquals(0, ((GameScene) CMainApp.screen).mission);
   }

   @Test
   public void settingsTabTogglesMusicAndExitsToTheMenu() throws Exception {
      Game.tab(Game.newGame(0), 5);
      boolean music = app.musicEnabled;
      Game.key(21);
      assertEquals(!music, app.musicEnabled);
      Game.key(17);
      Game.key(21);
      Game.ticks(10);
      assertTrue(CMainApp.screen instanceof GameScreen);
   }

   /** Records what the game asks of the host's music player (this machine has no sound device). */
   static java.util.List<String> recordMusic(CMainApp app) {
      // A Player proxy that records each method name and returns null, so tests compare call
      // sequences without a sound device.
      final java.util.List<String> calls = new java.util.ArrayList<String>();
      app.music = (javax.microedition.media.Player) java.lang.reflect.Proxy.newProxyInstance(Game.class.getClassLoader(),
            new Class[] {javax.microedition.media.Player.class}, new java.lang.reflect.InvocationHandler() {
               public Object invoke(Object p, java.lang.reflect.Method m, Object[] a) {
                  calls.add(m.getName());
                  return null;
               }
            });
      return calls;
   }

   @Test
   public void pauseStopsTicksAndMusicAndResumeGoesOn() throws Exception {
      Game.newGame(0);
      GameScene scene = Game.mission(1);
      app.musicEnabled = true;
      // The recorder is installed after the mission loads, so only the pause and resume calls
      // appear.
      java.util.List<String> music = recordMusic(app);
      CMainApp.paused = false;
      app.pauseApp();
      assertTrue(CMainApp.paused);
      assertEquals("[stop]", music.toString());
      int x = app.game.player.posX;
      // Forward held for 300 ms while paused must not move the player, since no tick runs.
      CMainApp.handleInput(0, 16);
      Thread.sleep(300);
      assertEquals("no ticks while paused", x, app.game.player.posX);
      CMainApp.handleInput(2, 16);
      app.startApp();
      assertFalse(CMainApp.paused);
      CMainApp.paused = true;
      assertEquals("[stop, start]", music.toString());
      assertTrue(CMainApp.screen == scene);
   }

   @Test
   public void musicPlaysInMissionsWhenItIsOn() throws Exception {
      Game.newGame(0);
      java.util.List<String> music = recordMusic(app);
      // With music off a mission starts nothing; with it on, loading mission 0 calls start exactly
      // once.
      app.musicEnabled = false;
      Game.mission(0);
      assertEquals("[]", music.toString());
      app.musicEnabled = true;
      Game.mission(0);
      assertEquals("[start]", music.toString());
   }
}
