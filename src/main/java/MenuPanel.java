/*
 * Renders a vertical list of MenuItem rows inside a screen band from top to bottom, and turns key
 * presses into scrolling, selection and commands passed to AppState.sendCommand. Rows are appended
 * by wrapText, which also grows totalHeight. paint draws the first reservedCount rows fixed and
 * the rest from scrollIndex onward, and records lastVisibleIndex for the key handlers to scroll
 * against. selectedIndex counts from the first row after the reserved ones, so item lookups add
 * reservedCount. A panel can hold one nested subMenu, which is painted over it and takes every key
 * while open.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MenuPanel implements ChatView {
    /**
     * Selects behaviour: 3 and 31 get a highlighted selectable row and digit/fire selection, 3
     * also passes a scroll flag for wide selected rows and puts its row text into submenu
     * commands, 6 hides the scroll arrows, and 2 and 4 clear ui.busy when closed.
     */
    public int menuType;
    /**
     * Pixel rows bounding the list; bottom - top is the list height, the panel background starts 2
     * pixels above top, and the title bar sits below bottom.
     */
    public int top, bottom;
    public int x;
    public int width;

    public String title;
    public Vector items;
    /**
     * While not null, this nested panel is painted on top and receives all keys until it is
     * closed.
     */
    public MenuPanel subMenu;

    /**
     * Prepended to every command this panel sends; empty by default, so a command is then just the
     * item text.
     */
    public String prefix = "";

    // layout
    public int totalHeight;
    /**
     * Reset by each paint and used as the running pixel height of the rows drawn so far.
     */
    public int usedHeight;
    public int reservedCount; // non-selectable items at top
    /**
     * Index into items of the first scrollable row painted; paint raises it to reservedCount if it
     * is lower.
     */
    public int scrollIndex;
    /**
     * Set by paint to the last row drawn; the LEFT page handler also borrows it as a loop cursor,
     * leaving it stale until the next paint.
     */
    public int lastVisibleIndex;
    /**
     * Relative to the first non-reserved row, so row = selectedIndex + reservedCount.
     */
    public int selectedIndex;
    public char shortcutKey;
    public String[] softKeys;
    public byte arrowState; // > 0 draws a border, 2 highlights the soft keys
    /**
     * Page size for LEFT/RIGHT in scrollItems; in the code shown it only grows, to the row count
     * last seen on screen.
     */
    public int scrollStep;
    public String[] optionLabels; // labels picked by the chars 0-9, a-z
    public int mode; // -1 draws the background, -3 a framed panel, others a filled panel
    /**
     * Rows counted by the last paint, including the pass that ends the loop, minus one when the
     * content overflows the band.
     */
    public int visibleCount;
    public boolean inputMode;

    public MenuPanel(int menuType) {
        this.menuType = menuType;
        width = AppState.screenWidth - 20;
        items = new Vector();
    }
    /**
     * Layers are drawn in order (background, rows, title, arrows, border, soft keys, submenu), so
     * each later layer overlays the earlier ones.
     */
    public final void paint(Graphics g)
    {
        ChatUI ui = AppState.ui;

        if (mode == -1) {
            ui.drawBackground(g);
        } else if (mode == -3) {
            ui.drawFrame(g, "tou5", x, top - 2, width, bottom - top + 2);
        } else {
            ui.fillPanel(g, x, top - 2, width, bottom - top + 2);
        }

        usedHeight = 0;
        int i = 0;
        // render reserved items at top
        for (i = 0; i < reservedCount; i++) {
            MenuItem item = (MenuItem) items.elementAt(i);
            // The clip is set before every row so that no row paints outside the list band.
            g.setClip(x, top, width, bottom - top);
            item.draw(g, 0xFFFFFF, x, top + usedHeight, false);
            usedHeight += item.height;
        }
        // render scrollable portion
        i = i < scrollIndex ? scrollIndex : i;
        visibleCount = 0;
        // visibleCount is bumped before the end-of-items check, so three short rows in a tall band
        // leave it at 4.
        while (usedHeight < bottom - top) {
            visibleCount++;
            if (i >= items.size()) {
                break;
            }
            MenuItem item = (MenuItem) items.elementAt(i);
            // A row that would cross bottom is not drawn at all, so partial rows never appear.
            if (top + usedHeight + item.height > bottom) {
                break;
            }

            g.setClip(x, top, width, bottom - top);
            if (i == selectedIndex + reservedCount && (menuType == 3 || menuType == 31)) {
                g.setColor(0xD8B8A3);
                g.fillRect(x, top + usedHeight, width, item.height);
            }
            // The last argument is true only for the selected row of a type 3 menu whose text is
            // wider than the panel.
            item.draw(g, 0, x, top + usedHeight, i == selectedIndex + reservedCount && menuType == 3
                    && item.textWidth > width);
            usedHeight += item.height;
            lastVisibleIndex = i;
            i++;
        }
        if (totalHeight > bottom - top) {
            visibleCount--;
        }

        if (title != null) {
            g.setClip(x, bottom, width, AppState.bottomBarHeight);
            g.setColor(0xC46B82);
            g.fillRect(x, bottom, width, AppState.bottomBarHeight);
            g.setColor(0xFFFFFF);
            g.drawString(title, AppState.screenWidth / 2, bottom, Graphics.HCENTER | Graphics.TOP);
        }

        if (totalHeight > bottom - top && menuType != 6) {
            // AppState.frame % 4 shifts the arrows by 0 to 3 pixels, moving the top arrow up and
            // the bottom arrow down.
            int blink = AppState.frame % 4;
            // The up arrow shows only once scrolled past the reserved rows; the down arrow shows
            // while rows remain below the last one drawn.
            if (scrollIndex > reservedCount) {
                ui.drawArrow(g, 64, top - blink, 2);
            }
            if (lastVisibleIndex < items.size() - 1) {
                ui.drawArrow(g, 64, bottom - 12 + blink, 3);
            }
        }

        if (arrowState > 0) {
            int boxBottom = bottom + 5;
            if (title != null) {
                boxBottom += AppState.bottomBarHeight;
            }
            ui.drawBorder(g, x - 5, top - 7, x + width + 5, boxBottom);
        }

        if (softKeys != null) {
            // softKeys holds pairs: entries 1 and 3 are the left and right labels, and entries 0
            // and 2 are the commands keyPressed sends for them.
            ui.drawSoftKeys(g, softKeys[1], softKeys[3], arrowState == 2);
        }

        if (subMenu != null) {
            subMenu.paint(g);
        }
    }

    /**
     * Every path returns -1000. Keys go first to an open subMenu, then to the selection logic of
     * types 3 and 31, then to row and page scrolling, and lastly to the soft keys.
     */
    public final int keyPressed(int key) {
        String cmd = null;
        MenuItem item = null;
        int action = AppState.keyAction(key);

        if (subMenu != null) {
            if (key == -7) { // right soft key: close submenu
                subMenu = null;
            } else if (key == -6 || action == Canvas.FIRE) { // left soft key or fire
                // The command is prefix, then (for type 3) the parent's selected row text, then
                // the submenu's selected row text; e.g. prefix "g", parent "buy" and sub "2" give
                // "gbuy2".
                cmd = prefix;
                item = null;
                if (menuType == 3) {
                    item = (MenuItem) items.elementAt(selectedIndex + reservedCount);
                    cmd = cmd + item.text;
                }
                item = (MenuItem) subMenu.items.elementAt(subMenu.selectedIndex + subMenu.reservedCount);
                cmd += item.text;
                AppState.sendCommand(cmd);
                subMenu = null;
                AppState.ui.menus.removeElement(this);
            } else {
                scrollItems(subMenu, action);
            }
            return -1000;
        }

        if (menuType == 3 || menuType == 31) {
            if (key == -7) {
                // The right soft key closes the panel only outside input mode or when shortcutKey
                // is past 'a'; otherwise the key does nothing.
                if (!inputMode || shortcutKey > 'a') {
                    navigateGroup(this, shortcutKey);
                    AppState.ui.menus.removeElement(this);
                }
            } else if (key >= '1' && key <= '9') {
                // Digits '1' to '9' pick rows 0 to 8 after the reserved ones; selectItem ignores
                // indices out of range.
                selectItem(key - '1');
            } else if (key == -6 || action == Canvas.FIRE) { // left soft key or fire
                selectItem(selectedIndex);
            } else {
                scrollItems(this, action);
            }
            return -1000;
        }

        if (action == Canvas.UP) {
            // Scrolling by row happens only when the content is taller than the band.
            if (totalHeight > bottom - top && scrollIndex > 0) {
                scrollIndex--;
            }
            return -1000;
        }
        if (action == Canvas.DOWN) {
            if (totalHeight > bottom - top && lastVisibleIndex < items.size() - 1) {
                scrollIndex++;
            }
            return -1000;
        }
        if (action == Canvas.LEFT) { // scroll back by a page, done twice
            if (scrollIndex > 0) {
                // Walks back from the row before scrollIndex, summing heights until they exceed
                // the band, then starts one row above the overflowing row. Example: band 40, rows
                // 15 high, scrollIndex 6: rows 5 and 4 sum to 30, row 3 makes 45, so scrollIndex
                // becomes 2. Reaching row 0 first sets scrollIndex to 0.
                firstPass:
                {
                    lastVisibleIndex = scrollIndex - 1;
                    int accum = 0;
                    do {
                        if (lastVisibleIndex < 0) {
                            break firstPass;
                        }
                        accum += ((MenuItem) items.elementAt(lastVisibleIndex)).height;
                        if (accum > bottom - top) {
                            scrollIndex = lastVisibleIndex - 1;
                            break firstPass;
                        }
                        lastVisibleIndex--;
                    } while (lastVisibleIndex >= 0);
                    scrollIndex = 0;
                }
                // The same walk again from the new scrollIndex; in the example rows 1 and 0 sum to
                // 30 without overflow, so scrollIndex ends at 0.
                if (scrollIndex > 0) {
                    lastVisibleIndex = scrollIndex - 1;
                    int accum2 = 0;
                    do {
                        if (lastVisibleIndex < 0) {
                            return -1000;
                        }
                        accum2 += ((MenuItem) items.elementAt(lastVisibleIndex)).height;
                        if (accum2 > bottom - top) {
                            scrollIndex = lastVisibleIndex - 1;
                            return -1000;
                        }
                        lastVisibleIndex--;
                    } while (lastVisibleIndex >= 0);
                    scrollIndex = 0;
                }
            }
            return -1000;
        }
        if (action == Canvas.RIGHT) {
            // A page forward makes the first row after the last one drawn the new top row.
            if (lastVisibleIndex < items.size() - 1) {
                scrollIndex = lastVisibleIndex + 1;
            }
            if (totalHeight > bottom - top && lastVisibleIndex < items.size() - 1) {
                scrollIndex = lastVisibleIndex + 1;
            }
            return -1000;
        }

        // A type 2 panel without soft keys closes only on fire, first stepping back through the
        // group stack if shortcutKey is set.
        if (softKeys == null && menuType == 2) {
            if (action == Canvas.FIRE) {
                if (shortcutKey > 0) {
                    navigateGroup(this, shortcutKey);
                }
                AppState.ui.menus.removeElement(this);
                AppState.ui.busy = false;
            }
            return -1000;
        }

        if (softKeys == null) {
            return -1000;
        }

        // With optionLabels present, the left soft key opens them as a submenu instead of sending
        // softKeys[0].
        if (softKeys[1] != null && key == -6) { // left soft key
            if (optionLabels != null) {
                subMenu = AppState.ui.openMenu(buildOptionsString(), false);
            } else {
                executeAction(prefix + softKeys[0]);
            }
        } else if (softKeys[3] != null && key == -7) { // right soft key
            executeAction(prefix + softKeys[2]);
        }
        return -1000;
    }
    
    /**
     * Static and given the panel, so it serves both this panel and its subMenu. UP and DOWN wrap
     * the selection around, LEFT and RIGHT move it by a page, and the closing loops pull
     * scrollIndex so the selection falls within the painted rows.
     */
    private static void scrollItems(MenuPanel p, int action) 
    {
        // Rows drawn by the last paint; e.g. scrollIndex 2 and lastVisibleIndex 6 give 5.
        int visibleCount = p.lastVisibleIndex - p.scrollIndex + 1;
        if (p.scrollStep < visibleCount) {
            p.scrollStep = visibleCount;
        }
        if (action == Canvas.UP) {
            if (p.selectedIndex > 0) {
                p.selectedIndex--;
            } else {
                // UP from the first selectable row wraps to the last, index items.size() -
                // reservedCount - 1.
                p.selectedIndex = p.items.size() - p.reservedCount - 1;
            }
        } else if (action == Canvas.DOWN) {
            if (p.selectedIndex < p.items.size() - p.reservedCount - 1) {
                p.selectedIndex++;
            } else {
                p.selectedIndex = 0;
            }
        } else if (action == Canvas.LEFT) {
            if (p.scrollIndex > p.reservedCount) {
                p.scrollIndex -= p.scrollStep;
                p.lastVisibleIndex -= p.scrollStep;
                p.selectedIndex -= p.scrollStep;
                // Clamps after a page back so the view never starts inside the reserved rows and
                // the selection never goes below 0.
                if (p.scrollIndex < p.reservedCount) {
                    p.scrollIndex = p.reservedCount;
                }
                if (p.selectedIndex < 0) {
                    p.selectedIndex = 0;
                }
            }
        } else if (action == Canvas.RIGHT && p.lastVisibleIndex < p.items.size() - 1) {
            p.scrollIndex += p.scrollStep;
            p.lastVisibleIndex += p.scrollStep;
            p.selectedIndex += p.scrollStep;
            // Clamps after a page forward so scrollIndex and the selected row stay within the
            // items.
            int overflow = p.items.size() - 1 - p.scrollIndex;
            if (overflow < 0) {
                p.scrollIndex += overflow;
            }
            overflow = p.items.size() - 1 - p.reservedCount - p.selectedIndex;
            if (overflow < 0) {
                p.selectedIndex += overflow;
            }
        }
        // A selection above the view scrolls up one row at a time until it is the top row.
        while (p.scrollIndex > p.selectedIndex + p.reservedCount) {
            p.scrollIndex--;
        }
        // A selection below the last painted row raises scrollIndex by the gap; e.g.
        // lastVisibleIndex 7 and selected row 9 add 2.
        for (int i = 0; p.lastVisibleIndex + i < p.selectedIndex + p.reservedCount; i++) {
            p.scrollIndex++;
        }
    }
    
    private void selectItem(int idx) 
    {
        // Indices outside the selectable rows are ignored and leave the selection unchanged.
        if (idx < 0 || idx + reservedCount >= items.size()) {
            return;
        }
        selectedIndex = idx;

        MenuItem item = (MenuItem) items.elementAt(selectedIndex + reservedCount);
        // check for embedded submenu marker (char 24)
        int marker = item.options.indexOf('\u0018');
        // A marker at position 0 is not treated as one, because the test is > 0.
        if (marker > 0) {
            if (optionLabels == null) {
                addSubMenu(item, marker);
                AppState.ui.menus.removeElement(this);
                return;
            }
            // show the option labels as a submenu
            StringBuffer sb = new StringBuffer("<menu(s)(nonum)>");
            // 'z' after the marker lists every label. Otherwise each following char indexes the
            // labels: '0'-'9' map to 0-9 and 'a'-'z' map to 10-35, so "3b" lists labels 3 and 11,
            // and indices outside 0-35 are skipped.
            char next = item.options.charAt(marker + 1);
            int ci;
            if (next == 'z') {
                for (ci = 0; ci < optionLabels.length; ++ci) {
                    sb.append('|');
                    sb.append(optionLabels[ci]);
                }
            } else {
                for (int i = marker + 1; i < item.options.length(); i++) {
                    char c = item.options.charAt(i);
                    if (c >= 'a') {
                        ci = 10 + (c - 'a');
                    } else {
                        ci = c - '0';
                    }
                    if (ci >= 0 && ci < 36) {
                        sb.append('|');
                        sb.append(optionLabels[ci]);
                    }
                }
            }
            subMenu = AppState.ui.openMenu(sb.toString(), false);
            return;
        }

        // In input mode, rows whose text starts with any other char do nothing and leave the panel
        // open.
        if (inputMode) {
            // '1' asks for text input, char 28 sends the item directly
            if (item.text.charAt(0) == '1') {
                // The row text after the '1' and the current prefix are stored in AppState before
                // the state change to 133.
                AppState.pendingText = item.text.substring(1);
                AppState.returnPrefix = prefix;
                AppState.nextState = 133;
                AppState.changeState();
                AppState.ui.menus.removeElement(this);
            } else if (item.text.charAt(0) == 28) {
                AppState.sendCommand(item.text);
                AppState.ui.menus.removeElement(this);
            }
        } else {
            String cmd = prefix + item.text;
            // An empty command is not sent, but the panel still closes.
            if (cmd.length() > 0) {
                AppState.sendCommand(cmd);
            }
            AppState.ui.menus.removeElement(this);
        }
    }

    /**
     * Same header as the option list in selectItem, followed by every label, each preceded by '|'.
     */
    private String buildOptionsString() {
        StringBuffer sb = new StringBuffer("<menu(s)(nonum)>");
        for (int i = 0; i < optionLabels.length; i++) {
            sb.append('|');
            sb.append(optionLabels[i]);
        }
        return sb.toString();
    }

    private void executeAction(String cmd) {
        // The escape command steps back through the group stack instead of being sent.
        if (cmd.equals("\u001b")) { // escape char
            navigateGroup(this, shortcutKey);
        } else if (cmd.length() > 0) {
            AppState.sendCommand(cmd);
        }
        if (menuType == 2 || menuType == 4) {
            AppState.ui.busy = false;
        }
        AppState.ui.menus.removeElement(this);
    }

    /**
     * Pops groupStack entries tagged "(g:" whose following char is at or above shortcut, and stops
     * at the first entry that is untagged or tagged lower. That entry is pushed back and posted
     * again to AppState.messages; e.g. with shortcut 'c', a top "(g:c" entry is dropped and a
     * "(g:b" beneath it is restored.
     */
    public static void navigateGroup(MenuPanel menu, char shortcut) {
        String next;
        int cIdx;
        for (next = null; !AppState.groupStack.empty(); next = null) {
            if ((cIdx = (next = (String) AppState.groupStack.pop()).indexOf("(g:")) < 0) {
                break;
            }
            if (next.charAt(cIdx + 3) < shortcut) {
                break;
            }
        }
        if (next != null) {
            AppState.messages.addElement(next);
            AppState.groupStack.push(next);
            // Only shortcuts c, e, g and so on up to w also send "?", and a menu in input mode
            // skips it.
            if (shortcut > 'a' && shortcut < 'y' && (shortcut - 'a') % 2 == 0) {
                if (menu == null) {
                    AppState.sendCommand("?");
                } else if (!menu.inputMode) {
                    AppState.sendCommand(menu.prefix + "?");
                }
            }
        } else {
            // With the stack exhausted, "?" is sent and AppState.navigating is cleared.
            if (menu != null) {
                AppState.sendCommand(menu.prefix + "?");
            } else {
                AppState.sendCommand("?");
            }
            AppState.navigating = false;
        }
    }

    /**
     * Posts a menu description string to AppState.messages rather than opening a panel itself.
     */
    private void addSubMenu(MenuItem item, int markerIdx) {
        String prefixStr;

        if (item.options.charAt(markerIdx + 1) == 's') 
        {
            prefixStr = "<r>select";
            prefixStr += item.options.charAt(markerIdx + 2);
            prefixStr += " ";

            StringBuffer sb = new StringBuffer(prefixStr);
            if (prefix != null) {
                sb.append(prefix);
            }
            sb.append(item.text);
            AppState.messages.addElement(sb.toString());
            return;
        } 
        else 
        {
            StringBuffer sb = new StringBuffer("<menu");
            // shortcutKey + 1 is written into the "(g:" tag, which navigateGroup later compares
            // against a shortcut.
            if (shortcutKey >= 'a') {
                sb.append("(g:");
                sb.append((char) (shortcutKey + 1));
                sb.append(")");
            }
            sb.append(">");

            // With no '.', dotIdx is -1 and the title runs from the start of options up to the
            // marker.
            int dotIdx = item.options.indexOf(".");
            sb.append(item.options.substring(dotIdx + 1, markerIdx));

            int semiIdx = item.options.indexOf(";", markerIdx + 1);
            if (semiIdx < 0) {
                semiIdx = item.options.length();
            }
            // Each char 'a' to 'r' between the marker and ';' adds an entry "|[" + prefix + row
            // text + " " + char + "]" + its AppState.keyLabels label; other chars are skipped. A
            // null label returns without posting anything.
            for (int k = markerIdx + 1; k < semiIdx; k++) {
                char c = item.options.charAt(k);
                if (c < 'a' || c > 'r') 
                    continue;
                String label = AppState.keyLabels[c - 'a'];
                if (label == null)
                    return;
                sb.append("|[");
                if (prefix != null) {
                    sb.append(prefix);
                }
                sb.append(item.text);
                sb.append(" ");
                sb.append(c);
                sb.append("]");
                sb.append(label);
            }

            ChatUI ui = AppState.ui;
            
            // Tokens after the ';' each add an entry whose command ends with the token's
            // characters from index 1 up to its first ']', and whose label is the rest of the
            // token.
            for (ui.tokenize(item.options, semiIdx + 1, ";["); 
               ( prefixStr = ui.nextToken() ) != null; )
            {
                int bracket = prefixStr.indexOf("]");
                sb.append("|[");
                if (prefix != null) {
                    sb.append(prefix);
                }
                sb.append(item.text);
                sb.append(" ");
                sb.append(prefixStr.substring(1, bracket));
                sb.append("]");
                sb.append(prefixStr.substring(bracket + 1));
            }
            AppState.messages.addElement(sb.toString());
            return;
        }

    }

    /**
     * Splits text into as many MenuItems as layout needs, carrying MenuItem.lastChar from one item
     * into the next. It returns the height added and also grows totalHeight, which drives the
     * scrolling in paint and keyPressed; empty text adds nothing and returns 0.
     */
    public final int wrapText(String text, char prevLast, int maxWidth) {
        int addedHeight = 0;
        int pos = 0;
        char lastCh = prevLast;

        while (pos < text.length()) {
            MenuItem item = new MenuItem();
            pos = item.layout(text, pos, maxWidth, lastCh, prevLast);
            lastCh = MenuItem.lastChar;
            addedHeight += item.height;
            totalHeight += item.height;
            items.addElement(item);
        }
        return addedHeight;
    }

    public final byte processMessages(Vector chars) {
        // Returns 0 without reading chars.
        return 0;
    }
}
