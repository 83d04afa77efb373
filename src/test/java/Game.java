/** Runs the MIDlet once, headless, with the loop thread's ticks stopped, and drives it like the phone does. */
final class Game {
   /**
    * One emulator is started per JVM and shared by every test class.
    */
   static CMainApp app;

   /**
    * Synchronized so that only one emulator starts.
    */
   static synchronized CMainApp start() throws Exception {
      if (app == null) {
         org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--device", "org/microemu/device/large/device.xml", "CMainApp"});
         // Waits up to 200 * 50 ms = 10 s for the first screen, then 300 ms more.
         for (int i = 0; i < 200 && CMainApp.screen == null; i++) {
            Thread.sleep(50);
         }
         Thread.sleep(300);
         // Pausing stops the loop thread's ticks; tests then drive the game only through ticks().
         CMainApp.paused = true;
         app = CMainApp.instance;
      }
      return app;
   }

   /** Swaps in a new screen the way the scenes' finishStep does. */
   static Scene show(Scene next) {
      synchronized (CMainApp.class) {
         if (CMainApp.screen != null) {
            CMainApp.screen.advance();
         }
         CMainApp.screen = next;
         next.reset();
      }
      return next;
   }

   /** A new game with this character, as GameScreen.finishStep starts it, then the base. */
   static ShopScreen newGame(int character) {
      // Wipes the shared progress: no money or missions, mission 0 unlocked, weapons 0 and 1
      // owned.
      PlayerState2 s = CMainApp.instance.progress;
      s.enabled = true;
      s.character = (byte) character;
      s.kills = s.headShots = s.damageTaken = s.coins = s.missionsDone = s.money = 0;
      for (int i = 0; i < 14; i++) {
         s.missions[i] = 0;
      }
      for (int i = 0; i < 10; i++) {
         s.weapons[i] = 0;
      }
      for (int i = 0; i < 7; i++) {
         s.equipment[i] = 0;
      }
      s.missions[0] = 1;
      s.weapons[0] = 1;
      s.weapons[1] = 1;
      ShopScreen shop = (ShopScreen) show(new ShopScreen());
      ticks(6);
      return shop;
   }

   /** Mission n (0-based) after its loading ticks, as ShopScreen.finishStep opens it. */
   static GameScene mission(int n) {
      GameScene scene = new GameScene();
      scene.mission = n;
      show(scene);
      ticks(6);
      return scene;
   }

   /** A field of o, or a static field of the class o. */
   static Object get(Object o, String name) throws Exception {
      java.lang.reflect.Field f = (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(name);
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

   /** Turns the player toward (x, y) a tick at a time; true once it faces it. */
   static boolean face(int x, int y) {
      MapActor p = CMainApp.instance.game.player;
      // (angle + 5) / 10 rounds to whole degrees; +540 % 360 - 180 brings the turn into -180..179.
      // Target 10 with heading 350 gives 20, a right turn.
      int diff = ((TrigTable.angle(x - p.posX, y - p.posY) + 5) / 10 - p.heading + 540) % 360 - 180;
      if (Math.abs(diff) <= 2) {
         return true;
      }
      // Key 15 raises the heading and key 14 lowers it; a 20-degree gap is held for 20 / 5 + 1 = 5
      // ticks, at most 6.
      hold(diff > 0 ? 15 : 14, Math.min(Math.abs(diff) / 5 + 1, 6));
      return false;
   }

   /** Closes a message, a tutorial hint or the pause menu, back to play. */
   static void resume() throws Exception {
      GameScene scene = (GameScene) CMainApp.screen;
      java.lang.reflect.Field phase = Scene.class.getDeclaredField("phase");
      phase.setAccessible(true);
      for (int i = 0; i < 10; i++) {
         // Key 20 closes a phase or the pause menu (state 2), key 13 closes a message; at most 10
         // presses.
         if (phase.getInt(scene) != 0 || scene.state == 2) {
            key(20);
         } else if (Boolean.TRUE.equals(get(scene, "messageShown"))) {
            key(13);
         } else {
            return;
         }
         ticks(1);
      }
   }

   /** Walks the player to (x, y); true when it got within 12 units. */
   static boolean goTo(int x, int y, int maxTicks) throws Exception {
      MapActor p = CMainApp.instance.game.player;
      GameScene scene = (GameScene) CMainApp.screen;
      for (int t = 0; t < maxTicks; t++) {
         resume();
         // State 1 is play; any other state ends the walk.
         if (scene.state != 1) {
            return false;
         }
         if (Math.abs(p.posX - x) <= 12 && Math.abs(p.posY - y) <= 12) {
            return true;
         }
         if (face(x, y)) {
            hold(16, 1);
         }
      }
      return false;
   }

   /** The living soldiers of the mission. */
   static java.util.List<Actor> soldiers() {
      SceneGame g = CMainApp.instance.game;
      java.util.List<Actor> out = new java.util.ArrayList<Actor>();
      for (int i = 0; i < g.map.actorCount; i++) {
         Actor a = g.map.actors[i];
         // width 4 with a hostile unit type counts as a soldier; actors with either top bit of
         // startY (0xC000) set are left out.
         if (a.width == 4 && g.unitTypes[a.height].hostile && (a.startY & 0xC000) == 0) {
            out.add(a);
         }
      }
      return out;
   }

   /** Turns to the nearest soldier and fires until none is left or the mission ends. */
   static void fight(int maxTicks) {
      GameScene scene = (GameScene) CMainApp.screen;
      for (int t = 0; t < maxTicks && scene.state == 1 && !soldiers().isEmpty(); t++) {
         Actor a = soldiers().get(0);
         // layer and group serve as the soldier's x and y.
         if (face(a.layer, a.group)) {
            key(21);
            ticks(1);
         }
      }
   }

   /** A key press and release, as GameCanvas sends them. */
   static void key(int code) {
      // Phases 0 and 1 put the key down and phase 2 releases it.
      CMainApp.handleInput(0, code);
      CMainApp.handleInput(1, code);
      CMainApp.handleInput(2, code);
   }

   static void hold(int code, int ticks) {
      CMainApp.handleInput(0, code);
      CMainApp.handleInput(1, code);
      // Phase 2 waits until the ticks have run, so the key stays down throughout.
      ticks(ticks);
      CMainApp.handleInput(2, code);
   }

   static void ticks(int n) {
      for (int i = 0; i < n; i++) {
         // advance, then tick, as one pass of the loop.
         CMainApp.advance();
         CMainApp.tick();
      }
   }

}
