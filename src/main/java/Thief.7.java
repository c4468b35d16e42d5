import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Thief extends FullCanvas {

    // --- Simulation globals ---
    static byte[][][] animData;
    static byte[] cells;
    static int[] actors;
    static int[] camera = new int[29];
    static Image[][] images;
    static short[] palette = new short[784];

    static boolean loaded;
    static boolean gameOver;
    static boolean paused;
    static boolean ended;
    static boolean actionHeld;
    static boolean dirty;
    static boolean dirty2;

    static ThiefMIDlet midlet;
    static Random random = new Random();

    // --- Input ---
    public boolean[] keyDown;
    public boolean[] keyJustPressed;

    public void adjustColor(int actorIndex) {
        int color = actors[actorIndex + 14];
        if (actorIndex == 0 && (actors[0] & 0x800) != 0) {
            color = camera[28];
        }
        // Positions carry 8 fractional bits, and camera[11] is the row stride, so subtracting it
        // samples the cell one row above.
        int cellIdx = (actors[actorIndex + 1] >> 8) + camera[11] * (actors[actorIndex + 2] >> 8);
        int terrain = cells[cellIdx - camera[11]] & 0xFF;
        if (actorIndex == 0 && (actors[0] & 0x800) != 0) {
            terrain = cells[(camera[14] >> 8) + camera[11] * (camera[15] >> 8)] & 0xFF;
        }
        // The high byte holds the target level for the current terrain
        if ((actors[0] & 0x8000000) != 0) {
            color &= 0xFF;
        } else if (terrain == 0) {
            color &= 0xFF;
        } else if (terrain == 0xF0) {
            color = (color & 0xFF) | 0xC000;
        } else if (terrain == 0xF1) {
            color = (color & 0xFF) | 0x8000;
        } else if (terrain == 0xF2) {
            color = (color & 0xFF) | 0x4000;
        }

        // Move the low byte toward the target in steps of 16
        int low = color & 0xFF;
        int high = (color >> 8) & 0xFF;
        if (low < high) {
            // Example: 0xC020 becomes 0xC030. Any other terrain keeps the existing target.
            color = (color & 0xFF00) | ((color + 16) & 0xFF);
        } else if (low > high) {
            color = (color & 0xFF00) | ((color - 16) & 0xFF);
        }

        if (actorIndex == 0 && (actors[0] & 0x800) != 0) {
            camera[28] = color;
        } else {
            actors[actorIndex + 14] = color;
        }
    }

    public boolean stepActor(int index, int amount) {
        boolean sameDir = (actors[4] & 0x100) == (actors[index + 4] & 0x100);
        boolean fast = false;
        // Same direction as actor 0 quadruples the step: always for type 2, and 44 times in 64 for
        // type 1.
        if (sameDir && (actors[index + 3] == 2
                || (actors[index + 3] == 1 && randomBelow(64) < 44))) {
            amount <<= 2;
        }
        if ((actors[index + 0] & 0x40) != 0) {
            return false;
        }

        // The remaining amount sits in the upper 16 bits of slot 15. The lower 16 bits are kept on
        // write-back.
        int remaining = (actors[index + 15] >> 16) - amount;
        // Only reaching zero sets 0x40 and returns true. Later calls then return false at once.
        if (remaining <= 0) {
            remaining = 0;
            if (actors[index + 3] == 1 && (actors[index + 0] & 0x2000) != 0) {
                actors[index + 4] = (actors[index + 4] & 0xFFFFFF00) | 0x11;
            } else {
                actors[index + 4] = (actors[index + 4] & 0xFFFFFF00) | 0x09;
            }
            actors[index + 0] |= 0x40;
            fast = true;
        } else {
            if (actors[index + 3] == 1 && (actors[index + 0] & 0x2000) != 0) {
                actors[index + 4] = (actors[index + 4] & 0xFFFFFF00) | 0x10;
            } else {
                actors[index + 4] = (actors[index + 4] & 0xFFFFFF00) | 0x08;
            }
            actors[index + 0] &= 0xFFFEFFFF;
            actors[index + 0] |= 0x100;
            actors[index + 7] = 2;
            if (sameDir) {
                actors[index + 16] = -1;
                actors[index + 17] = 2;
            } else {
                actors[index + 16] = 0;
            }
        }

        actors[index + 15] = (actors[index + 15] & 0x0000FFFF) + (remaining << 16);
        actors[index + 5] = 0;
        return fast;
    }

    static int isqrt(int value) {
        int x = value;
        if (value > 0) {
            int y;
            do {
                y = x;
                // Newton iteration for the integer square root, stopping once the estimate no
                // longer falls; isqrt(10) goes 10, 5, 3 and returns 3. A value of zero or less is
                // returned unchanged.
                x = (y + value / y) >> 1;
            } while (x < y && x > 0);
            return x;
        }
        return x;
    }

    static int randomBelow(int bound) {
        // The mask keeps r non-negative, so the result lies in 0..bound-1. bound must be positive.
        int r = random.nextInt() & 0x00FFFFFF;
        return r % bound;
    }

    // --- Canvas ---
    public void paint(Graphics g) {
        midlet.paint(g);
    }

    public void syncKeys() {
        for (int i = 0; i < 19; i++) {
            // A press is latched until the next sync, and a release is applied only when no press
            // is pending, so a tap between two syncs still shows for one frame.
            if (keyJustPressed[i]) {
                keyJustPressed[i] = false;
                ThiefMIDlet.keyStates[i] = true;
            } else if (keyDown[i]) {
                ThiefMIDlet.keyStates[i] = false;
            }
        }
        repaint();
        // Forces the paint to finish before returning.
        serviceRepaints();
    }

    public void resetKeys() {
        for (int i = 0; i < 19; i++) {
            keyJustPressed[i] = false;
            keyDown[i] = false;
            ThiefMIDlet.keyStates[i] = false;
        }
        paused = false;
        loaded = false;
        gameOver = false;
        dirty2 = false;
        dirty = false;
        actionHeld = false;
        ended = true;
    }

    void setKey(int keyCode, boolean pressed) {
        int action = -1;
        if (keyCode >= 0x30 && keyCode <= 0x39) {
            action = keyCode - 0x30;
        } else if (keyCode == 0x2A) {
            action = 11;
        } else if (keyCode == 0x23) {
            action = 10;
        } else if (keyCode == -7) {
            action = 18;
        } else if (keyCode == -6) {
            action = 17;
        } else {
            int game = keyCode;
            try {
                // If getGameAction throws, the raw code is matched against the game-action values
                // instead.
                game = getGameAction(keyCode);
            } catch (Exception e) {
                // ignore
            }
            if (game == 1) {
                action = 12;
            } else if (game == 2) {
                action = 14;
            } else if (game == 5) {
                action = 15;
            } else if (game == 6) {
                action = 13;
            } else if (game == 8) {
                action = 16;
            }
        }
        if (action != -1) {
            // keyDown is true on release, not on press.
            keyDown[action] = !pressed;
            if (pressed) {
                keyJustPressed[action] = true;
            }
        }
    }

    protected void keyPressed(int keyCode) {
        setKey(keyCode, true);
    }

    protected void keyReleased(int keyCode) {
        setKey(keyCode, false);
    }
}
