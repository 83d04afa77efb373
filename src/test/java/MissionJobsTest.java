/*
 * Drives whole missions end to end: each test starts a fresh app and a new game, enters a mission
 * through Game.mission, and then feeds keys and ticks through the Game helpers. It checks the
 * player, the soldiers, the camera, the scene state and the saved progress in app.progress.
 * Private fields such as the summary message lines and the menu flags are read through Game.get.
 * The scene states asserted are 1 while playing, 2 after key 13, 3 on a loss, 4 on a win, 5 for
 * the overview map and 6 for the summary.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Jobs 13-18 and the rules the missions rest on; keys through CMainApp.handleInput, ticks through CMainApp.advance. */
public class MissionJobsTest {
   /**
    * Both fields are rebuilt before each test by start, so no test sees another test's app or
    * scene.
    */
   CMainApp app;
   SceneGame g;

   @Before
   public void start() throws Exception {
      // g is taken before newGame runs, so these tests rely on app.game staying the same object
      // across new games and missions.
      app = Game.start();
      g = app.game;
      Game.newGame(0);
   }

   @Test
   public void playerMovesTurnsStrafesAndFires() {
      Game.mission(5);
      MapActor p = g.player;
      int x = p.posX;
      int y = p.posY;
      // Only the direction of change is checked, not the distance, so the assertion holds at any
      // movement speed.
      Game.hold(16, 3);
      assertTrue(p.posX > x && p.posY > y);
      int tile = p.heading;
      Game.hold(15, 2);
      assertTrue(p.heading > tile);
      tile = p.heading;
      x = p.posX;
      y = p.posY;
      Game.hold(2, 3);
      assertTrue("strafes sideways", p.posX > x && p.posY < y);
      // The assertion below expects killed soldiers to leave the list that Game.soldiers returns.
      int soldiers = Game.soldiers().size();
      Game.fight(400);
      assertTrue(Game.soldiers().size() < soldiers);
      assertTrue(p.kills > 0);
   }

   @Test
   public void scopeZoomsAndWeaponsSwitch() {
      // Weapon 2 is granted before the mission starts so that there is a second weapon to switch
      // to from ready 1.
      app.progress.weapons[2] = 1;
      Game.mission(5);
      MapActor p = g.player;
      assertEquals(1, p.ready);
      Game.key(11);
      // Twelve ticks let the switch finish before ready is read.
      Game.ticks(12);
      assertEquals(2, p.ready);
      Game.key(21);
      Game.ticks(2);
      // Each zoom step doubles the scale from the base, to 2 and then 4 times, and two steps back
      // return to the base.
      assertEquals(g.camera.baseScale * 2, g.camera.scale);
      Game.key(16);
      assertEquals(g.camera.baseScale * 4, g.camera.scale);
      Game.key(17);
      Game.key(17);
      assertEquals(g.camera.baseScale, g.camera.scale);
      Game.key(12);
      Game.ticks(12);
      assertEquals(1, p.ready);
   }

   @Test
   public void enemiesSeeMoveAndShootUntilKeySevenFreezesThem() throws Exception {
      Game.mission(5);
      Actor s = Game.soldiers().get(0);
      // layer stands in for position here, and any change after 120 ticks counts as movement.
      int sx = s.layer;
      Game.ticks(120);
      assertTrue("soldiers move", s.layer != sx);
      assertTrue("soldiers shoot", g.player.health < g.player.maxHealth);
      Game.key(8);
      assertFalse("key 7 needs the jammer", g.player.locked);
      // The mission is restarted after equipment[1] is granted, and only then does the same key
      // lock the player.
      app.progress.equipment[1] = 1;
      GameScene scene = Game.mission(5);
      Game.key(8);
      assertTrue(g.player.locked);
      Game.resume();
      java.util.List<Actor> frozen = Game.soldiers();
      int[] at = new int[frozen.size()];
      for (int i = 0; i < at.length; i++) {
         // Layer and group are packed as layer*1000+group, so layer 3 with group 7 gives 3007 and
         // one assertEquals checks both.
         at[i] = frozen.get(i).layer * 1000 + frozen.get(i).group;
      }
      Game.ticks(120);
      for (int i = 0; i < at.length; i++) {
         assertEquals(at[i], frozen.get(i).layer * 1000 + frozen.get(i).group);
      }
      // Full health after 120 more ticks shows that the frozen soldiers did not shoot.
      assertEquals(g.player.maxHealth, g.player.health);
      assertEquals(1, scene.state);
   }

