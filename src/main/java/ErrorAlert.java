import javax.microedition.lcdui.Display;

import net.rim.device.api.system.Application;

public final class ErrorAlert {

   private static boolean exitRequested = false;
   public static String message = "";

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

   public static void showMessage(String msg) {
      if(msg != null && msg.length() > 0) {
         exitRequested = false;
         message = msg;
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
