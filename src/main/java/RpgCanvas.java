import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * The game screen: a chapter's map around the hero, its characters and their text box. Chunk 7
 * of the pack holds the texts, chunk 7 + id the map of chapter id.
 */
public class RpgCanvas extends GameCanvas {

    public static Display display;
    public static RpgCanvas instance;

    public static String[] texts;
    public static int textOffset;
    public static int gameState;

    public int chapterId;
    /** Column and row of the cell where the hero enters a chapter. */
    public int[] level = new int[2];
    /** The hero's place on the map in pixels, and its facing: 0 down, 1 up, 2 left, 3 right. */
    public short cameraX, cameraY, heroDir;

    public Image leftArrow, rightArrow;
    public Image heroImage, spriteImage;

    /** Chunk of the chapter: width, height, the cells row by row, then the characters. */
    public byte[] mapData;
    public boolean[] spriteActive;

    /** Text slot of the open text box, -1 when it is closed, and where its page starts. */
    public int talkSlot = -1;
    public int pageOffset;

    static final int[] DX = {0, 0, -1, 1};
    static final int[] DY = {1, -1, 0, 0};
    static final int BOX_LINES = 3;
    static final String STORE_NAME = "save";


    public RpgCanvas() {
        super(false);
        setFullScreenMode(true);
        instance = this;
    }


