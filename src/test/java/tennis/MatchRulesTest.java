/*
 * Checks single court rules directly on TennisCanvas: serve landing and faults, net faults, wide,
 * double-bounce and long balls, strokes picked by side and key, spin, the computer's shot choice,
 * its chase step and its serve timing. Each test takes a match from Phone.stoppedMatch, sets only
 * the ball and player fields a rule reads, then calls one step such as checkBallLanding,
 * updateBall or checkHit. The helpers ball, hitBy and serveLands overwrite those fields every
 * time, so one canvas can be reused across the rows of a loop.
 */
package tennis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules a match rests on, on a match whose game thread has ended, so that each call is the
 * test's alone.
 */
public class MatchRulesTest {
   /**
    * Puts the ball at (x, y, z) with no sideways or upward speed, so velZ, along the court, is its
    * only motion; the shadow's height is reset to 0 as well.
    */
   private static void ball(TennisCanvas canvas, int x, int y, int z, int velZ) {
      canvas.ball.posX = x;
      canvas.ball.posY = y;
      canvas.ball.posZ = z;
      canvas.ball.velX = 0;
      canvas.ball.velY = 0;
      canvas.ball.velZ = velZ;
      canvas.shadow.posY = 0;
   }

   /**
    * Makes player index the last hitter with action 1 and clears the point: the serve flag goes
    * into rallyActive, the ball counts as unbounced, and both point counts are zeroed so a later
    * assert reads only what this case awards.
    */
   private static void hitBy(TennisCanvas canvas, int index, boolean serve) {
      canvas.players[index].lastHitter = true;
      canvas.players[1 - index].lastHitter = false;
      canvas.players[index].action = 1;
      canvas.rallyActive = serve;
      canvas.pointOver = false;
      canvas.ball.bounced = false;
      canvas.players[0].points = 0;
      canvas.players[1].points = 0;
   }

   /**
    * Sets server, side and attempt, puts the ball on the ground at (x, z) and runs one landing
    * check; lastScorer is set to the server beforehand so a change to 1 - server can only come
    * from this landing.
    */
   private static void serveLands(TennisCanvas canvas, int server, int side, int attempt, int x, int z) {
      canvas.serverIndex = server;
      canvas.serveSide = side;
      canvas.players[server].serveAttempt = attempt;
      // the server won the point before
      canvas.lastScorer = server;
      hitBy(canvas, server, true);
      ball(canvas, x, 0, z, 0);
      canvas.checkBallLanding();
   }

   @Test
   public void theServeMustLandInTheDiagonalBoxOnBothSidesForBothServers() {
      // In each row the landing point lies in the correct box and negating X moves it into the
      // other box of the same half: server 0 lands at positive Z and server 1 at negative Z, and
      // on side 1 server 0 needs X < 0 while server 1 needs X > 0.
      TennisCanvas canvas = Phone.stoppedMatch();
      // server, side, and a landing point in the box; the same point mirrored in X is a fault
      int[][] serves = {{0, 1, -1000, 3000}, {0, 0, 1000, 3000}, {1, 1, 1000, -3000}, {1, 0, -1000, -3000}};
      for (int[] serve : serves) {
         int server = serve[0];
         serveLands(canvas, server, serve[1], 1, serve[2], serve[3]);
         // A good serve must leave the point open and mark the ball as bounced.
         assertFalse(canvas.pointOver);
         assertTrue(canvas.ball.bounced);
         serveLands(canvas, server, serve[1], 1, -serve[2], serve[3]);
         // The mirrored point on a first serve ends the point without awarding one and moves the
         // server to attempt 2.
         assertTrue(canvas.pointOver);
         assertEquals(2, canvas.players[server].serveAttempt);
         assertEquals(0, canvas.players[0].points + canvas.players[1].points);
         // The same miss on attempt 2 is a double fault: one point to the receiver, none to the
         // server, and lastScorer turns to the receiver.
         serveLands(canvas, server, serve[1], 2, -serve[2], serve[3]);
         assertEquals(1, canvas.players[1 - server].points);
         assertEquals(0, canvas.players[server].points);
         assertEquals(1 - server, canvas.lastScorer);
         // too long
         serveLands(canvas, server, serve[1], 1, serve[2], serve[3] * 3);
         // With Z tripled, for example 9000 instead of 3000, the ball lands beyond the box and the
         // point ends as well.
         assertTrue(canvas.pointOver);
      }
   }

