package tennis;

import javax.microedition.lcdui.Display;

import unnamed.iMidlet;

/**
 * The MIDlet that the host starts. It shows the one TennisCanvas, whose own thread runs the game.
 */
public class MIDlet1 extends iMidlet {
   private TennisCanvas canvas;

   protected void startApp() {
      if (this.canvas == null) {
         this.canvas = new TennisCanvas(this);
      }

      Display.getDisplay(this).setCurrent(this.canvas);
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
   }
}
