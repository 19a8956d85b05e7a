/*
 * Plays one fight against a scripted server: the server's lines build the units and the item menu,
 * keys choose actions, and the test reads the commands the MIDlet sends. The tests run in name
 * order on one shared battle, so each one starts where the previous one left the menu, the units
 * and the effects.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A fight from the server's lines to the commands sent, its effects, auto fight, pet and end. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest extends Emu {
    @BeforeClass
    public static void setUp() throws Exception {
        startInGame();
        send("<r>fight");
        // In each person line the third field is the unit id used in the commands, so "attack 11"
        // targets the first wolf.
        send("<r>person 021: 张三,54,1,100,100,0");
        send("<r>person 121: 野狼,61,11,100,50,0");
        // The test expects this unit, whose name starts with ':', to stand in the back row.
        send("<r>person 122: :野狼王,61,12,100,50,0");
        // Char 24 ends the drawn text of an entry; t3 expects the entry with suffix s0 to ask for
        // a target and the entry with suffix s2 to be sent at once.
        send("<r>item <menu(x:item )(g:b)>物品|[1]红药水\u0018s0|[9]烟雾\u0018s2");
        waitFor(() -> AppState.screen instanceof BattleView && battle().units.size() == 3);
    }

    static BattleView battle() {
        return (BattleView) AppState.screen;
    }

    /**
     * Effects advance only as frames are painted, so this paints up to 300 times, 10 ms apart,
     * before it asserts the condition.
     */
    static void paintUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300 && !done.call(); i++) {
            paint();
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    @Test
    public void t1_attackChoosesATargetAndCancelReopensTheMenu() throws Exception {
        assertEquals(0, battle().menuCursor);
        assertTrue(battle().countdown > 20);
        Image shot = paint();
        boolean countdownSeen = false;
        // The scan looks for any white pixel in a 16 by 13 area just right of centre at the
        // bottom, where the countdown is drawn.
        for (int x = AppState.screenWidth / 2; x < AppState.screenWidth / 2 + 16; x++) {
            for (int y = AppState.screenHeight - 13; y < AppState.screenHeight; y++) {
                countdownSeen |= pixel(shot, x, y) == 0xffffff;
            }
        }
        assertTrue("the countdown shows beside the soft keys", countdownSeen);
        assertTrue(((BattleUnit) battle().units.elementAt(2)).backRow);
        // Fire on entry 0 selects the first enemy, down moves to the next one, and SOFT2 goes back
        // to the menu.
        key(FIRE);
        assertTrue(((BattleUnit) battle().units.elementAt(1)).selected);
        key(DOWN);
        assertTrue(((BattleUnit) battle().units.elementAt(2)).selected);
        key(SOFT2);
        waitFor(() -> battle().menuCursor == 0);
        key(FIRE);
        key(FIRE);
        assertEquals("attack 11", read());
    }

    @Test
    public void t2_effectsPlayToTheirEndAndTheMenuReturns() throws Exception {
        // The seven lines queue five effects; "lm" sets a unit's hp, and unit 99 is in no fight.
        send("<r>act1,0,1,11");
        send("<r>act2,2,11,slash,,-25");
        send("<r>act4,6,11");
        send("<r>lm,11,0,50");
        send("<r>lm,99,1,1");
        send("<r>act4,7,99");
        send("<r>act9,8");
        waitFor(() -> battle().effects.size() == 5);
        BattleUnit wolf = (BattleUnit) battle().units.elementAt(1);
        BattleUnit king = (BattleUnit) battle().units.elementAt(2);
        assertEquals(0, wolf.hp);
        assertEquals("a unit not in the fight changes no other", 100, king.hp);
        // The menu stays hidden (-1) while effects play, and "eft" is sent once they are done.
        assertEquals(-1, battle().menuCursor);
        paintUntil(() -> battle().effects.isEmpty() && battle().menuCursor == 0);
        assertTrue(wolf.dead);
        assertFalse(king.dead);
        assertEquals("eft", read());
    }

    @Test
    public void t3_itemsChooseTargetsOrGoAtOnce() throws Exception {
        key(DOWN);
        key(FIRE);
        waitFor(() -> top() != null);
        key('1');
        // Target 0 is the player, whose id 1 ends the command.
        waitFor(() -> battle().selectedTarget == 0);
        key(FIRE);
        assertEquals("item 1 1", read());
        battle().menuCursor = 1;
        key(FIRE);
        // Key '2' picks the second item entry, [9].
        key('2');
        assertEquals("item 9", read());
        // With itemName cleared, the item entry opens a panel of type 2 instead of the list.
        battle().itemName = null;
        battle().menuCursor = 1;
        key(FIRE);
        assertEquals(2, top().menuType);
        key(FIRE);
        waitFor(() -> battle().menuCursor == 0);
    }

    @Test
    public void t4_quickKeysAndAutoFight() throws Exception {
        key('1');
        assertEquals("\u001cf1", read());
        key('9');
        assertEquals("~f9", read());
        send("<r>auto 1");
        waitFor(() -> AppState.auto);
        // Auto fight hides the menu, so fire does nothing until "<r>auto 0".
        assertEquals(-1, battle().menuCursor);
        key(FIRE);
        send("<r>auto 0");
        waitFor(() -> !AppState.auto);
    }

    @Test
    public void t5_thePetActsAfterThePlayer() throws Exception {
        send("<r>ownpet1");
        send("<r>fmenu");
        waitFor(() -> battle().ownPetIndex == 1 && battle().menuCursor == 0);
        key(FIRE);
        key(DOWN);
        key(FIRE);
        assertEquals("attack 12", read());
        // After the player's attack the menu reopens for the pet, and the pet's command is sent as
        // "peta".
        assertTrue(battle().petMode);
        assertEquals(0, battle().menuCursor);
        key(FIRE);
        key(FIRE);
        assertEquals("peta 12", read());
        assertFalse(battle().petMode);
    }

    @Test
    public void t6_theFightEndsBackOnTheWorldScreen() throws Exception {
        send("<r>endfight");
        send("<r>walk");
        waitFor(() -> AppState.screen instanceof ResultScreen);
        waitFor(() -> AppState.messages.isEmpty());
    }
}
