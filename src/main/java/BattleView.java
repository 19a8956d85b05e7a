/*
 * Runs a turn-based battle screen. Server lines queued in a Vector reach processMessages, which
 * hands each to handleCommand; that method adds units, stores menu text, queues action records or
 * moves to another screen. paint draws the panel, the units with their bars and names, and the
 * popups, and it plays queued action records through playEffect. playEffect moves units, spawns
 * popups, and reports when each record or the whole round is done. keyPressed drives a four-entry
 * action menu and then a target choice that cycles through units with findTarget, sends the chosen
 * command, and passes the turn on through advanceTurn.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleView implements ChatView {

    /**
     * Top-left corner of panelImage; drawFrame is given a rectangle starting 4 pixels up and left
     * of this point.
     */
    public int panelY;
    public int panelX;
    /**
     * Copied from AppState once at construction and used to place units and popups; some drawing
     * still reads AppState's sizes directly.
     */
    public int screenWidth;
    public int screenHeight;
    /**
     * Menu text from "<r>skill" and "<r>item" lines. It is null when the line has nothing after
     * the prefix, and then the menu entry shows a fixed message instead of opening a menu.
     */
    public String skillName;
    public String itemName;
    /**
     * Action menu entry 0..3, or -1 when the menu is hidden. paint draws the menu only for 0..3,
     * and keyPressed handles menu keys while it is 0 or more.
     */
    public byte menuCursor;
    /**
     * Frames left before the menu reopens after a round. A type '9' record sets it to 6, and paint
     * parks it at -1 once it fires; the starting value 0 does nothing.
     */
    public byte menuDelay;
    /**
     * Built on the first playEffect call and reused for every later animation.
     */
    public SpriteSheet spriteSheet;
    /**
     * Command text placed before the target's id when a target is confirmed. For example, "attack
     * " with unit id 7 sends "attack 7".
     */
    public String actionPrefix;
    public Image panelImage;
    /**
     * Loaded the first time bars are drawn.
     */
    public Image bloodImage;
    public Image autoImage;
    /**
     * Unit id matched by target filter 5 in matchesTarget.
     */
    public int ownerId;
    /**
     * BattleUnit objects in the order their "<r>person" lines arrived; currentIndex and findTarget
     * index into this list.
     */
    public Vector units;
    /**
     * MenuRecord objects queued by "<r>act" lines and played in list order by paint.
     */
    public Vector effects;
    /**
     * BattlePopup objects, each dropped once its paint call returns true.
     */
    public Vector popups;
    /**
     * Target filter passed to matchesTarget while a target is being chosen; -1 means no target
     * choice is open.
     */
    public byte selectedTarget;
    /**
     * Index in units of the unit findTarget last highlighted.
     */
    public byte currentIndex;
    /**
     * Turn timer shown while it is 0 or more. paint lowers it every seventh frame and clears the
     * target choice once it drops below 0.
     */
    public int countdown;
    public boolean showBars;
    /**
     * Digit from "<r>ownpet". A value above 0 makes advanceTurn give the pet its own menu after
     * the player acts.
     */
    public int ownPetIndex;
    /**
     * True while the pet's action is being chosen; menu entries then send pet commands and the
     * screen shows a pet heading.
     */
    public boolean petMode;
    /**
     * Set by "<r>endfight", so that the round-end record no longer schedules the menu to reopen.
     */
    public boolean fightEnded;
    public String petSkillName;

    /**
     * Starts with no target choice (-1). Pending "<pmg" entries in AppState.messages are blanked
     * rather than removed, and the shared UI line buffer is reset for the new screen.
     */
    public BattleView() {
        units = new Vector();
        effects = new Vector();
        popups = new Vector();
        selectedTarget = -1;
        screenWidth = AppState.screenWidth;
        screenHeight = AppState.screenHeight;
        autoImage = AppState.loadImage("auto");
        // Blanking in place keeps the loop index valid; removing elements would shift later
        // entries under the counter.
        for (int i = 0; i < AppState.messages.size(); i++) {
            if (((String) AppState.messages.elementAt(i)).startsWith("<pmg")) {
                AppState.messages.setElementAt("", i);
            }
        }

        AppState.ui.lines.removeAllElements();
        AppState.ui.lineIndex = 0;
        AppState.ui.scrolling = false;
    }

    /**
     * Returns -1000 on every path. Keys are handled in three layers: four number keys send fixed
     * commands in any state, then the action menu takes the key if it is open, and otherwise the
     * target choice does. Both the menu and the target choice ignore keys during auto fighting.
     */
    public final int keyPressed(int keyCode) {
        if (keyCode == -1000){
            return -1000;
        }
        // digit is 1..9 only for the number keys; other key codes give values that match none of
        // the four digit branches.
        int digit = keyCode - '0';
        int action = AppState.keyAction(keyCode);
        boolean autoFighting = AppState.auto;
        if (digit == 1) {
        	AppState.sendCommand("\u001cf1");
        } else if (digit == 3) {
        	AppState.sendCommand("\u001cf3");
        } else if (digit == 7) {
        	AppState.sendCommand("\u001cf7");
        } else if (digit == 9) {
        	AppState.sendCommand("~f9");
        } else {
            if (menuCursor >= 0 && !autoFighting) {
                // Up and Down wrap within 0..3. For example, Up at 0 goes to 3 and Down at 3 goes
                // to 0.
                if (action == Canvas.UP) {
                    menuCursor--;
                    if (menuCursor < 0) {
                        menuCursor = 3;
                    }
                } else if (action == Canvas.DOWN) {
                    menuCursor++;
                    if (menuCursor > 3) {
                        menuCursor = 0;
                    }
                } else if (action == Canvas.FIRE || keyCode == -6) {
                    // In pet mode every entry uses pet variants, and the cursor ends at -1 after
                    // any choice.
                    if (petMode) {
                        if (menuCursor == 0) {
                            // Filter 1 means living units on side 1. With currentIndex 0, a
                            // forward search checks index 1 onward and reaches index 0 last.
                            selectedTarget = 1;
                            showBars = true;
                            currentIndex = 0;
                            actionPrefix = "peta ";
                            findTarget(selectedTarget, true);
                        } else if (menuCursor == 1) {
                            if (itemName == null) {
                                AppState.ui.showMenu("<pmg(g:z)>\u4f60\u67e5\u770b\u4e86\u884c\u56ca\uff0c\u5374\u53d1\u73b0\u91cc\u9762\u6ca1\u6709\u4ec0\u4e48\u597d\u7528\u7684\u4e1c\u897f\u3002");
                            } else {
                                AppState.ui.openMenu(itemName, true);
                            }
                            menuCursor = -1;
                        } else if (menuCursor == 2) {
                            if (petSkillName == null) {
                                AppState.ui.showMenu("<pmg(g:z)>\u4f60\u7684\u526f\u5b98\u8fd8\u6ca1\u6709\u5b66\u4f1a\u4efb\u4f55\u6280\u80fd\u3002");
                            } else {
                                AppState.ui.openMenu(petSkillName, true);
                            }
                        } else {
                            // The pet's last entry sends a fixed command and hands input back to
                            // AppState directly, with no advanceTurn call.
                            AppState.sendCommand("pete");
                            AppState.inputMode = 1;
                        }
                        menuCursor = -1;
                    } else if (menuCursor == 0) {
                        selectedTarget = 1;
                        showBars = true;
                        currentIndex = 0;
                        actionPrefix = "attack ";
                        findTarget(selectedTarget, true);
                        menuCursor = -1;
                    } else if (menuCursor == 1) {
                        if (itemName == null) {
                            AppState.ui.showMenu("<pmg(g:z)>\u4f60\u67e5\u770b\u4e86\u884c\u56ca\uff0c\u5374\u53d1\u73b0\u91cc\u9762\u6ca1\u6709\u4ec0\u4e48\u597d\u7528\u7684\u4e1c\u897f\u3002");
                        } else {
                            AppState.ui.openMenu(itemName, true);
                        }
                        menuCursor = -1;
                    } else if (menuCursor == 2) {
                        if (skillName == null) {
                            AppState.ui.showMenu("<pmg(g:z)>\u4f60\u8fd8\u6ca1\u6709\u5b66\u4f1a\u4efb\u4f55\u6218\u6597\u6280\u80fd\u3002");
                        } else {
                            AppState.ui.openMenu(skillName, true);
                        }
                        menuCursor = -1;
                    } else {
                        // Escape is sent at once, and advanceTurn then opens the pet menu or hands
                        // input back.
                        AppState.sendCommand("escape");
                        if (ownPetIndex == 0) {
                        	AppState.inputMode = 1;
                        }
                        advanceTurn();
                    }
                    // Every confirm in the menu posts an "<r>fmenu" line through
                    // AppState.postCommand.
                    AppState.postCommand("<r>fmenu", 'a');
                }
            } else if (selectedTarget >= 0 && !autoFighting) {
                if (action == Canvas.FIRE || keyCode == -6) {
                    // currentIndex points at the unit findTarget highlighted last, so the command
                    // goes to the unit shown as selected.
                    BattleUnit target = (BattleUnit) units.elementAt(currentIndex);
                    AppState.sendCommand(actionPrefix + target.id);
                    if (petMode) {
                    	AppState.inputMode = 1;
                    }
                    clearSelection();
                    showBars = false;
                    // The group stack is emptied once an action is committed.
                    AppState.groupStack.removeAllElements();
                    advanceTurn();
                } else if (action == Canvas.UP) {
                    findTarget(selectedTarget, false);
                } else if (action == Canvas.DOWN) {
                    findTarget(selectedTarget, true);
                } else if (keyCode == -7) {
                    showBars = false;
                    clearSelection();
                    AppState.messages.addElement(AppState.groupStack.peek());
                    actionPrefix = "";
                }
            }
        }
        return -1000;
    }

    // Handles queued server lines; a negative result stops processing and is passed on.
    public final byte processMessages(Vector vector) {
        int i = 0;
        while (i < vector.size()) {
            Object element = vector.elementAt(i);
            byte result = 0;
            // Array elements skip handleCommand and keep result 0, so they stay in the vector and
            // the loop steps past them.
            if (!element.getClass().isArray()) {
                result = handleCommand((String) element);
            }
            // A handled line is removed and i is not advanced, because the next element shifts
            // into index i. A result of -2 leaves the line in place. For example, with
            // ["<r>fight", "<r>walk"], the first line is removed and the second returns -2 while
            // staying queued.
            if (result != 0) {
                if (vector.size() > i && result != -2) {
                    vector.removeElementAt(i);
                }
                if (result < 0) {
                    return result;
                }
            } else {
                i++;
            }
        }
        return 0;
    }

    public final void paint(Graphics graphics) {
        // menuDelay is set to 6 when a round ends and counts down one per painted frame. At 0 it
        // reopens the menu with a fresh 25-step countdown, then parks at -1 so this fires only
        // once. The countdown is held while auto fighting is on.
        if (menuDelay > 0 && !AppState.auto) {
            menuDelay--;
            if (menuDelay == 0) {
                menuCursor = 0;
                countdown = 25;
                showBars = true;
                menuDelay = -1;
            }
        }

        // Draws the background, a frame 4 pixels larger than the panel, the panel image, then the
        // units.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        AppState.ui.drawBackground(graphics);
        AppState.ui.drawFrame(graphics, panelX - 4, panelY - 4, AppState.screenWidth - panelX + 4, AppState.screenHeight - panelY + 4);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(panelImage, panelX, panelY, Graphics.TOP | Graphics.LEFT);
        paintUnits(graphics, units);
        // Records are played in order until one whose start frame is still ahead; the rest keep
        // result 0 and stay queued. For example, at frame 15 with start frames 10, 12 and 30, only
        // the first two play.
        int count = effects.size();
        byte results[] = new byte[count];
        for (int index = 0; index < count; ) {
        	MenuRecord record = (MenuRecord) effects.elementAt(index);
            if (record.baseIndex > AppState.frame) {
                break;
            }
            results[index] = playEffect(graphics, record);
            index++;
        }

        // Removal walks backward so each removal leaves the lower indices unchanged. Any result of
        // 2 clears the whole queue, including records that have not finished.
        for (int k = count - 1; k >= 0; k--) {
            if (results[k] == 0) {
                continue;
            }
            if (results[k] == 2) {
                effects.removeAllElements();
                break;
            } else {
                effects.removeElementAt(k);
            }
        }

        // Popups are scanned from the end so removing one does not skip the next.
        for (int l = popups.size() - 1; l >= 0; l--) {
            BattlePopup popup = (BattlePopup) popups.elementAt(l);
            if (popup.paint(graphics, AppState.frame)) {
                popups.removeElementAt(l);
            }
        }

        // In auto mode only the auto badge is added. The countdown, menu and soft keys are
        // skipped, and the countdown does not tick.
        if (AppState.auto) {
            graphics.setClip(0, 0, AppState.screenWidth, AppState.screenHeight);
            graphics.drawImage(autoImage, AppState.screenWidth / 2 - 52, AppState.fontHeight, Graphics.TOP | Graphics.LEFT);
            return;
        }
        // Ticking once per 7 frames, a countdown of 25 lasts about 175 frames. The icon cycles
        // through frames 36 to 39. Running out clears the target choice but leaves menuCursor as
        // it is.
        if (countdown >= 0) {
        	AppState.ui.drawIcon(graphics, screenWidth / 2 - 17, screenHeight - 16, 36 + AppState.frame % 4);
        	AppState.ui.drawNumber(graphics, screenWidth / 2, screenHeight - 13, String.valueOf(countdown), 0);
            if (AppState.frame % 7 == 0) {
                countdown--;
            }
            if (countdown < 0) {
                clearSelection();
            }
        }
        // Each entry is 24 pixels lower than the previous one. For example, entry 2 puts the
        // cursor at screenHeight / 2 + 8.
        if (menuCursor >= 0 && menuCursor < 4) {
        	AppState.ui.drawMenu(graphics, screenWidth / 2 - 40, screenHeight / 2 - 64);
        	AppState.ui.drawCursor(graphics, screenWidth / 2 - 33, screenHeight / 2 - 40 + 24 * menuCursor, 1);
        	AppState.ui.drawSoftKeys(graphics, "\u786e\u5b9a", null, false);
            if (petMode) {
                AppState.drawString(graphics, 0, 0, "\u9009\u62e9\u526f\u5b98\u7684\u52a8\u4f5c", 0xffffff, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (selectedTarget >= 0) {
        	AppState.ui.drawSoftKeys(graphics, "\u786e\u5b9a", "\u8fd4\u56de", false);
        }
    }

    /**
     * Returns 1 for each recognised prefix and 0 for unknown lines, which processMessages leaves
     * in the queue. It returns -2 for walk and follow lines, so they stay queued for the next
     * screen.
     */
    private byte handleCommand(String s) {
        // An action record freezes input: the menu, bars and countdown are hidden. The record is
        // then stamped with the current frame and queued for paint to play.
        if (s.startsWith("<r>act")) {
            showBars = false;
            AppState.inputMode = -1;
            menuCursor = -1;
            countdown = -1;
            MenuRecord record = new MenuRecord();
            record.parseRecord(s, AppState.frame);
            effects.addElement(record);
            if (selectedTarget != -1) {
                clearSelection();
            }
            return 1;
        }
        // Starts a turn with a 25-step countdown and the menu open at entry 0.
        if (s.equals("<r>fight")) {
            countdown = 25;
            menuCursor = 0;
            showBars = true;
            AppState.inputMode = -1;
            return 1;
        }
        if (s.startsWith("<r>fmenu")) {
            menuCursor = 0;
            showBars = true;
            AppState.groupStack.removeAllElements();
            return 1;
        }
        if (s.startsWith("<r>cnt")) {
        	AppState.waiting = false;
        	AppState.inputMode = -1;
            return 1;
        }
        if (s.startsWith("<r>select")) {
            // The filter digit is at index 9 and the command starts at index 11. For example,
            // "<r>select1,attack" gives filter 1 and the prefix "attack ".
            selectedTarget = (byte) (s.charAt(9) - '0');
            // Filters 2 and 3 need no target, so the command is sent at once and the turn
            // advances.
            if (selectedTarget == 2 || selectedTarget == 3) {
            	AppState.sendCommand(s.substring(11));
                advanceTurn();
            } else {
                actionPrefix = s.substring(11) + " ";
                showBars = true;
                currentIndex = 0;
                // When no unit matches the filter, the menu reopens and a message is queued
                // instead of an empty target choice.
                if (findTarget(selectedTarget, true) == null) {
                    menuCursor = 0;
                    actionPrefix = null;
                    AppState.messages.addElement("<pmg>\u6ca1\u6709\u5408\u9002\u7684\u5bf9\u8c61");
                }
            }
            return 1;
        }
        if (s.startsWith("<r>step")) {
            BattleUnit unit;
            if ((unit = findUnit(Integer.parseInt(s.substring(8)))) != null) {
                // Moves the unit 16 pixels from home: 16 * (1 - 2 * side) gives +16 for side 0 and
                // -16 for side 1.
                unit.x = unit.homeX + 16 * (unit.side * -2 + 1);
            }
            return 1;
        }
        if (s.startsWith("<r>lm")) {
        	// Tokens start at index 6 and come in the order id, hp, mp; lines for unknown ids are
        	// consumed without effect.
        	AppState.ui.tokenize(s, 6, ",");
            BattleUnit unit;
            if ((unit = findUnit(Integer.parseInt(AppState.ui.nextToken()))) != null) {
                unit.hp = Integer.parseInt(AppState.ui.nextToken());
                unit.mp = Integer.parseInt(AppState.ui.nextToken());
            }
            return 1;
        }
        if (s.startsWith("<r>auto")) {
            // The on/off digit is read at index 8. Turning auto on also closes the menu and any
            // target choice.
            if (s.charAt(8) == '1') {
            	AppState.auto = true;
            	AppState.ui.showMenu("<msg>\u5f00\u59cb\u81ea\u52a8\u6218\u6597{[R]}");
                menuCursor = -1;
                selectedTarget = -1;
            } else {
            	AppState.auto = false;
            	AppState.ui.showMenu("<msg>\u81ea\u52a8\u6218\u6597\u5df2\u7ecf\u5173\u95ed");
            }
            return 1;
        }
        if (s.startsWith("<r>walk") || s.startsWith("<r>follow")) {
            // The line stays queued so the new screen can handle it.
        	AppState.screen = new ResultScreen();
            // The current screen is replaced here, and the -2 result stops processMessages before
            // it reads further lines.
            System.gc();
            return -2;
        }
        if (s.startsWith("<r>person")) {
            units.addElement(parsePerson(s));
            return 1;
        }
        if (s.startsWith("<r>skill")) {
            // The text after the prefix starts at index 9; a line of 9 characters or fewer sets
            // null.
            skillName = s.length() >= 10 ? s.substring(9) : null;
            return 1;
        }
        if (s.startsWith("<r>item")) {
            itemName = s.length() >= 9 ? s.substring(8) : null;
            return 1;
        }
        if (s.startsWith("<r>ownpet")) {
            // A single digit at index 9; only values above 0 enable the pet turn in advanceTurn.
            ownPetIndex = s.charAt(9) - '0';
            return 1;
        }
        if (s.startsWith("<r>peti")) {
            if (s.length() >= 8) {
                s.substring(7);
            }
            return 1;
        }
        if (s.startsWith("<r>pets")) {
            petSkillName = s.length() >= 8 ? s.substring(7) : null;
            return 1;
        }
        if (s.startsWith("<r>endfight")) {
            fightEnded = true;
            return 1;
        } else {
            return 0;
        }
    }

    // Switches between the player's and the pet's turn, or hands input back when done.
    private void advanceTurn() {
        if (petMode) {
            petMode = false;
        } else {
            if (ownPetIndex > 0) {
                petMode = true;
                actionPrefix = null;
                menuCursor = 0;
            } else {
            	AppState.inputMode = 1;
            }
        }
    }

    /**
     * Fixed positions give the side (index 10), slot count (11) and slot (12). Comma tokens from
     * index 15 give label, sprite, id, hp, mp and a dead flag ("1" means dead). A leading ":" on
     * the label marks the back row and is stripped from the shown name.
     */
    private BattleUnit parsePerson(String s) {
        BattleUnit unit = new BattleUnit();
        unit.active = true;
        AppState.ui.tokenize(s, 15, ",");
        String label = AppState.ui.nextToken();
        unit.spriteName = AppState.ui.nextToken();
        unit.id = (short) Integer.parseInt(AppState.ui.nextToken());
        unit.hp = Integer.parseInt(AppState.ui.nextToken());
        unit.mp = Integer.parseInt(AppState.ui.nextToken());
        unit.dead = "1".equals(AppState.ui.nextToken());
        unit.setLabel(label, 1000);
        unit.labelColors[0] = 0xffffff;
        if (unit.labels[0].startsWith(":")) {
            unit.labels[0] = unit.labels[0].substring(1);
            unit.backRow = true;
        }
        int slot = s.charAt(12) - '0';
        int slotCount = s.charAt(11) - '0';
        if (s.charAt(10) == '0') {
            unit.side = 0;
            unit.direction = 6;
            unit.homeX = 24;
            // Slots are spaced evenly down the screen. For example, height 240 with 3 slots puts
            // slot 2 at 240 / 4 * 2 = 120.
            unit.homeY = screenHeight / (slotCount + 1) * slot;
            // Back-row units sit 20 pixels further from the centre and 20 pixels lower.
            if (unit.backRow) {
                unit.homeX += 20;
                unit.homeY += 20;
            }
        } else {
            unit.side = 1;
            unit.direction = 4;
            unit.homeX = screenWidth - 40;
            unit.homeY = screenHeight / (slotCount + 1) * slot;
            if (unit.backRow) {
                unit.homeX -= 20;
                unit.homeY += 20;
            }
        }
        unit.x = unit.homeX;
        unit.y = unit.homeY;
        return unit;
    }

    /**
     * Units that are inactive or have no sprite are skipped entirely. The others get a sprite, a
     * dead icon, optional bars, a selection marker and a shadowed name.
     */
    private void paintUnits(Graphics graphics, Vector vector) {
        for (int i = 0; i < vector.size(); i++) {
            BattleUnit unit = (BattleUnit) vector.elementAt(i);
            int x = unit.x;
            int y = unit.y + 4;
            if (unit.active) {
                SpriteFrames sprite = null;
                if (unit.spriteName != null) {
                    sprite = BattleUnit.getSprite(unit.spriteName);
                }
                if (sprite == null) {
                    continue;
                }
                sprite.paint(graphics, unit, x, y, AppState.frame);
                if (unit.dead) {
                	AppState.ui.drawIcon(graphics, x, y - 16, 32);
                }
                int barX;
                // Bars sit on the inner side of each unit: right of side 0 units, left of side 1
                // units.
                if (unit.side == 0) {
                    barX = x + unit.width / 2 + 8;
                } else {
                    barX = x - (unit.width / 2 + 12);
                }
                int barY = y - unit.height / 2;
                if (showBars) {
                    if (bloodImage == null) {
                        bloodImage = AppState.loadImage("blood");
                    }
                    // The background is the left 22x8 area of bloodImage. Each fill shows the
                    // image from column 21 onward, because the image is drawn 21 pixels left of
                    // the clip.
                    graphics.setClip(barX, barY, 22, 8);
                    graphics.drawImage(bloodImage, barX, barY, Graphics.TOP | Graphics.LEFT);

                    graphics.setClip(0, 0, AppState.screenWidth, AppState.screenHeight);
                    if (unit.side == 0) {
                        // Fill width is (value + 4) / 5, rounding up. For example, hp 100 gives 20
                        // pixels, hp 1 gives 1 and hp 0 gives 0. Side 1 bars fill from their right
                        // end.
                        graphics.setClip(barX + 1, barY, (unit.hp + 4) / 5, 3);
                        graphics.drawImage(bloodImage, barX + 1 - 21, barY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.setClip(barX + 20 - (unit.hp + 4) / 5 + 1, barY, (unit.hp + 4) / 5, 3);
                        graphics.drawImage(bloodImage, (barX + 20 - (unit.hp + 4) / 5) - 21 + 1, barY, Graphics.TOP | Graphics.LEFT);
                    }
                    if (unit.side == 0) {
                        // The MP clip sits 4 rows lower while the image keeps the same y, so MP
                        // shows image rows 4 to 6 and HP shows rows 0 to 2.
                        graphics.setClip(barX + 1, barY + 4, (unit.mp + 4) / 5, 3);
                        graphics.drawImage(bloodImage, barX + 1 - 21, barY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.setClip(barX + 20 - (unit.mp + 4) / 5 + 1, barY + 4, (unit.mp + 4) / 5, 3);
                        graphics.drawImage(bloodImage, (barX + 20 - (unit.mp + 4) / 5) - 20, barY, Graphics.TOP | Graphics.LEFT);
                    }
                }
                if (unit.selected) {
                    barY -= 2;
                    if (unit.side == 0) {
                    	AppState.ui.drawIcon(graphics, barX + 10, barY, 40);
                    } else {
                    	AppState.ui.drawIcon(graphics, barX, barY, 41);
                    }
                }
                // Name display mode 3 shows only the selected unit's name.
                if (AppState.nameDisplay == 3 && !unit.selected) {
                    continue;
                }
                // The name is centred on the sprite and pushed left to stay 5 pixels inside the
                // right edge. It is drawn twice, first in black one pixel down-right as a shadow.
                int nameX = (x + unit.width / 2) - unit.labelWidths[0] / 2;
                if (nameX + unit.labelWidths[0] > AppState.screenWidth - 5) {
                    nameX = (AppState.screenWidth - unit.labelWidths[0]) - 5;
                }
                int nameY = unit.y - unit.height - AppState.fontHeight;
                AppState.drawString(graphics, nameX + 1, nameY + 1, unit.labels[0], 0, Graphics.TOP | Graphics.LEFT);
                AppState.drawString(graphics, nameX, nameY, unit.labels[0], unit.labelColors[0], Graphics.TOP | Graphics.LEFT);
            }
        }

    }

    // Moves the selection to the next matching unit in the given direction, wrapping around.
    private BattleUnit findTarget(int filter, boolean forward) {
        int i = units.size();
        for (int j = 0; j < i; j++) {
            BattleUnit unit = (BattleUnit) units.elementAt(j);
            unit.selected = false;
        }
        if (forward) {
            for (int k = currentIndex + 1; k < i; k++) {
                BattleUnit unit = (BattleUnit) units.elementAt(k);
                if (matchesTarget(filter, unit)) {
                    currentIndex = (byte) k;
                    unit.selected = true;
                    return unit;
                }
            }

            for (int l = 0; l <= currentIndex; l++) {
                BattleUnit unit = (BattleUnit) units.elementAt(l);
                if (matchesTarget(filter, unit)) {
                    currentIndex = (byte) l;
                    unit.selected = true;
                    return unit;
                }
            }

        } else {
            for (int k = currentIndex - 1; k >= 0; k--) {
                BattleUnit unit = (BattleUnit) units.elementAt(k);
                if (matchesTarget(filter, unit)) {
                    currentIndex = (byte) k;
                    unit.selected = true;
                    return unit;
                }
            }

            for (int l = i - 1; l >= currentIndex; l--) {
                BattleUnit unit = (BattleUnit) units.elementAt(l);
                if (matchesTarget(filter, unit)) {
                    currentIndex = (byte) l;
                    unit.selected = true;
                    return unit;
                }
            }

        }
        return null;
    }

    /**
     * Filter 0 means living units on side 0, 1 means living units on side 1, 5 means the unit
     * whose id is ownerId, and 6 means dead units on side 0; every other filter matches nothing.
     */
    private boolean matchesTarget(int filter, BattleUnit unit) {
        if (filter == 0) {
            if (unit.side == 0 && !unit.dead) {
                return true;
            }
        } else if (filter == 1) {
            if (unit.side == 1 && !unit.dead) {
                return true;
            }
        } else if (filter == 5) {
            if (unit.id == ownerId) {
                return true;
            }
        } else if (filter == 6) {
            if (unit.side == 0 && unit.dead) {
                return true;
            }
        }
        return false;
    }

    // Returns 0 while the effect runs, 1 when it is finished, 2 when the fight round is over.
    private byte playEffect(Graphics graphics, MenuRecord record) {
        // The shared animation data is loaded once, on the first call.
        if (spriteSheet == null) {
            spriteSheet = new SpriteSheet(AppState.loadBytes("/c/a.a2"), "/c/a.a2");
            spriteSheet.frames = new SpriteFrames(AppState.loadBytes("/c/9.chj"), "/c/9.ch");
        }
        
        if (AppState.frame >= record.baseIndex) {
            // elapsed counts frames since the effect's start frame.
            int elapsed = AppState.frame - record.baseIndex;
            // An effect on a unit that is not in the fight has nothing to play and ends at once.
            if (record.type >= '0' && record.type <= '5' && (findUnit(record.value) == null
                    || (record.type == '1' || record.type == '3' && record.extra != -1 && record.extra != 0) && findUnit(record.extra) == null)) {
                return 1;
            }
            // Type 0: for its first two frames the unit shifts 8 pixels per frame, left on side 0
            // and right on side 1. It snaps to its forward position from frame 4, and the record
            // ends when its animation reports done, or after 2 frames if it has none.
            if (record.type == '0') {
                BattleUnit unit = findUnit(record.value);
                if (elapsed < 2) {
                    if (unit.side == 0) {
                        unit.x -= 8;
                    } else {
                        unit.x += 8;
                    }
                }
                // Each add method nulls the field it used, so a popup is created once per record
                // even though this runs every frame.
                if (record.leftLabel != null) {
                    addSpeechPopup(unit, record);
                }
                if (record.rightLabel != null) {
                    addEffectPopup(unit, record);
                }
                if (record.text != null) {
                    addMessagePopup(unit, record);
                }
                if (elapsed >= 4) {
                    unit.x = unit.homeX + 16 * (unit.side * -2 + 1);
                    unit.y = unit.homeY;
                }
                if (record.secondText != null) {
                    if (spriteSheet.play(graphics, record.secondText, unit.side, unit.x, unit.y, unit.x, unit.y,record.baseIndex, AppState.frame) > 0) {
                        return 1;
                    }
                } else {
                    if (elapsed >= 2) {
                        return 1;
                    }
                }
            } else {
                // Type 1: the attacker closes a quarter of the remaining gap each frame for 4
                // frames; for example, a gap of 80 shrinks by 20, 15, 11, then 8. It then stands 4
                // pixels on its own side of the target, and at elapsed 5 returns to its forward
                // position and ends.
                if (record.type == '1') {
                    BattleUnit attacker = findUnit(record.value);
                    BattleUnit target = findUnit(record.extra);
                    if (elapsed < 4) {
                        attacker.x += (target.x - attacker.x) / 4;
                        attacker.y += (target.y - attacker.y) / 4;
                    } else {
                        if (attacker.side == 0) {
                            attacker.x = target.x - 4;
                        } else {
                            attacker.x = target.x + 4;
                        }
                        attacker.y = target.y;
                    }
                    if (record.text != null) {
                        addPetPopup(attacker, record);
                    }
                    if (elapsed > 4) {
                        attacker.x = attacker.homeX + 16 * (attacker.side * -2 + 1);
                        attacker.y = attacker.homeY;
                        return 1;
                    }
                } else
                if (record.type == '2') {
                    BattleUnit unit = findUnit(record.value);
                    if (record.text != null) {
                        addMessagePopup(unit, record);
                    }
                    if (elapsed > 2 && record.leftLabel != null) {
                        addSpeechPopup(unit, record);
                    }
                    if (record.rightLabel != null) {
                        addEffectPopup(unit, record);
                    }
                    if (spriteSheet.play(graphics, record.secondText, unit.side, unit.x, unit.y, unit.x, unit.y, record.baseIndex, AppState.frame) > 0) {
                        return 1;
                    }
                } else
                if (record.type == '3') {
                    BattleUnit unit = findUnit(record.value);
                    int fromX = unit.x;
                    int fromY = unit.y;
                    int toX;
                    int toY;
                    if (record.extra == -1) {
                        if (unit.side == 0) {
                            toX = 32;
                        } else {
                            toX = screenWidth - 32;
                        }
                        fromY = screenHeight / 2;
                        toY = fromY;
                    } else
                    if (record.extra == 0) {
                        if (unit.side == 0) {
                            toX = screenWidth - 32;
                        } else {
                            toX = 32;
                        }
                        fromY = screenHeight / 2;
                        toY = fromY;
                    } else {
                        BattleUnit target = findUnit(record.extra);
                        toX = target.x;
                        toY = target.y;
                    }
                    if (record.text != null) {
                        addPetPopup(unit, record);
                    }
                    if (spriteSheet.play(graphics, record.secondText, unit.side, fromX, fromY, toX, toY, record.baseIndex, AppState.frame) > 0) {
                        return 1;
                    }
                } else if (record.type == '4') {
                    BattleUnit unit = findUnit(record.value);
                    unit.dead = true;
                    return 1;
                } else if (record.type == '5') {
                    BattleUnit unit = findUnit(record.value);
                    unit.dead = false;
                    return 1;
                } else if (record.type == '6') {
                    BattleUnit unit;
                    if ((unit = findUnit(record.value)) != null) {
                        unit.x = unit.homeX + 16 * (unit.side * -2 + 1);
                    }
                    return 1;
                } else if (record.type == '7') {
                    addCenterPopup(record);
                    record.text = null;
                    return 1;
                } else if (record.type == '8') {
                    AppState.messages.addElement(record.text);
                    record.text = null;
                    return 1;
                } else if (record.type == '9') {
                    int count = units.size();
                    for (int k = 0; k < count; k++) {
                        BattleUnit unit = (BattleUnit) units.elementAt(k);
                        unit.x = unit.homeX;
                        unit.y = unit.homeY;
                    }

                    if (!fightEnded) {
                        menuDelay = 6;
                        showBars = true;
                    }
                    AppState.sendCommand("eft");
                    return 2;
                }
            }
        }
        return 0;
    }

    /**
     * Style 2 label starting 8 pixels above the unit's head and left of its x, with an end point 4
     * pixels higher, using motion 2.
     */
    private void addSpeechPopup(BattleUnit unit, MenuRecord record) {
        BattlePopup popup = new BattlePopup();
        popup.style = 2;
        popup.label = record.leftLabel;
        popup.step = 4;
        popup.x = unit.x - 8;
        popup.y = unit.y - unit.height - 8;
        popup.endY = popup.y - 4;
        popup.endX = popup.x;
        popup.motion = 2;
        popups.addElement(popup);
        record.leftLabel = null;
    }

    /**
     * Same placement and motion as the speech popup, with style 1 and the record's right label.
     */
    private void addEffectPopup(BattleUnit unit, MenuRecord record) {
        BattlePopup popup = new BattlePopup();
        popup.style = 1;
        popup.label = record.rightLabel;
        popup.step = 4;
        popup.x = unit.x - 8;
        popup.y = unit.y - unit.height - 8;
        popup.endY = popup.y - 4;
        popup.endX = popup.x;
        popup.motion = 2;
        popups.addElement(popup);
        record.rightLabel = null;
    }

    /**
     * layout() is called before placement, which reads textWidth. Side 0 text goes at the left
     * edge; side 1 text ends 10 pixels from the right edge.
     */
    private void addMessagePopup(BattleUnit unit, MenuRecord record) {
        BattlePopup popup = new BattlePopup();
        popup.text = record.text;
        popup.layout();
        if (unit.side == 0) {
            popup.x = 0;
        } else {
            popup.x = AppState.screenWidth - popup.textWidth - 10;
        }
        popup.y = unit.y - unit.height;
        popup.step = 4;
        popups.addElement(popup);
        record.text = null;
    }

    /**
     * The popup travels between one third and two thirds of the screen width with motion 3,
     * starting on the unit's own side; its y is not set here.
     */
    private void addPetPopup(BattleUnit unit, MenuRecord record) {
        BattlePopup popup = new BattlePopup();
        popup.text = record.text;
        popup.layout();
        if (unit.side == 0) {
            popup.x = screenWidth / 3;
            popup.endX = screenWidth / 3 * 2;
        } else {
            popup.x = screenWidth / 3 * 2;
            popup.endX = screenWidth / 3;
        }
        popup.motion = 3;
        popup.step = 4;
        popups.addElement(popup);
        record.text = null;
    }

    /**
     * Stationary popup (motion 0), centred horizontally at a quarter of the screen height.
     */
    private void addCenterPopup(MenuRecord record) {
        BattlePopup popup = new BattlePopup();
        popup.text = record.text;
        popup.layout();
        popup.x = screenWidth / 2 - popup.textWidth / 2;
        popup.endX = popup.x;
        popup.y = screenHeight / 4;
        popup.endY = popup.y;
        popup.motion = 0;
        popup.step = 4;
        popups.addElement(popup);
        record.text = null;
    }

    /**
     * Linear search returning the first unit with a matching id, or null when none matches.
     */
    private BattleUnit findUnit(int id) {
       BattleUnit unit = null;
        int j = units.size();
        for (int k = 0; k < j; k++) {
            unit = (BattleUnit) units.elementAt(k);
            if (id == unit.id) {
                return unit;
            }
        }

        return null;
    }

    /**
     * Ends the target choice and removes every highlight; menuCursor is left unchanged.
     */
    private void clearSelection() {
        selectedTarget = -1;
        BattleUnit unit = null;
        int i = units.size();
        for (int j = 0; j < i; j++) {
            unit = (BattleUnit) units.elementAt(j);
            unit.selected = false;
        }

    }

}
