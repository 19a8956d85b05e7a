/*
 * Checks the cover page's entries, lists, help, settings and panel frame on a 240 by 320 device.
 * No run order is fixed, so each test that moves the cursor sets it back to 0, and the stored
 * values are checked by reloading the properties.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The cover page: start, cursor, connection type, help, game settings, framed panels. */
public class CoverTest extends Emu {
    @BeforeClass
    public static void setUp() throws Exception {
        start();
    }

    static CharSelectScreen cover() {
        return (CharSelectScreen) AppState.screen;
    }

    @Test
    public void startsOnTheCoverWithItsVersion() {
        assertTrue(AppState.screen instanceof CharSelectScreen);
        assertEquals(0, cover().state);
        // The version and the screen size come from the jad and the device file that Emu.start
        // supplies.
        assertEquals("1.0.0", AppState.version);
        assertEquals(240, AppState.screenWidth);
        assertEquals(320, AppState.screenHeight);
    }

    @Test
    public void cursorWrapsOverSixEntries() {
        cover().cursor = 0;
        // Up from 0 wraps to the last of six entries; left and right also move the cursor.
        key(UP);
        assertEquals(5, cover().cursor);
        key(DOWN);
        assertEquals(0, cover().cursor);
        key(LEFT);
        key(RIGHT);
        key(RIGHT);
        assertEquals(1, cover().cursor);
        cover().cursor = 0;
    }

    @Test
    public void connectionTypeIsPickedAndStored() throws Exception {
        cover().cursor = 3;
        key(FIRE);
        MenuPanel menu = top();
        // The reserved title rows are not counted among the five connection types, and the list
        // opens on the current type.
        assertEquals(5, menu.items.size() - menu.reservedCount);
        assertEquals(AppState.netMode, menu.selectedIndex);
        // If the list starts at type 0 and wraps, seven steps over five entries give 7 mod 5 = 2.
        keys(DOWN, 7);
        key(FIRE);
        waitFor(() -> AppState.netMode == 2);
        assertTrue(AppState.ui.menus.isEmpty());
        // Reloading the properties shows that the type was written to the store, not just kept in
        // memory.
        AppState.loadProperties();
        assertEquals("2", AppState.getProperty("netMode"));
        cover().cursor = 0;
    }

    @Test
    public void helpShowsTheHelpFileUntilOk() throws Exception {
        cover().cursor = 4;
        key(FIRE);
        MenuPanel help = top();
        assertEquals(2, help.menuType);
        // the title row, then at least a row for each of the help file's nine lines
        assertEquals(1, help.reservedCount);
        assertTrue(help.items.size() > 9);
        // ESC followed by a space is a colour code that is not a digit, so the soft key label is
        // drawn in the default colour.
        assertEquals("\u001b ", help.softKeys[0]);
        key(SOFT1);
        assertTrue(AppState.ui.menus.isEmpty());
        assertFalse(AppState.ui.busy);
        cover().cursor = 0;
    }

    @Test
    public void gameSettingsStoreTheNameDisplayMode() throws Exception {
        CharSelectScreen cover = cover();
        cover.cursor = 5;
        key(FIRE);
        assertTrue(AppState.screen instanceof SettingsScreen);
        // Down moves to the second mode, 3; fire stores it and returns to the same cover object.
        key(DOWN);
        key(FIRE);
        assertSame(cover, AppState.screen);
        assertEquals(3, AppState.nameDisplay);
        AppState.loadProperties();
        assertEquals("3", AppState.getProperty("nameDisplay"));
        cover.cursor = 0;
    }

    @Test
    public void menusAreFramedWithTheTou5Sheet() throws Exception {
        AppState.ui.showMenu("<menu>标题|[a]甲|[b]乙");
        MenuPanel menu = top();
        assertEquals(-3, menu.mode);
        Image shot = paint();
        // the sheet's border colour at the frame's top-left corner, its inside colour within
        assertEquals(0xc46b82, pixel(shot, menu.x, menu.top - 2));
        assertEquals(0xf0e0c8, pixel(shot, menu.x + 4, menu.top + menu.bottom - menu.top - 3));
        key(SOFT2);
    }
}
