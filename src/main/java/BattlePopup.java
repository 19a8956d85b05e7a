import javax.microedition.lcdui.Graphics;

/**
 * A text shown over the battle: style 2 a speech bubble, style 1 an effect label, else a text.
 * Motion 2 moves it up or down to endY, motion 3 sideways to endX, step pixels a frame; at its end
 * it stays a second.
 */
public final class BattlePopup {
    public int style;
    public String label;
    public String text;
    public int x;
    public int y;
    public int endX;
    public int endY;
    public int motion;
    public int step;
    public int textWidth;
    private int held;

    public void layout() {
        textWidth = AppState.font.stringWidth(text);
    }

    /** Draws and moves the popup; true when it is done. */
    public boolean paint(Graphics g, int frame) {
        String shown = text != null ? text : label;
        if (style == 2) {
            g.setClip(0, 0, AppState.screenWidth, AppState.screenHeight);
            g.setColor(0xffffff);
            g.fillRoundRect(x - 3, y - 2, AppState.font.stringWidth(shown) + 6, AppState.fontHeight + 4, 6, 6);
            AppState.drawString(g, x, y, shown, 0, Graphics.TOP | Graphics.LEFT);
        } else if (style == 1) {
            AppState.drawString(g, x + 1, y + 1, shown, 0, Graphics.TOP | Graphics.LEFT);
            AppState.drawString(g, x, y, shown, 0xffcc00, Graphics.TOP | Graphics.LEFT);
        } else {
            AppState.drawText(g, x, y, shown, Graphics.TOP | Graphics.LEFT);
        }
        if (motion == 2 && y != endY) {
            y += y > endY ? -Math.min(step, y - endY) : Math.min(step, endY - y);
        } else if (motion == 3 && x != endX) {
            x += x > endX ? -Math.min(step, x - endX) : Math.min(step, endX - x);
        } else {
            held++;
        }
        return held > 10;
    }
}
