/*
 * Drives the game through Game's reflection helpers and checks menu touch, jumping, scrolling,
 * crashes, power-ups, the stage change at frame 2500, game over, pausing with its saved record,
 * continuing and settings. Each test starts a new host, forces a situation by writing canvas
 * fields, then waits on fields the game thread updates.
 */
import java.nio.ByteBuffer;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class GameJobsTest {

    private static Obstacle hazard(int i) throws Exception {
        return ((Obstacle[]) Game.get("hazards"))[i];
    }

    /** Waits until the cart is clear of crashes and the rock has just come back on the left. */
    private static void awaitQuietGround() throws Exception {
        // The rock far left and no moving stone give a stretch of ground where nothing hits the
        // cart for a while.
        Game.waitFor(() -> !Game.flag("crashed") && Game.num("stateTicks") > 40
                && hazard(0).x < -300 && !Game.flag("stoneMoving"));
    }

    @Test
    public void menuByTouchOpensEachScreen() throws Exception {
        Game.start();
        String[] buttons = {"optionButton", "helpButton", "aboutButton"};
        for (int i = 0; i < buttons.length; i++) {
            Game.tap(buttons[i]);
            // The buttons open states 3, 4 and 5 in order, and soft-right returns each to state 1.
            assertEquals(3 + i, Game.num("state"));
            Game.key(Game.SOFT_RIGHT);
            assertEquals(1, Game.num("state"));
        }
        // A tap away from every button must leave the menu as it is.
        Game.tap(20, 20);
        Game.sleep(100);
        assertEquals(1, Game.num("state"));
        Game.newGame();
    }

    @Test
    public void newGameJumpsScrollsCrashesAndScores() throws Exception {
        Game.start();
        Game.newGame();
        assertEquals(20, Game.num("health"));
        assertEquals(0, Game.num("score"));
        assertTrue(Game.num("elapsedMillis") < 1000);
        int rockX = hazard(0).x;
        // Any change of the rock's x shows the hill scrolls.
        Game.waitFor(() -> hazard(0).x != rockX);
        Game.waitFor(() -> Game.num("score") > 0);
        // The run is left alone until its first crash costs one of the 20 health points.
        Game.waitFor(() -> Game.num("health") == 19);

        for (int way = 0; way < 3; way++) {
            awaitQuietGround();
            if (way == 0) Game.key(Game.SELECT);
            else if (way == 1) Game.key(Game.UP);
            else Game.tap(100, 100);
            // Below 100 shows the cart has risen off the ground.
            Game.waitFor(() -> Game.num("cartY") < 100);
            Game.waitFor(() -> !Game.flag("jumping") && !Game.flag("falling"));
            // Once neither jumping nor falling, the cart is back at ground height 136.
            assertEquals(136, Game.num("cartY"));
        }

        awaitQuietGround();
        int health = Game.num("health");
        int score = Game.num("score");
        Game.set("stoneX", Game.num("cartX"));
        // Placing the stone on the cart forces one crash.
        Game.set("stoneY", 150);
        Game.waitFor(() -> Game.num("health") == health - 1);
        // One crash takes one health and 10 score.
        assertEquals(score - 10, Game.num("score"));
    }

    @Test
    public void aCaughtBallGivesOneOfThePowerUps() throws Exception {
        Game.start();
        Game.newGame();
        awaitQuietGround();
        Game.set("ballY", Game.num("cartY"));
        Game.set("ballX", Game.num("cartX") + 20);
        // The ball starts 20 pixels ahead of the cart at its height, so the cart catches it.
        Game.set("ballActive", true);
        Game.waitFor(() -> Game.flag("powerActive"));
        int active = 0;
        for (boolean on : (boolean[]) Game.get("actionFlags")) active += on ? 1 : 0;
        // A catch turns on exactly one of the action flags.
        assertEquals(1, active);
    }

    @Test
    public void powerUpsEndByTimeOrByHits() throws Exception {
        Game.start();
        Game.newGame();
        // Field.get returns the canvas's own array, so writes to flags switch power-ups on
        // directly.
        boolean[] flags = (boolean[]) Game.get("actionFlags");
        for (int power = 1; power <= 2; power++) {
            awaitQuietGround();
            int frame = Game.num("frameCount");
            Game.set("stateTicks", 0);
            flags[power] = true;
            int p = power;
            Game.waitFor(() -> !flags[p]);
            int ticks = Game.num("frameCount") - frame;
            // Powers 1 and 2 end by time after 300 to 309 frames and leave the cart on the ground.
            assertTrue(ticks >= 300 && ticks < 310);
            assertEquals(136, Game.num("cartY"));
        }
        awaitQuietGround();
        int health = Game.num("health");
        Game.set("stateTicks", 0);
        flags[0] = true;
        Game.waitFor(() -> Game.num("hitsLeft") < 2);
        // Power 0 ends by taking hits instead: health stays put and hitsLeft is back at 2
        // afterwards.
        Game.waitFor(() -> !flags[0]);
        assertEquals(health, Game.num("health"));
        assertEquals(2, Game.num("hitsLeft"));
    }

    @Test
    public void frame2500BringsTheBridgeStageBehindABanner() throws Exception {
        Game.start();
        Game.newGame();
        Game.set("frameCount", 2499);
        Game.waitFor(() -> Game.flag("stageBannerShown"));
        assertEquals(1, Game.num("terrain"));
        int frame = Game.num("frameCount");
        int millis = Game.num("elapsedMillis");
        // While the banner shows, neither the frame count nor the clock moves.
        Game.sleep(300);
        assertEquals(frame, Game.num("frameCount"));
        assertEquals(millis, Game.num("elapsedMillis"));
        Game.tap(100, 100);
        // The tap dismisses the banner straight away.
        assertFalse(Game.flag("stageBannerShown"));
        Obstacle part = ((Obstacle[]) Game.get("bridgeParts"))[0];
        int x = part.x;
        Game.waitFor(() -> part.x > x);
        // The bridge part must move in both directions.
        Game.waitFor(() -> part.x < x);
    }

    @Test
    public void losingTheLastHealthEndsTheGameWithoutContinue() throws Exception {
        Game.start();
        Game.newGame();
        Game.waitFor(() -> Game.num("health") == 19);
        // Health 1 means the next crash ends the run.
        Game.set("health", 1);
        Game.waitFor(() -> Game.num("state") == 7);
        Game.waitFor(() -> Game.num("state") == 1);
        // A lost game leaves nothing to continue.
        assertFalse(Game.flag("hasSavedGame"));
    }

    @Test
    public void pauseSavesAndStopsTheClock() throws Exception {
        Game.start();
        Game.newGame();
        for (int way = 0; way < 3; way++) {
            if (way > 0) {
                Game.tap("continueButton");
                assertEquals(2, Game.num("state"));
            }
            Game.sleep(200);
            // Deleting the store means the record read below must be written by this pause.
            RecordStore.deleteRecordStore("record");
            if (way == 0) Game.key(Game.SOFT_LEFT);
            else if (way == 1) Game.tap("pauseButton");
            else Game.canvas.hideNotify();
            Game.waitFor(() -> Game.num("state") == 1);
            assertTrue(Game.flag("paused") && Game.flag("hasSavedGame"));
            ByteBuffer record = ByteBuffer.wrap(Game.record());
            assertEquals(111, record.capacity());
            assertEquals(Game.num("terrain"), record.getInt(4));
            assertEquals(Game.num("score"), record.getInt(8));
            // The record is 111 bytes, with terrain at offset 4, score at 8 and the two settings
            // bytes at 109 and 110.
            assertEquals(1, record.get(109));
            assertEquals(1, record.get(110));
            int millis = Game.num("elapsedMillis");
            Game.sleep(200);
            // The clock stays still while paused.
            assertEquals(millis, Game.num("elapsedMillis"));
        }
    }

    @Test
    public void continueResumesTheRunWithoutCountingMenuTime() throws Exception {
        Game.start();
        Game.newGame();
        Game.waitFor(() -> Game.num("score") > 0);
        Game.waitFor(() -> hazard(0).x < 0);
        Game.key(Game.SOFT_LEFT);
        int score = Game.num("score");
        int millis = Game.num("elapsedMillis");
        Game.sleep(1000);
        Game.tap("continueButton");
        assertEquals(2, Game.num("state"));
        assertEquals(score, Game.num("score"));
        // The second spent in the menu must not be added to the clock.
        assertTrue(Game.num("elapsedMillis") - millis < 500);
    }

    @Test
    public void settingsSwitchByKeysAndTouchAndAreSaved() throws Exception {
        Game.start();
        Game.tap("optionButton");
        // UP then SELECT in the options reaches the sound setting and switches it off.
        Game.key(Game.UP);
        Game.key(Game.SELECT);
        assertFalse(Game.flag("soundEnabled"));
        Game.key(Game.DOWN);
        Game.key(Game.DOWN);
        Game.key(Game.SELECT);
        assertFalse(Game.flag("vibrationEnabled"));
        Game.tap("soundOffButton");
        assertTrue(Game.flag("soundEnabled"));
        Game.tap("vibrateOffButton");
        assertTrue(Game.flag("vibrationEnabled"));
        Game.tap("vibrateOnButton");
        Game.key(Game.SOFT_RIGHT);
        assertEquals(1, Game.num("state"));
        // Leaving the options writes the settings into the record.
        assertEquals(1, Game.record()[109]);
        assertEquals(0, Game.record()[110]);

        Game.tap("optionButton");
        Game.tap("soundOnButton");
        // The pause button also leaves the options and saves them.
        Game.tap("pauseButton");
        assertEquals(1, Game.num("state"));
        assertEquals(0, Game.record()[109]);
    }

    @Test
    public void helpAndAboutOpenFromTheMenuAndReturn() throws Exception {
        Game.start();
        for (int item = 3; item <= 4; item++) {
            for (int way = 0; way < 2; way++) {
                while (Game.num("menuSelection") != item) Game.key(Game.DOWN);
                Game.key(Game.SELECT);
                // Selection 3 opens state 4 and 4 opens state 5, both by key.
                assertEquals(item + 1, Game.num("state"));
                if (way == 0) Game.key(Game.SOFT_RIGHT);
                else Game.tap("pauseButton");
                assertEquals(1, Game.num("state"));
            }
        }
    }
}
