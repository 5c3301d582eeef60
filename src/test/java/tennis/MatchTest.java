/*
 * Drives a live match by pressing keys while the game thread runs, waiting on canvas fields for
 * each expected state: a charged serve crossing the net, the player's movement limits, the
 * computer chasing, returning and serving by itself, and '#' in a match bringing back a reset
 * menu. Every wait fails after its time limit, so a rule that stops holding shows as a timeout.
 */
package tennis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MatchTest {
   @Test
   public void holdingSevenChargesTheServeAndTheBallFliesToTheFarSide() {
      TennisCanvas canvas = Phone.playNow();
      canvas.keyPressed(Phone.KEY_7);
      // Player 0 strikes while 7 is still held, after the charge reaches level 2; the release
      // comes only afterwards, and the ball must then head to positive Z and pass Z = 0.
      Phone.waitFor(() -> canvas.maxPowerLevel >= 2);
      Phone.waitFor(() -> canvas.players[0].lastHitter);
      canvas.keyReleased(Phone.KEY_7);
      assertTrue(canvas.ball.velZ > 0);
      Phone.waitFor(() -> canvas.ball.posZ > 0);
   }

   @Test
   public void theKeysMoveThePlayerInsideItsServingBoxAndItsHalf() {
      TennisCanvas canvas = Phone.playNow();
      // Key 6 walks right until X reaches 4000 and it is still 4000 0.3 s later; key 5 then brings
      // it back to 500.
      canvas.keyPressed(Phone.KEY_6);
      Phone.waitFor(() -> canvas.players[0].posX == 4000);
      Phone.sleep(300L);
      assertEquals(4000, canvas.players[0].posX);
      canvas.keyReleased(Phone.KEY_6);
      canvas.keyPressed(Phone.KEY_5);
      Phone.waitFor(() -> canvas.players[0].posX == 500);
      canvas.keyReleased(Phone.KEY_5);
      // After a tapped serve, 4 and 5 held together move the player to Z -13500 and X -5000, the
      // limits the test expects within its half.
      Phone.tap(canvas, Phone.KEY_7, () -> !canvas.serveOpen & canvas.players[0].action == 1);
      canvas.keyPressed(Phone.KEY_4);
      canvas.keyPressed(Phone.KEY_5);
      Phone.waitFor(() -> canvas.players[0].posZ == -13500 & canvas.players[0].posX == -5000);
      canvas.keyReleased(Phone.KEY_4);
      canvas.keyReleased(Phone.KEY_5);
      // let go, the walk ends in the first idle frame
      Phone.waitFor(2000L, () -> canvas.players[0].action == 1 & canvas.players[0].frame == 11);
   }

   /** A short press: player 0 serves with little power, into the box. */
   private static void serve(TennisCanvas canvas) {
      canvas.keyPressed(Phone.KEY_7);
      // Releasing as soon as action reaches 3 keeps the charge short.
      Phone.waitFor(() -> canvas.players[0].action == 3);
      canvas.keyReleased(Phone.KEY_7);
   }

   @Test
   public void theComputerChasesReturnsAndServesByItself() {
      TennisCanvas canvas = Phone.playNow();
      serve(canvas);
      // the computer runs toward the landing point and returns
      Phone.waitFor(() -> canvas.players[1].lastHitter);
      // 12500 is the computer's starting Z, so a smaller value shows it moved up the court before
      // returning.
      assertTrue(canvas.players[1].posZ < 12500);
      // the serve passes to the computer while the point's banner shows, as a game won passes it
      Phone.waitFor(20000L, () -> canvas.pointOver);
      // Setting serverIndex while the point's banner shows hands the next serve to the computer,
      // which must then reach action 6 with the serve open.
      canvas.serverIndex = 1;
      Phone.waitFor(() -> canvas.serveOpen & canvas.players[1].action == 6);
      // The wall-clock time from that state to the computer's serve must lie between 4.5 s and 9
      // s.
      long turn = System.currentTimeMillis();
      Phone.waitFor(() -> canvas.players[1].lastHitter & canvas.ball.velZ < 0);
      long waited = System.currentTimeMillis() - turn;
      assertTrue(String.valueOf(waited), waited > 4500L & waited < 9000L);
   }

   @Test
   public void poundInAMatchReturnsToAResetMenuAndPlayNowStartsAfresh() {
      TennisCanvas canvas = Phone.start();
      // Court and difficulty are both moved off 0 and the marker is brought back to play now
      // before the match starts.
      Phone.tap(canvas, Phone.KEY_4, () -> canvas.menuIndex == 1);
      Phone.tap(canvas, Phone.KEY_0, () -> canvas.courtIndex == 1);
      Phone.tap(canvas, Phone.KEY_4, () -> canvas.menuIndex == 2);
      Phone.tap(canvas, Phone.KEY_0, () -> canvas.difficulty == 1);
      Phone.tap(canvas, Phone.KEY_1, () -> canvas.menuIndex == 1);
      Phone.tap(canvas, Phone.KEY_1, () -> canvas.menuIndex == 0);
      Phone.tap(canvas, Phone.KEY_0, () -> !canvas.inMenu & canvas.players[1] != null);
      Player first = canvas.players[0];
      // '#' in the match must bring back the menu with sprite slot 4 loaded and both settings
      // reset to 0; play now then builds new Player objects instead of reusing the old ones.
      Phone.tap(canvas, Phone.KEY_POUND, () -> canvas.inMenu & canvas.sprites[4] != null);
      assertEquals(0, canvas.courtIndex);
      assertEquals(0, canvas.difficulty);
      Phone.tap(canvas, Phone.KEY_0, () -> !canvas.inMenu & canvas.players[0] != first);
      assertNotSame(first, canvas.players[0]);
   }
}
