/*
 * Saves a run on the bridge stage by pausing, quits and restarts the MIDlet in the same host, then
 * checks that Continue brings back the score, the stage and the play clock. The record store
 * outlives the restart, so only the saved record can carry the run across it.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ContinueAfterRestartTest {

    @Test
    public void aGameSavedBeforeQuittingIsOfferedAndRestoredAfterARestart() throws Exception {
        Game.start();
        assertFalse(Game.flag("hasSavedGame"));
        Game.newGame();
        // The next frame reaches 2500, which switches terrain to 1 as GameJobsTest shows.
        Game.set("frameCount", 2499);
        Game.waitFor(() -> Game.num("terrain") == 1);
        Game.key(Game.SELECT);
        // Score and clock only move once play runs again, so these waits prove the run got past
        // the stage change.
        Game.waitFor(() -> Game.num("score") != 0);
        Game.waitFor(() -> Game.num("elapsedMillis") >= 2000);
        Game.key(Game.SOFT_LEFT);
        Game.waitFor(() -> Game.num("state") == 1);
        int score = Game.num("score");
        // Whole seconds, so 2999 ms counts as 2 played.
        int played = Game.num("elapsedMillis") / 1000;
        // Soft-right in the main menu ends the MIDlet.
        Game.key(Game.SOFT_RIGHT);

        Game.restart();
        assertTrue(Game.flag("hasSavedGame"));
        // A new canvas starts at score 0, so a matching score later can only come from the record.
        assertEquals(0, Game.num("score"));
        Game.tap("continueButton");
        Game.waitFor(() -> Game.num("state") == 2);
        assertEquals(score, Game.num("score"));
        assertEquals(1, Game.num("terrain"));
        int frame = Game.num("frameCount");
        // Two frames must pass so the restored clock has been advanced at least once.
        Game.waitFor(() -> Game.num("frameCount") > frame + 1);
        int clock = Game.num("elapsedMillis") / 1000;
        // Allows one second of slack: with played 2, a clock of 2 or 3 passes.
        assertTrue("clock " + clock + " s, played " + played + " s", clock >= played && clock <= played + 1);
    }
}
