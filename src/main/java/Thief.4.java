import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Thief extends FullCanvas {
    static Random random = new Random();
    static ThiefMIDlet midlet;
    static boolean optionFlag;
    static boolean stateFlag;
    static boolean toggleFlag;
    static boolean eventFlag;
    static MessageBox messageBox;
    static byte[][][] spriteBits;
    static short[] pixelBuffer = new short[784];
    static Image[][] images;
    static byte[][] spriteInfo;
    static int tileSize = 12;
    static int[] state;
    static int[] saveData;
    static byte[] itemCounts;
    static int bonusCount;

    // High byte of tile selects the image, low byte the 12-pixel column inside it
    public void drawTile(Graphics graphics, int tile, int x, int y, boolean clip) {
        if (clip) {
            graphics.setClip(x, y, 12, 12);
        }
        // Shifting the image left by column*12 leaves only that column inside the 12x12 clip; tile
        // 0x0203 draws images[0][2] at x-36. Anchor 20 is TOP|LEFT.
        graphics.drawImage(images[0][tile >> 8 & 0xff], x - (tile & 0xff) * 12, y, 20);
    }

    // Draws a one-bit sprite frame through DirectGraphics, colouring set bits and optionally mirroring it
    public void drawSprite(Graphics graphics, DirectGraphics directGraphics, int reserved, int sprite, int frame,
            int originX, int originY, int posX, int posY, boolean flip, int shade, int offsetY, int scrollX,
            int scrollY) {
        if (sprite == 12) {
            // Positions carry 8 fraction bits scaled by tileSize, so posX 512 gives 24 pixels
            // before the offsets.
            int x = (posX * tileSize >> 8) - 6 + originX;
            int y = (posY * tileSize >> 8) - 10 + originY;
            graphics.setClip(x + scrollX, y + scrollY, 12, 12);
            graphics.drawImage(images[0][49], x + scrollX, y + scrollY, 20);
            return;
        }
        if ((frame & 0x80) != 0) {
            flip = !flip;
        }
        // Frame numbers start at 1; the low 7 bits index four bytes per frame (x, y, width,
        // height) stored after the sprite's width and height.
        int frameIndex = (frame & 0x7f) - 1;
        int frameX = spriteInfo[sprite][2 + (frameIndex << 2)];
        int frameY = spriteInfo[sprite][2 + (frameIndex << 2) + 1] + offsetY;
        byte frameWidth = spriteInfo[sprite][2 + (frameIndex << 2) + 2];
        byte frameHeight = spriteInfo[sprite][2 + (frameIndex << 2) + 3];
        int left = (posX * tileSize >> 8) - (spriteInfo[sprite][0] >> 1) + originX;
        int top = (posY * tileSize >> 8) - (spriteInfo[sprite][1] - 2) + originY;
        // Clip vertically to the play area between rows 21 and 111
        int clipTop = 21 > top + scrollY ? 21 : top + scrollY;
        int clipHeight = 111 > top + scrollY + spriteInfo[sprite][1] ? (int) spriteInfo[sprite][1]
                : 111 - (top + scrollY);
        if (clipHeight < 0) {
            return;
        }
        graphics.setClip(left + scrollX, clipTop, spriteInfo[sprite][0], clipHeight);
        if (flip) {
            // Mirrors the frame's x offset inside the sprite box so a flipped frame lands on the
            // opposite side.
            frameX = spriteInfo[sprite][0] - frameX - frameWidth;
        }
        // Sprites below 8 get an opaque grey of level shade>>7 in ARGB 4444, so shade 1920 gives
        // 0xFFFF. Clear bits stay 0, which is fully transparent.
        short color = (short) (sprite < 8 ? 0xf000 | (shade >> 7 & 0xf) << 8 | (shade >> 7 & 0xf) << 4 | shade >> 7 & 0xf
                : sprite < 12 ? 65521 : 63620);
        int pixel = 0;
        // Each byte expands to 8 pixels, so a frame may hold at most 784 pixels, the size of
        // pixelBuffer.
        for (int row = 0; row < spriteBits[sprite][frameIndex].length; row++) {
            for (int bit = 7; bit != -1; bit--) {
                short value = (spriteBits[sprite][frameIndex][row] >> bit & 1) != 0 ? color : (short) 0;
                pixelBuffer[pixel++] = value;
            }
        }
        // 8192 is DirectGraphics.FLIP_HORIZONTAL and 4444 selects the ARGB 4444 pixel format.
        directGraphics.drawPixels(pixelBuffer, true, 0, frameWidth, left + frameX + scrollX, top + frameY + scrollY,
                frameWidth, frameHeight, flip ? 8192 : 0, 4444);
    }

    public void enterStateTwo() {
        state[11] = 2;
        applyState(-1);
    }

    public boolean isStateFlagSet() {
        return (state[0] & 0x80) != 0;
    }

    public void addItem(int item) {
        if (item >> 8 >= 2 && item >> 8 <= 7 && (item & 0xff) == 0) {
            // Types 2 to 7 with index 0 count into itemCounts[9] to [14].
            itemCounts[(item >> 8) - 2 + 9]++;
        } else if (item >> 8 == 0) {
            itemCounts[item & 0xff]++;
        } else if (item == 2050) {
            // High nibble of saveData[15] counts these pickups
            int low = saveData[15] & 0xf;
            int count = (saveData[15] & 0xf0) >> 4;
            count++;
            // Keeps the low nibble, so 0x23 becomes 0x33 and bonusCount becomes 3.
            saveData[15] = (count << 4) + low;
            bonusCount = count;
        }
    }

    public void showItemMessage(int item) {
        messageBox = new MessageBox(midlet);
        messageBox.init(item);
        String text = null;
        switch (item >> 8) {
            case 0:
                text = new StringBuffer().append(midlet.getString(state[11] == 7 ? 101 : 100)).append(" ")
                        .append(midlet.getString(78 + (item & 0xff))).toString();
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                {
                    String kind = midlet.getString(72 + ((item >> 8) - 2));
                    String name = midlet.getString(66 + (item & 0xff));
                    text = new StringBuffer().append(midlet.getString(99)).append(" ").append(kind).append(" ")
                            .append(name).toString();
                    break;
                }
            case 8:
                text = new StringBuffer().append(midlet.getString(100)).append(" ")
                        .append(midlet.getString(86 + (item & 0xff))).toString();
                break;
            case 9:
                text = new StringBuffer().append(midlet.getString(100)).append(" ")
                        .append(midlet.getString(89 + (item & 0xff))).toString();
                break;
            default:
                break;
        }
        // Item types not listed leave text null.
        messageBox.setText(text, 1, 3, 96);
    }

    // Advances a packed pair of frame indices (high and low nibble), wrapping to 0 when both reach their ends
    public int nextFrame(byte[][] frames, int animation, int current) {
        int first = current >> 4 & 0xf;
        int second = current & 0xf;
        // Each animation owns two frame lists, at 2*animation and 2*animation+1.
        int firstLast = frames[(animation & 0xff) << 1].length - 1;
        int secondLast = frames[((animation & 0xff) << 1) + 1].length - 1;
        if (first == firstLast && second == secondLast) {
            second = 0;
            first = 0;
        } else {
            if (first < firstLast) {
                first++;
            }
            // The shorter half holds at its last frame; with lengths 3 and 2 the sequence is 0x00,
            // 0x11, 0x21, 0x00.
            if (second < secondLast) {
                second++;
            }
        }
        return (first & 0xf) << 4 | second & 0xf;
    }

    public int previousFrame(byte[][] frames, int animation, int current) {
        int first = current >> 4 & 0xf;
        int second = current & 0xf;
        // Steps back the half that is further along, or both when equal.
        if (first > second) {
            first--;
        } else if (first < second) {
            second--;
        } else {
            first--;
            second--;
        }
        return (first & 0xf) << 4 | second & 0xf;
    }

    public int lastFrame(byte[][] frames, int animation) {
        return (frames[(animation & 0xff) << 1].length - 1 & 0xf) << 4
                | frames[((animation & 0xff) << 1) + 1].length - 1 & 0xf;
    }
}
