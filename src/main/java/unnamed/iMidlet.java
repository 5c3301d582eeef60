package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * The base of the game's MIDlet. It keeps the running MIDlet so that the game can end it.
 */
public abstract class iMidlet extends MIDlet {
   private static iMidlet running;

   protected iMidlet() {
      running = this;
   }

   /**
    * Ends the running MIDlet.
    */
   public static void fxEnd() {
      running.notifyDestroyed();
   }
}
