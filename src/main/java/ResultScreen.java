import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** The world screen out of battle: the background, with the overlay's menus and chat lines. */
public final class ResultScreen implements ChatView {

    public ResultScreen() {
        AppState.ui.active = true;
    }

    public void paint(Graphics g) {
        AppState.ui.drawBackground(g);
    }

    /**
     * Fire or the left soft key asks the server for its menu: the groups shown before, local ones
     * such as the private messages' list and confirm among them, are dropped.
     */
    public int keyPressed(int keyCode) {
        if (keyCode == -6 || AppState.keyAction(keyCode) == Canvas.FIRE) {
            AppState.groupStack.removeAllElements();
            MenuPanel.navigateGroup(null, 'z');
        }
        return -1000;
    }

    /** "<r>walk" and "<r>follow" are taken; "<r>fight" starts a battle and is left for it. */
    public byte processMessages(Vector lines) {
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            if (line.startsWith("<r>walk") || line.startsWith("<r>follow")) {
                lines.removeElementAt(i--);
            } else if (line.equals("<r>fight")) {
                BattleView battle = new BattleView();
                battle.panelImage = AppState.loadImage("panel");
                battle.panelX = 4;
                battle.panelY = 4;
                AppState.screen = battle;
                return -2;
            }
        }
        return 0;
    }
}
