/*
 * Builds animated 16x16 cells from four 8x8 quarters taken from one horizontal tile strip. The
 * constructor splits a byte block into a header byte, a table of 20 entries per frame, and the
 * encoded image. drawCorners picks a slot from 0 to 19 for each quarter using bits of a mask. It
 * maps that slot through the table row for the current frame to a column of the strip, and shows
 * that column by offsetting the whole image under an 8x8 clip.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Animated sheet of 8x8 tiles, drawn as the four quarters of a 16x16 cell
public final class TileSheet {
    public Image sheet;
    public byte frameCount;
    public byte[] tileTable;
    public boolean isDouble;

    /**
     * The low 4 bits of the first byte give frameCount - 1 (1 to 16 frames) and bit 4 sets
     * isDouble. The byte after it is skipped, the table starts at offset + 2, and the image fills
     * the rest of length; e.g. header 0x12 gives 3 frames, a 60-byte table and image data from
     * offset + 62.
     */
    public TileSheet(byte[] data, int offset, int length) {
        frameCount = (byte) ((data[offset] & 0xf) + 1);
        isDouble = (data[offset] & 0x10) >= 16;
        tileTable = new byte[20 * frameCount];
        System.arraycopy(data, offset + 2, tileTable, 0, 20 * frameCount);
        sheet = Image.createImage(data, 20 * frameCount + offset + 2, length - (20 * frameCount + 2));
    }
    public final void drawCorners(Graphics g, int x, int y, byte mask, int frameIdx)
    {
        if (!isDouble) {
            // Sheets that are not double advance one frame for every two values of frameIdx.
            frameIdx /= 2;
        }
        // Quarter q (0 to 3) tests one side bit (1 or 2), one top/bottom bit (0 or 3) and one bit
        // of its own (4 to 7). It takes slot q+12 when both shared bits are set, q+4 for the side
        // bit alone, q+8 for the top/bottom bit alone, q+16 for only its own bit, else q; e.g.
        // mask 0x10 gives top-left 16 and slots 1, 2, 3 elsewhere.
        byte[] tileIds = new byte[4];

        int bit0 = (mask & 0x01) != 0 ? 1 : 0;       // bit0
        int bit1 = (mask & 0x02) != 0 ? 1 : 0;       // bit1
        int bit2 = (mask & 0x04) != 0 ? 1 : 0;       // bit2
        int bit3 = (mask & 0x08) != 0 ? 1 : 0;       // bit3
        int bit4 = (mask & 0x10) != 0 ? 1 : 0;       // bit4
        int bit5 = (mask & 0x20) != 0 ? 1 : 0;       // bit5
        int bit6 = (mask & 0x40) != 0 ? 1 : 0;       // bit6
        int bit7 = (mask & 0x80) != 0 ? 1 : 0;       // bit7

        // top-left corner (tile index 0)
        if (bit1 != 0 && bit0 != 0) {
            tileIds[0] = 12;
        } else if (bit1 != 0 && bit0 == 0) {
            tileIds[0] = 4;
        } else if (bit1 == 0 && bit0 != 0) {
            tileIds[0] = 8;
        } else if (bit1 == 0 && bit0 == 0 && bit4 != 0) {
            tileIds[0] = 16;
        } else {
            tileIds[0] = 0;  // default
        }

        // top-right corner (tile index 1)
        if (bit2 != 0 && bit0 != 0) {
            tileIds[1] = 13;
        } else if (bit2 != 0 && bit0 == 0) {
            tileIds[1] = 5;
        } else if (bit2 == 0 && bit0 != 0) {
            tileIds[1] = 9;
        } else if (bit2 == 0 && bit0 == 0 && bit5 != 0) {
            tileIds[1] = 17;
        } else {
            tileIds[1] = 1;  // default
        }

        // bottom-left corner (tile index 2)
        if (bit1 != 0 && bit3 != 0) {
            tileIds[2] = 14;
        } else if (bit1 != 0 && bit3 == 0) {
            tileIds[2] = 6;
        } else if (bit1 == 0 && bit3 != 0) {
            tileIds[2] = 10;
        } else if (bit1 == 0 && bit3 == 0 && bit6 != 0) {
            tileIds[2] = 18;
        } else {
            tileIds[2] = 2;  // default
        }

        // bottom-right corner (tile index 3)
        if (bit2 != 0 && bit3 != 0) {
            tileIds[3] = 15;
        } else if (bit2 != 0 && bit3 == 0) {
            tileIds[3] = 7;
        } else if (bit2 == 0 && bit3 != 0) {
            tileIds[3] = 11;
        } else if (bit2 == 0 && bit3 == 0 && bit7 != 0) {
            tileIds[3] = 19;
        } else {
            tileIds[3] = 3;  // default
        }

        int frameRow = frameCount > 0 ? frameIdx % frameCount : 0;

        // draw corners with clipping
        g.setClip(x, y, 8, 8);
        // Each table entry is a column in the strip; shifting the image 8 pixels left per column
        // under the 8x8 clip shows only that tile, e.g. entry 3 draws the image at x - 24.
        g.drawImage(sheet, x - 8 * tileTable[frameRow * 20 + tileIds[0]], y, Graphics.TOP | Graphics.LEFT);

        g.setClip(x + 8, y, 8, 8);
        g.drawImage(sheet, x + 8 - 8 * tileTable[frameRow * 20 + tileIds[1]], y, Graphics.TOP | Graphics.LEFT);

        g.setClip(x, y + 8, 8, 8);
        g.drawImage(sheet, x - 8 * tileTable[frameRow * 20 + tileIds[2]], y + 8, Graphics.TOP | Graphics.LEFT);

        g.setClip(x + 8, y + 8, 8, 8);
        g.drawImage(sheet, x + 8 - 8 * tileTable[frameRow * 20 + tileIds[3]], y + 8, Graphics.TOP | Graphics.LEFT);
    }
}
