import org.junit.After;
import org.junit.Test;
import org.microemu.RecordStoreManager;

import static org.junit.Assert.assertEquals;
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
        assertEquals(this.game.text(30) + "1-1", this.game.get("message"));
        assertTrue("the banner shows", this.game.number("messageTimer") > 0);
        this.game.waitForPlay();
        assertEquals(2, this.game.number("targetsLeft"));
        this.game.walk(Emulator.UP, Emulator.LEFT);
        assertTrue(this.game.at(1, 1));
        this.game.walk(Emulator.ARROW_RIGHT, Emulator.ARROW_DOWN);
        assertTrue(this.game.at(5, 4));
        assertEquals(0, this.game.number("targetsLeft"));
        this.game.walk(Emulator.ARROW_LEFT);
        Emulator.waitUntil("the results", () -> this.game.state() == 7);
        String results = (String) this.game.get("textBlock");
        assertTrue(results, results.startsWith(this.game.text(31) + "##" + this.game.text(32) + "00:"));
        assertTrue(results, results.contains(this.game.text(33) + "5 "));
        assertTrue(results, results.contains(this.game.text(34) + "0" + this.game.text(36) + "0"));
        assertTrue(results, results.contains(this.game.text(35) + "0 "));
        this.game.step(Emulator.FIRE);
        this.game.waitForPlay();
        assertEquals(2, this.game.number("stage"));
        assertEquals(2, ((byte[]) this.game.get("stars"))[0]);

        RecordStoreManager store = Emulator.store();
        this.game.close();
        this.game = Emulator.start(store);
        Emulator.waitUntil("the sound question", () -> this.game.state() == 10);
        this.game.step(Emulator.SOFT_LEFT);
        Emulator.waitUntil("the title", () -> this.game.state() == 4);
        this.game.continueWorld(0);
        assertEquals(0, this.game.number("world"));
        assertEquals(2, this.game.number("stage"));
    }
}
