/*
 * Checks which key codes the canvas accepts: both signs and fixed codes of the soft keys, digits
 * standing in for directions, key repeats, several select codes, and that a second press before
 * the next frame replaces the first.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class KeyMappingTest {

    @Test
    public void softKeysCountByEitherSignAndByTheirFixedCodes() throws Exception {
        Game.start();
        Game.newGame();
        // Each soft-left code pauses to the menu, and Continue resumes for the next one.
        for (int code : new int[] {21, -21, -6}) {
            Game.key(code);
            assertEquals(1, Game.num("state"));
            Game.tap("continueButton");
        }
        // Each soft-right code leaves help for the menu.
        for (int code : new int[] {22, -22, -7}) {
            Game.key(Game.SOFT_LEFT);
            Game.tap("helpButton");
            Game.key(code);
            assertEquals(1, Game.num("state"));
        }
    }

    @Test
    public void digitAndDirectionKeysRepeatsAndTheGameActionFallback() throws Exception {
        Game.start();
        Game.key(Canvas.KEY_NUM8);
        Game.key(Game.DOWN);
        // A repeat event is fed straight to the canvas, so the wait below stands in for
        // Game.key's.
        Game.canvas.keyRepeated(Game.DOWN);
        Game.waitFor(() -> Game.num("pendingKey") == 0);
        Game.key(Canvas.KEY_NUM8);
        assertEquals(3, Game.num("menuSelection"));
        Game.key(Canvas.KEY_NUM2);
        Game.key(Game.UP);
        // KEY_NUM2 and UP move back up, from 3 to 1.
        assertEquals(1, Game.num("menuSelection"));

        // Each code must select the item at 3 and open state 4.
        for (int select : new int[] {Canvas.KEY_NUM5, 103, -5}) {
            while (Game.num("menuSelection") != 3) Game.key(Game.DOWN);
            Game.key(select);
            assertEquals(4, Game.num("state"));
            Game.key(Game.SOFT_RIGHT);
        }
    }

    @Test
    public void aSecondPressBeforeTheNextFrameReplacesTheFirst() throws Exception {
        Game.start();
        while (Game.num("menuSelection") != 2) Game.key(Game.DOWN);
        Game.canvas.keyPressed(Game.DOWN);
        Game.canvas.keyPressed(Game.UP);
        Game.waitFor(() -> Game.num("pendingKey") == 0);
        // Only the later UP is handled, so the selection goes from 2 to 1, not back to 2.
        assertEquals(1, Game.num("menuSelection"));
    }
}
