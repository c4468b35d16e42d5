import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Image;

/**
 * Game canvas whose state lives in static arrays shared by every method. Positions are fixed point
 * with 8 fraction bits: x >> 8 is a tile column and y >> 8 a tile row, so 256 units span one tile.
 * A tile index is column + camera[11] * row, so camera[11] is the row width. Rows grow downward:
 * climbing up subtracts from y.
 */
public class Thief extends FullCanvas {
    static Random random = new Random();
    static ThiefMIDlet midlet;
    static int[] camera = new int[29];
    static boolean leftPressed;
    static boolean rightPressed;
    static boolean upPressed;
    static boolean downPressed;
    static boolean climbPressed;
    static boolean firePressed;
    static boolean keysIdle;
    static boolean upRightPressed;
    static boolean upLeftPressed;
    static boolean downRightPressed;
    static boolean downLeftPressed;
    static TextView currentSprite;
    static TextView[] dialogs;
    static short[] palette = new short[784];
    static Image[][] images;
    static byte[][] sprites;
    static byte[][] spriteData;
    static int[] itemTypes;
    static byte phase;
    static byte[][] layerBase;
    static byte[] sizesA = {9, 14, 9, 15, 9, 15};
    static byte[] heightTable = {24, 4};
    static byte[] pairTable = {18, 6};
    static int[] tileFlags;
    static byte[] tiles;
    static int tileSize = 12;
    static byte[][][] frameTable = new byte[4][][];
    static byte[][] frameSizes = new byte[4][];
    static int[] flags;
    static int[] timers;
    static int[] animations;
    /**
     * Flat records of 18 ints; the record at offset 0 is the hero. Field 0 holds flag bits and
     * fields 1-2 the position. Field 3 is the type, field 4 the animation state in its low byte
     * with bit 0x100 for facing toward lower columns, and field 5 the animation cursor. Loops over
     * the other actors start at length - 18 and stop at offset 0, so the length must be a multiple
     * of 18.
     */
    static int[] actors;
    static int[][] enemies;
    /**
     * Records of 4 ints: flags, x, y and a type whose high byte is the kind and low byte the
     * variant. Flag bit 1 is set once the item is picked up; bit 0x10 counts it in the stolen
     * percentage.
     */
    static int[] items;
    /**
     * Records of 5 ints: flags, x, y, slot field 3 and the combination in field 4. In field 3 the
     * low byte is an item slot or 255, and bits 16..23 are the slot of the item that opens the
     * door.
     */
    static int[] doors;
    /**
     * Records of 9 ints. Fields 1-2 and 5-6 are two positions that both count as standing on the
     * object. In field 3 the low byte is a linked object index and bits 16..23 a key item slot.
     * Field 4 is a combination and field 7 a text id.
     */
    static int[] objects;
    static int[] levels;
    static int[] actorState;
    static int[] effects = new int[12];
    static int[] stateFlags;
    static byte[] extraData;
    static int frameCount;
    static byte[] inventory;
    static int levelIndex;

