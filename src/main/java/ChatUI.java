import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Drawing helpers, the tokenizer, and the overlay painted over every screen: open panels (menus,
 * dialogs, chat panels), chat lines, and the markup that builds them.
 */
public final class ChatUI implements CommandListener {
    /** Open panels; the last one takes the keys. */
    public Vector menus = new Vector();
    /** Chat lines, painted at the bottom while active. */
    public Vector lines = new Vector();
    public int lineIndex;
    public boolean scrolling;
    /** False on the cover page: no chat lines are drawn there. */
    public boolean active;
    /** A dialog panel is open; further dialogs wait in the queue. */
    public boolean busy;
    public boolean waiting;
    public int chatMode;

    private String tokText;
    private int tokPos;
    private String tokDelim;

    private Hashtable sheets = new Hashtable();
    private Image icons;
    private Image battleMenu;

    private Form inputForm;
    private String inputPrefix;

    /** Starts the tokenizer on text at index, splitting on delimiter. */
    public void tokenize(String text, int index, String delimiter) {
        tokText = text;
        tokPos = index;
        tokDelim = delimiter;
    }

    /**
     * The text up to the next delimiter, "" between two delimiters, null past the end. The next
     * token starts one character past where the delimiter starts.
     */
    public String nextToken() {
        if (tokText == null || tokPos > tokText.length()) {
            return null;
        }
        int end = tokText.indexOf(tokDelim, tokPos);
        if (end < 0) {
            end = tokText.length();
        }
        String token = tokText.substring(tokPos, end);
        tokPos = end + 1;
        return token;
    }

    /** Shows one markup line: a chat line, an input, a chat panel's text, a menu or a dialog. */
    public void showMenu(String line) {
        if (line.startsWith("<msg") || line.startsWith("<smg")) {
            lines.addElement(line.substring(line.indexOf('>') + 1));
            // Three lines are shown; a new one beyond them scrolls the lines up.
            scrolling = lines.size() - lineIndex > 3;
        } else if (line.startsWith("<input")) {
            openInput(line);
        } else if (line.startsWith("<qmsg")) {
            for (int i = menus.size() - 1; i >= 0; i--) {
                MenuPanel p = (MenuPanel) menus.elementAt(i);
                if (p.menuType == 7) {
                    showMenu(p, line, true);
                    return;
                }
            }
            openMenu(line, true);
        } else {
            openMenu(line, true);
        }
    }

    /** Builds a panel from markup; true also shows it. */
    public MenuPanel openMenu(String line, boolean show) {
        MenuPanel p = new MenuPanel(line.startsWith("<menu") ? 3 : line.startsWith("<qmsg") ? 7 : 2);
        showMenu(p, line, show);
        return p;
    }

    /** Parses markup into panel p, appending to what it holds, and shows it when show is true. */
    public void showMenu(MenuPanel p, String line, boolean show) {
        boolean nonum = false;
        Vector opts = new Vector();
        int bodyStart = parseOptions(line, opts);
        for (int o = 0; o < opts.size(); o++) {
            String opt = (String) opts.elementAt(o);
            if (opt.startsWith("x:")) {
                p.prefix = opt.substring(2);
            } else if (opt.startsWith("g:")) {
                p.shortcutKey = opt.charAt(2);
            } else if (opt.startsWith("c:")) {
                parseChoices(p, opt.substring(2));
            } else if (opt.startsWith("sel:")) {
                p.selectedIndex = AppState.parseInt(opt.substring(4), 0);
            } else if (opt.startsWith("t:")) {
                p.title = opt.substring(2);
            } else if (opt.equals("@")) {
                p.inputMode = true;
            } else if (opt.equals("bg")) {
                p.mode = -1;
            } else if (opt.equals("nonum")) {
                nonum = true;
            } else if (opt.equals("s") && p.menuType == 3) {
                p.menuType = 31;
            }
        }
        String body = line.substring(bodyStart + 1);
        int textWidth = AppState.screenWidth - 28;
        if (p.menuType == 3 || p.menuType == 31) {
            int bar = body.indexOf('|');
            int rows = p.items.size();
            p.wrapText(bar < 0 ? body : body.substring(0, bar), (char) 0, textWidth);
            p.reservedCount += p.items.size() - rows;
            int n = 0;
            while (bar >= 0) {
                int next = body.indexOf('|', bar + 1);
                String entry = body.substring(bar + 1, next < 0 ? body.length() : next);
                MenuItem item = new MenuItem();
                int close = entry.startsWith("[") ? entry.indexOf(']') : -1;
                item.text = close < 0 ? "" : entry.substring(1, close);
                // Rows are numbered for the digit keys; the number ends at the first '.'.
                item.options = (nonum ? "" : ++n + ".") + entry.substring(close + 1);
                item.layout(item.options, 0, Integer.MAX_VALUE, (char) 0, (char) 0);
                p.totalHeight += item.height;
                p.items.addElement(item);
                bar = next;
            }
        } else {
            int split = body.indexOf('\u001d');
            if (split >= 0) {
                int rows = p.items.size();
                p.wrapText(body.substring(0, split), (char) 0, textWidth);
                p.reservedCount += p.items.size() - rows;
            }
            p.wrapText(body.substring(split + 1), (char) 0, textWidth);
        }
        if (p.bottom == 0) {
            place(p);
        }
        if (p.menuType == 7) {
            scrollToEnd(p);
        }
        if (show) {
            if (!menus.contains(p)) {
                menus.addElement(p);
            }
            if (p.menuType == 2 || p.menuType == 4) {
                busy = true;
            }
            // A line of a menu group goes on the group stack, so it can be shown again.
            if (line.indexOf("(g:") >= 0
                    && (AppState.groupStack.empty() || !line.equals(AppState.groupStack.peek()))) {
                AppState.groupStack.push(line);
            }
        }
    }