    /**
     * Chunk 7 is, for each chapter, its id, its string count and the strings in readUTF form.
     */
    public void loadText() {

        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameMidlet.resourceChunks[7]));

            // Chapters are read in order until the id matches. Running off the end throws
            // EOFException, caught below, so an id with no texts leaves texts as it was.
            while (true) {

                int id = in.readUnsignedByte();
                String[] strings = new String[in.readUnsignedByte()];

                // A chapter that does not match is still read through, as readUTF is the only way
                // past its strings.
                for (int i = 0; i < strings.length; i++)
                    strings[i] = in.readUTF();

                if (id == chapterId) {
                    texts = strings;
                    return;
                }
            }
        } catch (IOException ex) {}
    }


    /**
     * The next line of texts[slot] from textOffset that fits width; a line break ends it and is
     * skipped. At least one character is taken.
     */
    public static String wrapText(int slot, int width) {

        String text = texts[slot];
        int start = textOffset;
        int end = start;

        // end == start lets the first character in even when it is wider than width, so each call
        // moves on. The width test measures start through end inclusive.
        while (end < text.length() && text.charAt(end) != '\n' && !text.startsWith("\r\n", end)
                && (end == start || TextScreen.menuFont.substringWidth(text, start, end + 1 - start) <= width))
            end++;

        // The break after the line is consumed: from 0 in "ab\r\ncd" the line is "ab" and
        // textOffset becomes 4.
        textOffset = end + (text.startsWith("\r\n", end) ? 2 : text.startsWith("\n", end) ? 1 : 0);

        return text.substring(start, end);
    }


    public static boolean isTextFinished(int slot) {

        return textOffset >= texts[slot].length();
    }


    public void loadSprites() {

        heroImage = GameMidlet.createImageChunk(2);
        spriteImage = GameMidlet.createImageChunk(6);
    }


    public void resetGame() {

        chapterId = 1;
        mapData = null;
        spriteActive = null;
        cameraX = cameraY = heroDir = 0;
        clearDialogs();
    }


    public void beginGame() {

        loadLevel(chapterId);
        activateAllSprites();
    }


    /**
     * The characters come in inactive; the hero stands at the level cell, facing down.
     */
    public void loadLevel(int id) {

        chapterId = id;
        loadText();

        mapData = GameMidlet.resourceChunks[7 + id];
        // The byte after the cells is the character count; for a 10 by 14 map it is mapData[142].
        spriteActive = new boolean[mapData[2 + mapData[0] * mapData[1]]];

        // Cell (1, 13) puts the hero at 16, 208.
        cameraX = (short) (level[0] * 16);
        cameraY = (short) (level[1] * 16);
        heroDir = 0;
        clearDialogs();
    }


    public void activateAllSprites() {

        for (int i = 0; i < spriteActive.length; i++)
            spriteActive[i] = true;
    }


    public void clearDialogs() {

        talkSlot = -1;
    }


    /** The cell byte at column, row; outside the map it is a wall (1). */
    int cellAt(int col, int row) {

        if (col < 0 || row < 0 || col >= mapData[0] || row >= mapData[1]) return 1;

        return mapData[2 + row * mapData[0] + col];
    }


    /** Byte k (0 column, 1 row, 2 text slot) of character i. */
    int spriteByte(int i, int k) {

        // Characters follow the count byte, three bytes each: on a 10 by 14 map byte 1 of
        // character 2 is mapData[3 + 140 + 6 + 1] = mapData[150].
        return mapData[3 + mapData[0] * mapData[1] + i * 3 + k];
    }


    /** The active character at column, row, or -1. */
    int spriteAt(int col, int row) {

        for (int i = 0; i < spriteActive.length; i++)
            if (spriteActive[i] && spriteByte(i, 0) == col && spriteByte(i, 1) == row) return i;

        return -1;
    }


    public void keyPressed(int keyCode) {

        if (keyCode == -6) {

            // The menu gets this canvas as backScreen, which makes it the in-game menu.
            TextScreen menuScreen = new TextScreen();
            menuScreen.backScreen = this;
            menuScreen.refreshMenuLabels();
            display.setCurrent(menuScreen);
            return;
        }

        int col = cameraX / 16;
        int row = cameraY / 16;

        if (keyCode == KEY_NUM5 || keyCode == -5 || keyCode == -7) {

            // With the box open the select keys turn the page. wrapPage without Graphics only
            // measures it, and the box closes after the last page.
            if (talkSlot >= 0) {

                wrapPage(null, 0);
                pageOffset = textOffset;

                if (isTextFinished(talkSlot)) clearDialogs();

            } else {

                // Otherwise talk to an active character in the cell the hero faces.
                int sprite = spriteAt(col + DX[heroDir], row + DY[heroDir]);

                if (sprite >= 0) {

                    talkSlot = spriteByte(sprite, 2);
                    pageOffset = 0;
                }
            }

            repaint();
            return;
        }

        int gameAction = getGameAction(keyCode);
        // 2, 8, 4 and 6 walk too, also where the device gives them no game action.
        int dir = gameAction == DOWN || keyCode == KEY_NUM8 ? 0 : gameAction == UP || keyCode == KEY_NUM2 ? 1
                : gameAction == LEFT || keyCode == KEY_NUM4 ? 2 : gameAction == RIGHT || keyCode == KEY_NUM6 ? 3 : -1;

        // While the box is open, direction keys do nothing, not even turn the hero.
        if (dir < 0 || talkSlot >= 0) return;

        // The hero turns even when the step below is blocked.
        heroDir = (short) dir;
        col += DX[dir];
        row += DY[dir];
        int cell = cellAt(col, row);

        // Cell 1 and active characters block the step; cell 2 is an exit to the next chapter.
        if (cell != 1 && spriteAt(col, row) < 0) {

            cameraX = (short) (col * 16);
            cameraY = (short) (row * 16);

            if (cell == 2) {

                // The pack holds no map after the last chapter.
                if (7 + chapterId + 1 < GameMidlet.resourceChunks.length) {

                    loadLevel(chapterId + 1);
                    activateAllSprites();

                } else {

                    GameMidlet.instance.returnToMenu((byte) 0);
                    return;
                }
            }
        }

        repaint();
    }


    /**
     * Wraps the open page from pageOffset, drawing its lines from top when g is given; textOffset
     * ends past the page.
     */
    void wrapPage(Graphics g, int top) {

        // Each call starts the page again from pageOffset, so paint and the select key wrap the
        // same lines.
        textOffset = pageOffset;

        for (int i = 0; i < BOX_LINES && !isTextFinished(talkSlot); i++) {

            String line = wrapText(talkSlot, getWidth() - 8);

            if (g != null)
                g.drawString(line, 4, top + 4 + i * (TextScreen.menuFont.getHeight() + 2), Graphics.LEFT | Graphics.TOP);
        }
    }


    public void paint(Graphics g) {

        int w = getWidth();
        int h = getHeight();

        // The hero stands at the centre; the map is shifted by the camera.
        int originX = w / 2 - 8 - cameraX;
        // With a width of 176 and cameraX 16, originX is 56, so column 1 lands at 72 = 176 / 2 -
        // 8, under the hero.
        int originY = h / 2 - 8 - cameraY;

        g.setColor(0);
        g.fillRect(0, 0, w, h);

        // Rows and columns start at the first one on screen and stop at the screen edge or the map
        // end. Outside the map stays black.
        for (int row = Math.max(0, -originY / 16); row < mapData[1] && originY + row * 16 < h; row++)
            for (int col = Math.max(0, -originX / 16); col < mapData[0] && originX + col * 16 < w; col++)
                g.drawRegion(GameMidlet.tileSheet, 0, cellAt(col, row) * 16, 16, 16, 0,
                        originX + col * 16, originY + row * 16, Graphics.LEFT | Graphics.TOP);

        for (int i = 0; i < spriteActive.length; i++)
            if (spriteActive[i])
                g.drawImage(spriteImage, originX + spriteByte(i, 0) * 16, originY + spriteByte(i, 1) * 16, Graphics.LEFT | Graphics.TOP);

        // The hero's sheet has one 16-pixel row per facing, in heroDir order.
        g.drawRegion(heroImage, 0, heroDir * 16, 16, 16, 0, w / 2 - 8, h / 2 - 8, Graphics.LEFT | Graphics.TOP);

        if (talkSlot >= 0) {

            // The box holds BOX_LINES lines of font height + 2, plus 8 pixels of margin, at the
            // bottom.
            int top = h - BOX_LINES * (TextScreen.menuFont.getHeight() + 2) - 8;

            g.setColor(0x000080);
            g.fillRect(0, top, w, h - top);
            g.setColor(0xFFFFFF);
            g.setFont(TextScreen.menuFont);

            wrapPage(g, top);

            // wrapPage has just left textOffset past this page, so the arrow shows whether more
            // text follows.
            g.drawImage(isTextFinished(talkSlot) ? leftArrow : rightArrow, w - 2, h - 2, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }


    /** Keeps the game's place as the one record of the store. */
    public boolean saveGame() {

        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(chapterId);
            out.writeShort(cameraX);
            out.writeShort(cameraY);
            out.writeShort(heroDir);
            // The record is 10 bytes: chapterId as an int, then cameraX, cameraY and heroDir as
            // shorts.
            byte[] record = bytes.toByteArray();

            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);

            try {
                // The first record added gets id 1, so later saves overwrite that one record.
                if (store.getNumRecords() == 0)
                    store.addRecord(record, 0, record.length);
                else
                    store.setRecord(1, record, 0, record.length);
            } finally {
                store.closeRecordStore();
            }
            return true;

        } catch (Exception ex) {
            // Any failure, of the store or the stream, reports false.
            return false;
        }
    }


    /** False when nothing has been saved. */
    public boolean loadGame() {

        try {
            // Without a store, opening with false throws, which gives false below.
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, false);

            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                // This method sets the fields only; it loads no map or texts.
                chapterId = in.readInt();
                cameraX = in.readShort();
                cameraY = in.readShort();
                heroDir = in.readShort();
            } finally {
                store.closeRecordStore();
            }
            return true;

        } catch (Exception ex) {
            return false;
        }
    }
}
