import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Thief extends FullCanvas {
  static Random random = new Random();
  
  static ThiefMIDlet midlet;
  
  static int[] gameVars = new int[29];
  
  static boolean statusFlag;
  
  static boolean modeFlag;
  
  static boolean eventFlag;
  
  static boolean inputFlag;
  
  static boolean drawFlag;
  
  static Widget overlay;
  
  static short[] shortBuffer = new short[784];
  
  static Image[][] images;
  
  static int[] itemInfo;
  
  static byte bannerIndex;
  
  static byte[][] framePairs = new byte[][] { new byte[0], { 41, 40, 51, 56, 52, 57, 53, 58, 54, 59, 60, 67, 61, 68, 62, 69, 63, 70, 64, 71 }, new byte[0] };
  
  static int[] tileMap;
  
  static Image[] tileImages;
  
  static int tileSize = 12;
  
  static int[] tileColors = new int[14];
  
  static byte[][][] animFrames = new byte[4][][];
  
  static int[] screenState;
  
  static int[] decorations;
  
  static int[] actors;
  
  static int[] items;
  
  static int[] doorData;
  
  static int[] containerData;
  
  static int[] menuItemFlags;
  
  static int[] markers = new int[12];
  
  static byte[] itemCounts;
  
  public void render(Graphics graphics) {
    DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
    // gameVars[9] and [10] hold the camera in tiles with 8 fractional bits. For example, 0x380 is
    // tile 3 plus 128/256, which gives -(128 * 12 >> 8) = -6 pixels. The 21 skips the top bar.
    int fineOffsetX = -((gameVars[9] & 0xFF) * tileSize >> 8) + 0;
    int fineOffsetY = -((gameVars[10] & 0xFF) * tileSize >> 8) + 21;
    int cameraTileX = gameVars[9] >> 8;
    int cameraTileY = gameVars[10] >> 8;
    graphics.setClip(0, 0, 128, 128);
    // The end value is one past the last index in the walking direction (width or -1), and the
    // loops test it with !=, so the step must stay 1 or -1.
    int startCol = (gameVars[6] < cameraTileX) ? 0 : (gameVars[11] - 1);
    int endCol = (gameVars[6] < cameraTileX) ? gameVars[11] : -1;
    int stepCol = (gameVars[6] < cameraTileX) ? 1 : -1;
    int startRow = (gameVars[7] < cameraTileY) ? 0 : (gameVars[12] - 1);
    int endRow = (gameVars[7] < cameraTileY) ? gameVars[12] : -1;
    int stepRow = (gameVars[7] < cameraTileY) ? 1 : -1;
    int stepX = stepCol * tileSize;
    int stepY = stepRow * tileSize;
    switch (screenState[11]) {
      case 2:
      case 3:
      case 4:
      case 5:
      case 8:
        // Menu screens: a scrolling list of entries with check boxes
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(4437);
        graphics.fillRect(0, 0, 128, 128);
        drawMenuBackground(graphics);
        graphics.setClip(0, 38, 128, 88);
        if (ThiefMIDlet.scrollPos < 0) {
          ThiefMIDlet.scrollPos = 0;
        } else if (ThiefMIDlet.scrollPos >= ThiefMIDlet.contentHeight) {
          ThiefMIDlet.scrollPos = ThiefMIDlet.contentHeight - 1;
        } 
        int top;
        if (ThiefMIDlet.contentHeight > 88) {
          int overflow = ThiefMIDlet.contentHeight - 88;
          // scrollPos must reach contentHeight - 11 to show the bottom. For example, contentHeight
          // 120 gives overflow 32, and scrollPos 109 maps to 109 * 32 / 109 = 32. Larger values
          // are clamped.
          int scroll = ThiefMIDlet.scrollPos * overflow / (ThiefMIDlet.contentHeight - 8 - 3);
          if (scroll > overflow)
            scroll = overflow; 
          top = 38 - scroll;
        } else {
          // A short list is centred in the 88 pixels below y 38; for example, contentHeight 40
          // gives top 62.
          top = (88 - ThiefMIDlet.contentHeight >> 1) + 38;
        } 
        int lineY = 4;
        int firstEntry = 2;
        if (ThiefMIDlet.sprites[2].mode == 12) {
          ThiefMIDlet.sprites[2].paint(graphics, 16, top + lineY);
          lineY += ThiefMIDlet.sprites[2].getHeight() + 4;
          firstEntry = 3;
        } 
        int entry;
        // The loop stops at the entry whose successor is null, leaving the last non-null sprite to
        // be drawn after it at x 16 without a check box.
        for (entry = firstEntry; entry < ThiefMIDlet.sprites.length && ThiefMIDlet.sprites[entry + 1] != null; entry++) {
          if (screenState[11] == 5) {
            graphics.setColor(15658717);
            graphics.drawRect(16, top + lineY + (ThiefMIDlet.font.getHeight() >> 1) - 2, 4, 4);
            ThiefMIDlet.sprites[entry].color = 15658717;
          } else if ((menuItemFlags[((entry - firstEntry) * 2) + 0] & 0x2) != 0) {
            graphics.setColor(6710886);
            ThiefMIDlet.sprites[entry].color = 6710886;
            graphics.fillRect(16, top + lineY + (ThiefMIDlet.font.getHeight() >> 1) - 2, 4, 4);
          } else {
            graphics.setColor(15658717);
            ThiefMIDlet.sprites[entry].color = 15658717;
            graphics.drawRect(16, top + lineY + (ThiefMIDlet.font.getHeight() >> 1) - 2, 4, 4);
          } 
          ThiefMIDlet.sprites[entry].paint(graphics, 24, top + lineY);
          lineY += ThiefMIDlet.sprites[entry].getHeight() + 4;
        } 
        graphics.setColor(15658717);
        ThiefMIDlet.sprites[entry].paint(graphics, 16, top + lineY);
        ThiefMIDlet.sprites[entry].getHeight();
        if (ThiefMIDlet.sprites[0] != null) {
          // Scroll bar and its thumb
          ThiefMIDlet.sprites[0].paint(graphics, 119, 38);
          int track = 64 - (ThiefMIDlet.sprites[1]).getHeight();
          // The thumb moves with the content, within 64 pixels less its own height, below y 50.
          int thumb = ThiefMIDlet.scrollPos * track / (ThiefMIDlet.contentHeight - 8 - 3);
          if (thumb > track)
            thumb = track; 
          ThiefMIDlet.sprites[1].paint(graphics, 119, 50 + thumb);
        } 
        return;
    } 
    graphics.setClip(0, 21, 128, 90);
    graphics.setColor(13056);
    graphics.fillRect(0, 21, 128, 90);
    // Back tile layer: tile index in the top byte, horizontal flip in bit 7
    int rowY = ((0 - gameVars[10]) * tileSize >> 8) + startRow * tileSize;
    int row = startRow;
    while (row != endRow) {
      if (rowY >= -tileSize && rowY < 90) {
        int cell = row * gameVars[11] + startCol;
        int colX = ((0 - gameVars[9]) * tileSize >> 8) + startCol * tileSize;
        int col = startCol;
        while (col != endCol) {
          if (colX >= -tileSize && colX < 128) {
            // Each tileMap cell packs the back tile in bits 24-31, the front tile in bits 16-23
            // and the attributes in the low byte. A tile value of 255 means no tile.
            int tile = tileMap[cell] >> 24 & 0xFF;
            int attributes = tileMap[cell] & 0xFF;
            if (tile != 255) {
              int transform = 0;
              if ((attributes >> 7 & 0x1) == 1)
                transform = 8192; 
              if (tileImages[tile] == null) {
                // Tiles without an image are filled with a plain colour
                for (int pair = 0; pair < (tileColors.length >> 1); pair++) {
                  if (tile == tileColors[pair << 1]) {
                    graphics.setColor(tileColors[(pair << 1) + 1]);
                    graphics.fillRect(colX, rowY + 21, tileSize, tileSize);
                    break;
                  } 
                } 
              } else if (transform != 0) {
                directGraphics.drawImage(tileImages[tile], colX, rowY + 21, 20, transform);
              } else {
                graphics.drawImage(tileImages[tile], colX, rowY + 21, 20);
              } 
            } 
          } 
          col += stepCol;
          cell += stepCol;
          colX += stepX;
        } 
      } 
      row += stepRow;
      rowY += stepY;
    } 
    // Front tile layer: tile index in the second byte, horizontal flip in bit 6
    int layerRowY = ((0 - gameVars[10]) * tileSize >> 8) + startRow * tileSize;
    int layerRow = startRow;
    while (layerRow != endRow) {
      if (layerRowY >= -tileSize && layerRowY < 90) {
        int cell = layerRow * gameVars[11] + startCol;
        int colX = ((0 - gameVars[9]) * tileSize >> 8) + startCol * tileSize;
        int col = startCol;
        while (col != endCol) {
          if (colX >= -tileSize && colX < 128) {
            int tile = tileMap[cell] >> 16 & 0xFF;
            int attributes = tileMap[cell] & 0xFF;
            if (tile != 255) {
              int transform = 0;
              if ((attributes >> 6 & 0x1) == 1)
                transform = 8192; 
              if (tileImages[tile] == null) {
                for (int pair = 0; pair < (tileColors.length >> 1); pair++) {
                  if (tile == tileColors[pair << 1]) {
                    graphics.setColor(tileColors[(pair << 1) + 1]);
                    graphics.fillRect(colX, layerRowY + 21, tileSize, tileSize);
                    break;
                  } 
                } 
              } else if (transform != 0) {
                directGraphics.drawImage(tileImages[tile], colX, layerRowY + 21, 20, transform);
              } else {
                graphics.drawImage(tileImages[tile], colX, layerRowY + 21, 20);
              } 
            } 
          } 
          col += stepCol;
          cell += stepCol;
          colX += stepX;
        } 
      } 
      layerRow += stepRow;
      layerRowY += stepY;
    } 
    // originX and originY give the screen position of world point 0,0. World coordinates use the
    // camera's 8.8 format.
    int originX = fineOffsetX - ((gameVars[9] & ~0xFF) * tileSize >> 8);
    int originY = fineOffsetY - ((gameVars[10] & ~0xFF) * tileSize >> 8);
    // The view reaches (128 + 12) * 256 / 12 = 2986 units right (about 11.7 tiles) and (90 + 12) *
    // 256 / 12 = 2176 down (8.5 tiles). Objects get one more tile of margin on every side.
    int viewRight = gameVars[9] + (128 + tileSize << 8) / tileSize;
    int viewBottom = gameVars[10] + (90 + tileSize << 8) / tileSize;
    // items holds four ints each: flags, x, y and the drawItem value. This pass draws items with
    // bit 0x8 clear, behind the actors; the pass after the actors draws items with it set. Bits
    // 0x1 and 0x2 hide an item, as does x of -256.
    int index = items.length - 4;
    while (index != -4) {
      int itemX = (items[index + 1] * tileSize >> 8) + originX;
      int itemY = (items[index + 2] * tileSize >> 8) + originY - 11;
      if ((items[index + 0] & 0x8) == 0 && (items[index + 0] & 0x1) == 0 && (items[index + 0] & 0x2) == 0 && items[index + 1] != -256 && items[index + 1] >= gameVars[9] - 256 && items[index + 1] <= viewRight + 256 && items[index + 2] >= gameVars[10] - 256 && items[index + 2] <= viewBottom + 256)
        drawItem(graphics, items[index + 3], itemX, itemY, true); 
      index -= 4;
    } 
    index = decorations.length - 7;
    while (index != -7) {
      if ((decorations[index + 0] & 0x1) == 0 && decorations[index + 1] >= gameVars[9] - 256 && decorations[index + 1] <= viewRight + 256 && decorations[index + 2] >= gameVars[10] - 256 && decorations[index + 2] <= viewBottom + 256) {
        // Bits 2-5 of word 3 pick a frame word from index+4 on, and its low bits pick a byte
        // counted from the top. Java masks shift counts to five bits, so the word bits add
        // multiples of 32 and drop out. Word 3 = 5 gives 24 - 40 = -16, a shift of 16, which takes
        // the second byte of word index+5.
        int frame = decorations[index + 4 + (decorations[index + 3] >> 2 & 0xF)] >> 24 - ((decorations[index + 3] & 0xFF) << 3) & 0xFF;
        drawSprite(graphics, directGraphics, 3, 8 + (decorations[index + 3] >> 16 & 0xFF), frame + 1, originX, originY, decorations[index + 1], decorations[index + 2], false, 0, 0, 0, 0);
      } 
      index -= 7;
    } 
    // actors holds 18 ints each and is walked last to first, so the actor at index 0 is drawn on
    // top. Only that actor gets gameVars[0] and [1], and it never gets the word 8 offset. Frames
    // are looked up before the visibility test, so every actor's type, animation and counters must
    // index animFrames even when off screen.
    index = actors.length - 18;
    while (index != -18) {
      boolean flipped = ((actors[index + 4] & 0x100) == 256);
      // Even animation rows hold lower-sprite frames, indexed by bits 4-7 of word 5. Odd rows hold
      // upper-sprite frames, indexed by bits 0-3. Lower sprites use set type * 2 + 1, upper
      // sprites set type * 2.
      byte frame = animFrames[actors[index + 3]][(actors[index + 4] & 0xFF) << 1][actors[index + 5] >> 4 & 0xF];
      if (actors[index + 1] >= gameVars[9] - 256 && actors[index + 1] <= viewRight + 256 && actors[index + 2] >= gameVars[10] - 256 && actors[index + 2] <= viewBottom + 256 && (actors[index + 0] & 0x10000000) == 0) {
        int offset = 0;
        if (index != 0 && (actors[index + 0] & 0x400000) != 0)
          offset = actors[index + 8] >> 2; 
        drawSprite(graphics, directGraphics, actors[index + 3], (actors[index + 3] << 1) + 1, frame, originX, originY, actors[index + 1], actors[index + 2], flipped, actors[index + 14], offset, (index != 0) ? 0 : gameVars[0], (index != 0) ? 0 : gameVars[1]);
        byte upperFrame = animFrames[actors[index + 3]][((actors[index + 4] & 0xFF) << 1) + 1][actors[index + 5] & 0xF];
        // Only type 1 has entries in framePairs. For example, value 102 selects entries 4 and 5,
        // which are frames 52 and 57 for type 1.
        if ((upperFrame & 0x7F) >= 100) {
          // Values from 100 on select a pair of frames drawn together
          drawSprite(graphics, directGraphics, actors[index + 3], actors[index + 3] << 1, framePairs[actors[index + 3]][upperFrame - 100 << 1], originX, originY, actors[index + 1], actors[index + 2], flipped, actors[index + 14], offset, (index != 0) ? 0 : gameVars[0], (index != 0) ? 0 : gameVars[1]);
          drawSprite(graphics, directGraphics, actors[index + 3], actors[index + 3] << 1, framePairs[actors[index + 3]][(upperFrame - 100 << 1) + 1], originX, originY, actors[index + 1], actors[index + 2], flipped, actors[index + 14], offset, (index != 0) ? 0 : gameVars[0], (index != 0) ? 0 : gameVars[1]);
        } else {
          drawSprite(graphics, directGraphics, actors[index + 3], actors[index + 3] << 1, upperFrame, originX, originY, actors[index + 1], actors[index + 2], flipped, actors[index + 14], offset, (index != 0) ? 0 : gameVars[0], (index != 0) ? 0 : gameVars[1]);
        } 
      } 
      index -= 18;
    } 
    index = items.length - 4;
    while (index != -4) {
      int itemX = (items[index + 1] * tileSize >> 8) + originX;
      int itemY = (items[index + 2] * tileSize >> 8) + originY - 11;
      if ((items[index + 0] & 0x8) != 0 && (items[index + 0] & 0x1) == 0 && (items[index + 0] & 0x2) == 0 && items[index + 1] != -256 && items[index + 1] >= gameVars[9] - 256 && items[index + 1] <= viewRight + 256 && items[index + 2] >= gameVars[10] - 256 && items[index + 2] <= viewBottom + 256)
        drawItem(graphics, items[index + 3], itemX, itemY, true); 
      index -= 4;
    } 
    if ((actors[0] & 0x3000) != 0) {
      // Aiming line with an arrow head
      graphics.setClip(0, 0, 128, 128);
      graphics.setColor(2230794);
      int aimX = (gameVars[14] * tileSize >> 8) + originX;
      int aimY = (gameVars[15] * tileSize >> 8) + originY;
      graphics.drawLine(aimX, aimY, aimX - gameVars[18], aimY - gameVars[19]);
      // The head arms are the vector divided by 8 and turned 90 degrees each way, so the head
      // scales with the line.
      int headX = gameVars[18] >> 3;
      int headY = gameVars[19] >> 3;
      graphics.drawLine(aimX + headX - gameVars[18], aimY + headY - gameVars[19], aimX - headY - gameVars[18], aimY + headX - gameVars[19]);
      graphics.drawLine(aimX + headX - gameVars[18], aimY + headY - gameVars[19], aimX + headY - gameVars[18], aimY - headX - gameVars[19]);
      graphics.setColor(7405567);
      graphics.drawLine(aimX + headX, aimY + headY, aimX - headY, aimY + headX);
      graphics.drawLine(aimX + headX, aimY + headY, aimX + headY, aimY - headX);
      // 4202496 is 0x402000, so both bits must be set. Bits 17-18 of gameVars[13] pick the 8x8
      // cell of images[0][34], and bits 14 up shift it down.
      if ((actors[0] & 0x402000) == 4202496) {
        graphics.setClip(aimX - 4, aimY - 4 + (gameVars[13] >> 14), 8, 8);
        graphics.drawImage(images[0][34], aimX - 4 - ((gameVars[13] >> 17 & 0x3) + 1) * 8, aimY - 4 + (gameVars[13] >> 14), 20);
      } 
    } 
    graphics.setClip(0, 21, 128, 90);
    // itemInfo entries hold the icon image in bits 8-15 and the cell in the low 5 bits. Icons 2 to
    // 7 are strips of 12-pixel cells, and the rest use 16-pixel cells.
    if ((actors[0] & 0x20000) == 0 && (screenState[0] & 0x80) == 0 && (gameVars[2] & 0x1F) == 8 && (gameVars[2] >> 16) != 0) {
      // Icon of the selected item above the player
      int iconX = (actors[1] * tileSize >> 8) - 8 + originX;
      int iconY = (actors[2] * tileSize >> 8) - 42 + originY;
      int icon = itemInfo[gameVars[2] >> 16] >> 8 & 0xFF;
      int iconSize = 16;
      if (icon == 1)
        icon = 45; 
      if (icon >= 2 && icon <= 7)
        iconSize = 12; 
      graphics.setClip(iconX, iconY, iconSize, iconSize);
      graphics.drawImage(images[0][icon], iconX - (itemInfo[gameVars[2] >> 16] & 0x1F) * iconSize, iconY, 20);
    } 
    if ((actors[0] & 0x20000) != 0) {
      // Lock pins while picking a lock
      int lockInfo = 0;
      // The high half of gameVars[26] is 4 for a door or 6 for a container, and the low half is
      // the record offset. Any other value leaves lockInfo at 0, so no pins are drawn.
      if (gameVars[26] >> 16 == 4) {
        lockInfo = doorData[(gameVars[26] & 0xFFFF) + 4];
      } else if (gameVars[26] >> 16 == 6) {
        lockInfo = containerData[(gameVars[26] & 0xFFFF) + 4];
      } 
      int extraWidth = (lockInfo >> 16 > 3) ? ((lockInfo >> 16) * 10 - 10) : 0;
      // Pins are 10 pixels apart and centred. Three pins start at x 44, four at (128 - 50) >> 1 =
      // 39, and two are moved right to 49.
      int pinsX = 128 - (40 + ((extraWidth != 0) ? (extraWidth - 20) : 0)) >> 1;
      Image image = images[0][32];
      if ((lockInfo >> 16) == 2)
        pinsX += 5; 
      for (int pin = 0; pin < (lockInfo >> 16); pin++) {
        graphics.setClip(pinsX + 5 + pin * 10, 28, 10, 12);
        if (pin < (gameVars[25] >> 16)) {
          graphics.drawImage(image, pinsX + 5 + (pin - (((actors[0] & 0x40000) != 0) ? 5 : 0)) * 10, 28, 20);
          continue;
        } 
        if (pin == (gameVars[25] >> 16)) {
          graphics.drawImage(image, pinsX + 5 + (pin - ((ThiefMIDlet.tick & 0x3) + 1)) * 10, 28, 20);
          continue;
        } 
        graphics.drawImage(image, pinsX + 5 + pin * 10, 28, 20);
      } 
    } 
    if ((actors[0] & 0x4000) != 0) {
      int markX = (gameVars[14] * tileSize >> 8) + originX;
      int markY = (gameVars[15] * tileSize >> 8) + originY;
      // inset cycles 3, 2, 1, 0, 1, 2, 3, 4 over eight ticks, so the box pulses.
      int pulse = (ThiefMIDlet.tick & 0x7) - 3;
      int inset = (pulse < 0) ? -pulse : pulse;
      if ((actors[0] & 0x18000) != 0) {
        // markers holds four records of state, x and y, and state 0 draws nothing. After the loop,
        // markX and markY hold the last live marker, or the aim point if there is none; the
        // 0x10000 cell below uses them.
        for (int marker = 0; marker < 4; marker++) {
          if (markers[marker * 3 + 0] != 0) {
            markX = (markers[marker * 3 + 1] * tileSize >> 8) + originX;
            markY = (markers[marker * 3 + 2] * tileSize >> 8) + originY;
            graphics.setClip(markX - 2, markY - 2, 8, 8);
            graphics.drawImage(images[0][34], markX - 2 - 8 * (5 - markers[marker * 3 + 0]), markY - 2, 20);
          } 
        } 
        if ((actors[0] & 0x10000) != 0) {
          graphics.setClip(markX, markY, 4, 4);
          graphics.drawImage(images[0][34], markX - 2, markY - 2, 20);
        } 
      } else {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(-65281);
        graphics.drawRect(markX + inset, markY + inset, tileSize - 1 - (inset << 1), tileSize - 1 - (inset << 1));
      } 
    } 
    if ((actors[0] & 0x20) != 0 && (actors[0] & 0x3000) == 0) {
      // Target box, coloured by the gameVars[13] level
      int boxX = (gameVars[20] * tileSize >> 8) + originX - (tileSize >> 1);
      int boxY = (gameVars[21] * tileSize >> 8) + originY - (tileSize >> 1);
      int pulse = (ThiefMIDlet.tick & 0x7) - 3;
      int inset = (pulse < 0) ? -pulse : pulse;
      // The box is green below 16 in the high half of gameVars[13], magenta below 40, and red
      // otherwise. setColor ignores the alpha byte.
      if ((gameVars[13] >> 16) < 16) {
        graphics.setColor(-16711936);
      } else if ((gameVars[13] >> 16) < 40) {
        graphics.setColor(-65281);
      } else {
        graphics.setColor(-65536);
      } 
      graphics.setClip(boxX, boxY, tileSize, tileSize);
      graphics.drawRect(boxX + inset, boxY + inset, tileSize - 1 - (inset << 1), tileSize - 1 - (inset << 1));
    } 
    int shade = actors[14];
    if ((actors[0] & 0x800) != 0)
      shade = gameVars[28]; 
    // The bars are a grey set by the low byte of actors[14], or of gameVars[28] in darkness.
    int barColor = 0xFF000000 | (shade & 0xFF) << 16 | (shade & 0xFF) << 8 | shade & 0xFF;
    int screenOriginY = -((gameVars[10] & 0xFF) * tileSize >> 8) + 21 - ((gameVars[10] & ~0xFF) * tileSize >> 8);
    int screenOriginX = -((gameVars[9] & 0xFF) * tileSize >> 8) + 0 - ((gameVars[9] & ~0xFF) * tileSize >> 8);
    int playerY = (actors[2] * tileSize >> 8) + screenOriginY;
    int playerX = (actors[1] * tileSize >> 8) + screenOriginX;
    if ((actors[0] & 0x800) != 0) {
      // Darkness around the player with a light cone image
      Image image = images[0][31];
      playerY -= 28;
      graphics.setColor(0);
      graphics.setClip(0, 21, 128, 90);
      // The fills leave a 34-pixel gap at x 47 to 81 for the cone, which is drawn centred on x 64
      // (anchor TOP | HCENTER). The clip keeps the fills out of the top bar.
      graphics.fillRect(0, 0, 128, playerY);
      graphics.fillRect(0, playerY, 47, 90 - playerY + 21);
      graphics.fillRect(81, playerY, 64, 90 - playerY + 21);
      graphics.fillRect(47, playerY + 34, 34, 45);
      graphics.drawImage(image, 64, playerY, 17);
    } 
    if ((actors[0] & 0x8000000) != 0) {
      // Black borders closing in on the player
      int closing = (actors[8] < 16) ? actors[8] : 16;
      graphics.setColor(0);
      graphics.setClip(0, 0, 128, 128);
      int focusX = playerX + (((actors[4] & 0x100) == 256) ? -10 : 10);
      int band;
      if ((band = (focusX - 2) * closing / 16) > 0)
        graphics.fillRect(0, 0, band, 128); 
      if ((band = (playerY - 2) * closing / 16) > 0)
        graphics.fillRect(0, 0, 128, band); 
      if ((band = (126 - focusX) * closing / 16) > 0)
        graphics.fillRect(128 - band, 0, band, 128); 
      if ((band = (126 - playerY) * closing / 16) > 0)
        graphics.fillRect(0, 128 - band, 128, band); 
    } 
    graphics.setClip(0, 0, 128, 128);
    graphics.setColor(barColor);
    graphics.fillRect(0, 0, 128, 21);
    graphics.fillRect(0, 111, 128, 17);
    int stateIcon = 23;
    boolean altState = ((actors[0] & 0x2) != 0);
    // Bits 14-15 of actors[14] and player bit 0x2 choose icon 21, 22 or 23. A value of 0 always
    // gives 23, and 0xC000 always gives 21.
    switch (actors[14] & 0xFF00) {
      case 16384:
        if (!altState)
          stateIcon = 22; 
        break;
      case 32768:
        if (altState) {
          stateIcon = 22;
          break;
        } 
        stateIcon = 21;
        break;
      case 49152:
        stateIcon = 21;
        break;
    } 
    graphics.drawImage(images[0][stateIcon], 84, 115, 17);
    graphics.setColor(-6710887);
    graphics.drawRect(108, 1, 19, 19);
    graphics.setColor(-10066330);
    graphics.drawRect(109, 2, 17, 17);
    // Scales the 0-15 low nibble of actors[15] to 0-6 pips: 15 gives 1536 >> 8 = 6, and 8 gives
    // 819 >> 8 = 3.
    int hitPointsFilled = 1536 * (actors[15] & 0xF) / 15 >> 8;
    int hitPointWidth = images[0][30].getWidth();
    for (int pip = 0; pip < hitPointsFilled; pip++)
      graphics.drawImage(images[0][30], 11 + pip * hitPointWidth, 113, 20); 
    // Selected item box, sliding while the selection changes
    graphics.setClip(110, 2, 16, 17);
    int itemCode = gameVars[2] & 0xFFFF;
    byte count = itemCounts[itemCode & 0x1F];
    // Bits 5-6 of the code give a slide of 0, 4, 8 or 12 pixels, and bit 7 picks its direction.
    int slide = (gameVars[2] & 0x60) >> 3;
    int slideOffset = ((itemCode & 0x80) != 0) ? slide : -slide;
    if ((itemCode & 0x1F) == 8 && (gameVars[2] >> 16) != 0) {
      itemCode = itemInfo[gameVars[2] >> 16];
      // Icons 2 to 7 with cell 0 take their count from itemCounts 9 to 14.
      if (itemCode >> 8 >= 2 && itemCode >> 8 <= 7 && (itemCode & 0xFF) == 0)
        count = itemCounts[(itemCode >> 8) - 2 + 9]; 
    } 
    if ((itemCode & 0x1F) == 0 || (itemCode & 0x1F) == 7)
      count = -1; 
    int heldIcon = itemCode >> 8 & 0xFF;
    int heldIconSize = 16;
    if (heldIcon == 0) {
      heldIcon = 44;
    } else if (heldIcon == 1) {
      heldIcon = 45;
    } 
    if (heldIcon >= 2 && heldIcon <= 7)
      heldIconSize = 12; 
    graphics.setClip(110, 2, heldIconSize, heldIconSize + 1);
    graphics.drawImage(images[0][heldIcon], 110 - (itemCode & 0x1F) * heldIconSize, 3 + slideOffset, 20);
    int previousCode = gameVars[4] & 0xFFFF;
    if (slideOffset != 0) {
      if ((previousCode & 0x1F) == 8 && (gameVars[4] >> 16) != 0)
        previousCode = itemInfo[gameVars[4] >> 16]; 
      // The previous item is offset 16 pixels so that both icons slide together.
      graphics.drawImage(images[0][heldIcon], 110 - (previousCode & 0x1F) * heldIconSize, 3 + slideOffset + (((previousCode & 0x80) != 0) ? -16 : 16), 20);
    } 
    graphics.setClip(0, 0, 128, 128);
    graphics.drawImage(images[0][48], 0, 3, 20);
    graphics.setClip(17, 3, 4, 8);
    // images[0][47] is a strip of 4-pixel cells. The upper bits of actors[15] pick the cell; the
    // low four bits are the pips.
    graphics.drawImage(images[0][47], 17 - (actors[15] >> 4 << 2), 3, 20);
    if (count != -1) {
      graphics.setClip(101, 12, 4, 8);
      graphics.drawImage(images[0][47], 101 - (count << 2), 12, 20);
    } 
    byte banner = bannerIndex;
    graphics.setClip(39, 1, 49, 18);
    graphics.drawImage(images[0][banner], 39, 1, 20);
    if (overlay != null) {
      graphics.setClip(0, 0, 128, 128);
      overlay.paint(graphics, 0, 0);
    } 
  }
}