    /** Adds the "(opt)" options after a markup line's tag to opts; returns where '>' ends them. */
    private static int parseOptions(String line, Vector opts) {
        int pos = line.indexOf('(');
        int bodyStart = line.indexOf('>');
        while (pos >= 0 && pos < bodyStart) {
            int close = line.indexOf(')', pos);
            opts.addElement(line.substring(pos + 1, close));
            pos = close + 1;
            bodyStart = line.indexOf('>', pos);
        }
        return bodyStart;
    }

    /** "[cmd]label|[cmd]label": a menu's option labels, or a dialog's two soft keys. */
    private static void parseChoices(MenuPanel p, String choices) {
        Vector parts = new Vector();
        int start = 0;
        for (int bar; (bar = choices.indexOf('|', start)) >= 0; start = bar + 1) {
            parts.addElement(choices.substring(start, bar));
        }
        parts.addElement(choices.substring(start));
        if (p.menuType == 3 || p.menuType == 31) {
            if (((String) parts.lastElement()).length() == 0) {
                parts.removeElementAt(parts.size() - 1);
            }
            p.optionLabels = new String[parts.size()];
            parts.copyInto(p.optionLabels);
            return;
        }
        p.softKeys = new String[4];
        for (int i = 0; i < 2 && i < parts.size(); i++) {
            String part = (String) parts.elementAt(i);
            int close = part.indexOf(']');
            if (part.startsWith("[") && close > 0) {
                p.softKeys[2 * i] = part.substring(1, close);
                p.softKeys[2 * i + 1] = part.substring(close + 1);
            }
        }
    }

    /** Sets a new panel's place on the screen from its type and content. */
    private static void place(MenuPanel p) {
        int room = AppState.screenHeight - AppState.bottomBarHeight - 20;
        if (p.title != null) {
            room -= AppState.bottomBarHeight;
        }
        if (p.menuType == 7) {
            p.x = 5;
            p.width = AppState.screenWidth - 10;
            p.top = 5;
            p.bottom = AppState.screenHeight - AppState.bottomBarHeight - 5;
        } else if (p.menuType == 3 || p.menuType == 31) {
            if (p.menuType == 31) {
                p.x = 30;
                p.width = AppState.screenWidth - 60;
            }
            p.mode = p.mode == -1 ? -1 : -3;
            p.top = p.menuType == 31 ? 40 : 10;
            p.bottom = p.top + Math.min(p.totalHeight, room - p.top + 10);
        } else {
            int height = Math.min(p.totalHeight, room - 40);
            p.top = (AppState.screenHeight - AppState.bottomBarHeight - height) / 2;
            p.bottom = p.top + height;
            p.arrowState = 1;
        }
    }

