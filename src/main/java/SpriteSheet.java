import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * The battle effects. The .a2 resource is UTF-8 text, a line an effect: "name,pose,length"; the
 * effect plays the pose of frames (pose + 1 for side 1) over length frames.
 */
public final class SpriteSheet {
    public SpriteFrames frames;
    private Hashtable effects = new Hashtable();

    public SpriteSheet(byte[] data, String name) {
        String text;
        try {
            text = new String(data, "UTF-8");
        } catch (Exception e) {
            text = new String(data);
        }
        for (int start = 0; start < text.length();) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            AppState.ui.tokenize(text.substring(start, end).trim(), 0, ",");
            String effect = AppState.ui.nextToken();
            String pose = AppState.ui.nextToken();
            String length = AppState.ui.nextToken();
            if (length != null) {
                effects.put(effect, new int[] { Integer.parseInt(pose), Integer.parseInt(length) });
            }
            start = end + 1;
        }
    }

    /**
     * Draws the named effect moving from one point to the other; returns 1 once it has run its
     * length (at once for an unknown effect), else 0.
     */
    public int play(Graphics g, String name, int side, int fromX, int fromY, int toX, int toY,
            int startFrame, int frame) {
        int[] effect = name == null ? null : (int[]) effects.get(name);
        int step = frame - startFrame;
        if (effect == null || step >= effect[1]) {
            return 1;
        }
        frames.draw(g, fromX + (toX - fromX) * step / effect[1], fromY + (toY - fromY) * step / effect[1],
                effect[0] + side, step);
        return 0;
    }
}
