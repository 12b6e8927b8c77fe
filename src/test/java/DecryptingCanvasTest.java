/*
 * Checks that a DecryptingCanvas's run method returns by itself within 10 seconds once the canvas
 * is shown inside a started emulator.
 */
import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertFalse;

public class DecryptingCanvasTest {
    private Emulator game;

    @After
    public void close() throws Exception {
        this.game.close();
    }

    @Test
    public void runEndsOnceTheCanvasWasShownForItsDuration() throws Exception {
        this.game = Emulator.start(null);
        DecryptingCanvas canvas = new DecryptingCanvas();
        Emulator.display().setCurrent(canvas);
        Emulator.waitUntil("the canvas is shown", canvas::isShown);
        // A daemon thread, so a run that never ends cannot keep the JVM alive after the assertion
        // fails.
        Thread run = new Thread(canvas);
        run.setDaemon(true);
        run.start();
        run.join(10000);
        assertFalse("run() still loops after 10 s", run.isAlive());
    }
}
