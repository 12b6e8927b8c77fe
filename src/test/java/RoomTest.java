/*
 * Each test starts from a save built by Emulator.record, moves the player cell by cell and reads
 * the dialogs and fields that the room and the shop change. The room is entered with main-menu
 * action 20 and the shop through the question after stage 5, and each is left by walking onto an
 * exit that leads to the title or to the next stage. The shop test also reads back what was
 * written to record 1 of the store.
 */
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * World 99: the room from the main menu, the shop offered after a fifth stage, the gamble and the
 * bonus mode.
 */
public class RoomTest {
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
     * The main-menu action 20 puts the player in world 99, stage 1, under the banner text 17.
     */
    private void enterRoom(int score) throws Exception {
        this.game = Emulator.startWithSave(Emulator.record(score, 0, 0, 0));
        this.game.openMainMenu();
        this.game.choose(20);
        this.game.waitForPlay();
        assertEquals(99, this.game.number("world"));
        assertEquals(1, this.game.number("stage"));
        assertEquals(this.game.text(17), this.game.get("message"));
    }

    /**
     * Stage 5 of world 0 from Continue, cleared without its bonus cell, up to the shop question.
     */
    private void clearFifthStage(int score) throws Exception {
        this.game = Emulator.startWithSave(Emulator.record(score, 0, 0, 5));
        this.game.continueWorld(0);
        this.game.walk(R);
        this.game.stepOnce(D);
        Emulator.waitUntil("the results", () -> this.game.state() == 7);
        this.game.step(Emulator.FIRE);
        Emulator.waitUntil("the shop question", () -> this.game.state() == 10);
        assertEquals(3, this.game.number("screenKind"));
    }

    /**
     * Moving onto a shop cell opens its offer; after a yes, the cell under the player reads 93 and
     * the score has dropped.
     */
    private void buy(int move) throws Exception {
        int score = this.game.number("score");
        this.game.hold(move, 100);
        this.game.dialog();
        this.game.answer(Emulator.SOFT_LEFT);
        assertEquals(93, this.game.tile(this.game.number("tileCol"), this.game.number("tileRow")));
        assertTrue("the price is paid", this.game.number("score") < score);
    }

    @Test
    public void roomSignShowsTheScoreTheMachineRefusesUnderThreeAndTheExitGoesToTheTitle() throws Exception {
        this.enterRoom(2);
        // Two steps right and two up reach the sign, whose dialog is text 77, the score, then text
        // 78.
        this.game.stepOnce(R);
        this.game.stepOnce(R);
        this.game.stepOnce(U);
        this.game.stepOnce(U);
        assertEquals(this.game.text(77) + "2" + this.game.text(78), this.game.dialog());
        this.game.answer(Emulator.SOFT_LEFT);
        // Two steps right and one up reach the machine, which answers text 85 at a score of 2.
        this.game.stepOnce(R);
        this.game.stepOnce(R);
        this.game.stepOnce(U);
        assertEquals(this.game.text(85), this.game.dialog());
        this.game.answer(Emulator.SOFT_LEFT);
        this.game.stepOnce(D);
        this.game.walk(R);
        Emulator.waitUntil("the title", () -> this.game.state() == 4);
    }

    @Test
    public void gambleIsOfferedPaidPlayedOnceAndChangesTheScore() throws Exception {
        this.enterRoom(3);
        // At score 3 the machine's offer is text 80, then 3, then text 81, and yes marks the
        // gamble paid.
        for (int move : new int[] {R, R, R, R, U}) {
            this.game.stepOnce(move);
        }
        this.game.stepOnce(U);
        assertEquals(this.game.text(80) + "3" + this.game.text(81), this.game.dialog());
        this.game.answer(Emulator.SOFT_LEFT);
        assertTrue((Boolean) this.game.get("gamblePaid"));
        // The next step up plays it and turns tile 5,1 into 39. The score ends at 3, 6 or 0,
        // matched by texts 86, 87 and 88.
        this.game.stepOnce(U);
        String result = this.game.dialog();
        assertEquals("played once", 39, this.game.tile(5, 1));
        int score = this.game.number("score");
        assertEquals(this.game.text(score == 3 ? 86 : score == 6 ? 87 : 88), result);
        assertTrue("score " + score, score == 0 || score == 3 || score == 6);
    }

    @Test
    public void shopQuestionAnsweredNoGoesOnToTheNextStage() throws Exception {
        this.clearFifthStage(3);
        // Answering no to the shop goes straight on to world 0, stage 6.
        this.game.step(Emulator.SOFT_RIGHT);
        this.game.waitForPlay();
        assertEquals(0, this.game.number("world"));
        assertEquals(6, this.game.number("stage"));
    }

