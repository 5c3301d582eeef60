/*
 * Checks scoring: point text, deuce and advantage, games, sets, the serve change, the tie-break
 * and the match's end. Most tests take a stopped match, set points or games directly and call
 * updateScoreText or updateScore, so each assert sees one scoring step with no game thread
 * between. Two tests use a live match instead, to see a real point scored and a lost match bring
 * back a working menu.
 */
package tennis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScoringTest {
   /**
    * Sets both point counts and runs updateScoreText, which in these tests also settles a won
    * game, set or tie-break, as the asserts after it show.
    */
   private static void score(TennisCanvas canvas, int points0, int points1) {
      canvas.players[0].points = points0;
      canvas.players[1].points = points1;
      canvas.updateScoreText();
   }

   /**
    * Sets game counts only; the next score call decides whether they close a set.
    */
   private static void games(TennisCanvas canvas, int games0, int games1) {
      canvas.players[0].games = games0;
      canvas.players[1].games = games1;
   }

   private static void assertText(TennisCanvas canvas, String text0, String text1) {
      assertEquals(text0, canvas.players[0].scoreText);
      assertEquals(text1, canvas.players[1].scoreText);
   }

   @Test
   public void aPointEndsAndTheScoreAndBannerFollow() {
      TennisCanvas canvas = Phone.playNow();
      // A tapped serve ends the point either by a fault or by play, so both outcomes are accepted
      // below.
      Phone.tap(canvas, Phone.KEY_7, () -> canvas.pointOver);
      Phone.waitFor(() -> canvas.bannerTicks > 0);
      if (canvas.players[0].serveAttempt == 2) {
         // a fault: the second serve banner, and no point yet
         assertEquals(0, canvas.players[0].points + canvas.players[1].points);
      } else {
         // Otherwise the scorer has exactly one point, shown as 15 against 0.
         int scorer = canvas.lastScorer;
         assertEquals(1, canvas.players[scorer].points);
         assertEquals("15", canvas.players[scorer].scoreText);
         assertEquals("0", canvas.players[1 - scorer].scoreText);
      }
   }

   /** Whether the colour stands anywhere in the back buffer. */
   private static boolean shows(TennisCanvas canvas, int colour) {
      // Reads the whole back buffer in one getRGB call, using the width as scan length, and masks
      // off alpha before comparing.
      int[] rgb = new int[canvas.screenWidth * canvas.screenHeight];
      canvas.backBuffer.getRGB(rgb, 0, canvas.screenWidth, 0, 0, canvas.screenWidth, canvas.screenHeight);
      for (int pixel : rgb) {
         if ((pixel & 0xffffff) == colour) {
            return true;
         }
      }

      return false;
   }

   @Test
   public void theGameBannerShowsTheWinnersImageAlone() {
      TennisCanvas canvas = Phone.stoppedMatch();
      // With pointOver set, updateScore runs the end of a point; 4 points wins the game for player
      // 0, and the banner must show 0x643214 without 0xe6c864.
      canvas.pointOver = true;
      canvas.players[0].points = 4;
      canvas.updateScore();
      assertTrue(shows(canvas, 0x643214));
      assertFalse(shows(canvas, 0xe6c864));
      // A won game zeroes both point counts, so 4 for player 1 alone wins the next, and the
      // colours must swap.
      canvas.players[1].points = 4;
      canvas.updateScore();
      assertTrue(shows(canvas, 0xe6c864));
      assertFalse(shows(canvas, 0x643214));
   }

   @Test
   public void pointsReadZeroFifteenThirtyForty() {
      TennisCanvas canvas = Phone.stoppedMatch();
      // Counts 0, 1, 2 and 3 read 0, 15, 30 and 40, and 2 to 3 is not yet a game.
      score(canvas, 0, 1);
      assertText(canvas, "0", "15");
      score(canvas, 2, 3);
      assertText(canvas, "30", "40");
      assertFalse(canvas.gameWon);
   }

   @Test
   public void deuceAndAdvantageBothWays() {
      TennisCanvas canvas = Phone.stoppedMatch();
      // Once both have 3 or more, a lead of one reads adv and equal counts read 40 and 40; 6 to 4,
      // two clear, wins the game for player 1.
      score(canvas, 4, 3);
      assertText(canvas, "adv", "40");
      score(canvas, 4, 4);
      assertText(canvas, "40", "40");
      score(canvas, 4, 5);
      assertText(canvas, "40", "adv");
      assertFalse(canvas.gameWon);
      score(canvas, 4, 6);
      assertTrue(canvas.gameWon);
      assertEquals(1, canvas.players[1].games);
      assertEquals(1, canvas.lastGameWinner);
      // 7 to 5, again two clear, gives player 0 a game.
      score(canvas, 7, 5);
      assertEquals(1, canvas.players[0].games);
   }

   @Test
   public void aGameAgainstTwoOrFewerPassesTheServe() {
      TennisCanvas canvas = Phone.stoppedMatch();
      // 4 to 2 wins for player 0, zeroes both counts and moves serverIndex from 0 to 1; 2 to 4
      // moves it back to 0.
      score(canvas, 4, 2);
      assertTrue(canvas.gameWon);
      assertEquals(1, canvas.players[0].games);
      assertEquals(0, canvas.players[0].points);
      assertEquals(0, canvas.players[1].points);
      assertEquals(1, canvas.serverIndex);
      score(canvas, 2, 4);
      assertEquals(1, canvas.players[1].games);
      assertEquals(0, canvas.serverIndex);
   }

   @Test
   public void setsAtSixFourAndSevenFiveWhileSixFivePlaysOn() {
      TennisCanvas canvas = Phone.stoppedMatch();
      // 5-4 plus a game for player 0 makes 6-4, ending the set with one set counted and games
      // cleared.
      games(canvas, 5, 4);
      score(canvas, 4, 0);
      assertTrue(canvas.setEnded);
      assertEquals(1, canvas.players[0].sets);
      assertEquals(0, canvas.players[0].games);
      // setEnded stays set until cleared, so it is cleared here before the next case is read.
      canvas.setEnded = false;
      // 5-5 plus a game for player 1 makes 6-5 and play goes on; a second makes 7-5 and ends the
      // set.
      games(canvas, 5, 5);
      score(canvas, 0, 4);
      assertFalse(canvas.setEnded);
      assertEquals(6, canvas.players[1].games);
      score(canvas, 0, 4);
      assertTrue(canvas.setEnded);
      assertEquals(1, canvas.players[1].sets);
   }

   @Test
   public void theTieBreakTakesTheSetAndResetsThePoints() {
      TennisCanvas canvas = Phone.stoppedMatch();
      // 5-6 plus a game for player 0 makes 6-6 and starts the tie-break, where points show as
      // plain numbers; 7-6 is not enough, while 7-3 wins the set, ends the tie-break and resets
      // games and points.
      games(canvas, 5, 6);
      score(canvas, 4, 0);
      assertTrue(canvas.tieBreak);
      score(canvas, 6, 6);
      assertText(canvas, "6", "6");
      score(canvas, 7, 6);
      assertFalse(canvas.setEnded);
      score(canvas, 7, 3);
      assertTrue(canvas.setEnded);
      assertFalse(canvas.tieBreak);
      assertEquals(1, canvas.players[0].sets);
      assertEquals(0, canvas.players[0].games);
      assertEquals(0, canvas.players[0].points);
      assertEquals(0, canvas.players[1].points);
   }

   @Test
   public void threeSetsWinTheMatchForPlayerZero() {
      TennisCanvas canvas = Phone.stoppedMatch();
      // Player 0 has 2 sets and 5 games, so 4 points wins the third set and the match.
      canvas.players[0].sets = 2;
      games(canvas, 5, 0);
      canvas.players[0].points = 4;
      // the frame of the point and those after it, through the restart
      canvas.pointOver = true;
      for (int frame = 0; frame < 20; frame++) {
         canvas.updateScore();
      }

      // After twenty calls the match has restarted in place rather than returned to the menu.
      assertFalse(canvas.inMenu);
      // the match counts once, and the next starts from no sets
      assertEquals(1, canvas.players[0].matchesWon);
      assertEquals(0, canvas.players[0].sets);
      assertEquals(0, canvas.players[1].sets);
      assertFalse(canvas.players[0].finished);
   }

   @Test
   public void losingTheMatchBringsBackAWorkingMenu() {
      // Player 1 is given 2 sets, 5 games and 4 points on a live match, so the game thread itself
      // ends the match for the computer and must open the menu with sprite slot 4 loaded.
      TennisCanvas canvas = Phone.playNow();
      canvas.players[1].sets = 2;
      canvas.players[1].games = 5;
      canvas.players[1].points = 4;
      Phone.waitFor(() -> canvas.inMenu & canvas.sprites[4] != null);
      // the menu is drawn
      Phone.waitFor(() -> Phone.pixel(canvas, 150, 150) == 0x142850);
      // One step down and back up shows the menu still takes keys.
      Phone.tap(canvas, Phone.KEY_4, () -> canvas.menuIndex == 1);
      Phone.tap(canvas, Phone.KEY_1, () -> canvas.menuIndex == 0);
      // play now starts a fresh match
      Phone.tap(canvas, Phone.KEY_0, () -> !canvas.inMenu && canvas.players[1].sets == 0);
      // a point scored there counts
      canvas.players[0].points = 1;
      // Half a second lets the game thread refresh the score text from the point set above.
      Phone.sleep(500L);
      assertEquals("15", canvas.players[0].scoreText);
   }
}
