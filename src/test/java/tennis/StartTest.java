/*
 * Checks a freshly started game: the menu shows on a 176-pixel-wide screen and moves one item per
 * tap, and '#' in the menu ends the game thread and tells the host exactly once, counted through
 * Phone.destroyed.
 */
package tennis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
   @Test
   public void startShowsTheMenuAndOnePressMovesItOneStep() {
      TennisCanvas canvas = Phone.start();
      assertTrue(canvas.inMenu);
      assertEquals(176, canvas.screenWidth);
      Phone.tap(canvas, Phone.KEY_4, () -> canvas.menuIndex == 1);
      Phone.tap(canvas, Phone.KEY_4, () -> canvas.menuIndex == 2);
      assertEquals(2, canvas.menuIndex);
   }

   @Test
   public void poundInTheMenuEndsTheMidlet() throws InterruptedException {
      TennisCanvas canvas = Phone.start();
      Thread thread = canvas.gameThread;
      // The count is read first so the check holds whatever earlier tests have added to it.
      int before = Phone.destroyed;
      Phone.tap(canvas, Phone.KEY_POUND, () -> canvas.exitRequested);
      thread.join(5000L);
      assertFalse(thread.isAlive());
      assertEquals(before + 1, Phone.destroyed);
   }
}
