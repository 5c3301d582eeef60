package tennis;

import java.io.InputStream;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: MicroEmulator's device without a window, the game's MIDlet started on it as the host
 * starts it, and keys pressed the way the event thread presses them.
 */
final class Phone {
   static final int KEY_0 = Canvas.KEY_NUM0;
   static final int KEY_1 = Canvas.KEY_NUM1;
   static final int KEY_4 = Canvas.KEY_NUM4;
   static final int KEY_5 = Canvas.KEY_NUM5;
   static final int KEY_6 = Canvas.KEY_NUM6;
   static final int KEY_7 = Canvas.KEY_NUM7;
   static final int KEY_POUND = Canvas.KEY_POUND;

   /** How many times a MIDlet has told the host that it is done. */
   static volatile int destroyed;

   /** The game thread of the last game started. */
   private static Thread running;

   private Phone() {
   }

   private static void initDevice() {
      if (DeviceFactory.getDevice() != null) {
         return;
      }

      EmulatorContext context = new EmulatorContext() {
         private final DisplayComponent displayComponent = new NoUiDisplayComponent();
         private final InputMethod inputMethod = new J2SEInputMethod();
         private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
         private final FontManager fontManager = new J2SEFontManager();

         public DisplayComponent getDisplayComponent() {
            return this.displayComponent;
         }

         public InputMethod getDeviceInputMethod() {
            return this.inputMethod;
         }

         public DeviceDisplay getDeviceDisplay() {
            return this.deviceDisplay;
         }

         public FontManager getDeviceFontManager() {
            return this.fontManager;
         }

         public InputStream getResourceAsStream(String name) {
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
         }

         public boolean platformRequest(String url) {
            return false;
         }
      };
      J2SEDevice device = new J2SEDevice();
      device.init(context);
      DeviceFactory.setDevice(device);
      MIDletBridge.setMicroEmulator(new MicroEmulator() {
         public RecordStoreManager getRecordStoreManager() {
            return null;
         }

         public Launcher getLauncher() {
            return null;
         }

         public String getAppProperty(String key) {
            return null;
         }

         public InputStream getResourceAsStream(String name) {
            return context.getResourceAsStream(name);
         }

         public void notifyDestroyed(MIDletContext midletContext) {
            destroyed++;
         }

         public void destroyMIDletContext(MIDletContext midletContext) {
         }

         public int checkPermission(String permission) {
            return 1;
         }

         public boolean platformRequest(String url) {
            return false;
         }
      });
   }

   /**
    * Starts the game as the host does and waits for its menu. The game started before is ended
    * first with '#', so that no two game threads share the processor.
    */
   static TennisCanvas start() {
      initDevice();
      for (int i = 0; i < 5 && running != null && running.isAlive(); i++) {
         TennisCanvas previous = (TennisCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
         tap(previous, KEY_POUND, () -> true);
      }

      MIDlet1 midlet = new MIDlet1();
      MIDletBridge.setCurrentMIDlet(midlet);
      midlet.startApp();
      waitFor(() -> Display.getDisplay(midlet).getCurrent() != null);
      TennisCanvas canvas = (TennisCanvas) Display.getDisplay(midlet).getCurrent();
      running = canvas.gameThread;
      waitFor(() -> canvas.assetsLoaded & canvas.sprites[10] == null & canvas.sprites[68] != null);
      return canvas;
   }

   /** Starts the game and opens a match with play now. */
   static TennisCanvas playNow() {
      TennisCanvas canvas = start();
      tap(canvas, KEY_0, () -> !canvas.inMenu & canvas.players[1] != null && canvas.players[0].action == 6);
      return canvas;
   }

   /**
    * A started game whose thread has ended through '#' in the menu, so that a test alone drives
    * its state; the match has been set up as play now sets it up.
    */
   static TennisCanvas stoppedMatch() {
      TennisCanvas canvas = start();
      Thread thread = canvas.gameThread;
      tap(canvas, KEY_POUND, () -> canvas.exitRequested);
      try {
         thread.join(5000L);
      } catch (InterruptedException e) {
         throw new AssertionError(e);
      }

      canvas.inMenu = false;
      canvas.loadMatchAssets();
      return canvas;
   }

   /** Taps key as a player does: held 0.3 s, then let go for 0.1 s; then waits for done. */
   static void tap(TennisCanvas canvas, int key, BooleanSupplier done) {
      canvas.keyPressed(key);
      sleep(300L);
      canvas.keyReleased(key);
      sleep(100L);
      waitFor(done);
   }

   /** The colour of one pixel of the game's back buffer, as 0xRRGGBB. */
   static int pixel(TennisCanvas canvas, int x, int y) {
      int[] rgb = new int[1];
      canvas.backBuffer.getRGB(rgb, 0, 1, x, y, 1, 1);
      return rgb[0] & 0xffffff;
   }

   static void sleep(long millis) {
      try {
         Thread.sleep(millis);
      } catch (InterruptedException e) {
         throw new AssertionError(e);
      }
   }

   static void waitFor(BooleanSupplier condition) {
      waitFor(10000L, condition);
   }

   static void waitFor(long millis, BooleanSupplier condition) {
      long end = System.currentTimeMillis() + millis;
      while (!condition.getAsBoolean()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out");
         }

         sleep(5L);
      }
   }
}
