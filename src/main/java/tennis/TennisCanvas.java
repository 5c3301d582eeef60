/*
 * Runs a tennis match between a keypad-driven player and an AI on a FullCanvas whose own thread,
 * started in the constructor, executes run(). run() loads images into sprites and blocks in
 * runMenu while inMenu is set. Each match frame then reads the keyDown flags set by keyPressed and
 * keyReleased, moves the AI, steps the ball, animates the players, judges bounces, scores and
 * paces itself. Positions are world units (X across, Y up, Z along the court, player 0 at negative
 * Z) that projectPoint turns into pixels, scaled by 100 for drawSprite. Point state passes between
 * methods through rallyActive, serveOpen, pointOver, serverIndex, serveSide and lastScorer.
 */
package tennis;

import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.iMidlet;

public class TennisCanvas extends FullCanvas implements Runnable {
   private final MIDlet1 midlet;
   /**
    * All drawing goes into backBuffer through gfx, and paint only copies the finished image to the
    * screen, so a frame is never shown half drawn. Both are created in initScreen, which must run
    * before any drawing.
    */
   public Graphics gfx;
   public Image backBuffer;
   /**
    * Built during field initialisation with this canvas as its Runnable and started at the end of
    * the constructor, so run() may begin before the constructor's caller regains control.
    */
   public Thread gameThread = new Thread(this);
   /**
    * Set by checkSetWin when games reach 6-6 and cleared when either side reaches 7 games; while
    * set, updateScoreText shows raw point counts and plays to 7 with a two-point lead.
    */
   public boolean tieBreak = false;
   public int tiePoints = 0;
   /**
    * Pacing state for limitFrameRate: frameTime holds the last clock reading truncated to int,
    * frameDebt the milliseconds still owed to the target (positive) or overrun past it (negative),
    * tickMillis an elapsed count wrapped past 1000.
    */
   int frameTime;
   int frameDebt;
   int tickMillis;
   /**
    * Frames the score banner has been shown for the current point; checkHit ignores the ball while
    * it is nonzero, and updateScore returns it to 0 when the banner ends.
    */
   public int bannerTicks = 0;
   /**
    * Loop counter shared by clearKeys, anyKeyDown and waitKeysReleased, each of which restarts it
    * at 0; after a call it holds the index where that scan stopped.
    */
   public int keyIndex = 0;
   /**
    * Extra frames the banner stays after the first 40; updateScoreText sets it to 10 on every
    * call, so a banner lasts 50 frames, about five seconds at the 100 ms frame target.
    */
   public int bannerPause = 0;
   public int lastGameWinner = 0;
   public int tempo = 1;
   /**
    * 0 to 2, cycled from the menu. It picks the menu preview sprite 4 + courtIndex and the fill
    * colour behind the court, and slows the AI by 10 units per step for each level.
    */
   public int courtIndex = 0;
   /**
    * 0 to 2, cycled from the menu and shown as 1 to 3. Higher values raise AI serve power, AI step
    * size, the odds of the first branch in chooseAiShot and the size of the area the AI chases.
    */
   public int difficulty = 0;
   boolean gameWon = false;
   boolean demoMode = false;
   boolean demoFinished = false;
   int demoTimer = 0;
   public int screenWidth;
   public int screenHeight;
   /**
    * Hundredths of a pixel added to every court sprite's position; run derives them each frame
    * from player 0's X and the ball's Z and clamps them to the visible slack.
    */
   public int scrollX = 0;
   public int scrollY = 0;
   /**
    * One flag per key, indexed by the absolute key code: KEY_NUM0 to KEY_NUM9 sit at 48 to 57 and
    * KEY_POUND at 35, and a code -n shares slot n with code n, so the checks of indexes 1 to 5 and
    * 8 react to codes of those magnitudes of either sign. keyPressed and keyReleased write it from
    * the event thread while the game thread polls it; aiServeTick also sets KEY_NUM7 itself.
    */
   public volatile boolean[] keyDown = new boolean[80];
   /**
    * Image slots. A player's frame number is the slot drawn for it: player 0 uses 11 to 30 (idle
    * 11-15, walk 16-17, serve 20-23, forehand 24-27, backhand 28-30) and player 1 the same numbers
    * plus 20. Other slots used here are 0 court, 3 net, 4-6 menu courts, 10 splash, 60 and 61 the
    * players' banner images, 62 menu cursor, 63 ball, 64 shadow, 65 target marker, 66 banner
    * sprite and 68 menu background.
    */
   public Image[] sprites = new Image[70];
   public Player[] players = new Player[2];
   public Ball ball;
   /**
    * Ground marker under the ball. drawBallAndShadow copies the ball's X and Z into it and sets
    * its posY to 0 every frame, so ball.posY == shadow.posY elsewhere means the ball is touching
    * the ground.
    */
   public Ball shadow;
   int defaultScale = 0;
   /**
    * Horizontal offsets in hundredths of a pixel set by runMenu: bannerOffsetX centres banner
    * sprite 66 and also shifts banner text, menuOffsetX shifts the menu labels.
    */
   int bannerOffsetX = 0;
   int menuOffsetX = 0;
   /**
    * Selected menu row: 0 play, 1 court, 2 difficulty, 3 keys; handleInput wraps it within 0 to 3.
    */
   int menuIndex = 0;
   /**
    * Row pitch of the menu in hundredths of a pixel, a sixth of the screen height; a 208-pixel
    * screen gives 3466, about 34 pixels.
    */
   int menuSpacing = 0;
   int blinkTimer = 0;
   /**
    * bannerX is the banner's left edge in hundredths of a pixel; it starts at the right screen
    * edge and eases toward 1 pixel each frame, and score text appears only once it is under 200.
    */
   int bannerX;
   int bannerSpeed;
   public int menuArrowY = 0;
   boolean matchEnded = false;
   boolean setEnded = false;
   /**
    * One of the eight literals from classifyShot, or null before the AI's first classified return.
    * chooseAiShot compares it with ==, which matches because identical string literals in a class
    * are the same interned object.
    */
   public String shotPattern;
   /**
    * Consecutive frames the ball has lain at height 0 while a point is live; checkServeHold
    * restarts the serve after 11.
    */
   int serveHoldTicks = 0;
   int maxPowerLevel = 0;
   /**
    * Random spin sample drawn by updateSpin(1); 0 means none drawn yet for this shot, and checkHit
    * resets it to 0 when player 0 hits.
    */
   int serveSpin;
   /**
    * True from resetPoint until the serve key is handled; while true, handleInput may start a
    * serve and updatePlayer keeps player 0 on the half of the baseline given by serveSide.
    */
   boolean serveOpen = true;
   public boolean ballOut = false;
   int aiServeTicks = 0;
   /**
    * 0 or 1, who serves this game; it flips when a game is won, and during a tie-break after the
    * server's third counted first serve.
    */
   public int serverIndex = 0;
   /**
    * 0 or 1, which half of the court the serve starts from; resetPoint sets it from the parity of
    * the total points, and it picks both the serving stance X and the service box checked in
    * checkBallLanding.
    */
   public int serveSide;
   /**
    * 0 or 1, set just before each endRally call; updateScore passes it to resetPoint and the
    * banner blinks that player's image.
    */
   public int lastScorer;
   /**
    * Set by endRally while the banner shows; it blocks serving, landing checks and the serve-hold
    * count, and is cleared by resetPoint.
    */
   boolean pointOver = false;
   boolean inMenu = true;
   /**
    * Gate for every draw and repaint. limitFrameRate clears it after a frame that overran its
    * time, so following frames update the game but draw nothing, and sets it again once time is
    * left over.
    */
   public boolean screenReady;
   /**
    * Predicted landing point in world X and Z (targetY holds a Z value), written by simulateBall.
    * After drawTargetMarker runs, both hold screen coordinates for the rest of the frame.
    */
   public int targetX;
   public int targetY;
   /**
    * True during the serve: resetPoint sets it, checkBallLanding clears it once the ball has
    * bounced or been hit back, and endRally clears it. While it is set, the first bounce is judged
    * against the service box and chooseStroke only offers a stroke after a bounce.
    */
   boolean rallyActive = false;
   /**
    * Sideways curve after a non-serve hit; updateSpin moves it in steps of 4 for player 0 or sets
    * it from serveSpin for player 1, and checkHit turns it into velX.
    */
   public int spin = 0;
   public Random random = new Random();
   /**
    * Projection constants; projectPoint overwrites all of them on every call, so values set
    * elsewhere do not last.
    */
   public int cameraX;
   public int cameraY;
   public int cameraDepth;
   public int projScaleX;
   public int projScaleY;
   public int focalLength;
   public int projCenterX;
   public int projCenterY;
   /**
    * Shared output of projectPoint, overwritten by each call; callers copy both entries into
    * screen fields before projecting anything else.
    */
   public int[] projected = new int[2];
   Runtime runtime;
   public boolean exitRequested = false;
   boolean assetsLoaded = false;
   int reservedA = 0;
   int reservedB = 4;
   int reservedC = 0;

   /**
    * Must run before the first loadSprite, which draws the splash through gfx. Sizes are read from
    * the canvas at this moment, and the back buffer is made once at that size.
    */
   public void initScreen() {
      this.runtime = Runtime.getRuntime();
      this.screenWidth = this.getWidth();
      this.screenHeight = this.getHeight();
      this.defaultScale = 100;
      // bannerX starts a full screen width to the right, in hundredths, so the banner slides in
      // from the edge; updateScore resets it to this after each banner.
      this.bannerX = this.screenWidth * 100;
      this.bannerSpeed = this.screenHeight * 100;
      this.menuSpacing = this.screenHeight * 100 / 6;
      this.backBuffer = Image.createImage(this.screenWidth, this.screenHeight);
      this.gfx = this.backBuffer.getGraphics();
      // This small bold monospace font is restored by drawScoreBanner after it switches to the
      // medium one.
      this.gfx.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
      this.gfx.setColor(250, 70, 90);
   }

   /**
    * Loads the menu's images, then empties slot 10 and sets assetsLoaded. While assetsLoaded is
    * still false, as on the first call from run, every loadSprite also redraws the splash from
    * slot 10.
    */
   public void loadCourtAssets() {
      this.loadSprite(4, "/campi/campo1b.png");
      this.loadSprite(5, "/campi/campo2b.png");
      this.loadSprite(6, "/campi/campo3b.png");
      this.loadSprite(60, "/effect/moro+.png");
      this.loadSprite(61, "/effect/biond+.png");
      this.loadSprite(62, "/effect/palla.png");
      this.loadSprite(66, "/effect/pallafuoco.png");
      this.loadSprite(68, "/effect/Menu_01.png");
      // Later calls find assetsLoaded already set, so no load draws the splash and slot 10 can
      // stay empty.
      this.sprites[10] = null;
      this.assetsLoaded = true;
   }

   /**
    * Frees the menu images before the match images are loaded, then requests collection twice so
    * the heap can hold the larger match set.
    */
   public void unloadCourtAssets() {
      this.sprites[4] = null;
      this.sprites[5] = null;
      this.sprites[6] = null;
      this.sprites[10] = null;
      this.sprites[68] = null;
      System.gc();
      this.runtime.gc();
   }

