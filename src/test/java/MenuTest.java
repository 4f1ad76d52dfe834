/*
 * Checks the first menu: the splash before it, its entries and greyed save, how up and down wrap
 * around the greyed entry, the help and company dialogs, and the line wrapping that the game's
 * text box also uses. The tests share one emulator, so each test reopens a fresh first menu.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Test
    public void splashThenMenuAfterFirstKey() throws Exception {

        assertNotNull("splash shown while loading", Emulator.splashAtStart);
        // The splash was caught in start before the first key; once the menu shows, it is gone.
        assertNull(TextScreen.splashImage);

        TextScreen menu = (TextScreen) Emulator.current();
        assertArrayEquals(new String[] {"开始游戏", "读取进度", "保存进度", "帮助信息", "公司信息", "退出程序"}, menu.menuItems);
        assertEquals(2, menu.disabledIndex);
        assertEquals("menu frame drawn", 0x202050, Emulator.pixel(Emulator.paint(), 2, 2));
    }

    @Test
    public void upAndDownWrapAndSkipGreyedSave() throws Exception {

        TextScreen menu = Emulator.firstMenu();
        // From entry 0, down never stops on the greyed entry 2 and wraps from 5 back to 0.
        int[] down = {1, 3, 4, 5, 0};
        for (int expected : down) {
            Emulator.key(-2);
            assertEquals(expected, menu.selectedIndex);
        }
        int[] up = {5, 4, 3, 1, 0};
        for (int expected : up) {
            Emulator.key(-1);
            assertEquals(expected, menu.selectedIndex);
        }
    }

    @Test
    public void helpScrollsToItsEndAndSoftKeyCloses() throws Exception {

        TextScreen menu = Emulator.firstMenu();
        // Down twice reaches help, at index 3, because entry 2 is skipped.
        Emulator.key(-2, -2, -5);
        assertEquals(GameMidlet.helpText + "\r\n", menu.dialogText);

        // scrollAtEnd is read only after a paint, so each key here is followed by one.
        Emulator.paint();
        assertFalse("help is longer than one page", menu.scrollAtEnd);
        for (int i = 0; i < 50 && !menu.scrollAtEnd; i++) {
            Emulator.key(-2);
            Emulator.paint();
        }
        assertTrue(menu.scrollAtEnd);
        int end = menu.scrollOffset;
        Emulator.key(-2);
        assertEquals("no scrolling past the end", end, menu.scrollOffset);

        Emulator.key(-6);
        assertNull(menu.dialogText);
        assertSame(menu, Emulator.current());
        // Closing the dialog keeps the menu and its selection.
        assertEquals(3, menu.selectedIndex);
    }

    @Test
    public void companyOpensAsDialog() throws Exception {

        TextScreen menu = Emulator.firstMenu();
        Emulator.key(-2, -2, -2, -5);
        assertEquals(GameMidlet.companyText + "\r\n", menu.dialogText);
        Emulator.key(-6);
        assertNull(menu.dialogText);
    }

    @Test
    public void wrapTextBreaksAtNewlinesAndWidthTakingAtLeastOneCharacter() throws Exception {

        Emulator.run(() -> {
            RpgCanvas.texts = new String[] {"ab\r\ncd\nef", "今天天气很好我们一起去公园散步吧", "xyz"};

            RpgCanvas.textOffset = 0;
            // "ab\r\ncd\nef": the first line stops before \r\n and textOffset skips both
            // characters to 4. "cd" then skips \n to 7, and "ef" ends at 9, the length.
            assertEquals("ab", RpgCanvas.wrapText(0, 1000));
            assertEquals("cd", RpgCanvas.wrapText(0, 1000));
            assertFalse(RpgCanvas.isTextFinished(0));
            assertEquals("ef", RpgCanvas.wrapText(0, 1000));
            assertTrue(RpgCanvas.isTextFinished(0));

            RpgCanvas.textOffset = 0;
            String joined = "";
            while (!RpgCanvas.isTextFinished(1)) {
                String line = RpgCanvas.wrapText(1, 50);
                assertTrue(line, TextScreen.menuFont.stringWidth(line) <= 50);
                // Each line is as long as fits: one more glyph would pass 50 unless the text is
                // done.
                assertTrue("line is filled", TextScreen.menuFont.stringWidth(line + "天") > 50 || RpgCanvas.isTextFinished(1));
                joined += line;
            }
            // With no line breaks, the pieces join back to the whole text.
            assertEquals(RpgCanvas.texts[1], joined);

            RpgCanvas.textOffset = 0;
            // A width of 0 still takes one character per call.
            assertEquals("x", RpgCanvas.wrapText(2, 0));
            assertEquals("y", RpgCanvas.wrapText(2, 0));
        });
    }
}