   @Test
   public void wonMissionShowsTheSummaryPaysAndUnlocks() throws Exception {
      GameScene scene = Game.mission(3);
      Game.fight(3000);
      Game.ticks(20);
      assertEquals(4, scene.state);
      Game.key(20);
      Game.ticks(3);
      assertEquals(6, scene.state);
      // The expected bonus is the table entry for mission 3 times the character's pay scale,
      // divided by 100 in integers, so an entry of 500 with a scale of 120 gives 600.
      int bonus = ((int[]) Game.get(ShopScreen.class, "MISSION_BONUSES"))[3] * g.characterDefs[0].missionPayScale / 100;
      // Entry 7 of the message lines is a zero-terminated array of character codes, joined into a
      // String below.
      short[] line = ((short[][]) Game.get(Game.get(scene, "message"), "lines"))[7];
      String shown = "";
      for (int i = 0; line[i] != 0; i++) {
         shown += (char) line[i];
      }
      assertEquals("Mission bonus:  " + bonus, shown);
      // Whatever money the player holds beyond the bonus is kill pay, and it must be positive.
      int kills = g.player.money - bonus;
      assertTrue(kills > 0);
      Game.key(13);
      Game.ticks(10);
      assertTrue(CMainApp.screen instanceof ShopScreen);
      PlayerState2 s = app.progress;
      assertEquals(kills + bonus, s.money);
      assertEquals(2, s.kills);
      assertEquals(1, s.missionsDone);
      assertEquals("[1, 0, 0, 2, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0]", java.util.Arrays.toString(s.missions));
   }

   @Test
   public void killedMissionIsLostWithNothingPaid() {
      GameScene scene = Game.mission(12);
      // The loop is capped at 5000 ticks so that a mission which never ends fails the assertions
      // instead of hanging.
      for (int t = 0; t < 5000 && scene.state == 1; t++) {
         Game.ticks(1);
      }
      assertEquals(0, g.player.health);
      assertEquals(3, scene.state);
      Game.ticks(2);
      Game.key(20);
      Game.ticks(10);
      assertTrue(CMainApp.screen instanceof ShopScreen);
      assertEquals(0, app.progress.money);
      assertEquals(0, app.progress.missions[12]);
   }

   @Test
   public void timeLimitLosesAKillMissionAndWinsASurvivalOne() throws Exception {
      // Freezing the soldiers leaves the clock, not combat, to end both missions.
      app.progress.equipment[1] = 1;
      GameScene scene = Game.mission(3);
      Game.key(8);
      Game.resume();
      Game.ticks(g.map.timeLimit);
      assertEquals("time is up", 3, scene.state);
      assertTrue(g.player.health > 0);
      scene = Game.mission(2);
      // missionType 4 is won by lasting until the time limit runs out.
      assertEquals(4, g.map.missionType);
      Game.key(8);
      Game.resume();
      Game.ticks(g.map.timeLimit);
      assertEquals("survived", 4, scene.state);
   }

   @Test
   public void reachingEveryTargetWinsAndTargetMissionsUnlockNothing() throws Exception {
      GameScene scene = Game.mission(1);
      assertEquals(1, g.map.missionType);
      Game.goTo(300, 96, 400);
      Game.goTo(300, 300, 400);
      // Visiting the two points counts two in enemyDone and sets finished.
      assertEquals(2, g.map.enemyDone);
      assertTrue(g.map.finished);
      Game.key(20);
      Game.ticks(20);
      assertEquals(4, scene.state);
      Game.key(20);
      Game.ticks(3);
      Game.key(13);
      Game.ticks(10);
      // Only mission 1's entry changes to 2, and no later mission is set to 1.
      assertEquals("[1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0]", java.util.Arrays.toString(app.progress.missions));
   }

