/*
 * Drives the language choice through the emulator. A language picked from the first list or from
 * the main menu's language item must reload the 89 texts, rebuild the menu and be kept in the
 * store for the next start. Two more tests draw text with GameScreen's static glyph helpers and
 * its private drawText, and compare the lit pixels with the CJK pack or with how far the ink
 * reaches.
 */
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;
import org.microemu.RecordStoreManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LanguageTest {
    /**
     * The language list's actions: where each code starts in its name=code list.
     */
    private static final int DE = 3;
    private static final int EN = 14;
    private static final int FR = 26;
    private static final int IT = 38;
    private static final int SP = 49;
    private static final int PG = 62;

    private Emulator game;

    @After
    public void close() throws Exception {
        this.game.close();
    }

    /**
     * Text 7 is the New game label, so finding it among menuItems shows that the menu was rebuilt
     * in the new language.
     */
    private void assertMainMenuIn(String code, String newGame) throws Exception {
        Emulator.waitUntil("the main menu", () -> this.game.number("menuType") == 0 && (Boolean) this.game.get("menuOpen"));
        assertEquals(code, this.game.get("language"));
        assertEquals(newGame, this.game.text(7));
        assertTrue("redrawn in " + code, java.util.Arrays.asList((String[]) this.game.get("menuItems")).contains(newGame));
        assertEquals(89, ((String[]) this.game.get("texts")).length);
    }

    @Test
    public void eachLanguageLoadsRedrawsTheMenuAndIsSavedForTheNextStart() throws Exception {
        this.game = Emulator.start(null);
        Emulator.waitUntil("the language list", () -> this.game.state() == 12);
        this.game.choose(FR);
        Emulator.waitUntil("the sound question", () -> this.game.state() == 10);
        assertEquals("Activer le son ?", this.game.get("bodyText"));
        this.game.step(Emulator.SOFT_LEFT);
        Emulator.waitUntil("the title", () -> this.game.state() == 4);
        this.game.openMainMenu();
        this.assertMainMenuIn("FR", "Nouvelle partie");
        // Each pass opens the language list with main-menu action 12 and picks the next code; DE
        // comes last, so it is the one the restart must find.
        int[] codes = {IT, SP, PG, EN, DE};
        String[] names = {"IT", "SP", "PG", "EN", "DE"};
        String[] newGames = {"Nuova partita", "Nueva partida", "Novo jogo", "New game", "\u65b0\u6e38\u620f"};
        for (int index = 0; index < codes.length; index++) {
            this.game.choose(12);
            Emulator.waitUntil("the language list", () -> this.game.number("menuType") == 2);
            this.game.choose(codes[index]);
            this.assertMainMenuIn(names[index], newGames[index]);
        }

        // The store manager is taken before close and passed to the next start, so the saved
        // language outlives the restart in memory.
        RecordStoreManager store = Emulator.store();
        this.game.close();
        this.game = Emulator.start(store);
        // After the restart the sound question comes up with no language list before it.
        Emulator.waitUntil("the sound question", () -> this.game.state() == 10);
        assertEquals("DE", this.game.get("language"));
        assertEquals("\u6253\u5f00\u58f0\u97f3?", this.game.get("bodyText"));
    }

    @Test
    public void chineseTextDrawsFromTheCjkPackAndAMissingCharacterWithTheSystemFont() throws Exception {
        this.game = Emulator.start(null);
        Emulator.waitUntil("the language list", () -> this.game.state() == 12);
        this.game.choose(DE);
        Emulator.waitUntil("the sound question", () -> this.game.state() == 10);
        for (char c : ((String) this.game.get("bodyText")).toCharArray()) {
            // Every character from U+2E80 upward must have a positive index in the glyph table.
            assertTrue("indexed: " + c, c < 0x2e80 || GameScreen.glyphIndexOf(String.valueOf(c)) > 0);
        }

        Image image = Image.createImage(40, 20);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 40, 20);
        // One pack glyph advances the pen by 10 pixels, the width the pixel loop below checks.
        assertEquals(10, GameScreen.drawGlyphText(g, "\u65b0", 0, 0, Graphics.TOP | Graphics.LEFT));
        byte[] pack = GameScreen.loadCnPack();
        int glyph = GameScreen.glyphIndexOf("\u65b0") - 1;
        int[] row = new int[10];
        for (int y = 0; y < 10; y++) {
            image.getRGB(row, 0, 10, 0, y, 10, 1);
            // A glyph takes 20 bytes in the pack, 10 rows of 16 bits with the high byte first and
            // bit 15 as the leftmost pixel; row 3 of glyph g, for example, reads bytes g*20+6 and
            // g*20+7.
            int bits = (pack[glyph * 20 + y * 2] & 0xff) << 8 | pack[glyph * 20 + y * 2 + 1] & 0xff;
            for (int x = 0; x < 10; x++) {
                boolean set = (bits & 0x8000 >> x) != 0;
                assertEquals("pixel " + x + "," + y, set, (row[x] & 0xffffff) != 0);
            }
        }

        // A character outside the pack gives -255, and drawGlyphText then draws it with the
        // Graphics font and returns that font's width.
        assertEquals(-255, GameScreen.glyphIndexOf("\u9f8d"));
        assertEquals(g.getFont().stringWidth("\u9f8d"), GameScreen.drawGlyphText(g, "\u9f8d", 20, 2, Graphics.TOP | Graphics.LEFT));
    }

    /**
     * The rightmost lit column once the game's drawText has drawn the text at x 0 on black.
     */
    private int rightmostInk(String text) throws Exception {
        Method drawText = GameScreen.class.getDeclaredMethod("drawText", String.class, Graphics.class, int.class, int.class, boolean.class);
        drawText.setAccessible(true);
        Image image = Image.createImage(100, 20);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 100, 20);
        // Drawn at x 0, y 4 with the flag false; the scan keeps the largest column of any
        // non-black pixel, or -1 when nothing is lit.
        drawText.invoke(this.game.screen, text, g, 0, 4, false);
        int[] pixels = new int[100 * 20];
        image.getRGB(pixels, 0, 100, 0, 0, 100, 20);
        int rightmost = -1;
        for (int index = 0; index < pixels.length; index++) {
            if ((pixels[index] & 0xffffff) != 0) {
                rightmost = Math.max(rightmost, index % 100);
            }
        }
        return rightmost;
    }

    @Test
    public void lettersAfterAnAccentedCapitalAreDrawn() throws Exception {
        this.game = Emulator.start(null);
        Emulator.waitUntil("the language list", () -> this.game.state() == 12);
        int accentedEnd = this.rightmostInk("FRAN\u00c7");
        // The accented capital must not stop the drawing: the whole word has to reach more than 10
        // columns past the point where the C-cedilla alone ends.
        assertTrue("AIS after FRAN\u00c7", this.rightmostInk("FRAN\u00c7AIS") > accentedEnd + 10);
    }
}
