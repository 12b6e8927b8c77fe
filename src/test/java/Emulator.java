import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

import static org.junit.Assert.fail;

/**
 * Starts Bobby in MicroEmulator's headless launcher, with the record store in memory, and drives
 * it with key codes as the handset does. Fields are only read, never set.
 */
final class Emulator {
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int UP = 50;
    static final int DOWN = 56;
    static final int LEFT = 52;
    static final int RIGHT = 54;
    static final int FIRE = 53;

    interface Condition {
        boolean holds() throws Exception;
    }

    final MIDlet midlet;
    final GameScreen screen;

    private Emulator(MIDlet midlet, GameScreen screen) {
        this.midlet = midlet;
        this.screen = screen;
    }

    /**
     * Starts the MIDlet. A store kept from an earlier start is handed on before the game reads
     * it, which happens only after the logo.
     */
    static Emulator start(RecordStoreManager keptStore) throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "Bobby"});
        if (keptStore != null) {
            ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(keptStore);
        }
        final Object[] current = new Object[1];
        waitUntil("the game canvas is shown", () -> (current[0] = display().getCurrent()) instanceof GameScreen);
        return new Emulator(MIDletBridge.getCurrentMIDlet(), (GameScreen) current[0]);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static RecordStoreManager store() {
        return MIDletBridge.getRecordStoreManager();
    }

    static void waitUntil(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting until " + what);
            }
            Thread.sleep(20);
        }
    }

    Object get(String name) throws Exception {
        Field field = GameScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(this.screen);
    }

    int number(String name) throws Exception {
        return ((Number) this.get(name)).intValue();
    }

    int state() throws Exception {
        return this.number("state");
    }

    String text(int index) throws Exception {
        return ((String[]) this.get("texts"))[index];
    }

    /**
     * Waits until no transition or fade runs, so the screen takes keys.
     */
    void settle() throws Exception {
        waitUntil("the screen settles", () -> this.number("transitionState") == 0 && this.number("fadeState") <= 0);
        Thread.sleep(150);
    }

    void hold(int keyCode, long millis) throws Exception {
        display().keyPressed(keyCode);
        Thread.sleep(millis);
        display().keyReleased(keyCode);
        Thread.sleep(150);
    }

    void press(int... keyCodes) throws Exception {
        for (int keyCode : keyCodes) {
            this.hold(keyCode, 120);
        }
    }

    /**
     * Settles, then presses each key once the screen takes keys again.
     */
    void step(int... keyCodes) throws Exception {
        for (int keyCode : keyCodes) {
            this.settle();
            this.press(keyCode);
        }
    }

    /**
     * First run: the language list, ENGLISH (already selected), sound on, and the title.
     */
    void firstStartToTitle() throws Exception {
        waitUntil("the language list", () -> this.state() == 12);
        this.step(FIRE, SOFT_LEFT);
        waitUntil("the title", () -> this.state() == 4);
    }

    void openMainMenu() throws Exception {
        this.settle();
        this.press(FIRE);
        waitUntil("the main menu", () -> (Boolean) this.get("menuOpen") && this.number("menuType") == 0);
    }

    /**
     * Moves the open menu's selection to the item with this action and selects it.
     */
    void choose(int action) throws Exception {
        this.settle();
        byte[] actions = (byte[]) this.get("menuActions");
        int target = -1;
        for (int index = 0; index < this.number("menuCount"); index++) {
            if (actions[index] == action) {
                target = index;
            }
        }
        if (target == -1) {
            fail("no menu item with action " + action);
        }
        while (this.number("menuIndex") != target) {
            this.press(DOWN);
        }
        this.press(FIRE);
    }

    /**
     * True once the game loop has ended and reported the MIDlet destroyed: the emulator's
     * launcher has then taken over.
     */
    boolean destroyed() {
        return MIDletBridge.getCurrentMIDlet() instanceof Launcher;
    }

    void close() throws Exception {
        if (!this.destroyed()) {
            ((Bobby) this.midlet).destroyApp(true);
            waitUntil("the MIDlet ends", this::destroyed);
        }
    }
}