   @Test
   public void aServeIntoTheNetIsAFaultAndTwoLoseThePoint() {
      TennisCanvas canvas = Phone.stoppedMatch();
      for (int server = 0; server < 2; server++) {
         // towardFarSide is +1 for server 0 and -1 for server 1, so each serve starts 100 on the
         // server's side of Z = 0, 500 high, moving 800 toward the other half.
         int towardFarSide = 1 - 2 * server;
         canvas.serverIndex = server;
         for (int attempt = 1; attempt <= 2; attempt++) {
            canvas.players[server].serveAttempt = attempt;
            hitBy(canvas, server, true);
            ball(canvas, 0, 500, -100 * towardFarSide, 800 * towardFarSide);
            // The test expects the ball not to cross: its Z stays at the start value and the point
            // ends.
            canvas.updateBall();
            // put back on the server's side
            assertEquals(-100 * towardFarSide, canvas.ball.posZ);
            assertTrue(canvas.pointOver);
            // Points are zeroed by hitBy on every pass, so attempt - 1 reads 0 after a first-serve
            // net fault and 1 for the receiver after the second.
            assertEquals(attempt - 1, canvas.players[1 - server].points);
            assertEquals(0, canvas.players[server].points);
         }
      }
   }

   @Test
   public void outsideTheCourtASecondBounceAndALongBallEndThePoint() {
      TennisCanvas canvas = Phone.stoppedMatch();
      // Three endings on one canvas: X 4000 at Z 5000 is wide and gives player 1 the point against
      // hitter 0.
      hitBy(canvas, 0, false);
      ball(canvas, 4000, 0, 5000, 800);
      canvas.checkBallLanding();
      assertEquals(1, canvas.players[1].points);
      hitBy(canvas, 0, false);
      // X 0 at the same Z is in; the first landing only bounces the ball.
      ball(canvas, 0, 0, 5000, 800);
      canvas.checkBallLanding();
      assertFalse(canvas.pointOver);
      // A second landing call with the ball still down is the second bounce, and the point goes to
      // player 0, who hit it.
      canvas.checkBallLanding();
      assertEquals(1, canvas.players[0].points);
      assertEquals(0, canvas.lastScorer);
      hitBy(canvas, 1, false);
      // A ball from player 1 landing at Z -13600 is long on player 0's half, so player 0 scores
      // again.
      ball(canvas, 0, 2000, -13600, -800);
      canvas.checkBallLanding();
      assertEquals(1, canvas.players[0].points);
   }

   @Test
   public void aBallInReachIsStruckByStrokeAndKey() {
      TennisCanvas canvas = Phone.stoppedMatch();
      Player player = canvas.players[0];
      // Player 0 stands at X 0, Z -10000; each ball arrives 1000 high at Z -10500 moving toward
      // player 0's end (velZ -800), 500 to one side or the other.
      player.posX = 0;
      player.posZ = -10000;
      // forehand on the right, backhand on the left; 1 held plays fast and low, 4 held high and slow
      int[][] shots = {{500, 0, 4, 800, 7000}, {-500, Phone.KEY_1, 5, 1250, 450}, {500, Phone.KEY_4, 4, 300, 18000}};
      // Rows are ball X, key index held, expected action, then velZ and velY after the hit: the
      // plain forehand returns at 800 along and 7000 up, key 1 gives 1250 and 450, key 4 gives 300
      // and 18000.
      for (int[] shot : shots) {
         hitBy(canvas, 1, false);
         player.justHit = false;
         ball(canvas, shot[0], 1000, -10500, -800);
         canvas.keyDown[shot[1]] = true;
         canvas.checkHit(0);
         // The key is released before the next row so each shot reads only its own key.
         canvas.keyDown[shot[1]] = false;
         assertTrue(player.lastHitter);
         assertEquals(shot[2], player.action);
         assertEquals(shot[3], canvas.ball.velZ);
         assertEquals(shot[4], canvas.ball.velY);
      }

      // out of reach, going away, or a serve that has not bounced yet
      int[][] misses = {{1000, -800, 0}, {500, 800, 0}, {500, -800, 1}};
      // Rows are ball X, ball velZ and whether the ball is an unbounced serve: X 1000 lies out of
      // reach where 500 was in, velZ 800 moves away from player 0, and an unbounced serve must not
      // be returned.
      for (int[] miss : misses) {
         hitBy(canvas, 1, miss[2] == 1);
         player.justHit = false;
         ball(canvas, miss[0], 1000, -10500, miss[1]);
         canvas.checkHit(0);
         assertFalse(player.lastHitter);
      }
   }

   @Test
   public void fiveOrSixHeldJustAfterTheShotAddSpin() {
      TennisCanvas canvas = Phone.stoppedMatch();
      canvas.players[0].posX = 0;
      canvas.players[0].posZ = -10000;
      hitBy(canvas, 1, false);
      ball(canvas, 500, 1000, -10500, -800);
      canvas.checkHit(0);
      // After the forehand, 5 is held through eight more checkHit calls; the expected sideways
      // speed of -160 is eight times -20, against a spin of 20.
      canvas.keyDown[Phone.KEY_5] = true;
      for (int tick = 0; tick < 8; tick++) {
         canvas.checkHit(0);
      }

      assertEquals(20, canvas.spin);
      assertEquals(-160, canvas.ball.velX);
   }

