import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The frames of one sprite. A .chj resource holds the frame width, the frame height and the
 * frames per pose (one byte each), then an image with a row of frames per pose.
 */
public final class SpriteFrames {
    /** The sprite id: "54" for /c/54.ch. */
    public String id;
    private Image image;
    private int frameWidth;
    private int frameHeight;
    private int frameCount;

    public SpriteFrames(byte[] data, String name) {
        id = name.substring(name.lastIndexOf('/') + 1, name.lastIndexOf('.'));
        frameWidth = data[0] & 0xff;
        frameHeight = data[1] & 0xff;
        frameCount = data[2] & 0xff;
        image = Image.createImage(data, 3, data.length - 3);
    }

    /** Draws a frame of the pose, centred on x, its bottom at y. */
    public void draw(Graphics g, int x, int y, int pose, int frame) {
        int left = x - frameWidth / 2;
        int top = y - frameHeight;
        g.setClip(left, top, frameWidth, frameHeight);
        g.drawImage(image, left - frameWidth * (frame % frameCount), top - frameHeight * pose,
                Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, AppState.screenWidth, AppState.screenHeight);
    }

    /** Draws a battle unit, facing its direction (4 is left, pose 1), and sets its size. */
    public void paint(Graphics g, BattleUnit unit, int x, int y, int frame) {
        unit.width = frameWidth;
        unit.height = frameHeight;
        draw(g, x, y, unit.direction == 4 ? 1 : 0, frame);
    }
}
