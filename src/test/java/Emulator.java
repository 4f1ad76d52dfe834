import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Runs GameMidlet in MicroEmulator's headless host, once per test JVM, and drives it on the
 * emulator's event thread as the device's keys and repaints would.
 */
public class Emulator {

    static Image splashAtStart;

    static synchronized void start() throws Exception {

        // Later calls find the MIDlet running and return at once.
        if (GameMidlet.instance != null) return;

        Headless.main(new String[] {"--usesystemclassloader", "GameMidlet"});
        while (GameMidlet.loading) Thread.sleep(20);
        // An empty task runs after anything loading queued on the event thread.
        run(() -> {});
        // The splash is kept now, before the first key drops it.
        splashAtStart = TextScreen.splashImage;
        // The first key leaves the splash for the menu.
        key(-5);
    }

    static void run(final Runnable task) throws InterruptedException {

        final CountDownLatch done = new CountDownLatch(1);
        RpgCanvas.display.callSerially(() -> {
            try {
                task.run();
            } finally {
                done.countDown();
            }
        });
        // Five seconds without the task finishing fails the test rather than hanging it.
        if (!done.await(5, TimeUnit.SECONDS)) throw new AssertionError("event thread stuck");
    }

    static Displayable current() {
        return RpgCanvas.display.getCurrent();
    }

    /** Presses keys on the current screen; each key's screen change is done when it returns. */
    static void key(final int... codes) throws InterruptedException {

        for (final int code : codes) {
            run(() -> {
                if (current() instanceof RpgCanvas) ((RpgCanvas) current()).keyPressed(code);
                else ((TextScreen) current()).keyPressed(code);
            });
            // A second pass lets a screen set by the key become current.
            run(() -> {});
        }
    }

    /** Paints the current screen as the device would and returns the picture. */
    static Image paint() throws InterruptedException {

        // 176 by 220, so the centre is 88, 110.
        final Image image = Image.createImage(176, 220);
        run(() -> {
            if (current() instanceof RpgCanvas) ((RpgCanvas) current()).paint(image.getGraphics());
            else ((TextScreen) current()).paint(image.getGraphics());
        });
        return image;
    }

    static int pixel(Image image, int x, int y) {

        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is masked off so colours compare as 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    /** A first menu as GameMidlet shows it: no game behind it. */
    static TextScreen firstMenu() throws InterruptedException {

        run(() -> {
            TextScreen menuScreen = new TextScreen();
            menuScreen.refreshMenuLabels();
            RpgCanvas.display.setCurrent(menuScreen);
        });
        run(() -> {});
        return (TextScreen) current();
    }
}
