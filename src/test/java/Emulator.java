import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;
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
    static final int UP = Canvas.KEY_NUM2;
    static final int DOWN = Canvas.KEY_NUM8;
    static final int LEFT = Canvas.KEY_NUM4;
    static final int RIGHT = Canvas.KEY_NUM6;
    static final int FIRE = Canvas.KEY_NUM5;
    static final int ARROW_DOWN = -2;
    static final int ARROW_LEFT = -3;
    static final int ARROW_RIGHT = -4;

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

    /**
     * Starts with this saved record in the store, answers the sound question and waits for the
     * title.
     */
    static Emulator startWithSave(byte[] record) throws Exception {
        Emulator game = start(null);
        RecordStore store = RecordStore.openRecordStore("BC4Data", true);
        store.addRecord(record, 0, record.length);
        store.closeRecordStore();
        game.soundOnToTitle();
        return game;
    }

    /**
     * A later start: answers the sound question with yes and waits for the title.
     */
    void soundOnToTitle() throws Exception {
        waitUntil("the sound question", () -> this.state() == 10);
        this.step(SOFT_LEFT);
        waitUntil("the title", () -> this.state() == 4);
    }

    /**
     * A record as the game saves it: language EN, the score and the counts of shop items 3 and
     * 4, then the stage to play next of worlds 0.., the rest as a first run leaves them.
     */
    static byte[] record(int score, int extraWorlds, int penalty, int... worldProgress) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF("EN");
        for (int world = 0; world < 7; world++) {
            out.writeByte(world < worldProgress.length ? worldProgress[world] : world >= 5 ? 0 : -1);
            out.writeBoolean(false);
        }
        out.write(new byte[3]);
        out.writeShort(score);
        out.writeByte(extraWorlds);
        out.writeByte(penalty);
        out.write(new byte[3]);
        return bytes.toByteArray();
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
        this.step(FIRE);
        this.soundOnToTitle();
    }

    /**
     * Shows another screen in the game's place, as an incoming call does, then the game again.
     */
    void loseFocusAndReturn() throws Exception {
        display().setCurrent(new Form("call"));
        waitUntil("the canvas is hidden", () -> !(Boolean) this.get("visible"));
        display().setCurrent(this.screen);
        waitUntil("the canvas is back", () -> (Boolean) this.get("visible"));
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
     * From the title: main menu, Continue and the world, until the stage's entry ends.
     */
    void continueWorld(int world) throws Exception {
        this.openMainMenu();
        this.choose(1);
        waitUntil("the world list", () -> this.number("menuType") == 3);
        this.choose(world);
        this.waitForPlay();
    }

    void waitForPlay() throws Exception {
        waitUntil("play", () -> this.state() == 1 && !(Boolean) this.get("menuOpen")
                && this.number("direction") <= 4 && this.number("fadeState") == 0);
    }

    int tile(int col, int row) throws Exception {
        return ((byte[][]) this.get("tiles"))[row][col];
    }

    String where() throws Exception {
        return this.number("tileCol") + "," + this.number("tileRow");
    }

    boolean at(int col, int row) throws Exception {
        return this.number("tileCol") == col && this.number("tileRow") == row;
    }

    private boolean resting() throws Exception {
        for (byte dir : (byte[]) this.get("boxDir")) {
            if (dir != 4) {
                return false;
            }
        }
        return this.number("moveCountdown") == 0 && !(Boolean) this.get("pushPending");
    }

    /**
     * Waits until the player stays put over several ticks: a slide or a push starts a tick after
     * the step that leads to it.
     */
    private boolean still() throws Exception {
        String before = this.where();
        boolean resting = this.resting();
        Thread.sleep(150);
        return resting && this.resting() && before.equals(this.where());
    }

    private void waitStill() throws Exception {
        waitUntil("the player rests", this::still);
    }

    /**
     * Holds the key until the player stops: at a wall, a blocking tile or a stage change.
     */
    void walk(int keyCode) throws Exception {
        display().keyPressed(keyCode);
        long end = System.currentTimeMillis() + 30000;
        int col;
        int row;
        do {
            col = this.number("tileCol");
            row = this.number("tileRow");
            Thread.sleep(400);
            if (System.currentTimeMillis() > end) {
                fail("the player never stops: at " + col + "," + row + " direction " + this.number("direction"));
            }
        } while (this.state() == 1 && this.number("direction") < 5 && (!this.at(col, row) || !this.still()));
        display().keyReleased(keyCode);
        Thread.sleep(100);
    }

    /**
     * Walks each key's way in turn.
     */
    void walk(int... keyCodes) throws Exception {
        for (int keyCode : keyCodes) {
            this.walk(keyCode);
        }
    }

    /**
     * One step, or none where the way is blocked.
     */
    void stepOnce(int keyCode) throws Exception {
        this.waitStill();
        this.hold(keyCode, 100);
        this.waitStill();
    }

    /**
     * Waits for a dialog over play and returns its text.
     */
    String dialog() throws Exception {
        waitUntil("a dialog", () -> this.state() == 2 && this.number("transitionState") == 0);
        return (String) this.get("bodyText");
    }

    /**
     * Answers the dialog with a soft key: the left one is OK or yes.
     */
    void answer(int softKey) throws Exception {
        this.step(softKey);
        waitUntil("the dialog closes", () -> this.state() != 2);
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
