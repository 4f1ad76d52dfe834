/*
 * Draws and drives a full-screen menu canvas with four modes, chosen in paint by priority: the
 * splash image, scrolling dialog text, a message box, and otherwise the menu list. keyPressed
 * handles the same modes in that order. It dismisses the splash or message, scrolls or closes a
 * dialog, moves the selection with UP and DOWN while skipping disabledIndex, and on a fire key
 * calls runMenuAction. A non-null backScreen marks a game in progress. refreshMenuLabels then
 * relabels the first item and enables saving, and the back key returns to that screen. Dialog text
 * is wrapped with RpgCanvas's static text helpers.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class TextScreen extends GameCanvas {

    /**
     * When non-null, the first item resumes this screen, saving is enabled, and key -6 switches
     * back to it.
     */
    public Displayable backScreen;
    public static Font menuFont;
    /**
     * Selection marker loaded from /s.png on the first paint, or whenever tileImage is null.
     */
    public static Image cursorImage;
    /**
     * Static, so GameMidlet sets it through its local menu reference; while it is non-null, paint
     * draws only this image and the next key clears it.
     */
    public static Image splashImage;
    /**
     * Frame tiles decoded from chunk 3 on demand; nulled whenever the menu hands the display to
     * another screen, so the next paint decodes it again.
     */
    public Image tileImage;

    /**
     * Reset to 0 when a new game starts.
     */
    public static int saveSlot;

    public static byte flagByte;


    public String[] menuItems = {
            "开始游戏",
            "读取进度",
            "保存进度",
            "帮助信息",
            "公司信息",
            "退出程序"};


    public static String welcomeText;
    public int selectedIndex;
    /**
     * -1 means every item can be selected; otherwise this item is drawn grey and skipped by UP and
     * DOWN.
     */
    public int disabledIndex = -1;
    public boolean messageShown = false;
    public String messageTitle;
    public String messageDetail;
    /**
     * Non-null puts paint and keyPressed into dialog mode, where UP and DOWN scroll the text
     * instead of moving the selection.
     */
    public String dialogText;

    public Displayable dialogReturn;
    /**
     * Number of wrapped lines skipped before drawing starts.
     */
    public int scrollOffset;
    /**
     * Set by paint: true when 7 or fewer lines were drawn, which stops DOWN and fire keys from
     * scrolling further.
     */
    public boolean scrollAtEnd;

    public boolean busyFlag = false;

    public String pendingText = "";


    static {
        menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }


    public TextScreen() {
        // Passing false keeps key events flowing to keyPressed rather than only to polled key
        // states.
        super(false);
        setFullScreenMode(true);
    }


    /**
     * With no game in progress the first label is reset and item 2, the save entry, is disabled;
     * with one, every item is enabled.
     */
    public void refreshMenuLabels() {

        if (backScreen != null) {

            menuItems[0] = "继续游戏";
            disabledIndex = -1;

        } else {

            menuItems[0] = "开始游戏";
            menuItems[2] = "保存进度";

            disabledIndex = 2;
        }
    }



    public void showDialog(String text, Displayable returnScreen) {

        dialogText = text + "\r\n";
        dialogReturn = returnScreen;
        scrollOffset = 0;
        repaint();
    }


    /**
     * Checks run in a fixed order, so one key press only dismisses the splash or the message box
     * before any menu handling.
     */
    public void keyPressed(int keyCode) {

        if (GameMidlet.loading) return;


        if (splashImage != null) {

            splashImage = null;
            dialogText = null;
            repaint();
            System.gc();
            return;
        }

        if (messageShown) {

            messageShown = false;
            repaint();
            return;
        }


        // -5, -6 and -7 are raw device key codes
        if (keyCode != KEY_NUM5 && keyCode != -7 && keyCode != -5) {

            // Key -6 closes an open dialog, switching to dialogReturn if one is set, or returns to
            // backScreen when no dialog is open; the game-action handling below still runs
            // afterwards.
            if (keyCode == -6) {

                if (dialogText != null) {

                    dialogText = null;

                    if (dialogReturn != null) {

                        RpgCanvas.display.setCurrent(dialogReturn);
                        this.tileImage = null;

                    } else
                        repaint();

                } else {

                    if (null != backScreen) {

                        RpgCanvas.display.setCurrent(backScreen);
                        this.tileImage = null;
                    }
                }
            }

            int gameAction = getGameAction(keyCode);

            // With disabledIndex 2, UP from 3 lands on 2 and skips to 1; from 0 it wraps to the
            // last item, and the second check skips that item if it is the disabled one.
            if (gameAction == UP) {

                if (dialogText == null)
                    selectedIndex--;

                if (selectedIndex == disabledIndex) selectedIndex--;

                if (selectedIndex < 0) selectedIndex = menuItems.length - 1;

                if (selectedIndex == disabledIndex) selectedIndex--;

                if (scrollOffset > 0)
                    scrollOffset--;

            } else if (gameAction == DOWN) {

                if (dialogText == null)
                    selectedIndex++;

                if (selectedIndex == disabledIndex) selectedIndex++;

                if (selectedIndex > menuItems.length - 1) selectedIndex = 0;

                if (selectedIndex == disabledIndex) selectedIndex++;

                if (!scrollAtEnd)
                    scrollOffset++;
            }

            repaint();
            return;
        }


        // Reached only for KEY_NUM5, -5 or -7: runs the selected item in menu mode, or scrolls one
        // line in dialog mode.
        if (dialogText == null)
            runMenuAction(selectedIndex);
        else if (!scrollAtEnd)
            scrollOffset++;

        repaint();
    }


    /**
     * Branches on the selectedIndex field; each branch either switches screens, starts a dialog,
     * or sets messageShown for paint.
     */
    public void runMenuAction(int selectedIndex) {


        if (this.selectedIndex == 0) {


            if (null == backScreen) {


                // A new game sets level to 1 and 13 before resetGame, then opens the intro with
                // the game canvas as return screen, so key -6 on the intro starts play.
                saveSlot = 0;
                GameMidlet.instance.gameScreen.level[0] = 1;
                GameMidlet.instance.gameScreen.level[1] = 13;
                GameMidlet.instance.gameScreen.resetGame();
                GameMidlet.instance.gameScreen.clearDialogs();
                GameMidlet.instance.gameScreen.beginGame();
                showDialog(GameMidlet.introText, GameMidlet.instance.gameScreen);

            } else {

                RpgCanvas.display.setCurrent(backScreen);
            }

            this.tileImage = null;

        }


        if (this.selectedIndex == 1) {


            if (RpgCanvas.instance.loadGame()) {


                RpgCanvas tempCanvas = null;

                if (null == backScreen) {

                    tempCanvas = GameMidlet.instance.gameScreen;

                } else {

                    tempCanvas = (RpgCanvas) backScreen;
                }


                // Camera position and hero direction are saved here and written back after
                // loadLevel and activateAllSprites, so those calls cannot change the restored
                // values.
                short tempCameraX = tempCanvas.cameraX;
                short tempCameraY = tempCanvas.cameraY;
                short tempHeroDir = tempCanvas.heroDir;

                tempCanvas.loadLevel(tempCanvas.chapterId);
                tempCanvas.activateAllSprites();


                tempCanvas.cameraX = tempCameraX;
                tempCanvas.cameraY = tempCameraY;
                tempCanvas.heroDir = tempHeroDir;


                RpgCanvas.display.setCurrent(tempCanvas);
                tileImage = null;

            } else {

                // No save to load: show a message that any key dismisses.
                messageShown = true;
                messageTitle = "无可用的记录！";
                messageDetail = "";
            }


        }


        // Saving needs a game in progress, matching the item disabled by refreshMenuLabels.
        if (this.selectedIndex == 2 && null != backScreen) {


            messageShown = true;


            if (RpgCanvas.instance.saveGame()) {

                messageTitle = "保存成功！";
                messageDetail = "";

            } else {

                messageTitle = "保存失败！";
                messageDetail = "请释放存储空间";

            }

        }


        if (this.selectedIndex == 3) {

            showDialog(GameMidlet.helpText, null);
        }

        if (this.selectedIndex == 4) {

            showDialog(GameMidlet.companyText, null);
        }

        if (this.selectedIndex == 5) {

            GameMidlet.instance.destroyApp(false);
            GameMidlet.instance.notifyDestroyed();
        }
    }


    /**
     * Any message box left from before the screen was hidden is cleared each time the screen is
     * shown again.
     */
    public final void showNotify() {System.gc();

        messageShown = false;
    }


    public void paint(Graphics g) {

        g.setFont(menuFont);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());


        if (splashImage != null) {

            g.drawImage(splashImage, getWidth() / 2, getHeight() / 2, g.HCENTER | g.VCENTER);
            return;
        }

        // Lazily decodes the frame tiles and cursor after they were released when the menu was
        // last left.
        if (tileImage == null) {

            try {

                cursorImage = Image.createImage("/s.png");
            } catch (Exception ex) {}


            tileImage = GameMidlet.createImageChunk(3);
        }



        // ==========================================
        // === draw background here ===============
        // ======================================


        for (int i = 0; i < getWidth() / 16 + 1; i++) {

            // Each cell draws the image shifted up-left by 16 inside a 16x16 clip, so inner cells
            // show the image cell at (16,16), edges show (16,0), (16,32), (0,16) and (32,16), and
            // the corners show (0,0), (32,0), (0,32) and (32,32), forming a nine-piece frame.
            for (int j = 0; j < getHeight() / 16 + 1; j++) {

                g.setClip(i * 16, j * 16, 16, 16);
                g.drawImage(tileImage, i * 16 - 16, j * 16 - 16, Graphics.LEFT | Graphics.TOP);
            }

            g.setClip(i * 16, 0, 16, 16);
            g.drawImage(tileImage, i * 16 - 16, 0, Graphics.LEFT | Graphics.TOP);
            g.setClip(i * 16, getHeight() - 16, 16, 16);
            g.drawImage(tileImage, i * 16 - 16, getHeight() - 16 - 16 * 2, Graphics.LEFT | Graphics.TOP);
        }

        for (int j = 0; j < getHeight() / 16 + 1; j++) {

            g.setClip(0, j * 16, 16, 16);
            g.drawImage(tileImage, 0, j * 16 - 16, Graphics.LEFT | Graphics.TOP);
            g.setClip(getWidth() - 16, j * 16, 16, 16);
            g.drawImage(tileImage, getWidth() - 16 - 16 * 2, j * 16 - 16, Graphics.LEFT | Graphics.TOP);
        }

        g.setClip(0, 0, 16, 16);
        g.drawImage(tileImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        g.setClip(getWidth() - 16, 0, 16, 16);
        g.drawImage(tileImage, getWidth() - 16 - 16 * 2, 0, Graphics.LEFT | Graphics.TOP);
        g.setClip(0, getHeight() - 16, 16, 16);
        g.drawImage(tileImage, 0, getHeight() - 16 - 16 * 2, Graphics.LEFT | Graphics.TOP);
        g.setClip(getWidth() - 16, getHeight() - 16, 16, 16);
        g.drawImage(tileImage, getWidth() - 16 - 16 * 2, getHeight() - 16 - 16 * 2, Graphics.LEFT | Graphics.TOP);



        // ========================================
        // === draw dialog text here ===============
        // ======================================


        g.setClip(12, 10, getWidth() - 24, getHeight() - 20);

        if (dialogText != null) {

            int lineIndex = 0;
            int drawnLines = 0;

            // Slot 0 of the shared RpgCanvas text table and its offset are reused as scratch, so
            // every paint rewraps the dialog from its start.
            RpgCanvas.texts[0] = dialogText;
            RpgCanvas.textOffset = 0;

            while (!RpgCanvas.isTextFinished(0)) {

                String drawText = RpgCanvas.wrapText(0, getWidth() - 24 + 3);

                // Lines above scrollOffset are still wrapped to advance the text but not drawn;
                // each drawn line takes the font height plus 6 pixels.
                if (lineIndex >= scrollOffset) {

                    g.drawString(drawText, 12, 10 + drawnLines * (menuFont.getHeight() + 6), Graphics.LEFT | Graphics.TOP);
                    drawnLines++;
                }

                lineIndex++;
            }

            if (drawnLines > 7) scrollAtEnd = false;
            else scrollAtEnd = true;

            return;
        }


        // ========================================
        // === message goes here ===============
        // ======================================

        if (messageShown) {

            g.setColor(0xFFFFFF);
            g.drawString(messageTitle, getWidth() / 2, 35, g.HCENTER | g.TOP);

            g.drawString(messageDetail, getWidth() / 2, 55, g.HCENTER | g.TOP);

            g.drawString("按任意键返回", getWidth() / 2, getHeight() - 50, g.HCENTER | g.TOP);

            return;
        }


        // ========================================
        // === draw menu text here ===============
        // ======================================


        for (int i = 0; i < menuItems.length; i++) {


            if (i == disabledIndex) {


                g.setColor(0xCDCDCD);


            } else {

                g.setColor(0xFFFFFF);

            }


            // Items are centred around half the height: with 6 items, a 208-pixel screen and a
            // 12-pixel font, item 0 sits at 104 - 3 * 18 + 2 = 52 and item 3 at 106; the cursor
            // below uses the same formula at x 30.
            g.drawString(menuItems[i], getWidth() / 2, getHeight() / 2 + (i - menuItems.length / 2) * (menuFont.getHeight() + 6) + 2, g.HCENTER | g.TOP);
        }


        // ========================================
        // === draw selection arrow here ===============
        // ======================================


        g.drawImage(cursorImage, 30, getHeight() / 2 + (selectedIndex - (menuItems.length / 2)) * (menuFont.getHeight() + 6) + 2, Graphics.LEFT | Graphics.TOP);


    }

}