   /**
    * Frees menu images and loads the court, net and both players' animation frames with collection
    * requests in between, then builds both players, the ball and the shadow. The closing
    * resetPoint call sets the real starting positions and velocities, so the values written here
    * only matter until then.
    */
   public void loadMatchAssets() {
      try {
         this.unloadCourtAssets();
         this.loadSprite(0, "/campi/campo1.png");
         System.gc();
         this.runtime.gc();
         this.loadSprite(3, "/campi/rete.png");
         this.loadSprite(11, "/attesa/attesa1.png");
         this.loadSprite(12, "/attesa/attesa2.png");
         this.loadSprite(13, "/attesa/attesa3.png");
         this.loadSprite(14, "/attesa/attesa4.png");
         this.loadSprite(15, "/attesa/attesa5.png");
         System.gc();
         this.loadSprite(16, "/cammina/cammina1.png");
         this.loadSprite(17, "/cammina/cammina2.png");
         this.loadSprite(20, "/servizio/servizio1.png");
         this.loadSprite(21, "/servizio/servizio2.png");
         this.loadSprite(22, "/servizio/servizio3.png");
         this.loadSprite(23, "/servizio/servizio4.png");
         this.loadSprite(24, "/dritto/dritto1.png");
         this.loadSprite(25, "/dritto/dritto2.png");
         this.loadSprite(26, "/dritto/dritto3.png");
         this.loadSprite(27, "/dritto/dritto4.png");
         this.loadSprite(28, "/rovescio/rovescio1.png");
         this.loadSprite(29, "/rovescio/rovescio2.png");
         this.loadSprite(30, "/rovescio/rovescio3.png");
         this.loadSprite(31, "/attesa2/attesa1.png");
         this.loadSprite(32, "/attesa2/attesa2.png");
         this.loadSprite(33, "/attesa2/attesa3.png");
         this.loadSprite(34, "/attesa2/attesa4.png");
         this.loadSprite(35, "/attesa2/attesa5.png");
         this.runtime.gc();
         this.loadSprite(36, "/cammina2/cammina1.png");
         this.loadSprite(37, "/cammina2/cammina2.png");
         this.loadSprite(40, "/servizio2/servizio1.png");
         this.loadSprite(41, "/servizio2/servizio2.png");
         this.loadSprite(42, "/servizio2/servizio3.png");
         this.loadSprite(43, "/servizio2/servizio4.png");
         this.runtime.gc();
         this.loadSprite(44, "/dritto2/dritto1.png");
         this.loadSprite(45, "/dritto2/dritto2.png");
         this.loadSprite(46, "/dritto2/dritto3.png");
         this.loadSprite(47, "/dritto2/dritto4.png");
         this.runtime.gc();
         this.loadSprite(48, "/rovescio2/rovescio1.png");
         this.loadSprite(49, "/rovescio2/rovescio2.png");
         this.loadSprite(50, "/rovescio2/rovescio3.png");
         this.loadSprite(63, "/effect/palla.png");
         this.loadSprite(64, "/effect/ombra.png");
         this.loadSprite(65, "/effect/mirino.png");
      } catch (Exception e) {
         System.out.println(e.toString());
      }

      // An exception in the loading block is printed and ends that block, leaving later slots
      // empty; player setup still runs, and a NullPointerException in it is dropped.
      try {
         // Player 0 is the human at the near end (negative Z), starting on idle frame 11, marked
         // as server, with games and sets at 0.
         this.players[0] = new Player();
         this.players[0].action = 1;
         this.players[0].posX = -2000;
         this.players[0].posZ = -11500;
         this.projectPoint(this.players[0].posX, 0, this.players[0].posZ);
         this.players[0].screenX = this.projected[0] * 100;
         this.players[0].screenY = this.projected[1] * 100;
         this.players[0].frame = 11;
         this.players[0].frameTimer = 4;
         this.players[0].frameDelay = 4;
         this.players[0].spinTicks = 0;
         this.players[0].human = true;
         this.players[0].justHit = false;
         this.players[0].lastHitter = false;
         this.players[0].serving = true;
         this.players[0].serveAttempt = 0;
         this.players[0].games = 0;
         this.players[0].sets = 0;
         // The ball uses sprite slot 63 and the shadow slot 64; posY is height in world units.
         this.ball = new Ball(63);
         this.ball.launched = false;
         this.ball.posX = 0;
         this.ball.posZ = 11000;
         this.projectPoint(this.ball.posX, 0, this.ball.posZ);
         this.ball.screenX = this.projected[0] * 100;
         this.ball.screenY = this.projected[1] * 100;
         this.ball.velX = 0;
         this.ball.velZ = 800;
         this.ball.velY = 4000;
         this.ball.posY = 1500;
         this.shadow = new Ball(64);
         this.shadow.posX = this.ball.posX;
         this.shadow.posZ = this.ball.posZ;
         this.projectPoint(this.shadow.posX, 0, this.shadow.posZ);
         this.shadow.screenX = this.projected[0] * 100;
         this.shadow.screenY = this.projected[1] * 100;
         // Player 1 is the AI at the far end (positive Z), starting on idle frame 31, which is 11
         // + 20.
         this.players[1] = new Player();
         this.players[1].action = 1;
         this.players[1].posX = 2000;
         this.players[1].posZ = 12500;
         this.projectPoint(this.players[1].posX, 0, this.players[1].posZ);
         this.players[1].screenX = this.projected[0] * 100;
         this.players[1].screenY = this.projected[1] * 100;
         this.players[1].frame = 31;
         this.players[1].frameTimer = 4;
         this.players[1].frameDelay = 4;
         this.players[1].spinTicks = 0;
         this.players[1].human = false;
         this.players[1].justHit = false;
         this.players[1].lastHitter = false;
         this.players[1].serving = false;
         this.players[1].serveAttempt = 0;
         this.players[1].games = 0;
         this.players[1].sets = 0;
         this.serverIndex = 0;
         this.serveSide = 0;
         // resetPoint reads serverIndex, set to 0 just above, so player 0 serves first.
         this.resetPoint(0);
         this.assetsLoaded = true;
      } catch (NullPointerException e) {
      }
   }

   /**
    * Returns match settings to their menu defaults, so court and difficulty read 1 again after
    * leaving a match, and drops the court, net and player animation images it names so
    * loadCourtAssets has room. Points, games and sets live in the Player objects, which
    * loadMatchAssets replaces.
    */
   public void unloadMatchAssets() {
      this.tieBreak = false;
      this.courtIndex = 0;
      this.difficulty = 0;
      this.tiePoints = 0;
      this.gameWon = false;
      this.setEnded = false;
      this.ballOut = false;
      this.serverIndex = 0;
      this.serveSide = 0;
      this.pointOver = false;
      this.rallyActive = false;
      this.spin = 0;
      this.bannerTicks = 0;
      this.menuArrowY = 0;
      this.sprites[0] = null;
      this.sprites[3] = null;
      this.sprites[11] = null;
      this.sprites[12] = null;
      this.sprites[13] = null;
      this.sprites[14] = null;
      this.sprites[15] = null;
      this.sprites[16] = null;
      this.sprites[17] = null;
      this.sprites[20] = null;
      this.sprites[21] = null;
      this.sprites[22] = null;
      this.sprites[23] = null;
      this.sprites[24] = null;
      this.sprites[25] = null;
      this.sprites[26] = null;
      this.sprites[27] = null;
      this.sprites[28] = null;
      this.sprites[29] = null;
      this.sprites[30] = null;
      this.sprites[31] = null;
      this.sprites[32] = null;
      this.sprites[33] = null;
      this.sprites[34] = null;
      this.sprites[35] = null;
      this.sprites[36] = null;
      this.sprites[37] = null;
      this.sprites[40] = null;
      this.sprites[41] = null;
      this.sprites[42] = null;
      this.sprites[43] = null;
      this.sprites[44] = null;
      this.sprites[45] = null;
      this.sprites[46] = null;
      this.sprites[47] = null;
      this.sprites[48] = null;
      this.sprites[49] = null;
      System.gc();
   }

   /**
    * Loads path into slot; a failure leaves the slot as it was, null on first use. Before
    * assetsLoaded is set, each call also fills the back buffer with black and draws the splash in
    * the centre, showing progress while images load.
    */
   public void loadSprite(int slot, String path) {
      try {
         try {
            this.sprites[slot] = Image.createImage(path);
         } catch (NullPointerException e) {
         }
      } catch (Exception e) {
      }

      if (!this.assetsLoaded) {
         this.screenReady = true;
         this.gfx.setColor(0, 0, 0);
         if (this.screenReady) {
            this.gfx.fillRect(0, 0, this.screenWidth, this.screenHeight);
            // Centres the splash in hundredths of a pixel: a 100-pixel image on a 176-pixel screen
            // gives (176 - 100) * 100 / 2 = 3800, drawn at x 38.
            this.drawSprite(
                    10,
                    (this.screenWidth - this.sprites[10].getWidth()) * 100 / 2,
                    (this.screenHeight - this.sprites[10].getHeight()) * 100 / 2
            );
            this.screenReady = true;
            this.serviceRepaints();
            this.repaint();

            try {
               this.wait(5000L);
            } catch (Exception e) {
            }
         }
      }
   }

