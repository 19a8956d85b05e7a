/*
 * Drives the cover's account entry through its input form, with the test acting as the game
 * server. The tests run in name order and share the emulator's state: t2 starts on the cursor that
 * t1 left at 1, and t3 expects the account that t2 stored to fill the form.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Account login from the form, its empty-field return, the role list's way back, the website. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountTest extends Emu {
    @BeforeClass
    public static void setUp() throws Exception {
        start();
        // the network test has run before
        AppState.setProperty("ua_finish", "1");
    }

    static CharSelectScreen cover() {
        return (CharSelectScreen) AppState.screen;
    }

    @Test
    public void t1_anEmptyPasswordReturnsToTheCover() throws Exception {
        // Entry 1 of the cover opens the account panel; SOFT1 then brings up the form.
        cover().cursor = 1;
        key(FIRE);
        waitFor(() -> top() != null);
        key(SOFT1);
        LoginTest.answerForm(true, "bob", "");
        // Once the queued messages are handled, no user is stored and the cover is back in state
        // 0.
        waitFor(() -> AppState.messages.isEmpty());
        assertNull(AppState.getProperty("usr"));
        assertEquals(0, cover().state);
    }

    @Test
    public void t2_theFormStoresTheAccountAndLogsIn() throws Exception {
        key(FIRE);
        waitFor(() -> top() != null);
        key(SOFT1);
        LoginTest.answerForm(true, "bob", "pw1");
        accept();
        assertEquals("login bob\u001epw1", read());
        assertEquals("pw1", AppState.getProperty("pwd"));
        // A charset line listing one role moves the cover to its role list, state 80, and SOFT2
        // goes back to state 0.
        send("<r>charset|[1]54:张三");
        waitFor(() -> cover().state == 80);
        key(SOFT2);
        assertEquals(0, cover().state);
    }

    @Test
    public void t3_theFormIsFilledWhenAnAccountIsStored() throws Exception {
        cover().cursor = 1;
        key(FIRE);
        waitFor(() -> top() != null);
        key(SOFT1);
        waitFor(() -> AppState.display.getCurrent() instanceof javax.microedition.lcdui.Form);
        javax.microedition.lcdui.Form form = (javax.microedition.lcdui.Form) AppState.display.getCurrent();
        // The form's two fields come from the stored account; cancelling it returns to state 0.
        assertEquals("bob", ((javax.microedition.lcdui.TextField) form.get(0)).getString());
        assertEquals("pw1", ((javax.microedition.lcdui.TextField) form.get(1)).getString());
        LoginTest.answerForm(false);
        waitFor(() -> AppState.messages.isEmpty());
        assertEquals(0, cover().state);
    }
}
