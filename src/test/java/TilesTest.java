/*
 * Runs one scripted route per tile behaviour through the Emulator, each starting from a saved
 * record rather than a fresh game. play builds that record with one world's progress set to the
 * wanted stage and continues into that world. The route then mixes walk and stepOnce moves with
 * checks on the player's cell, tile ids and named game fields. All tests but the cracked-floor one
 * end in assertCleared, which waits for the results; that one instead restarts after a fall and
 * checks that the stage came back.
 */
import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Each stage that holds a tile behaviour, played from Continue with a saved record.
 */
public class TilesTest {
    /**
     * Single-letter aliases keep the routes passed to walk and stepOnce short.
     */
    private static final int U = Emulator.UP;
    private static final int D = Emulator.DOWN;
    private static final int L = Emulator.LEFT;
    private static final int R = Emulator.RIGHT;

    private Emulator game;

    @After
    public void close() throws Exception {
        this.game.close();
    }

    /**
     * The save's five-entry world progress holds 0 for world 0 and -1 elsewhere, then the chosen
     * world's slot gets the stage, so play(2, 1) gives {0, -1, 1, -1, -1} and play(0, 4) gives {4,
     * -1, -1, -1, -1}. Continue enters that world, and the stage check stops a route from running
     * on the wrong stage.
     */
    private void play(int world, int stage) throws Exception {
        int[] worldProgress = {0, -1, -1, -1, -1};
        worldProgress[world] = stage;
        this.game = Emulator.startWithSave(Emulator.record(0, 0, 0, worldProgress));
        this.game.continueWorld(world);
        assertEquals(stage, this.game.number("stage"));
    }

    /**
     * Clearing is shown only by reaching state 7, which the tests call the results.
     */
    private void assertCleared() throws Exception {
        Emulator.waitUntil("the results", () -> this.game.state() == 7);
    }

    @Test
    public void keyMowerGrassStopperAndGarage() throws Exception {
        this.play(0, 4);
        this.game.walk(D);
        assertTrue("the mower's cell refuses a player without the key", this.game.at(1, 2));
        // A refused move is expected to leave alertTimer positive right after the step.
        assertTrue(this.game.number("alertTimer") > 0);
        this.game.walk(U, R, L);
        assertTrue((Boolean) this.game.get("hasKey"));
        assertEquals(96, this.game.tile(3, 1));
        this.game.walk(D);
        assertTrue("the key switches to the mower", (Boolean) this.game.get("mowerMode"));
        assertTrue("the mower stops before tile 71", this.game.at(1, 3));
        this.game.walk(R);
        assertEquals(96, this.game.tile(3, 3));
        assertEquals("mowed target under grass", 86, this.game.tile(7, 3));
        this.game.stepOnce(D);
        this.game.walk(L);
        assertTrue("the mower stops before tile 71", this.game.at(2, 4));
        assertEquals(86, this.game.tile(6, 4));
        this.game.stepOnce(D);
        this.game.walk(L);
        assertFalse("parked in the garage", (Boolean) this.game.get("mowerMode"));
        assertEquals(3, ((byte[][]) this.game.get("tileFlags"))[5][1]);
        assertTrue(this.game.at(2, 5));
        this.game.walk(R);
        this.game.stepOnce(U);
        this.game.walk(L);
        this.game.stepOnce(U);
        this.game.walk(R);
        // Both counters are checked before the last step up, the move that precedes the results.
        assertEquals(0, this.game.number("targetsLeft"));
        assertEquals(1, this.game.number("bonusPoints"));
        this.game.stepOnce(U);
        this.assertCleared();
    }

    @Test
    public void conveyorPushesTheMowerThroughARock() throws Exception {
        this.play(1, 2);
        this.game.walk(R, L);
        this.game.stepOnce(D);
        this.game.stepOnce(D);
        assertTrue((Boolean) this.game.get("mowerMode"));
        this.game.walk(R);
        assertEquals("the rock is broken", 98, this.game.tile(5, 3));
        this.game.stepOnce(L);
        this.game.stepOnce(L);
        this.game.stepOnce(D);
        assertFalse((Boolean) this.game.get("mowerMode"));
        this.game.walk(U);
        this.game.stepOnce(L);
        this.game.stepOnce(D);
        this.game.stepOnce(R);
        this.game.walk(D);
        this.game.stepOnce(R);
        this.assertCleared();
    }

