import javax.microedition.lcdui.Graphics;

/**
 * Common contract for the game's screens.
 */
public interface ChatView {
    /** Renders the screen. */
    void paint(Graphics g);

    /** Handles a key press and returns a result code. */
    int keyPressed(int keyCode);
}
