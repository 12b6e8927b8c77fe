/*
 * Plays through world 0 in the emulator. A new game's first stage is walked to its results and on
 * to stage 2, and that progress must survive a restart. Other tests cover the map view, pausing by
 * losing focus and the pause menu's items, and the last stage's ending, which unlocks world 1 and
 * the gallery.
 */
import org.junit.After;
import org.junit.Test;
import org.microemu.RecordStoreManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PlayTest {
    private Emulator game;

    @After
    public void close() throws Exception {
        this.game.close();
    }

    @Test
    public void newGameFirstStageToResultsAndNextStageAndContinueAfterRestart() throws Exception {
        this.game = Emulator.start(null);
        this.game.firstStartToTitle();
        this.game.openMainMenu();
        this.game.choose(0);
        Emulator.waitUntil("the world list", () -> this.game.number("menuType") == 3);
        this.game.choose(0);
        Emulator.waitUntil("stage 1-1", () -> this.game.state() == 1);
        // The stage banner is text 30 followed by 1-1, and it shows while messageTimer is above 0.
        assertEquals(this.game.text(30) + "1-1", this.game.get("message"));
        assertTrue("the banner shows", this.game.number("messageTimer") > 0);
        this.game.waitForPlay();
        assertEquals(2, this.game.number("targetsLeft"));
        // The player slides until stopped. Keypad keys reach 1,1, then the arrow key codes reach
        // 5,4 with both targets done, and left from there ends the stage.
        this.game.walk(Emulator.UP, Emulator.LEFT);
        assertTrue(this.game.at(1, 1));
        this.game.walk(Emulator.ARROW_RIGHT, Emulator.ARROW_DOWN);
        assertTrue(this.game.at(5, 4));
        assertEquals(0, this.game.number("targetsLeft"));
        this.game.walk(Emulator.ARROW_LEFT);
        Emulator.waitUntil("the results", () -> this.game.state() == 7);
        String results = (String) this.game.get("textBlock");
        // The results join their lines with ## and start with text 31, then text 32 and a time
        // under a minute; the other lines hold 5 after text 33 and zeros after texts 34 to 36.
        assertTrue(results, results.startsWith(this.game.text(31) + "##" + this.game.text(32) + "00:"));
        assertTrue(results, results.contains(this.game.text(33) + "5 "));
        assertTrue(results, results.contains(this.game.text(34) + "0" + this.game.text(36) + "0"));
        assertTrue(results, results.contains(this.game.text(35) + "0 "));
        // FIRE leaves the results for stage 2, and world 0's progress is already 2 at that point.
        this.game.step(Emulator.FIRE);
        this.game.waitForPlay();
        assertEquals(2, this.game.number("stage"));
        assertEquals(2, ((byte[]) this.game.get("worldProgress"))[0]);

        // After the restart, Continue must open world 0 at stage 2, read from the kept store.
        RecordStoreManager store = Emulator.store();
        this.game.close();
        this.game = Emulator.start(store);
        this.game.soundOnToTitle();
        this.game.continueWorld(0);
        assertEquals(0, this.game.number("world"));
        assertEquals(2, this.game.number("stage"));
    }

    @Test
    public void mapViewPauseMenuAndLosingFocus() throws Exception {
        // A save with world 0's next stage at 2, reached through Continue.
        this.game = Emulator.startWithSave(Emulator.record(0, 0, 0, 2));
        this.game.continueWorld(0);
        String start = this.game.where();
        // FIRE in play opens the map; a held key then moves the camera target while the player's
        // cell stays the same.
        this.game.step(Emulator.FIRE);
        assertTrue((Boolean) this.game.get("mapVisible"));
        int cameraX = this.game.number("targetX");
        this.game.hold(Emulator.RIGHT, 600);
        assertTrue("the keys move the camera", this.game.number("targetX") > cameraX);
        assertEquals("and not the player", start, this.game.where());
        this.game.step(Emulator.FIRE);
        assertFalse((Boolean) this.game.get("mapVisible"));

        // Hiding the canvas pauses play and switches sound off; any key, here 1, resumes.
        this.game.loseFocusAndReturn();
        assertTrue("losing focus pauses", (Boolean) this.game.get("paused"));
        assertEquals("and switches sound off", 0, this.game.number("soundOn"));
        this.game.press('1');
        Emulator.waitUntil("a key resumes", () -> !(Boolean) this.game.get("paused"));

        // Walking right moves the player off the start cell, so the restart below can be seen to
        // put the player back.
        this.game.walk(Emulator.RIGHT);
        this.game.step(Emulator.SOFT_LEFT);
        Emulator.waitUntil("the pause menu", () -> (Boolean) this.game.get("menuOpen"));
        assertEquals(1, this.game.number("menuType"));
        // With the pause menu open, hiding and showing the canvas must leave the Long in elapsedMs
        // unchanged.
        long banked = (Long) this.game.get("elapsedMs");
        this.game.loseFocusAndReturn();
        assertEquals("the open menu had stopped the timer: hiding banks nothing more", banked, this.game.get("elapsedMs"));
        // The pause-menu actions used are 11 sound, 10 help, 6 restart and 8 quit. Help returns to
        // the open pause menu, and quit asks first with screenKind 0.
        this.game.choose(11);
        Emulator.waitUntil("sound on", () -> this.game.number("soundOn") == 1);
        this.game.choose(10);
        Emulator.waitUntil("the help", () -> this.game.state() == 9);
        this.game.step(Emulator.SOFT_RIGHT);
        Emulator.waitUntil("the pause menu again", () -> this.game.state() == 1 && (Boolean) this.game.get("menuOpen"));
        this.game.choose(6);
        this.game.waitForPlay();
        assertEquals("restarted", start, this.game.where());
        this.game.step(Emulator.SOFT_LEFT);
        this.game.choose(8);
        Emulator.waitUntil("the quit question", () -> this.game.state() == 10);
        assertEquals(0, this.game.number("screenKind"));
        this.game.step(Emulator.SOFT_RIGHT);
        Emulator.waitUntil("the pause menu again", () -> this.game.state() == 1 && (Boolean) this.game.get("menuOpen"));
        this.game.choose(8);
        Emulator.waitUntil("the quit question", () -> this.game.state() == 10);
        this.game.step(Emulator.SOFT_LEFT);
        Emulator.waitUntil("the title", () -> this.game.state() == 4);
    }

    @Test
    public void lastStageShowsTheEndingUnlocksTheNextWorldAndTheGallery() throws Exception {
        // Progress 10 puts world 0 on its last stage. World 1 is still locked, so choosing it
        // shows screenKind 2, and the left soft key returns to the world list.
        this.game = Emulator.startWithSave(Emulator.record(0, 0, 0, 10));
        this.game.openMainMenu();
        this.game.choose(0);
        Emulator.waitUntil("the world list", () -> this.game.number("menuType") == 3);
        this.game.choose(1);
        Emulator.waitUntil("the locked-world screen", () -> this.game.state() == 10);
        assertEquals(2, this.game.number("screenKind"));
        this.game.step(Emulator.SOFT_LEFT);
        Emulator.waitUntil("the world list again", () -> this.game.state() == 4 && (Boolean) this.game.get("menuOpen"));
        assertEquals(3, this.game.number("menuType"));
        this.game.step(Emulator.SOFT_RIGHT);
        Emulator.waitUntil("the main menu", () -> this.game.number("menuType") == 0);
        this.game.choose(1);
        Emulator.waitUntil("the world list", () -> this.game.number("menuType") == 3);
        this.game.choose(0);
        this.game.waitForPlay();
        assertEquals(10, this.game.number("stage"));
        this.game.walk(Emulator.RIGHT);
        this.game.stepOnce(Emulator.DOWN);
        Emulator.waitUntil("the results", () -> this.game.state() == 7);
        this.game.step(Emulator.FIRE);
        Emulator.waitUntil("the ending", () -> this.game.state() == 8);
        // The ending has endType 0. It marks world 0 finished and raises world 1's progress from
        // -1 to 0.
        assertEquals(0, this.game.number("endType"));
        assertTrue(((boolean[]) this.game.get("worldFinished"))[0]);
        assertEquals("world 1 unlocked", 0, ((byte[]) this.game.get("worldProgress"))[1]);
        this.game.settle();
        this.game.press('1');
        Emulator.waitUntil("the title", () -> this.game.state() == 4);
        this.game.openMainMenu();
        // Main-menu action 5 shows the gallery as endType 1, and key 1 leaves it for the title.
        this.game.choose(5);
        Emulator.waitUntil("the gallery", () -> this.game.state() == 8 && this.game.number("endType") == 1);
        this.game.settle();
        this.game.press('1');
        Emulator.waitUntil("the title", () -> this.game.state() == 4);
    }
}