   @Test
   public void missionTwelveUnlocksTheLast() {
      app.progress.equipment[0] = 1;
      GameScene scene = Game.mission(12);
      Game.fight(5000);
      Game.ticks(20);
      assertEquals(4, scene.state);
      Game.key(20);
      Game.ticks(3);
      // Winning mission 12 sets entry 13 to 1 and leaves entry 1 at 0.
      assertEquals(1, app.progress.missions[13]);
      assertEquals(0, app.progress.missions[1]);
   }

   @Test
   public void wallsStopThePlayer() {
      Game.mission(5);
      MapActor p = g.player;
      // face is called until it reports facing a point 100 to the left, and the empty body depends
      // on each call turning the player.
      while (!Game.face(p.posX - 100, p.posY)) {
         // turning
      }
      Game.hold(16, 60);
      // The player must end between 40 and 59, stopped by a wall before moving the full distance.
      assertTrue(p.posX >= 40 && p.posX < 60);
   }

   @Test
   public void pauseMenuResumesTogglesMusicShowsHelpAndQuits() throws Exception {
      GameScene scene = Game.mission(5);
      Game.key(13);
      assertEquals(2, scene.state);
      // The six ticks after each menu key give the menu time to react before the next key arrives.
      Game.ticks(6);
      Game.key(21);
      assertEquals("resume", 1, scene.state);
      Game.key(20);
      Game.ticks(6);
      Game.key(17);
      Game.ticks(6);
      boolean music = app.musicEnabled;
      Game.key(21);
      assertEquals(!music, app.musicEnabled);
      Game.key(17);
      Game.ticks(6);
      Game.key(21);
      assertEquals(true, Game.get(scene, "showingHelp"));
      Game.key(20);
      assertEquals(false, Game.get(scene, "showingHelp"));
      Game.key(17);
      Game.ticks(6);
      Game.key(21);
      Game.ticks(10);
      assertTrue("quit to the base", CMainApp.screen instanceof ShopScreen);
      scene = Game.mission(5);
      Game.key(20);
      // Four steps with key 17 reach a menu entry that quits to the main menu instead of the base.
      for (int i = 0; i < 4; i++) {
         Game.key(17);
         Game.ticks(6);
      }
      Game.key(21);
      Game.ticks(10);
      assertTrue("quit to the main menu", CMainApp.screen instanceof GameScreen);
   }

   @Test
   public void overviewMapScrollsAndReturns() throws Exception {
      GameScene scene = Game.mission(0);
      Game.key(13);
      Game.key(1);
      assertEquals(5, scene.state);
      int x = ((Integer) Game.get(scene, "scrollX")).intValue();
      Game.hold(15, 3);
      // Three holds move scrollX by 24 and two move scrollY by 16, which is 8 per step on each
      // axis.
      assertEquals(x + 24, Game.get(scene, "scrollX"));
      int y = ((Integer) Game.get(scene, "scrollY")).intValue();
      Game.hold(17, 2);
      assertEquals(y + 16, Game.get(scene, "scrollY"));
      Game.key(1);
      assertEquals(1, scene.state);
   }

   @Test
   public void tutorialHintsAppearZoneByZone() throws Exception {
      GameScene scene = Game.mission(0);
      Game.ticks(1);
      // A single tick into mission 0 enters zone 1 and shows its hint.
      assertEquals(1, Game.get(scene, "zoneIndex"));
      assertEquals(true, Game.get(scene, "messageShown"));
      // Each centre moves the zone index on by one, from 2 through 6.
      int[][] centres = {{383, 238}, {325, 580}, {152, 883}, {282, 1328}, {305, 1691}};
      for (int i = 0; i < centres.length; i++) {
         Game.goTo(centres[i][0], centres[i][1], 600);
         Game.ticks(1);
         assertEquals(i + 2, Game.get(scene, "zoneIndex"));
      }
      // Starting mission 1 resets zoneIndex to 0 on the new screen, so hints do not carry over.
      assertTrue(Game.mission(1).state == 1 && ((Integer) Game.get(CMainApp.screen, "zoneIndex")).intValue() == 0);
   }
}
