/*
 * Starts the app by creating the MathUtil canvas, showing it and running it on its own thread.
 * Later startApp and pauseApp calls are forwarded to it, and static helpers use instance.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
   private Display display;
   private MathUtil canvas;
   public static Main instance;

   public void startApp() {
      if(this.canvas == null) {
         this.display = Display.getDisplay(this);
         this.canvas = new MathUtil(this);
         this.display.setCurrent(this.canvas);
         (MathUtil.thread = new Thread(this.canvas)).start();
      } else if(this.display.getCurrent().equals(this.canvas)) {
         // On later startApp calls, showNotify is forwarded only while the canvas is on screen.
         this.canvas.showNotify();
      }

   }

   public void pauseApp() {
      if(this.canvas != null) {
         this.canvas.hideNotify();
      }

   }

   protected void destroyApp(boolean unconditional) {
      System.gc();
      super.notifyDestroyed();
   }

   public static InputStream openResource(String path) {
      return instance.getClass().getResourceAsStream(path);
   }

   public static void vibrate(int duration) {
      // Durations of zero or less become vibrate(0), which stops vibration, and pass even when
      // vibration is off.
      if(MathUtil.vibrateEnabled || duration <= 0) {
         if(duration > 0) {
            instance.display.vibrate(duration);
         } else {
            instance.display.vibrate(0);
         }
      }
   }
}
