/*
 * Keeps private-chat conversations grouped by contact, stores them in the "imkop" record store,
 * and drives the chat menus through text commands. Incoming "<imold" lines are split by
 * handleMessage, merged per contact by storeMessage, sorted and trimmed by sortAndTrim, and the
 * whole list is then rewritten by saveRecords. handleCommand takes menu and input results and
 * either rebuilds the contact menu (openNextChat with buildMenu), shows one contact's history
 * (buildChatHistory), asks for a reply, or deletes records. The state byte, unreadTotal,
 * currentContact and the two panels are shared by all these paths, and buildMenu recomputes
 * unreadTotal from the per-contact counts.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class ChatProtocol implements ChatView {

	/**
	 * 私聊会话状态
	 * 0 正常
	 * 1 打开消息列表
	 * 2 正在聊天状态
	 * 3 正在输入状态
	 */
	public byte state;
	/** 最大的消息编号 */
	public long maxMsgId;
	/** 最小的消息编号 */
	public long minMsgId;
	/** 未读消息 */
	public int unreadTotal;
	/** 联系人列表 */
	public Vector contacts;
	/** 当前查看的联系人 */
	public Contact currentContact;
	/** 菜单 */
	private MenuPanel menuSession;
	/** 聊天 */
	private MenuPanel chatSession;

	public ChatProtocol() {
		// Fills contacts and the id bounds before any command arrives; contacts is created before
		// the store is opened, so a failing store still leaves an empty, non-null list.
		loadRecords();
	}

	public final void paint(Graphics g) {
	}

	public final int keyPressed(int keyCode) {

		return 0;
	}

	public final byte processMessages(Vector lstMsg) {

		return 0;
	}

	/**
	 * Returns 1 when cmd starts with one of the handled prefixes and 0 otherwise, so an unmatched
	 * command is reported back to the caller.
	 */
	public final byte handleCommand(String cmd) {
		if (cmd.startsWith("<imshow")) {
			AppState.ui.chatMode = 2;
			// With no contacts openNextChat returns false, so chat mode is switched back off.
			if (!openNextChat()) {
				AppState.ui.chatMode = 0;
			}
			AppState.focusIndex = -1;
			return 1;
		} else if (cmd.startsWith("<imold")) {
			return handleMessage(cmd, false);
		} else if (cmd.startsWith("<imAcc ")) {
			// The search starts at 7, the length of "<imAcc ", so substring(7, k) is the contact
			// id and the text after k names the action; "<imAcc 123 look" gives id "123" and
			// action "look".
			int k = cmd.indexOf(" ", 7);
			// No second space means no action was chosen, so the chat is left.
			if (k < 0) {
				state = 0;
				AppState.ui.chatMode = 0;
				return 1;
			} else if (cmd.startsWith("look", k + 1)) {
				chatSession = new MenuPanel(7);
				chatSession.mode = -1;
				state = 2;
				String val = buildChatHistory(cmd.substring(7, k));
				System.out.println("dictate " + val);
				AppState.ui.showMenu(chatSession, val, true);
			} else if (cmd.startsWith("info", k + 1)) {
				AppState.sendCommand("~\u0016xx" + cmd.substring(1));
			} else if (cmd.startsWith("photo", k + 1)) {
				AppState.sendCommand("~\u0016xx" + cmd.substring(1));
			} else if (cmd.startsWith("fnd", k + 1)) {
				AppState.sendCommand("~\u0016xx" + cmd.substring(1));
			} else if (cmd.startsWith("dsel", k + 1)) {
				String id = cmd.substring(7, cmd.lastIndexOf(' '));
				for (int i = 0; i < contacts.size(); i++) {
					Contact c = (Contact) contacts.elementAt(i);
					if (id.equals(c.id)) {
						// The contact's unread count is subtracted before it is removed, so
						// unreadTotal still matches the remaining contacts.
						unreadTotal -= c.unread;
						deleteStoredContact(c);
						contacts.removeElement(c);
						openNextChat();
						return 1;
					}
				}
			} else if (cmd.startsWith("dall", k + 1)) {
				AppState.messages.addElement("<pmg(x:\u001b<imSure)(g:X)(c:[1]确定|[0]取消)>你确实要删除\u001b1全部\u001ba的信息吗？");
			} else if (cmd.startsWith("flist", k + 1)) {
				state = 0;
				AppState.sendCommand("\u001cxy_flist");
			}
			return 1;
		} else if (cmd.startsWith("<imSure")) {
			// Index 7 is the character just after "<imSure", the choice from the dialog added
			// above, where '1' confirms.
			if (cmd.charAt(7) == '1') {
				deleteStoredContact(null);
				contacts.removeAllElements();
				AppState.ui.chatMode = 0;
				state = 0;
				unreadTotal = 0;
				AppState.messages.addElement("<pmg>删除成功!");
			} else {
				openNextChat();
			}
			return 1;
		} else if (cmd.startsWith("<imMsg ")) {
			// A final '0' is the return choice of the history panel; otherwise the text between
			// the prefix and the last character is the contact id.
			if (cmd.charAt(cmd.length() - 1) == '0') {
				openNextChat();
			} else {
				String id = cmd.substring(7, cmd.length() - 1);
				cmd = "<input(@)(64)(x:\u001b<im " + id + " say )>你要说什么？(空输入返回)";
				AppState.messages.addElement(cmd);
				state = 3;
			}
			return 1;
		} else if (cmd.startsWith("<im ")) {
			int k = cmd.indexOf(" say ");
			if (k > 0) {
				// True only when some text follows " say "; empty input just returns to the open
				// chat panel.
				if (k < cmd.length() - 5) {
					AppState.sendCommand("\u0016xx" + cmd.substring(1));
					// Each sent reply takes the next id below minMsgId, for example -1 and then -2
					// from a fresh start, and is stored with flag "0" so it never counts as
					// unread.
					minMsgId--;
					String[] reply = new String[3];
					reply[0] = minMsgId + "";
					reply[1] = "你回复道：" + cmd.substring(k + 5);
					reply[2] = "0";
					currentContact.msgs.addElement(reply);
					saveRecords();
					AppState.ui.showMenu(chatSession, "<qmsg>" + reply[1], true);
				} else if (chatSession == null) {
					return 1;
				} else if (!AppState.ui.menus.contains(chatSession)) {
					AppState.ui.menus.addElement(chatSession);
				}
				state = 2;
			}
			return 1;
		}
		return 0;
	}

	public final boolean openNextChat() {
		if (chatSession != null) {
			AppState.ui.menus.removeElement(chatSession);
			chatSession = null;
		}
		// Every menu is cleared before the contact list is rebuilt, so only the new list stays
		// open.
		AppState.ui.menus.removeAllElements();
		String menu = buildMenu();
		if (menu != null) {
			state = 1;
			if (menuSession != null) {
				AppState.ui.menus.removeElement(menuSession);
			}
			menuSession = AppState.ui.openMenu(menu, true);
			// Leaves a 5-pixel margin; on a 240x320 screen the panel is 230 wide with its bottom
			// at 295.
			menuSession.x = 5;
			menuSession.top = 5;
			menuSession.width = AppState.screenWidth - 10;
			menuSession.bottom = AppState.screenHeight - 25;
			menuSession.arrowState = 2;
			return true;
		}
		state = 0;
		AppState.messages.addElement("<smg>{warn}目前没有私聊消息。");
		AppState.ui.menus.removeAllElements();
		AppState.ui.chatMode = 0;
		return false;
	}

	/**
	 * Only hides the panels; both references are kept.
	 */
	public final void closeChat() {
		if (menuSession != null) {
			AppState.ui.menus.removeElement(menuSession);
		}
		if (chatSession != null) {
			AppState.ui.menus.removeElement(chatSession);
		}
		state = 0;
	}

	public final byte handleMessage(String str, boolean read) {
		String[] fields = new String[7];
		int k = str.indexOf("(im:");
		int m = str.indexOf('\u001d', k);
		fields[1] = str.substring(k + 4, m);
		k = m + 1;
		m = str.indexOf('\u001d', k);
		fields[2] = str.substring(k, m);
		k = m + 1;
		m = str.indexOf('\u001d', k);
		fields[3] = str.substring(k, m);
		k = m + 1;
		m = str.indexOf(')', k);
		fields[4] = str.substring(k, m);
		k = str.indexOf('>', m + 1);
		fields[5] = str.substring(k + 1);
		// A message counts as read only while its sender's chat is open (state 2 and matching id);
		// m then also decides whether it is appended to that chat.
		m = (state == 2 && fields[2].equals(currentContact.id)) ? 1 : 0;
		fields[6] = (m != 0) ? "0" : "1";
		if (read) {
			m = 0;
			fields[6] = "0";
		}
		storeMessage(fields);
		sortAndTrim(contacts);
		saveRecords();
		// State 1 means the contact list is showing, so it is rebuilt to show the new counts.
		if (state == 1) {
			openNextChat();
		} else if (m != 0) {
			AppState.ui.showMenu(chatSession, "<qmsg>" + fields[5], true);
		}
		return 1;
	}

	/**
	 * 创建菜单项
	 */
	private String buildMenu() {
		// Null tells openNextChat that there is nothing to list.
		if (contacts.size() == 0) {
			return null;
		}
		currentContact = null;
		unreadTotal = 0;
		StringBuffer buf = new StringBuffer("<menu(x:\u001b<imAcc )(g:X)(c:[ look]查看消息|[ info]交友信息|[ photo]\u001b3交友相册|[ fnd]加为好友|[ dsel]删除消息)>{p}私聊记录|[ flist]好友列表|[ dall]全部删除");
		Contact c = null;
		for (int i = 0; i < contacts.size(); i++) {
			c = (Contact) contacts.elementAt(i);
			unreadTotal += c.unread;
			buf.append('|');
			buf.append('[');
			buf.append(c.id);
			buf.append(']');
			// Each entry is "|[id]", a marker that differs for contacts with unread messages, the
			// title, "[info]" and the message count in parentheses.
			if (c.unread > 0) {
				buf.append("{nb} ");
			} else {
				buf.append("{b} ");
			}
			buf.append(c.title);
			buf.append('[');
			buf.append(c.info);
			buf.append(']');
			buf.append('(');
			buf.append(c.msgs.size());
			buf.append(')');
			buf.append("\u0018z");
		}
		System.out.println(buf.toString());
		return buf.toString();
	}

	private String buildChatHistory(String uid) {
		StringBuffer buf = new StringBuffer("<qmsg(x:\u001b<imMsg " + uid + ")(c:[1]回复|[0]返回)>");
		Contact c0 = null;
		String[] s0 = null;
		for (int i = 0; i < contacts.size(); i++) {
			c0 = (Contact) contacts.elementAt(i);
			if (!uid.equals(c0.id)) {
				continue;
			}
			unreadTotal -= c0.unread;
			for (int j = 0; j < c0.msgs.size(); j++) {
				s0 = (String[]) c0.msgs.elementAt(j);
				buf.append(s0[1]);
				buf.append('\u001A');
				if ("1".equals(s0[2])) {
					s0[2] = "0";
				}
			}
			if (c0.unread > 0) {
				c0.unread = 0;
				saveRecords();
			}
			currentContact = c0;
			break;
		}
		return buf.toString();
	}

	private Contact storeMessage(String[] val) {
		if (contacts == null) {
			contacts = new Vector();
		}
		// The id bounds are updated before the duplicate check, and a non-numeric id makes
		// parseLong throw NumberFormatException.
		long msgId = Long.parseLong(val[1]);
		if (msgId > maxMsgId) {
			maxMsgId = msgId;
		}
		if (msgId < 0 && minMsgId > msgId) {
			minMsgId = msgId;
		}
		Contact c0 = null;
		String[] v0 = null;
		for (int i = 0; i < contacts.size(); i++) {
			c0 = (Contact) contacts.elementAt(i);
			boolean continued = false;
			boolean isFlag = false;
			if (val[2].equals(c0.id)) {
				continued = true;
				for (int j = 0; j < c0.msgs.size(); j++) {
					v0 = (String[]) c0.msgs.elementAt(j);
					if (val[1].equals(v0[0])) {
						isFlag = true;
						break;
					}
				}
			}
			if (continued) {
				if (isFlag) {
					// The same message id already stored for this contact returns null and adds
					// nothing.
					return null;
				}
				v0 = new String[3];
				v0[0] = val[1];
				v0[1] = val[5];
				v0[2] = val[6];
				c0.msgs.addElement(v0);
				if ("1".equals(val[6])) {
					c0.unread++;
					unreadTotal++;
				}
				return c0;
			}
		}
		// A new contact takes its title and info from its first message; later messages never
		// change them.
		c0 = new Contact();
		c0.id = val[2];
		c0.msgs = new Vector();
		c0.title = val[3];
		c0.info = val[4];
		v0 = new String[3];
		v0[0] = val[1];
		v0[1] = val[5];
		v0[2] = val[6];
		c0.msgs.addElement(v0);
		contacts.addElement(c0);
		if ("1".equals(val[6])) {
			c0.unread = 1;
			unreadTotal++;
		}
		return c0;
	}

	/**
	 * 读取记录
	 */
	private void loadRecords() {
		RecordStore rs = null;
		RecordEnumeration en = null;
		contacts = new Vector();
		try {
			rs = RecordStore.openRecordStore("imkop", true);
			en = rs.enumerateRecords(null, null, false);
			while (en.hasNextElement()) {
				int id = en.nextRecordId();
				byte[] data = rs.getRecord(id);
				Contact contact = new Contact();
				contact.fromRecord(data, id);
				if (maxMsgId < contact.maxId) {
					maxMsgId = contact.maxId;
				}
				// minMsgId starts at 0 and only moves down, so it stays at or below zero.
				if (minMsgId > contact.minId) {
					minMsgId = contact.minId;
				}
				contacts.addElement(contact);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception e) {
				}
			}
			if (en != null) {
				try {
					en.destroy();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * 存储记录
	 */
	private boolean saveRecords() {
		RecordStore rs = null;
		try {
			// The store is rebuilt from scratch on every save, so every recordId is reassigned; a
			// store already deleted (all messages deleted) is simply created again. An exception
			// returns false, leaving only the records added before it.
			try {
				RecordStore.deleteRecordStore("imkop");
			} catch (RecordStoreNotFoundException e) {
			}
			rs = RecordStore.openRecordStore("imkop", true);
			Contact c = null;
			byte[] b = null;
			for (int i = 0; i < contacts.size(); i++) {
				c = (Contact) contacts.elementAt(i);
				b = c.toRecord();
				// The new recordId is kept so that a later deleteStoredContact removes the right
				// record.
				c.recordId = rs.addRecord(b, 0, b.length);
				c.saved = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}
		return true;
	}

	/**
	 * 删除记录，参数为 null 时删除全部
	 */
	public static boolean deleteStoredContact(Contact c) {
		RecordStore rs = null;
		try {
			// Null removes the whole store; a contact that was never saved has no record, so
			// nothing is done and true is returned.
			if (c == null) {
				RecordStore.deleteRecordStore("imkop");
			} else if (c.saved) {
				rs = RecordStore.openRecordStore("imkop", true);
				rs.deleteRecord(c.recordId);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}
		return true;
	}

	/**
	 * 按最大消息编号排序，只保留最新的 22 个联系人
	 */
	private static void sortAndTrim(Vector data) {
		// Selection sort by ascending maxId, so the contact with the largest maxId ends up last.
		for (int a = 0; a < data.size(); a++) {
			int b = a;
			Contact elementp = (Contact) data.elementAt(a);
			for (int c = a + 1; c < data.size(); c++) {
				Contact otherp = (Contact) data.elementAt(c);
				if (otherp.maxId < elementp.maxId) {
					b = c;
					elementp = otherp;
				}
			}
			if (b != a) {
				Contact otherp = (Contact) data.elementAt(a);
				data.setElementAt(elementp, a);
				data.setElementAt(otherp, b);
			}
		}
		// Removing from index 0 drops the smallest maxId first; with 24 contacts the two lowest
		// go.
		while (data.size() > 22) {
			data.removeElementAt(0);
		}
	}
}