    @Test
    public void shopSellsEachItemOnceSavesItAndItsExitReturnsToTheNextStage() throws Exception {
        // A score of 145 pays for the six buys below. Yes enters the shop as world 99, stage 2,
        // under the banner text 79.
        this.clearFifthStage(145);
        this.game.step(Emulator.SOFT_LEFT);
        this.game.waitForPlay();
        assertEquals(99, this.game.number("world"));
        assertEquals(2, this.game.number("stage"));
        assertEquals(this.game.text(79), this.game.get("message"));
        this.game.stepOnce(U);
        this.game.stepOnce(U);
        this.game.stepOnce(U);
        this.buy(R);
        this.game.stepOnce(R);
        this.buy(R);
        assertEquals(2, this.game.number("extraWorlds"));
        this.game.stepOnce(U);
        this.buy(U);
        this.game.stepOnce(L);
        this.buy(L);
        this.game.stepOnce(R);
        this.game.stepOnce(R);
        this.game.stepOnce(R);
        this.buy(R);
        this.game.stepOnce(D);
        this.buy(D);
        // The sixth buy plays the penalty piece as endType 2 and sets penalty to 1; key 1 returns
        // to the shop with 10 points left.
        Emulator.waitUntil("the penalty piece", () -> this.game.state() == 8);
        assertEquals(2, this.game.number("endType"));
        assertEquals(1, this.game.number("penalty"));
        this.game.settle();
        this.game.press('1');
        Emulator.waitUntil("back in the shop", () -> this.game.state() == 1);
        assertEquals(10, this.game.number("score"));
        this.game.stepOnce(R);
        this.game.hold(R, 100);
        String tooDear = this.game.dialog();
        // At 10 points the next cell's dialog ends with text 75, and tile 8,3 stays 92, unsold.
        assertTrue(tooDear, tooDear.endsWith(this.game.text(75)));
        this.game.answer(Emulator.SOFT_LEFT);
        assertEquals(92, this.game.tile(8, 3));

        RecordStore store = RecordStore.openRecordStore("BC4Data", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        // writeUTF("EN") takes 4 bytes and the 7 worlds take a progress byte and a flag each, so
        // byte 18 starts the 3 item bytes. The score's high and low bytes, extraWorlds and penalty
        // follow.
        int owned = 4 + 14;
        assertEquals("hints, speed and music 2 owned", "[1, 1, 1]", java.util.Arrays.toString(java.util.Arrays.copyOfRange(record, owned, owned + 3)));
        assertEquals("score 10, extraWorlds 2, penalty 1", "[0, 10, 2, 1]", java.util.Arrays.toString(java.util.Arrays.copyOfRange(record, owned + 3, owned + 7)));

        // Down and right through the exit lead to world 0, stage 6, at 1,1, where the bought
        // second music plays.
        this.game.walk(D, R);
        this.game.waitForPlay();
        assertEquals(0, this.game.number("world"));
        assertEquals(6, this.game.number("stage"));
        assertTrue(this.game.at(1, 1));
        assertEquals("/ingame2.mid", this.game.get("currentMusic"));
        // Holding right with the bought speed turns on fastStep, and the bought hints blink at
        // hintX 168, column 7 of 24-pixel cells.
        Emulator.display().keyPressed(R);
        Emulator.waitUntil("a fast step", () -> (Boolean) this.game.get("fastStep"));
        Emulator.display().keyReleased(R);
        Emulator.waitUntil("the hint blinks on the bonus cell under grass", () -> this.game.number("hintX") == 7 * 24);

        // Pause-menu actions 31, 32 and 30 switch the hints off, the music back to 1 and the speed
        // off. After quitting, the world list holds 7 entries.
        this.game.step(Emulator.SOFT_LEFT);
        this.game.choose(31);
        Emulator.waitUntil("hints off", () -> !(Boolean) this.game.get("hintsOn"));
        this.game.choose(32);
        Emulator.waitUntil("music 1", () -> "/ingame1.mid".equals(this.game.get("currentMusic")));
        this.game.choose(30);
        Emulator.waitUntil("speed off", () -> !(Boolean) this.game.get("speedOn"));
        this.game.choose(8);
        this.game.step(Emulator.SOFT_LEFT);
        Emulator.waitUntil("the title", () -> this.game.state() == 4);
        this.game.openMainMenu();
        this.game.choose(0);
        Emulator.waitUntil("the world list", () -> this.game.number("menuType") == 3);
        assertEquals("worlds 0..6", 7, this.game.number("menuCount"));
    }

    @Test
    public void keyCodeInTheRoomOffersTheBonusModeStarHashAddsFiveAndThePauseMenuClearsTheStage() throws Exception {
        this.enterRoom(0);
        // A 0 in the middle of the code makes it fail, and no dialog appears; typed without the 0,
        // 1 3 7 9 brings up the bonus question.
        this.game.press('1', '3', '0', '7', '9');
        Thread.sleep(500);
        assertEquals("a wrong key resets the code", 1, this.game.state());
        this.game.press('1', '3', '7', '9');
        assertEquals("\u542f\u52a8\u4f5c\u5f0a\u6a21\u5f0f?", this.game.dialog());
        this.game.answer(Emulator.SOFT_LEFT);
        assertTrue((Boolean) this.game.get("bonusEnabled"));
        // With the bonus on, star then hash adds 5 to the score, and a digit between them makes
        // the pair add nothing.
        this.game.press('*', '#');
        assertEquals(5, this.game.number("score"));
        this.game.press('*', '0', '#');
        assertEquals(5, this.game.number("score"));
        this.game.stepOnce(D);
        this.game.walk(R);
        Emulator.waitUntil("the title", () -> this.game.state() == 4);
        this.game.openMainMenu();
        this.game.choose(0);
        Emulator.waitUntil("the world list", () -> this.game.number("menuType") == 3);
        this.game.choose(0);
        this.game.waitForPlay();
        // The bonus is still on in world 0, and pause-menu action 99 there goes straight to the
        // results with the menu closed.
        this.game.step(Emulator.SOFT_LEFT);
        this.game.choose(99);
        Emulator.waitUntil("the results", () -> this.game.state() == 7);
        assertFalse((Boolean) this.game.get("menuOpen"));
    }
}
