import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitEntryDestroysTheMidlet() throws Exception {

        Emulator.start();
        assertSame(GameMidlet.instance, MIDletBridge.getCurrentMIDlet());

        TextScreen menu = (TextScreen) Emulator.current();
        // Up from the first entry wraps to the last, exit.
        Emulator.key(-1);
        assertEquals(5, menu.selectedIndex);

        // Once destroyed, the MIDlet's display takes no more events, so the key is sent alone.
        Emulator.run(() -> menu.keyPressed(-5));
        // The emulator's current MIDlet changes once this one is destroyed.
        assertNotSame(GameMidlet.instance, MIDletBridge.getCurrentMIDlet());
    }
}
