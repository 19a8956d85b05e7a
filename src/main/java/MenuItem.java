import javax.microedition.lcdui.Graphics;

/**
 * One drawn row of a panel. In the text, ESC and the next char set the colour, char 26 breaks the
 * line, char 24 ends what is drawn, and {name} is an icon.
 */
public final class MenuItem {
    /** The colour code in force at the end of the last row laid out. */
    public static char lastChar;
    private static final int[] PALETTE = { 0x000000, 0xd02020, 0x208020, 0x2040c0, 0xc08000,
            0x802080, 0x008080, 0x606060, 0xffffff, 0x003399 };

    /** The command of a menu entry. */
    public String text;
    /** The label of a menu entry. */
    public String options;
    public int height;
    public int textWidth;
    private String row = "";
    private char colour;

    /**
     * Fills one row from pos, at most maxWidth wide, starting in colour lastCh; returns where the
     * next row starts. A line break sets the colour back to prevLast.
     */
    public int layout(String s, int pos, int maxWidth, char lastCh, char prevLast) {
        height = AppState.lineHeight;
        colour = lastCh;
        char c = lastCh;
        int width = 0;
        int i = pos;
        int end = s.length();
        int next = end;
        while (i < s.length()) {
            char ch = s.charAt(i);
            if (ch == 26) {
                end = i;
                next = i + 1;
                c = prevLast;
                break;
            }
            if (ch == 24) {
                end = i;
                break;
            }
            if (ch == 27 && i + 1 < s.length()) {
                c = s.charAt(i + 1);
                i += 2;
                continue;
            }
            int close = ch == '{' ? s.indexOf('}', i) : -1;
            int w = close > 0 ? 16 : AppState.font.charWidth(ch);
            if (width + w > maxWidth && i > pos) {
                end = i;
                next = i;
                break;
            }
            width += w;
            i = close > 0 ? close + 1 : i + 1;
        }
        row = s.substring(pos, Math.min(end, s.length()));
        textWidth = width;
        lastChar = c;
        return Math.max(next, pos + 1);
    }

    /** Draws the row in colour, moving it sideways when scroll is set and it is wider than the clip. */
    public void draw(Graphics g, int defaultColour, int x, int y, boolean scroll) {
        if (defaultColour == 0xffffff && g.getClipWidth() < AppState.screenWidth) {
            // White title rows of a panel stand on a dark band.
            g.setColor(0x8b5a3c);
            g.fillRect(g.getClipX(), y, g.getClipWidth(), height);
        }
        int cx = x + 3;
        if (scroll && textWidth > g.getClipWidth()) {
            cx -= AppState.frame * 4 % (textWidth + 20);
        }
        g.setFont(AppState.font);
        char c = colour;
        for (int i = 0; i < row.length(); i++) {
            char ch = row.charAt(i);
            if (ch == 27 && i + 1 < row.length()) {
                c = row.charAt(++i);
            } else if (ch == '{' && row.indexOf('}', i) > 0) {
                // Icons are blank placeholders.
                i = row.indexOf('}', i);
                cx += 16;
            } else {
                g.setColor(c >= '0' && c <= '9' ? PALETTE[c - '0'] : defaultColour);
                g.drawChar(ch, cx, y + 1, Graphics.TOP | Graphics.LEFT);
                cx += AppState.font.charWidth(ch);
            }
        }
    }
}
