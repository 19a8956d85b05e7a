/*
 * Checks how the world screen turns server menu, dialog and chat lines into panels, and keys into
 * commands. The tests run in name order on one session and share AppState, so each starts from
 * what the one before left, and t7 clears the menus afterwards.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Server menus, their groups, inputs and dialogs, and chat lines in the world screen. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest extends Emu {
    static final String WORLD = "<menu(g:a)(c:[ look]查看|[ talk]交谈|[ trade]交易)>{p}新手村|[news]看新闻"
            + "|[npc 7]王老板\u0018z|[npc 8]铁匠\u001801|[people]附近的人";

    @BeforeClass
    public static void setUp() throws Exception {
        startInGame();
        waitFor(() -> AppState.screen instanceof ResultScreen);
    }

    @Test
    public void t1_aMenuEntrySendsItsCommand() throws Exception {
        send(WORLD);
        waitFor(() -> top() != null);
        assertEquals(WORLD, AppState.groupStack.peek());
        key(UP);
        // UP from the first entry wraps to the last of four, index 3.
        assertEquals(3, top().selectedIndex);
        key(DOWN);
        key('1');
        assertEquals("news", read());
        assertNull(top());
    }

    @Test
    public void t2_optionsSubmenusUseTheMenuLabels() throws Exception {
        // FIRE with no menu open sends "?".
        key(FIRE);
        assertEquals("?", read());
        send(WORLD);
        waitFor(() -> top() != null);
        key('2');
        assertEquals(3, top().subMenu.items.size());
        key(DOWN);
        key(FIRE);
        // Entry and option commands are joined as they stand: "npc 7" plus " talk", with its
        // leading space, gives "npc 7 talk".
        assertEquals("npc 7 talk", read());
        key(FIRE);
        assertEquals("?", read());
        send(WORLD);
        waitFor(() -> top() != null);
        key('3');
        assertEquals(2, top().subMenu.items.size());
        key(SOFT2);
        assertNull(top().subMenu);
        key(SOFT2);
        assertEquals("?", read());
    }

    @Test
    public void t3_keyLabelGroupsGoBackUpWithTheRightSoftKey() throws Exception {
        AppState.groupStack.push(WORLD);
        send("<menu(x:near )(g:c)>附近的人|[p1]李四\u0018abg;[gift]送花");
        waitFor(() -> top() != null && top().shortcutKey == 'c');
        key(FIRE);
        waitFor(() -> top() != null && top().shortcutKey == 'd');
        MenuPanel group = top();
        // p1's letters a, b and g plus the gift entry after the semicolon make four rows.
        assertEquals(4, group.items.size() - group.reservedCount);
        key('3');
        // The x: prefix, the entry command and the chosen letter: "near p1 g".
        assertEquals("near p1 g", read());
        AppState.ui.menus.addElement(group);
        key(SOFT2);
        waitFor(() -> top() != null && top().shortcutKey == 'c');
        key(SOFT2);
        waitFor(() -> top() != null && top().shortcutKey == 'a');
        // Backing out from group c to group a sends the prefix plus "?".
        assertEquals("near ?", read());
        key(SOFT2);
        assertEquals("?", read());
    }

    @Test
    public void t4_inputEntriesAskForText() throws Exception {
        send("<menu(@)(x:talk )(g:c)>说话|[1你要说什么？]对大家说|[\u001ctalk_smile]微笑");
        waitFor(() -> top() != null);
        key('1');
        LoginTest.answerForm(true, "大家好");
        assertEquals("talk 大家好", read());
        send("<menu(@)(x:talk )(g:c)>说话|[1你要说什么？]对大家说|[\u001ctalk_smile]微笑");
        waitFor(() -> top() != null);
        key('2');
        assertEquals("\u001ctalk_smile", read());
    }

    @Test
    public void t5_dialogSoftKeysSendTheirCommands() throws Exception {
        send("<pmg(x:notice )(c:[ok]知道了|[more]更多)>公告\u001d欢迎");
        send("<pmg>第二个对话框");
        waitFor(() -> top() != null);
        assertTrue(AppState.ui.busy);
        // The second dialog waits while the first is open, so only one panel is stacked.
        assertEquals(1, AppState.ui.menus.size());
        key(SOFT2);
        assertEquals("notice more", read());
        waitFor(() -> top() != null && top().softKeys == null);
        key(FIRE);
        assertFalse(AppState.ui.busy);
    }

    @Test
    public void t6_chatLinesShowAndScroll() throws Exception {
        for (int i = 1; i <= 5; i++) {
            send((i % 2 == 0 ? "<smg>" : "<msg>") + "第" + i + "句");
        }
        waitFor(() -> AppState.ui.lines.size() == 5);
        assertEquals("第1句", AppState.ui.lines.elementAt(0));
        assertTrue(AppState.ui.scrolling);
        waitFor(() -> AppState.ui.lineIndex == 2 && !AppState.ui.scrolling);
    }

    @Test
    public void t7_pagesMoveBySteps() throws Exception {
        StringBuffer menu = new StringBuffer("<menu>长列表");
        for (int i = 0; i < 30; i++) {
            menu.append("|[c").append(i).append("]第").append(i).append("项");
        }
        AppState.ui.showMenu(menu.toString());
        // Painting sets scrollIndex and lastVisibleIndex, from which the page size is read.
        paint();
        int shown = top().lastVisibleIndex - top().scrollIndex + 1;
        key(RIGHT);
        // RIGHT moves the selection one page, so from 0 it lands on the count that was shown.
        assertEquals(shown, top().selectedIndex);
        paint();
        key(LEFT);
        assertEquals(0, top().selectedIndex);
        AppState.ui.menus.removeAllElements();
    }
}

