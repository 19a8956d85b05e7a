import java.util.Hashtable;

/** One unit of a battle, as BattleView places, moves and draws it. */
public final class BattleUnit {
    private static Hashtable sprites = new Hashtable();

    public short id;
    public int side;
    public int direction;
    public int x;
    public int y;
    public int homeX;
    public int homeY;
    public int width;
    public int height;
    public int hp;
    public int mp;
    public boolean active;
    public boolean dead;
    public boolean selected;
    public boolean backRow;
    public String spriteName;
    public String[] labels = new String[1];
    public int[] labelWidths = new int[1];
    public int[] labelColors = new int[1];

    /** Sets the name, and its width up to maxWidth. */
    public void setLabel(String text, int maxWidth) {
        labels[0] = text;
        labelWidths[0] = Math.min(AppState.font.stringWidth(text), maxWidth);
    }

    /** The sprite of that name, loaded once; null when there is none. */
    public static SpriteFrames getSprite(String name) {
        SpriteFrames sprite = (SpriteFrames) sprites.get(name);
        if (sprite == null) {
            try {
                sprite = AppState.loadSprites(name);
                sprites.put(name, sprite);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return sprite;
    }
}
