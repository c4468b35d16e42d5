import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Thief extends FullCanvas {
  static Random random = new Random();
  static ThiefMIDlet midlet;
  static int[] camera = new int[29];
  static boolean optionFlag;
  static boolean modeFlag;
  static boolean drawFlag;
  static boolean inputFlag;
  static boolean soundFlag;
  static boolean loadFlag;
  static boolean pauseFlag;
  static boolean exitFlag;
  static TextView[] dialogs;
  static byte[][][] spriteFrames;
  static Image[][] images;
  static int[] tileFlags;
  static byte[] tileTypes;
  static int tileDepth = 12;
  static int[] flags;
  static int[] actors;
  static int[][] enemies;
  static int[] objects;
  static int[] optionPairs;
  static int[][] frameSets;
  static byte[] frameSizes;
  static byte[] actionData;
  static byte[] triggerData;
  static int[] actorState;
  static int[] condStack = new int[16];
  static int[] condScratch = new int[16];
  static int readPos;
  static byte[] script;

  public void updateCamera() {
    int fAct = actors[0];
    int cWidth = actors[1];
    int fTile = actors[2];
    int cAlign = actors[4];
    int fDrift = 0;
    int cScale = 16384 / tileDepth;
    if ((fAct & 0x200000) != 0) {
      int pLead = objects[(camera[26] & 65535) + 3] & 255;
      if (pLead != 255) {
        cWidth = objects[pLead * 9 + 1]; fTile = objects[pLead * 9 + 2] + (tileDepth << 3);
      }
    }
    if (actorState != null) {
      if (actorState[2] != -1) {
        int pLead = actorState[2] >> 8 & 255;
        int pDrive = actorState[2] & 255;
        int[] pDash; int pSnap;
        if (pLead == 5) {
          pDash = enemies[pDrive]; pSnap = 0;
        } else {
          pDash = frameSets[pLead]; pSnap = pDrive * frameSizes[pLead];
        }
        cWidth = pDash[pSnap + 1]; fTile = pDash[pSnap + 2];
      } else if (actorState[3] != -1) {
        cWidth = actorState[3];
        fTile = actorState[4];
      }
      if ((actorState[0] & 33554432) != 0) fDrift = 1;
    }
    // The + binds before <<, so with tileDepth 12 the vertical offset is (102 << 7) / 12 = 1088.
    // Likewise cScale is 16384 / 12 = 1365.
    int cX = cWidth - cScale, cY = fTile - (tileDepth + 90 << 7) / tileDepth;
    if (actorState == null) {
      if ((fAct & 2048) != 0) cX = camera[14] - cScale; else cX = cWidth - cScale;
      int cAxis = cAlign & 255;
      if (cAxis == 15 || cAxis == 16 || cAxis == 17 || ((fAct & 16384) != 0)) {
        boolean cFace = (cAlign & 256) == 256;
        cX += cFace
            ? -(cScale - (tileDepth << 4))
            : cScale - (tileDepth << 4);
      }
      if ((actors[0] & 110592) != 0 && ((actors[4] & 256) == 256
          && camera[14] < actors[1] - cScale || (actors[4] & 256) != 256
          && camera[14] > actors[1] + cScale)) cX = camera[14] - cScale;
    }
    // Positions carry 8 fractional bits, so >> 8 yields a tile coordinate. The grid is row-major
    // with camera[11] tiles per row.
    int gTile = (cWidth >> 8) + (fTile >> 8) * camera[11];
    int aZone = gTile;
    // Type 64 sets flags[0] bit 1024 and type 65 clears it. The bit persists between calls, so
    // slow following lasts until a type 65 tile is met.
    if (tileTypes[gTile] == 64 || tileTypes[gTile - camera[11]] == 64) flags[0] |= 1024;
    else if (tileTypes[gTile] == 65 || tileTypes[gTile - camera[11]] == 65) flags[0] &= -1025;
    if ((flags[0] & 1024) != 0) {
      fDrift = 1;
    }
    if ((fAct & 2048) == 0) {
      // Scan left and right for the bounding wall tiles and keep the view inside them.
      while ((tileTypes[aZone] & 255) != 15 || (tileFlags[aZone] >> 24 & 255) != 251) aZone--;
      // The expression (gTile - aZone) << 4 << 4 converts a tile count into position units, 256
      // per tile. Three tiles to the wall gives 768.
      int cClamp = (cWidth & ~255) - (gTile - aZone << 4 << 4) + 32;
      if (cX < cClamp) cX = cClamp;
      int cCap = gTile;
      while ((tileTypes[cCap] & 255) != 15 || (tileFlags[cCap] >> 24 & 255) != 251) cCap++;
      cClamp = (cWidth & ~255) + (cCap - gTile << 4 << 4) - (128 - tileDepth + 1 << 8) / tileDepth;
      if (cX > cClamp) cX = cClamp;
    }
    int scan = gTile; int dUp = 0;
    while ((tileTypes[scan] & 255) != 15 || (tileFlags[scan] >> 24 & 255) != 251) { scan -= camera[11]; dUp++; }
    int yLower = (fTile & ~255) - (dUp << 4 << 4);
    if (cY < yLower) cY = yLower;
    scan = gTile; int dDown = 0;
    while ((tileTypes[scan] & 255) != 15 || (tileFlags[scan] >> 24 & 255) != 251) { scan += camera[11]; dDown++; }
    int yUpper = (fTile & ~255) + (dDown << 4 << 4) - (90 / tileDepth << 8);
    if (cY > yUpper) cY = yUpper;
    int cAdvance = (camera[12] << 8) - 23296 / tileDepth;
    if (cY > cAdvance) cY = cAdvance;
    if (cY < 0) cY = 0;
    if ((fAct & 2048) == 0) {
      int cCycle = (camera[11] << 8) - 33024 / tileDepth;
      if (cX > cCycle) cX = cCycle;
      if (cX < 0) cX = 0;
    }
    // -10000 means no previous position, so the view snaps to the target instead of easing toward
    // it.
    if (camera[9] == -10000) {
      camera[9] = cX; camera[10] = cY;
    } else if (fDrift == 0) {
      camera[9] = (camera[9] + cX) >> 1; camera[10] = (camera[10] + cY) >> 1;
    } else {
      // Precedence makes this (cX - camera[9]) >> 3, so the view closes one eighth of the gap each
      // frame; the branch above closes half of it.
      camera[9] += cX - camera[9] >> 3; camera[10] += cY - camera[10] >> 3;
    }
  }

  /**
   * The string spans stringOffsets[anchor] to stringOffsets[anchor + 1], so the offsets table
   * needs one more entry than there are strings.
   */
  TextView createItem(int anchor, byte[] bPad, int italic, int align, int fMin) { TextView dWaiting = new TextView(midlet); byte[] argTeam; if (bPad != null) argTeam = midlet.replaceArgs(ThiefMIDlet.stringData, ThiefMIDlet.stringOffsets[anchor], ThiefMIDlet.stringOffsets[anchor + 1], bPad); else { argTeam = new byte[ThiefMIDlet.stringOffsets[anchor + 1] - ThiefMIDlet.stringOffsets[anchor]]; System.arraycopy(ThiefMIDlet.stringData, ThiefMIDlet.stringOffsets[anchor], argTeam, 0, argTeam.length); } dWaiting.setText(new String(argTeam, 0, argTeam.length), italic, align, fMin); return dWaiting; }

  boolean isIdle() { return flags[11] == 0; }

  /**
   * flags[11] selects the menu state. Other values leave the current items in place.
   */
  void refreshMenu() { switch (flags[11]) { case 2: buildListMenu(-1); break; case 3: buildListMenu(flags[5]); break; case 4: buildListMenu(flags[6]); break; case 8: buildResultMenu(); break; default: break; } }

  void setupLevelMenu(int pLevel, int pClass, int bStripS) {
    for (int i = 0; i < ThiefMIDlet.sprites.length; i++) ThiefMIDlet.sprites[i] = null;
    dialogs = new TextView[2];
    dialogs[0] = new TextView(midlet);
    if (flags[7] != 0) {
      // Two-digit levels write '1' followed by the units digit. For example, 12 gives bytes 49 and
      // 50.
      byte[] bRate; if (pLevel / 10 > 0) { bRate = new byte[2]; bRate[0] = 49; bRate[1] = (byte) (48 + (pLevel - 10)); }
      else { bRate = new byte[1]; bRate[0] = (byte) (48 + pLevel); }
      dialogs[0] = createItem(pClass, bRate, 1, 13, 128);
    } else dialogs[0].setText("", 1, 13, 128);
    dialogs[0].color = 11171839;
    dialogs[1] = new TextView(midlet);
    dialogs[1] = createItem(bStripS, null, 1, 13, 128);
    dialogs[1].color = 11171839;
    ThiefMIDlet.scrollPos = 0; ThiefMIDlet.targetScroll = 0; ThiefMIDlet.selectedIndex = -1; ThiefMIDlet.selectMode = 0; ThiefMIDlet.scrollDelta = 16; ThiefMIDlet.scrollPending = 0;
  }

  void buildResultMenu() { int dWeb = 2; setupLevelMenu(flags[8], 155, flags[9] >> 16); ThiefMIDlet.sprites[dWeb++] = createItem(flags[9] & 65535, null, 4, 12, 100); ThiefMIDlet.sprites[dWeb++] = createItem(109, null, 1, 13, 100); ThiefMIDlet.sprites[dWeb - 1].color = 15658717; layoutMenu(); }

  void buildListMenu(int bCrown) { int dSub = 2; setupLevelMenu(flags[7], 108, flags[4]); if (bCrown != -1) ThiefMIDlet.sprites[dSub++] = createItem(bCrown, null, 4, 12, 100); if (flags[11] != 4) { for (int i = 0; i < optionPairs.length; i += 2) { if ((optionPairs[i + 0] & 1) != 0) { ThiefMIDlet.sprites[dSub++] = createItem(optionPairs[i + 1], null, 4, 13, 90); } } } ThiefMIDlet.sprites[dSub] = createItem(109, null, 1, 13, 100); ThiefMIDlet.sprites[dSub].color = 15658717; layoutMenu(); }

  /**
   * Slots 0 and 1 are reserved for the scroll parts, and items start at slot 2. Content taller
   * than 88 gets a thumb sized (5192 / h * 3 >> 2) + 5. For h = 118 that is 44 * 3 >> 2 = 33, plus
   * 5, giving 38.
   */
  public void layoutMenu() { ThiefMIDlet.contentHeight = 4; for (int i = 2; i < ThiefMIDlet.sprites.length; i++) { if (ThiefMIDlet.sprites[i] != null) ThiefMIDlet.contentHeight += ThiefMIDlet.sprites[i].getHeight() + 4; } if (ThiefMIDlet.contentHeight > 88) { ThiefMIDlet.sprites[0] = new TextView(midlet); ThiefMIDlet.sprites[0].mode = 7; ThiefMIDlet.sprites[0].height = 88; ThiefMIDlet.sprites[1] = new TextView(midlet); ThiefMIDlet.sprites[1].mode = 8; ThiefMIDlet.sprites[1].height = (5192 / ThiefMIDlet.contentHeight * 3 >> 2) + 5; } }

  public void runScript() {
    readPos = 0;
    script = triggerData;
    do {
      int result = 0;
      int startRead = readPos;
      // Each trigger record starts with three big-endian ints: entry flags, the action offset in
      // actionData, and the token count.
      int entryFlags = ((script[readPos++] & 255) << 24) | ((script[readPos++] & 255) << 16)
          | ((script[readPos++] & 255) << 8) | (script[readPos++] & 255);
      int overridePos = ((script[readPos++] & 255) << 24) | ((script[readPos++] & 255) << 16)
          | ((script[readPos++] & 255) << 8) | (script[readPos++] & 255);
      int tokenCount = ((script[readPos++] & 255) << 24) | ((script[readPos++] & 255) << 16)
          | ((script[readPos++] & 255) << 8) | (script[readPos++] & 255);
      int conditionCount = 0;
      while (tokenCount-- != 0) {
        int opcode = script[readPos++] & 255;
        // Tokens with bit 7 set are AND/OR operators stored raw. All others are tests that push 0
        // or 1, so condStack limits a record to 16 tokens.
        if ((opcode & 128) != 0) {
          condStack[conditionCount++] = opcode;
        } else {
          int typeId = script[readPos++] & 255;
          int idxField = script[readPos++] & 255;
          int[] targetFields;
          int base;
          if (typeId == 5) {
            targetFields = enemies[idxField]; base = 0;
          } else {
            targetFields = frameSets[typeId]; base = idxField * frameSizes[typeId];
          }
          boolean cond = false;
          switch (opcode & 127) {
            case 0: {
              int expected = ((script[readPos++] & 255) << 24) | ((script[readPos++] & 255) << 16)
                  | ((script[readPos++] & 255) << 8) | (script[readPos++] & 255);
              int constMask = ((script[readPos++] & 255) << 24) | ((script[readPos++] & 255) << 16)
                  | ((script[readPos++] & 255) << 8) | (script[readPos++] & 255);
              cond = (targetFields[base + 0] & constMask) == expected;
              break;
            }
            case 1: {
              int x = readShort();
              int y = readShort();
              cond = (targetFields[base + 1] >> 8) == (x >> 8) && (targetFields[base + 2] >> 8) == (y >> 8);
              break;
            }
            default: {
              int offset = script[readPos++] & 255;
              int value = ((script[readPos++] & 255) << 24) | ((script[readPos++] & 255) << 16)
                  | ((script[readPos++] & 255) << 8) | (script[readPos++] & 255);
              switch (opcode & 127) {
                case 2: cond = targetFields[base + offset] == value; break;
                case 3: cond = targetFields[base + offset] > value; break;
                case 4: cond = targetFields[base + offset] < value; break;
                case 5: cond = targetFields[base + offset] >= value; break;
                case 6: cond = targetFields[base + offset] <= value; break;
                default: break;
              }
              break;
            }
          }
          condStack[conditionCount++] = cond ? 1 : 0;
        }
      }
      int[] stack = condStack;
      int[] scratch = condScratch;
      if (conditionCount == 1) result = stack[0] == 1 ? 1 : 0;
      else if (conditionCount == 3) {
        if ((stack[2] & 127) != 0) result = (stack[0] | stack[1]) == 1 ? 1 : 0;
        else result = (stack[0] & stack[1]) == 1 ? 1 : 0;
      } else {
        // Reduce the postfix condition list pass by pass, alternating between the two buffers.
        while (conditionCount != 0) {
          if (conditionCount == 1) {
            result = stack[0] == 1 ? 1 : 0;
            conditionCount = 0;
          } else {
            int i = 0, j = 0;
            while (i < conditionCount) {
              int left = stack[i], right = stack[i + 1], op = stack[i + 2];
              if ((left & 128) == 0 && (right & 128) == 0 && (op & 128) == 128) {
                int ans = 0;
                switch (op & 127) {
                  case 0: ans = left & right; break;
                  case 1: ans = left | right; break;
                  default: break;
                }
                scratch[j++] = ans;
                i += 3;
              } else {
                // Copies tokens through the next operator, so a triple that is not yet reducible
                // waits for a later pass.
                while (i < conditionCount && ((scratch[j++] = stack[i++]) & 128) != 128) {}
              }
            }
            conditionCount = j;
            int[] swap = stack;
            stack = scratch;
            scratch = swap;
          }
        }
      }
      int endRead = readPos;
      // Entry flag bit 0 disables a record. Bit 1 calls stepTimer with the record start and bit 0
      // set.
      if (result != 0 && (entryFlags & 1) == 0) {
        if ((entryFlags & 2) != 0) stepTimer(startRead, entryFlags | 1);
        // Actions are read from actionData at the stored offset. readPos and script are restored
        // afterwards so the next trigger parses from endRead.
        readPos = overridePos;
        script = actionData;
        int actionCount = script[readPos++] & 255;
        while (actionCount-- > 0) {
          int actionId = script[readPos++] & 255;
          switch (actionId) {
            case 0:
            case 1:
            case 2: {
              int typeId = script[readPos++] & 255;
              int idxField = script[readPos++] & 255;
              int[] targetFields;
              int base;
              if (typeId == 5) {
                targetFields = enemies[idxField]; base = 0;
              } else {
                targetFields = frameSets[typeId]; base = idxField * frameSizes[typeId];
              }
              switch (actionId) {
                case 0: {
                  int setBits = ((script[readPos++] & 255) << 24) | ((script[readPos++] & 255) << 16)
                      | ((script[readPos++] & 255) << 8) | (script[readPos++] & 255);
                  int changeValue = ((script[readPos++] & 255) << 24) | ((script[readPos++] & 255) << 16)
                      | ((script[readPos++] & 255) << 8) | (script[readPos++] & 255);
                  // Bits in changeValue are cleared first, then setBits is ORed in, so a bit named
                  // in both ends up set.
                  targetFields[base + 0] = (targetFields[base + 0] & ~changeValue) | setBits;
                  break;
                }
                case 1: {
                  int x = readShort();
                  int y = readShort();
                  targetFields[base + 1] = x; targetFields[base + 2] = y;
                  break;
                }
                case 2: {
                  int offset = script[readPos++] & 255;
                  for (int i = 0; i < offset; i++) {
                    targetFields[base + (script[readPos++] & 255)] = ((script[readPos++] & 255) << 24)
                        | ((script[readPos++] & 255) << 16) | ((script[readPos++] & 255) << 8) | (script[readPos++] & 255);
                  }
                  break;
                }
                default:
                  break;
              }
              break;
            }
            case 3: {
              int waypointCount = script[readPos++] & 255;
              // Layout: [0] flags, [2] lead reference (type in the high byte, index in the low
              // byte, or -1), [3] and [4] a fixed position, then x and y pairs from index 6. Slots
              // 1 and 5 stay 0.
              actorState = new int[(waypointCount << 1) + 6];
              flags[0] |= 8;
              actorState[0] = ((script[readPos++] & 255) << 24) | ((script[readPos++] & 255) << 16)
                  | ((script[readPos++] & 255) << 8) | (script[readPos++] & 255);
              actorState[2] = readSignedShort();
              actorState[3] = readShort();
              actorState[4] = readShort();
              for (int i = 0; i < waypointCount; i++) {
                actorState[6 + (i << 1)] = ((script[readPos++] & 255) << 24) | ((script[readPos++] & 255) << 16)
                    | ((script[readPos++] & 255) << 8) | (script[readPos++] & 255);
                actorState[6 + (i << 1) + 1] = ((script[readPos++] & 255) << 24) | ((script[readPos++] & 255) << 16)
                    | ((script[readPos++] & 255) << 8) | (script[readPos++] & 255);
              }
              if (waypointCount == 0) actorState[0] |= 268435456;
              // Bit 67108864 forces the next updateCamera call to snap.
              if ((actorState[0] & 67108864) != 0) camera[9] = -10000;
              break;
            }
            default:
              break;
          }
        }
      }
      readPos = endRead;
      script = triggerData;
    } while (readPos < script.length);
  }

  public void paintScene(Graphics to) {
    Image img = images[0][37];
    // Each border piece is cut from the same image by clipping and offsetting it. Anchor 20 is TOP
    // | LEFT.
    to.setClip(0, 0, 13, 13);
    to.drawImage(img, -16, -30, 20);
    to.setClip(0, 13, 31, 29);
    to.drawImage(img, 0, 13, 20);
    int x = 31;
    while (x < 128) {
      to.setClip(x, 27, 16, 9);
      to.drawImage(img, x, -3, 20);
      x += 16;
    }
    int y = 29;
    while (y < 128) {
      to.setClip(0, y, 13, 13);
      to.drawImage(img, -16, y - 30, 20);
      y += 13;
    }
    to.setClip(0, 0, 128, 128);
    int savedColor0 = dialogs[0].color;
    int savedColor1 = dialogs[1].color;
    // In state 1 both lines are drawn black. Their colours are saved and restored so the change
    // lasts only this frame.
    if (flags[11] == 1) {
      dialogs[0].color = 0; dialogs[1].color = 0;
    }
    dialogs[0].paint(to, 0, 2);
    dialogs[1].paint(to, 0, 2 + dialogs[0].height);
    dialogs[0].color = savedColor0;
    dialogs[1].color = savedColor1;
  }
}
