/*
 * Drives the game through Emulator to check the first-run flow and how a saved record store shapes
 * a later start. The first test answers the language list and the sound question on an empty
 * start, closes that game, then restarts with the RecordStoreManager taken from the first run and
 * expects the language list to be skipped. The second writes a two-record "BC4Data" store just
 * after start and expects one default record in its place once the language list appears.
 */
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.RecordStoreManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest {
    private Emulator game;

    @After
    public void close() throws Exception {
        this.game.close();
    }

    @Test
    public void firstStartAsksLanguageAndSoundAndSecondStartSkipsTheLanguageList() throws Exception {
        this.game = Emulator.start(null);
        assertEquals("logo fade", 11, this.game.state());
        Emulator.waitUntil("the language list", () -> this.game.state() == 12);
        assertEquals(2, this.game.number("menuType"));
        this.game.step(Emulator.SOFT_RIGHT);
        assertTrue("the language list has no cancel", (Boolean) this.game.get("menuOpen"));
        this.game.step(Emulator.FIRE);
        Emulator.waitUntil("the sound question", () -> this.game.state() == 10);
        assertEquals(4, this.game.number("screenKind"));
        this.game.step(Emulator.SOFT_LEFT);
        Emulator.waitUntil("the title", () -> this.game.state() == 4);
        assertEquals(1, this.game.number("soundOn"));
        this.game.settle();
        this.game.press('1');
        Emulator.waitUntil("the main menu", () -> (Boolean) this.game.get("menuOpen"));
        assertEquals(0, this.game.number("menuType"));

        // The store is fetched before close so the second start receives the one the first run
        // used.
        RecordStoreManager store = Emulator.store();
        this.game.close();
        this.game = Emulator.start(store);
        // States 11, 0 and 6 count as start-up here, so the wait ends on the first screen past
        // them.
        Emulator.waitUntil("the start-up ends", () -> this.game.state() != 11 && this.game.state() != 0 && this.game.state() != 6);
        assertEquals("the sound question comes first", 10, this.game.state());
        assertEquals(4, this.game.number("screenKind"));
        assertEquals("EN", this.game.get("language"));
    }

    @Test
    public void aStoreWithTwoRecordsIsReplacedByDefaultsAsAFirstRun() throws Exception {
        this.game = Emulator.start(null);
        RecordStore store = RecordStore.openRecordStore("BC4Data", true);
        store.addRecord(new byte[] {1}, 0, 1);
        store.addRecord(new byte[] {2}, 0, 1);
        store.closeRecordStore();
        Emulator.waitUntil("the language list", () -> this.game.state() == 12);
        store = RecordStore.openRecordStore("BC4Data", false);
        assertEquals(1, store.getNumRecords());
        byte[] defaults = {0, 2, 'E', 'N', 0, 0, -1, 0, -1, 0, -1, 0, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // The next record id minus one is the id of the record added last, here the defaults the
        // game wrote.
        assertArrayEquals(defaults, store.getRecord(store.getNextRecordID() - 1));
        store.closeRecordStore();
    }
}
