/*
 * Plain record of one player's match state: point, game, set and match counts with their score
 * text, court position with previous and screen copies, animation and serve flags. It has no
 * behaviour of its own.
 */
package tennis;

/**
 * One player's state, read and written by TennisCanvas.
 */
public class Player {
   public int action;
   public int frame;
   public int frameDelay;
   public int frameTimer;
   public int games;
   public int sets;
   public int points;
   public int matchesWon;
   public int posX;
   public int posY;
   public int posZ;
   public int prevX;
   public int prevZ;
   public int screenX;
   public int screenY;
   public int serveAttempt;
   public int spinTicks;
   public int tieServes;
   public boolean human;
   public boolean justHit;
   public boolean lastHitter;
   public boolean serving;
   public boolean finished;
   public String scoreText;
   public String zone;
}