    /** Scrolls a chat panel so that its last rows show. */
    private static void scrollToEnd(MenuPanel p) {
        int used = 0;
        int i = p.items.size() - 1;
        while (i >= p.reservedCount) {
            used += ((MenuItem) p.items.elementAt(i)).height;
            if (used > p.bottom - p.top) {
                break;
            }
            i--;
        }
        p.scrollIndex = i + 1;
    }

    /**
     * An input: fields "label" char 29 "default", separated by char 30, char 31 then a note. OK
     * sends the prefix and the fields joined by char 30; Cancel sends them empty.
     */
    private void openInput(String line) {
        inputPrefix = "";
        String title = "";
        Vector sizes = new Vector();
        Vector opts = new Vector();
        int bodyStart = parseOptions(line, opts);
        for (int o = 0; o < opts.size(); o++) {
            String opt = (String) opts.elementAt(o);
            if (opt.startsWith("x:")) {
                inputPrefix = opt.substring(2);
            } else if (opt.startsWith("t:")) {
                title = opt.substring(2);
            } else if (opt.length() > 0 && Character.isDigit(opt.charAt(0))) {
                sizes.addElement(opt);
            }
        }
        String body = line.substring(bodyStart + 1);
        inputForm = new Form(title);
        int noteStart = body.indexOf('\u001f');
        String fields = noteStart < 0 ? body : body.substring(0, noteStart);
        for (int n = 0, start = 0; start <= fields.length(); n++) {
            int end = fields.indexOf('\u001e', start);
            if (end < 0) {
                end = fields.length();
            }
            String field = fields.substring(start, end);
            int split = field.indexOf('\u001d');
            String spec = n < sizes.size() ? (String) sizes.elementAt(n) : "64";
            int dash = spec.indexOf('-');
            int size = AppState.parseInt(dash < 0 ? spec : spec.substring(0, dash), 64);
            inputForm.append(new TextField(split < 0 ? field : field.substring(0, split),
                    split < 0 ? "" : field.substring(split + 1), size,
                    spec.endsWith("-1") ? TextField.PASSWORD : TextField.ANY));
            start = end + 1;
        }
        if (noteStart >= 0) {
            inputForm.append(body.substring(noteStart + 1));
        }
        inputForm.addCommand(new Command("确定", Command.OK, 1));
        inputForm.addCommand(new Command("取消", Command.CANCEL, 1));
        inputForm.setCommandListener(this);
        AppState.display.setCurrent(inputForm);
    }

    public void commandAction(Command c, Displayable d) {
        StringBuffer text = new StringBuffer(inputPrefix);
        for (int i = 0; i < inputForm.size(); i++) {
            if (inputForm.get(i) instanceof TextField) {
                if (i > 0) {
                    text.append('\u001e');
                }
                text.append(c.getCommandType() == Command.OK ? ((TextField) inputForm.get(i)).getString() : "");
            }
        }
        synchronized (AppState.messages) {
            AppState.sendCommand(text.toString());
        }
        AppState.display.setCurrent(AppState.mainScreen);
    }

    /** Paints the chat lines (while active) and the open panels. */
    public void paint(Graphics g) {
        if (active && lines.size() > 0) {
            if (scrolling && AppState.frame % 10 == 0) {
                lineIndex++;
                scrolling = lines.size() - lineIndex > 3;
            }
            int y = AppState.screenHeight - AppState.bottomBarHeight - 3 * AppState.lineHeight;
            for (int i = lineIndex; i < lines.size() && i < lineIndex + 3; i++) {
                MenuItem row = new MenuItem();
                row.layout((String) lines.elementAt(i), 0, AppState.screenWidth, (char) 0, (char) 0);
                row.draw(g, 0xffffff, 2, y, false);
                y += AppState.lineHeight;
            }
        }
        for (int i = 0; i < menus.size(); i++) {
            ((MenuPanel) menus.elementAt(i)).paint(g);
        }
        g.setClip(0, 0, AppState.screenWidth, AppState.screenHeight);
    }

    public void drawBackground(Graphics g) {
        g.setClip(0, 0, AppState.screenWidth, AppState.screenHeight);
        g.setColor(0x8c7b6b);
        g.fillRect(0, 0, AppState.screenWidth, AppState.screenHeight);
    }

    public void drawFrame(Graphics g, int x, int y, int w, int h) {
        drawFrame(g, "frame", x, y, w, h);
    }