    /**
     * Runs one game frame. Key flags are ORed in so that presses latched earlier survive until the
     * end of this method, where all of them are cleared.
     */
    public void handleInput() {
        leftPressed |= ThiefMIDlet.keyStates[14] || ThiefMIDlet.keyStates[ThiefMIDlet.keyMap[2]];
        rightPressed |= ThiefMIDlet.keyStates[15] || ThiefMIDlet.keyStates[ThiefMIDlet.keyMap[3]];
        upPressed |= ThiefMIDlet.keyStates[12] || ThiefMIDlet.keyStates[ThiefMIDlet.keyMap[0]];
        downPressed |= ThiefMIDlet.keyStates[13] || ThiefMIDlet.keyStates[ThiefMIDlet.keyMap[1]];
        firePressed |= ThiefMIDlet.keyStates[16] || ThiefMIDlet.keyStates[ThiefMIDlet.keyMap[4]];
        climbPressed |= ThiefMIDlet.keyStates[ThiefMIDlet.keyMap[5]];
        upLeftPressed |= ThiefMIDlet.keyStates[ThiefMIDlet.keyMap[6]];
        upRightPressed |= ThiefMIDlet.keyStates[ThiefMIDlet.keyMap[7]];
        downLeftPressed |= ThiefMIDlet.keyStates[ThiefMIDlet.keyMap[8]];
        downRightPressed |= ThiefMIDlet.keyStates[ThiefMIDlet.keyMap[9]];
        // Diagonal keys also count as their horizontal direction, so the walking code only reads
        // leftPressed and rightPressed.
        leftPressed |= upLeftPressed || downLeftPressed;
        rightPressed |= upRightPressed || downRightPressed;
        int noKey = 1;
        for (int key = 0; key < 19; key++) {
            if (ThiefMIDlet.keyStates[key]) {
                noKey = 0;
            }
        }
        // With no key down, or while a cut scene in actorState runs, all direction and fire input
        // is dropped for this frame and keysIdle marks the frame as idle.
        if (noKey != 0 || actorState != null) {
            keysIdle = true;
            leftPressed = false;
            rightPressed = false;
            upPressed = false;
            downPressed = false;
            firePressed = false;
            upLeftPressed = false;
            downLeftPressed = false;
            upRightPressed = false;
            downRightPressed = false;
        }
        // an open message box scrolls and closes on timeout or fire
        if (currentSprite != null) {
            // scroll runs from 0 to 256 as pad counts frames. Example: height 2 and width 96 give
            // a divisor of (3 * 96) >> 6 = 4, so scroll reaches 256 at pad 4. (height + 1) * width
            // must be at least 64, or the divisor is zero.
            currentSprite.scroll = (++currentSprite.pad << 8) / ((currentSprite.getHeight() + 1) * currentSprite.width >> 6);
            // Fire only closes the box once pad is past 4, so the press that opened it does not
            // close it at once.
            if (currentSprite.scroll >= 256
                    || (ThiefMIDlet.keyStates[16] || ThiefMIDlet.keyStates[ThiefMIDlet.keyMap[4]]) && currentSprite.pad > 4) {
                firePressed = false;
                currentSprite = null;
                resetKeys();
            }
            // A mode-3 box pauses the rest of the frame until it closes.
            if (currentSprite != null && currentSprite.mode == 3) {
                return;
            }
        }
        // death animation
        if ((actors[0] & 0x8000000) != 0) {
            flags[0] &= ~0x20;
            updateActor(0);
            if (++actors[8] == 24) {
                actors[0] &= 0xf7ffffff;
                stateFlags[4]++;
                // The high nibble of actors[15] holds the remaining lives; at zero the game-over
                // screen is shown.
                if ((actors[15] & 0xf0) >> 4 <= 0) {
                    flags[0] |= 0x40;
                    midlet.setScreen(36);
                } else {
                    currentSprite = null;
                    actorState = null;
                    // Checkpoints are 5-int records in levels, chosen by the low byte of
                    // flags[10]. Fields 1-2 hold the position and fields 3-4 the animation state
                    // and cursor.
                    int levelOffset = (flags[10] & 0xff) * 5;
                    actors[1] = levels[levelOffset + 1];
                    actors[2] = levels[levelOffset + 2];
                    // The camera is then placed directly relative to the hero. With tileSize 12,
                    // (90 + 72 << 7) / 12 = 1728 rows-units and 16384 / 12 = 1365 column-units,
                    // about 6.75 rows above and 5.3 columns to the left.
                    camera[9] = -10000;
                    updateCamera();
                    camera[10] = actors[2] - (90 + tileSize * 6 << 7) / tileSize;
                    camera[9] = actors[1] - 16384 / tileSize;
                    actors[4] = levels[levelOffset + 3];
                    actors[5] = levels[levelOffset + 4];
                    actors[0] |= 0x400;
                    actors[0] &= ~8;
                    // The low 4 bits of tileFlags mark where the hero stands or climbs; they are
                    // wiped so no old mark remains after the respawn.
                    for (int tile = 0; tile < tileFlags.length; tile++) {
                        tileFlags[tile] &= ~0xf;
                    }
                    // Every other actor with bit 0x100 and without 0x40 is reset. Bit 0x100 itself
                    // survives only when flags[0] has 0x200.
                    for (int other = actors.length - 18; other != 0; other -= 18) {
                        if ((actors[other + 0] & 0x40) == 0 && (actors[other + 0] & 0x100) != 0) {
                            if ((flags[0] & 0x200) == 0) {
                                actors[other + 0] &= ~0x100;
                            }
                            actors[other + 7] = 5;
                            actors[other + 16] = -1;
                            actors[other + 17] = 1;
                            actors[other + 8] = 0;
                            if (actors[other + 3] == 1) {
                                actors[other + 0] &= ~0x2000;
                            }
                        }
                    }
                }
            }
            return;
        }
        // A nonzero flags[11] is a modal screen state: only fire and scrolling are read and the
        // game does not advance.
        if (flags[11] != 0) {
            switch (flags[11]) {
                case 2:
                    if (firePressed) {
                        resetKeys();
                        flags[11] = 0;
                    }
                    break;
                case 3:
                    if (firePressed) {
                        midlet.playSound(9);
                        resetKeys();
                        flags[11] = 0;
                    }
                    break;
                case 4:
                    if (firePressed) {
                        midlet.playSound(9);
                        resetKeys();
                        midlet.setScreen(16);
                    }
                    break;
                case 5:
                    if (firePressed) {
                        midlet.playSound(9);
                        midlet.setScreen(16);
                        resetKeys();
                    }
                    break;
                case 8:
                    if (firePressed) {
                        midlet.playSound(9);
                        resetKeys();
                        flags[11] = 3;
                        buildListMenu(flags[5]);
                    }
                    break;
                default:
                    break;
            }
            // Text scrolls by 12 per frame while up or down is held.
            if (ThiefMIDlet.scrollLines[0] != null) {
                if (downPressed) {
                    ThiefMIDlet.scrollPos += 12;
                }
                if (upPressed) {
                    ThiefMIDlet.scrollPos -= 12;
                }
            }
            return;
        }
        // keyStates[11] returns to the menu, dropping any cut scene or message first.
        if (ThiefMIDlet.keyStates[11]) {
            actorState = null;
            currentSprite = null;
            midlet.returnToMenu();
            return;
        }
        stateFlags[0]++;
        updateEntities();
        int handled = 0;
        // lastFrame is the cursor value of the current state's final frame; the branches below
        // compare actors[5] with it to detect the end of a sequence.
        int lastFrame = getLastFrame(frameTable[actors[3]], actors[4]);
        // Bit 2 of actors[0] is set exactly while the hero holds the last frame of state 13; the
        // code treats it as hidden further down.
        if ((actors[4] & 0xff) == 13 && actors[5] == lastFrame) {
            actors[0] |= 2;
        } else {
            actors[0] &= ~2;
        }
        // State 9 plays at half speed unless flags[0] has 0x80. Its last frame starts the 24-frame
        // dying countdown handled at the top.
        if ((actors[4] & 0xff) == 9 && (flags[0] & 0x80) == 0) {
            if ((actors[0] & 0x8000000) == 0) {
                if ((ThiefMIDlet.tick & 1) == 0) {
                    actors[5] = advanceCursor(layerBase, actors[4], actors[5]);
                }
                if (actors[5] == lastFrame) {
                    actors[0] |= 0x8000000;
                    flags[0] |= 0x20;
                    actors[8] = 0;
                }
            }
            handled = 1;
        }
        int tilePos = (actors[1] >> 8) + camera[11] * (actors[2] >> 8);
        // +1 when facing higher columns, -1 when bit 0x100 is set.
        int dir = 1 - (actors[4] >> 7 & 2);
        int belowPos = tilePos + camera[11];
        if (belowPos >= 0 && belowPos < tiles.length) {
            int belowType = tiles[belowPos] & 0xff;
        }
        // advance the hero's animation
        switch (actors[4] & 0xff) {
            case 0:
            case 6:
            case 7:
            case 10:
            case 23:
            case 32:
                if ((ThiefMIDlet.tick & 1) == 0) {
                    actors[5] = advanceCursor(frameTable[actors[3]], actors[4], actors[5]);
                }
                break;
            case 1:
                camera[8] = 1;
                actors[5] = advanceCursor(frameTable[actors[3]], actors[4], actors[5]);
                actors[0] &= ~0x406;
                // In walking states, camera[5] remembers the cursor at the first idle frame. The
                // double-tap check further down reads it.
                if (keysIdle && camera[5] == -1) {
                    camera[5] = actors[5];
                }
                break;
            case 2:
                actors[5] = advanceCursor(frameTable[actors[3]], actors[4], actors[5]);
                if (actors[5] == 0) {
                    // At the end of the turn state 2, the facing bit flips and the hero returns to
                    // state 10 or 0, depending on bit 8.
                    actors[4] = actors[4] & ~0xff | ((actors[0] & 8) != 0 ? 10 : 0);
                    actors[4] ^= 0x100;
                    actors[5] = 0;
                }
                handled = 1;
                break;
            case 3:
                camera[8] = 3;
                actors[5] = advanceCursor(frameTable[actors[3]], actors[4], actors[5]);
                break;
            case 4:
            case 5:
                camera[8] = 1;
                actors[5] = advanceCursor(frameTable[actors[3]], actors[4], actors[5]);
                break;
            case 8:
                actors[5] = advanceCursor(layerBase, actors[4], actors[5]);
                if (actors[5] == 0) {
                    actors[4] = actors[4] & ~0xff | ((actors[0] & 8) != 0 ? 10 : 0);
                }
                handled = 1;
                break;
            case 11:
                camera[8] = 1;
                if ((ThiefMIDlet.tick & 1) == 0) {
                    actors[5] = advanceCursor(layerBase, actors[4], actors[5]);
                }
                if (keysIdle && camera[5] == -1) {
                    camera[5] = actors[5];
                }
                break;
            case 12:
                actors[5] = advanceCursor(layerBase, actors[4], actors[5]);
                if (actors[5] == 0) {
                    actors[4] = actors[4] & ~0xff | 0xa;
                    break;
                }
                handled = 1;
                // The blow lands on the frame before the last. It hits every other actor on the
                // hero's row whose type has either low bit set and whose hit box overlapped the
                // hero last frame (bit 0x8000).
                if ((actors[5] & 0xf) == (lastFrame & 0xf) - 1) {
                    for (int other = actors.length - 18; other != 0; other -= 18) {
                        if (actors[2] >> 8 == actors[other + 2] >> 8 && (actors[other + 3] & 3) != 0
                                && (actors[other + 0] & 0x8000) != 0) {
                            midlet.playSound(1);
                            // A negative actors[8] is a cooldown of 2 to 5 frames. It counts back
                            // up to zero at the end of each frame, and no overlap is flagged while
                            // it is negative.
                            actors[8] = -(2 + randomInt(4));
                            if (hitActor(other, 2)) {
                                stateFlags[6]++;
                                stateFlags[11]++;
                            }
                        }
                    }
                }
                break;
            case 13:
                // Bit 0x400 plays state 13 forward and holds its last frame, which sets bit 2.
                // With 0x80000 the hold turns into bit 4, which plays the state back to frame 0.
                if ((actors[0] & 0x80400) != 0) {
                    if (actors[5] != lastFrame) {
                        actors[5] = advanceCursor(frameTable[actors[3]], actors[4], actors[5]);
                        if (actors[5] == lastFrame) {
                            actors[0] &= ~0x400;
                        }
                        handled = 1;
                        break;
                    }
                    if ((actors[0] & 0x80000) != 0) {
                        actors[0] &= ~0x80400;
                        actors[0] |= 4;
                    }
                    break;
                }
                if ((actors[0] & 4) != 0) {
                    if (actors[5] != 0) {
                        actors[5] = retreatCursor(frameTable[actors[3]], actors[4], actors[5]);
                        if (actors[5] == 0) {
                            // Once the reverse reaches frame 0, the follow-up state is chosen by
                            // priority. 0x80 gives state 18. 0x100 or 0x200 gives state 19, with
                            // the aim point 192 toward higher columns and 352 above the hero.
                            // 0x100000 gives state 27, and otherwise the hero goes idle. The mask
                            // 0x807d6 clears 0x2, 0x4, 0x10, 0x40, 0x80, 0x100, 0x200, 0x400 and
                            // 0x80000.
                            if ((actors[0] & 0x80) != 0) {
                                actors[4] = actors[4] & ~0xff | 0x12;
                            } else if ((actors[0] & 0x100) != 0) {
                                actors[4] = actors[4] & ~0xff | 0x13;
                                actors[5] = 0;
                                camera[14] = actors[1] + 192;
                                camera[15] = actors[2] - 352;
                            } else if ((actors[0] & 0x200) != 0) {
                                actors[4] = actors[4] & ~0xff | 0x13;
                                actors[5] = 0;
                                camera[14] = actors[1] + 192;
                                camera[15] = actors[2] - 352;
                            } else if ((actors[0] & 0x100000) != 0) {
                                actors[4] = actors[4] & ~0xff | 0x1b;
                            } else {
                                actors[4] = actors[4] & ~0xff | ((actors[0] & 8) != 0 ? 10 : 0);
                            }
                            actors[0] &= ~0x807d6;
                        }
                    }
                    handled = 1;
                    break;
                }
                // Bit 0x10 plays state 13 for one step, then switches to state 14 with bit 0x20
                // for targeting.
                if ((actors[0] & 0x10) != 0) {
                    if ((actors[5] & 0xf) < 1) {
                        actors[5] = advanceCursor(frameTable[actors[3]], actors[4], actors[5]);
                    } else {
                        actors[0] &= ~0x10;
                        actors[0] |= 0x20;
                        actors[4] = actors[4] & ~0xff | 0xe;
                        actors[5] = 0;
                    }
                    handled = 1;
                }
                break;
            case 14:
                if ((actors[0] & 0x20) != 0) {
                    if (actors[5] != lastFrame) {
                        actors[5] = advanceCursor(layerBase, actors[4], actors[5]);
                        handled = 1;
                        break;
                    }
                    actors[4] = actors[4] & ~0xff | 0xf;
                    actors[5] = 0;
                    actors[0] |= 0x20;
                    break;
                }
                // Bit 0x40 leaves targeting. State 14 plays back to 0, then state 13 starts at
                // cursor 17 with bit 4 so it reverses too.
                if ((actors[0] & 0x40) != 0) {
                    if (actors[5] == 0) {
                        actors[4] = actors[4] & ~0xff | 0xd;
                        actors[0] |= 4;
                        actors[5] = 17;
                        camera[13] = -1;
                    } else {
                        actors[5] = retreatCursor(layerBase, actors[4], actors[5]);
                    }
                    handled = 1;
                }
                break;
            case 15:
            case 16:
            case 17:
                if ((actors[0] & 0x1000) != 0 && actors[5] != lastFrame) {
                    actors[5] = advanceCursor(layerBase, actors[4], actors[5]);
                    handled = 1;
                }
                break;
            case 18:
                actors[5] = advanceCursor(layerBase, actors[4], actors[5]);
                if (actors[5] == 0) {
                    actors[4] = actors[4] & ~0xff | ((actors[0] & 8) != 0 ? 10 : 0);
                    actors[5] = 0;
                }
                handled = 1;
                break;
            case 19:
            case 21:
                if (actors[5] != lastFrame) {
                    actors[5] = advanceCursor(layerBase, actors[4], actors[5]);
                    // Bit 0x4000 starts the throwing branch further down.
                    if ((actors[0] & 0x4000) == 0) {
                        actors[0] |= 0x4000;
                    }
                    handled = 1;
                }
                break;
            case 20:
            case 22:
                actors[5] = advanceCursor(layerBase, actors[4], actors[5]);
                if (actors[5] == 0) {
                    actors[4] = actors[4] & ~0xff | ((actors[0] & 8) != 0 ? 10 : 0);
                    actors[5] = 0;
                }
                handled = 1;
                break;
            case 24:
                actors[5] = advanceCursor(layerBase, actors[4], actors[5]);
                if (actors[5] == 0) {
                    actors[4] = actors[4] & ~0xff | 0x19;
                    actors[5] = 0;
                }
                break;
            case 25:
            case 28:
                if ((ThiefMIDlet.tick & 3) == 0) {
                    actors[5] = advanceCursor(layerBase, actors[4], actors[5]);
                }
                break;
            case 27:
                if ((ThiefMIDlet.tick & 1) == 0) {
                    actors[5] = advanceCursor(layerBase, actors[4], actors[5]);
                }
                if (actors[5] == 0) {
                    actors[4] = actors[4] & ~0xff | 0x1c;
                    actors[5] = 0;
                    phase = 17;
                }
                break;
            case 29:
                if ((ThiefMIDlet.tick & 1) == 0) {
                    actors[5] = advanceCursor(layerBase, actors[4], actors[5]);
                }
                if (actors[5] == 0) {
                    actors[0] |= 0x400;
                    actors[4] = actors[4] & ~0xff | 0xd;
                    actors[0] &= ~0x100000;
                    phase = 13;
                    // The low byte of actors[6] is the offset of the actor being interacted with,
                    // so only offsets below 256 are reachable. A carried item's position is stored
                    // relative to its carrier and becomes absolute here.
                    int slot = actors[6] & 0xff;
                    if (actors[slot + 6] != -1) {
                        int itemIndex = (actors[slot + 6] & 0xff) * 4;
                        items[itemIndex + 1] += actors[slot + 1];
                        items[itemIndex + 2] += actors[slot + 2];
                        items[itemIndex + 0] |= 1;
                        actors[slot + 6] = -1;
                        recordEvent(items[itemIndex + 3]);
                        showMessage(items[itemIndex + 3]);
                        midlet.playSound(3);
                        stateFlags[5]++;
                    }
                    handled = 1;
                }
                break;
            case 30:
                if (actors[5] != lastFrame) {
                    actors[5] = advanceCursor(layerBase, actors[4], actors[5]);
                }
                // Bit 0x200000 is set once, at the last frame. flags[0] 0x4000 stops the same fire
                // press from leaving the object in this frame; it is cleared at the end of the
                // frame.
                if (actors[5] == lastFrame && (actors[0] & 0x200000) == 0) {
                    actors[0] |= 0x200000;
                    flags[0] |= 0x4000;
                    camera[9] = -10000;
                }
                handled = 1;
                break;
            case 31:
                actors[5] = advanceCursor(layerBase, actors[4], actors[5]);
                if (actors[5] == 0) {
                    actors[4] = actors[4] & ~0xff | ((actors[0] & 8) != 0 ? 10 : 0);
                    actors[5] = 0;
                }
                handled = 1;
                break;
            default:
                break;
        }
        // move the hero sideways while walking
        int step = 128 * (camera[8] + 1) / ((actors[4] & 0xff) == 11 ? 10 : 4) * (1 - (((actors[4] & 0x100) >> 8 & 1) << 1));
        switch (actors[4] & 0xff) {
            case 1:
            case 3:
            case 11:
            case 23:
                // Tile value 15 is solid; walking into it stops in the idle state.
                if (tiles[tilePos + dir] == 15) {
                    actors[4] = actors[4] & ~0xff | 0;
                    actors[5] = 0;
                    handled = 1;
                    break;
                }
                actors[1] += step;
                break;
            case 4:
                // Climbing states 4 and 5 also move a quarter tile up or down per frame.
                actors[1] += step;
                actors[2] -= 64;
                break;
            case 5:
                actors[1] += step;
                actors[2] += 64;
                break;
            default:
                break;
        }
        camera[8] = 0;
        // Recomputed because the hero may have moved this frame; every neighbour tile below uses
        // this position.
        int pos = (actors[1] >> 8) + camera[11] * (actors[2] >> 8);
        int facing = 1 - (actors[4] >> 7 & 2);
        int underPos = pos + camera[11];
        if (underPos >= 0 && underPos < tiles.length) {
            int underTile = tiles[underPos] & 0xff;
        }
        int overPos = pos - camera[11];
        if (overPos >= 0 && overPos < tiles.length) {
            int overTile = tiles[overPos] & 0xff;
        }
        int aheadAbovePos = pos + facing - camera[11];
        int aheadAbove = aheadAbovePos >= 0 && aheadAbovePos < tiles.length ? tiles[aheadAbovePos] & 0xff : 0;
        int aheadBelowPos = pos + facing + camera[11];
        int aheadBelow = aheadBelowPos >= 0 && aheadBelowPos < tiles.length ? tiles[aheadBelowPos] & 0xff : 0;
        int behindAbovePos = pos - facing - camera[11];
        int behindAbove = behindAbovePos >= 0 && behindAbovePos < tiles.length ? tiles[behindAbovePos] & 0xff : 0;
        int behindBelowPos = pos - facing + camera[11];
        int behindBelow = behindBelowPos >= 0 && behindBelowPos < tiles.length ? tiles[behindBelowPos] & 0xff : 0;
        // Tiles 16 to 20 count as climbable. Per onLeftRamp and onRightRamp, 17 and 19 form the
        // left group and 18 and 20 the right group.
        int onLadder = tiles[pos] != 16 && tiles[pos] != 18 && tiles[pos] != 17 && tiles[pos] != 20 && tiles[pos] != 19 ? 0 : 1;
        // Climbing needs bit 1 of actors[0]. Going up also needs a climbable tile diagonally ahead
        // above or behind below; going down needs the mirror case.
        int canClimbUp = (actors[0] & 1) != 0 && onLadder != 0
                && (aheadAbove == 16 || aheadAbove == 18 || aheadAbove == 20 || behindBelow == 16 || behindBelow == 17 || behindBelow == 19) ? 1 : 0;
        int canClimbDown = (actors[0] & 1) != 0 && onLadder != 0
                && (aheadBelow == 16 || aheadBelow == 17 || aheadBelow == 19 || behindAbove == 16 || behindAbove == 18 || behindAbove == 20) ? 1 : 0;
        int onRightRamp = tiles[pos] != 18 && tiles[pos] != 20 ? 0 : 1;
        int onLeftRamp = tiles[pos] != 17 && tiles[pos] != 19 ? 0 : 1;
        // Leaving at a 17 or 19 tile happens once y is at least tileSize << 3 into the tile, which
        // is 96 for tileSize 12.
        if (canClimbDown != 0 && (tiles[pos] == 17 || tiles[pos] == 19) && actors[2] >= (actors[2] & ~0xff) + (tileSize << 3)) {
            actors[5] = 0;
            actors[4] = actors[4] & ~0xff | 1;
            actors[0] &= ~1;
            handled = 1;
            canClimbUp = 0;
            canClimbDown = 0;
        }
        // Mounting from a 20 tile needs x at least 120 into the tile. The hero snaps 240 into the
        // tile vertically, and horizontally to 240 when facing higher columns or 0 otherwise.
        if (handled == 0 && (actors[0] & 1) == 0 && tiles[pos] == 20 && aheadBelow == 16 && actors[1] >= (actors[1] & ~0xff) + 120) {
            actors[0] |= 1;
            actors[4] = actors[4] & ~0xff | 7;
            actors[5] = 0;
            camera[5] = -1;
            actors[1] = (actors[1] & ~0xff) + (1 - (actors[4] >> 8 & 1)) * 240;
            actors[2] = (actors[2] & ~0xff) + 240;
            handled = 1;
            canClimbDown = 1;
            tileFlags[pos] &= ~0xf;
            tileFlags[pos] |= 4;
        }
        if (handled == 0 && (actors[0] & 1) == 0 && tiles[pos] == 19 && aheadAbove == 16) {
            actors[0] |= 1;
            actors[4] = actors[4] & ~0xff | 6;
            actors[5] = 0;
            camera[5] = -1;
            actors[1] = (actors[1] & ~0xff) + (actors[4] >> 8 & 1) * 240;
            actors[2] = (actors[2] & ~0xff) + 240;
            handled = 1;
            canClimbUp = 1;
            tileFlags[pos] &= ~0xf;
            tileFlags[pos] |= 8;
        }
        if (handled == 0 && (actors[0] & 1) != 0 && (tiles[pos] == 18 || tiles[pos] == 20)
                && ((actors[4] & 0xff) == 4 || (actors[4] & 0xff) == 6)) {
            actors[5] = 0;
            actors[4] = actors[4] & ~0xff | 0;
            actors[0] &= ~1;
            handled = 1;
            canClimbUp = 0;
            canClimbDown = 0;
            actors[1] = (actors[1] & ~0xff) + 120;
            actors[2] = (actors[2] & ~0xff) + 240;
        }
        // These reads assume the diagonal neighbour lies inside tiles, so tiles 17 and 18 must not
        // sit on the map's first or last row.
        int canMountLeft = tiles[pos] == 17 && (actors[4] & 0xff) != 4 && (actors[0] & 1) == 0
                && tiles[pos + (1 - (actors[4] >> 7 & 2)) - camera[11]] == 16 ? 1 : 0;
        int canMountRight = tiles[pos] == 18 && (actors[4] & 0xff) != 5 && (actors[0] & 1) == 0
                && tiles[pos + (1 - (actors[4] >> 7 & 2)) + camera[11]] == 16 ? 1 : 0;
        if ((actors[4] & 0xff) == 0) {
            if (canClimbUp != 0) {
                actors[4] = actors[4] & ~0xff | 6;
                actors[5] = 0;
            } else if (canClimbDown != 0) {
                actors[4] = actors[4] & ~0xff | 7;
                actors[5] = 0;
            }
        }
        // The low nibble of tileFlags records the hero on this tile: 1 standing facing higher
        // columns, 2 facing lower, 4 or 8 while climbing.
        if ((actors[0] & 1) == 0) {
            tileFlags[pos] &= ~0xf;
            if ((actors[4] & 0x100) == 256) {
                tileFlags[pos] |= 2;
            } else {
                tileFlags[pos] |= 1;
            }
        } else {
            tileFlags[pos] &= ~0xf;
            if ((actors[4] & 0xff) != 4 && (actors[4] & 0xff) != 6) {
                tileFlags[pos] |= 4;
            } else {
                tileFlags[pos] |= 8;
            }
        }
        // Bits 0x60 of camera[2] count a wheel rotation down by 32 per frame, from 0x60 to 0 in
        // three frames. Wheel input and fire wait until they reach zero.
        if ((camera[2] & 0x60) != 0) {
            camera[2] -= 32;
        }
        // Phases 14 and 15 drop back to 13 on every 32nd tick.
        if ((phase == 15 || phase == 14) && (ThiefMIDlet.tick & 0x1f) == 0) {
            phase = 13;
        }
        // combination lock input
        if ((actors[0] & 0x20000) != 0) {
            // camera[25] packs the lock input: 2 bits per entered direction from bit 0, the number
            // of entries in bits 16..23 and a closing countdown from bit 24. Setting bit 0x8000000
            // starts that countdown at 8. It drops by one per frame, input is ignored meanwhile,
            // and the lock closes when it reaches 1.
            if (camera[25] >> 24 > 1) {
                camera[25] -= 16777216;
            } else if (camera[25] >> 24 == 1) {
                actors[0] &= ~0x60000;
                actors[4] = actors[4] & ~0xff | 0;
                actors[5] = 0;
                camera[25] = 0;
                phase = 13;
            } else if (!keysIdle) {
                if (firePressed) {
                    actors[0] &= ~0x40000;
                    camera[25] |= 0x8000000;
                } else {
                    int digit = camera[25] >> 16 & 0xff;
                    int key = 0;
                    if (upPressed) {
                        key = 0;
                    } else if (rightPressed) {
                        key = 1;
                    } else if (downPressed) {
                        key = 2;
                    } else if (leftPressed) {
                        key = 3;
                    }
                    // Up, right, down and left enter 0 to 3. Example: right then down gives 1 | 2
                    // << 2 = 9, with a count of 2 and a mask of 0xf.
                    camera[25] |= key << (digit << 1);
                    digit++;
                    camera[25] = digit << 16 | camera[25] & ~0xff0000;
                    int mask = (1 << (digit << 1)) - 1;
                    int code = 0;
                    if (camera[26] >> 16 == 4) {
                        code = doors[(camera[26] & 0xffff) + 4];
                    } else if (camera[26] >> 16 == 6) {
                        code = objects[(camera[26] & 0xffff) + 4];
                    }
                    // Each entry is compared with the same-length prefix of the code, and a wrong
                    // entry restarts the input from zero. Bits 16..23 of the code hold its length,
                    // so the lock opens only when the entry count matches too.
                    if ((code & mask) == (camera[25] & mask)) {
                        if ((code & 0xff0000) == (camera[25] & 0xff0000)) {
                            if (camera[26] >> 16 == 4) {
                                doors[(camera[26] & 0xffff) + 0] &= ~1;
                                int itemSlot = doors[(camera[26] & 0xffff) + 3] & 0xff;
                                // 255 in the door's low byte means no item behind it; text 64 is
                                // shown instead.
                                if (itemSlot != 255) {
                                    items[itemSlot * 4 + 0] |= 1;
                                    recordEvent(items[itemSlot * 4 + 3]);
                                    showMessage(items[itemSlot * 4 + 3]);
                                    midlet.playSound(3);
                                } else {
                                    currentSprite = new TextView(midlet);
                                    currentSprite.setText(64, 1, 2, 96);
                                }
                            } else {
                                objects[(camera[26] & 0xffff) + 0] &= ~1;
                            }
                            camera[25] |= 0x8000000;
                            phase = 13;
                            stateFlags[2]++;
                            midlet.playSound(3);
                        } else {
                            actors[0] |= 0x40000;
                        }
                    } else {
                        camera[25] = 0;
                    }
                    resetKeys();
                }
            }
            handled = 1;
        }
        // Bit 0x100000 reuses camera[25] as a frame counter: after 16 frames state 29 plays. The
        // interaction aborts into state 13 if the other actor leaves its idle state 0.
        if ((actors[0] & 0x100000) != 0) {
            camera[25]++;
            if (camera[25] == 16) {
                actors[4] = actors[4] & ~0xff | 0x1d;
                actors[5] = 0;
                phase = 13;
            } else {
                int slot = actors[6] & 0xff;
                if ((actors[slot + 4] & 0xff) != 0) {
                    actors[0] |= 0x400;
                    actors[4] = actors[4] & ~0xff | 0xd;
                    actors[0] &= ~0x100000;
                    phase = 13;
                }
            }
            handled = 1;
        }
        // While bit 0x200000 is set, the hero stays inside the object, which carries bit 8. Any
        // key but fire leaves through state 31. Fire moves the hero to positions 5-6 of the object
        // named by the low byte of field 3, an object index, and marks the object left behind with
        // 0x20.
        if ((actors[0] & 0x200000) != 0) {
            objects[(camera[26] & 0xffff) + 0] |= 8;
            if (actorState == null && (flags[0] & 0x4000) == 0) {
                if (!keysIdle && !firePressed) {
                    actors[0] &= ~0x200000;
                    camera[9] = -10000;
                    actors[4] = actors[4] & ~0xff | 0x1f;
                    actors[5] = 0;
                    objects[(camera[26] & 0xffff) + 0] &= ~8;
                } else if (firePressed) {
                    int target = objects[(camera[26] & 0xffff) + 3] & 0xff;
                    for (int tile = 0; tile < tileFlags.length; tile++) {
                        tileFlags[tile] &= ~0xf;
                    }
                    if (target != 255) {
                        actors[1] = objects[target * 9 + 5];
                        actors[2] = objects[target * 9 + 6];
                        actors[0] &= ~0x200000;
                        actors[4] = actors[4] & ~0xff | 0x1f;
                        actors[5] = 0;
                        resetKeys();
                        objects[(camera[26] & 0xffff) + 0] &= ~8;
                        objects[(camera[26] & 0xffff) + 0] |= 0x20;
                        pos = (actors[1] >> 8) + (actors[2] >> 8) * camera[11];
                    }
                }
            }
            handled = 1;
        }
        // Bit 0x800 is the viewing mode. A key other than left or right sets actors[8] to 1, and
        // the mode ends the next frame when it counts down to 0.
        if ((actors[0] & 0x800) != 0) {
            if (actors[8] > 0) {
                if (--actors[8] == 0) {
                    actors[0] &= ~0x800;
                    handled = 1;
                    resetKeys();
                }
            } else if (!keysIdle && (!leftPressed & !rightPressed) && actors[8] == 0) {
                camera[14] = actors[1];
                camera[15] = actors[2] - 384;
                handled = 1;
                resetKeys();
                actors[8] = 1;
            }
        }
        // Both are read before the high half of camera[2] is cleared and rebuilt below, so fire
        // acts on the action found in the previous frame. The high half is the action code. The
        // low 16 bits are the wheel slot, with direction bit 0x80 removed.
        int action = camera[2] & ~0xffff;
        int selection = camera[2] & 0xff7f;
        // 0x9f000 covers 0x1000, 0x2000, 0x4000, 0x8000, 0x10000 and 0x80000; while any of them is
        // set, the hero starts no new action.
        if ((flags[0] & 0x80) == 0 && handled == 0 && (actors[0] & 0x9f000) == 0) {
            // rotate the inventory wheel
            if ((upPressed || downPressed) && (camera[2] & 0x60) == 0) {
                // Nine slots, 0 to 8, wrapping both ways; slot 8 is the context action slot. Bit
                // 0x80 records the rotation direction, and 0x60 starts its countdown.
                int current = camera[2] & 0x1f;
                int next = upPressed ? current + 1 : current - 1;
                if (next == 9) {
                    next = 0;
                }
                if (next == -1) {
                    next = 8;
                }
                camera[4] = camera[2];
                camera[2] = camera[2] & ~0xff | (upPressed ? 128 : 0) | 0x60 | next;
                camera[3] = next;
                handled = 1;
                actors[0] &= ~8;
                if ((actors[4] & 0xff) == 10 || (actors[4] & 0xff) == 11) {
                    actors[4] = actors[4] & ~0xff | 0;
                    actors[5] = 0;
                }
            }
            // 0x80000 is offered while standing on an item. It plays state 13, and the item is
            // taken on the last frame in the item loop.
            if (action == 524288 && (actors[0] & 0x80000) == 0) {
                actors[0] |= 0x80000;
                actors[4] = actors[4] & ~0xff | 0xd;
                actors[5] = 0;
                handled = 1;
            }
            // flags[0] 0x2000 waits for the turn state 2 started below to end, then mounts the
            // ramp facing the new way.
            if ((flags[0] & 0x2000) != 0) {
                handled = 1;
                if ((actors[4] & 0xff) != 2) {
                    flags[0] &= ~0x2000;
                    if (canMountRight != 0) {
                        actors[0] |= 1;
                        actors[4] = actors[4] & ~0xff | 7;
                        actors[5] = 0;
                        camera[5] = -1;
                        actors[1] = (actors[1] & ~0xff) + (1 - (actors[4] >> 8 & 1)) * 240;
                        actors[2] = (actors[2] & ~0xff) + 240;
                        tileFlags[pos] &= ~0xf;
                        tileFlags[pos] |= 4;
                    } else if (canMountLeft != 0) {
                        actors[0] |= 1;
                        actors[4] = actors[4] & ~0xff | 6;
                        actors[5] = 0;
                        camera[5] = -1;
                        actors[1] = (actors[1] & ~0xff) + (actors[4] >> 8 & 1) * 240;
                        actors[2] = (actors[2] & ~0xff) + 240;
                        tileFlags[pos] &= ~0xf;
                        tileFlags[pos] |= 8;
                    }
                }
            }
            if (handled == 0 && action == 131072) {
                if ((downLeftPressed || downRightPressed) && canMountRight != 0) {
                    actors[0] |= 1;
                    actors[4] = actors[4] & ~0xff | 7;
                    actors[5] = 0;
                    camera[5] = -1;
                    actors[1] = (actors[1] & ~0xff) + (1 - (actors[4] >> 8 & 1)) * 240;
                    actors[2] = (actors[2] & ~0xff) + 240;
                    tileFlags[pos] &= ~0xf;
                    tileFlags[pos] |= 4;
                    handled = 1;
                }
                if ((upRightPressed || upLeftPressed) && canMountLeft != 0) {
                    actors[0] |= 1;
                    actors[4] = actors[4] & ~0xff | 6;
                    actors[5] = 0;
                    camera[5] = -1;
                    actors[1] = (actors[1] & ~0xff) + (actors[4] >> 8 & 1) * 240;
                    actors[2] = (actors[2] & ~0xff) + 240;
                    tileFlags[pos] &= ~0xf;
                    tileFlags[pos] |= 8;
                    handled = 1;
                }
            }
            // fire uses the context action or the selected inventory item
            if (handled == 0 && firePressed && (camera[2] & 0x60) == 0) {
                handled = 1;
                // Slot 8 runs the action code. 0x20000 mounts a ramp, 0x60000 shows text, and
                // 0x40000 and 0x70000 open the combination lock. 0x90000 and 0xA0000 use a key,
                // 0x50000 starts the 16-frame actor interaction, 0x10000 enters an object, and 0
                // leaves hiding.
                if (selection == 8) {
                    if (action == 131072 && canMountLeft != 0) {
                        actors[0] |= 1;
                        actors[4] = actors[4] & ~0xff | 6;
                        actors[5] = 0;
                        camera[5] = -1;
                        actors[1] = (actors[1] & ~0xff) + (actors[4] >> 8 & 1) * 240;
                        actors[2] = (actors[2] & ~0xff) + 240;
                        tileFlags[pos] &= ~0xf;
                        tileFlags[pos] |= 8;
                    } else if (action == 131072 && canMountRight != 0) {
                        actors[0] |= 1;
                        actors[4] = actors[4] & ~0xff | 7;
                        actors[5] = 0;
                        camera[5] = -1;
                        actors[1] = (actors[1] & ~0xff) + (1 - (actors[4] >> 8 & 1)) * 240;
                        actors[2] = (actors[2] & ~0xff) + 240;
                        tileFlags[pos] &= ~0xf;
                        tileFlags[pos] |= 4;
                    } else if (action == 131072 && onRightRamp != 0 && canMountRight == 0
                            || action == 131072 && onLeftRamp != 0 && canMountLeft == 0) {
                        flags[0] |= 0x2000;
                        actors[4] = actors[4] & ~0xff | 2;
                        actors[5] = 0;
                    } else if (action == 393216) {
                        currentSprite = new TextView(midlet);
                        byte[] text;
                        // A frameCount above 65536 packs a format text in the high half and an
                        // argument text in the low half. Example: a door needing kind 3 stores (72
                        // + 1) << 16 | 0x41, which is format 73 and text 65.
                        if (frameCount > 65536) {
                            int formatIndex = frameCount >> 16;
                            byte[] format = new byte[ThiefMIDlet.textOffsets[formatIndex + 1] - ThiefMIDlet.textOffsets[formatIndex]];
                            System.arraycopy(ThiefMIDlet.textData, ThiefMIDlet.textOffsets[formatIndex], format, 0, format.length);
                            text = midlet.formatText(ThiefMIDlet.textData, ThiefMIDlet.textOffsets[frameCount & 0xffff],
                                    ThiefMIDlet.textOffsets[(frameCount & 0xffff) + 1], format);
                        } else {
                            int textIndex = frameCount & 0xffff;
                            text = new byte[ThiefMIDlet.textOffsets[textIndex + 1] - ThiefMIDlet.textOffsets[textIndex]];
                            System.arraycopy(ThiefMIDlet.textData, ThiefMIDlet.textOffsets[textIndex], text, 0, text.length);
                        }
                        currentSprite.setText(new String(text, 0, text.length), 1, 2, 96);
                    } else if (action != 458752 && action != 262144) {
                        if (action != 589824 && action != 655360) {
                            if (action == 327680) {
                                actors[0] |= 4;
                                actors[0] |= 0x100000;
                                camera[25] = 0;
                                phase = 17;
                            } else if (action == 65536) {
                                if ((actors[0] & 0x200000) == 0 && (actors[4] & 0xff) != 30) {
                                    actors[4] = actors[4] & ~0xff | 0x1e;
                                    actors[5] = 0;
                                }
                            } else if (action == 0) {
                                actors[0] &= ~0x4028;
                                if ((actors[0] & 2) != 0) {
                                    actors[0] |= 4;
                                    actors[4] = actors[4] & ~0xff | 0xd;
                                } else {
                                    actors[4] = actors[4] & ~0xff | 0;
                                    actors[5] = 0;
                                }
                            }
                        } else {
                            int[] list = doors;
                            if (camera[26] >> 16 == 6) {
                                list = objects;
                            }
                            list[(camera[26] & 0xffff) + 0] &= ~1;
                            if (camera[26] >> 16 == 4) {
                                int doorItem = doors[(camera[26] & 0xffff) + 3] & 0xff;
                                items[doorItem * 4 + 0] |= 1;
                                recordEvent(items[doorItem * 4 + 3]);
                                showMessage(items[doorItem * 4 + 3]);
                                midlet.playSound(3);
                            }
                            // Bits 16..23 of field 3 name the key's item slot, and its kind picks
                            // the inventory counter: kind 2 uses index 9, kind 3 index 10, and so
                            // on.
                            int keySlot = list[(camera[26] & 0xffff) + 3] >> 16 & 0xff;
                            int keyType = items[keySlot * 4 + 3];
                            inventory[(keyType >> 8) - 2 + 9]--;
                        }
                    } else {
                        actors[0] |= 0x20000;
                        camera[25] = 0;
                        actors[4] = actors[4] & ~0xff | 0x18;
                        actors[5] = 0;
                        phase = 18;
                    }
                } else if (inventory[selection & 0xff] > 0) {
                    // Slot 0 first sets bit 8 and enters state 10, or 12 when hidden. With bit 8
                    // already set it enters state 12, whose second-last frame strikes.
                    if (selection == 0) {
                        if ((actors[0] & 8) == 0) {
                            actors[0] |= 8;
                            if ((actors[0] & 2) != 0) {
                                actors[4] = actors[4] & ~0xff | 0xc;
                                actors[5] = 0;
                            } else {
                                actors[4] = actors[4] & ~0xff | 0xa;
                                actors[5] = 0;
                            }
                        } else {
                            actors[4] = actors[4] & ~0xff | 0xc;
                            actors[5] = 0;
                        }
                    } else if (selection != 1 && selection != 2 && selection != 3) {
                        if (selection == 4) {
                            if ((actors[0] & 2) != 0) {
                                actors[0] |= 0x80;
                                actors[0] |= 4;
                                actors[4] = actors[4] & ~0xff | 0xd;
                            } else {
                                actors[4] = actors[4] & ~0xff | 0x12;
                                actors[5] = 0;
                            }
                            inventory[4]--;
                            // Slot 4 sets the low nibble of actors[15] to 15 and keeps the lives
                            // nibble.
                            actors[15] = actors[15] & 0xf0 | 0xf;
                        } else if (selection == 5) {
                            if ((actors[0] & 2) != 0) {
                                actors[0] |= 0x200;
                                actors[0] |= 4;
                                actors[4] = actors[4] & ~0xff | 0xd;
                            } else if ((actors[0] & 0x4000) == 0) {
                                actors[4] = actors[4] & ~0xff | 0x15;
                                actors[5] = 0;
                                camera[14] = actors[1] + 192;
                                camera[15] = actors[2] - 352;
                            } else {
                                // handled drops back to 0 while a throw (bit 0x4000) is already
                                // running, so that branch keeps processing it.
                                handled = 0;
                            }
                        } else if (selection == 6) {
                            if ((actors[0] & 2) != 0) {
                                actors[0] |= 0x100;
                                actors[0] |= 4;
                                actors[4] = actors[4] & ~0xff | 0xd;
                            } else if ((actors[0] & 0x4000) == 0) {
                                actors[4] = actors[4] & ~0xff | 0x13;
                                actors[5] = 0;
                                camera[14] = actors[1] + 192;
                                camera[15] = actors[2] - 352;
                            } else {
                                handled = 0;
                            }
                        } else if (selection == 7) {
                            if ((actors[0] & 0x800) == 0) {
                                if ((actors[4] & 0xff) == 13 || (actors[4] & 0xff) == 0 || (actors[4] & 0xff) == 10
                                        || (actors[4] & 0xff) == 6 || (actors[4] & 0xff) == 7) {
                                    actors[0] |= 0x800;
                                    // With tileSize 12, (128 + 12 << 7) / 12 = 1493 from
                                    // camera[9]. The current actors[14] is saved in camera[28].
                                    camera[14] = camera[9] + (128 + tileSize << 7) / tileSize;
                                    camera[15] = actors[2] - 384;
                                    camera[28] = actors[14];
                                }
                            } else {
                                actors[0] &= ~0x800;
                            }
                        }
                    } else if ((actors[0] & 0x20) == 0 && (actors[0] & 0x10) == 0) {
                        camera[13] = -1;
                        camera[16] = camera[17] = 0;
                        camera[14] = actors[1] + 192;
                        camera[15] = actors[2] - 352;
                        if (selection == 1) {
                            actors[0] |= 0x400000;
                        } else if (selection == 2) {
                            actors[0] |= 0x800000;
                            camera[20] = camera[14];
                            camera[21] = camera[15];
                        } else {
                            actors[0] |= 0x1000000;
                        }
                        if ((actors[0] & 2) != 0) {
                            actors[0] |= 0x20;
                            actors[4] = actors[4] & ~0xff | 0xe;
                            actors[5] = 0;
                        } else {
                            actors[0] &= ~0x60;
                            actors[0] |= 0x10;
                            actors[4] = actors[4] & ~0xff | 0xd;
                            actors[5] = 0;
                        }
                    } else {
                        handled = 0;
                    }
                }
                if (handled != 0) {
                    resetKeys();
                }
            }
        }
        int prevCamFlags = camera[2];
        camera[2] &= 0xffff;
        // The low 16 bits jump to slot 8 only when the action code changes, so the player's own
        // wheel choice stays while the same action remains available.
        if ((canMountRight != 0 || canMountLeft != 0) && (actors[0] & 1) == 0) {
            camera[2] = camera[2] & 0xffff | 0x20000;
            if ((prevCamFlags & ~0xffff) != 131072) {
                camera[2] = camera[2] & ~0xffff | 8;
            }
        }
        if ((actors[0] & 1) == 0 && (onRightRamp != 0 || onLeftRamp != 0)) {
            camera[2] = camera[2] & 0xffff | 0x20000;
            if ((prevCamFlags & ~0xffff) != 131072) {
                camera[2] = camera[2] & ~0xffff | 8;
            }
        }
        // thrown projectile: flight, explosion and aiming
        if (handled == 0 && (actors[0] & 0x4000) != 0) {
            // In flight, the velocity in camera[16..17] gains the acceleration in camera[18..19]
            // each frame. The flight ends once y passes the target y saved in camera[24].
            if ((actors[0] & 0x8000) != 0) {
                camera[16] += camera[18];
                camera[17] += camera[19];
                camera[14] += camera[16];
                camera[15] += camera[17];
                // effects holds four trail slots of 3 ints: life, x and y. Lives count down first,
                // then the first empty slot gets a new point with life 4.
                for (int k = 0; k < 4; k++) {
                    if (effects[k * 3 + 0] != 0) {
                        effects[k * 3 + 0]--;
                    }
                }
                for (int k = 0; k < 4; k++) {
                    if (effects[k * 3 + 0] == 0) {
                        effects[k * 3 + 0] = 4;
                        effects[k * 3 + 1] = camera[14];
                        effects[k * 3 + 2] = camera[15];
                        break;
                    }
                }
                if (camera[15] > camera[24]) {
                    actors[0] &= ~0x8000;
                    actors[0] |= 0x10000;
                    camera[13] = 0;
                    midlet.playSound(0);
                }
            } else if ((actors[0] & 0x10000) != 0) {
                for (int k = 0; k < 4; k++) {
                    if (effects[k * 3 + 0] != 0) {
                        effects[k * 3 + 0]--;
                    }
                }
                for (int k = 0; k < 4; k++) {
                    if (effects[k * 3 + 0] == 0) {
                        effects[k * 3 + 0] = 4;
                        // For tileSize 12 the spread is -384..383 in x and -192..191 in y around
                        // the burst.
                        effects[k * 3 + 1] = camera[14] + (randomInt(tileSize << 6) - (tileSize << 5));
                        effects[k * 3 + 2] = camera[15] + (randomInt(tileSize << 5) - (tileSize << 4));
                        break;
                    }
                }
                camera[13] += 65536;
                // On frame 8 of the burst, every other actor within 4 columns and 2 rows is
                // affected. If wheel slot 6 is selected at that moment, the actor goes to state 9,
                // or 17 for type 1 with 0x2000; otherwise it gets bit 0x80. After frame 16 the
                // burst ends.
                if (camera[13] >> 16 == 8) {
                    for (int other = actors.length - 18; other != 0; other -= 18) {
                        int otherX = actors[other + 1] >> 8;
                        int otherY = actors[other + 2] >> 8;
                        if (otherX >= (camera[14] >> 8) - 4 && otherX <= (camera[14] >> 8) + 4
                                && otherY >= (camera[15] >> 8) - 2 && otherY <= (camera[15] >> 8) + 2) {
                            if (selection == 6) {
                                actors[other + 0] |= 0x40;
                                actors[other + 5] = 0;
                                actors[other + 4] = actors[other + 4] & ~0xff | 9;
                                if (actors[other + 3] == 1 && (actors[other + 0] & 0x2000) != 0) {
                                    actors[other + 4] = actors[other + 4] & ~0xff | 0x11;
                                }
                                stateFlags[7]++;
                                stateFlags[11]++;
                            } else {
                                actors[other + 0] |= 0x80;
                                stateFlags[9]++;
                            }
                        }
                    }
                } else if (camera[13] >> 16 > 16) {
                    actors[0] &= ~0x14000;
                    camera[13] = -1;
                }
            } else {
                // The aim point moves 160 per frame. It is dropped once it is 2048 (8 tiles) past
                // the hero or on a solid tile.
                camera[14] += (actors[4] & 0x100) == 256 ? -160 : 160;
                int aimPos = (camera[14] >> 8) + camera[11] * (camera[15] >> 8);
                if (aimPos >= tiles.length) {
                    aimPos = tiles.length - 1;
                }
                if ((actors[4] & 0x100) == 256 && camera[14] < actors[1] - 2048
                        || (actors[4] & 0x100) == 0 && camera[14] > actors[1] + 2048 || (tiles[aimPos] & 0xff) == 15) {
                    actors[0] &= ~0xc000;
                    actors[4] = actors[4] & ~0xff | ((actors[0] & 8) != 0 ? 10 : 0);
                    actors[5] = 0;
                } else if (firePressed) {
                    // State 19 fires as 20 and uses inventory index 6; state 21 fires as 22 and
                    // uses index 5.
                    actors[4] = actors[4] & ~0xff | ((actors[4] & 0xff) == 19 ? 20 : 22);
                    actors[5] = 0;
                    actors[0] |= 0x8000;
                    inventory[((actors[4] & 0xff) == 20 ? 6 : 5) & 0xff]--;
                    int startX = actors[1] - 192;
                    int startY = actors[2] - 576;
                    camera[23] = camera[14];
                    camera[24] = camera[15];
                    // A ballistic arc starting 192 toward lower columns and 576 above the hero.
                    // The horizontal speed covers the distance in 16 frames. With gravity 16, the
                    // starting vertical speed |dx| * 16 / (2 * vx) is about 128. Example: dx 1600
                    // gives vx 100 and vy -128.
                    camera[16] = camera[14] - startX >> 4;
                    camera[18] = 0;
                    camera[19] = 16;
                    camera[17] = (camera[14] - startX < 0 ? -(camera[14] - startX) : camera[14] - startX) * camera[19]
                            / (camera[16] << 1);
                    // The speed ends up negative either way, so a throw always starts upward. For
                    // negative dx, >> 4 rounds toward minus infinity.
                    camera[17] = camera[17] < 0 ? camera[17] : -camera[17];
                    camera[14] = startX;
                    camera[15] = startY;
                    // Clears all four trail slots for the new flight.
                    for (int k = 0; k < effects.length; k++) {
                        effects[k] = 0;
                    }
                }
            }
            handled = 1;
        }
        // targeting with a ranged item
        if (handled == 0 && (actors[0] & 0x20) != 0) {
            int top = camera[10] >> 8;
            // The search window spans 128 / tileSize columns (10 for tileSize 12) on the facing
            // side and 90 / tileSize rows (7) from the view's top row.
            int left = (actors[1] >> 8) - ((actors[4] & 0x100) == 256 ? 128 / tileSize - 1 : -2);
            int right = left + 128 / tileSize - ((actors[4] & 0x100) == 256 ? 1 : 0);
            int bottom = top + 90 / tileSize;
            int cancel = 0;
            if ((actors[0] & 0x3000) == 0) {
                if ((actors[0] & 0x400000) != 0) {
                    for (int t = 0; t < enemies.length; t++) {
                        enemies[t][0] &= ~2;
                        if ((enemies[t][0] & 1) != 0 && enemies[t][1] >> 8 >= left && enemies[t][1] >> 8 <= right
                                && enemies[t][2] >> 8 >= top && enemies[t][2] >> 8 <= bottom) {
                            int dx = enemies[t][1] - camera[14];
                            int dy = enemies[t][2] - camera[15];
                            int dist = sqrt(dx * dx + dy * dy);
                            if (dist != 0) {
                                // dx * 16 / dist << 4 is a vector of length about 256, so the ray
                                // advances one tile per step. It starts at the aim origin and
                                // stops at the first solid tile, or once it is as far from the
                                // hero as the enemy is.
                                int stepX = dx * 16 / dist << 4;
                                int stepY = dy * 16 / dist << 4;
                                int rayX = camera[14];
                                int rayY = camera[15];
                                int targetDist = sqrt((actors[1] - enemies[t][1]) * (actors[1] - enemies[t][1])
                                        + (actors[2] - enemies[t][2]) * (actors[2] - enemies[t][2]));
                                int clear = 1;
                                int done = 0;
                                // walk the ray until it hits a wall or reaches the target
                                while (clear != 0 && done == 0) {
                                    rayX += stepX;
                                    rayY += stepY;
                                    int rayDist = sqrt((actors[1] - rayX) * (actors[1] - rayX) + (actors[2] - rayY) * (actors[2] - rayY));
                                    if (tiles[(rayX >> 8) + camera[11] * (rayY >> 8)] == 15) {
                                        done = 1;
                                        clear = 0;
                                    }
                                    if (rayDist >= targetDist) {
                                        done = 1;
                                    }
                                }
                                if (clear != 0) {
                                    enemies[t][0] |= 2;
                                }
                            }
                        }
                    }
                    // The low 16 bits of camera[13] hold the current target and the high 16 bits
                    // count aiming frames; -1 means no target. For enemies the target is an index
                    // into enemies; for actors it is a record offset.
                    if (camera[13] == -1) {
                        for (int t = 0; t < enemies.length; t++) {
                            if ((enemies[t][0] & 2) != 0 && (enemies[t][0] & 4) == 0) {
                                enemies[t][0] |= 4;
                                camera[13] = t;
                                break;
                            }
                        }
                    }
                    // For enemies, right moves to higher indices. For actors, right moves to lower
                    // record offsets and left to higher ones.
                    if (rightPressed && camera[13] != -1) {
                        enemies[camera[13] & 0xffff][0] &= ~4;
                        for (int t = (camera[13] & 0xffff) + 1; t < enemies.length; t++) {
                            if ((enemies[t][0] & 2) != 0) {
                                enemies[t][0] |= 4;
                                camera[13] = t;
                                break;
                            }
                        }
                        resetKeys();
                    } else if (leftPressed && camera[13] != -1) {
                        enemies[camera[13] & 0xffff][0] &= ~4;
                        for (int t = (camera[13] & 0xffff) - 1; t >= 0; t--) {
                            if ((enemies[t][0] & 2) != 0) {
                                enemies[t][0] |= 4;
                                camera[13] = t;
                                break;
                            }
                        }
                        resetKeys();
                    } else if (firePressed && camera[13] != -1 && (camera[16] != 0 || camera[17] != 0)) {
                        actors[0] |= 0x1000;
                        inventory[1]--;
                        resetKeys();
                        midlet.playSound(2);
                    }
                    if (camera[13] != -1) {
                        camera[20] = enemies[camera[13] & 0xffff][1];
                        camera[21] = enemies[camera[13] & 0xffff][2];
                        // Waiting makes the aim worse. After 40 aiming frames the point shakes by
                        // up to 128 each way. Between 17 and 40 frames it shakes when
                        // randomInt(24) is at least 40 - n, with n the frame count. The hit check
                        // later rolls again independently.
                        if (camera[13] >> 16 > 40) {
                            camera[20] += randomInt(256) - 128;
                            camera[21] += randomInt(256) - 128;
                        } else if (camera[13] >> 16 > 16 && randomInt(24) >= 40 - (camera[13] >> 16)) {
                            camera[20] += randomInt(128) - 64;
                            camera[21] += randomInt(128) - 64;
                        }
                    }
                } else if ((actors[0] & 0x1000000) != 0) {
                    for (int other = actors.length - 18; other != 0; other -= 18) {
                        actors[other + 0] &= ~0x10;
                        if ((actors[other + 0] & 0x40) == 0 && actors[other + 1] >> 8 >= left && actors[other + 1] >> 8 <= right
                                && actors[other + 2] >> 8 >= top && actors[other + 2] >> 8 <= bottom) {
                            actors[other + 0] |= 0x10;
                        }
                    }
                    if (camera[13] != -1 && (actors[(camera[13] & 0xffff) + 0] & 0x10) == 0) {
                        actors[(camera[13] & 0xffff) + 0] &= ~0x20;
                        camera[20] = camera[21] = 0;
                        camera[13] = -1;
                    }
                    if (camera[13] == -1) {
                        for (int other = actors.length - 18; other != 0; other -= 18) {
                            if ((actors[other + 0] & 0x10) != 0 && (actors[other + 0] & 0x20) == 0) {
                                actors[other + 0] |= 0x20;
                                camera[13] = other;
                                break;
                            }
                        }
                    }
                    if (rightPressed && camera[13] != -1) {
                        actors[(camera[13] & 0xffff) + 0] &= ~0x20;
                        for (int other = (camera[13] & 0xffff) - 18; other != 0; other -= 18) {
                            if ((actors[other + 0] & 0x10) != 0) {
                                actors[other + 0] |= 0x20;
                                camera[13] = other;
                                break;
                            }
                        }
                        resetKeys();
                    } else if (leftPressed && camera[13] != -1) {
                        actors[(camera[13] & 0xffff) + 0] &= ~0x20;
                        for (int other = (camera[13] & 0xffff) + 18; other != actors.length; other += 18) {
                            if ((actors[other + 0] & 0x10) != 0) {
                                actors[other + 0] |= 0x20;
                                camera[13] = other;
                                break;
                            }
                        }
                        resetKeys();
                    } else if (firePressed && camera[13] != -1 && (camera[16] != 0 || camera[17] != 0)) {
                        actors[0] |= 0x1000;
                        inventory[3]--;
                        resetKeys();
                        midlet.playSound(2);
                    }
                    if (camera[13] != -1) {
                        // Actors are aimed at 320 above their position.
                        camera[20] = actors[(camera[13] & 0xffff) + 1] + 0;
                        camera[21] = actors[(camera[13] & 0xffff) + 2] - 320;
                        if (camera[13] >> 16 > 40) {
                            camera[20] += randomInt(256) - 128;
                            camera[21] += randomInt(256) - 128;
                        } else if (camera[13] >> 16 > 16 && randomInt(24) >= 40 - (camera[13] >> 16)) {
                            camera[20] += randomInt(128) - 64;
                            camera[21] += randomInt(128) - 64;
                        }
                    }
                } else if ((actors[0] & 0x800000) != 0) {
                    // Free aim: the target point moves 160 per frame, up to 2048 from the hero.
                    camera[20] += (actors[4] & 0x100) == 256 ? -160 : 160;
                    camera[13] = 0;
                    if ((actors[4] & 0x100) == 256 && camera[20] < actors[1] - 2048
                            || (actors[4] & 0x100) == 0 && camera[20] > actors[1] + 2048
                            || tiles[(camera[14] >> 8) + camera[11] * (camera[15] >> 8)] == 15) {
                        cancel = 1;
                    } else if (firePressed && (camera[16] != 0 || camera[17] != 0)) {
                        actors[0] |= 0x1000;
                        inventory[2]--;
                        midlet.playSound(2);
                    }
                }
                if ((actors[0] & 0x1000) != 0) {
                    // camera[22] is the flight range: the shot stops once its distance from the
                    // hero reaches the target's.
                    camera[22] = sqrt((actors[1] - camera[20]) * (actors[1] - camera[20])
                            + (actors[2] - camera[21]) * (actors[2] - camera[21]));
                }
            }
            if ((actors[0] & 0x3000) != 0) {
                camera[14] += camera[16];
                camera[15] += camera[17];
                int dist = sqrt((actors[1] - camera[14]) * (actors[1] - camera[14]) + (actors[2] - camera[15]) * (actors[2] - camera[15]));
                if ((actors[0] & 0x2000) == 0) {
                    int stop = 0;
                    int hitOk = 1;
                    // A solid tile stops the shot and rules out a hit.
                    if (tiles[(camera[14] >> 8) + camera[11] * (camera[15] >> 8)] == 15) {
                        stop = 1;
                        hitOk = 0;
                    }
                    if (dist >= camera[22]) {
                        stop = 1;
                    }
                    if (stop != 0) {
                        camera[16] = camera[17] = 0;
                        actors[0] &= ~0x1000;
                        actors[0] |= 0x2000;
                        if (hitOk != 0) {
                            if (camera[13] >> 16 > 40) {
                                hitOk = 0;
                            } else if (camera[13] >> 16 > 16 && randomInt(24) >= 40 - (camera[13] >> 16)) {
                                hitOk = 0;
                            }
                        }
                        if (hitOk != 0) {
                            if ((actors[0] & 0x400000) != 0) {
                                // An enemy that is hit loses bit 1. Bit 0x2000000 with
                                // actors[10..11] marks the impact point, and other actors near it
                                // react in the loop below for this frame only.
                                camera[14] = camera[20];
                                camera[15] = camera[21];
                                enemies[camera[13] & 0xffff][0] &= ~1;
                                actors[0] |= 0x2000000;
                                actors[10] = camera[14];
                                actors[11] = camera[15];
                                stateFlags[3]++;
                            } else if ((actors[0] & 0x1000000) != 0
                                    && actors[(camera[13] & 0xffff) + 1] + 0 >> 8 == camera[20] >> 8
                                    && actors[(camera[13] & 0xffff) + 2] - 320 >> 8 == camera[21] >> 8
                                    && hitActor(camera[13] & 0xffff, 6)) {
                                stateFlags[8]++;
                                stateFlags[11]++;
                            }
                        }
                        if ((actors[0] & 0x800000) != 0) {
                            actors[0] |= 0x2000000;
                            actors[10] = camera[14];
                            actors[11] = camera[15];
                        }
                        // Keeping only the low half resets the aiming-frame count.
                        camera[13] &= 0xffff;
                    }
                } else if ((actors[0] & 0x2000) != 0) {
                    camera[13] += 65536;
                    if (camera[13] >> 16 > 8) {
                        cancel = 1;
                    }
                }
            } else if (camera[13] != -1) {
                camera[16] = camera[20] - camera[14];
                camera[17] = camera[21] - camera[15];
                int absDx = camera[16] < 0 ? -camera[16] : camera[16];
                int length = sqrt(camera[16] * camera[16] + camera[17] * camera[17]);
                if (length != 0) {
                    // The direction is scaled to length 16, so the velocity becomes 256 per frame,
                    // one tile per frame.
                    camera[18] = camera[16] * 16 / length;
                    camera[19] = camera[17] * 16 / length;
                    if (absDx == 0) {
                        actors[4] = actors[4] & ~0xff | 0xf;
                    } else if ((camera[17] << 8) / absDx > 106) {
                        actors[4] = actors[4] & ~0xff | 0x11;
                    } else if ((camera[17] << 8) / absDx < -106) {
                        actors[4] = actors[4] & ~0xff | 0x10;
                    } else {
                        actors[4] = actors[4] & ~0xff | 0xf;
                    }
                    camera[16] = camera[18] << 4;
                    camera[17] = camera[19] << 4;
                    camera[13] += 65536;
                    // Aiming gives up after 64 frames.
                    if (camera[13] >> 16 > 64) {
                        cancel = 1;
                    }
                } else {
                    cancel = 1;
                }
            }
            // Targeting also closes when the wheel leaves slots 1 to 3. The mask 0xfe3fcfdf clears
            // 0x20, 0x1000, 0x2000, 0x400000, 0x800000 and 0x1000000.
            if (cancel != 0 || (camera[2] & 0xff7f) != 1 && (camera[2] & 0xff7f) != 2 && (camera[2] & 0xff7f) != 3) {
                actors[4] = actors[4] & ~0xff | 0xe;
                actors[0] |= 0x40;
                for (int t = 0; t < enemies.length; t++) {
                    enemies[t][0] &= ~2;
                    enemies[t][0] &= ~4;
                }
                for (int other = actors.length - 18; other != 0; other -= 18) {
                    actors[other + 0] &= ~0x10;
                    actors[other + 0] &= ~0x20;
                }
                camera[13] = -1;
                camera[20] = camera[21] = 0;
                actors[0] &= 0xfe3fcfdf;
            }
            handled = 1;
        }
        // While hidden (bit 2), left, right or climb sets bit 4, which plays state 13 back out.
        // Nothing else runs this frame.
        if ((actors[0] & 2) != 0 && (actors[0] & 0x800) == 0) {
            if (leftPressed || rightPressed | climbPressed) {
                actors[0] |= 4;
            }
            handled = 1;
            camera[5] = -1;
        }
        if (handled == 0 && (actors[0] & 0x800) != 0) {
            int camPos = (camera[14] >> 8) + (camera[15] >> 8) * camera[11];
            // The viewing mode moves the view point half a tile per frame, never onto a solid
            // tile.
            if (tiles[camPos + (rightPressed ? 1 : leftPressed ? -1 : 0)] != 15) {
                if (rightPressed) {
                    camera[14] += 128;
                }
                if (leftPressed) {
                    camera[14] -= 128;
                }
            }
            handled = 1;
        }
        if (handled == 0 && climbPressed && (actors[0] & 0x406) == 0) {
            actors[0] |= 0x400;
            actors[4] = actors[4] & ~0xff | 0xd;
            actors[5] = 0;
            handled = 1;
        }
        // walking and turning
        if (handled == 0 && (leftPressed || rightPressed)) {
            // Pressing against the facing starts the turn state 2; its end flips the facing bit.
            if (leftPressed && (actors[4] & 0x100) == 0) {
                actors[4] = actors[4] & ~0xff | 2;
                actors[5] = 0;
            } else if (rightPressed && (actors[4] & 0x100) == 256) {
                actors[4] = actors[4] & ~0xff | 2;
                actors[5] = 0;
            } else {
                if (canClimbUp == 0 && canClimbDown == 0) {
                    // flags[0] 0x80 makes walking use state 3.
                    if ((flags[0] & 0x80) != 0) {
                        if ((actors[4] & 0xff) != 1 && (actors[4] & 0xff) != 3 && (actors[4] & 0xff) != 4 && (actors[4] & 0xff) != 5
                                && (actors[4] & 0xff) != 6 && (actors[4] & 0xff) != 7 && tiles[pos + facing] != 15) {
                            actors[4] = actors[4] & ~0xff | 3;
                            actors[5] = 0;
                            actors[0] &= ~1;
                        }
                    } else if ((actors[4] & 0xff) != 1 && (actors[4] & 0xff) != 3 && (actors[4] & 0xff) != 11 && (actors[4] & 0xff) != 4
                            && (actors[4] & 0xff) != 5 && (actors[4] & 0xff) != 6 && (actors[4] & 0xff) != 7 && tiles[pos + facing] != 15) {
                        actors[4] = actors[4] & ~0xff | ((actors[0] & 8) != 0 ? 11 : 1);
                        actors[5] = 0;
                        actors[0] &= ~1;
                    }
                } else if (canClimbUp != 0 && (actors[4] & 0xff) != 4) {
                    actors[4] = actors[4] & ~0xff | 4;
                    actors[5] = 0;
                } else if (canClimbDown != 0 && (actors[4] & 0xff) != 5) {
                    actors[4] = actors[4] & ~0xff | 5;
                    actors[5] = 0;
                }
                // A second press within 4 cursor steps of the idle cursor stored in camera[5]
                // switches state 1 or 11 to state 3, which moves twice as fast.
                if (((actors[4] & 0xff) == 1 || (actors[4] & 0xff) == 11) && camera[5] != -1
                        && (actors[5] & 0xf) - (camera[5] & 0xf) < 4 && tiles[pos + facing] != 15) {
                    if ((actors[4] & 0xff) != 3) {
                        actors[5] = 0;
                    }
                    actors[4] = actors[4] & ~0xff | 3;
                    actors[0] &= ~8;
                }
            }
            camera[5] = -1;
            handled = 1;
        }
        int groundY = actors[2];
        // Tile values 0 to 15 give the floor height: y becomes the row base plus (14 - value) *
        // 16. Example: value 0 gives 224 and value 14 gives 0. The height is applied at the end of
        // the frame.
        if (tiles[pos] <= 15) {
            groundY = (actors[2] & ~0xff) + (14 - tiles[pos] << 4);
        } else if ((actors[4] & 0xff) == 1 && (tiles[pos] == 18 || tiles[pos] == 20)) {
            groundY = (actors[2] & ~0xff) + 224;
        }
        // Timers are 3-int records: flags, period and countdown. Flag 1 means running, 2
        // repeating, and 4 is set on expiry (for a one-shot timer it stays set). A period with a
        // nonzero high half reloads at random as low + randomInt(high - low). The length must be a
        // multiple of 3, because the loop stops only at -3.
        for (int t = timers.length - 3; t != -3; t -= 3) {
            if ((timers[t + 0] & 1) != 0) {
                timers[t + 0] &= ~4;
                if (--timers[t + 2] <= 0) {
                    timers[t + 0] |= 4;
                    if ((timers[t + 0] & 2) == 0) {
                        timers[t + 0] &= ~1;
                    }
                    if (timers[t + 1] >> 16 == 0) {
                        timers[t + 2] = timers[t + 1];
                    } else {
                        timers[t + 2] = (timers[t + 1] & 0xffff) + randomInt((timers[t + 1] >> 16) - (timers[t + 1] & 0xffff));
                    }
                }
            }
        }
        // percentage of stolen items
        if ((flags[0] & 0x80) == 0) {
            int total = 0;
            int found = 0;
            for (int it = items.length - 4; it != -4; it -= 4) {
                if ((items[it + 0] & 0x10) != 0) {
                    total++;
                    if ((items[it + 0] & 1) != 0) {
                        found++;
                    }
                }
            }
            if (total == 0) {
                stateFlags[1] = 100;
            } else {
                // Scaling by 256 and back gives found * 100 / total rounded down. Example: 2 of 3
                // gives 51200 / 3 = 17066, and 17066 >> 8 = 66. A level with no counted items
                // reports 100.
                stateFlags[1] = (found << 8) * 100 / total >> 8;
            }
        }
        int doorFound = 0;
        // Only one door per tile is used: the scan runs from the last record and stops at the
        // first match. Bit 1 is cleared when a door opens. Bit 4 asks for a key, offering 0x90000
        // once the key item is held and its text otherwise. Bit 2 offers the lock 0x70000. A door
        // without bit 1 and without bit 8 shows text 64.
        for (int dr = doors.length - 5; dr != -5 && doorFound == 0; dr -= 5) {
            if (doors[dr + 1] >> 8 == actors[1] >> 8 && doors[dr + 2] >> 8 == actors[2] >> 8) {
                if ((doors[dr + 0] & 1) != 0) {
                    if ((doors[dr + 0] & 4) != 0) {
                        int itemSlot = doors[dr + 3] >> 16 & 0xff;
                        int itemType = items[itemSlot * 4 + 3] >> 8;
                        if ((items[itemSlot * 4 + 0] & 1) != 0) {
                            camera[2] = camera[2] & 0xffff | 0x90000;
                            if ((prevCamFlags & ~0xffff) != 589824) {
                                camera[2] = camera[2] & ~0xffff | 8;
                            }
                            itemTypes[9] = itemType << 8 | 0;
                            camera[26] = 0x40000 | dr;
                        } else if ((doors[dr + 0] & 2) != 0) {
                            camera[2] = camera[2] & 0xffff | 0x70000;
                            if ((prevCamFlags & ~0xffff) != 458752) {
                                camera[2] = camera[2] & ~0xffff | 8;
                            }
                            camera[26] = 0x40000 | dr;
                        } else {
                            camera[2] = camera[2] & 0xffff | 0x60000;
                            if ((prevCamFlags & ~0xffff) != 393216) {
                                camera[2] = camera[2] & ~0xffff | 8;
                            }
                            frameCount = 72 + (itemType - 2) << 16 | 0x41;
                        }
                    } else if ((doors[dr + 0] & 2) != 0) {
                        camera[2] = camera[2] & 0xffff | 0x70000;
                        if ((prevCamFlags & ~0xffff) != 458752) {
                            camera[2] = camera[2] & ~0xffff | 8;
                        }
                        camera[26] = 0x40000 | dr;
                    }
                } else if ((doors[dr + 0] & 8) == 0) {
                    camera[2] = camera[2] & 0xffff | 0x60000;
                    if ((prevCamFlags & ~0xffff) != 393216) {
                        camera[2] = camera[2] & ~0xffff | 8;
                    }
                    frameCount = 64;
                }
                doorFound = 1;
            }
        }
        int objectFound = 0;
        // Objects step through 0x20, 0x40 and 0x10 after a transit, one bit per frame.
        for (int ob = objects.length - 9; ob != -9; ob -= 9) {
            if ((objects[ob + 0] & 0x20) != 0) {
                objects[ob + 0] &= ~0x20;
                objects[ob + 0] |= 0x40;
            } else if ((objects[ob + 0] & 0x40) != 0) {
                objects[ob + 0] &= ~0x40;
                objects[ob + 0] |= 0x10;
            } else if ((objects[ob + 0] & 0x10) != 0) {
                objects[ob + 0] &= ~0x10;
            }
            if (objectFound == 0 && objects[ob + 1] >> 8 == actors[1] >> 8 && objects[ob + 2] >> 8 == actors[2] >> 8
                    || objects[ob + 5] >> 8 == actors[1] >> 8 && objects[ob + 6] >> 8 == actors[2] >> 8) {
                if ((objects[ob + 0] & 1) != 0) {
                    if ((objects[ob + 0] & 4) != 0) {
                        int itemSlot = objects[ob + 3] >> 16 & 0xff;
                        int itemType = items[itemSlot * 4 + 3] >> 8;
                        if ((items[itemSlot * 4 + 0] & 1) != 0) {
                            camera[2] = camera[2] & 0xffff | 0xa0000;
                            if ((prevCamFlags & ~0xffff) != 655360) {
                                camera[2] = camera[2] & ~0xffff | 8;
                            }
                            itemTypes[10] = itemType << 8 | 0;
                            camera[26] = 0x60000 | ob;
                        } else if ((objects[ob + 0] & 2) != 0) {
                            camera[2] = camera[2] & 0xffff | 0x40000;
                            if ((prevCamFlags & ~0xffff) != 262144) {
                                camera[2] = camera[2] & ~0xffff | 8;
                            }
                            camera[26] = 0x60000 | ob;
                        } else {
                            camera[2] = camera[2] & 0xffff | 0x60000;
                            if ((prevCamFlags & ~0xffff) != 393216) {
                                camera[2] = camera[2] & ~0xffff | 8;
                            }
                            frameCount = 72 + (itemType - 2) << 16 | 0x41;
                        }
                    } else if ((objects[ob + 0] & 2) != 0) {
                        camera[2] = camera[2] & 0xffff | 0x40000;
                        if ((prevCamFlags & ~0xffff) != 262144) {
                            camera[2] = camera[2] & ~0xffff | 8;
                        }
                        camera[26] = 0x60000 | ob;
                    } else if (objects[ob + 7] != 0) {
                        camera[2] = camera[2] & 0xffff | 0x60000;
                        if ((prevCamFlags & ~0xffff) != 393216) {
                            camera[2] = camera[2] & ~0xffff | 8;
                        }
                        frameCount = objects[ob + 7];
                    }
                } else {
                    camera[2] = camera[2] & 0xffff | 0x10000;
                    if ((prevCamFlags & ~0xffff) != 65536) {
                        camera[2] = camera[2] & ~0xffff | 8;
                    }
                    camera[26] = 0x60000 | ob;
                }
                objectFound = 1;
            }
        }
        // other actors: interaction, sight and hit boxes
        for (int other = actors.length - 18; other != 0; other -= 18) {
            // Frame index into frameSizes: row state * 2 of frameTable, column from the cursor's
            // high nibble, and the entry's low 7 bits minus 1.
            int frame = (frameTable[actors[other + 3]][(actors[other + 4] & 0xff) << 1][actors[other + 5] >> 4 & 0xf] & 0x7f) - 1;
            // In hiding next to an idle actor facing the same way, with its hit box overlapping
            // the hero last frame, the 0x50000 action is offered. camera[26] tags the record
            // offset with 0x20000.
            if ((actors[0] & 2) != 0 && (actors[other + 0] & 0x10000000) == 0 && (actors[other + 0] & 0x40) == 0
                    && (actors[other + 4] & 0xff) == 0 && (actors[other + 4] & 0x100) == (actors[4] & 0x100) && (actors[other + 0] & 0x8000) != 0) {
                camera[2] = camera[2] & 0xffff | 0x50000;
                if ((prevCamFlags & ~0xffff) != 327680) {
                    camera[2] = camera[2] & ~0xffff | 8;
                }
                camera[26] = 0x20000 | other;
                actors[6] = camera[26];
            } else if (actors[other + 6] != -1 && (actors[other + 0] & 0x40) != 0) {
                int itemIndex = (actors[other + 6] & 0xff) * 4;
                items[itemIndex + 1] += actors[other + 1];
                items[itemIndex + 2] += actors[other + 2];
                items[itemIndex + 0] &= ~2;
                items[itemIndex + 0] &= ~1;
                actors[other + 6] = -1;
            } else if ((actors[0] & 0x2000000) != 0) {
                int dx = actors[other + 1] - actors[10];
                int dy = actors[other + 2] - actors[11];
                if (sqrt(dx * dx + dy * dy) < 2048 && (actors[other + 7] == 0 || actors[other + 7] == 5)
                        && actors[other + 2] >> 8 >= (actors[11] >> 8) - 3 && actors[other + 2] >> 8 <= (actors[11] >> 8) + 3) {
                    actors[other + 0] |= 0x1000;
                }
            } else if ((actors[other + 0] & 0x40) != 0 && (actors[other + 0] & 0x400000) == 0 && (actors[other + 0] & 0x10000000) == 0) {
                actors[other + 0] |= 0x400000;
                actors[other + 8] = 0;
            } else if ((actors[other + 0] & 0x800000) != 0) {
                // Bit 0x800000 returns the actor to idle. The mask 0xef1fffbf clears 0x40,
                // 0x200000, 0x400000, 0x800000 and 0x10000000.
                actors[other + 0] &= 0xef1fffbf;
                actors[other + 4] = actors[other + 4] & ~0xff | 0;
                actors[other + 5] = 0;
            }
            // Once field 8 exceeds 40 with 0x400000 set, the actor is marked once with 0x200000
            // and 0x10000000 and counted in stateFlags[10].
            if ((actors[other + 0] & 0x400000) != 0 && (actors[other + 0] & 0x200000) == 0 && actors[other + 8] > 40) {
                actors[other + 0] |= 0x200000;
                actors[other + 0] |= 0x10000000;
                stateFlags[10]++;
            }
            actors[other + 0] &= 0xfeffffff;
            int offsetX = actors[other + 1] - actors[1];
            int absOffsetX = offsetX < 0 ? -offsetX : offsetX;
            // Bit 0x1000000 is rebuilt every frame: it is set within 2 rows and within 4 *
            // (tileSize << 4) horizontally, which is 768 for tileSize 12.
            if (actors[2] >> 8 >= (actors[other + 2] >> 8) - 2 && actors[2] >> 8 <= (actors[other + 2] >> 8) + 2 && absOffsetX < (tileSize << 4) * 4) {
                actors[other + 0] |= 0x1000000;
            }
            actors[other + 0] &= ~0x4000;
            if (actorState == null && (actors[other + 0] & 0x80) == 0) {
                // The view box is 6 * tileSize << 4 wide and 3 * tileSize << 4 tall (1152 by 576
                // for tileSize 12). It sits above the actor on its facing side. A type-1 actor at
                // cursor 4 of state 10 looks the other way. The near box is the half of the view
                // box closest to the actor.
                int boxOffset = (actors[other + 4] & 0x100) != 256 ? 0 : -(6 * tileSize << 4);
                int lookingBack = actors[other + 3] == 1 && (actors[other + 4] & 0xff) == 10 && actors[other + 5] == 4 ? 1 : 0;
                if (boxOffset == 0 && lookingBack != 0) {
                    boxOffset = -(6 * tileSize << 4);
                } else if (boxOffset != 0 && lookingBack != 0) {
                    boxOffset = 0;
                }
                int boxX = actors[other + 1] + boxOffset;
                int boxY = actors[other + 2] - (3 * tileSize << 4);
                int boxW = 6 * tileSize << 4;
                int boxH = 3 * tileSize << 4;
                int inView = actors[1] >= boxX && actors[1] <= boxX + boxW && actors[2] >= boxY && actors[2] <= boxY + boxH ? 1 : 0;
                int nearX = actors[other + 1] + (boxOffset >> 1);
                int inNear = actors[1] >= nearX && actors[1] <= nearX + (boxW >> 1) && actors[2] >= boxY && actors[2] <= boxY + boxH ? 1 : 0;
                int hidden = (actors[0] & 2) != 0 ? 1 : 0;
                int spotted = 0;
                // The high byte of actors[14] sets how easily the hero is seen. At 0x40 the hero
                // is seen only in the near box and only when not hidden. At 0x80 the hero is seen
                // in the view box, or in the near box when hidden. At 0xC0 the hero is seen
                // anywhere in either box. An actor with bit 0x100 also sees the hero in the view
                // box, unless the hero is hidden and the level is 0.
                switch (actors[14] & 0xff00) {
                    case 16384:
                        if (hidden == 0 && inNear != 0) {
                            spotted = 1;
                        }
                        break;
                    case 32768:
                        if (hidden == 0 && inView != 0 || hidden != 0 && inNear != 0) {
                            spotted = 1;
                        }
                        break;
                    case 49152:
                        if (inView == 0 && inNear == 0) {
                            break;
                        }
                        spotted = 1;
                        break;
                    default:
                        break;
                }
                if (inView != 0 && (actors[other + 0] & 0x100) != 0 && ((actors[0] & 2) == 0 || (actors[14] & 0xff00) != 0)) {
                    spotted = 1;
                }
                if (spotted != 0) {
                    actors[other + 0] |= 0x4000;
                } else {
                    actors[other + 0] &= ~0x10000;
                }
            }
            int frameW = frameSizes[actors[other + 3]][frame << 1] << 4;
            int frameH = frameSizes[actors[other + 3]][(frame << 1) + 1] << 4;
            // 204 / 256 is about 0.8, so frame sizes shrink to 80% for the hit test; 160 becomes
            // 127.
            int scaledW = (frameW << 8) * 204 >> 16;
            int scaledH = (frameH << 8) * 204 >> 16;
            actors[other + 0] &= ~0x8000;
            // No overlap is flagged in states 8, 11 or 16, or during the hero's negative actors[8]
            // cooldown.
            if ((actors[other + 4] & 0xff) != 8 && (actors[other + 4] & 0xff) != 16 && (actors[other + 4] & 0xff) != 11 && actors[8] >= 0
                    && scaledW != 0) {
                int heroWidth = sprites[0][0] << 4;
                int heroLeft = heightTable[0] << 4;
                int heroHitW = heightTable[1] << 4;
                int heroX;
                if ((actors[4] & 0x100) == 0) {
                    heroX = actors[1] - (heroWidth >> 1) + heroLeft;
                } else {
                    heroX = actors[1] + (heroWidth >> 1) - (heroLeft + heroHitW);
                }
                int otherWidth = sprites[actors[other + 3] << 1][0] << 4;
                int otherX;
                if ((actors[other + 4] & 0x100) == 0) {
                    otherX = actors[other + 1] - (otherWidth >> 1) + scaledW;
                } else {
                    otherX = actors[other + 1] + (otherWidth >> 1) - (scaledW + scaledH);
                }
                if (heroX <= otherX + scaledH && heroX + heroHitW >= otherX && actors[2] < actors[other + 2] + 200 && actors[2] > actors[other + 2] - 200) {
                    actors[other + 0] |= 0x8000;
                }
            }
            // A type-1 actor gets bit 0x80000 when its reach box from pairTable touches the hero,
            // except while the hero is in state 9 or 30.
            if (actors[other + 3] == 1) {
                actors[other + 0] &= ~0x80000;
                if ((actors[4] & 0xff) != 9 && (actors[4] & 0xff) != 30) {
                    int heroFrameW = frameSizes[0][0] << 4;
                    int heroFrameH = frameSizes[0][1] << 4;
                    int otherWidth = sprites[2][0] << 4;
                    int reachLeft = pairTable[0] << 4;
                    int reachW = pairTable[1] << 4;
                    int reachX;
                    if ((actors[other + 4] & 0x100) == 0) {
                        reachX = actors[other + 1] - (otherWidth >> 1) + reachLeft;
                    } else {
                        reachX = actors[other + 1] + (otherWidth >> 1) - (reachLeft + reachW);
                    }
                    int heroWidth = sprites[0][0] << 4;
                    int heroX;
                    if ((actors[4] & 0x100) == 0) {
                        heroX = actors[1] - (heroWidth >> 1) + heroFrameW;
                    } else {
                        heroX = actors[1] + (heroWidth >> 1) - (heroFrameW + heroFrameH);
                    }
                    if (reachX <= heroX + heroFrameH && reachX + reachW >= heroX && actors[2] < actors[other + 2] + 200 && actors[2] > actors[other + 2] - 200) {
                        actors[other + 0] |= 0x80000;
                    }
                }
            }
            updateActor(other);
        }
        int itemFound = 0;
        for (int it = items.length - 4; it != -4 && itemFound == 0; it -= 4) {
            // Only items with none of the low 3 flag bits can be taken. The pick-up completes when
            // state 13 reaches its last frame on the item's tile.
            if ((items[it + 0] & 7) == 0 && items[it + 1] >> 8 == actors[1] >> 8 && items[it + 2] >> 8 == actors[2] >> 8) {
                if ((actors[4] & 0xff) == 13 && actors[5] == lastFrame) {
                    items[it + 0] |= 1;
                    actors[0] &= ~0x80000;
                    actors[0] |= 4;
                    actors[4] = actors[4] & ~0xff | 0xd;
                    recordEvent(items[it + 3]);
                    showMessage(items[it + 3]);
                    midlet.playSound(3);
                } else {
                    camera[2] = camera[2] & 0xffff | 0x80000;
                    if ((prevCamFlags & ~0xffff) != 524288) {
                        camera[2] = camera[2] & ~0xffff | 8;
                    }
                }
                itemFound = 1;
                items[it + 0] = items[it + 0];
            }
        }
        // The impact mark lasts only this one frame.
        actors[0] &= 0xfdffffff;
        for (int an = animations.length - 7; an != -7; an -= 7) {
            int advance = 0;
            // Animations are 7-int records. Field 3 holds the frame in its low byte and the limit
            // in bits 8..15, and frames run from 0 through the limit. Bit 4 stops one before the
            // limit, bit 2 stops on the wrap to 0, and with neither the animation loops.
            if ((animations[an + 0] & 4) != 0 && (animations[an + 3] & 0xff) < (animations[an + 3] >> 8 & 0xff) - 1) {
                advance = 1;
            } else if ((animations[an + 0] & 2) != 0 && (animations[an + 3] & 0xff) != 0) {
                advance = 1;
            } else if ((animations[an + 0] & 6) == 0) {
                advance = 1;
            }
            if (advance != 0) {
                animations[an + 3]++;
                if ((animations[an + 3] & 0xff) > (animations[an + 3] >> 8 & 0xff)) {
                    animations[an + 3] &= ~0xff;
                }
            }
        }
        for (int t = 0; t < enemies.length; t++) {
            markCollision(t);
        }
        int prevDanger = actors[14] & 0xff00;
        updateActor(0);
        // The level is compared with its value from before updateActor(0). Rising to 0xC0 raises
        // the alarm, and the sound plays once, latched by the sign bit of actors[0]. The latch
        // clears when the low byte of actors[14] reaches 0.
        if ((actors[14] & 0xff00) == 49152 && (prevDanger != 49152 || phase == 13)) {
            phase = 13;
            if ((actors[0] & 0x80000000) == 0) {
                actors[0] |= 0x80000000;
                midlet.playSound(5);
            }
        } else if ((actors[14] & 0xff) == 0) {
            actors[0] &= 0x7fffffff;
        }
        // Without input, climbing states 4 and 5 turn into 6 or 7 at a cursor step ending in 3
        // when off a ramp. Other moving states return to idle, walking states only at such a step.
        if (handled == 0) {
            if ((actors[0] & 1) != 0) {
                if ((actors[4] & 0xff) == 4) {
                    if ((actors[5] & 3) == 3 && onRightRamp == 0) {
                        actors[5] = 0;
                        actors[4] = actors[4] & ~0xff | 6;
                    }
                } else if ((actors[4] & 0xff) == 5 && (actors[5] & 3) == 3 && onLeftRamp == 0) {
                    actors[5] = 0;
                    actors[4] = actors[4] & ~0xff | 7;
                }
            } else if ((actors[4] & 0xff) != 0 && (actors[4] & 0xff) != 1 && (actors[4] & 0xff) != 10 && (actors[4] & 0xff) != 11
                    || ((actors[4] & 0xff) == 1 || (actors[4] & 0xff) == 3 || (actors[4] & 0xff) == 11) && (actors[5] & 3) == 3) {
                actors[5] = 0;
                actors[4] = actors[4] & ~0xff | ((actors[0] & 8) != 0 ? 10 : 0);
                camera[5] = -1;
            }
        }
        if (tiles[pos] <= 15 || tiles[pos] == 18 || tiles[pos] == 20) {
            actors[2] = groundY;
        }
        if ((camera[2] & ~0xffff) == 0) {
            // With no action available, the wheel shows the player's slot from camera[3] again.
            camera[2] = camera[2] & 0xfff0 | camera[3];
        }
        runScript();
        // scripted cut scene with timed messages
        if (actorState != null) {
            flags[0] |= 8;
            if ((actorState[0] & 0x8000000) != 0) {
                if ((actorState[0] & 0x4000000) != 0) {
                    camera[9] = -10000;
                }
                // actorState[1] was set to 0 when ending began, so the scene ends one frame later.
                if (++actorState[1] > 0) {
                    actorState = null;
                    flags[0] &= ~8;
                }
            } else if ((actorState[0] & 0x10000000) == 0) {
                if (currentSprite == null) {
                    if (6 + ((actorState[0] & 0xffff) << 1) < actorState.length) {
                        int textId = actorState[6 + ((actorState[0] & 0xffff) << 1)];
                        int rgb = actorState[7 + ((actorState[0] & 0xffff) << 1)];
                        if ((textId >> 16 & 0xffff) != 0) {
                            // A text id with a nonzero high half picks at random: high +
                            // randomInt(low - high).
                            textId = (textId >> 16 & 0xffff) + randomInt((textId & 0xffff) - (textId >> 16 & 0xffff));
                        }
                        currentSprite = createItem(textId, null, 1, (actorState[0] & 0x40000000) != 0 ? 3 : 2, 96);
                        // 12-bit 0xRGB colour with opaque alpha; each nibble times 17 spans
                        // 0..255. Example: 0x8C4 gives 136, 204 and 68.
                        currentSprite.color = -16777216 + ((rgb >> 8 & 0xf) * 17 << 16) + ((rgb >> 4 & 0xf) * 17 << 8)
                                + (rgb & 0xf) * 17;
                        actorState[0]++;
                    }
                    if (currentSprite == null) {
                        actorState[0] |= 0x10000000;
                        actorState[1] = 0;
                    }
                }
            } else if (++actorState[1] > ((actorState[0] & 0xff0000) >> 16) * 8 || midlet.pollKey() != -1) {
                resetKeys();
                actorState[0] |= 0x8000000;
                actorState[1] = 0;
            }
        }
        if ((flags[0] & 0x4000) != 0) {
            flags[0] &= ~0x4000;
        }
        if (actors[8] < 0) {
            actors[8]++;
        }
        // All latched input is cleared so each press is used in one frame only.
        upLeftPressed = false;
        downLeftPressed = false;
        upRightPressed = false;
        downRightPressed = false;
        leftPressed = false;
        rightPressed = false;
        upPressed = false;
        downPressed = false;
        climbPressed = false;
        firePressed = false;
        keysIdle = false;
        // level completed: sum the value of the stolen items
        if ((flags[0] & 2) != 0 && flags[11] != 4) {
            currentSprite = null;
            actorState = null;
            levelIndex = 0;
            for (int it = items.length - 4; it != -4; it -= 4) {
                int type = items[it + 3];
                if (type >> 8 >= 2 && type >> 8 <= 7 && (items[it + 0] & 1) != 0) {
                    levelIndex += extraData[((type >> 8) - 2) * 6 + (type & 0xff)];
                }
            }
            flags[11] = 4;
            buildListMenu(flags[6]);
            return;
        }
        // Loading the next stage waits until any cut scene has ended.
        if ((flags[0] & 4) != 0 && actorState == null) {
            flags[0] &= ~4;
            loadStage(ThiefMIDlet.progress);
            loadTables();
            flags[11] = 0;
            return;
        }
        // The camera moves last, after every position change of the frame.
        updateCamera();
    }
}
