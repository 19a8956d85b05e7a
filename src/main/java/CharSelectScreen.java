/*
 * Runs the pre-game flow: a cover page with six menu rows, a gender pick for a new character, a
 * list of up to three stored roles, and an enter-or-delete choice for one role. keyPressed moves
 * the cursor according to `state` and sends commands or menu markup through AppState. Server
 * replies come back through processMessages, whose handleLine changes `state` (role list to 80,
 * create to 60, name sent to 110) and queues follow-up messages. paint draws whichever state is
 * current from the same cursor, sprites, entries and selectedSlot fields. The "setted" reply
 * reuses the cursor left on the cover page to decide what happens next.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Cover page, character creation and character selection view.
 */
public final class CharSelectScreen implements ChatView {
    /**
     * Screen mode: 0 cover, 60 gender pick, 80 role list, 90 enter/delete choice, -2 after sel or
     * del is sent (no key branch handles it), 110 after a create command is sent.
     */
    public int state;
    /**
     * Three slots filled in order by addSprite; during gender pick, index 0 and 1 line up with
     * genderNames and the cursor.
     */
    public SpriteFrames[] sprites;
    /**
     * Raw role tokens from the charset reply; a null slot is drawn and handled as the new-role
     * row.
     */
    public String[] entries;
    /**
     * Rows reachable in the role list: one more than the filled slots, so the new-role row can be
     * picked, capped at 3.
     */
    public int optionCount;
    public int cursor;
    /**
     * Zero-based index of the role picked in state 80; sent one-based in the sel and del commands.
     */
    public int selectedSlot;
    public Image bgImage;
    /**
     * Loaded only when a user name is stored; while non-null, showSettings also lists the stored
     * credentials.
     */
    public Image quickImage;
    public Image buttonImage;

    public String[] genderNames;
    /**
     * Last role-list reply, kept so the back key in gender pick can rebuild that list.
     */
    public String charsetReply;
    public String roleId;
    public String roleName;
    /**
     * Set when the "<r>create" reply carries more than the tag itself; the
     * chosen role id is then sent directly instead of asking for a name.
     */
    public boolean nameEntered=false;
    /** Builds the cover-page view. */
    public CharSelectScreen() {
        genderNames = new String[] { "女性", "男性" };
        AppState.ui.active = false;
        bgImage = AppState.loadImage("cover");
        String usr = AppState.getProperty("usr");
        buttonImage = AppState.loadImage("anniu");
        if (usr != null && usr.charAt(0) != '\u001f') {
            this.quickImage = AppState.loadImage("quick");
        }
        sprites = new SpriteFrames[3];
    }

