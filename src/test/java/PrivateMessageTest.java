/*
 * Drives private-message handling through one session: setUp feeds four incoming messages from two
 * senders, and the tests run in name order, each building on the contacts the one before left. A
 * fresh ChatProtocol is checked beside AppState.chatProtocol so the counts also cover what a new
 * instance finds.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Private messages: stored, listed, read, answered and deleted. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PrivateMessageTest extends Emu {
    @BeforeClass
    public static void setUp() throws Exception {
        startInGame();
        // The last two lines repeat message id 103; waiting for an unread total of 3 shows the
        // repeat is counted once.
        send("<imold(im:101\u001d2001\u001d小红\u001d北京)>你好");
        send("<imold(im:102\u001d2001\u001d小红\u001d北京)>在吗");
        send("<imold(im:103\u001d2002\u001d老王\u001d上海)>收购");
        send("<imold(im:103\u001d2002\u001d老王\u001d上海)>收购");
        waitFor(() -> AppState.chatProtocol.unreadTotal == 3);
    }

    @Test
    public void t1_messagesAreStoredAndListed() throws Exception {
        assertEquals(2, new ChatProtocol().contacts.size());
        queue("\u001b<imshow".substring(1));
        MenuPanel list = top();
        assertEquals("\u001b<imAcc ", list.prefix);
        assertEquals(4, list.items.size() - list.reservedCount);
    }

    @Test
    public void t2_lookMarksReadAndReplyIsSent() throws Exception {
        key('3');
        key(FIRE);
        waitFor(() -> top() != null && top().menuType == 7);
        // Reading the opened contact's two messages drops the total from 3 to 1, so the contact
        // opened is sender 2001, the one with two messages.
        assertEquals(1, AppState.chatProtocol.unreadTotal);
        assertEquals(0, AppState.chatProtocol.currentContact.unread);
        int rows = top().items.size();
        key(SOFT1);
        LoginTest.answerForm(true, "好的");
        assertEquals("\u0016xxim 2001 say 好的", read());
        waitFor(() -> top() != null && top().items.size() > rows);
        // The two received messages plus the reply.
        assertEquals(3, AppState.chatProtocol.currentContact.msgs.size());
        key(SOFT1);
        LoginTest.answerForm(true, "");
        waitFor(() -> top() != null && top().menuType == 7);
        key(SOFT2);
        waitFor(() -> top() != null && top().menuType == 3);
    }

    @Test
    public void t3_contactCommandsGoToTheServer() throws Exception {
        queue("<imAcc 2002 info");
        assertEquals("~\u0016xximAcc 2002 info", read());
        queue("<imAcc 2002 fnd");
        assertEquals("~\u0016xximAcc 2002 fnd", read());
        // An empty id, from the double space, sends the friend-list command instead of an imAcc
        // line.
        queue("<imAcc  flist");
        assertEquals("\u001cxy_flist", read());
    }

    @Test
    public void t4_oneContactIsDeleted() throws Exception {
        queue("<imAcc 2002 dsel");
        assertEquals(1, AppState.chatProtocol.contacts.size());
        // One row fewer than the four counted in t1.
        assertEquals(3, top().items.size() - top().reservedCount);
    }

    @Test
    public void t5_allAreDeletedAfterTheConfirm() throws Exception {
        AppState.ui.menus.removeAllElements();
        queue("<imAcc  dall");
        waitFor(() -> top() != null && top().menuType == 2);
        // SOFT2 declines the confirmation and keeps the contact; SOFT1 later accepts it.
        key(SOFT2);
        waitFor(() -> top() != null && top().menuType == 3);
        assertEquals(1, AppState.chatProtocol.contacts.size());
        AppState.ui.menus.removeAllElements();
        queue("<imAcc  dall");
        waitFor(() -> top() != null && top().menuType == 2);
        key(SOFT1);
        waitFor(() -> AppState.chatProtocol.contacts.isEmpty());
        assertEquals(0, new ChatProtocol().contacts.size());
        key(FIRE);
        queue("<imshow");
        waitFor(() -> AppState.ui.lines.contains("{warn}目前没有私聊消息。"));
        key(FIRE);
        assertEquals("?", read());
    }

    @Test
    public void t6_aMessageAfterDeleteAllIsStored() throws Exception {
        // The stored contact is deleted with null first; a message after that is stored again, for
        // both instances.
        ChatProtocol.deleteStoredContact(null);
        queue("<imold(im:104\u001d2003\u001d小李\u001d广州)>新消息");
        assertEquals(1, AppState.chatProtocol.contacts.size());
        assertEquals(1, new ChatProtocol().contacts.size());
    }
}
