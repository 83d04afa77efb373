import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Job 6, last page: the right soft key quits the MIDlet, closes the music and ends the loop. */
public class ExitTest {
   @Test
   public void rightSoftKeyOnTheSecondPageQuits() throws Exception {
      CMainApp app = Game.start();
      // The thread is taken before quitting, because quitting clears screen and game.
      Thread loop = (Thread) Game.get(app.gameCanvas, "thread");
      java.util.List<String> music = MenuJobsTest.recordMusic(app);
      GameScreen menu = Game.menuItem(2);
      Game.key(20);
      assertEquals(1, Game.get(menu, "aboutPage"));
      Game.key(20);
      assertEquals(null, CMainApp.screen);
      assertEquals(null, app.game);
      assertFalse(CMainApp.advance());
      // Music is stopped before the player is closed.
      assertEquals("[stop, close]", music.toString());
      // The 1000 ms limit makes a loop that never ends fail the test instead of hanging it.
      loop.join(1000);
      assertFalse("the loop thread ends", loop.isAlive());
   }
}