   @Test
   public void theComputerPicksItsShotFromBothPlayersZones() {
      // Each case puts the computer at X ±1000 and Z 12000 or 5000 and player 0 at Z -3000 or
      // -11000; classifyShot names a pattern from both positions and chooseAiShot sets the return
      // speeds.
      TennisCanvas canvas = Phone.stoppedMatch();
      // computer X and Z, player X and Z, pattern, speed along and up
      Object[][] cases = {
              {-1000, 12000, -1000, -3000, "s2a", -1216, 700},
              {-1000, 12000, 1000, -11000, "s1b", -816, 7000},
              {1000, 5000, 1000, -3000, "s4b", -466, 20000},
              {1000, 5000, -1000, -11000, "s3a", -584, 7000}};
      for (Object[] c : cases) {
         canvas.players[1].posX = (Integer) c[0];
         canvas.players[1].posZ = (Integer) c[1];
         canvas.players[0].posX = (Integer) c[2];
         canvas.players[0].posZ = (Integer) c[3];
         canvas.classifyShot();
         assertEquals(c[4], canvas.shotPattern);
         canvas.chooseAiShot();
         // velZ is negative in every case, toward player 0's half, and the highest return, 20000
         // up, comes from the computer at Z 5000.
         assertEquals(c[5], canvas.ball.velZ);
         assertEquals(c[6], canvas.ball.velY);
      }
   }

   @Test
   public void theComputersChaseBoxAndSpeedFollowTheDifficulty() {
      TennisCanvas canvas = Phone.stoppedMatch();
      // difficulty, court, target X, how far the computer steps toward it
      int[][] cases = {{2, 0, 3800, 270}, {0, 0, 3800, 0}, {0, 2, 3000, 230}};
      // Rows are difficulty, court, target X and the expected step; with the ball moving toward
      // the computer (velZ 800) and a target at (target X, 6000), one moveAiPlayer call from (0,
      // 12500) moves 270 at difficulty 2, nothing at difficulty 0 on court 0, and 230 at
      // difficulty 0 on court 2 with target X 3000.
      for (int[] c : cases) {
         canvas.difficulty = c[0];
         canvas.courtIndex = c[1];
         hitBy(canvas, 0, false);
         canvas.players[1].justHit = false;
         canvas.players[1].posX = 0;
         canvas.players[1].posZ = 12500;
         canvas.ball.velZ = 800;
         canvas.targetX = c[2];
         canvas.targetY = 6000;
         canvas.moveAiPlayer();
         assertEquals(c[3], canvas.players[1].posX);
         // Z falls by the same amount X rises, so the step goes equally toward the net and toward
         // the target's side.
         assertEquals(12500 - c[3], canvas.players[1].posZ);
      }
   }

   @Test
   public void theComputerServesAfterSixtyTicksWithPowerByDifficultyAndLetsGoOfTheKey() {
      TennisCanvas canvas = Phone.stoppedMatch();
      int[] powers = {3, 3, 7};
      // For each difficulty the serving computer gets 59 aiServeTick calls without pressing 7,
      // then presses it on the 60th with power 3, 3 and 7 for difficulties 0, 1 and 2.
      for (int difficulty = 0; difficulty < 3; difficulty++) {
         canvas.difficulty = difficulty;
         canvas.serverIndex = 1;
         canvas.players[1].serving = true;
         canvas.players[0].serving = false;
         canvas.serveOpen = true;
         canvas.aiServeTicks = 0;
         canvas.keyDown[Phone.KEY_7] = false;
         for (int tick = 1; tick < 60; tick++) {
            canvas.aiServeTick();
         }

         assertFalse(canvas.keyDown[Phone.KEY_7]);
         canvas.aiServeTick();
         assertTrue(canvas.keyDown[Phone.KEY_7]);
         assertEquals(powers[difficulty], canvas.ball.power);
         // The rest fakes a charge ended at that power and the serve animation at frame 41, so one
         // updatePlayer call must send the ball toward negative Z, player 0's half, and release
         // key 7.
         canvas.maxPowerLevel = canvas.ball.power;
         canvas.rallyActive = true;
         canvas.players[1].action = 3;
         canvas.players[1].frame = 41;
         canvas.players[1].frameTimer = 0;
         canvas.updatePlayer(1);
         assertTrue(canvas.ball.velZ < 0);
         assertFalse(canvas.keyDown[Phone.KEY_7]);
      }
   }
}
