import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** The game settings page: how battle names show (AppState.nameDisplay), kept as a property. */
public final class SettingsScreen implements ChatView {
    /** The modes offered: every name, or only the selected unit's (mode 3). */
    private static final int[] MODES = { 0, 3 };
    private static final String[] LABELS = { "显示全部名字", "只显示选中目标的名字" };
    private ChatView cover;
    private int cursor;

    public SettingsScreen() {
        cover = AppState.screen;
        cursor = AppState.nameDisplay == 3 ? 1 : 0;
        AppState.screen = this;
    }

    public void paint(Graphics g) {
        AppState.ui.drawBackground(g);
        AppState.drawString(g, 4, 4, "游戏设置：战斗中的名字", 0xffffff, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < MODES.length; i++) {
            int y = 40 + 24 * i;
            if (i == cursor) {
                g.setColor(0xd8b8a3);
                g.fillRoundRect(20, y - 2, AppState.screenWidth - 40, AppState.lineHeight + 2, 3, 3);
            }
            AppState.drawString(g, 28, y, LABELS[i] + (MODES[i] == AppState.nameDisplay ? " ✓" : ""),
                    i == cursor ? 0 : 0xffffff, Graphics.TOP | Graphics.LEFT);
        }
        AppState.ui.drawSoftKeys(g, "确定", "返回", false);
    }

    /** Up and down pick a mode; fire or the left soft key stores it; both soft keys go back. */
    public int keyPressed(int keyCode) {
        int action = AppState.keyAction(keyCode);
        if (action == Canvas.UP || action == Canvas.DOWN) {
            cursor = 1 - cursor;
        } else if (keyCode == -6 || action == Canvas.FIRE) {
            AppState.nameDisplay = MODES[cursor];
            AppState.setProperty("nameDisplay", String.valueOf(AppState.nameDisplay));
            AppState.screen = cover;
        } else if (keyCode == -7) {
            AppState.screen = cover;
        }
        return -1000;
    }

    public byte processMessages(Vector lines) {
        return 0;
    }
}