    @Test
    public void conveyorsCarryAndTheirSwitchReversesThem() throws Exception {
        this.play(1, 1);
        this.game.walk(R);
        this.game.stepOnce(D);
        this.game.stepOnce(R);
        // where() in the message reports the actual cell when the conveyor leaves the player
        // somewhere else.
        assertTrue("carried back three cells " + this.game.where(), this.game.at(2, 2));
        this.game.walk(D, L, R);
        assertTrue(this.game.at(4, 3));
        assertEquals("reversed", 76, this.game.tile(6, 2));
        assertEquals(73, this.game.tile(4, 3));
        this.game.stepOnce(U);
        this.game.stepOnce(R);
        assertTrue("carried along the conveyors", this.game.at(9, 2));
        this.game.walk(U, L, R, D);
        this.assertCleared();
    }

    @Test
    public void railsTurnWhenLeftAndTheirSwitchTurnsThemAll() throws Exception {
        this.play(2, 1);
        this.game.stepOnce(D);
        // Five single steps right after the step down; the next assertion expects (6, 2) and
        // prints where() if the player is elsewhere.
        for (int step = 0; step < 5; step++) {
            this.game.stepOnce(R);
        }
        assertTrue(this.game.where(), this.game.at(6, 2));
        assertEquals("turned when left", 47, this.game.tile(5, 2));
        this.game.stepOnce(L);
        assertTrue("a vertical rail is not entered sideways", this.game.at(6, 2));
        this.game.stepOnce(R);
        this.game.stepOnce(R);
        assertEquals(46, this.game.tile(5, 2));
        assertEquals(45, this.game.tile(7, 3));
        this.game.walk(U);
        this.game.stepOnce(D);
        this.game.walk(L, D, L);
        this.assertCleared();
    }

    @Test
    public void gatesOpenWithTheirSwitches() throws Exception {
        this.play(2, 2);
        this.game.stepOnce(D);
        this.game.walk(R);
        assertTrue("the closed gate blocks", this.game.at(4, 2));
        this.game.stepOnce(U);
        this.game.stepOnce(L);
        assertEquals(61, this.game.tile(5, 2));
        this.game.walk(D);
        assertEquals(62, this.game.tile(9, 3));
        this.game.walk(L);
        this.game.stepOnce(U);
        this.game.stepOnce(R);
        this.game.stepOnce(U);
        this.game.walk(R, U, L);
        this.game.stepOnce(D);
        this.game.walk(R, D);
        this.assertCleared();
    }

    @Test
    public void raftsCarryOverWaterAndCurrentsTurnWithTheirSwitch() throws Exception {
        this.play(3, 1);
        this.game.walk(R);
        this.game.stepOnce(D);
        assertTrue("carried down, then along the current " + this.game.where(), this.game.at(7, 3));
        this.game.stepOnce(R);
        this.game.stepOnce(D);
        this.game.stepOnce(L);
        assertEquals("currents reversed", 36, this.game.tile(3, 3));
        // The raft keeps moving after the player leaves it, so the test waits until boxX[0]
        // reaches 3 * 24, that is 72, before the next step.
        Emulator.waitUntil("the empty raft drifts back", () -> ((short[]) this.game.get("boxX"))[0] == 3 * 24);
        this.game.stepOnce(R);
        this.game.walk(U, L);
        this.game.stepOnce(D);
        this.game.walk(R, D);
        this.assertCleared();
    }

    @Test
    public void crackedFloorBecomesAHoleAndAKeyRestartsAfterTheFall() throws Exception {
        this.play(0, 6);
        this.game.walk(R);
        assertEquals(65, this.game.tile(3, 1));
        assertEquals(65, this.game.tile(5, 1));
        this.game.walk(L);
        // The fall is detected by direction becoming 5 rather than by a state change, and the HUD
        // is expected to be hidden during it.
        Emulator.waitUntil("the fall", () -> this.game.number("direction") == 5);
        assertFalse((Boolean) this.game.get("hudVisible"));
        this.game.press('1');
        this.game.waitForPlay();
        // After pressing '1' and waiting for play, the cell reads 64, not the 65 it held before
        // the fall, and the player is back at (1, 1).
        assertEquals(64, this.game.tile(3, 1));
        assertTrue(this.game.at(1, 1));
    }

    @Test
    public void bonusCellsCountInTheResultsAndTheScore() throws Exception {
        this.play(0, 5);
        this.game.stepOnce(D);
        this.game.walk(R, U, L, D, R);
        this.assertCleared();
        String results = (String) this.game.get("textBlock");
        // The results text must contain text 34 followed by "1" and then text 36 followed by "1",
        // and the whole text goes into the failure message.
        assertTrue(results, results.contains(this.game.text(34) + "1" + this.game.text(36) + "1"));
        assertEquals(1, this.game.number("score"));
    }
}
