import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Job 6, last page: the right soft key quits the MIDlet. */
public class ExitTest {
   @Test
   public void rightSoftKeyOnTheSecondPageQuits() throws Exception {
      CMainApp app = Game.start();
      GameScreen menu = Game.menuItem(2);
      Game.key(20);
      assertEquals(1, Game.get(menu, "aboutPage"));
      Game.key(20);
      assertEquals(null, CMainApp.screen);
      assertEquals(null, app.sound);
      assertFalse(CMainApp.advance());
   }
}
