/*
 * Starts the host and checks that it settles in the main menu with no saved game.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class LaunchTest {

    @Test
    public void hostStartsTheMidletAndTheIntroLeadsToTheMainMenu() throws Exception {
        Game.start();
        assertEquals(1, Game.num("state"));
        assertEquals(false, Game.flag("hasSavedGame"));
    }
}
