/*
 * Follows music and effects through PlayerPool's players array. Track 1 starts on the main menu,
 * and pausing with the 0 key drops its player and sets its record to 3. Resuming brings a started
 * player back. Lowering the volume option keeps it playing, and building in level 0 starts track
 * 27 while the current track becomes 2.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import javax.microedition.media.Player;

import org.junit.jupiter.api.Test;

class SoundTest {
    /**
     * Reads PlayerPool's players array through Host.field; a null entry means that track has no
     * player.
     */
    private static Player player(int track) throws Exception {
        return ((Player[]) Host.field(PlayerPool.class, "players"))[track];
    }

    @Test
    void musicAndEffectsPlayStopOnPauseAndPlayAgainOnResume() throws Exception {
        Host.mainMenu();
        Host.waitFor(() -> player(1) != null, 5000);
        assertEquals(Player.STARTED, player(1).getState());
        // The index 1 * 11 reads the first entry of track 1's block of 11 records.
        assertEquals(0, SoundManager.records[1 * 11]);

        Host.press("0");
        assertNull(player(1));
        assertEquals(3, SoundManager.records[1 * 11]);
        Host.press("0");
        assertNotNull(player(1));
        assertEquals(Player.STARTED, player(1).getState());

        Host.choose("Options");
        // LEFT lowers setting 4 to 40 while music plays; the player must offer a VolumeControl and
        // keep running.
        Host.press("LEFT");
        assertEquals(40, GameApp.getSetting(4));
        assertNotNull(player(1).getControl("VolumeControl"));
        assertEquals(Player.STARTED, player(1).getState());
        Host.press("SOFT1");

        Host.campaignLevel(0);
        Host.dismissDialogs();
        Host.build(1, Host.freePlace(1, 3));
        Host.frames(10);
        assertEquals(2, SoundManager.getCurrentTrack());
        assertEquals(Player.STARTED, player(27).getState());
    }
}
