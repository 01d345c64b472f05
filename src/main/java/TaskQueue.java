/*
 * Runs Cursor tasks one at a time in FIFO order. enqueue appends a task and starts it at once if
 * none is active; advance ends the current task (popping its menu screen, restoring its position,
 * and returning to the menu for the two sentinel sizeX values) and then shows the next. A sizeX of
 * Integer.MIN_VALUE or MAX_VALUE also resets the timer and plays a sound as soon as it is queued,
 * while 10 and 20 trigger world changes when their task is shown.
 */
import java.util.Vector;

public final class TaskQueue {
   private static Vector queue = new Vector();
   /**
    * Task now shown; null means idle.
    */
   private static Cursor current;

   public static boolean hasPending() {
      return queue.size() != 0 || current != null;
   }

   public static void enqueue(Cursor t) {
      queue.addElement(t);
      if (current == null) {
         advance();
      }

      switch (t.sizeX) {
         case Integer.MIN_VALUE :
            EventTimer.reset();
            SoundManager.setTrack(-1);
            SoundManager.play(29);
            break;
         case Integer.MAX_VALUE :
            EventTimer.reset();
            SoundManager.setTrack(-1);
            SoundManager.play(28);
            break;
      }
   }

   public static void advance() {
      if (current != null) {
         if (current.hasMenu()) {
            GameApp.popScreen();
         }

         current.restorePosition();

         switch (current.sizeX) {
            case Integer.MIN_VALUE:
               GameWorld.returnToMenu(false);
               break;
            case Integer.MAX_VALUE :
               GameWorld.returnToMenu(true);
               break;
         }
      }
      if (!queue.isEmpty()) {
         current = (Cursor)queue.firstElement();

         // These side effects run just before the task is removed from the queue and shown.
         switch (current.sizeX) {
            case 10:
               // Caps resource 0 at 800: a count of 950 subtracts 150, while 500 subtracts 0.
               ResourceManager.subtract(Math.max(0, ResourceManager
                  .countOf(0) - 800));
               break;
            case 20 :
               GameMap u = GameWorld.getUnit(0);
               Walker w = u.findIdleWalker((byte)1, (byte)2);
               if (w != null) {
                  w.moveTo(GameWorld.getUnit(3));
               }
               break;
         }
         queue.removeElementAt(0);
         current.show();
         return;
      }
      current = null;
   }

   /**
    * Drops leading tasks that are already expanded, then advance ends the current task and shows
    * the first one that is not.
    */
   public static void skipFinished() {
      while (!queue.isEmpty() && ((Cursor)queue.firstElement())
         .isExpanded()) {
         queue.removeElementAt(0);
      }
      advance();
   }

   public static Cursor current() {
      return current;
   }

   /**
    * Unlike advance, it neither pops the task's screen nor restores its position.
    */
   public static void clear() {
      queue.removeAllElements();
      current = null;
   }
}