   /**
    * Draws in white whatever colour is passed; with centered true the text is anchored at the
    * screen's horizontal middle in place of x, otherwise at x and y top-left, both in pixels.
    */
   public void drawText(String text, int x, int y, int r, int g, int b, boolean centered) {
      this.gfx.setColor(255, 255, 255);
      if (!centered) {
         this.gfx.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
      } else {
         this.gfx.drawString(text, this.screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
      }
   }

   /**
    * Marks every key up; run calls it once after loading so flags set while images loaded are
    * cleared.
    */
   public void clearKeys() {
      for (this.keyIndex = 0; this.keyIndex <= this.keyDown.length - 1; this.keyIndex++) {
         try {
            this.keyDown[this.keyIndex] = false;
         } catch (NullPointerException e) {
         }
      }
   }

   /**
    * Does nothing while screenReady is false, which is how limitFrameRate drops drawing on a late
    * frame.
    */
   public void drawSprite(int slot, int x, int y) {
      if (this.screenReady) {
         // Coordinates are in hundredths of a pixel and truncate toward zero, so -150 draws at -1.
         this.gfx.drawImage(this.sprites[slot], x / 100, y / 100, Graphics.TOP | Graphics.LEFT);
      }
   }

   /**
    * Only copies the back buffer; while screenReady is false the screen keeps its previous image.
    */
   protected void paint(Graphics g) {
      System.gc();
      if (this.screenReady) {
         g.drawImage(this.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
      }
   }

   /**
    * Stores the press under the absolute key code, so a negative code and its positive counterpart
    * set the same flag.
    */
   protected void keyPressed(int keyCode) {
      this.keyDown[Math.abs(keyCode)] = true;
   }

   /**
    * Restarts the serve when the ball lies on the ground: each frame with posY 0 during a live
    * point adds one, any other frame resets the count. On the 11th such frame power is zeroed and
    * resetPoint sets up the same server again.
    */
   public void checkServeHold() {
      if (this.ball.posY == 0 & !this.pointOver) {
         this.serveHoldTicks++;
      } else {
         this.serveHoldTicks = 0;
      }

      if (this.serveHoldTicks > 10) {
         this.ball.power = 0;
         this.serveHoldTicks = 0;
         this.resetPoint(this.serverIndex);
      }
   }

   /**
    * Returns true as soon as one flag is set; updatePlayer uses it to keep the walk animation
    * going while any key is held.
    */
   public boolean anyKeyDown() {
      this.keyIndex = 0;

      while (this.keyIndex < this.keyDown.length) {
         if (this.keyDown[this.keyIndex]) {
            return true;
         }

         this.keyIndex++;
      }

      return false;
   }

   /**
    * Busy-waits on each key in turn until keyReleased, on the event thread, clears it. A flag set
    * by code rather than by a press, such as KEY_NUM7 from aiServeTick, is never cleared by a
    * release, so code that sets one must clear it before a call here can return.
    */
   public void waitKeysReleased() {
      for (this.keyIndex = 0; this.keyIndex < this.keyDown.length; this.keyIndex++) {
         while (this.keyDown[this.keyIndex]) {
         }
      }
   }

   protected void keyReleased(int keyCode) {
      this.keyDown[Math.abs(keyCode)] = false;
   }

   /**
    * When player 1 serves, after 60 frames (about 6 s) this presses the shared serve key KEY_NUM7 on
    * the AI's behalf. Power is 3 at difficulty 0 and 1, and 7 at difficulty 2.
    */
   public void aiServeTick() {
      // When player 0 holds the serve, player 1's serving flag is forced off, so the block below
      // only counts for an AI serve.
      if (this.serverIndex == 0) {
         this.players[1].serving = false;
      }

      // Counts frames while the AI waits to serve; each of them also clears player 0's justHit and
      // pointOver.
      if (this.players[1].serving & this.serveOpen) {
         this.players[0].justHit = false;
         this.aiServeTicks++;
         this.pointOver = false;
         if (this.aiServeTicks >= 60) {
            this.keyDown[Canvas.KEY_NUM7] = true;
            if (this.difficulty != 1) {
               this.ball.power = 3 + this.difficulty * 2;
            } else {
               this.ball.power = 3;
            }

            this.aiServeTicks = 0;
         }
      }
   }

   /**
    * Polls keyDown each frame rather than acting on events. In the menu, keys 1 and 4 move the
    * cursor and 0 selects; in a match, 1, 4, 5 and 6 move player 0 by changing its world position
    * and walk frame, 7 starts the serve of whichever side holds it, and # returns to the menu, or
    * from the menu ends the game. Menu keys wait for release so one press moves one step.
    */
   public void handleInput() {
      if (!this.inMenu & !this.pointOver) {
         this.aiServeTick();
         // The serve fires only while serveOpen is set, and clearing serveOpen keeps a held key
         // from starting it twice; the idle-frame checks mean a serve starts only from the
         // server's idle cycle, 11-15 or 31-35.
         if (this.keyDown[Canvas.KEY_NUM7] | this.keyDown[8]) { // serve key
            if (this.serveOpen) {
               if (this.ball.power == 0) {
                  this.ball.velY = -20000;
               }

               if (this.players[0].serving & (this.players[0].frame >= 11 & this.players[0].frame <= 15)) {
                  this.players[0].action = 3;
                  this.players[0].frame = 20;
               } else if (this.players[1].serving & (this.players[1].frame >= 31 & this.players[1].frame <= 35)) {
                  this.players[1].action = 3;
                  this.players[1].frame = 40;
               }

               this.rallyActive = true;
               this.serveOpen = false;
            }

            // When player 0 serves, power builds by 1 per frame while the key is held between the
            // press and the strike frame in updatePlayer, which sets lastHitter and zeroes power;
            // it is capped at 100 and shown by drawPowerBars.
            if (this.rallyActive & this.serverIndex == 0 & !this.players[0].lastHitter) {
               this.ball.power++;
               if (this.players[1].serving) {
                  this.ball.power = 3 + this.difficulty * 4;
               }

               if (this.ball.power > 100) {
                  this.ball.power = 100;
               }
            }
         }
      }

      if (this.keyDown[Canvas.KEY_NUM1] | this.keyDown[1]) { // 1 or up
         if (this.inMenu) {
            // The index moves first and the arrow position is computed from it; below 0 the index
            // wraps to 3.
            this.menuArrowY = 3000 + this.menuSpacing * --this.menuIndex;
            if (this.menuIndex < 0) {
               this.menuIndex = 3;
            }

            this.waitKeysReleased();
         } else if (this.players[0].action != 6) {
            // In a match key 1 moves player 0 250 units toward the net (+Z) and key 4 moves it 200
            // back; neither works in the pre-serve state (action 6). prevZ keeps the old value.
            this.players[0].prevZ = this.players[0].posZ;
            this.players[0].posZ = this.players[0].posZ + 250;
            this.players[0].frame = 16;
            this.players[0].action = 2;
         }
      }

      if ((this.keyDown[Canvas.KEY_NUM5] | this.keyDown[3]) & !this.inMenu) { // 5 or left
         // Sideways steps, 250 left and 200 right, are blocked right after a hit and during the
         // serve swing (action 3), but the walk frame is still set unless in the pre-serve state.
         if (!this.players[0].justHit & this.players[0].action != 3) {
            this.players[0].prevX = this.players[0].posX;
            this.players[0].posX -= 250;
         }

         if (this.players[0].action != 6) {
            this.players[0].frame = 16;
            this.players[0].action = 2;
         }
      }

      if (this.keyDown[Canvas.KEY_NUM4] | this.keyDown[2]) {
         if (this.inMenu) {
            this.menuArrowY = 3000 + this.menuSpacing * ++this.menuIndex;
            if (this.menuIndex > 3) {
               this.menuIndex = 0;
            }

            this.waitKeysReleased();
         } else if (this.players[0].action != 6) {
            this.players[0].prevZ = this.players[0].posZ;
            this.players[0].posZ -= 200;
            this.players[0].frame = 16;
            this.players[0].action = 2;
         }
      }

      if ((this.keyDown[Canvas.KEY_NUM6] | this.keyDown[4]) & !this.inMenu) {
         if (!this.players[0].justHit & this.players[0].action != 3) {
            this.players[0].prevX = this.players[0].posX;
            this.players[0].posX += 200;
         }

         if (this.players[0].action != 6) {
            this.players[0].frame = 16;
            this.players[0].action = 2;
         }
      }

      if (this.keyDown[Canvas.KEY_POUND]) {
         this.waitKeysReleased();
         // From the menu, # ends the game loop through exitRequested. In a match it swaps the
         // image sets and calls runMenu from inside this frame; once play is chosen again, the
         // interrupted frame carries on with the new match.
         if (this.inMenu) {
            this.clearScreen();
            this.inMenu = false;
            this.exitRequested = true;
            iMidlet.fxEnd();
         } else {
            this.unloadMatchAssets();
            this.loadCourtAssets();
            this.clearScreen();
            this.inMenu = true;
            this.runMenu();
         }
      }

      // Select: row 0 loads the match and leaves the menu, row 1 cycles the court 0, 1, 2, 0, row
      // 2 cycles difficulty the same way, row 3 shows the key list until the next press.
      if (this.keyDown[Canvas.KEY_NUM0] | this.keyDown[5]) {
         this.waitKeysReleased();
         if (this.inMenu) {
            if (this.menuIndex == 0) {
               this.inMenu = false;
               this.loadMatchAssets();
            }

            if (this.menuIndex == 1) {
               this.courtIndex++;
               if (this.courtIndex > 2) {
                  this.courtIndex = 0;
               }
            }

            if (this.menuIndex == 2) {
               this.difficulty++;
               if (this.difficulty > 2) {
                  this.difficulty = 0;
               }
            }

            if (this.menuIndex == 3) {
               this.clearScreen();
               this.showControls();
            }
         }
      }
   }

   /**
    * Steps the ball one frame, predicting the landing point from the state before the step. X and
    * Z move by their full velocity per frame, while velY is in hundredths: gravity takes 1200 from
    * it each frame and posY moves by velY / 100, so velY 7000 first becomes 5800 and lifts the
    * ball 58.
    */
   public void updateBall() {
      this.checkServeHold();
      this.simulateBall(this.ball.posX, this.ball.posY, this.ball.posZ, this.ball.velX, this.ball.velY, this.ball.velZ);
      this.ball.prevX = this.ball.posX;
      this.ball.prevY = this.ball.posY;
      this.ball.prevZ = this.ball.posZ;
      this.ball.posX = this.ball.posX + this.ball.velX;
      this.ball.posZ = this.ball.posZ + this.ball.velZ;
      this.ball.velY = this.ball.velY - 1200;
      this.ball.posY = this.ball.posY + this.ball.velY / 100;
      // A ball below ground is put back on it and sent up with nine tenths of its speed: velY
      // -5000 becomes 4500. The posY of 0 left by this step is what checkBallLanding reads as a
      // bounce.
      if (this.ball.posY < 0) {
         this.ball.velY = -(this.ball.velY * 9) / 10;
         this.ball.posY = 0;
      }

      // ball crossing the net below its top hits the net
      if (this.ball.posY < 1100 & this.ball.posZ * this.ball.prevZ < 0) {
         // A sign change of Z between frames marks a crossing of Z = 0; moving back to the
         // previous spot keeps the ball on the hitter's side before its speeds are cut. A Z of
         // exactly 0 gives a product of 0 and does not count as a crossing.
         this.ball.posX = this.ball.prevX;
         this.ball.posZ = this.ball.prevZ;
         this.ball.velZ = this.ball.velZ / 2;
         this.ball.velX = this.ball.velX / 4;
         this.ball.velY = -(this.ball.velY * 2 / 3);
         // During the serve a net ball counts against the server. serveAttempt is 1 for the first
         // serve and 2 for the second; at 2 it becomes 3 and the receiver gets the point,
         // otherwise it only advances, and endRally with resetPoint sets the serve up again with
         // the new count.
         if (this.rallyActive) {
            if (this.players[0].lastHitter && (this.ball.posZ <= 0 | this.ball.posZ > 11500)) {
               this.lastScorer = 1;
               if (this.players[this.serverIndex].serveAttempt == 2) {
                  this.players[this.serverIndex].serveAttempt++;
                  this.players[1].points++;
                  this.serveSide = 1 - this.serveSide;
                  this.endRally(1);
               } else {
                  this.players[this.serverIndex].serveAttempt++;
               }

               this.endRally(1);
            }

            if (this.players[1].lastHitter) {
               if (this.ball.posZ > 0 | this.ball.posZ < -11500) {
                  this.lastScorer = 0;
                  if (this.players[this.serverIndex].serveAttempt == 2) {
                     this.players[this.serverIndex].serveAttempt++;
                     this.serveSide = 1 - this.serveSide;
                     this.players[0].points++;
                     this.endRally(0);
                  } else {
                     this.players[this.serverIndex].serveAttempt++;
                  }

                  this.endRally(0);
               } else if (this.ball.bounced && this.ball.posY == this.shadow.posY) {
                  if (this.players[this.serverIndex].serveAttempt == 2) {
                     this.players[this.serverIndex].serveAttempt++;
                     this.serveSide = 1 - this.serveSide;
                     this.players[1].points++;
                     this.endRally(1);
                  } else {
                     this.players[this.serverIndex].serveAttempt++;
                  }
               }
            }
         } else if (this.ball.bounced && this.ball.posY == this.shadow.posY) {
            if (this.players[this.serverIndex].serveAttempt == 2) {
               this.players[this.serverIndex].serveAttempt++;
               this.serveSide = 1 - this.serveSide;
               this.players[1].points++;
               this.endRally(1);
            } else {
               this.players[this.serverIndex].serveAttempt++;
            }
         }

         // If it is still under 900 high after the cut, the ball rebounds off the net with all
         // three speeds reversed.
         if (this.ball.posY < 900) {
            this.ball.velZ = -this.ball.velZ;
            this.ball.velX = -this.ball.velX;
            this.ball.velY = -this.ball.velY;
         }
      }

      // The ball is kept within ±14000 in Z and ±6000 in X; on reaching a limit it comes back at
      // half its horizontal speed with half its vertical speed. ballOut records the contact for
      // this frame only.
      this.ballOut = false;
      if (this.ball.posZ > 14000) {
         this.ballOut = true;
         this.ball.posZ = 14000;
      }

      if (this.ball.posZ < -14000) {
         this.ballOut = true;
         this.ball.posZ = -14000;
      }

      if (this.ball.posX > 6000) {
         this.ballOut = true;
         this.ball.posX = 6000;
      }

      if (this.ball.posX < -6000) {
         this.ballOut = true;
         this.ball.posX = -6000;
      }

      if (this.ballOut) {
         this.ball.velZ = -this.ball.velZ / 2;
         this.ball.velX = -this.ball.velX / 2;
         this.ball.velY = this.ball.velY / 2;
      }
   }

   // predicts where the ball comes down and stores it as the target
   public void simulateBall(int x, int y, int z, int velX, int velY, int velZ) {
      // Uses the same steps as updateBall with no bounce and stops at the first step that reaches
      // height 0. From posY 1500 with velY 7000 that takes 23 steps, so a ball with velZ 800 lands
      // 18400 further along Z.
      for (; y > 0; y += velY / 100) {
         x += velX;
         z += velZ;
         velY -= 1200;
      }

      this.targetX = x;
      this.targetY = z;
   }

   /**
    * Lets player index strike the ball when it is within 1000 in Z, 800 in X and under 2500 high
    * and moving toward that player, unless the player has just hit or a banner is up. A hit
    * reverses Z, sets the shot from held keys for player 0 or from classifyShot and chooseAiShot
    * for player 1, and hands lastHitter and justHit to this player.
    */
   public void checkHit(int index) {
      if (!this.players[index].justHit & this.bannerTicks == 0) {
         if (this.ball.posZ <= this.players[index].posZ + 1000 & this.ball.posZ >= this.players[index].posZ - 1000 & this.ball.posY < 2500) {
            // velZ < index * 2 * velZ reads as velZ < 0 for player 0 (ball heading to negative Z)
            // and velZ > 0 for player 1, so a player only meets a ball coming toward them.
            if (this.ball.posX >= this.players[index].posX - 800 & this.ball.posX <= this.players[index].posX + 800 && this.ball.velZ < index * 2 * this.ball.velZ) {
               this.players[index].action = this.chooseStroke(index);
               // & binds tighter than |, so this is action != 1 | (action != 2 & !rallyActive): a
               // forehand or backhand from chooseStroke always counts, and the idle result 1
               // counts only outside the serve.
               if (this.players[index].action != 1 | this.players[index].action != 2 & !this.rallyActive) {
                  this.players[index].lastHitter = true;
                  this.players[1 - index].lastHitter = false;
                  this.players[index].justHit = true;
                  this.players[1 - index].justHit = false;
                  this.spin = 0;
                  this.ball.bounced = false;
                  this.players[0].serving = false;
                  this.players[1].serving = false;
                  this.ball.velZ = -this.ball.velZ;
                  if (this.players[0].lastHitter) {
                     // Key 1 held gives a fast flat ball (velZ 1250, velY 450), key 4 a lob (300,
                     // 18000), anything else a drive (800, 7000). The factor 1 - index * 2 is +1
                     // for player 0, toward positive Z; a drive struck near Z -11500 is predicted
                     // to land near Z 6900.
                     if (this.keyDown[Canvas.KEY_NUM1] | this.keyDown[1]) {
                        this.ball.velZ = 1250 * (1 - index * 2);
                        this.ball.velY = 450;
                     } else if (this.keyDown[Canvas.KEY_NUM4] | this.keyDown[2]) {
                        this.ball.velZ = 300 * (1 - index * 2);
                        this.ball.velY = 18000;
                     } else if (!this.keyDown[Canvas.KEY_NUM1] | !this.keyDown[Canvas.KEY_NUM6]) {
                        this.ball.velZ = 800 * (1 - index * 2);
                        this.ball.velY = 7000;
                     }
                  }

                  if (this.players[1].lastHitter) {
                     this.players[1].spinTicks = 0;
                     this.classifyShot();
                     this.chooseAiShot();
                  }

                  // Height 1500 is the start point simulateBall predicts from on the next
                  // updateBall.
                  this.ball.posY = 1500;
                  this.ball.velX = 0;
               }
            }
         } else {
            // Outside the hitting window justHit is cleared, so a player can hit again only after
            // the ball has left their reach.
            this.players[index].justHit = false;
         }
      }

      if (this.players[0].justHit) {
         this.players[1].justHit = false;
         this.serveSpin = 0;
      }

      // After a non-serve shot, holding 5 or 6 curves player 0's ball through velX = -(spin * 8):
      // spin 20 after five frames of key 5 gives velX -160, bending toward negative X. For the
      // AI's shot, spin is taken from velX, velX - spin * 2, only while velX is within ±35.
      if (!this.rallyActive && !this.players[0].serving & !this.players[1].serving) {
         if ((this.keyDown[Canvas.KEY_NUM5]
                 | this.keyDown[3]
                 | this.keyDown[Canvas.KEY_NUM6]
                 | this.keyDown[4]) & !this.rallyActive & index == 0 & !this.inMenu) {
            this.updateSpin(0);
            this.ball.velX = -(this.spin * 8);
         } else if (!this.rallyActive & index == 1 & this.players[1].justHit) {
            this.updateSpin(1);
            if (this.ball.velX > -35 & this.ball.velX < 35) {
               this.ball.velX = this.ball.velX - this.spin * 2;
            }
         }
      }
   }

   /**
    * Sets the AI's return for shotPattern; a null or unmatched pattern changes nothing. Each
    * pattern has two branches that differ only in velX, and a random draw picks the first with
    * probability (2 + difficulty) / 4: one half at difficulty 0, three quarters at 1, every time
    * at 2.
    */
   public void chooseAiShot() {
      if (this.shotPattern == "s1a") {
         if ((this.random.nextInt() >>> 1) % 4 <= 1 + this.difficulty) {
            // From the far baseline at Z 12500 this gives -800 - 33 = -833; from Z 5000, nearer
            // the net, -800 + 216 = -584, so returns from closer in travel slower.
            this.ball.velZ = -800 + (11500 - this.players[1].posZ) / 30;
            this.ball.velY = 7000;
            this.ball.velX = -10;
         } else {
            this.ball.velZ = -800 + (11500 - this.players[1].posZ) / 30;
            this.ball.velY = 7000;
            this.ball.velX = 0;
         }
      }

      if (this.shotPattern == "s1b") {
         if ((this.random.nextInt() >>> 1) % 4 <= 1 + this.difficulty) {
            this.ball.velZ = -800 + (11500 - this.players[1].posZ) / 30;
            this.ball.velY = 7000;
            this.ball.velX = 0;
         } else {
            this.ball.velZ = -800 + (11500 - this.players[1].posZ) / 30;
            this.ball.velY = 7000;
            this.ball.velX = 10;
         }
      }

      // Patterns s2a and s2b send a low fast ball, velY 700 and velZ near -1200, while s1 and s3
      // send a higher drive with velY 7000.
      if (this.shotPattern == "s2a") {
         if ((this.random.nextInt() >>> 1) % 4 <= 1 + this.difficulty) {
            this.ball.velZ = -1200 + (11500 - this.players[1].posZ) / 30;
            this.ball.velY = 700;
            this.ball.velX = 0;
         } else {
            this.ball.velZ = -1200 + (11500 - this.players[1].posZ) / 30;
            this.ball.velY = 700;
            this.ball.velX = -10;
         }
      }

      if (this.shotPattern == "s2b") {
         if ((this.random.nextInt() >>> 1) % 4 <= 1 + this.difficulty) {
            this.ball.velZ = -1200 + (11500 - this.players[1].posZ) / 30;
            this.ball.velY = 700;
            this.ball.velX = 10;
         } else {
            this.ball.velZ = -1200 + (11500 - this.players[1].posZ) / 30;
            this.ball.velY = 700;
            this.ball.velX = 0;
         }
      }

      if (this.shotPattern == "s3a") {
         if ((this.random.nextInt() >>> 1) % 4 <= 1 + this.difficulty) {
            this.ball.velZ = -800 + (11500 - this.players[1].posZ) / 30;
            this.ball.velY = 7000;
            this.ball.velX = 0;
         } else {
            this.ball.velZ = -800 + (11500 - this.players[1].posZ) / 30;
            this.ball.velY = 7000;
            this.ball.velX = -10;
         }
      }

      if (this.shotPattern == "s3b") {
         if ((this.random.nextInt() >>> 1) % 4 <= 1 + this.difficulty) {
            this.ball.velZ = -800 + (11500 - this.players[1].posZ) / 30;
            this.ball.velY = 7000;
            this.ball.velX = 0;
         } else {
            this.ball.velZ = -800 + (11500 - this.players[1].posZ) / 30;
            this.ball.velY = 7000;
            this.ball.velX = 10;
         }
      }

      // s4 patterns lob with velY 20000 and a slow velZ that grows with distance from Z 11500:
      // from Z 7000 it is -250 - 150 = -400.
      if (this.shotPattern == "s4a") {
         if ((this.random.nextInt() >>> 1) % 4 <= 1 + this.difficulty) {
            this.ball.velZ = -250 - (11500 - this.players[1].posZ) / 30;
            this.ball.velY = 20000;
            this.ball.velX = 0;
         } else {
            this.ball.velZ = -250 - (11500 - this.players[1].posZ) / 30;
            this.ball.velY = 20000;
            this.ball.velX = -10;
         }
      }

      if (this.shotPattern == "s4b") {
         if ((this.random.nextInt() >>> 1) % 4 <= 1 + this.difficulty) {
            this.ball.velZ = -250 - (11500 - this.players[1].posZ) / 30;
            this.ball.velY = 20000;
            this.ball.velX = 10;
         } else {
            this.ball.velZ = -250 - (11500 - this.players[1].posZ) / 30;
            this.ball.velY = 20000;
            this.ball.velX = 0;
         }
      }
   }

   /**
    * Player 0's zone is A or B (left or right of X 0) when nearer the net than Z -4000, C or D
    * when deeper; player 1's is A1 or B1 when deeper than Z 7000, C1 or D1 when nearer. A player
    * outside those ranges, such as player 0 at X -4500 or exactly at Z -4000, keeps the previous
    * zone.
    */
   public void classifyShot() {
      if (this.players[0].posX < 0 & this.players[0].posX > -4000) {
         if (this.players[0].posZ > -4000) {
            this.players[0].zone = "A";
         }

         if (this.players[0].posZ < -4000) {
            this.players[0].zone = "C";
         }
      }

      if (this.players[0].posX >= 0 & this.players[0].posX < 4000) {
         if (this.players[0].posZ > -4000) {
            this.players[0].zone = "B";
         }

         if (this.players[0].posZ < -4000) {
            this.players[0].zone = "D";
         }
      }

      if (this.players[1].posX < 0 & this.players[1].posX > -7000) {
         if (this.players[1].posZ > 7000) {
            this.players[1].zone = "A1";
         }

         if (this.players[1].posZ < 7000) {
            this.players[1].zone = "C1";
         }
      }

      if (this.players[1].posX >= 0 & this.players[1].posX < 7000) {
         if (this.players[1].posZ > 7000) {
            this.players[1].zone = "B1";
         }

         if (this.players[1].posZ < 7000) {
            this.players[1].zone = "D1";
         }
      }

      // With the AI deep, a player 0 near the net draws a low fast pass (s2) and a deep one a
      // drive (s1); with the AI near the net, a lob (s4) or a drive (s3). Zones compare with ==
      // because they are always these same literals.
      if (this.players[1].zone == "A1" | this.players[1].zone == "B1") {
         if (this.players[0].zone == "A") {
            this.shotPattern = "s2a";
         }

         if (this.players[0].zone == "B") {
            this.shotPattern = "s2b";
         }

         if (this.players[0].zone == "C") {
            this.shotPattern = "s1a";
         }

         if (this.players[0].zone == "D") {
            this.shotPattern = "s1b";
         }
      }

      if (this.players[1].zone == "C1" | this.players[1].zone == "D1") {
         if (this.players[0].zone == "A") {
            this.shotPattern = "s4a";
         }

         if (this.players[0].zone == "B") {
            this.shotPattern = "s4b";
         }

         if (this.players[0].zone == "C") {
            this.shotPattern = "s3a";
         }

         if (this.players[0].zone == "D") {
            this.shotPattern = "s3b";
         }
      }
   }

   /**
    * Builds spin for the shot just hit. Player 0 gets five frames, counted in spinTicks, each
    * adding 4 for key 5 or taking 4 for key 6, so spin ranges -20 to 20 and cannot change sign
    * mid-shot; after that justHit is cleared. Player 1 draws one random serveSpin per shot.
    */
   public void updateSpin(int index) {
      if (!this.ball.bounced & this.players[index].justHit) {
         if (index == 0) {
            if (this.players[0].lastHitter & !this.rallyActive & this.ball.posZ < 0) {
               if (this.players[0].spinTicks <= 4) {
                  this.players[0].spinTicks++;
                  if ((this.keyDown[Canvas.KEY_NUM5] | this.keyDown[3]) & this.spin >= 0 & !this.inMenu) {
                     this.spin += 4;
                  } else if ((this.keyDown[Canvas.KEY_NUM6] | this.keyDown[4]) & this.spin <= 0) {
                     this.spin -= 4;
                  }
               } else {
                  this.players[0].justHit = false;
                  this.players[1].spinTicks = 5;
               }
            }
         } else if (index == 1) {
            if (this.players[1].justHit & !this.rallyActive & this.serveSpin == 0 & !this.ball.bounced) {
               // Shifting left makes the number even, and an even number modulo 30 stays even, so
               // serveSpin is an even value from -28 to 28. Values from -10 to 10 give no spin; 24
               // gives spin 16.
               this.serveSpin = (this.random.nextInt() << 1) % 30;
               if (this.serveSpin > 10 | this.serveSpin < -10) {
                  this.spin = 2 * this.serveSpin / 3;
               } else {
                  this.spin = 0;
               }
            } else {
               this.players[1].justHit = false;
               this.players[0].spinTicks = 0;
            }
         }
      }
   }

   /**
    * Perspective projection from a camera 13500 up and 29250 behind Z 0; the divisor z + 38750
    * stays positive for every Z the court allows. The result is in whole pixels, shrunk to three
    * quarters. On a 176 x 208 screen (0, 0, 0) lands at (90, 112), (0, 0, -11500) at (90, 188) and
    * (0, 0, 11500) at (90, 70).
    */
   public int[] projectPoint(int x, int y, int z) {
      this.projCenterX = this.screenWidth;
      this.projCenterY = this.screenHeight;
      this.projScaleX = 695;
      this.projScaleY = 695;
      this.focalLength = 9500;
      this.cameraX = 0;
      this.cameraY = 13500;
      this.cameraDepth = -29250;
      this.projected[0] = (this.screenWidth - 128) / 2 + ((x - this.cameraX) * this.projScaleX / (z - this.cameraDepth + this.focalLength) + this.projCenterX / 2) * 3 / 4;
      this.projected[1] = (this.screenHeight - 128) / 2 + (-((y - this.cameraY) * this.projScaleY / (z - this.cameraDepth + this.focalLength)) + this.projCenterY / 2 - 250) * 3 / 4;
      return this.projected;
   }

   /**
    * Steps the ball, then draws shadow and ball. The net (slot 3) is drawn after the ball when the
    * ball is low on the far half, so the net covers it, and before it otherwise; the ball is drawn
    * 2 pixels above its projected point.
    */
   public void drawBallAndShadow(int unused) {
      this.updateBall();
      this.shadow.posX = this.ball.posX;
      this.shadow.posZ = this.ball.posZ;
      this.shadow.posY = 0;
      this.projectPoint(this.shadow.posX, this.shadow.posY, this.shadow.posZ);
      this.shadow.screenX = this.projected[0] * 100;
      this.shadow.screenY = this.projected[1] * 100;
      this.drawSprite(this.shadow.sprite, this.shadow.screenX + this.scrollX - 3, this.shadow.screenY - 3 + this.scrollY);
      this.projectPoint(this.ball.posX, this.ball.posY, this.ball.posZ);
      this.ball.screenX = this.projected[0] * 100;
      this.ball.screenY = this.projected[1] * 100;
      if (this.ball.posZ >= 0 & this.ball.posY < 1000) {
         this.drawSprite(this.ball.sprite, this.ball.screenX + this.scrollX - 3, this.ball.screenY - 200 + this.scrollY);
         this.drawSprite(
                 3,
                 -300 + this.scrollX + (this.screenWidth / 2 - 103) * 100 * 3 / 4,
                 800 + this.scrollY + (this.screenHeight / 2 - 51) * 100
         );
      } else {
         this.drawSprite(
                 3,
                 -300 + this.scrollX + 0 + (this.screenWidth / 2 - 103) * 100 * 3 / 4,
                 800 + this.scrollY + (this.screenHeight / 2 - 51) * 100
         );
         this.drawSprite(this.ball.sprite, this.ball.screenX + this.scrollX - 3, this.ball.screenY - 200 + this.scrollY);
      }
   }

   /**
    * Moves the AI only after player 0's shot. A ball with velZ under 300 draws it 220 toward the
    * net. It chases the predicted landing point, still in world units here, only inside a box
    * shrunk by (2 - difficulty) * 150: at difficulty 0, X from -2700 to 3700 and Z from 0 to
    * 11200.
    */
   public void moveAiPlayer() {
      if (this.players[0].lastHitter) {
         if (this.ball.velZ < 300) {
            this.players[1].posZ = this.players[1].posZ - 220;
         }

         if (this.targetX < 4000 - (2 - this.difficulty) * 150 & this.targetX > -3000 + (2 - this.difficulty) * 150 & this.targetY < 11500 - (2 - this.difficulty) * 150 & this.targetY > 0 & !this.players[1].justHit) {
            this.players[1].frame = 36;
            this.players[1].action = 2;
            // Step size is 250 - 10 * courtIndex + 10 * difficulty: 270 on court 0 at difficulty
            // 2, 230 on court 2 at difficulty 0. X stops within 300 of the target; Z stops between
            // the target and 100 beyond it.
            if (this.players[1].posX < this.targetX - 300) {
               this.players[1].posX = this.players[1].posX + 250 - 10 * this.courtIndex + this.difficulty * 10;
            } else if (this.players[1].posX > this.targetX + 300) {
               this.players[1].posX = this.players[1].posX - 250 + 10 * this.courtIndex - this.difficulty * 10;
            }

            if (this.players[1].posZ > this.targetY + 100) {
               this.players[1].posZ = this.players[1].posZ - 250 + 10 * this.courtIndex - this.difficulty * 10;
            } else if (this.players[1].posZ < this.targetY) {
               this.players[1].posZ = this.players[1].posZ + 250 - 10 * this.courtIndex + this.difficulty * 10;
            }
         }
      }
   }

   /**
    * Offers a stroke when the ball is within 1500 in Z and, during the serve, has bounced: a
    * backhand (5) for a ball up to 1500 to the lower-X side and under 1500 high, a forehand (4)
    * for one up to 1500 to the other side or level and under 2500 high, otherwise idle (1). The
    * frame is set to the first frame of the chosen animation.
    */
   public int chooseStroke(int index) {
      if (this.ball.posZ <= this.players[index].posZ + 1500 & this.ball.posZ >= this.players[index].posZ - 1500
              && (this.rallyActive & this.ball.bounced | !this.rallyActive)) {
         if (this.ball.posX >= this.players[index].posX - 1500 & this.ball.posX < this.players[index].posX & this.ball.posY < 1500) {
            this.players[index].frame = 28 + index * 20;
            return 5;
         }

         if (this.ball.posX <= this.players[index].posX + 1500 & this.ball.posX >= this.players[index].posX & this.ball.posY < 2500) {
            this.players[index].frame = 24 + index * 20;
            return 4;
         }
      }

      this.players[index].frame = 11 + index * 20;
      return 1;
   }

   /**
    * Advances player index's animation, runs checkHit, clamps the position and draws the player.
    * action selects the cycle: 1 idle, 2 walk, 3 serve, 4 forehand, 5 backhand, 6 waiting to serve
    * with the ball held. A frame advances only on a call where frameTimer is 0; the timer then
    * reloads to 4 and drops by one per call, so each frame lasts 4 game frames, about 0.4 s.
    */
   public void updatePlayer(int index) {
      try {
         // Frame 0, or 20 for player 1, is not one of this player's frames, so it is replaced by
         // the first idle frame.
         if (this.players[index].frame == 0 + index * 20) {
            this.players[index].frame = 11 + index * 20;
         }

         if (this.players[index].action == 1) {
            if (this.players[index].frame == 11 + index * 20 & this.players[index].frameTimer == 0) {
               this.players[index].frame = 12 + index * 20;
            } else if (this.players[index].frame == 12 + index * 20 & this.players[index].frameTimer == 0) {
               this.players[index].frame = 13 + index * 20;
            } else if (this.players[index].frame == 13 + index * 20 & this.players[index].frameTimer == 0) {
               this.players[index].frame = 14 + index * 20;
            } else if (this.players[index].frame == 14 + index * 20 & this.players[index].frameTimer == 0) {
               this.players[index].frame = 15 + index * 20;
            } else if (this.players[index].frame == 15 + index * 20 & this.players[index].frameTimer == 0) {
               this.players[index].frame = 11 + index * 20;
            }
         } else if (this.players[index].action == 2) {
            // The walk alternates 16 and 17 while any key is held, for either player since the
            // test reads the keypad, then drops back to idle.
            if (this.players[index].frame == 16 + index * 20 & this.players[index].frameTimer == 0) {
               this.players[index].frame = 17 + index * 20;
            } else if (this.players[index].frame == 17 + index * 20 & this.players[index].frameTimer == 0 && this.anyKeyDown()) {
               this.players[index].frame = 16 + index * 20;
            } else if (this.players[index].frame == 17 + index * 20 & this.players[index].frameTimer == 0 && !this.anyKeyDown()) {
               this.players[index].frame = 11 + index * 20;
               this.players[index].action = 1;
            }
         } else if (this.players[index].action == 3) {
            if (this.players[index].frame == 20 + index * 20 & this.players[index].frameTimer == 0) {
               this.players[index].frame = 21 + index * 20;
            } else if (this.players[index].frame == 21 + index * 20 & this.players[index].frameTimer == 0) {
               // The strike happens on the step from the second to the third serve frame: the toss
               // height becomes 2500 + power * 7 and the serving side's speeds are set from power
               // and serveSide.
               this.players[index].frame = 22 + index * 20;
               if (this.rallyActive) {
                  this.serveOpen = false;
                  this.ball.posY = 2500 + this.ball.power * 7;
                  if (this.players[0].serving) {
                     // In a tie-break each first serve adds to the server's tieServes, and at 3
                     // serverIndex passes to the other player.
                     if (this.tieBreak) {
                        if (this.players[this.serverIndex].serveAttempt == 1) {
                           this.players[this.serverIndex].tieServes++;
                        }

                        if (this.players[this.serverIndex].tieServes == 3) {
                           this.serverIndex = 1 - this.serverIndex;
                        }
                     }

                     this.players[0].lastHitter = true;
                     this.players[1].lastHitter = false;
                     this.players[0].justHit = false;
                     this.players[0].serving = true;
                     this.players[1].serving = false;
                     if (this.rallyActive) {
                        // The sign 2 * serveSide - 1 mirrors the serve by side. With power 0 from
                        // X 3300 on side 1, velZ is 800, velY 990 and velX -(120 + 47) = -167, so
                        // the ball crosses toward negative X. power * 3 / 14 is integer division,
                        // so power below 5 adds no downward speed and power 10 subtracts 2 * 1100.
                        this.ball.velZ = 800 + this.ball.power * 5;
                        this.ball.velY = (2 * this.serveSide - 1) * this.players[index].posX * 3 / 10 - this.ball.power * 3 / 14 * 1100;
                        this.ball.velX = (120 + (2 * this.serveSide - 1) * this.players[index].posX / 70 + this.ball.power * 11) * (1 - 2 * this.serveSide);
                     }

                     this.ball.power = 0;
                  } else if (this.players[1].serving) {
                     this.pointOver = false;
                     if (this.tieBreak) {
                        if (this.players[this.serverIndex].serveAttempt == 1) {
                           this.players[this.serverIndex].tieServes++;
                        }

                        if (this.players[this.serverIndex].tieServes == 3) {
                           this.serverIndex = 1 - this.serverIndex;
                        }
                     }

                     this.players[1].lastHitter = true;
                     this.players[0].lastHitter = false;
                     this.players[0].justHit = false;
                     this.players[1].serving = true;
                     this.players[0].serving = false;
                     // The AI's serve with power 3 gives velZ -965, velY -3300 and velX -199 on
                     // side 0 or +199 on side 1.
                     this.ball.velZ = -800 - this.ball.power * 55;
                     this.ball.velY = -this.ball.power * 1100;
                     this.ball.velX = -(190 + this.ball.power * 3) * (1 - 2 * this.serveSide);
                     this.ball.power = 0;
                     // The key pressed by aiServeTick is released here, so that no wait for
                     // released keys ('#' or 0 in the match) waits on it.
                     this.keyDown[Canvas.KEY_NUM7] = false;
                  }

                  // Downward serve speed is capped at -22000, 220 units of height per frame.
                  if (this.ball.velY < -22000) {
                     this.ball.velY = -22000;
                  }
               }
            } else if (this.players[index].frame == 22 + index * 20 & this.players[index].frameTimer == 0) {
               this.players[index].frame = 23 + index * 20;
            } else if (this.players[index].frame == 23 + index * 20 & this.players[index].frameTimer == 0) {
               this.players[index].frame = 11 + index * 20;
               this.players[index].action = 1;
            }
         } else if (this.players[index].action == 4) {
            if (this.players[index].frame == 24 + index * 20 & this.players[index].frameTimer == 0) {
               this.players[index].frame = 25 + index * 20;
            } else if (this.players[index].frame == 25 + index * 20 & this.players[index].frameTimer == 0) {
               this.players[index].frame = 26 + index * 20;
            } else if (this.players[index].frame == 26 + index * 20 & this.players[index].frameTimer == 0) {
               this.players[index].frame = 27 + index * 20;
            } else if (this.players[index].frame == 27 + index * 20 & this.players[index].frameTimer == 0) {
               this.players[index].frame = 11 + index * 20;
               this.players[index].action = 1;
            }
         } else if (this.players[index].action == 5) {
            if (this.players[index].frame == 28 + index * 20 & this.players[index].frameTimer == 0) {
               this.players[index].frame = 29 + index * 20;
            } else if (this.players[index].frame == 29 + index * 20 & this.players[index].frameTimer == 0) {
               this.players[index].frame = 30 + index * 20;
            } else if (this.players[index].frame == 30 + index * 20 & this.players[index].frameTimer == 0) {
               this.players[index].frame = 11 + index * 20;
               this.players[index].action = 1;
            }
         } else if (this.players[index].action == 6) {
            // While waiting to serve, the ball follows the server's X and Z and is kept at or
            // below 1000 high, moving down.
            this.ball.posZ = this.players[this.serverIndex].posZ;
            this.ball.posX = this.players[this.serverIndex].posX;
            if (this.ball.posY > 1000) {
               this.ball.posY = 1000;
               this.ball.velY = -10000;
            }

            if (this.players[index].frame == 11 + index * 20 & this.players[index].frameTimer == 0) {
               this.players[index].frame = 12 + index * 20;
            } else if (this.players[index].frame == 12 + index * 20 & this.players[index].frameTimer == 0) {
               this.players[index].frame = 13 + index * 20;
            } else if (this.players[index].frame == 13 + index * 20 & this.players[index].frameTimer == 0) {
               this.players[index].frame = 14 + index * 20;
            } else if (this.players[index].frame == 14 + index * 20 & this.players[index].frameTimer == 0) {
               this.players[index].frame = 15 + index * 20;
            } else if (this.players[index].frame == 15 + index * 20 & this.players[index].frameTimer == 0) {
               this.players[index].frame = 11 + index * 20;
            }
         }

         this.checkHit(index);
         if (this.players[index].frameTimer <= 0) {
            this.players[index].frameDelay = 4;
            this.players[index].frameTimer = this.players[index].frameDelay;
         }

         this.players[index].frameTimer--;
         if (this.players[index].posX < -5000) {
            this.players[index].posX = -5000;
         }

         if (this.players[index].posX > 5000) {
            this.players[index].posX = 5000;
         }

         // Before the serve, player 0 is held on the half given by serveSide: X 500 to 4000 on
         // side 1, -4000 to -500 on side 0.
         if (this.serveOpen && index == 0) {
            if (this.serveSide == 1) {
               if (this.players[index].posX < 500) {
                  this.players[index].posX = 500;
               }

               if (this.players[index].posX > 4000) {
                  this.players[index].posX = 4000;
               }
            } else {
               if (this.players[index].posX > -500) {
                  this.players[index].posX = -500;
               }

               if (this.players[index].posX < -4000) {
                  this.players[index].posX = -4000;
               }
            }
         }

         // Each player stays in its own half: player 0 between Z -13500 and -2000, player 1
         // between 1000 and 13500; both are held within X ±5000 above.
         if (index == 0) {
            if (this.players[index].posZ < -13500) {
               this.players[index].posZ = -13500;
            }

            if (this.players[index].posZ > -2000) {
               this.players[index].posZ = -2000;
            }
         }

         if (index == 1) {
            if (this.players[index].posZ > 13500) {
               this.players[index].posZ = 13500;
            }

            if (this.players[index].posZ < 1000) {
               this.players[index].posZ = 1000;
            }
         }

         this.projectPoint(this.players[index].posX, this.players[index].posY, this.players[index].posZ);
         this.players[index].screenX = this.projected[0] * 100;
         this.players[index].screenY = this.projected[1] * 100;
         // Projects the feet point and draws the sprite 12 pixels left of and 23 pixels above it.
         this.drawSprite(this.players[index].frame, this.players[index].screenX - 1200 + this.scrollX, this.players[index].screenY - 2300 + this.scrollY);
      } catch (Exception e) {
      }
   }

   /**
    * Starting the game thread is the last step; screen setup and loading happen on that thread in
    * run.
    */
   public TennisCanvas(MIDlet1 midlet) {
      super();
      this.midlet = midlet;
      this.gameThread.start();
   }

   /**
    * Draws power as a column of 4-pixel bars at a 5-pixel pitch rising from the bottom left, one
    * per level of the peak power seen this serve. The colour moves from green toward red as the
    * level rises: level 0 is (100, 200, 3) and level 10 (250, 140, 3).
    */
   public void drawPowerBars() {
      if (this.ball.power > this.maxPowerLevel) {
         this.maxPowerLevel = this.ball.power;
      }

      for (int level = 0; level < this.maxPowerLevel; level++) {
         if (level * 15 < 255) {
            this.gfx.setColor(100 + level * 15, 200 - level * 6, 3);
         }

         this.gfx.fillRect(2, this.screenHeight - level * 5, 15, 4);
      }
   }

   /**
    * Ends the point: the serve phase is cleared and pointOver starts the banner in updateScore.
    * The argument is replaced by lastScorer and not kept, so callers must set lastScorer first.
    */
   public void endRally(int scorer) {
      this.rallyActive = false;
      scorer = this.lastScorer;
      this.pointOver = true;
   }

   /**
    * Sets up the next serve for players[serverIndex]; the value passed in is replaced by
    * serverIndex before use. It also clears the movement keys and the serve key KEY_NUM7, whether
    * that key came from the human or from aiServeTick.
    */
   public void resetPoint(int server) {
      this.keyDown[Canvas.KEY_NUM5] = false;
      this.keyDown[Canvas.KEY_NUM6] = false;
      this.keyDown[3] = false;
      this.keyDown[4] = false;
      this.serveHoldTicks = 0;
      server = this.serverIndex;
      // serveAttempt 3 (a double fault was just scored) or 0 (no serve yet) starts a fresh first
      // serve; 2 is kept so the next serve is a second serve.
      if (this.players[server].serveAttempt >= 3 | this.players[server].serveAttempt == 0) {
         this.players[server].serveAttempt = 1;
         this.serveSide = 1 - this.serveSide;
      }

      // Even total points (0, 2, ...) put the serve on side 1 and odd ones on side 0; this decides
      // serveSide whatever was set before.
      if (this.isEven(this.players[0].points + this.players[1].points)) {
         this.serveSide = 1;
      } else {
         this.serveSide = 0;
      }

      this.pointOver = false;
      this.keyDown[Canvas.KEY_NUM7] = false;
      this.serveOpen = true;
      this.players[server].justHit = false;
      this.players[1 - server].justHit = false;
      this.players[server].lastHitter = false;
      this.players[1 - server].lastHitter = false;
      this.players[server].spinTicks = 0;
      this.players[1 - server].spinTicks = 0;
      this.ball.bounced = false;
      this.ball.velY = -10000;
      this.ball.velZ = 0;
      this.ball.velX = 0;
      this.ball.posY = 1100;
      this.players[server].serving = true;
      this.players[1 - server].serving = false;
      this.rallyActive = true;
      this.players[server].frame = 11 + server * 20;
      this.players[server].action = 6;
      if (server == 0) {
         // Player 0 serving from side 1 stands at X 3300 with player 1 receiving at X -2300; from
         // side 0 at X -1500 against 1500. The ball starts 400 in front of the server.
         this.players[server].posX = -1500 + this.serveSide * 4800;
         this.players[server].posZ = -11500;
         this.players[1 - server].posX = 1500 - this.serveSide * 3800;
         this.players[1 - server].posZ = 12500;
         this.ball.posY = 1100;
         this.ball.posX = this.players[server].posX;
         this.ball.velY = -10000;
         this.ball.posZ = this.players[server].posZ + 400;
      } else if (server == 1) {
         // Player 1 serving from side 1 stands at X -1500 and player 0 receives at 1500; side 0
         // mirrors these, and the ball starts 200 in front of the server.
         this.players[server].posX = 1500 - this.serveSide * 3000;
         this.players[server].posZ = 11500;
         this.players[1 - server].posX = -1500 + this.serveSide * 3000;
         this.players[1 - server].posZ = -11500;
         this.ball.posX = this.players[server].posX;
         this.players[server].posZ = 11500;
         this.ball.posY = 1100;
         this.ball.velY = -10000;
         this.ball.posZ = this.players[server].posZ - 200;
      }
   }

   /**
    * Runs every frame. The score text and the game, set and match checks are always updated first;
    * while pointOver is set it picks a banner, counts bannerTicks, and after 50 frames (40 plus
    * bannerPause) clears the end-of-game flags and calls resetPoint for the next serve.
    */
   public void updateScore() {
      this.updateScoreText();
      if (this.pointOver) {
         this.bannerTicks++;
         if (!this.gameWon) {
            // A pending second serve shows its own banner for the first 40 frames; otherwise the
            // point score is shown.
            if (this.players[this.serverIndex].serveAttempt == 2 & this.bannerTicks < 40) {
               this.drawScoreBanner("second");
            } else {
               this.drawScoreBanner("punto");
            }
         } else if (!this.setEnded) {
            this.drawScoreBanner("gamewon");
            this.serveSide = 0;
         } else if (this.setEnded & !this.matchEnded) {
            this.serveSide = 0;
            this.drawScoreBanner("setwon");
            this.players[0].games = 0;
            this.players[1].games = 0;
         } else if (this.matchEnded) {
            // Match over: scores are zeroed and bannerTicks jumps to 40, so the next serve comes
            // after bannerPause more frames.
            this.bannerTicks = 40;
            this.setEnded = false;
            this.tiePoints = 0;
            this.serveSide = 0;
            this.players[0].games = 0;
            this.players[1].games = 0;
            this.players[0].sets = 0;
            this.players[1].sets = 0;
            this.matchEnded = false;
         }

         if (this.bannerTicks >= 40 + this.bannerPause) {
            this.bannerTicks = 0;
            this.gameWon = false;
            this.setEnded = false;
            this.bannerX = this.screenWidth * 100;
            this.bannerSpeed = this.screenHeight * 100;
            this.rallyActive = true;
            this.pointOver = false;
            this.resetPoint(this.lastScorer);
         }
      }
   }

   /**
    * Draws the banner box over the middle of the screen, then the variant named by text, compared
    * by reference with the literals updateScore passes. Positions are in hundredths of a pixel. It
    * ends by restoring the small font and white colour the rest of the frame expects.
    */
   public void drawScoreBanner(String text) {
      System.gc();
      this.gfx.setColor(100, 100, 100);
      this.gfx.fillRect(0, this.screenHeight / 3 - 5 + 3, this.screenWidth, this.screenHeight / 3 + 5);
      this.gfx.setColor(250, 150, 0);
      this.gfx.fillRect(4, this.screenHeight / 3 + 3, this.screenWidth - 4 - 5, this.screenHeight / 3 - 5);
      this.gfx.setColor(255, 0, 0);
      this.gfx.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
      this.gfx.setColor(255, 0, 0);
      // blinkTimer runs 0 to 10, so images tested against > 5 show on 5 frames of every 11.
      this.blinkTimer++;
      if (this.blinkTimer > 10) {
         this.blinkTimer = 0;
      }

      if (text == "punto") {
         this.bannerSpeed = 0;
         this.bannerSpeed = this.bannerSpeed + (1500 - this.bannerSpeed) / 2;
         this.drawSprite(66, this.bannerX + this.bannerOffsetX, this.screenHeight * 50 - this.sprites[66].getHeight() * 50);
         // Eases bannerX a fifth of the way toward 100 each frame: 17600 on a 176-pixel screen
         // becomes 14100, then 11300, and falls under 200 after about two dozen frames, when the
         // score line appears.
         this.bannerX = this.bannerX + (100 - this.bannerX) / 5;
         if (this.bannerX < 200 && (this.players[0].serveAttempt != 2 | this.players[1].serveAttempt != 2)) {
            // The server's score is written first and the images follow the same order, slot 60
            // for player 0 and 61 for player 1; the point winner's image blinks.
            if (this.serverIndex == 0) {
               this.drawTextWorld(0, 6000 + this.bannerOffsetX, this.screenHeight * 50 + 100,
                       this.players[0].scoreText + "    -    " + this.players[1].scoreText
               );
               if (this.lastScorer == 0) {
                  if (this.blinkTimer > 5) {
                     this.drawSprite(60, 6000 + this.bannerOffsetX, this.screenHeight * 50 - this.sprites[60].getHeight() * 100);
                  }

                  this.drawSprite(61, 9000 + this.bannerOffsetX, this.screenHeight * 50 - this.sprites[60].getHeight() * 100);
               }

               if (this.lastScorer == 1) {
                  this.drawSprite(60, 6000 + this.bannerOffsetX, this.screenHeight * 50 - this.sprites[60].getHeight() * 100);
                  if (this.blinkTimer > 5) {
                     this.drawSprite(61, 9000 + this.bannerOffsetX, this.screenHeight * 50 - this.sprites[60].getHeight() * 100);
                  }
               }
            } else if (this.serverIndex == 1) {
               this.drawTextWorld(0, 6000 + this.bannerOffsetX, this.screenHeight * 50 + 100,
                       this.players[1].scoreText + "    -    " + this.players[0].scoreText
               );
               if (this.lastScorer == 0) {
                  this.drawSprite(61, 6000 + this.bannerOffsetX, this.screenHeight * 50 - this.sprites[60].getHeight() * 100);
                  if (this.blinkTimer > 5) {
                     this.drawSprite(60, 9000 + this.bannerOffsetX, this.screenHeight * 50 - this.sprites[60].getHeight() * 100);
                  }
               }

               if (this.lastScorer == 1) {
                  if (this.blinkTimer > 5) {
                     this.drawSprite(61, 6000 + this.bannerOffsetX, this.screenHeight * 50 - this.sprites[60].getHeight() * 100);
                  }

                  this.drawSprite(60, 9000 + this.bannerOffsetX, this.screenHeight * 50 - this.sprites[60].getHeight() * 100);
               }
            }
         }
      }

      if (text == "second") {
         this.bannerSpeed = 0;
         this.bannerSpeed = this.bannerSpeed + (1500 - this.bannerSpeed) / 2;
         this.drawSprite(66, this.bannerX + this.bannerOffsetX, this.screenHeight * 50 - this.sprites[66].getHeight() * 50);
         this.bannerX = this.bannerX + (100 - this.bannerX) / 5;
         if (this.bannerX < 200) {
            this.drawTextWorld(0, 6000 + this.bannerOffsetX, 8500, "second");
            this.drawTextWorld(0, 6000 + this.bannerOffsetX, 11000, "serve");
         }
      }

      if (text == "gamewon") {
         this.bannerSpeed = 0;
         this.bannerSpeed = this.bannerSpeed + (1500 - this.bannerSpeed) / 2;
         this.drawSprite(66, this.bannerX + this.bannerOffsetX, this.screenHeight * 50 - this.sprites[66].getHeight() * 50);
         // Game and set banners ease toward 50 instead of 100 and list each side's count, player
         // 1's line above player 0's.
         this.bannerX = this.bannerX + (50 - this.bannerX) / 5;
         if (this.gameWon) {
            if (this.lastGameWinner == 1) {
               this.showBanner("biondo");
            } else if (this.lastGameWinner == 0) {
               this.showBanner("moro");
            }
         }

         this.drawTextWorld(0, 1000 + this.bannerOffsetX, 2000, "games  ".concat(String.valueOf(this.players[1].games)));
         this.drawTextWorld(0, 4500 + this.bannerOffsetX, 10000, "games  ".concat(String.valueOf(this.players[0].games)));
      }

      if (text == "setwon") {
         this.bannerSpeed = 0;
          this.bannerSpeed += (1500 - this.bannerSpeed) / 2;
          this.bannerX += (50 - this.bannerX) / 5;
         if (this.gameWon) {
            if (this.lastGameWinner == 1) {
               this.showBanner("biondo");
            } else if (this.lastGameWinner == 0) {
               this.showBanner("moro");
            }
         }

         this.drawTextWorld(0, 1000 + this.bannerOffsetX, 2000, "set  ".concat(String.valueOf(this.players[1].sets)));
         this.drawTextWorld(0, 4500 + this.bannerOffsetX, 10000, "set  ".concat(String.valueOf(this.players[0].sets)));
      }

      // In demo mode, once two games are played the banner adds a demo notice, and after 50 eased
      // frames sets exitRequested, which ends run.
      if (this.demoMode && this.demoFinished) {
         if (this.bannerX < 200) {
            this.drawTextWorld(0, 1500, 8000, "demo version");
            this.bannerX += (50 - this.bannerX) / 5;
            this.demoTimer++;
         }

         if (this.demoTimer == 50) {
            this.demoTimer = 0;
            this.inMenu = true;
            this.players[0].finished = true;
            this.inMenu = false;
            this.exitRequested = true;
         }
      }

      this.gfx.setColor(255, 255, 255);
      this.gfx.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
   }

   public void showBanner(String text) {
      // The winner's image, slot 60 for player 0 and 61 for player 1, right of the text lines.
      this.drawSprite(text == "moro" ? 60 : 61, 13000 + this.bannerOffsetX, this.screenHeight * 50 - this.sprites[60].getHeight() * 50);
   }

   /**
    * Turns point counts into tennis text and awards games. Outside a tie-break 0 to 3 points read
    * 0, 15, 30, 40; with both at 3 or more a two-point lead wins the game, a one-point lead reads
    * adv and equal reads 40 each, while 4 against 2 or fewer wins at once. A game win passes the
    * serve, zeroes points and sets gameWon for the banner.
    */
   public void updateScoreText() {
      if (this.gameWon) {
         if (this.demoMode && this.players[0].games + this.players[1].games == 2) {
            this.demoFinished = true;
         }

         this.bannerPause = 10;
      } else {
         this.bannerPause = 10;
      }

      if (!this.tieBreak) {
         if (this.players[0].points == 0) {
            this.players[0].scoreText = "0";
         } else if (this.players[0].points == 1) {
            this.players[0].scoreText = "15";
         } else if (this.players[0].points == 2) {
            this.players[0].scoreText = "30";
         } else if (this.players[0].points == 3) {
            this.players[0].scoreText = "40";
         } else if (this.players[0].points == 4) {
            this.players[0].scoreText = "40";
         }

         if (this.players[1].points == 0) {
            this.players[1].scoreText = "0";
         } else if (this.players[1].points == 1) {
            this.players[1].scoreText = "15";
         } else if (this.players[1].points == 2) {
            this.players[1].scoreText = "30";
         } else if (this.players[1].points == 3) {
            this.players[1].scoreText = "40";
         } else if (this.players[1].points == 4) {
            this.players[1].scoreText = "40";
         }

         if (this.players[0].points >= 4) {
            if (this.players[1].points >= 3) {
               if (this.players[0].points - this.players[1].points == 2) {
                  this.serverIndex = 1 - this.serverIndex;
                  this.players[0].games++;
                  this.lastGameWinner = 0;
                  this.gameWon = true;
                  this.players[0].points = 0;
                  this.players[1].points = 0;
               } else {
                  if (this.players[0].points > this.players[1].points) {
                     this.players[0].scoreText = "adv";
                     this.players[1].scoreText = "40";
                  }

                  if (this.players[1].points > this.players[0].points) {
                     this.players[1].scoreText = "adv";
                     this.players[0].scoreText = "40";
                  }

                  if (this.players[1].points == this.players[0].points) {
                     this.players[1].scoreText = "40";
                     this.players[0].scoreText = "40";
                  }
               }
            } else if (this.players[1].points <= 2) {
               this.serverIndex = 1 - this.serverIndex;
               this.players[0].games++;
               this.lastGameWinner = 0;
               this.gameWon = true;
               this.players[0].points = 0;
               this.players[1].points = 0;
            }
         }

         if (this.players[1].points >= 4) {
            if (this.players[0].points >= 3) {
               if (this.players[1].points - this.players[0].points == 2) {
                  this.serverIndex = 1 - this.serverIndex;
                  this.players[1].games++;
                  this.lastGameWinner = 1;
                  this.gameWon = true;
                  this.players[0].points = 0;
                  this.players[1].points = 0;
               } else {
                  if (this.players[0].points > this.players[1].points) {
                     this.players[0].scoreText = "adv";
                     this.players[1].scoreText = "40";
                  }

                  if (this.players[1].points > this.players[0].points) {
                     this.players[1].scoreText = "adv";
                     this.players[0].scoreText = "40";
                  }
               }
            } else if (this.players[0].points <= 2) {
               this.serverIndex = 1 - this.serverIndex;
               this.players[1].games++;
               this.lastGameWinner = 1;
               this.gameWon = true;
               this.players[0].points = 0;
               this.players[1].points = 0;
            }
         }
      } else {
         // In a tie-break the raw counts are shown and the first to 7 with a two-point lead takes
         // the game, which checkSetWin turns into the set at once since the games are then 7-6.
         // Points are not zeroed here; checkSetWin does it when the set ends.
         this.players[0].scoreText = Integer.toString(this.players[0].points);
         this.players[1].scoreText = Integer.toString(this.players[1].points);
          if (this.players[0].points >= 7) {
              if (this.players[1].points <= this.players[0].points - 2) {
                  this.players[0].games++;
                  this.lastGameWinner = 0;
                  this.gameWon = true;
              }
          }

          if (this.players[1].points >= 7) {
              if (this.players[0].points <= this.players[1].points - 2) {
                  this.players[1].games++;
                  this.lastGameWinner = 1;
                  this.gameWon = true;
              }
          }
      }

      this.checkSetWin();
   }

   /**
    * 6 games against 4 or fewer, or 7-5, win the set; 6-6 starts a tie-break, and the tie-break
    * winner's 7th game wins it. A finished set zeroes games and points for both before the match
    * check runs.
    */
   public void checkSetWin() {
      if (this.players[0].games == 6 & this.players[1].games == 6) {
         this.tieBreak = true;
      }

      if (this.players[0].games == 6 & this.players[1].games < 5) {
         this.players[0].sets++;
         this.setEnded = true;
      } else if (this.players[0].games == 7 & this.players[1].games == 5) {
         this.setEnded = true;
         this.players[0].sets++;
      }

      if (this.players[1].games == 6 & this.players[0].games < 5) {
         this.players[1].sets++;
         this.setEnded = true;
      } else if (this.players[1].games == 7 & this.players[0].games == 5) {
         this.setEnded = true;
         this.players[1].sets++;
      }

      if (this.tieBreak & this.players[0].games == 7) {
         this.setEnded = true;
         this.players[0].sets++;
         this.tieBreak = false;
      }

      if (this.tieBreak & this.players[1].games == 7) {
         this.setEnded = true;
         this.players[1].sets++;
         this.tieBreak = false;
      }

      if (this.setEnded) {
         this.players[0].games = 0;
         this.players[1].games = 0;
         this.players[0].points = 0;
         this.players[1].points = 0;
      }

      this.checkMatchWin();
   }

   /**
    * Three sets win the match. When player 0 does it, matchEnded makes updateScore zero every
    * score on this same frame, so matchesWon rises once. When player 1 does it, play goes straight
    * back to the menu with the menu images reloaded.
    */
   public void checkMatchWin() {
      if (this.players[0].sets == 3) {
         this.matchEnded = true;
         this.players[0].matchesWon++;
      }

      if (this.players[1].sets == 3) {
         this.matchEnded = false;
         this.inMenu = true;
         this.players[0].finished = true;
         this.unloadMatchAssets();
         this.loadCourtAssets();
      }

      if (this.players[0].matchesWon == 3) {
         this.players[0].finished = true;
      }

      if (this.players[0].matchesWon == 2 & this.players[1].sets == 3) {
         this.players[1].finished = true;
      }
   }

   /**
    * Judges ground contacts while a point is live, contact meaning ball.posY equals the shadow's
    * 0. During the serve the first bounce must land in the service box. In open play a bounce on
    * the hitter's own side, or a first bounce outside the lines, gives the opponent the point, a
    * second bounce on the receiver's side gives it to the hitter, and a ball past Z ±13500 without
    * a bounce is lost by the hitter.
    */
   public void checkBallLanding() {
      if (!this.pointOver) {
         if (!this.rallyActive) {
            int server;
            // First contact: bounced becomes true and stays true until the next contact, which is
            // therefore handled as the second bounce.
            if (!this.ball.bounced & this.ball.posY == this.shadow.posY) {
               this.ball.bounced = true;
               server = this.serverIndex;
               if (this.players[1].lastHitter & this.ball.posZ > 0) {
                  this.players[0].points++;
                  if (this.players[server].serveAttempt == 2) {
                     this.players[server].serveAttempt++;
                  }

                  this.lastScorer = 0;
                  this.endRally(0);
               } else if (this.players[0].lastHitter & this.ball.posZ < 0) {
                  if (this.players[server].serveAttempt == 2) {
                     this.players[server].serveAttempt++;
                  }

                  this.players[1].points++;
                  this.lastScorer = 1;
                  this.endRally(1);
               }
            } else if (this.ball.bounced & this.ball.posY == this.shadow.posY) {
               server = this.serverIndex;
               if (this.players[1].lastHitter & this.ball.posZ > 0) {
                  if (this.players[server].serveAttempt == 2) {
                     this.players[server].serveAttempt++;
                  }

                  this.players[0].points++;
                  this.lastScorer = 0;
                  this.endRally(0);
               } else if (this.players[0].lastHitter & this.ball.posZ < 0) {
                  if (this.players[server].serveAttempt == 2) {
                     this.players[server].serveAttempt++;
                  }

                  this.players[1].points++;
                  this.lastScorer = 1;
                  this.endRally(1);
               }

               // Second bounce on the receiver's half: the hitter wins. bounced is then reset, so
               // a later contact would count as a first bounce again.
               if (this.players[1].lastHitter & this.ball.posZ < 0 & !this.pointOver) {
                  if (this.players[server].serveAttempt == 2) {
                     this.players[server].serveAttempt++;
                  } else if (!this.gameWon) {
                     this.serveSide = 1 - this.serveSide;
                  }

                  this.players[1].points++;
                  this.lastScorer = 1;
                  this.endRally(1);
               } else if (this.players[0].lastHitter & this.ball.posZ > 0 & !this.pointOver) {
                  if (this.players[server].serveAttempt == 2) {
                     this.players[server].serveAttempt++;
                  } else if (!this.gameWon) {
                     this.serveSide = 1 - this.serveSide;
                  }

                  this.players[0].points++;
                  this.lastScorer = 0;
                  this.endRally(0);
               }

               this.ball.bounced = false;
            }

            // Runs after the first-bounce check on the same frame, so a first bounce past Z 13000
            // or -12500 or beyond X ±3650 gives the point to the hitter's opponent.
            if ((this.ball.posZ > 13000 | this.ball.posZ < -12500 | this.ball.posX < -3650 | this.ball.posX > 3650) & this.ball.bounced & !this.pointOver) {
               if (this.ball.posY == this.shadow.posY) {
                  server = this.serverIndex;
                  if (this.players[0].lastHitter) {
                     if (this.players[server].serveAttempt == 2) {
                        this.players[server].serveAttempt++;
                     }

                     this.players[1].points++;
                     this.serveSide = 1 - this.serveSide;
                     this.lastScorer = 1;
                     this.endRally(1);
                  } else if (this.players[1].lastHitter & !this.pointOver & !this.rallyActive) {
                     if (this.players[server].serveAttempt == 2) {
                        this.players[server].serveAttempt = 1;
                     }

                     this.lastScorer = 0;
                     this.players[0].points++;
                     this.serveSide = 1 - this.serveSide;
                     this.endRally(0);
                  }
               }
            } else if (!this.ball.bounced & (this.ball.posZ > 13500 | this.ball.posZ < -13500) & !this.pointOver) {
               this.ball.bounced = false;
               server = this.serverIndex;
               if (this.players[0].lastHitter) {
                  if (this.players[server].serveAttempt == 2) {
                     this.players[server].serveAttempt++;
                  }

                  this.players[1].points++;
                  this.serveSide = 1 - this.serveSide;
                  this.lastScorer = 1;
                  this.endRally(1);
               } else if (this.players[1].lastHitter) {
                  if (this.players[server].serveAttempt == 2) {
                     this.players[server].serveAttempt++;
                  }

                  this.players[0].points++;
                  this.serveSide = 1 - this.serveSide;
                  this.lastScorer = 0;
                  this.endRally(0);
               }
            }
         } else {
            // The serve phase ends once either player has just hit or the ball has bounced; from
            // the next frame the open-play rules apply.
            if (this.players[0].justHit | this.players[1].justHit | this.ball.bounced) {
               this.rallyActive = false;
            }

            int server;
            // first bounce of a serve must land in the service box
            if (!this.ball.bounced & this.ball.posY == this.shadow.posY
                    & !(this.players[this.serverIndex].action == 3 | this.players[this.serverIndex].action == 6)) {
               this.ball.bounced = true;
               // Contacts while the server is still tossing or swinging (action 6 or 3) are not
               // judged. For serveSide 0, player 0's serve must land at Z 0 to 6400 and X 0 to
               // 3450, player 1's at Z -6400 to 0 and X -3450 to 0; side 1 swaps the X ranges. A
               // first fault only advances serveAttempt; a second gives the receiver the point.
               if (this.serveSide == 0) {
                  server = this.serverIndex;
                  if (this.players[0].lastHitter) {
                     if (this.ball.posZ < 0 | this.ball.posZ > 6400 | this.ball.posX < 0 | this.ball.posX > 3450) {
                        if (this.players[server].serveAttempt == 2) {
                           this.players[server].serveAttempt = 3;
                           this.serveSide = 1 - this.serveSide;
                           this.players[1].points++;
                           this.lastScorer = 1;
                           this.endRally(0);
                        } else {
                           this.players[server].serveAttempt++;
                           this.ball.power = 0;
                           this.lastScorer = 1;
                           this.endRally(1);
                        }
                     }
                  } else if (this.players[1].lastHitter && (this.ball.posZ > 0 | this.ball.posZ < -6400
                          | this.ball.posX < -3450 | this.ball.posX > 0)) {
                     if (this.players[server].serveAttempt == 2) {
                        this.players[server].serveAttempt = 1;
                        this.serveSide = 1 - this.serveSide;
                        this.players[0].points++;
                     } else {
                        this.players[server].serveAttempt++;
                     }

                     this.lastScorer = 0;
                     this.endRally(0);
                  }
               }

               if (this.serveSide == 1) {
                  server = this.serverIndex;
                  if (this.players[0].lastHitter) {
                     if (this.ball.posZ < 0 | this.ball.posZ > 6400 | this.ball.posX > 0 | this.ball.posX < -3450) {
                        if (this.players[server].serveAttempt == 2) {
                           this.players[server].serveAttempt = 3;
                           this.serveSide = 1 - this.serveSide;
                           this.players[1].points++;
                        } else {
                           this.players[server].serveAttempt++;
                        }

                        this.lastScorer = 1;
                        this.endRally(1);
                     }
                  } else if (this.players[1].lastHitter && (this.ball.posZ > 0 | this.ball.posZ < -6400
                          | this.ball.posX < 0 | this.ball.posX > 3450)) {
                     if (this.players[server].serveAttempt == 2) {
                        this.players[server].serveAttempt = 1;
                        this.serveSide = 1 - this.serveSide;
                        this.players[0].points++;
                     } else {
                        this.players[server].serveAttempt++;
                     }

                     this.lastScorer = 0;
                     this.endRally(0);
                  }
               }
            } else if (this.players[0].lastHitter & !this.players[0].serving | this.players[1].lastHitter & !this.players[1].serving && this.ball.bounced) {
               this.ball.bounced = false;
               if (this.players[0].lastHitter) {
                  this.rallyActive = false;
                  this.players[0].serving = false;
                  this.players[1].serving = false;
                  this.lastScorer = 0;
                  this.endRally(0);
               } else if (this.players[1].lastHitter) {
                  this.rallyActive = false;
                  this.players[0].serving = false;
                  this.players[1].serving = false;
                  this.lastScorer = 1;
                  this.endRally(1);
               }
            }
         }
      }
   }

   /**
    * Integer division truncates toward zero, so value / 2 * 2 equals value only for even numbers,
    * negatives included: -3 / 2 * 2 is -2.
    */
   public boolean isEven(int value) {
      return value / 2 * 2 == value | value == 0;
   }

   /**
    * Each pass waits until no key is held, then redraws the key list; the loop ends on the next
    * press, and that key stays down for the menu to read afterwards.
    */
   public void showControls() {
      while (!this.anyKeyDown()) {
         this.waitKeysReleased();
         this.drawSprite(68, (this.screenWidth - this.sprites[68].getWidth()) * 50, (this.screenHeight - this.sprites[68].getHeight()) * 50);
         this.drawTextWorld(0, 2000, 2000, "1 - up");
         this.drawTextWorld(0, 2000, 3000, "4 - down");
         this.drawTextWorld(0, 2000, 4000, "5 - left");
         this.drawTextWorld(0, 2000, 5000, "6 - right");
         this.drawTextWorld(0, 2000, 6000, "7 - service");
         this.drawTextWorld(0, 2000, 7000, "0 - select");
         this.drawTextWorld(0, 2000, 8000, "# - back-exit");
         this.repaintScreen();
      }

      this.clearScreen();
   }

   /**
    * Loops while inMenu is set, handling keys and drawing the menu; it returns when handleInput
    * leaves the menu, either by loading a match or by requesting exit. The loop has no frame
    * pacing and runs as fast as repaints are serviced.
    */
   public void runMenu() {
      int rising = 1;
      int wobble = 0;
      int demoBlink = 0;

      // Centres banner sprite 66 in hundredths; the loop body runs only when that offset is below
      // -2000 and then sets menuOffsetX to 0. A 220-pixel sprite on a 176-pixel screen gives
      // -2200, so labels start at the left edge while banners keep -2200.
      for (this.bannerOffsetX = (this.screenWidth - this.sprites[66].getWidth()) * 100 / 2, this.menuOffsetX = (this.screenWidth - this.sprites[66].getWidth()) * 100 / 2; this.menuOffsetX < -2000; this.menuOffsetX = 0) {
      }

      // A frame that overran, such as the one that lost the match, may have left drawing off, and
      // nothing here paces frames to turn it on again, so the menu starts it on a clear screen.
      this.screenReady = true;
      this.clearScreen();
      while (this.inMenu) {
         this.handleInput();
         if (!this.inMenu) {
            return;
         }

         if (this.screenReady & this.sprites[68] != null) {
            this.drawSprite(68, (this.screenWidth - this.sprites[68].getWidth()) * 50, (this.screenHeight - this.sprites[68].getHeight()) * 50);
         }

         // Court preview for the chosen court, and the difficulty shown as 1 to 3.
         this.drawSprite(4 + this.courtIndex, 8500, 2500);
         this.drawTextWorld(0, 7000, 3000 + this.menuSpacing, Integer.toString(this.difficulty + 1));
         // wobble swings between -5 and 5, reversing at each end, and shifts the selected label by
         // that many pixels.
         if (rising != 0) {
            wobble++;
         } else {
            wobble--;
         }

         if (wobble >= 5 | wobble <= -5) {
            rising = rising == 0 ? 1 : 0;
         }

         this.drawSprite(62, 1000, 1000 + this.menuSpacing * this.menuIndex);
         if (this.demoMode) {
            // The demo label shows on 9 of every 21 frames: counts 1 to 9 draw it, and the count
            // restarts once it passes 20.
            if (++demoBlink < 10) {
               this.drawTextWorld(0, this.screenWidth * 100 - 6000, this.screenHeight * 100 - 4000, "demo");
            } else if (demoBlink > 20) {
               demoBlink = 0;
            }
         }

         if (this.menuIndex == 0) {
            this.drawTextWorld(0, 2000 + this.menuOffsetX + wobble * 100, 1000, "play now");
            this.drawTextWorld(0, 2000 + this.menuOffsetX, 3000, "court");
            this.drawTextWorld(0, 2000 + this.menuOffsetX, 3000 + this.menuSpacing, "difficulty");
            this.drawTextWorld(0, 2000 + this.menuOffsetX, 3000 + this.menuSpacing * 2, "keys");
         } else if (this.menuIndex == 1) {
            this.drawTextWorld(0, 2000 + this.menuOffsetX, 1000, "play now");
            this.drawTextWorld(0, 2000 + this.menuOffsetX + wobble * 100, 3000, "court");
            this.drawTextWorld(0, 2000 + this.menuOffsetX, 3000 + this.menuSpacing, "difficulty");
            this.drawTextWorld(0, 2000 + this.menuOffsetX, 3000 + this.menuSpacing * 2, "keys");
         } else if (this.menuIndex == 2) {
            this.drawTextWorld(0, 2000 + this.menuOffsetX, 1000, "play now");
            this.drawTextWorld(0, 2000 + this.menuOffsetX, 3000, "court");
            this.drawTextWorld(0, 2000 + this.menuOffsetX + wobble * 100, 3000 + this.menuSpacing, "difficulty");
            this.drawTextWorld(0, 2000 + this.menuOffsetX, 3000 + this.menuSpacing * 2, "keys");
         } else if (this.menuIndex == 3) {
            this.drawTextWorld(0, 2000 + this.menuOffsetX, 1000, "play now");
            this.drawTextWorld(0, 2000 + this.menuOffsetX, 3000, "court");
            this.drawTextWorld(0, 2000 + this.menuOffsetX, 3000 + this.menuSpacing, "difficulty");
            this.drawTextWorld(0, 2000 + this.menuOffsetX + wobble * 100, 3000 + this.menuSpacing * 2, "keys");
         }

         this.repaint();
         this.serviceRepaints();
      }
   }

   /**
    * Only after player 0's shot, converts the predicted landing point to screen hundredths in
    * place and draws the marker there.
    */
   public void drawTargetMarker() {
      if (this.players[0].lastHitter & !this.players[1].justHit & !this.pointOver) {
         this.projectPoint(this.targetX, 0, this.targetY);
         this.targetX = this.projected[0] * 100;
         this.targetY = this.projected[1] * 100;
         this.drawSprite(65, this.targetX - 100 + this.scrollX, this.targetY + this.scrollY);
      }
   }

   /**
    * The frame order matters. moveAiPlayer reads the world target before drawTargetMarker converts
    * it. Player 1 is drawn before the ball and player 0 after it, so the ball passes in front of
    * the far player and behind the near one. updateBall runs inside drawBallAndShadow before
    * checkBallLanding, so the frame that clamps posY to 0 is the frame that scores it.
    */
   public void run() throws NullPointerException {
      this.initScreen();
      // Slot 10 is loaded before loadCourtAssets because every load made while assetsLoaded is
      // false draws it as a splash.
      this.loadSprite(10, "/effect/sfondo.png");
      this.loadCourtAssets();
      this.clearKeys();
      this.clearScreen();
      this.repaintScreen();
      this.markStarted();

      // One pass is one game frame; runMenu blocks inside it while the menu is open.
      while (!this.exitRequested) {
         System.gc();
         this.clearScreen();
         if (this.inMenu) {
            this.runMenu();
         }

         if (!this.inMenu & this.exitRequested) {
            return;
         }

         // The view follows player 0 sideways, opposite to its X, and the ball in depth.
         this.scrollX = -this.players[0].posX;
         this.scrollY = this.ball.posZ;

         // clamp scroll
         if (this.scrollX > 100 * (205 - this.screenWidth) / 2) {
            this.scrollX = 100 * (205 - this.screenWidth) / 2;
         }
         if (this.scrollX < -100 * (205 - this.screenWidth) / 2) {
            this.scrollX = -100 * (205 - this.screenWidth) / 2;
         }
         if (this.scrollY > 100 * (156 - this.screenHeight) / 2) {
            this.scrollY = 100 * (156 - this.screenHeight) / 2;
         }
         if (this.scrollY < -100 * (156 - this.screenHeight) / 2) {
            this.scrollY = -100 * (156 - this.screenHeight) / 2;
         }

         // court background colour
         if (this.screenReady) {
             if (this.courtIndex == 0) {
                 this.gfx.setColor(214, 84, 41);

             }
             if (this.courtIndex == 1) {
                 this.gfx.setColor(90, 130, 200);

             }
             if (this.courtIndex == 2) {
                 this.gfx.setColor(80, 200, 60);
             }
             this.gfx.fillRect(0, 0, this.screenWidth, this.screenHeight);
         }

         // The court image's left edge sits 103 pixels left of the screen centre and its top 65
         // pixels above it, plus scroll.
         this.drawSprite(
                 0,
                 0 + this.scrollX + (this.screenWidth / 2 - 103) * 100,
                 this.scrollY + (this.screenHeight / 2 - 65) * 100
         );

         // A # from the menu sets exitRequested, which ends run here before anything else is
         // drawn.
         this.handleInput();
         if (this.exitRequested) {
            return;
         }

         this.moveAiPlayer();
         this.drawTargetMarker();
         this.updatePlayer(1);
         this.drawBallAndShadow(0);
         this.updatePlayer(0);
         this.checkBallLanding();
         this.updateScore();
         // Power bars show only during the serve; outside it the peak is reset so the next serve
         // starts from zero.
         if (this.rallyActive) {
            this.drawPowerBars();
         } else {
            this.maxPowerLevel = 0;
         }

         this.repaintScreen();
         // A 100 ms target, about ten frames a second; the AI's 60-frame serve wait and the
         // banner's 50 frames are timed against it.
         this.limitFrameRate(100);
      }

      this.stopThread();
   }

   /**
    * Drops the thread reference; run returns right after this call.
    */
   void stopThread() {
      this.gameThread = null;
      iMidlet.fxEnd();
   }

   /**
    * Converts hundredths of a pixel to pixels and draws left-aligned white text.
    */
   public void drawTextWorld(int unused, int x, int y, String text) {
      this.drawText(text, x / 100, y / 100, 255, 255, 255, false);
   }

   /**
    * Paces frames to targetMillis with a running balance: each call adds the target minus the
    * frame's real time to frameDebt. With time left it spins on the clock until the balance is
    * spent and keeps drawing on; once the balance is negative it turns drawing off. With 100, a 60
    * ms frame leaves 40 to wait out; a 130 ms frame leaves -30 and the next frame is not drawn; if
    * that one takes 50 ms the balance is 20 and drawing resumes.
    */
   public void limitFrameRate(int targetMillis) {
      // Both clock values are reduced modulo 2^32 by the int casts, so the difference is right for
      // any gap under about 24 days.
      int elapsed = (int)(System.currentTimeMillis() - this.frameTime);
      long waited = 0L;
      this.frameDebt += targetMillis - elapsed;
      this.tickMillis += elapsed;
      if (this.tickMillis > 1000) {
         this.tickMillis -= 1000;
      }

      // The wait happens only if the previous frame was drawn; after a skipped frame drawing
      // simply resumes and the leftover balance carries over.
      if (this.frameDebt > 0) {
         if (this.screenReady) {
            long start = System.currentTimeMillis();

            while(this.frameDebt - waited > 0) {
               waited = System.currentTimeMillis() - start;
            }

            this.frameDebt -= (int)waited;
         }

         this.screenReady = true;
      } else {
         this.screenReady = false;
      }

      // Read after the wait, so time spent spinning is not charged to the next frame.
      this.frameTime = (int)System.currentTimeMillis();
   }

   /**
    * serviceRepaints blocks until paint has copied the buffer, so the next frame cannot draw over
    * it mid-copy.
    */
   public void repaintScreen() {
      if (this.screenReady) {
         this.repaint(0, 0, this.screenWidth, this.screenHeight);
         this.serviceRepaints();
      }

   }

   /**
    * Fills the back buffer black and leaves the colour white for text drawn next; does nothing
    * while drawing is off.
    */
   public void clearScreen() {
      if (this.screenReady) {
         this.gfx.setColor(0, 0, 0);
         this.gfx.fillRect(0, 0, this.screenWidth, this.screenHeight);
         this.gfx.setColor(255, 255, 255);
      }
   }

   /**
    * Starts the pacing clock and turns drawing on so the first frame is drawn.
    */
   public void markStarted() {
      this.frameTime = (int) System.currentTimeMillis();
      this.screenReady = true;
   }
}
