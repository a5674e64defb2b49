/*
 * Shows the shared GameCanvas when startApp finds nothing current, and pauses the canvas when the
 * app pauses while it is on screen. The app ends by clearing the canvas thread reference and
 * calling notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class gameMIDlet extends MIDlet {
   public static gameMIDlet instance;
   public static boolean quitRequested;
   public static Display display;
   public static Displayable previousDisplayable;

   public gameMIDlet() {
      instance = this;
      quitRequested = false;
   }

   public void destroyApp(boolean unconditional) {
   }

   public void pauseApp() {
      display = Display.getDisplay(this);
      if(display.getCurrent() == GameCanvas.getInstance()) {
         GameCanvas.getInstance().pause();
      }

   }

   public void startApp() {
      display = Display.getDisplay(this);
      previousDisplayable = display.getCurrent();
      if(previousDisplayable == null) {
         display.setCurrent(GameCanvas.getInstance());
      }

   }

   /**
    * Exits only once quitRequested is true; the constructor sets it to false.
    */
   public static void exitIfRequested() {
      if(quitRequested) {
         GameCanvas.getInstance().thread = null;
         System.gc();
         instance.notifyDestroyed();
      }

   }

   public void openPlatformUrl(String url) {
      try {
         // If platformRequest throws, the stack trace is printed and the app keeps running.
         platformRequest(url);
         GameCanvas.getInstance().thread = null;
         System.gc();
         instance.notifyDestroyed();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }
}
