/*
 * Walks the main menu by keys with and without a saved game, then checks that EXIT saves a record
 * and quits the MIDlet.
 */
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;

public class MenuKeysTest {

    /** Walks DOWN to ABOUT, then on to EXIT, round the wrap and back UP to EXIT. */
    private static void walk(int first) throws Exception {
        while (Game.num("menuSelection") != 4) Game.key(Game.DOWN);
        Game.key(Game.DOWN);
        assertEquals(5, Game.num("menuSelection"));
        Game.key(Game.DOWN);
        assertEquals(first, Game.num("menuSelection"));
        Game.key(Game.UP);
        assertEquals(5, Game.num("menuSelection"));
    }

    @Test
    public void keysReachExitWithAndWithoutASavedGameAndExitSavesAndQuits() throws Exception {
        Game.start();
        // Without a saved game the wrap past EXIT lands on 1.
        walk(1);
        Game.newGame();
        Game.key(Game.SOFT_LEFT);
        Game.waitFor(() -> Game.num("state") == 1);
        // After a pause has saved, the wrap lands on 0.
        walk(0);
        // Removing the store shows the record below comes from EXIT.
        RecordStore.deleteRecordStore("record");
        // SELECT goes to the canvas directly since Game.key's wait would read a canvas that is
        // quitting.
        Game.canvas.keyPressed(Game.SELECT);
        Game.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof DownthehillMidlet));
        assertEquals(111, Game.record().length);
    }
}
