import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The record store is new in each test JVM, so the test of loading with no save runs first. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    /** -6 opens the in-game menu; down twice reaches save. */
    static TextScreen save() throws Exception {
        Emulator.key(-6, -2, -2, -5);
        return (TextScreen) Emulator.current();
    }

    @Test
    public void loadBeforeAnySaveShowsNoRecord() throws Exception {

        TextScreen menu = Emulator.firstMenu();
        // Down once reaches load.
        Emulator.key(-2, -5);
        assertTrue(menu.messageShown);
        assertEquals("无可用的记录！", menu.messageTitle);
        // The message shows on the menu, which stays current.
        assertSame(menu, Emulator.current());
    }

    @Test
    public void saveShowsSuccess() throws Exception {

        GameTest.newGame();
        TextScreen menu = save();
        assertTrue(menu.messageShown);
        assertEquals("保存成功！", menu.messageTitle);
    }

    @Test
    public void savedPlaceLoadsBackInGameAndAfterNewStart() throws Exception {

        RpgCanvas game = GameTest.newGame();
        GameTest.walk(-4, 7);
        GameTest.walk(-1, 12);
        // One right and one up: column 2, row 12, facing up, in chapter 2.
        Emulator.key(-4, -1);
        assertEquals(2, game.chapterId);
        save();

        // Walk elsewhere and load from the in-game menu: down once reaches load.
        Emulator.key(-2, -6, -4, -4, -2, -6, -2, -5);
        assertSame(game, Emulator.current());
        assertEquals(2, game.chapterId);
        assertEquals(2 * 16, game.cameraX);
        assertEquals(12 * 16, game.cameraY);
        assertEquals("facing up", 1, game.heroDir);

        // The last exit ends the game; load from the new first menu.
        GameTest.walk(-2, 1);
        GameTest.walk(-4, 8);
        // Back at a first menu, with chapterId at 1 again.
        assertNull(((TextScreen) Emulator.current()).backScreen);
        assertEquals(1, game.chapterId);
        // -6 closes the welcome text, then down once and select load.
        Emulator.key(-6, -2, -5);
        assertSame(game, Emulator.current());
        assertEquals(2, game.chapterId);
        // Loading from the first menu also brings back chapter 2's texts.
        assertTrue(RpgCanvas.texts[1].startsWith("守卫"));
        assertEquals(2 * 16, game.cameraX);
        assertEquals(12 * 16, game.cameraY);
        assertEquals(1, game.heroDir);
    }
}
