/*
 * Runs the game as a MIDlet and loads its packed data before play begins. startApp reads every
 * resource chunk into the static resourceChunks and headerChunks arrays, then shows a TextScreen
 * with splash images. It builds the RpgCanvas, copies four text strings out of it and keeps the
 * splash up for at least two seconds. It then loads sprites and two palette-patched arrow images
 * and clears the static loading flag, which TextScreen.keyPressed checks to ignore keys until
 * then. createImageChunk decodes a chunk and frees most chunks once decoded. returnToMenu swaps in
 * a fresh menu and resets the game canvas.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

    public static GameMidlet instance;

    public RpgCanvas gameScreen;

    public static Image tileSheet;


    public static Image[] imageCache = new Image[12];


    public GameMidlet() {

        instance = this;
    }

    public void startApp() {

        // startApp can be called again after a pause, and a non-null resourceChunks means loading
        // has already run, so it returns at once.
        if (resourceChunks != null) return;

        // Mask 0xFFFFFFF has bits 0 to 27 set, so every resource chunk up to the 28th is read.
        loadResources(0, 0xFFFFFFF);

        // The flag stays true until the end of startApp, so key presses on the menu are dropped
        // while images and sprites load.
        loading = true;

        long now = System.currentTimeMillis();


        RpgCanvas.display = Display.getDisplay(this);

        TextScreen menuScreen = new TextScreen();
        menuScreen.refreshMenuLabels();

        // Chunk 0 and then chunk 1 are shown as splash images; both are freed after decoding
        // because their indices are below 7 and are neither 3 nor 4.
        menuScreen.splashImage = createImageChunk(0);
        Display.getDisplay(this).setCurrent(menuScreen);


        gameScreen = new RpgCanvas();


        // loadText runs with chapterId set to 240, and the first four entries of texts are then
        // copied into the static strings used by the menu.
        gameScreen.chapterId = 240;
        gameScreen.loadText();
        menuScreen.splashImage = createImageChunk(1);
        introText = gameScreen.texts[0];
        helpText = gameScreen.texts[1];
        companyText = gameScreen.texts[2];
        menuScreen.welcomeText = gameScreen.texts[3];



        // The loop that follows spins until at least 2000 ms have passed since now was read, so
        // the second splash stays visible for that long.
        System.gc();


        while (System.currentTimeMillis() - now < 2000);


        menuScreen.repaint();


        gameScreen.loadSprites();

        // Chunk 4 is patched from header slot 24 and chunk 5 from header slot 0 before decoding.
        gameScreen.leftArrow = loadPatchedImage(4, 24);
        gameScreen.rightArrow = loadPatchedImage(5, 0);


        loading = false;

    }


    public final void returnToMenu(byte flag) {

        RpgCanvas.gameState = 4;

        TextScreen menuScreen = new TextScreen();
        menuScreen.refreshMenuLabels();
        Display.getDisplay(this).setCurrent(menuScreen);
        // The dialog gets no return screen, so dismissing it only clears the text and leaves the
        // menu showing.
        menuScreen.showDialog(TextScreen.welcomeText, null);

        gameScreen.resetGame();
        gameScreen.clearDialogs();
    }


    public final void pauseApp() {}

    public final void destroyApp(boolean unconditional) {}


    public static String introText;
    public static String helpText;
    public static String companyText;


    public static boolean loading = true;


    public static byte [] [] resourceChunks;
    public static byte [] [] headerChunks;


    /**
     * Chunks 0, 1, 2, 5 and 6 are dropped after decoding to free memory; chunks 3, 4 and 7 upward
     * are kept so they can be decoded again, as TextScreen.paint does with chunk 3 each time its
     * tileImage is null.
     */
    public static final Image createImageChunk(int index) {

        Image image = Image.createImage(resourceChunks[index], 0, resourceChunks[index].length);

        if (index < 7 && index != 3 && index != 4) resourceChunks[index] = null;

        return image;
    }


    /**
     * The first two bytes of the header slot are a big-endian offset: bytes 0x01 and 0x20 give
     * 288, so the tag goes at 284 to 287 and header bytes 2 onward are copied from 288 onward. A
     * headerSlot of 0xff skips patching.
     */
    public static final Image loadPatchedImage(int chunkIndex, int headerSlot) {

        if (headerSlot != 0xff) {

            int index = headerChunks[headerSlot][0] * 256 + headerChunks[headerSlot][1];

            // restore the "PLTE" chunk tag before the palette data
            resourceChunks[chunkIndex][index - 4] = 80;
            resourceChunks[chunkIndex][index - 3] = 76;
            resourceChunks[chunkIndex][index - 2] = 84;
            resourceChunks[chunkIndex][index - 1] = 69;

            for (int d = 2; d < headerChunks[headerSlot].length; d++) {

                resourceChunks[chunkIndex][index - 2 + d] = headerChunks[headerSlot][d];
            }
        }

        return createImageChunk(chunkIndex);
    }


    /**
     * The stream holds 3 ignored bytes, a chunk count, a header count, then a two-byte big-endian
     * size for each chunk, then each chunk's data after one ignored byte. The first headerCount
     * chunks fill headerChunks; later chunks map to successive bits of chunkMask. Any exception is
     * swallowed.
     */
    public static final void loadResources(int headerOffset, int chunkMask) {

        try {

            tileSheet = Image.createImage("/s.png");

            DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream("/ojp"));


            // skip leading 3 bytes
            stream.read();
            stream.read();
            stream.read();


            int totalChunks = stream.read();
            int headerCount = stream.read();

            // resourceChunks is allocated only on the first call, while headerChunks is replaced
            // on every call.
            if (resourceChunks == null)
                resourceChunks = new byte[totalChunks - headerCount][];

            headerChunks = new byte[headerCount][];


            short[] chunkSize = new short[totalChunks];


            int chunkFlag = 1;


            for (int i = 0; i < totalChunks; i++) {

                chunkSize[i] = (short) (stream.read() * 256 + stream.read());


                if (i < headerCount)
                    headerChunks[i] = new byte[chunkSize[i]];


                // With headerOffset 0 and headerCount 3, chunk 3 is bit 0 and goes to
                // resourceChunks[0], chunk 4 is bit 1, and so on.
                if (i >= headerOffset + headerCount) {

                    if ((chunkFlag & chunkMask) > 0) {

                        resourceChunks[i - headerCount] = new byte[chunkSize[i]];
                    }

                    chunkFlag <<= 1;
                }
            }


            chunkFlag = 1;


            for (int i = 0; i < totalChunks; i++) {


                // Each loaded chunk clears its bit, so once every requested chunk is read the mask
                // reaches zero and the rest of the stream is left unread.
                if (chunkMask <= 0) break;


                // Skips the single byte that precedes each chunk's data.
                stream.read();


                if (i >= headerOffset + headerCount) {

                    if ((chunkFlag & chunkMask) > 0) {

                        stream.readFully(resourceChunks[i - headerCount]);

                        chunkMask &= ~chunkFlag;

                    } else
                        stream.skipBytes(chunkSize[i]);


                    chunkFlag <<= 1;

                } else if (i < headerCount) {

                    stream.readFully(headerChunks[i]);

                } else

                    stream.skipBytes(chunkSize[i]);
            }


            stream.close();
            stream = null;

            chunkSize = null;

            System.gc();

        } catch (Exception ex) {}

    }


}
