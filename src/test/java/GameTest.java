/*
 * Starts a game from the first menu and drives it with device key codes: -1 to -4 walk up, down,
 * left and right, as the asserted facings show, -5 selects or talks, and -6 opens or closes menus
 * and dialogs. The tests share one emulator and one RpgCanvas, so each starts over through newGame
 * or firstMenu. Positions are checked in pixels, 16 per map cell.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    /** Start on the first menu, then -6 on the intro. */
    static RpgCanvas newGame() throws Exception {
        // -5 picks the first entry, the new game, which shows the intro; -6 closes the intro into
        // the map.
        Emulator.firstMenu();
        Emulator.key(-5, -6);
        return (RpgCanvas) Emulator.current();
    }

    static void walk(int keyCode, int cells) throws Exception {
        for (int i = 0; i < cells; i++) Emulator.key(keyCode);
    }

    @Test
    public void newGameShowsIntroThenHeroAtStartCell() throws Exception {

        TextScreen menu = Emulator.firstMenu();
        Emulator.key(-5);
        assertEquals(GameMidlet.introText + "\r\n", menu.dialogText);

        Emulator.key(-6);
        RpgCanvas game = (RpgCanvas) Emulator.current();
        assertEquals(1, game.chapterId);
        assertEquals(1 * 16, game.cameraX);
        // The hero enters chapter 1 at column 1, row 13.
        assertEquals(13 * 16, game.cameraY);
        assertEquals(0, game.heroDir);

        Image screen = Emulator.paint();
        // The picture is 176 by 220, so (88, 110) lies in the hero's 16-pixel cell drawn from (80,
        // 102); 16 pixels to its left lies in the next map tile.
        assertEquals("hero at the centre", 0xC82828, Emulator.pixel(screen, 88, 110));
        assertEquals("map around it", 0x808080, Emulator.pixel(screen, 88 - 16, 110));
    }

    @Test
    public void heroTurnsWalksStopsAndTalks() throws Exception {

        RpgCanvas game = newGame();
        Emulator.key(-3);
        assertEquals("turned left", 2, game.heroDir);
        // keyPressed sets the facing before testing the cell, so the hero turns even though the
        // wall stops the step.
        assertEquals("wall left of the start", 16, game.cameraX);

        Emulator.key(Canvas.KEY_NUM6);
        assertEquals(3, game.heroDir);
        assertEquals(32, game.cameraX);
        // Left goes back to column 1, then 2 walks up to row 12.
        Emulator.key(-3, Canvas.KEY_NUM2);
        assertEquals(1, game.heroDir);
        assertEquals(12 * 16, game.cameraY);

        Emulator.key(-1);
        // The facing stays up, so the next -5 talks to the character at row 11.
        assertEquals("a character stands in the way", 12 * 16, game.cameraY);

        // Four lines whatever the glyph widths of the machine's fonts.
        RpgCanvas.texts[1] = "1\n2\n3\n4";
        Emulator.key(-5);
        // The character's text slot is 1.
        assertEquals(1, game.talkSlot);
        // With 3 lines to a box, four lines take two pages. The arrow is anchored at (174, 218),
        // so its colour tells rightArrow, more to come, from leftArrow, the end.
        assertEquals("more text follows", 0xFFFF00, Emulator.pixel(Emulator.paint(), 170, 214));
        Emulator.key(-5);
        assertEquals(1, game.talkSlot);
        assertEquals("last page", 0xFFFFFF, Emulator.pixel(Emulator.paint(), 170, 214));
        Emulator.key(-5);
        assertEquals(-1, game.talkSlot);
    }

    @Test
    public void exitsLeadThroughChaptersBackToMenu() throws Exception {

        RpgCanvas game = newGame();
        // The exit cell at column 8, row 1 loads chapter 2, and the hero again starts at column 1,
        // row 13.
        walk(-4, 7);
        walk(-1, 12);
        assertEquals(2, game.chapterId);
        assertTrue(RpgCanvas.texts[1].startsWith("守卫"));
        assertEquals(13 * 16, game.cameraY);

        // Chapter 2 is the last map in the pack, so its exit returns to a first menu with no game
        // behind it.
        walk(-4, 9);
        TextScreen menu = (TextScreen) Emulator.current();
        assertNull(menu.backScreen);
        assertEquals(TextScreen.welcomeText + "\r\n", menu.dialogText);
        assertEquals(4, RpgCanvas.gameState);

        // -6 closes the welcome text, and -5 then -6 start over in the same canvas, back in
        // chapter 1 at column 1.
        Emulator.key(-6, -5, -6);
        assertSame(game, Emulator.current());
        assertEquals(1, game.chapterId);
        assertEquals(16, game.cameraX);
    }

    @Test
    public void inGameMenuContinuesWhereItWas() throws Exception {

        RpgCanvas game = newGame();
        Emulator.key(-4, -6);
        TextScreen menu = (TextScreen) Emulator.current();
        assertSame(game, menu.backScreen);
        assertEquals("继续游戏", menu.menuItems[0]);
        // -1 means no entry is greyed.
        assertEquals("save offered", -1, menu.disabledIndex);

        Emulator.key(-5);
        assertSame(game, Emulator.current());
        assertEquals(32, game.cameraX);

        // The second -6 closes the in-game menu and goes back to the map.
        Emulator.key(-6, -6);
        assertSame(game, Emulator.current());
    }
}
