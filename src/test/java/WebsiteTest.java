/*
 * Starts from the cover, sets ua_finish to 1, confirms cover entry 2 and then the panel it opens,
 * and waits until MicroEmulator holds no context for the MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Cover entry 2 opens the website and ends the program. */
public class WebsiteTest extends Emu {
    @Test
    public void websiteEndsTheProgram() throws Exception {
        start();
        AppState.setProperty("ua_finish", "1");
        ((CharSelectScreen) AppState.screen).cursor = 2;
        key(FIRE);
        waitFor(() -> top() != null);
        key(SOFT1);
        waitFor(() -> org.microemu.MIDletBridge.getMIDletContext(AppState.midlet) == null);
    }
}
