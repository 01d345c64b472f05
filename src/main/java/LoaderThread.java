/*
 * Runs the game's loading work on a background thread, with the steps chosen by phase. Phase 2
 * first loads the base tables, locale, sprites, sounds and the optional more-games configuration.
 * Phases 0 and 2 reset sprite and sound state. Phases 3, 6 and 8 start a new game, restore saved
 * data for phase 6 or slot 3 for phase 8, and pick the level from param. Every phase then shares
 * the common resource load, sets GameApp.ready and progress to 100, and the game phases switch
 * screen and start the level.
 */
import java.io.DataInputStream;

// ------------------------------------------------------------------------
// LoaderThread — background worker used during game initialisation
// ------------------------------------------------------------------------

final class LoaderThread extends Thread {

    protected int phase;
    /**
     * Level index used by phases 3, 6 and 8; -2 keeps the level left by the new or loaded game.
     */
    protected int param;
    /**
     * Becomes -1 when any Throwable escapes run; nothing else in this class changes it.
     */
    protected int status;
    /**
     * Stays 0 until the common loading succeeds, then 100.
     */
    protected int progress = 0;

    protected LoaderThread(int phase, int param, int status) {
        this.phase = phase;
        this.param = param;
        this.status = status;
    }

    @Override
    public final void run() {
        try {
            // Only phase 2 runs these first-time loads; other phases rely on them already being
            // done.
            switch (phase) {
                case 2:
                    KeyState.buildKeyTables();
                    TextBundle.loadLocale();
                    TimeLimit.loadConfig();
                    SpriteRenderer.loadResources("/gt");
                    SpriteRenderer.loadResources("/c");
                    SpriteRenderer.loadResources("/f");
                    SoundManager.loadIndex();
                    SoundManager.initHandler();
                    MoreGamesPage.loadConfig();
            }

            int p = phase;
            int s = param;
            switch (p) {
                case 0:
                    SoundManager.markPlayed(1);
                    SpriteRenderer.resetAllStates();
                    SpriteRenderer.setFrameFlagsByMask(5, true);
                    break;
                case 2:
                    SpriteRenderer.resetAllStates();
                    SpriteRenderer.setFrameFlagsByMask(1, true);
                    break;
                case 3:
                case 6:
                case 8:
                    SpriteRenderer.resetAllStates();
                    SpriteRenderer.setFrameFlagsByMask(3082, true);
                    SpriteRenderer.setFrameFlag(0, true);
                    SoundManager.markPlayed(1);
                    SoundManager.markPlayed(2);
                    SoundManager.markPlayed(3);
                    SoundManager.markPlayed(5);
                    SoundManager.markPlayed(6);
                    SoundManager.markPlayed(7);
                    SoundManager.markPlayed(4);
                    GameWorld.startNewGame();
                    if (p == 6) {
                        DataInputStream dis = BitUtil.openDataStream(1);
                        // The first int of data stream 1 becomes the prompt mask; a failed read
                        // keeps the old mask and loading goes on.
                        try { Prompt.shownMask = dis.readInt(); } catch (Exception ignored) {}
                        try { dis.close(); } catch (Exception ignored) {}
                        // Slot 2 is loaded only when it holds data, otherwise the fresh game from
                        // startNewGame stands.
                        if (BitUtil.hasData(2)) GameWorld.loadGame(2);
                    }
                    if (p == 8) GameWorld.loadGame(3);
                    if (s != -2) {
                        GameWorld.levelIndex = s;
                        // Setting 14 only ever rises; for example s = 5 with a stored 3 saves 5,
                        // while s = 2 leaves it at 3.
                        if (s > GameApp.getSetting(14)) {
                            GameApp.setSetting(14, GameWorld.levelIndex);
                            GameApp.saveSettings();
                        }
                        QuestScript.buildLevel();
                    }
                    GameApp.setLoadProgress(25);
                    break;
                default:
                    break;
            }

            // Runs for every phase, after any phase-specific state set-up.
            SpriteRenderer.loadImages(true);
            SoundManager.shutdown();
            MenuPage.loadResources();
            TextBundle.reloadStrings();
            GameApp.ready = true;
            progress = 100;
            GameApp.sleep(200L);

            // The level starts only after the shared resources are loaded, ready is set and the
            // 200 ms pause has passed.
            switch (phase) {
                case 3:
                case 6:
                case 8:
                    GameApp.setScreen(1);
                    GameWorld.startLevel();
                    break;
                default:
                    break;
            }

            System.gc();
        } catch (Throwable t) {
            status = -1;
            t.getMessage();
        }
    }
}
