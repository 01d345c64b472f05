/*
 * Wraps three device actions around the game's settings: dismiss reads setting 7, vibrate runs
 * only when setting 6 is nonzero and reports whether the display vibrated, and openUrl stores the
 * link, pauses the game and hands the request to a PlatformRequestTask run later on the
 * application's event thread.
 */
import javax.microedition.lcdui.Display;

import net.rim.device.api.system.Application;

public final class ErrorAlert {

   private static boolean exitRequested = false;
   public static String url = "";

   public static final void dismiss() {
      GameApp.getSetting(7);
   }

   public static final boolean vibrate(int dur) {
      boolean vibrated = false;
      if(GameApp.getSetting(6) != 0) {
         vibrated = Display.getDisplay(GameApp.instance).vibrate(dur);
      }

      return vibrated;
   }

   public static void openUrl(String link) {
      if(link != null && link.length() > 0) {
         // Cleared before scheduling, so command 4100 is sent only when setExitRequested(true) has
         // run by the time the check below is made.
         exitRequested = false;
         url = link;
         GameApp.instance.pauseApp();
         Application.getApplication().invokeLater(new PlatformRequestTask());
         GameApp.setPaused(true);
         if(exitRequested) {
            GameApp.handleCommand(4100, 0);
         }
      }

   }

   static boolean setExitRequested(boolean exitRequestedParam) {
      return exitRequested = exitRequestedParam;
   }
}
