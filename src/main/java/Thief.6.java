import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

public class Thief extends FullCanvas {
    static Random random = new Random();
    static ThiefMIDlet midlet;
    static int[] camera = new int[29];
    static boolean actionHeld;
    static boolean ended;
    static byte[][][] animData;
    static byte phase;
    static int[] tileFlags;
    static byte[] tiles;
    static int tileSize = 12;
    static byte[][][] frameTable = new byte[4][][];
    static int[] flags;
    static int[] actors;
    static int[] objects;
    static int bombCount;

    // Every actor takes 18 ints: 1/2 position (8.8 fixed point), 3 type, 4 animation and facing,
    // 5 frame cursor, 7 AI state, 8 state timer, 16 current action, 17 queued action.
    // The first actor is skipped here.
    void updateEntities() {
        // Walks backwards in 18-int records and stops at the first actor, so actors.length must be
        // a multiple of 18.
        for (int base = actors.length - 18; base != 0; base -= 18) {
            // This is taken from the animation as it stood at the start of the tick, before any
            // change below.
            int lastFrame = maxCursor(frameTable[actors[base + 3]], actors[base + 4]);
            int handled = 0;
            int speed = 1;
            // Flag 0x10000000 freezes the actor completely: no animation, no AI and no floor snap.
            if ((actors[base + 0] & 0x10000000) == 0) {
                switch (actors[base + 4] & 0xff) {
                    case 0:
                    case 6:
                    case 7:
                        if ((ThiefMIDlet.tick & 1) == 0) {
                            actors[base + 5] = advanceCursor(frameTable[actors[base + 3]], actors[base + 4], actors[base + 5]);
                        }
                        break;
                    case 1:
                    case 4:
                    case 5:
                        actors[base + 5] = advanceCursor(frameTable[actors[base + 3]], actors[base + 4], actors[base + 5]);
                        break;
                    // Turning blocks movement and AI until the cursor wraps. Then the facing flips
                    // and field 16 is set to -1, so the queued action in field 17 takes over
                    // further down.
                    case 2:
                        actors[base + 5] = advanceCursor(frameTable[actors[base + 3]], actors[base + 4], actors[base + 5]);
                        if (actors[base + 5] == 0) {
                            actors[base + 4] ^= 0x100;
                            actors[base + 4] = actors[base + 4] & ~0xff | 0;
                            actors[base + 16] = -1;
                            break;
                        }
                        handled = 1;
                        break;
                    case 3:
                        speed = 2;
                        actors[base + 5] = advanceCursor(frameTable[actors[base + 3]], actors[base + 4], actors[base + 5]);
                        break;
                    case 8:
                        if ((ThiefMIDlet.tick & 1) == 0) {
                            actors[base + 5] = advanceCursor(frameTable[actors[base + 3]], actors[base + 4], actors[base + 5]);
                            if (actors[base + 5] == 0) {
                                actors[base + 4] = actors[base + 4] & ~0xff | 0;
                            }
                        }
                        handled = 1;
                        break;
                    // Holds on the last frame. Handled stays 1, so nothing in this method leaves
                    // animation 9 or 17 except a queued action once field 16 is -1.
                    case 9:
                        if (actors[base + 5] != lastFrame) {
                            actors[base + 5] = advanceCursor(frameTable[actors[base + 3]], actors[base + 4], actors[base + 5]);
                        }
                        handled = 1;
                        break;
                    default:
                        break;
                }
                if (actors[base + 3] == 1 && (actors[base + 4] & 0xff) > 9) {
                    switch (actors[base + 4] & 0xff) {
                        // This one runs every second tick. With 0x800 set it plays forward to the
                        // last frame. It then plays back to frame 0, sets 0x800 again and drops to
                        // animation 0.
                        case 10:
                            if ((ThiefMIDlet.tick & 1) == 0) {
                                if ((actors[base + 0] & 0x800) != 0) {
                                    actors[base + 5] = advanceCursor(frameTable[actors[base + 3]], actors[base + 4], actors[base + 5]);
                                    if (actors[base + 5] == lastFrame) {
                                        actors[base + 0] &= ~0x800;
                                    }
                                    break;
                                }
                                actors[base + 5] = retreatCursor(frameTable[actors[base + 3]], actors[base + 4], actors[base + 5]);
                                if (actors[base + 5] == 0) {
                                    actors[base + 0] |= 0x800;
                                    actors[base + 4] = actors[base + 4] & ~0xff | 0;
                                }
                            }
                            break;
                        // Switching to animation 12 and setting 0x2000 moves the actor onto the
                        // alternate set 12/13/14 used by actionMap.
                        case 11:
                            actors[base + 5] = advanceCursor(frameTable[actors[base + 3]], actors[base + 4], actors[base + 5]);
                            if (actors[base + 5] == 0) {
                                actors[base + 0] |= 0x2000;
                                actors[base + 4] = actors[base + 4] & ~0xff | 0xc;
                                actors[base + 16] = -1;
                                break;
                            }
                            handled = 1;
                            break;
                        case 12:
                            if ((ThiefMIDlet.tick & 1) == 0) {
                                actors[base + 5] = advanceCursor(frameTable[actors[base + 3]], actors[base + 4], actors[base + 5]);
                            }
                            break;
                        case 13:
                            speed = 1;
                            actors[base + 5] = advanceCursor(frameTable[actors[base + 3]], actors[base + 4], actors[base + 5]);
                            break;
                        case 14:
                            actors[base + 5] = advanceCursor(frameTable[actors[base + 3]], actors[base + 4], actors[base + 5]);
                            if (actors[base + 5] == 0) {
                                actors[base + 4] ^= 0x100;
                                actors[base + 4] = actors[base + 4] & ~0xff | 0xc;
                                actors[base + 16] = -1;
                            }
                            handled = 1;
                            break;
                        case 15:
                            actors[base + 5] = advanceCursor(frameTable[actors[base + 3]], actors[base + 4], actors[base + 5]);
                            // The hit lands when the low four bits of the cursor equal 3, and only
                            // while flag 0x80000 is set. Skipping it while the first actor shows
                            // animation 9 keeps a hit from replacing that animation.
                            if ((actors[base + 5] & 0xf) == 3 && (actors[base + 0] & 0x80000) != 0 && (actors[4] & 0xff) != 9) {
                                actors[4] = actors[4] & ~0xff | 8;
                                actors[5] = 0;
                                // The mask keeps bit 0x200000, so the test just below still sees
                                // it. It clears bits 1, 2, 0x80, 0x800, 0x1000, 0x2000 and 0x4000
                                // of the first actor, along with others.
                                actors[0] &= 0xfe240249;
                                if ((actors[0] & 0x200000) != 0) {
                                    actors[0] &= ~0x200000;
                                    objects[(camera[26] & 0xffff) + 0] &= ~8;
                                    camera[9] = -10000;
                                }
                                phase = 13;
                                midlet.playSound(1);
                                actors[0] |= 0x2000000;
                                // For the first actor, fields 10 and 11 receive its position. The
                                // 0x1000 handler below reads field 10 as an x coordinate.
                                actors[10] = actors[1];
                                actors[11] = actors[2];
                                int charge = actors[15] & 0xf;
                                int bombs = (actors[15] & 0xf0) >> 4;
                                // The first actor's field 15 holds a charge in its low four bits
                                // and a bomb count in the next four. Once bombs reaches 0, field
                                // 15 and bombCount are no longer rewritten.
                                if (bombs > 0) {
                                    // This actor's field 15 (low half) is the amount taken off.
                                    // With charge 5, bombs 3 and a hit of 7, the charge comes out
                                    // at -2, so it refills to 15, bombs drops to 2 and field 15
                                    // becomes 0x2F.
                                    int chargeLeft = charge - (actors[base + 15] & 0xffff);
                                    if (chargeLeft < 0) {
                                        chargeLeft = 15;
                                        bombs--;
                                        actors[4] = actors[4] & ~0xff | 9;
                                        actors[5] = 0;
                                    }
                                    actors[15] = (bombs << 4) + chargeLeft;
                                    bombCount = bombs;
                                }
                            }
                            if (actors[base + 5] == 0) {
                                actors[base + 16] = 0;
                                actors[base + 4] = actors[base + 4] & ~0xff | 0xc;
                            }
                            break;
                        case 16:
                            if ((ThiefMIDlet.tick & 1) == 0) {
                                actors[base + 5] = advanceCursor(frameTable[actors[base + 3]], actors[base + 4], actors[base + 5]);
                                if (actors[base + 5] == 0) {
                                    actors[base + 4] = actors[base + 4] & ~0xff | 0xc;
                                }
                            }
                            handled = 1;
                            break;
                        case 17:
                            if (actors[base + 5] != lastFrame) {
                                actors[base + 5] = advanceCursor(frameTable[actors[base + 3]], actors[base + 4], actors[base + 5]);
                            }
                            handled = 1;
                            break;
                        // Leaves the alternate set by clearing 0x2000 and returning to animation
                        // 0.
                        case 18:
                            actors[base + 5] = advanceCursor(frameTable[actors[base + 3]], actors[base + 4], actors[base + 5]);
                            if (actors[base + 5] == 0) {
                                actors[base + 4] = actors[base + 4] & ~0xff | 0;
                                actors[base + 0] &= ~0x2000;
                                actors[base + 16] = -1;
                                break;
                            }
                            handled = 1;
                            break;
                        default:
                            break;
                    }
                }
                if (handled == 0) {
                    // Step is 8.8 fixed point. Speed 1 gives 128*2/4 = 64 (a quarter cell) and
                    // speed 2 gives 96. Facing bit 0x100 turns the sign negative, so 64 becomes
                    // -64 when facing left.
                    int step = 128 * (speed + 1) / 4 * (1 - (((actors[base + 4] & 0x100) >> 8 & 1) << 1));
                    if ((actors[base + 4] & 0xff) == 1 || (actors[base + 4] & 0xff) == 3 || (actors[base + 3] == 1 && (actors[base + 4] & 0xff) == 13)) {
                        actors[base + 1] += step;
                    } else if ((actors[base + 4] & 0xff) == 4) {
                        actors[base + 1] += step;
                        actors[base + 2] -= 64;
                    } else if ((actors[base + 4] & 0xff) == 5) {
                        actors[base + 1] += step;
                        actors[base + 2] += 64;
                    }
                }
                // Camera[11] is the row stride, so this is the tile under the actor after this
                // tick's move. Tiles[tile] is read below without a range check, so the actor must
                // stay inside the map.
                int tile = (actors[base + 1] >> 8) + camera[11] * (actors[base + 2] >> 8);
                // Bit 8 of field 4 shifted right 7 and masked with 2 yields 0 or 2, so dir is +1
                // facing right and -1 facing left.
                int dir = 1 - (actors[base + 4] >> 7 & 2);
                int aheadIndex = tile + dir;
                // Neighbour cells outside the array read as tile 0.
                byte ahead = aheadIndex >= 0 && aheadIndex < tiles.length ? tiles[aheadIndex] : (byte) 0;
                int aboveIndex = tile - camera[11];
                if (aboveIndex >= 0 && aboveIndex < tiles.length) {
                    byte above = tiles[aboveIndex];
                }
                int aheadUpIndex = tile + dir - camera[11];
                byte aheadUp = aheadUpIndex >= 0 && aheadUpIndex < tiles.length ? tiles[aheadUpIndex] : (byte) 0;
                int aheadDownIndex = tile + dir + camera[11];
                byte aheadDown = aheadDownIndex >= 0 && aheadDownIndex < tiles.length ? tiles[aheadDownIndex] : (byte) 0;
                int behindUpIndex = tile - dir - camera[11];
                byte behindUp = behindUpIndex >= 0 && behindUpIndex < tiles.length ? tiles[behindUpIndex] : (byte) 0;
                int behindDownIndex = tile - dir + camera[11];
                byte behindDown = behindDownIndex >= 0 && behindDownIndex < tiles.length ? tiles[behindDownIndex] : (byte) 0;
                int onSlope = tiles[tile] != 16 && tiles[tile] != 18 && tiles[tile] != 17 && tiles[tile] != 20 && tiles[tile] != 19 ? 0 : 1;
                int airborne = (actors[base + 0] & 1) != 0 ? 1 : 0;
                int slopeUp = airborne != 0 && onSlope != 0 && (aheadUp == 16 || aheadUp == 18 || aheadUp == 20 || behindDown == 16 || behindDown == 17 || behindDown == 19)
                        ? 1 : 0;
                int slopeDown = airborne != 0 && onSlope != 0 && (aheadDown == 16 || aheadDown == 17 || aheadDown == 19 || behindUp == 16 || behindUp == 18 || behindUp == 20)
                        ? 1 : 0;
                int onRightSlope = tiles[tile] == 18 ? 1 : 0;
                int onLeftSlope = tiles[tile] == 17 ? 1 : 0;
                if (tiles[tile] == 20) {}
                if (tiles[tile] == 19) {}
                int blocked = (actors[base + 0] & 1) == 0 && ahead == 15 ? 1 : 0;
                int facingRight = (actors[base + 4] >> 8 & 1) == 0 ? 1 : 0;
                int facingLeft = facingRight == 0 ? 1 : 0;
                int cellX = actors[base + 1] & ~0xff;
                int nearEdge = (actors[base + 4] >> 8 & 1) == 0 ? tileSize : (tileSize << 4) - tileSize;
                int cellX2 = actors[base + 1] & ~0xff;
                int farEdge = (actors[base + 4] >> 8 & 1) == 0 ? (tileSize << 4) - tileSize : tileSize;
                int nextAction = -1;
                int queuedAction = -1;
                if (handled == 0 && (actors[base + 0] & 1) == 0 && tiles[tile] == 20 && aheadDown == 16
                        && actors[base + 1] >= (actors[base + 1] & ~0xff) + (tileSize - 1 << 3)) {
                    nextAction = 5;
                    handled = 1;
                }
                if (handled == 0 && (actors[base + 0] & 1) == 0 && tiles[tile] == 19 && aheadUp == 16) {
                    nextAction = 4;
                    handled = 1;
                }
                // An airborne actor in animation 4 reaching tile 18 or 20 lands. It is pinned to
                // fraction 120,240 of the cell and flags 2 and 4 are set for one AI pass.
                if (handled == 0 && (actors[base + 0] & 1) != 0 && (tiles[tile] == 18 || tiles[tile] == 20) && (actors[base + 4] & 0xff) == 4) {
                    nextAction = 1;
                    handled = 1;
                    actors[base + 0] &= ~1;
                    actors[base + 0] |= 2;
                    actors[base + 0] |= 4;
                    slopeUp = 0;
                    slopeDown = 0;
                    actors[base + 1] = (actors[base + 1] & ~0xff) + 120;
                    actors[base + 2] = (actors[base + 2] & ~0xff) + 240;
                }
                // (12<<3) = 96: the actor leaves the slope once the fraction of y passes 96.
                if (handled == 0 && slopeDown != 0 && (tiles[tile] == 17 || tiles[tile] == 19) && actors[base + 2] >= (actors[base + 2] & ~0xff) + (tileSize << 3)) {
                    nextAction = 1;
                    handled = 1;
                    actors[base + 0] &= ~1;
                    actors[base + 0] |= 2;
                    actors[base + 0] |= 4;
                    slopeUp = 0;
                    slopeDown = 0;
                }
                // While flag 0x200000 is set the state timer stands still.
                if ((actors[base + 0] & 0x200000) == 0) {
                    actors[base + 8]++;
                }
                // Field 12 holds a min and a max wait in units of 8 ticks, low and high half. With
                // min 10 and max 20, waiting ends after 80 ticks through a randomBelow draw each
                // tick, and is forced at 160.
                int idleDone = actors[base + 16] != 7 && actors[base + 8] > (actors[base + 12] & 0xffff) * 8 ? 1 : 0;
                int idleSpread = ((actors[base + 12] >> 16 & 0xffff) - (actors[base + 12] & 0xffff)) * 8;
                if (idleDone != 0 && idleSpread > 0) {
                    int remaining = (actors[base + 12] >> 16 & 0xffff) * 8 - actors[base + 8];
                    if (remaining > 0) {
                        idleDone = randomBelow(remaining) == 0 ? 1 : 0;
                    } else {
                        idleDone = 1;
                    }
                }
                // Field 13's low half is how long action 7 lasts, also in units of 8 ticks.
                int restDone = actors[base + 16] == 7 && actors[base + 8] > (actors[base + 13] & 0xffff) * 8 ? 1 : 0;
                // A global flag 0x200 keeps 0x100 set on every actor. State 0 clears it only when
                // the global flag is off.
                if ((flags[0] & 0x200) != 0) {
                    actors[base + 0] |= 0x100;
                }
                // Flag 0x80 enters state 7 once. State 7 clears it after 64 ticks.
                if (handled == 0 && (actors[base + 0] & 0x80) != 0 && actors[base + 7] != 7) {
                    actors[base + 7] = 7;
                    actors[base + 8] = 0;
                    handled = 1;
                }
                // This one-shot turns first if the actor faces away from the first actor's field
                // 10, then walks, entering state 1.
                if (handled == 0 && (actors[base + 0] & 0x1000) != 0) {
                    int playerTargetX = actors[10];
                    if (playerTargetX > actors[base + 1] && facingLeft != 0 || playerTargetX < actors[base + 1] && facingRight != 0) {
                        nextAction = 2;
                        queuedAction = 1;
                    } else {
                        nextAction = 1;
                    }
                    actors[base + 0] &= ~0x1000;
                    actors[base + 7] = 1;
                    actors[base + 8] = 0;
                    if (actors[base + 3] == 1) {
                        phase = 16;
                        midlet.playSound(6);
                    }
                    handled = 1;
                }
                // Latch 0x10000 makes 0x4000 fire only once, even for types other than 1. State 5
                // clears the latch.
                if (handled == 0 && (actors[base + 0] & 0x4000) != 0 && (actors[base + 0] & 0x10000) == 0) {
                    actors[base + 0] |= 0x10000;
                    if (actors[base + 3] == 1 && actors[base + 7] != 2 && actors[base + 7] != 4) {
                        actors[base + 7] = 2;
                        actors[base + 8] = 0;
                        phase = 15;
                        midlet.playSound(4);
                        if (facingLeft != 0 && actors[1] > actors[base + 1] || facingRight != 0 && actors[1] < actors[base + 1]) {
                            nextAction = 2;
                            queuedAction = 1;
                        } else {
                            nextAction = 1;
                        }
                        handled = 1;
                    }
                }
                if (handled == 0) {
                    switch (actors[base + 7]) {
                        case 0:
                            if ((flags[0] & 0x200) == 0) {
                                actors[base + 0] &= ~0x100;
                            }
                            if (idleDone != 0) {
                                nextAction = 7;
                                actors[base + 8] = 0;
                            }
                            if (restDone != 0) {
                                if (actors[base + 9] != 0) {
                                    nextAction = 1;
                                }
                                actors[base + 8] = 0;
                            }
                            break;
                        case 1:
                            actors[base + 0] |= 0x100;
                            // A type 1 actor without 0x2000 first plays action 8, which is
                            // animation 11 entering the alternate set, then walks.
                            if (actors[base + 3] == 1 && actors[base + 16] == 1 && (actors[base + 0] & 0x2000) == 0) {
                                nextAction = 8;
                                queuedAction = 1;
                            }
                            if ((actors[10] >> 8 == actors[base + 1] >> 8 || blocked != 0) && actors[base + 16] != 0) {
                                actors[base + 8] = 0;
                                nextAction = 0;
                            }
                            // Idle for more than 40 ticks after stopping, the actor gives up and
                            // returns in state 5.
                            if (actors[base + 8] > 40 && actors[base + 16] == 0) {
                                if (actors[base + 3] == 1) {
                                    nextAction = 9;
                                    queuedAction = 1;
                                } else {
                                    nextAction = 1;
                                }
                                actors[base + 7] = 5;
                                actors[base + 8] = 0;
                            }
                            break;
                        case 2:
                            {
                                actors[base + 0] |= 0x100;
                                if (airborne == 0 && onSlope == 0) {
                                    if ((actors[base + 0] & 0x4000) == 0) {
                                        // TileFlags bits 1 and 2 turn the actor back at marked
                                        // edges for left and right facing.
                                        if (facingLeft != 0 && (tileFlags[tile] & 1) != 0 || facingRight != 0 && (tileFlags[tile] & 2) != 0) {
                                            nextAction = 2;
                                            queuedAction = 1;
                                        }
                                        // The actor is stepping out of a marked area. If it stands
                                        // on either end of an object, the chase gives up.
                                        // Otherwise it turns back.
                                        if ((tileFlags[tile] & 0xf) != 0 && (tileFlags[tile + dir] & 0xf) == 0) {
                                            int onObject = 0;
                                            // Objects are 9-int records scanned down to index 0,
                                            // so objects.length must be a multiple of 9.
                                            for (int obj = objects.length - 9; obj != -9; obj -= 9) {
                                                if (actors[base + 1] >> 8 == objects[obj + 1] >> 8 && actors[base + 2] >> 8 == objects[obj + 2] >> 8
                                                        || actors[base + 1] >> 8 == objects[obj + 5] >> 8
                                                        && actors[base + 2] >> 8 == objects[obj + 6] >> 8) {
                                                    onObject = 1;
                                                    break;
                                                }
                                            }
                                            if (onObject != 0) {
                                                actors[base + 7] = 5;
                                                actors[base + 8] = 0;
                                                if ((actors[base + 0] & 0x2000) != 0) {
                                                    nextAction = 9;
                                                    queuedAction = 1;
                                                } else {
                                                    nextAction = 1;
                                                    queuedAction = -1;
                                                }
                                            } else {
                                                nextAction = 2;
                                                queuedAction = 1;
                                            }
                                        }
                                    }
                                } else {
                                    // TileFlags bits 4 and 8 mark where the climb (4) or descent
                                    // (5) must reverse.
                                    if ((actors[base + 4] & 0xff) == 4 && (tileFlags[tile] & 4) != 0) {
                                        nextAction = 2;
                                        queuedAction = 5;
                                    } else if ((actors[base + 4] & 0xff) == 5 && (tileFlags[tile] & 8) != 0) {
                                        nextAction = 2;
                                        queuedAction = 4;
                                    }
                                    if ((actors[base + 4] & 0xff) == 4 && aheadUp == 16 && (tileFlags[tile] & 0xf) != 0
                                            && (tileFlags[tile + dir - camera[11]] & 0xf) == 0) {
                                        nextAction = 2;
                                        queuedAction = 5;
                                    } else if ((actors[base + 4] & 0xff) == 5 && aheadDown == 16 && (tileFlags[tile] & 0xf) != 0
                                            && (tileFlags[tile + dir + camera[11]] & 0xf) == 0) {
                                        nextAction = 2;
                                        queuedAction = 4;
                                    }
                                }
                                if (onRightSlope != 0 && airborne == 0 && (tileFlags[tile] & 4) != 0 && (actors[base + 0] & 4) == 0) {
                                    if (aheadDown != 16) {
                                        nextAction = 2;
                                        queuedAction = 5;
                                    } else {
                                        nextAction = 5;
                                        queuedAction = -1;
                                    }
                                } else if (onLeftSlope != 0 && airborne == 0 && (tileFlags[tile] & 8) != 0 && (actors[base + 0] & 4) == 0) {
                                    if (aheadUp != 16) {
                                        nextAction = 2;
                                        queuedAction = 4;
                                    } else {
                                        nextAction = 4;
                                        queuedAction = -1;
                                    }
                                }
                                // With 0x80000 the actor first plays action 8, then 10 if 0x2000
                                // is clear. Otherwise it repeats action 10 every 8 to 13 ticks,
                                // sometimes walking afterwards.
                                if ((actors[base + 0] & 0x80000) != 0) {
                                    if ((actors[base + 0] & 0x2000) == 0) {
                                        nextAction = 8;
                                        queuedAction = 10;
                                        break;
                                    }
                                    if (actors[base + 8] > 8 + randomBelow(6) && (actors[base + 0] & 0x2000) != 0 && (actors[base + 4] & 0xff) != 15) {
                                        nextAction = 10;
                                        queuedAction = -1;
                                        if (airborne == 0 && onSlope == 0 && randomBelow(32) > 8) {
                                            queuedAction = 1;
                                        }
                                        actors[base + 8] = 0;
                                    }
                                    break;
                                }
                                int dx = actors[base + 1] - actors[1];
                                int distance = dx < 0 ? -dx : dx;
                                // 12*6<<3 = 576 in 8.8, which is 2.25 cells. Closer than that the
                                // actor walks, farther it runs. Exactly 576 changes nothing.
                                if (distance < tileSize * 6 << 3 && (actors[base + 16] == 3 || actors[base + 16] == 0)) {
                                    nextAction = 1;
                                    queuedAction = -1;
                                    break;
                                }
                                if (distance > tileSize * 6 << 3 && (actors[base + 16] == 1 || actors[base + 16] == 0)) {
                                    nextAction = 3;
                                    queuedAction = -1;
                                    break;
                                }
                                // (12+1)*6<<4 = 1248, about 4.9 cells. Beyond that the chase ends
                                // in state 5.
                                if (distance > (tileSize + 1) * 6 << 4) {
                                    actors[base + 7] = 5;
                                    actors[base + 8] = 0;
                                    if ((actors[base + 0] & 0x2000) != 0) {
                                        nextAction = 9;
                                        queuedAction = 1;
                                        break;
                                    }
                                    nextAction = 1;
                                    queuedAction = -1;
                                }
                                break;
                            }
                        case 5:
                            if ((actors[base + 0] & 0x10000) != 0) {
                                actors[base + 0] &= ~0x10000;
                            }
                            if ((actors[base + 0] & 0x2000) != 0 && actors[base + 16] != 9) {
                                nextAction = 9;
                                queuedAction = 1;
                            }
                            if (actors[base + 8] > 240 && (flags[0] & 0x200) == 0) {
                                actors[base + 0] &= ~0x100;
                            }
                            // Fields 10 and 11 are waypoints: tile x in bits 8..15, tile y in bits
                            // 0..7 and a facing in bit 31. State 5 ends at either waypoint or
                            // after 480 ticks.
                            if (actors[base + 8] <= 480
                                    && (actors[base + 1] >> 8 != (actors[base + 10] >> 8 & 0xff) || actors[base + 2] >> 8 != (actors[base + 10] & 0xff))
                                    && (actors[base + 1] >> 8 != (actors[base + 11] >> 8 & 0xff) || actors[base + 2] >> 8 != (actors[base + 11] & 0xff))) {
                                break;
                            }
                            actors[base + 7] = 0;
                            actors[base + 8] = 0;
                            nextAction = 0;
                            break;
                        case 7:
                            if (actors[base + 3] == 1) {
                                if ((actors[base + 0] & 0x2000) == 0) {
                                    nextAction = 8;
                                }
                                if (actors[base + 8] > 8) {
                                    if (randomBelow(16) == 0 && actors[base + 16] == 0) {
                                        nextAction = 10;
                                    } else if (randomBelow(16) == 0 && actors[base + 16] == 0) {
                                        nextAction = 2;
                                    }
                                }
                            }
                            if (actors[base + 8] > 64) {
                                actors[base + 0] &= ~0x80;
                                actors[base + 7] = 5;
                                actors[base + 8] = 0;
                                if (actors[base + 3] == 1) {
                                    nextAction = 9;
                                    break;
                                }
                                nextAction = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    // At a waypoint whose bit 31 differs from the facing bit, the actor turns and
                    // walks. This happens only in states 0 and 5 and only while field 9 is
                    // nonzero.
                    if ((actors[base + 7] == 0 || actors[base + 7] == 5) && ((actors[base + 10] >> 31 & 1) != (actors[base + 4] >> 8 & 1)
                            && actors[base + 1] >> 8 == (actors[base + 10] >> 8 & 0xff) && actors[base + 2] >> 8 == (actors[base + 10] & 0xff)
                            || (actors[base + 11] >> 31 & 1) != (actors[base + 4] >> 8 & 1) && actors[base + 1] >> 8 == (actors[base + 11] >> 8 & 0xff)
                            && actors[base + 2] >> 8 == (actors[base + 11] & 0xff)) && actors[base + 9] != 0) {
                        nextAction = 2;
                        queuedAction = 1;
                        handled = 1;
                    }
                    // A wall ahead turns the actor unless a climb or descent is queued. A running
                    // actor resumes running.
                    if (blocked != 0 && actors[base + 17] != 4 && actors[base + 17] != 5) {
                        nextAction = 2;
                        if (actors[base + 16] == 3) {
                            queuedAction = 3;
                        } else {
                            queuedAction = 1;
                        }
                    }
                }
                if (handled == 0) {
                    int grabbing = (actors[base + 0] & 2) != 0 ? 1 : 0;
                    int belowLedge = (actors[base + 0] & 4) != 0 ? 1 : 0;
                    // Field 9 picks which slope is climbed for each facing. Value 2 swaps the
                    // cases used with value 1 and in state 5.
                    if (actors[base + 7] == 0 && actors[base + 9] == 1 || actors[base + 7] == 5) {
                        if (facingRight != 0) {
                            if (onRightSlope != 0 && grabbing != 0) {
                                nextAction = 2;
                                queuedAction = 1;
                            }
                            if (onLeftSlope != 0 && airborne == 0 && belowLedge == 0) {
                                if (aheadUp != 16) {
                                    nextAction = 2;
                                    queuedAction = 4;
                                } else {
                                    nextAction = 4;
                                }
                            }
                        } else if (facingLeft != 0) {
                            if (onRightSlope != 0 && airborne == 0 && belowLedge == 0) {
                                if (aheadDown != 16) {
                                    nextAction = 2;
                                    queuedAction = 5;
                                } else {
                                    nextAction = 5;
                                }
                            }
                            if (onLeftSlope != 0 && grabbing != 0) {
                                nextAction = 2;
                                queuedAction = 1;
                            }
                        }
                    } else if (actors[base + 7] == 0 && actors[base + 9] == 2) {
                        if (facingRight != 0) {
                            if (onRightSlope != 0 && airborne == 0 && belowLedge == 0) {
                                if (aheadDown != 16) {
                                    nextAction = 2;
                                    queuedAction = 5;
                                } else {
                                    nextAction = 5;
                                }
                            }
                            if (onLeftSlope != 0 && grabbing != 0) {
                                nextAction = 2;
                                queuedAction = 1;
                            }
                        } else if (facingLeft != 0) {
                            if (onRightSlope != 0 && grabbing != 0) {
                                nextAction = 2;
                                queuedAction = 1;
                            }
                            if (onLeftSlope != 0 && airborne == 0 && belowLedge == 0) {
                                if (aheadUp != 16) {
                                    nextAction = 2;
                                    queuedAction = 4;
                                } else {
                                    nextAction = 4;
                                }
                            }
                        }
                    }
                    // Flags 2 and 4 last a single AI pass. Flag 4 is kept while still on a slope.
                    if (grabbing != 0) {
                        actors[base + 0] &= ~2;
                    }
                    if (onSlope == 0 && belowLedge != 0) {
                        actors[base + 0] &= ~4;
                    }
                }
                // Maps an action to an animation per actor type; -1 means the type has none
                int[][] actionMap = {{-1},
                        {(actors[base + 0] & 0x2000) != 0 ? 12 : 0, (actors[base + 0] & 0x2000) != 0 ? 13 : 1,
                        (actors[base + 0] & 0x2000) != 0 ? 14 : 2, 3, 4, 5, -1, 10, 11, 18, 15}, {-1}};
                int changed = 0;
                // On a slope edge in the air, walk or run becomes climb (4) or descent (5).
                if (airborne != 0 && (nextAction == 1 || nextAction == 3)) {
                    if (slopeUp != 0) {
                        nextAction = 4;
                    } else if (slopeDown != 0) {
                        nextAction = 5;
                    }
                }
                // Only type 1 has mappings. Rows holding a single -1 cover action 0 alone, so
                // other types must arrive here with action -1 or 0.
                if (nextAction != -1 && actionMap[actors[base + 3]][nextAction] != -1 && actors[base + 16] != nextAction) {
                    actors[base + 4] = actors[base + 4] & ~0xff | actionMap[actors[base + 3]][nextAction];
                    changed = 1;
                    actors[base + 16] = nextAction;
                    actors[base + 17] = queuedAction;
                }
                // The queued action starts only after the current animation has reset field 16 to
                // -1.
                if (actors[base + 16] == -1 && actors[base + 17] != -1 && actionMap[actors[base + 3]][actors[base + 17]] != -1) {
                    if (airborne != 0 && (actors[base + 17] == 1 || actors[base + 17] == 3)) {
                        if (slopeUp != 0) {
                            actors[base + 17] = 4;
                        } else if (slopeDown != 0) {
                            actors[base + 17] = 5;
                        }
                    }
                    actors[base + 4] = actors[base + 4] & ~0xff | actionMap[actors[base + 3]][actors[base + 17]];
                    changed = 1;
                    actors[base + 16] = actors[base + 17];
                    actors[base + 17] = -1;
                }
                if (changed != 0) {
                    actors[base + 5] = 0;
                    // Flag 0x800 makes animation 10 start by playing forward.
                    if (actors[base + 3] == 1 && (actors[base + 4] & 0xff) == 10) {
                        actors[base + 0] |= 0x800;
                    }
                    if (actors[base + 16] == 4 && airborne == 0) {
                        actors[base + 0] |= 1;
                        // Starting a climb from the ground sets bit 1 and snaps x to fraction 0
                        // facing right or 240 facing left. Descent uses the opposite edge.
                        actors[base + 1] = (actors[base + 1] & ~0xff) + (actors[base + 4] >> 8 & 1) * 240;
                    }
                    if (actors[base + 16] == 5 && airborne == 0) {
                        actors[base + 0] |= 1;
                        actors[base + 1] = (actors[base + 1] & ~0xff) + (1 - (actors[base + 4] >> 8 & 1)) * 240;
                    }
                }
                // Walking on slope tiles keeps y at fraction 224, level with the height of tile 0.
                if ((actors[base + 4] & 0xff) == 1 && (tiles[tile] == 18 || tiles[tile] == 20 || tiles[tile] == 17 || tiles[tile] == 19)) {
                    actors[base + 2] = (actors[base + 2] & ~0xff) + 224;
                }
                int newY = actors[base + 2];
                if (tiles[tile] <= 15) {
                    // Tiles 0..15 give a floor height in sixteenths of a cell. Tile 0 puts y at
                    // 224 within the cell, tile 14 at 0 and tile 15 at -16.
                    newY = (actors[base + 2] & ~0xff) + (14 - tiles[tile] << 4);
                } else if ((actors[base + 4] & 0xff) == 1 && (tiles[tile] == 18 || tiles[tile] == 20)) {
                    newY = (actors[base + 2] & ~0xff) + 224;
                }
                // On tiles 16, 17 and 19, y is left alone, so the ±64 per tick of animations 4 and
                // 5 moves the actor along those slopes.
                if (tiles[tile] <= 15 || tiles[tile] == 18 || tiles[tile] == 20) {
                    actors[base + 2] = newY;
                }
            }
        }
    }
}