    /**
     * Always returns -1000; a keyCode of -1000 is passed straight back without touching any state.
     */
    public final int keyPressed(int keyCode) {
        if (keyCode == -1000) {
            return -1000;
        }
        int action = AppState.keyAction(keyCode);
        if (state == 0) {
            // Cover page navigation.
            if (action == Canvas.LEFT || action == Canvas.UP) {
                cursor--;
                if (cursor < 0) {
                    cursor = 5;
                }
            } else if (action == Canvas.RIGHT || action == Canvas.DOWN) {
                cursor++;
                if (cursor > 5) {
                    cursor = 0;
                }
            } else if (keyCode == -6 || action == Canvas.FIRE) {
                // Rows 0 to 2 first make sure the network test has run, tracked by the ua_finish
                // property.
                if (cursor < 3) {
            	// 检查网络配置是否初始化
					String ua_finish = AppState
							.getProperty("ua_finish");
					if (ua_finish == null) {
						int ua = -1;
						// The UA section is split on "." and the loop stops on the fifth token,
						// leaving it in _ua; with fewer tokens _ua ends null and count stays below
						// 5, so the check below never reads it. E.g. "a.b.c.d.1234567890123" gives
						// count 5 and a 13-char token starting with "1", so ua becomes -2 and no
						// test runs.
						String _ua = AppState.nextUaSection(null);
						AppState.ui.tokenize(_ua, 0, ".");
						int count = 0;
						// Stops at the fifth token.
						while ((_ua = AppState.ui
								.nextToken()) != null
								&& ++count != 5) {
						}
						if (count == 5 && _ua.length() > 10
								&& _ua.startsWith("1")) {
							ua = -2;
						}
						// Test 0 is chosen when ua_ed0 is missing, else test 1 when ua_ed1 is
						// missing; if both are stored ua stays -1 and the settings page is shown.
						if (ua == -1) {
							if (AppState.getProperty("ua_ed1") == null) {
								ua = 1;
							}
							if (AppState.getProperty("ua_ed0") == null) {
								ua = 0;
							}
						}
						// Returns before showSettings; the "<r>finish_getua" reply shows the
						// settings once the test ends.
						if (ua>=0) {
							// 启动网络配置测试
							AppState.ui.waiting = false;
							AppState.ui.lines.removeAllElements();
							AppState.ui
									.showMenu("<pmg(i)(c:[\u001baa]\u786e\u5b9a|)>{link}\u7f51\u7edc\u6d4b\u8bd5\u001d   \u7b2c\u4e00\u6b21\u542f\u52a8\u5ba2\u6237\u7aef\u9700\u8981\u505a\u7f51\u7edc\u6d4b\u8bd5\u3002\u8be5\u8fc7\u7a0b\u6700\u591a\u6301\u7eed20\u79d2\u3002\u001a   {:-)}\u8bf7\u8010\u5fc3\u7b49\u5f85\u3002mods.example\u5f20\u4e09\u4fee\u6539");
							NetStatusScreen.show(ua,null);
							AppState.pendingAction = 1;
							return -1000;
						}
					}
                    // The settings message's confirm button sends "setted", which handleLine
                    // resolves using this same cursor row.
                    showSettings();
                } else if (cursor == 3) {
                    // Builds the network menu with the current netMode preselected and five
                    // options tagged [0] to [4].
                    String setting = "<menu(bg)(sel:" + AppState.netMode + 
                        ")(x:\u001b<setting)>\u001b9请设置网络。" + 
                        "尝试以下各种连接方式，无任何额外费用";
                    String[] options = new String[] { 
                        "网络A", "网络B", "高速1", "高速2", "设置说明"
                    };
                    for (int j = 0; j < options.length; j++) {
                        setting = setting + "|[" + j + "]\u001b9" + options[j];
                    }
                    AppState.ui.showMenu(setting);
                } else if (cursor == 4) {
                    // Help text is read as UTF-8; a decoding failure is only printed and no menu
                    // is shown.
                    byte[] help = AppState.loadBytes("/csys/help.dat");
                    AppState.playSound(help, (byte) (help.length & 0xff));
                    try {
                        AppState.ui.showMenu(
                        		"<pmg(i)(c:[\u001b ]\u786e\u5b9a|)>帮助信息\u001d" +
                				new String(help, "UTF-8"));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else if (cursor == 5) {
                	new SettingsScreen();
                }
            }
        } else if (state == 60) {
            // Gender selection.
            if (action == Canvas.UP || action == Canvas.DOWN) {
                // Only two genders, so the cursor toggles between 0 and 1.
                cursor = 1 - cursor;
            } else if (keyCode == -6 || action == Canvas.FIRE) {
                roleId = sprites[cursor].id;
                // With nameEntered the role id goes out directly; otherwise a name input opens
                // whose reply starts with "<name".
                if(nameEntered){
		              AppState.sendCommand(roleId);
		              AppState.pendingAction = 1;
                }else{
                	AppState.sendCommand("\u001b<input(x:\u001b<name)(8)>角色名字（2-4个汉字）");
                }
            } else if (keyCode == -7 && charsetReply != null) {
                loadCharset(charsetReply);
            }
        } else if (state == 80) {
            // Role selection.
            if (action == Canvas.UP) {
                // Wraps within optionCount, e.g. with one role (optionCount 2) DOWN from row 1
                // goes to row 0.
                cursor--;
                if (cursor < 0) {
                    cursor = optionCount - 1;
                }
            } else if (action == Canvas.DOWN) {
                cursor++;
                if (cursor >= optionCount) {
                    cursor = 0;
                }
            } else if (keyCode == -6 || action == Canvas.FIRE) {
                if (entries[cursor] == null) {
                    resetCreate();
                } else {
                    selectedSlot = cursor;
                    state = 90;
                    cursor = 0;
                }
            } else if (keyCode == -7) {
                // Back from the role list clears pending text input and returns to the cover.
                AppState.inputText = "";
                AppState.inputPos = 0;
                state = 0;
            }
        } else if (state == 90) {
            // sel / del decision.
            if (action == Canvas.UP || action == Canvas.DOWN) {
                cursor = (cursor == 0) ? 1 : 0;
            } else if (keyCode == -6 || action == Canvas.FIRE) {
                if (cursor == 0) {
                    AppState.sendCommand("sel " + (selectedSlot + 1));
                    AppState.pendingAction = 1;
                } else {
                    AppState.sendCommand("del " + (selectedSlot + 1));
                    AppState.pendingAction = 1;
                }
                // -2 blocks further keys while paint keeps showing the choice until the server
                // answers.
                state = -2;
            } else if (keyCode == -7) {
                state = 80;
                cursor = 0;
            }
        }
        return -1000;
    }

    /**
     * Strings that handleLine recognises are removed, so the index advances only past unhandled
     * entries; array entries are skipped. handleLine returns only 0 or 1, so this loop consumes
     * every known line and returns 0.
     */
    public final byte processMessages(Vector cmds) {
        int idx = 0;
        while (idx < cmds.size()) {
            Object entry = cmds.elementAt(idx);
            byte handled = entry.getClass().isArray() ? 0 : handleLine((String) entry);
            if (handled != 0) {
                if (cmds.size() > idx) {
                    cmds.removeElementAt(idx);
                }
                if (handled < 0) {
                    return handled;
                }
            } else {
                idx++;
            }
        }
        return 0;
    }

    /**
     * Returns 1 when the line's prefix is recognised and consumed, 0 to leave it for other
     * handlers.
     */
    private byte handleLine(String line) {
        if (line.startsWith("setted")) {
            // Cursor 0 queues the stored borough property when zhuo is "0", else "zhuo login";
            // cursor 1 opens the login form; cursor 2 opens a web page and ends the MIDlet,
            // ignoring any failure.
            if (cursor == 0) {
                if("0".equals(AppState.getProperty("zhuo")))
            		AppState.messages.addElement(AppState.getProperty("borough"));
            	else
            	AppState.messages.addElement("zhuo login");
            } else if (cursor == 1) {
                String _msg = "<input2(x:\u001b<logon)(t:请输入)(24-0)(24-1)>您的帐号";
				String _username = AppState.getProperty("usr");
				String _password = AppState.getProperty("pwd");
				if (_username != null
						&& _username.charAt(0) != '\u001f') {
					// 保存了用户名和密码.
					_msg = _msg + "\u001d" + _username
							+ "\u001e" + "您的密码\u001d" + _password;
				} else {
					_msg = _msg + "\u001e" + "您的密码";
				}
				_msg += "\u001f如果输入不完整，将返回封面";
				AppState.messages.addElement(_msg);
            } else if (cursor == 2 ) {

            	try {
					AppState.midlet.platformRequest("http://game.example");
					AppState.midlet.notifyDestroyed();
				} catch (Exception e) {
				}
            }
        	return 1;
        } else if (line.startsWith("<logon")) {
        	int midx=line.indexOf('\u001e');
        	String	name=line.substring(6, midx);
        	String	passwd=line.substring(midx+1);
          if(name.length()==0||passwd.length()==0){state=0;return 1;}
        	AppState.setProperty("usr", name);
        	AppState.setProperty("pwd", passwd);

        	if("0".equals(AppState.getProperty("zhuo")))
        		AppState.messages.addElement(AppState.getProperty("borough"));
        	else
        	AppState.messages.addElement("zhuo login");
        	return 1;		
        } else if (line.startsWith("<r>charset")) {
            cursor = 0;
            loadCharset(line);
            // Set to -1 so the pending-wait flag raised when a command was sent is cleared.
            AppState.pendingAction = -1;
            return 1;
        } else if (line.startsWith("<r>finish_getua")) {
            // 结束网络配置.
            showSettings();
            return 1;
        } else if (line.startsWith("<r>create")) {
        	 resetCreate();	
            AppState.pendingAction = -1;
            // "<r>create" is 9 characters, so at least two more characters are needed to reach a
            // length above 10.
            nameEntered=line.length()>10;
            return 1;
        }else if(line.startsWith("<name")){
          // "<name" is 5 characters; e.g. "<nameAbc" sends "<create>" plus roleId, ":" and "Abc",
          // while an empty name returns to gender pick.
          if(line.length()>5){
          	roleName=line.substring(5);
          	AppState.sendCommand("<create>" + roleId +":"+ roleName);
          	state=110;
          	AppState.pendingAction = 1;
          }else{
          	resetCreate();	
          }
          	return 1; }
        return 0;
    }

    private void showSettings() {
        // netMode indexes the five-entry mode array below, so values outside 0..4 are reset to 2
        // first.
        if(AppState.netMode<0||AppState.netMode>4){
        	AppState.netMode=2;
        }
        StringBuffer message = new StringBuffer(
                        "<pmg(i)(c:[\u001bsetted]\u786e\u5b9a|)>设置信息\u001d");
		if (quickImage != null)
		{
			message.append("您当前的用户名是:");
			message.append(AppState.getProperty("usr"));
			message.append("\u001a");
			message.append("您当前的密码是:");
			message.append(AppState.getProperty("pwd"));
			message.append("\u001a");
        }
        message.append("您当前的连接方式是:");
        String[] mode ={"网络A","网络B","高速1","高速2","高速1"};
        message.append(mode[AppState.netMode]);
        message.append("，如果此连接无法进入游戏,请在网络设置中尝试更换其他连接方式。")
		
			.append("\u001a").append(
					"\u001b1  mods.example张三修改");
		AppState.messages.addElement(message.toString());
	}

    /**
     * Puts the sprite in the first empty slot; when all three are full it is dropped.
     */
    private void addSprite(String data) {
        SpriteFrames spr = AppState.loadSprites(data);
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] == null) {
                sprites[i] = spr;
                return;
            }
        }
    }

    /**
     * Loads the two gender sprites into slots 0 and 1 and opens gender pick.
     */
    private void resetCreate() {
        sprites = new SpriteFrames[3];
        addSprite("54");
        addSprite("53");
        cursor = 0;
        state = 60;
    }

    private void loadCharset(String data) {
        charsetReply = data;
        entries = new String[3];
        sprites = new SpriteFrames[3];
        int slot = 0;
        // Each token holds a sprite id from its fourth character up to ":" and the role name after
        // ":". Row count: 0 tokens gives 1 row, 2 give 3, 3 give 3 with no new-role row.
        AppState.ui.tokenize(data, 11, "|[");
        String entry;
        while ((entry = AppState.ui.nextToken()) != null) {
            entries[slot] = entry;
            addSprite(entry.substring(3, entry.indexOf(":")));
            slot++;
        }
        optionCount = (slot >= 3) ? 3 : slot + 1;
        cursor = 0;
        state = 80;
    }

    /**
     * Leaves the clip on this rectangle, so the text drawn next is limited to it until the clip is
     * set again.
     */
    private static void drawHighlight(Graphics g, int x, int y, int width, int color) {
        g.setClip(x, y, width, AppState.lineHeight);
        g.setColor(color);
        g.fillRoundRect(x, y, width, AppState.lineHeight, 3, 3);
    }

    public final void paint(Graphics g) {
        // Resets the clip to the full screen, since drawHighlight and the cover button leave
        // narrower clips.
        g.setClip(0, 0, AppState.screenWidth, AppState.screenHeight);
        if (state == 0) {
            g.drawImage(bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            if (quickImage != null) {
                g.drawImage(quickImage, 130, 189, Graphics.TOP | Graphics.LEFT);
            }
            int dx = 105;
            // The marker sits at y 190 + 21 per row, e.g. row 2 at 232; buttonImage holds 18-pixel
            // frames and the 18x18 clip shows one, shifted by frame % 4.
            int dy = 190 + 21 * cursor;
            g.setClip(dx, dy, 18, 18);
            g.drawImage(buttonImage, dx - 18 * (AppState.frame % 4), dy, Graphics.TOP | Graphics.LEFT);
            AppState.drawText(g, AppState.screenWidth - 3, 16, "V" + AppState.version, Graphics.BOTTOM | Graphics.RIGHT);
            return;
        }
        AppState.ui.drawBackground(g);
        if (state == 60) {
            AppState.drawString(g, 0, 0, "选择角色性别：", 0xffffff, Graphics.TOP | Graphics.LEFT);
            int bodyW = AppState.screenWidth / 4;
            for (int i = 0; i < 2; i++) {
                int y = AppState.screenHeight / 3 + 40 * i;
                if (i == cursor) {
                    sprites[i].draw(g, bodyW, y, 1, AppState.frame);
                    drawHighlight(g, bodyW + 24, y - 20, AppState.unit + 32, 0xd8b8a3);
                } else {
                    sprites[i].draw(g, bodyW, y, 0, AppState.frame);
                }
                AppState.drawString(g, bodyW + 40, y - 20, genderNames[i], 0xffffff, Graphics.TOP | Graphics.LEFT);
            }
        } else if (state == 80) {
            // Rows sit 50 pixels apart; the first empty slot is drawn as the new-role label and
            // the loop stops there.
            int y = 56;
            for (int i = 0; i < 3; i++) {
                String entry = entries[i];
                if (entry == null) {
                    String label = "【新建角色】";
                    if (cursor == i) {
                        drawHighlight(g, 92, y, AppState.unit * 3, 0xd8b8a3);
                    }
                    AppState.drawString(g, 92 + ((AppState.unit * 3 - AppState.font.stringWidth(label)) / 2), y, label, 0xffffff, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                String name = entry.substring(entry.indexOf(":") + 1);
                sprites[i].draw(g, 70, 78 + 50 * i, (i == cursor) ? 1 : 0, AppState.frame);
                if (i == cursor) {
                    drawHighlight(g, 92, y, AppState.unit * 3, 0xd8b8a3);
                }
                AppState.drawString(g, 92 + ((AppState.unit * 3 - AppState.font.stringWidth(name)) / 2), y, name, 0xffffff, Graphics.TOP | Graphics.LEFT);
                y += 50;
            }
        } else if (state == 90 || state == -2) {
            sprites[selectedSlot].draw(g, 115, 80, 1, AppState.frame);
            drawHighlight(g, (88 - AppState.unit - 12) + 35, 90 + 20 * cursor, AppState.unit * 2 + 24, 0xd8b8a3);
            AppState.drawString(g, (88 - AppState.unit) + 35, 90, "进入游戏", 0xffffff, Graphics.TOP | Graphics.LEFT);
            AppState.drawString(g, (88 - AppState.unit) + 35, 110, "删除角色", 0xffffff, Graphics.TOP | Graphics.LEFT);
        } else if (state == 110) {
            // Same gender layout as state 60 but without the title, shown while the create command
            // is pending.
            int bodyW = AppState.screenWidth / 4;
            for (int i = 0; i < 2; i++) {
                int y = AppState.screenHeight / 3 + 40 * i;
                if (i == cursor) {
                    sprites[i].draw(g, bodyW, y, 1, AppState.frame);
                    drawHighlight(g, bodyW + 24, y - 20, AppState.unit + 32, 0xd8b8a3);
                } else {
                    sprites[i].draw(g, bodyW, y, 0, AppState.frame);
                }
                AppState.drawString(g, bodyW + 40, y - 20, genderNames[i], 0xffffff, Graphics.TOP | Graphics.LEFT);
            }
        }
		// Soft keys are drawn for every state but the cover, which returns earlier.
		AppState.ui.drawSoftKeys(g, "确定", "返回", false);
	}
}
