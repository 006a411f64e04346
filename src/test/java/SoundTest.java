/*
 * Checks that with sound on the hill music loops and a crash creates the blast player without
 * stopping play, and that with sound off neither player exists after a crash.
 */
import java.lang.reflect.Field;

import javax.sound.sampled.Clip;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class SoundTest {

    @Test
    public void withSoundOnTheMusicLoopsAndACrashBlastsAndPlayGoesOn() throws Exception {
        Game.start();
        Game.newGame();
        // The player exists only once the game has created it.
        Game.waitFor(() -> Game.get("hillPlayer") != null);
        // The host's player reports no state; its Java Sound clip tells whether it plays.
        Field clip = Game.get("hillPlayer").getClass().getDeclaredField("clip");
        clip.setAccessible(true);
        Game.waitFor(() -> ((Clip) clip.get(Game.get("hillPlayer"))).isRunning());

        // The first crash comes on its own, which should trigger the blast.
        Game.waitFor(() -> Game.num("health") < 20);
        Game.waitFor(() -> !Game.flag("crashed"));
        assertNotNull(Game.get("blastPlayer"));
        int health = Game.num("health");
        int frames = Game.num("frameCount");
        Game.waitFor(() -> Game.num("frameCount") > frames + 20);
        assertEquals(2, Game.num("state"));
        // Play goes on in state 2 after the blast, and the crash cost only one health.
        assertEquals(19, health);
    }

    @Test
    public void withSoundOffNoPlayerIsCreated() throws Exception {
        Game.start();
        Game.tap("optionButton");
        Game.waitFor(() -> Game.num("state") == 3);
        // Tapping soundOnButton switches sound off.
        Game.tap("soundOnButton");
        Game.waitFor(() -> !Game.flag("soundEnabled"));
        Game.key(Game.SOFT_RIGHT);
        Game.newGame();
        Game.waitFor(() -> Game.num("health") < 20);
        Game.waitFor(() -> !Game.flag("crashed"));
        assertNull(Game.get("hillPlayer"));
        assertNull(Game.get("blastPlayer"));
    }
}
