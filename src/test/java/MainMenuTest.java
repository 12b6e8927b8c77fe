/*
 * Before each test, starts a fresh game and goes to the main menu over the title. Four items are
 * checked: paging and scrolling in the help, the about text, the sound toggle and the exit
 * question.
 */
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MainMenuTest {
    private Emulator game;

    @Before
    public void openMainMenu() throws Exception {
        this.game = Emulator.start(null);
        this.game.firstStartToTitle();
        this.game.openMainMenu();
    }

    @After
    public void close() throws Exception {
        this.game.close();
    }

    /**
     * State 4 and an open menu are both needed, and menu type 0 tells the main menu apart from the
     * other menus.
     */
    private void assertBackInMainMenu() throws Exception {
        Emulator.waitUntil("the main menu again", () -> this.game.state() == 4 && (Boolean) this.game.get("menuOpen"));
        assertEquals(0, this.game.number("menuType"));
    }

    @Test
    public void helpPagesTurnAndWrapScrollAndASoftKeyCloses() throws Exception {
        this.game.choose(10);
        Emulator.waitUntil("the help", () -> this.game.state() == 9);
        assertEquals(0, this.game.number("helpPage"));
        // Left from page 0 wraps to the last page, 15, and two presses of right from there wrap
        // past it to page 1.
        this.game.step(Emulator.LEFT);
        assertEquals(15, this.game.number("helpPage"));
        this.game.step(Emulator.RIGHT, Emulator.RIGHT);
        assertEquals(1, this.game.number("helpPage"));
        assertEquals(this.game.text(47), this.game.get("bodyText"));
        assertTrue("page 1 is longer than the screen", this.game.number("maxScroll") > 0);
        // Page 1 scrolls, so down moves the scroll position by 2 and up brings it back to 0.
        this.game.step(Emulator.DOWN);
        assertEquals(2, this.game.number("scrollPos"));
        this.game.step(Emulator.UP);
        assertEquals(0, this.game.number("scrollPos"));
        this.game.step(Emulator.SOFT_RIGHT);
        this.assertBackInMainMenu();
    }

    @Test
    public void aboutShowsItsTextUntilAKey() throws Exception {
        this.game.choose(3);
        Emulator.waitUntil("the about text", () -> this.game.state() == 5);
        assertEquals(this.game.text(40), this.game.get("bodyText"));
        this.game.step(Emulator.FIRE);
        this.assertBackInMainMenu();
    }

    @Test
    public void soundItemSwitchesTheMusicAndItsLabel() throws Exception {
        // On the title the music is /title.mid. With sound off the music is cleared and the label
        // of item 11 becomes text 11 plus text 10; with sound on again it becomes text 11 plus
        // text 9.
        assertEquals("/title.mid", this.game.get("currentMusic"));
        this.game.choose(11);
        Emulator.waitUntil("sound off", () -> this.game.number("soundOn") == 0);
        int index = this.game.number("menuIndex");
        assertEquals(this.game.text(11) + this.game.text(10), ((String[]) this.game.get("menuItems"))[index]);
        assertNull(this.game.get("currentMusic"));
        this.game.choose(11);
        Emulator.waitUntil("sound on", () -> this.game.number("soundOn") == 1);
        assertEquals(this.game.text(11) + this.game.text(9), ((String[]) this.game.get("menuItems"))[index]);
        assertEquals("/title.mid", this.game.get("currentMusic"));
    }

    @Test
    public void exitAsksFirstNoReturnsAndYesEndsTheMidlet() throws Exception {
        this.game.choose(4);
        Emulator.waitUntil("the exit question", () -> this.game.state() == 10);
        // screenKind 1 marks the exit question. The right soft key answers no and returns to the
        // menu, and the left one answers yes and ends the MIDlet.
        assertEquals(1, this.game.number("screenKind"));
        this.game.step(Emulator.SOFT_RIGHT);
        this.assertBackInMainMenu();
        assertFalse(this.game.destroyed());
        this.game.choose(4);
        Emulator.waitUntil("the exit question", () -> this.game.state() == 10);
        this.game.step(Emulator.SOFT_LEFT);
        Emulator.waitUntil("the MIDlet ends", this.game::destroyed);
    }
}