    /**
     * Draws the rectangle as 16x16 cells of tile sheet /name.til; each cell's mask holds its
     * neighbours inside the rectangle.
     */
    public void drawFrame(Graphics g, String name, int x, int y, int w, int h) {
        TileSheet sheet = (TileSheet) sheets.get(name);
        if (sheet == null) {
            byte[] data = AppState.loadBytes("/" + name + ".til");
            sheet = new TileSheet(data, 0, data.length);
            sheets.put(name, sheet);
        }
        int cols = (w + 15) / 16;
        int rows = (h + 15) / 16;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                boolean up = r > 0, left = c > 0, right = c < cols - 1, down = r < rows - 1;
                int mask = (up ? 1 : 0) | (left ? 2 : 0) | (right ? 4 : 0) | (down ? 8 : 0)
                        | (up && left ? 0x10 : 0) | (up && right ? 0x20 : 0)
                        | (down && left ? 0x40 : 0) | (down && right ? 0x80 : 0);
                sheet.drawCorners(g, x + 16 * c, y + 16 * r, (byte) mask, AppState.frame);
            }
        }
        g.setClip(0, 0, AppState.screenWidth, AppState.screenHeight);
    }

    public void fillPanel(Graphics g, int x, int y, int w, int h) {
        g.setClip(0, 0, AppState.screenWidth, AppState.screenHeight);
        g.setColor(0xf0e0c8);
        g.fillRect(x, y, w, h);
    }

    /** A small triangle: direction 2 points up, 3 down. */
    public void drawArrow(Graphics g, int x, int y, int direction) {
        g.setClip(0, 0, AppState.screenWidth, AppState.screenHeight);
        g.setColor(0xc46b82);
        if (direction == 2) {
            g.fillTriangle(x, y + 8, x + 12, y + 8, x + 6, y);
        } else {
            g.fillTriangle(x, y, x + 12, y, x + 6, y + 8);
        }
    }

    public void drawBorder(Graphics g, int x1, int y1, int x2, int y2) {
        g.setClip(0, 0, AppState.screenWidth, AppState.screenHeight);
        g.setColor(0x6b4a32);
        g.drawRect(x1, y1, x2 - x1, y2 - y1);
        g.drawRect(x1 + 1, y1 + 1, x2 - x1 - 2, y2 - y1 - 2);
    }

    /**
     * The soft-key labels in the bottom corners, null for none, each on a bar as wide as it; the
     * middle of the bottom line stays free for what a screen draws there (the battle countdown).
     */
    public void drawSoftKeys(Graphics g, String left, String right, boolean highlight) {
        drawSoftKey(g, left, false, highlight);
        drawSoftKey(g, right, true, highlight);
    }

    private void drawSoftKey(Graphics g, String label, boolean right, boolean highlight) {
        if (label == null) {
            return;
        }
        int w = AppState.font.stringWidth(label) + 6;
        int x = right ? AppState.screenWidth - w : 0;
        int y = AppState.screenHeight - AppState.bottomBarHeight;
        g.setClip(0, 0, AppState.screenWidth, AppState.screenHeight);
        g.setColor(highlight ? 0xc46b82 : 0x402818);
        g.fillRect(x, y, w, AppState.bottomBarHeight);
        AppState.drawString(g, x + 3, y + 2, label, 0xffffff, Graphics.TOP | Graphics.LEFT);
    }

    /** Icon index of the 16x16 icon strip /icon.png. */
    public void drawIcon(Graphics g, int x, int y, int index) {
        if (icons == null) {
            icons = AppState.loadImage("icon");
        }
        g.setClip(x, y, 16, 16);
        g.drawImage(icons, x - 16 * index, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, AppState.screenWidth, AppState.screenHeight);
    }

    public void drawNumber(Graphics g, int x, int y, String digits, int style) {
        AppState.drawText(g, x, y, digits, Graphics.TOP | Graphics.LEFT);
    }

    /** The four battle choices: attack, items, skills, escape. */
    public void drawMenu(Graphics g, int x, int y) {
        if (battleMenu == null) {
            battleMenu = AppState.loadImage("menu");
        }
        g.setClip(0, 0, AppState.screenWidth, AppState.screenHeight);
        g.drawImage(battleMenu, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void drawCursor(Graphics g, int x, int y, int style) {
        g.setClip(0, 0, AppState.screenWidth, AppState.screenHeight);
        g.setColor(0xffcc00);
        g.fillTriangle(x, y, x, y + 12, x + 8, y + 6);
    }
}
