/*
 * Puts an empty 00.dat beside the test classes so that world 0 is read from it. Starting world 0
 * must then show the error alert with text 39, and once the alert is dismissed, a FIRE press must
 * end the MIDlet.
 */
import java.io.File;

import javax.microedition.lcdui.Alert;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ErrorTest {
    /**
     * An empty world 0 file, found before the real one while this test runs.
     */
    private final File brokenWorld = new File(new File(ErrorTest.class.getResource("ErrorTest.class").getPath()).getParentFile(), "00.dat");

    private Emulator game;

    @After
    public void close() throws Exception {
        // The file goes first, so an empty world cannot reach later tests, even when this one
        // fails before its end.
        this.brokenWorld.delete();
        this.game.close();
    }

    @Test
    public void aWorldFileWithoutTheStageShowsTheErrorAlertAndFiveEndsTheMidlet() throws Exception {
        this.brokenWorld.createNewFile();
        // Score, extra worlds and penalty 0 and world 0 at stage 0; main-menu action 0, then world
        // 0 from the world list, makes the game read the empty file.
        this.game = Emulator.startWithSave(Emulator.record(0, 0, 0, 0));
        this.game.openMainMenu();
        this.game.choose(0);
        Emulator.waitUntil("the world list", () -> this.game.number("menuType") == 3);
        this.game.choose(0);
        Emulator.waitUntil("the error alert", () -> Emulator.display().getCurrent() instanceof Alert);
        assertEquals(this.game.text(39), ((Alert) Emulator.display().getCurrent()).getString());
        Emulator.display().commandAction(Alert.DISMISS_COMMAND, Emulator.display().getCurrent());
        Emulator.waitUntil("the canvas is back", () -> Emulator.display().getCurrent() == this.game.screen);
        this.game.press(Emulator.FIRE);
        Emulator.waitUntil("the MIDlet ends", this.game::destroyed);
    }
}
