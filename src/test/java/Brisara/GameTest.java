package Brisara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** One test a job, through the game that MainMidlet starts in the headless host. */
public class GameTest {
   @BeforeClass
   public static void start() throws Exception {
      Play.start();
   }

   @Test
   public void startsFromTheJadAsTheDemo() {
      assertSame(MainMidlet.midlet, GameCore.midlet2);
      assertSame(GameCore.instance, GameView.getEngine(GameCore.canvas));
      assertEquals(2, GameCore.languageCount);
      assertTrue(GameCore.demoMode);
   }
}
