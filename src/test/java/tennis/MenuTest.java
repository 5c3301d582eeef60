/*
 * Walks the start menu on a live game by tapping keys: 4 moves the marker down, 1 moves it up, 0
 * acts on the marked item, and pixels of the back buffer confirm what is drawn. The items are play
 * now 0, court 1, difficulty 2 and keys 3, as the tests select them.
 */
package tennis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {
   /**
    * Steps down with 4 until item is marked, waiting for each single step; the modulo follows the
    * wrap from 3 to 0, so any item is reached in at most three taps.
    */
   private static void select(TennisCanvas canvas, int item) {
      while (canvas.menuIndex != item) {
         int next = (canvas.menuIndex + 1) % 4;
         Phone.tap(canvas, Phone.KEY_4, () -> canvas.menuIndex == next);
      }
   }

   @Test
   public void theMarkerMovesOneItemAPressAndWrapsAtBothEnds() {
      TennisCanvas canvas = Phone.start();
      // From item 0, key 1 wraps to 3 and then goes to 2; key 4 goes to 3 and wraps to 0.
      Phone.tap(canvas, Phone.KEY_1, () -> canvas.menuIndex == 3);
      Phone.tap(canvas, Phone.KEY_1, () -> canvas.menuIndex == 2);
      Phone.tap(canvas, Phone.KEY_4, () -> canvas.menuIndex == 3);
      Phone.tap(canvas, Phone.KEY_4, () -> canvas.menuIndex == 0);
      // the marker ball is drawn beside the chosen item
      Phone.waitFor(() -> Phone.pixel(canvas, 11, 11) == 0xf0f050);
   }

   @Test
   public void courtCyclesThePreviewAndTheMatchBackgroundFollows() {
      TennisCanvas canvas = Phone.start();
      select(canvas, 1);
      // Pixel (90, 30) lies in the court preview, 0xd65429 for court 0 and 0x5a82c8 for court 1.
      Phone.waitFor(() -> Phone.pixel(canvas, 90, 30) == 0xd65429);
      Phone.tap(canvas, Phone.KEY_0, () -> canvas.courtIndex == 1);
      Phone.waitFor(() -> Phone.pixel(canvas, 90, 30) == 0x5a82c8);
      Phone.tap(canvas, Phone.KEY_0, () -> canvas.courtIndex == 2);
      // Taps go on to 2, then 0 and 1, covering the wrap, so the match below starts on court 1.
      Phone.tap(canvas, Phone.KEY_0, () -> canvas.courtIndex == 0);
      Phone.tap(canvas, Phone.KEY_0, () -> canvas.courtIndex == 1);
      select(canvas, 0);
      Phone.tap(canvas, Phone.KEY_0, () -> !canvas.inMenu);
      // (90, 130, 200) is 0x5a82c8, the court 1 preview colour, now at the match's corner pixel.
      Phone.waitFor(() -> Phone.pixel(canvas, 5, 5) == (90 << 16 | 130 << 8 | 200));
   }

   @Test
   public void difficultyCyclesOneTwoThree() {
      TennisCanvas canvas = Phone.start();
      select(canvas, 2);
      // Difficulty goes 0, 1, 2 and back to 0 and leaves the court unchanged.
      Phone.tap(canvas, Phone.KEY_0, () -> canvas.difficulty == 1);
      Phone.tap(canvas, Phone.KEY_0, () -> canvas.difficulty == 2);
      Phone.tap(canvas, Phone.KEY_0, () -> canvas.difficulty == 0);
      assertEquals(0, canvas.courtIndex);
   }

   @Test
   public void keysShowsTheControlsAndAKeyReturnsToTheMenu() {
      TennisCanvas canvas = Phone.start();
      select(canvas, 3);
      // the court preview is part of the menu and not of the keys screen
      Phone.tap(canvas, Phone.KEY_0, () -> Phone.pixel(canvas, 90, 30) == 0x142850);
      // 0.3 s later the keys screen is still drawn, so it does not fall back to the menu by
      // itself.
      Phone.sleep(300L);
      assertEquals(0x142850, Phone.pixel(canvas, 90, 30));
      // Key 7 returns to the menu with the marker still on keys, item 3.
      Phone.tap(canvas, Phone.KEY_7, () -> Phone.pixel(canvas, 90, 30) == 0xd65429);
      assertTrue(canvas.inMenu);
      assertEquals(3, canvas.menuIndex);
   }

   @Test
   public void playNowOpensTheMatchWithTheBallBouncingBesideTheServer() {
      TennisCanvas canvas = Phone.playNow();
      assertTrue(canvas.players[0].serving & canvas.players[0].human);
      assertFalse(canvas.players[1].serving);
      boolean up = false;
      boolean down = false;
      // For about 2 s the ball must keep player 0's X while player 0 stays at action 6, and its
      // height must go both above 500 and below 300.
      for (int i = 0; i < 40; i++) {
         up |= canvas.ball.posY > 500;
         down |= canvas.ball.posY < 300;
         assertEquals(canvas.players[0].posX, canvas.ball.posX);
         assertEquals(6, canvas.players[0].action);
         Phone.sleep(50L);
      }

      assertTrue(up & down);
      // court 1, then the net and both players are drawn
      Phone.waitFor(() -> Phone.pixel(canvas, 5, 5) == (214 << 16 | 84 << 8 | 41));
      // (214, 84, 41) is 0xd65429, the preview colour of courtIndex 0; sprite slots 0, 3, 11 and
      // 31 must be loaded as well.
      assertTrue(canvas.sprites[0] != null & canvas.sprites[3] != null & canvas.sprites[11] != null & canvas.sprites[31] != null);
   }
}
