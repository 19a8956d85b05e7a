/*
 * Steps through the first run with the test as server: the network test, the quick login, then
 * creating, deleting and entering a role. The tests run in name order on one emulator, so t2
 * starts on the role list that t1 reached and t3 on the role that t2 created.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The network test, the logins and the role screens, with the test as the game server. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginTest extends Emu {
    @BeforeClass
    public static void setUp() throws Exception {
        start();
    }

    static CharSelectScreen cover() {
        return (CharSelectScreen) AppState.screen;
    }

    /** Fills the shown input form's fields and presses one of its commands. */
    static void answerForm(boolean ok, String... values) throws Exception {
        waitFor(() -> AppState.display.getCurrent() instanceof Form);
        Form form = (Form) AppState.display.getCurrent();
        for (int i = 0; i < values.length; i++) {
            ((TextField) form.get(i)).setString(values[i]);
        }
        javax.microedition.lcdui.Command[] c = { new javax.microedition.lcdui.Command("", ok
                ? javax.microedition.lcdui.Command.OK : javax.microedition.lcdui.Command.CANCEL, 1) };
        AppState.ui.commandAction(c[0], form);
    }

    @Test
    public void t1_quickLoginRunsTheNetworkTestThenLogsIn() throws Exception {
        key(FIRE);
        assertTrue(AppState.ui.busy);
        accept();
        // The first connection is the network test, which asks for type 0; its one-line answer is
        // stored as the network record.
        assertEquals("getua 0", read());
        send("net.0.ok.a.b");
        waitFor(() -> "1".equals(AppState.getProperty("ua_finish")));
        assertEquals("net.0.ok.a.b", AppState.nextUaSection(null));
        assertEquals("1", AppState.getProperty("ua_ed0"));
        // the settings page waits behind the test's dialog
        key(SOFT1);
        waitFor(() -> top() != null && top().softKeys[0].equals("\u001bsetted"));
        key(SOFT1);
        accept();
        // With no stored account the login line has an empty user and password.
        assertEquals("login \u001e", read());
        // The server's reply carries a new user and password, and the MIDlet logs in again with
        // them and stores the user.
        send("<logonu7\u001esecret");
        assertEquals("login u7\u001esecret", read());
        assertEquals("u7", AppState.getProperty("usr"));
        send("<r>charset");
        waitFor(() -> cover().state == 80);
        // Even with no roles the list has one option.
        assertEquals(1, cover().optionCount);
    }

    @Test
    public void t2_aRoleIsCreatedAndListed() throws Exception {
        key(FIRE);
        // Fire on the list opens role creation, state 60; an empty name in the form goes back to
        // it.
        assertEquals(60, cover().state);
        key(DOWN);
        key(DOWN);
        key(FIRE);
        answerForm(true, "");
        waitFor(() -> cover().state == 60);
        key(FIRE);
        answerForm(true, "张三");
        // The create line joins the sprite id and the name with ':'.
        assertEquals("<create>54:张三", read());
        send("<r>charset|[1]54:张三");
        waitFor(() -> cover().state == 80);
        assertEquals("[1]54:张三", cover().entries[0]);
        // The sprite id is the part between the last '/' and the '.' of the sprite's resource
        // name.
        assertEquals("54", cover().sprites[0].id);
        assertEquals(2, cover().optionCount);
    }

    @Test
    public void t3_aRoleIsDeletedOrEntered() throws Exception {
        key(FIRE);
        key(DOWN);
        key(FIRE);
        // The delete and enter commands use the number in brackets.
        assertEquals("del 1", read());
        send("<r>charset|[1]53:李四");
        waitFor(() -> cover().state == 80 && cover().entries[0].endsWith("李四"));
        key(FIRE);
        key(FIRE);
        assertEquals("sel 1", read());
        send("<r>walk");
        waitFor(() -> AppState.screen instanceof ResultScreen);
        // The world screen's constructor sets ui.active.
        assertTrue(AppState.ui.active);
    }
}
