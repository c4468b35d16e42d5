/*
 * Runs a tile-based game on a 128x128 FullCanvas in which key-driven and scripted actors move over
 * a map, spot and chase each other, and use items, locks and hiding places. loadAssets runs first
 * and fills the shared sprite chunks and images. startLevel then calls loadStage, which reads a
 * map resource into the script buffer, tile planes and tile images, and loadTables, which parses
 * that script into packed int records and two bytecode blocks. Each handleInput call is one game
 * step: it updates the actor at offset 0 from latched keys, moves the others in updateEntities,
 * evaluates triggers in runScript and eases the view in updateCamera, while render draws either
 * the play view or a menu chosen by flags[11]. Nearly all state sits in static arrays addressed by
 * fixed offsets, and key events pass from setKey through per-instance edge arrays that syncKeys
 * copies into ThiefMIDlet.keyStates before repainting.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most game state is static and so shared by every instance; only keyJustPressed and
 * keyJustReleased are per instance, and the constructor also replaces the static statistics and
 * counters arrays.
 */
public class Thief extends FullCanvas {

    /**
     * Shared source for randomBelow, which masks each draw to 24 non-negative bits before reducing
     * it.
     */
    static Random random = new Random();

    /**
     * Set by the constructor; resource reads, image building, sounds, screen changes and text
     * lookups in this class go through it or ThiefMIDlet's static fields.
     */
    static ThiefMIDlet midlet;

    /** View state; indices 11 and 12 hold the map width and height in tiles. */
    static int[] camera = new int[29];

    /**
     * Latched input flags: handleInput ORs the current key states into them at the start of a step
     * and clears them at its end, and resetKeys clears them at once, so a held key sets them again
     * each step while a press that was consumed is dropped.
     */
    static boolean leftPressed;
    static boolean rightPressed;
    static boolean upPressed;
    static boolean downPressed;
    /**
     * Fed only by keyMap[5]; it starts a crouch in handleInput and, while flag 0x2 is on, asks to
     * stand up.
     */
    static boolean climbPressed;
    /**
     * Fed by action slot 16 or keyMap[4]; it confirms menus, uses the selected item or the context
     * action, and can close the message box.
     */
    static boolean firePressed;
    /**
     * True when no key slot is held, while a cutscene runs, and after resetKeys; handleInput
     * clears it at the end of a step. Lock code entry, leaving an object and the 0x800 view mode
     * read it to ignore steps without fresh input.
     */
    static boolean keysIdle;
    /**
     * Diagonal flags come from keyMap[6] to keyMap[9]; handleInput also folds them into
     * leftPressed and rightPressed, and they choose the mount direction when the context action is
     * 0x20000.
     */
    static boolean upRightPressed;
    static boolean upLeftPressed;
    static boolean downRightPressed;
    static boolean downLeftPressed;

    /**
     * Popup drawn last by render at the screen origin; handleInput scrolls it each step and drops
     * it on timeout or fire, and while its mode is 3 the rest of the step is skipped.
     */
    static TextView messageBox;
    /**
     * Title and message views made by setupLevelMenu and drawn at the top of menu screens by
     * paintScene.
     */
    static TextView[] dialogs;

    /** Per chunk, per entry: the raw frame bytes. */
    static byte[][][] animData;
    /**
     * Scratch ARGB4444 pixels for drawSprite, which expands each frame byte into 8 entries, so a
     * frame may hold at most 784 / 8 = 98 bytes.
     */
    static short[] pixelBuffer = new short[784];

    /**
     * Only row 0 is filled, with the shared HUD, item, border and effect images that render and
     * drawTile pick by fixed index.
     */
    static Image[][] images;
    /** Per chunk: two header bytes followed by four bytes per entry. */
    static byte[][] spriteInfo;
    /**
     * Start of each sprite chunk in ThiefMIDlet.resourceData; -1 marks a slot with no chunk.
     * Dropped at the end of loadAssets.
     */
    static int[] frameOffsets;
    /**
     * Pairs handed to loadImage, one pair per images[0] entry; a first value of -1 leaves that
     * image unset. Dropped at the end of loadAssets.
     */
    static int[] imageOffsets;
    /** Skip pairs into the map resources, two ints per pair of levels. */
    static int[] mapOffsets;
    /**
     * Only the first six are read, one for each of images 2 to 7 built in loadAssets, and the
     * array is dropped right after.
     */
    static byte[][] palettes;
    /**
     * Only entries 0 to 2 are read, for images 21 to 23, and the array is dropped right after.
     */
    static byte[][] packData;
    /**
     * Per item kind: bits 8 to 15 pick the images[0] strip and the low 5 bits the cell in it.
     * handleInput overwrites entries 9 and 10 with the key kind of the door or object in reach, so
     * the context icon shows that key.
     */
    static int[] itemInfo;

    /**
     * Index into images[0] of the banner that render draws at the top centre; 13 is the resting
     * value, other values are set by lock work, alerts and the 0x100000 sequence, and 14 and 15
     * fall back to 13 on ticks divisible by 32.
     */
    static byte phase;
    /**
     * frameTable[0]. Rows come in pairs per animation a: render draws row 2a with chunk type*2+1
     * and row 2a+1 with chunk type*2, and the cursor's high and low nibbles index the two rows.
     */
    static byte[][] heroFrames;
    /**
     * frameBoxes[0]: (left, width) pairs in sprite pixels per frame number minus 1; the reach test
     * reads the first pair.
     */
    static byte[] heroFrameBoxes = new byte[] { 9, 14, 9, 15, 9, 15 };
    /**
     * Left offset and width of the offset-0 actor's hit box in sprite pixels; handleInput scales
     * both by 16 and mirrors the offset when bit 8 of actors[4] is set.
     */
    static byte[] heroHitBox = new byte[] { 24, 4 };
    /**
     * frameTable[1], the frame rows for actor type 1, laid out like heroFrames.
     */
    static byte[][] guardFrames;
    /**
     * Left offset and width of a type-1 actor's reach box; an overlap with the offset-0 actor sets
     * 0x80000 on the type-1 actor, which updateEntities turns into an attack.
     */
    static byte[] reachBox = new byte[] { 18, 6 };
    /**
     * frameBoxes[1]: (left, width) pairs for type 1, read by the hit test with frame number minus
     * 1.
     */
    static byte[] guardFrameBoxes;
    /**
     * Indexed by actor type. An upper frame byte v of 100 or more draws entries 2(v-100) and
     * 2(v-100)+1 together, so only type 1, which has ten pairs, can use such values.
     */
    static byte[][] framePairs = new byte[][] {
        new byte[0],
        new byte[] { 41, 40, 51, 56, 52, 57, 53, 58, 54, 59, 60, 67, 61, 68, 62, 69, 63, 70, 64, 71 },
        new byte[0]
    };

    /** Three tile planes packed into one int per cell. */
    static int[] tileFlags;
    /** One byte per map cell. */
    static byte[] tileBytes;
    /**
     * Rebuilt by loadStage from the /t1 sheet; render fills a null entry with a plain colour when
     * tileColors lists it and otherwise leaves the background.
     */
    static Image[] tileImages;
    /**
     * Pixels per map tile. Positions use 256 units per tile, so pixel = position * tileSize >> 8,
     * and the divisions by tileSize elsewhere turn pixel spans back into units.
     */
    static int tileSize = 12;

    /** Pairs of (tile index, ARGB colour) for tiles drawn as plain colour. */
    static int[] tileColors = new int[14];
    /** Byte pairs (from, to) applied to the loaded tile planes. */
    static byte[] paletteMap;
    /**
     * Frame rows by actor type; only 0 and 1 are assigned, which is why loadTables turns type-2
     * actors into type 1.
     */
    static byte[][][] frameTable = new byte[4][][];
    /**
     * Per-type (left, width) tables matching frameTable; only 0 and 1 are assigned.
     */
    static byte[][] frameBoxes = new byte[4][];

    /**
     * 18 ints per actor. The record at offset 0 is driven by keys in handleInput; updateEntities
     * moves every other record.
     */
    static int[] actors;

    /**
     * The 18 header ints of the stage script. Slot 0 holds state bits, 1 and 2 the map size, 4, 5,
     * 6 and 9 text indices, 7 and 8 level numbers for menu titles, 10 the respawn level record and
     * 11 the screen mode, 0 meaning play.
     */
    static int[] flags;
    /**
     * Three ints per timer (flags, period, countdown), stepped from the end by handleInput.
     */
    static int[] timers;
    /**
     * Seven ints per scenery animation: flags, x, y, a packed step cursor, then three words
     * holding four frame bytes each.
     */
    static int[] animations;
    /**
     * One array per script record of type 5: [0] flags, [1] and [2] position, [3] four byte-sized
     * point counts, then x,y pairs whose tiles markCollision writes into tileBytes.
     */
    static int[][] enemies;
    /**
     * Four ints per item: flags, x, y and kind. Flag 1 is set on pickup, 8 draws it in front of
     * actors, and 16 counts it toward the stolen percentage.
     */
    static int[] items;
    /**
     * Five ints per door: flags, x, y, a word whose low byte names the item behind it and bits 16
     * to 23 the key item slot, and the lock code.
     */
    static int[] doors;
    /**
     * Nine ints per object: flags, x, y, a link word laid out like the door's, the lock code, a
     * second x,y pair at 5 and 6, a message index at 7 and one byte at 8.
     */
    static int[] objects;
    /**
     * (flags, text index) per list option; bit 0 lists it and bit 1 draws its box filled.
     */
    static int[] optionPairs;
    /**
     * Five ints per level record; slot 0 stays 0, 1 and 2 are the respawn position, 3 the
     * animation word and 4 the frame cursor.
     */
    static int[] levels;
    /**
     * Record arrays in script type-id order; id 5 is null because its records are separate arrays,
     * and runScript and updateCamera special-case it.
     */
    static int[][] recordTables;
    /**
     * Ints per record for each type id, used to turn a record index into an offset; each must
     * match the stride loadTables gives that table.
     */
    static byte[] recordSizes;
    /**
     * Action lists that runScript jumps into by absolute offset.
     */
    static byte[] actionData;
    /**
     * Trigger entries that runScript walks from the start on every call; writeInt may patch their
     * flag words in place.
     */
    static byte[] triggerData;
    /**
     * Cutscene state, null when none runs. [0] holds flags and the next text index in its low
     * half, [1] a counter, [2] a followed record as table<<8|entry or -1, [3] and [4] a fixed
     * focus point, and from 6 on pairs of text id and 12-bit colour.
     */
    static int[] actorState;
    /**
     * Holds one trigger's postfix tokens, so a trigger can carry at most 16.
     */
    static int[] condStack = new int[16];
    /**
     * Second buffer for the pass-by-pass reduction in runScript.
     */
    static int[] condScratch = new int[16];
    /**
     * Four records of (state, x, y) for projectile trail and burst marks; the state counts down
     * from 4, and 0 means free.
     */
    static int[] effects = new int[12];
    /**
     * Counters updated during play, for example [0] play steps, [1] percent of counted items taken
     * and [2] locks opened; loadTables zeroes them.
     */
    static int[] statistics;
    /**
     * Six values per item kind 2 to 7, read at (kind - 2) * 6 + low byte when the level-end total
     * is summed.
     */
    static byte[] itemValues;
    /**
     * Text shown for the 0x60000 context action; a value above 65536 carries a format text index
     * in its high half.
     */
    static int messageText;
    /**
     * Sum of itemValues over collected kind 2 to 7 items, set when flags[0] bit 2 ends the level.
     */
    static int lootValue;
    /**
     * Inventory counts: 0 to 7 per wheel slot, 8 fixed at -1, and 9 to 14 per key kind 2 to 7.
     */
    static byte[] counters;
    static int scoreValue;
    static int timer;
    /**
     * Copy of the high nibble of actors[15]; loadTables writes it into the new record so it
     * carries across stages.
     */
    static int bombCount;

    /** Read position in script. */
    static int readPos;

    /**
     * Byte source for readByte and the readers built on it: the stage script while loading,
     * triggerData or actionData inside runScript, and null between.
     */
    static byte[] script;
    /**
     * Edge flags per action slot, 19 slots numbered in setKey, written by key callbacks and
     * consumed by syncKeys.
     */
    public boolean[] keyJustReleased;
    public boolean[] keyJustPressed;

    /**
     * statistics and counters are created here only, so they outlive clearData and carry between
     * stages.
     */
    public Thief(ThiefMIDlet dlet) {
        Thief.midlet = dlet;
        this.keyJustReleased = new boolean[19];
        this.keyJustPressed = new boolean[19];
        statistics = new int[13];
        counters = new byte[15];
    }

    /**
     * Parses chunk slot from ThiefMIDlet.resourceData: a 2-byte entry count, width and height
     * bytes, four bytes per entry into spriteInfo, a skipped table of 3-byte triples, then per
     * frame a 4-byte big-endian size and that many bytes into animData.
     */
    public void loadChunk(int slot) {
        int pos = frameOffsets[slot];
        // A slot with no chunk keeps null spriteInfo and animData entries.
        if (pos == -1) {
            return;
        }
        byte[] data = ThiefMIDlet.resourceData;
        short numEntries = (short) (((data[pos++] & 0xff) << 8) + (data[pos++] & 0xff));
        int spriteWidth = data[pos++] & 0xff;
        int spriteHeight = data[pos++] & 0xff;
        // Ten entries give 2 + 40 = 42 bytes; drawSprite reads entry i at 2 + 4i as frame x, y,
        // width and height.
        spriteInfo[slot] = new byte[2 + (numEntries << 2)];
        spriteInfo[slot][0] = (byte) spriteWidth;
        spriteInfo[slot][1] = (byte) spriteHeight;
        for (int i = 0; i < numEntries; i++) {
            spriteInfo[slot][2 + (i << 2)] = data[pos++];
            spriteInfo[slot][2 + (i << 2) + 1] = data[pos++];
            spriteInfo[slot][2 + (i << 2) + 2] = data[pos++];
            spriteInfo[slot][2 + (i << 2) + 3] = data[pos++];
        }
        // Count byte times three; for example 5 triples occupy 15 bytes.
        int numTriples = (data[pos++] & 0xff) * 3;
        // the triple table is skipped; the frame data follows it
        int dataPos = pos + numTriples;
        animData[slot] = new byte[numEntries][];
        for (int i = 0; i < numEntries; i++) {
            int size = ((data[dataPos++] & 0xff) << 24) + ((data[dataPos++] & 0xff) << 16) + ((data[dataPos++] & 0xff) << 8) + (data[dataPos++] & 0xff);
            // A zero size leaves animData[slot][i] null.
            if (size != 0) {
                animData[slot][i] = new byte[size];
                System.arraycopy(data, dataPos, animData[slot][i], 0, size);
                dataPos += size;
            }
        }
    }

    /**
     * Loads shared data once: tables from fixed resource positions, every sprite chunk but 12, and
     * images[0]. It must run before startLevel, because loadTables and render read frameTable,
     * spriteInfo and images.
     */
    public void loadAssets() {
        heroFrames = midlet.readByteArrays(15328, 277);
        guardFrames = midlet.readByteArrays(15605, 191);
        palettes = midlet.readByteArrays(15796, 133);
        itemValues = midlet.readBytes(15929, 36);
        packData = midlet.readByteArrays(15965, 94);
        itemInfo = midlet.readInts(16059, 52);
        recordSizes = midlet.readBytes(16345, 11);
        guardFrameBoxes = midlet.readBytes(16203, 142);
        paletteMap = midlet.readBytes(16356, 12);
        imageOffsets = midlet.readInts(16420, 400);
        frameOffsets = midlet.readInts(16368, 52);
        mapOffsets = midlet.readInts(16820, 32);
        frameTable[0] = heroFrames;
        frameTable[1] = guardFrames;
        frameBoxes[0] = heroFrameBoxes;
        frameBoxes[1] = guardFrameBoxes;
        // Frees garbage before the large chunk and image allocations.
        System.gc();
        images = new Image[14][];
        spriteInfo = new byte[13][];
        animData = new byte[13][][];
        for (int i = 0; i < frameOffsets.length; i++) {
            // Slot 12 is not loaded; drawSprite draws sprite 12 from images[0][49] instead.
            if (i != 12) {
                loadChunk(i);
            }
        }
        // Fills images 0 to 49 from offset pairs; the loops below then replace 2 to 7 and 21 to
        // 23.
        images[0] = new Image[50];
        for (int i = 0; i < 50; i++) {
            if (imageOffsets[i << 1] != -1) {
                images[0][i] = midlet.loadImage(imageOffsets[i << 1], imageOffsets[(i << 1) + 1]);
            }
        }
        for (int i = 2; i < 8; i++) {
            // The six images share one pixel block and differ only in the palette argument,
            // palettes[0] for image 2 up to palettes[5] for image 7.
            byte[] png = ThiefMIDlet.encodePng(72, 12, 4, ThiefMIDlet.resourceData, 11647, 242, palettes[i - 2], true, true);
            images[0][i] = midlet.imageFrom(png, 0, png.length);
        }
        palettes = null;
        for (int i = 21; i < 24; i++) {
            // Images 21 to 23 likewise share one block, recoloured by packData[0] to [2].
            byte[] png = ThiefMIDlet.encodePng(19, 10, 4, ThiefMIDlet.resourceData, 12414, 96, packData[i - 21], true, true);
            images[0][i] = midlet.imageFrom(png, 0, png.length);
        }
        packData = null;
        // Offsets are no longer needed once every chunk and image is built.
        imageOffsets = null;
        frameOffsets = null;
        System.gc();
    }

    /** Releases the stage data so the GC can reclaim it. */
    public void clearData() {
        // Leaves flags, actors, dialogs, tileImages, statistics and counters alone; loadStage
        // nulls the first four itself just before calling this.
        tileFlags = null;
        tileBytes = null;
        recordTables = null;
        actionData = null;
        triggerData = null;
        animations = null;
        items = null;
        doors = null;
        enemies = null;
        objects = null;
        timers = null;
        optionPairs = null;
        levels = null;
        script = null;
        // Also drops the midlet's sound and every view slot.
        ThiefMIDlet.sound = null;
        for (int i = 0; i < ThiefMIDlet.views.length; i++) {
            ThiefMIDlet.views[i] = null;
        }
        messageBox = null;
        actorState = null;
        System.gc();
    }

    /**
     * Reads stage level: skips to its script in an /m resource, reads the script, then an RLE
     * block of three tile planes, a 32-byte bitmap and an RLE byte map, and finally builds tile
     * images from /t1. Stream errors are swallowed, so a missing resource leaves partly filled
     * arrays.
     */
    public void loadStage(int level) {
        // Four levels share one resource and two share an offset pair: level 5 reads /m1 using
        // mapOffsets[4] and [5].
        String path = new StringBuffer().append("/").append("m").append(level >> 2).toString();
        int[] offsets = mapOffsets;
        int entry = level >> 1;
        InputStream is = null;
        try {
            is = getClass().getResourceAsStream(path);
        } catch (Exception e) {
        }
        try {
            // The first offset of the pair skips to this level's block.
            is.skip(offsets[entry * 2 + 0]);
        } catch (Exception e) {
        }
        // Cleared before clearData so its gc call can reclaim these too.
        tileImages = null;
        dialogs = null;
        flags = null;
        actors = null;
        clearData();
        try {
            // The stored length counts its own four bytes, hence len - 4.
            int len = readStreamInt(is);

            script = new byte[len - 4];
            // readPos restarts at 0, so the 18 flag ints below come from the script's first 72
            // bytes and loadTables continues from byte 72.
            readPos = 0;
            midlet.readFully(is, script);
            // The second offset skips from the end of the script to the tile planes.
            is.skip(offsets[entry * 2 + 1]);
        } catch (Exception e) {
        }
        flags = new int[18];
        for (int i = 0; i < 18; i++) {
            flags[i] = readInt();
        }
        // camera[11] and [12] hold the map size in tiles for every later index of the form x +
        // camera[11] * y.
        camera[11] = flags[1];
        camera[12] = flags[2];
        int numTiles = camera[11] * camera[12];
        // Three planes back to back, back tile, front tile and attributes, numTiles bytes each.
        byte[] planes = new byte[numTiles * 3];
        tileFlags = new int[numTiles];
        try {
            // Each RLE block starts with an int that is skipped, then its packed length.
            readStreamInt(is);
            int len = readStreamInt(is);
            byte[] buf = new byte[len];
            midlet.readFully(is, buf);
            unpackRle(planes, buf, 0, len);
        } catch (Exception e) {
        }
        // Only the back and front planes (2 * numTiles bytes) are remapped. Pairs are tried in
        // order, so a value produced by one pair can be remapped again by a later pair.
        for (int i = 0; i < numTiles << 1; i++) {
            for (int j = 0; j < paletteMap.length; j += 2) {
                if (planes[i] == paletteMap[j]) {
                    planes[i] = paletteMap[j + 1];
                }
            }
        }
        for (int i = 0; i < numTiles; i++) {
            // For example back 5, front 255 and attributes 0x80 pack to 0x05FF0080; render takes
            // tile 5 from the top byte and the flip bit 7 from the low byte.
            tileFlags[i] = ((planes[i] & 0xff) << 24) | ((planes[numTiles + i] & 0xff) << 16) | (planes[(numTiles << 1) + i] & 0xff);
        }
        // One bit per tile number, most significant bit first, 256 tiles in all; a clear bit skips
        // building that tile's image.
        byte[] flagBits = new byte[32];
        try {
            midlet.readFully(is, flagBits);
        } catch (Exception e) {
        }
        tileBytes = new byte[camera[11] * camera[12]];
        try {
            readStreamInt(is);
            int len = readStreamInt(is);
            byte[] tileBuf = new byte[len];
            midlet.readFully(is, tileBuf);
            unpackRle(tileBytes, tileBuf, 0, len);
        } catch (Exception e) {
        }
        try {
            is.close();
        } catch (Exception e) {
        }
        // The tile sheet is read into a fixed 5523-byte buffer.
        byte[] imgData = new byte[5523];
        try {
            InputStream sheet = getClass().getResourceAsStream("/t1");
            midlet.readFully(sheet, imgData);
            sheet.close();
        } catch (Exception e) {
        }
        // the tile sheet starts with a 16-bit tile count
        int imgPos = 2;
        int tileCount = ((imgData[0] & 0xff) << 8) + (imgData[1] & 0xff);
        // tileImages was nulled above, so this always allocates a fresh array sized by the sheet.
        if (tileImages == null) {
            tileImages = new Image[tileCount];
        }
        // tileColors has room for 7 pairs.
        int colorEntryCount = 0;
        for (int tile = 0; tile < tileImages.length; tile++) {
            // Type 0 is an empty tile, 1 a solid colour followed by three bytes, and any other
            // value an image whose low 7 bits count 3-byte entries and whose bit 7 goes to
            // encodePng.
            byte typeByte = imgData[imgPos++];
            if (typeByte != 0) {
                if (typeByte == 1) {
                    tileColors[colorEntryCount << 1] = tile;
                    // Bytes 0x10, 0x20 and 0x30 give 0xFF102030.
                    tileColors[(colorEntryCount << 1) + 1] = (-16777216) | ((imgData[imgPos++] & 0xff) << 16) | ((imgData[imgPos++] & 0xff) << 8) | (imgData[imgPos++] & 0xff);
                    colorEntryCount++;
                } else {
                    // Tile 10 tests flagBits[1] against 1 << 5.
                    boolean hasMask = (flagBits[tile >> 3] & (1 << (7 - (tile % 8)))) != 0;
                    byte[] alphaMask = null;
                    // The entry block follows the type byte and goes to encodePng in the argument
                    // position where loadAssets passes a palette.
                    int alphaLen = (typeByte & 127) * 3;

                    if (hasMask) {
                        alphaMask = new byte[alphaLen];
                        System.arraycopy(imgData, imgPos, alphaMask, 0, alphaLen);
                    }

                    int imgDataLen = alphaLen + imgPos;

                    // Below 16 entries pixels take 4 bits, 72 bytes for 12x12; otherwise 8 bits,
                    // 144 bytes.
                    int pixelDataLen = (typeByte & 127) < 16 ? (tileSize >> 1) * tileSize : tileSize * tileSize;
                    // Without the bitmap bit no image is made, yet the data is still skipped so
                    // the next tile starts at the right place.
                    if (hasMask) {
                        byte[] pngBytes = ThiefMIDlet.encodePng(tileSize, tileSize, (typeByte & 127) < 16 ? 4 : 8, imgData, imgDataLen, pixelDataLen, alphaMask, (typeByte & 128) == 128, false);
                        tileImages[tile] = midlet.imageFrom(pngBytes, 0, pngBytes.length);
                    }

                    imgPos = imgDataLen + pixelDataLen;
                }
            }
        }
    }

    /**
     * Big-endian 32-bit read. At end of stream read gives -1, which the masks turn into 255 per
     * byte, so the result is -1.
     */
    public int readStreamInt(InputStream is) throws IOException {
        int byte4 = is.read() & 0xff;
        int byte3 = is.read() & 0xff;
        int byte2 = is.read() & 0xff;
        return (byte4 << 24) + (byte3 << 16) + (byte2 << 8) + (is.read() & 0xff);
    }

    /**
     * Unsigned byte from script at readPos, advancing it; the wider readers combine these
     * big-endian.
     */
    public int readByte() {
        return script[readPos++] & 0xff;
    }

    public int readShort() {
        return (readByte() << 8) | readByte();
    }

    /**
     * Values above 0xBFFF come out negative, 0xFFFF as -1 and 0xC000 as -16384, while 0x8000 to
     * 0xBFFF stay positive. updateCamera relies on -1 for no followed record.
     */
    public int readSignedShort() {
        int r = readShort();
        return r > 0xBFFF ? r - 0x10000 : r;
    }

    /**
     * Two unsigned shorts cover all 32 bits, so 0xFFFFFFFF reads as -1.
     */
    public int readInt() {
        return (readShort() << 16) | readShort();
    }

    /**
     * Big-endian store into script at an absolute offset, leaving readPos alone; runScript uses it
     * to rewrite a trigger's flag word.
     */
    public void writeInt(int offset, int value) {
        script[offset++] = (byte) ((value >> 24) & 0xFF);
        script[offset++] = (byte) ((value >> 16) & 0xFF);
        script[offset++] = (byte) ((value >> 8) & 0xFF);
        script[offset] = (byte) (value & 0xFF);
    }

    /**
     * Parses the stage script after loadStage's 18 flag ints, in fixed order: counters, options,
     * level records, timers, actors, enemies, items, doors, objects, animations, then the action
     * and trigger blocks; it then resets the camera and builds the opening menu. loadStage must
     * run first, since script and tileBytes come from it.
     */
    public void loadTables() {
        for (int i = 0; i <= 8; i++) {
            int val = readByte();
            // Counts only rise: a stage value replaces a lower count but never lowers one carried
            // from before.
            if (counters[i] < val) {
                counters[i] = (byte) val;
            }
        }
        // Slot 8 is the context slot; -1 hides its number in render and fails the counters > 0
        // test for fire.
        counters[8] = -1;
        int optionCount = readByte();
        optionPairs = new int[optionCount * 2];
        // Six bytes per option: flag int, then text index.
        for (int i = 0; i < optionCount * 2; i += 2) {
            optionPairs[i + 0] = readInt();
            optionPairs[i + 1] = readShort();
        }
        int levelCount = readByte();
        levels = new int[levelCount * 5];
        // Seven bytes per level: x, y and animation as shorts, then the cursor byte; slot 0 stays
        // 0.
        for (int i = 0; i < levelCount * 5; i += 5) {
            levels[i + 1] = readShort();
            levels[i + 2] = readShort();
            levels[i + 3] = readShort();
            levels[i + 4] = readByte();
        }
        int timerCount = readByte();
        timers = new int[timerCount * 3];
        for (int i = 0; i < timerCount * 3; i += 3) {
            timers[i + 0] = readInt();
            timers[i + 1] = readInt();
            // The countdown starts at the low half of the period.
            timers[i + 2] = timers[i + 1] & 0xffff;
        }
        int actorCount = readByte();
        actors = new int[actorCount * 18];
        // 72 bytes per actor, read straight into the 18 fields.
        for (int i = 0; i < actorCount * 18; i++) {
            actors[i] = readInt();
        }
        for (int i = 0; i < actorCount * 18; i += 18) {
            // Type 2 has no frameTable row, so it is drawn and animated as type 1.
            if (actors[i + 3] == 2) {
                actors[i + 3] = 1;
            }
            // Field 5 first holds a start count n: 255 jumps to the last frame; otherwise
            // nextFrame runs n times, starting from n itself as a cursor. For n = 2 and long
            // enough rows, 0x02 becomes 0x13 and then 0x24.
            int repeat = actors[i + 5];
            if (repeat == 255) {
                actors[i + 5] = lastFrame(frameTable[actors[i + 3]], actors[i + 4] & 0xff);
            } else {
                while (repeat > 0) {
                    actors[i + 5] = nextFrame(frameTable[actors[i + 3]], actors[i + 4] & 0xff, actors[i + 5]);
                    repeat--;
                }
            }
        }
        int enemyCount = readByte();
        enemies = new int[enemyCount][];
        for (int i = 0; i < enemyCount; i++) {
            // 16-byte header: kind int, x and y shorts, and the packed counts, then 4 bytes per
            // point.
            int kind = readInt();
            int posX = readShort();
            int posY = readShort();
            int packed = readInt();
            // The four count bytes are summed: 0x02010100 gives 2 + 1 + 1 + 0 = 4 points.
            int pointCount = ((packed >> 24) & 255) + ((packed >> 16) & 255) + ((packed >> 8) & 255) + (packed & 255);
            enemies[i] = new int[4 + (pointCount * 2)];
            enemies[i][0] = kind;
            enemies[i][1] = posX;
            enemies[i][2] = posY;
            enemies[i][3] = packed;
            for (int j = 0; j < pointCount * 2; j += 2) {
                int pointX = readShort();
                int pointY = readShort();
                enemies[i][4 + j] = pointX;
                enemies[i][4 + j + 1] = pointY;
            }
            // Writes the record's tiles at once, which needs the tileBytes that loadStage built.
            markCollision(i);
        }
        int itemCount = readByte();
        items = new int[itemCount * 4];
        // Eleven bytes per item, read as kind, x, y, flags.
        for (int i = 0; i < itemCount * 4; i += 4) {
            items[i + 3] = readInt();
            items[i + 1] = readShort();
            items[i + 2] = readShort();
            items[i + 0] = readByte();
            // Kind 2048 without flag 32 becomes kind 773 and gains flag 16, the bit the
            // stolen-percentage count looks for.
            if (items[i + 3] == 2048 && (items[i + 0] & 32) == 0) {
                items[i + 3] = 773;
                items[i + 0] |= 16;
            }
        }
        int doorCount = readByte();
        doors = new int[doorCount * 5];
        // Sixteen bytes per door, fields 1, 2, 3, 0 and 4 in that order.
        for (int i = 0; i < doorCount * 5; i += 5) {
            doors[i + 1] = readShort();
            doors[i + 2] = readShort();
            doors[i + 3] = readInt();
            doors[i + 0] = readInt();
            doors[i + 4] = readInt();
        }
        int objectCount = readByte();
        objects = new int[objectCount * 9];
        // 28 bytes per object, stored out of field order.
        for (int i = 0; i < objectCount * 9; i += 9) {
            objects[i + 1] = readShort();
            objects[i + 2] = readShort();
            objects[i + 5] = readShort();
            objects[i + 6] = readShort();
            objects[i + 3] = readInt();
            objects[i + 0] = readInt();
            objects[i + 4] = readInt();
            objects[i + 7] = readShort();
            objects[i + 8] = readByte();
        }
        int animationCount = readByte();
        animations = new int[animationCount * 7];
        // 28 bytes per animation, copied field by field.
        for (int i = 0; i < animationCount * 7; i++) {
            animations[i] = readInt();
        }
        int actionDataLength = readInt();
        actionData = new byte[actionDataLength];
        // actionData and triggerData are length-prefixed blocks copied straight out of the script.
        System.arraycopy(script, readPos, actionData, 0, actionDataLength);
        readPos += actionDataLength;
        int triggerDataLength = readInt();
        triggerData = new byte[triggerDataLength];
        System.arraycopy(script, readPos, triggerData, 0, triggerDataLength);
        // The position here is the script type id: 0 flags, 1 animations, 2 actors, 3 items, 4
        // doors, 6 objects, 7 timers, 8 options, 9 levels, 10 statistics, so triggers can read and
        // write any of them, including the stage flags.
        recordTables = new int[][] {flags, animations, actors, items, doors, null, objects, timers, optionPairs, levels, statistics};
        // Low nibble 15 with the carried bombCount in the high nibble: bombCount 3 gives 0x3F.
        actors[15] = (bombCount << 4) | 15;
        // camera[0] and [1] offset the offset-0 sprite in render; camera[2] and [3] start on wheel
        // slot 8.
        camera[1] = 0;
        camera[0] = 0;
        camera[3] = 8;
        camera[2] = 8;
        // -10000 in camera[9] makes the next updateCamera jump to its target instead of easing;
        // camera[6] at -10000 makes render draw columns in rising order.
        camera[9] = -10000;
        camera[6] = -10000;
        // camera[5] of -1 means no remembered walk cursor.
        camera[5] = -1;
        updateCamera();
        // flags[0] bit 2048 opens the result menu (mode 8) first; otherwise the list menu in mode
        // 3 with flags[5] as heading.
        if ((flags[0] & 2048) != 0) {
            flags[11] = 8;
            buildResultMenu();
        } else {
            flags[11] = 3;
            buildListMenu(flags[5]);
        }
        for (int i = 0; i < statistics.length; i++) {
            statistics[i] = 0;
        }
        phase = 13;
        // With ThiefMIDlet.flags bit 16 clear, stage flag 16 is set.
        if ((ThiefMIDlet.flags & 16) == 0) {
            flags[0] |= 16;
        }
        // The action and trigger blocks are copies, so the stage script can be released.
        script = null;
        resetKeys();
        midlet.pollKey();
    }

    /**
     * Writes one tileBytes code per point of record id: points of the first count get 0xF0, of the
     * second 0xF1, the rest 0xF2, or 0 when flag 1 of field 0 is clear. adjustColor maps 0xF0 to
     * 0xF2 above an actor to target levels 0xC0, 0x80 and 0x40, so clearing flag 1 removes the
     * effect on the next call.
     */
    public void markCollision(int id) {
        int packed = enemies[id][3];
        int total = ((packed >> 24) & 255) + ((packed >> 16) & 255) + ((packed >> 8) & 255) + (packed & 255);
        boolean hasTiles = (enemies[id][0] & 1) != 0;
        for (int i = 0; i < total << 1; i += 2) {
            // Points use 256 units per tile, so >> 8 gives the column and row.
            int tileId = (enemies[id][4 + i] >> 8) + camera[11] * (enemies[id][4 + i + 1] >> 8);
            if (hasTiles) {
                if ((i >> 1) < ((packed >> 24) & 0xff)) {
                    tileBytes[tileId] = -16;
                } else if ((i >> 1) < ((packed >> 24) & 0xff) + ((packed >> 16) & 0xff)) {
                    tileBytes[tileId] = -15;
                } else if ((i >> 1) < ((packed >> 24) & 0xff) + ((packed >> 16) & 0xff) + ((packed >> 8) & 0xff)) {
                    tileBytes[tileId] = -14;
                } else {
                    tileBytes[tileId] = -14;
                }
            } else {
                tileBytes[tileId] = 0;
            }
        }
    }

    /** Byte 24 starts a run: a count byte, then the value to repeat. */
    private void unpackRle(byte[] dst, byte[] src, int offset, int count) {
        int dstPos = 0;
        int pos = offset;
        // For example 24, 3, 7, 5 expands to 7, 7, 7, 5; a literal 24 must itself be written as a
        // run, and a count of 0 writes nothing.
        while (pos < offset + count) {
            byte value = src[pos];
            int next = pos + 1;
            int run = 1;
            if ((value & 0xff) == 24) {
                run = src[next] & 0xff;
                value = src[next + 1];
                next += 2;
            }
            while (run-- > 0) {
                dst[dstPos] = value;
                dstPos++;
            }
            pos = next;
        }
    }


  /**
   * Picks a focus point, derives a wanted top-left view corner in map units, clamps it between the
   * wall tiles around the focus and the map edges, then moves camera[9] and [10] toward it: at
   * once after a reset to -10000, by half the gap normally, by an eighth with slow follow.
   */
  public void updateCamera() {
    int heroFlags = actors[0];
    int targetX = actors[1];
    int targetY = actors[2];
    int heroAnimation = actors[4];
    int slowFollow = 0;
    int halfView = 16384 / tileSize;
    if ((heroFlags & 0x200000) != 0) {
      // While bit 0x200000 is set the view follows the object linked from the one in camera[26],
      // tileSize << 3 units below it; 255 means no link.
      int object = objects[(camera[26] & 65535) + 3] & 255;
      if (object != 255) {
        targetX = objects[object * 9 + 1]; targetY = objects[object * 9 + 2] + (tileSize << 3);
      }
    }
    // A cutscene overrides the target: a followed record first, else the fixed point in [3] and
    // [4].
    if (actorState != null) {
      if (actorState[2] != -1) {
        int table = actorState[2] >> 8 & 255;
        int entry = actorState[2] & 255;
        int[] fields; int base;
        // Table 5 is the per-record arrays, whose x and y sit at 1 and 2 like every other table.
        if (table == 5) {
          fields = enemies[entry]; base = 0;
        } else {
          fields = recordTables[table]; base = entry * recordSizes[table];
        }
        targetX = fields[base + 1]; targetY = fields[base + 2];
      } else if (actorState[3] != -1) {
        targetX = actorState[3];
        targetY = actorState[4];
      }
      // Cutscene flag 0x2000000 requests slow follow.
      if ((actorState[0] & 33554432) != 0) slowFollow = 1;
    }
    // The + binds before <<, so with tileSize 12 the vertical offset is (102 << 7) / 12 = 1088.
    // Likewise halfView is 16384 / 12 = 1365.
    int viewX = targetX - halfView, viewY = targetY - (tileSize + 90 << 7) / tileSize;
    if (actorState == null) {
      // Bit 2048 centres the view on the aim point in camera[14] instead of the actor.
      if ((heroFlags & 2048) != 0) viewX = camera[14] - halfView; else viewX = targetX - halfView;
      int animation = heroAnimation & 255;
      // Animations 15 to 17, or flag 16384, push the view toward the facing side by halfView -
      // (tileSize << 4); with tileSize 12 that is 1365 - 192 = 1173 units.
      if (animation == 15 || animation == 16 || animation == 17 || ((heroFlags & 16384) != 0)) {
        boolean facingLeft = (heroAnimation & 256) == 256;
        viewX += facingLeft
            ? -(halfView - (tileSize << 4))
            : halfView - (tileSize << 4);
      }
      // While any bit of 110592 is set and the aim point lies more than a half view past the actor
      // on the facing side, the view recentres on the aim point.
      if ((actors[0] & 110592) != 0 && ((actors[4] & 256) == 256
          && camera[14] < actors[1] - halfView || (actors[4] & 256) != 256
          && camera[14] > actors[1] + halfView)) viewX = camera[14] - halfView;
    }
    // Tile index of the focus; the wall scans below start from it.
    int tile = (targetX >> 8) + (targetY >> 8) * camera[11];
    int leftWall = tile;
    // Tile code 64 at or above the focus turns on flag 1024 in flags[0], 65 turns it off, and the
    // flag persists between calls and forces slow follow.
    if (tileBytes[tile] == 64 || tileBytes[tile - camera[11]] == 64) flags[0] |= 1024;
    else if (tileBytes[tile] == 65 || tileBytes[tile - camera[11]] == 65) flags[0] &= -1025;
    if ((flags[0] & 1024) != 0) {
      slowFollow = 1;
    }
    if ((heroFlags & 2048) == 0) {
      // Scan left and right for the bounding wall tiles and keep the view inside them.
      while ((tileBytes[leftWall] & 255) != 15 || (tileFlags[leftWall] >> 24 & 255) != 251) leftWall--;
      // The expression (tile - leftWall) << 4 << 4 converts a tile count into position units, 256
      // per tile. Three tiles to the wall gives 768.
      int limit = (targetX & ~255) - (tile - leftWall << 4 << 4) + 32;
      if (viewX < limit) viewX = limit;
      // Same scan to the right; the 2496-unit term, (117 << 8) / 12 with tileSize 12, keeps the
      // view's right edge at or before the wall.
      int rightWall = tile;
      while ((tileBytes[rightWall] & 255) != 15 || (tileFlags[rightWall] >> 24 & 255) != 251) rightWall++;
      limit = (targetX & ~255) + (rightWall - tile << 4 << 4) - (128 - tileSize + 1 << 8) / tileSize;
      if (viewX > limit) viewX = limit;
    }
    int scan = tile; int rowsUp = 0;
    // Counts rows up to the first wall tile; each row is 256 units, so two rows allow the view to
    // start 512 above the focus row's top.
    while ((tileBytes[scan] & 255) != 15 || (tileFlags[scan] >> 24 & 255) != 251) { scan -= camera[11]; rowsUp++; }
    int topLimit = (targetY & ~255) - (rowsUp << 4 << 4);
    if (viewY < topLimit) viewY = topLimit;
    scan = tile; int rowsDown = 0;
    while ((tileBytes[scan] & 255) != 15 || (tileFlags[scan] >> 24 & 255) != 251) { scan += camera[11]; rowsDown++; }
    // The lower limit keeps 90 / 12 = 7 rows of view, 7 << 8 = 1792 units, above the floor wall.
    int bottomLimit = (targetY & ~255) + (rowsDown << 4 << 4) - (90 / tileSize << 8);
    if (viewY > bottomLimit) viewY = bottomLimit;
    // With tileSize 12 the lowest top edge is camera[12] * 256 - 1941.
    int mapBottom = (camera[12] << 8) - 23296 / tileSize;
    if (viewY > mapBottom) viewY = mapBottom;
    if (viewY < 0) viewY = 0;
    // Horizontal clamps are skipped while the view follows the aim point.
    if ((heroFlags & 2048) == 0) {
      // With tileSize 12 the rightmost left edge is camera[11] * 256 - 2752.
      int mapRight = (camera[11] << 8) - 33024 / tileSize;
      if (viewX > mapRight) viewX = mapRight;
      if (viewX < 0) viewX = 0;
    }
    // Camera at 1000 and target at 2000 give 1500 on the next call and 1750 after that.
    if (camera[9] == -10000) {
      camera[9] = viewX; camera[10] = viewY;
    } else if (slowFollow == 0) {
      camera[9] = (camera[9] + viewX) >> 1; camera[10] = (camera[10] + viewY) >> 1;
    } else {
      // Precedence makes this (viewX - camera[9]) >> 3, so the view closes one eighth of the gap each
      // frame; the branch above closes half of it.
      camera[9] += viewX - camera[9] >> 3; camera[10] += viewY - camera[10] >> 3;
    }
  }

  /**
   * The string spans stringOffsets[index] to stringOffsets[index + 1], so the offsets table
   * needs one more entry than there are strings.
   */
  TextView createItem(int index, byte[] args, int align, int mode, int width) { TextView item = new TextView(midlet); byte[] text; if (args != null) text = midlet.replaceArgs(ThiefMIDlet.stringData, ThiefMIDlet.stringOffsets[index], ThiefMIDlet.stringOffsets[index + 1], args); else { text = new byte[ThiefMIDlet.stringOffsets[index + 1] - ThiefMIDlet.stringOffsets[index]]; System.arraycopy(ThiefMIDlet.stringData, ThiefMIDlet.stringOffsets[index], text, 0, text.length); } item.setText(new String(text, 0, text.length), align, mode, width); return item; }

  /**
   * flags[11] of 0 is play mode; any other value is a menu.
   */
  boolean isIdle() { return flags[11] == 0; }

  /**
   * Rebuilds the views for menu modes 2, 3, 4 and 8; other modes are left as they are.
   */
  void refreshMenu() { switch (flags[11]) { case 2: buildListMenu(-1); break; case 3: buildListMenu(flags[5]); break; case 4: buildListMenu(flags[6]); break; case 8: buildResultMenu(); break; default: break; } }

  /**
   * Clears every view slot and builds the two title views: titleIndex formatted with the level
   * number when flags[7] is nonzero, and messageIndex as plain text. Scroll and selection state
   * restart with each menu.
   */
  void setupLevelMenu(int level, int titleIndex, int messageIndex) {
    for (int i = 0; i < ThiefMIDlet.views.length; i++) ThiefMIDlet.views[i] = null;
    dialogs = new TextView[2];
    dialogs[0] = new TextView(midlet);
    if (flags[7] != 0) {
      // The number is written as ASCII digits: 7 gives the byte 55, and 12 gives 49 then 50.
      byte[] digits; if (level / 10 > 0) { digits = new byte[2]; digits[0] = 49; digits[1] = (byte) (48 + (level - 10)); }
      else { digits = new byte[1]; digits[0] = (byte) (48 + level); }
      dialogs[0] = createItem(titleIndex, digits, 1, 13, 128);
    } else dialogs[0].setText("", 1, 13, 128);
    dialogs[0].color = 11171839;
    dialogs[1] = new TextView(midlet);
    dialogs[1] = createItem(messageIndex, null, 1, 13, 128);
    dialogs[1].color = 11171839;
    ThiefMIDlet.scrollPos = 0; ThiefMIDlet.targetScroll = 0; ThiefMIDlet.selectedIndex = -1; ThiefMIDlet.selectMode = 0; ThiefMIDlet.openSlide = 16; ThiefMIDlet.closeSlide = 0;
  }

  /**
   * Result menu: title 155 with flags[8], message from the high half of flags[9], a mode-12
   * heading from its low half, then text 109 as footer. Views start at slot 2 because layoutMenu
   * keeps 0 and 1 for the scroll bar.
   */
  void buildResultMenu() { int slot = 2; setupLevelMenu(flags[8], 155, flags[9] >> 16); ThiefMIDlet.views[slot++] = createItem(flags[9] & 65535, null, 4, 12, 100); ThiefMIDlet.views[slot++] = createItem(109, null, 1, 13, 100); ThiefMIDlet.views[slot - 1].color = 15658717; layoutMenu(); }

  /**
   * List menu: an optional mode-12 heading, one view per option with bit 0 set (none in mode 4),
   * then footer 109. render expects the footer to be the last non-null view and pairs the n-th
   * option view with the n-th optionPairs entry.
   */
  void buildListMenu(int headingIndex) { int slot = 2; setupLevelMenu(flags[7], 108, flags[4]); if (headingIndex != -1) ThiefMIDlet.views[slot++] = createItem(headingIndex, null, 4, 12, 100); if (flags[11] != 4) { for (int i = 0; i < optionPairs.length; i += 2) { if ((optionPairs[i + 0] & 1) != 0) { ThiefMIDlet.views[slot++] = createItem(optionPairs[i + 1], null, 4, 13, 90); } } } ThiefMIDlet.views[slot] = createItem(109, null, 1, 13, 100); ThiefMIDlet.views[slot].color = 15658717; layoutMenu(); }

  /**
   * Total height is 4 plus each view's height plus 4. Above the 88-pixel window it adds a bar view
   * (mode 7, height 88) and a thumb of height (5192 / total * 3 >> 2) + 5: a total of 176 gives 29
   * * 3 >> 2 = 21, plus 5 = 26.
   */
  public void layoutMenu() { ThiefMIDlet.contentHeight = 4; for (int i = 2; i < ThiefMIDlet.views.length; i++) { if (ThiefMIDlet.views[i] != null) ThiefMIDlet.contentHeight += ThiefMIDlet.views[i].getHeight() + 4; } if (ThiefMIDlet.contentHeight > 88) { ThiefMIDlet.views[0] = new TextView(midlet); ThiefMIDlet.views[0].mode = 7; ThiefMIDlet.views[0].height = 88; ThiefMIDlet.views[1] = new TextView(midlet); ThiefMIDlet.views[1].mode = 8; ThiefMIDlet.views[1].height = (5192 / ThiefMIDlet.contentHeight * 3 >> 2) + 5; } }

  /**
   * Walks every trigger entry in triggerData. Each has three big-endian ints (flags, action
   * offset, token count), then tokens: a condition token is an opcode, type id, record index and
   * operands, an operator token a byte with bit 7 set. The postfix result decides whether the
   * action list at the offset runs, and the walk resumes after the tokens.
   */
  public void runScript() {
    readPos = 0;
    script = triggerData;
    do {
      int result = 0;
      // Entry start, kept so writeInt can patch the flag word.
      int startRead = readPos;
      int entryFlags = ((script[readPos++] & 255) << 24) | ((script[readPos++] & 255) << 16)
          | ((script[readPos++] & 255) << 8) | (script[readPos++] & 255);
      int actionPos = ((script[readPos++] & 255) << 24) | ((script[readPos++] & 255) << 16)
          | ((script[readPos++] & 255) << 8) | (script[readPos++] & 255);
      int tokenCount = ((script[readPos++] & 255) << 24) | ((script[readPos++] & 255) << 16)
          | ((script[readPos++] & 255) << 8) | (script[readPos++] & 255);
      int conditionCount = 0;
      while (tokenCount-- != 0) {
        int opcode = script[readPos++] & 255;
        // Bit 7 marks an operator, pushed raw so the reducer can tell it from a 0 or 1 result; low
        // bits 0 mean AND and 1 OR.
        if ((opcode & 128) != 0) {
          condStack[conditionCount++] = opcode;
        } else {
          int typeId = script[readPos++] & 255;
          int recordIndex = script[readPos++] & 255;
          int[] targetFields;
          int base;
          // Type 5 addresses the per-record arrays directly; other types use the stride from
          // recordSizes, so actor 2 starts at 36 when recordSizes[2] is 18.
          if (typeId == 5) {
            targetFields = enemies[recordIndex]; base = 0;
          } else {
            targetFields = recordTables[typeId]; base = recordIndex * recordSizes[typeId];
          }
          boolean cond = false;
          switch (opcode & 127) {
            case 0: {
              int expected = ((script[readPos++] & 255) << 24) | ((script[readPos++] & 255) << 16)
                  | ((script[readPos++] & 255) << 8) | (script[readPos++] & 255);
              int constMask = ((script[readPos++] & 255) << 24) | ((script[readPos++] & 255) << 16)
                  | ((script[readPos++] & 255) << 8) | (script[readPos++] & 255);
              // Opcode 0 masks field 0 and compares: mask 0x3 with expected 0x1 holds when bit 0
              // is set and bit 1 clear.
              cond = (targetFields[base + 0] & constMask) == expected;
              break;
            }
            case 1: {
              int x = readShort();
              int y = readShort();
              // Opcode 1 holds when the record is on the given tile, comparing whole tiles of x
              // and y.
              cond = (targetFields[base + 1] >> 8) == (x >> 8) && (targetFields[base + 2] >> 8) == (y >> 8);
              break;
            }
            default: {
              // Opcodes 2 to 6 compare field base + offset with a signed int by ==, >, <, >= or
              // <=; any other opcode leaves cond false.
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
      // A single condition and the common a b op triple are decided directly.
      if (conditionCount == 1) result = stack[0] == 1 ? 1 : 0;
      else if (conditionCount == 3) {
        // In the triple the operator's low bits pick OR when nonzero and AND when zero.
        if ((stack[2] & 127) != 0) result = (stack[0] | stack[1]) == 1 ? 1 : 0;
        else result = (stack[0] & stack[1]) == 1 ? 1 : 0;
      } else {
        // Reduce the postfix condition list pass by pass, alternating between the two buffers.
        while (conditionCount != 0) {
          if (conditionCount == 1) {
            result = stack[0] == 1 ? 1 : 0;
            conditionCount = 0;
          } else {
            // Tokens 1, 0, AND, 1, OR reduce to 0, 1, OR on the first pass and to 1 on the second.
            // A list has to reduce to one value, so it needs an odd count of tokens in postfix
            // order.
            int i = 0, j = 0;
            while (i + 2 < conditionCount) {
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
                // Copies one token, so that a reducible triple starting at the next token is still
                // found in this pass; a triple that is not yet reducible waits for a later pass.
                scratch[j++] = stack[i++];
              }
            }
            // The last one or two tokens start no triple and are copied as they are.
            while (i < conditionCount) scratch[j++] = stack[i++];
            conditionCount = j;
            int[] swap = stack;
            stack = scratch;
            scratch = swap;
          }
        }
      }
      // The next entry starts after the tokens, whatever the action list reads.
      int endRead = readPos;
      // Entry flag bit 0 disables a record. Bit 1 calls writeInt with the record start and bit 0
      // set.
      if (result != 0 && (entryFlags & 1) == 0) {
        if ((entryFlags & 2) != 0) writeInt(startRead, entryFlags | 1);
        readPos = actionPos;
        script = actionData;
        // An action list is a count byte, then that many actions: 0 to 2 change a record, 3 starts
        // a cutscene, and other ids do nothing and read no operands.
        int actionCount = script[readPos++] & 255;
        while (actionCount-- > 0) {
          int actionId = script[readPos++] & 255;
          switch (actionId) {
            case 0:
            case 1:
            case 2: {
              int typeId = script[readPos++] & 255;
              int recordIndex = script[readPos++] & 255;
              int[] targetFields;
              int base;
              if (typeId == 5) {
                targetFields = enemies[recordIndex]; base = 0;
              } else {
                targetFields = recordTables[typeId]; base = recordIndex * recordSizes[typeId];
              }
              switch (actionId) {
                case 0: {
                  int setBits = ((script[readPos++] & 255) << 24) | ((script[readPos++] & 255) << 16)
                      | ((script[readPos++] & 255) << 8) | (script[readPos++] & 255);
                  int clearBits = ((script[readPos++] & 255) << 24) | ((script[readPos++] & 255) << 16)
                      | ((script[readPos++] & 255) << 8) | (script[readPos++] & 255);
                  // Bits in clearBits are cleared first, then setBits is ORed in, so a bit named
                  // in both ends up set.
                  targetFields[base + 0] = (targetFields[base + 0] & ~clearBits) | setBits;
                  break;
                }
                case 1: {
                  // Action 1 moves the record to the given x and y.
                  int x = readShort();
                  int y = readShort();
                  targetFields[base + 1] = x; targetFields[base + 2] = y;
                  break;
                }
                case 2: {
                  // Action 2 reads a count, then that many (field offset byte, int) pairs.
                  int fieldCount = script[readPos++] & 255;
                  for (int i = 0; i < fieldCount; i++) {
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
              // Action 3 builds actorState: a flags int, a followed record as signed short, focus
              // x and y, then waypointCount pairs of text id and colour; flags[0] gets 8 while it
              // runs.
              int waypointCount = script[readPos++] & 255;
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
              // With no texts the cutscene starts in its waiting phase.
              if (waypointCount == 0) actorState[0] |= 268435456;
              // Flag 0x4000000 snaps the camera on the next updateCamera.
              if ((actorState[0] & 67108864) != 0) camera[9] = -10000;
              break;
            }
            default:
              break;
          }
        }
      }
      // Restores the trigger position and source after an action list.
      readPos = endRead;
      script = triggerData;
    } while (readPos < script.length);
  }

  /**
   * Draws the menu frame from slices of images[0][37] and the two dialog views; in mode 1 both
   * texts are drawn black.
   */
  public void paintScene(Graphics graphics) {
    Image img = images[0][37];
    // Each border piece is cut from the same image by clipping and offsetting it.
    graphics.setClip(0, 0, 13, 13);
    graphics.drawImage(img, -16, -30, Graphics.TOP | Graphics.LEFT);
    graphics.setClip(0, 13, 31, 29);
    graphics.drawImage(img, 0, 13, Graphics.TOP | Graphics.LEFT);
    int x = 31;
    // Top edge: 16-pixel slices repeated from x 31 to the right edge.
    while (x < 128) {
      graphics.setClip(x, 27, 16, 9);
      graphics.drawImage(img, x, -3, Graphics.TOP | Graphics.LEFT);
      x += 16;
    }
    int y = 29;
    // Left edge: 13-pixel slices repeated down from y 29.
    while (y < 128) {
      graphics.setClip(0, y, 13, 13);
      graphics.drawImage(img, -16, y - 30, Graphics.TOP | Graphics.LEFT);
      y += 13;
    }
    graphics.setClip(0, 0, 128, 128);
    // Colours are saved so the mode-1 black lasts only for this paint.
    int savedColor0 = dialogs[0].color;
    int savedColor1 = dialogs[1].color;
    if (flags[11] == 1) {
      dialogs[0].color = 0; dialogs[1].color = 0;
    }
    dialogs[0].paint(graphics, 0, 2);
    dialogs[1].paint(graphics, 0, 2 + dialogs[0].height);
    dialogs[0].color = savedColor0;
    dialogs[1].color = savedColor1;
  }

  /**
   * Draws one frame. Menu modes 2, 3, 4, 5 and 8 draw the scrolling menu and return; otherwise it
   * draws the play area in rows 21 to 110 with back and front tiles, items behind, animations,
   * actors, items in front, aim, lock and marker overlays, darkness and closing borders, then the
   * HUD bars.
   */
  public void render(Graphics graphics) {
    DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
    // camera[9] and [10] hold the camera in tiles with 8 fractional bits. For example, 0x380 is
    // tile 3 plus 128/256, which gives -(128 * 12 >> 8) = -6 pixels. The 21 skips the top bar.
    int fineOffsetX = -((camera[9] & 0xFF) * tileSize >> 8);
    int fineOffsetY = -((camera[10] & 0xFF) * tileSize >> 8) + 21;
    int cameraTileX = camera[9] >> 8;
    int cameraTileY = camera[10] >> 8;
    graphics.setClip(0, 0, 128, 128);
    // Columns and rows run upward when camera[6] and [7] are below the camera tile and downward
    // otherwise; the draw position steps by tileSize the same way.
    int startCol = (camera[6] < cameraTileX) ? 0 : (camera[11] - 1);
    int endCol = (camera[6] < cameraTileX) ? camera[11] : -1;
    int stepCol = (camera[6] < cameraTileX) ? 1 : -1;
    int startRow = (camera[7] < cameraTileY) ? 0 : (camera[12] - 1);
    int endRow = (camera[7] < cameraTileY) ? camera[12] : -1;
    int stepRow = (camera[7] < cameraTileY) ? 1 : -1;
    int stepX = stepCol * tileSize;
    int stepY = stepRow * tileSize;
    switch (flags[11]) {
      case 2:
      case 3:
      case 4:
      case 5:
      case 8:
        // Menu screens: a scrolling list of entries with check boxes
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(4437);
        graphics.fillRect(0, 0, 128, 128);
        paintScene(graphics);
        graphics.setClip(0, 38, 128, 88);
        // scrollPos is clamped to 0 .. contentHeight - 1.
        if (ThiefMIDlet.scrollPos < 0) {
          ThiefMIDlet.scrollPos = 0;
        } else if (ThiefMIDlet.scrollPos >= ThiefMIDlet.contentHeight) {
          ThiefMIDlet.scrollPos = ThiefMIDlet.contentHeight - 1;
        } 
        int top;
        if (ThiefMIDlet.contentHeight > 88) {
          int overflow = ThiefMIDlet.contentHeight - 88;
          // Content 176 overflows by 88; scrollPos 60 gives 60 * 88 / 165 = 32, so the list starts
          // at 38 - 32 = 6.
          int scroll = ThiefMIDlet.scrollPos * overflow / (ThiefMIDlet.contentHeight - 8 - 3);
          if (scroll > overflow)
            scroll = overflow; 
          top = 38 - scroll;
        } else {
          // Short content is centred: 60 pixels gives (28 >> 1) + 38 = 52.
          top = (88 - ThiefMIDlet.contentHeight >> 1) + 38;
        } 
        int lineY = 4;
        int firstEntry = 2;
        // A mode-12 heading is drawn without a box and moves the options to slot 3.
        if (ThiefMIDlet.views[2].mode == 12) {
          ThiefMIDlet.views[2].paint(graphics, 16, top + lineY);
          lineY += ThiefMIDlet.views[2].getHeight() + 4;
          firstEntry = 3;
        } 
        int entry;
        // Stops at the last non-null view, the footer, which is drawn after the loop without a
        // box.
        for (entry = firstEntry; entry < ThiefMIDlet.views.length && ThiefMIDlet.views[entry + 1] != null; entry++) {
          // Mode 5 draws every option with an empty box in the light colour.
          if (flags[11] == 5) {
            graphics.setColor(15658717);
            graphics.drawRect(16, top + lineY + (ThiefMIDlet.font.getHeight() >> 1) - 2, 4, 4);
            ThiefMIDlet.views[entry].color = 15658717;
          } else if ((optionPairs[((entry - firstEntry) * 2) + 0] & 0x2) != 0) {
            graphics.setColor(6710886);
            ThiefMIDlet.views[entry].color = 6710886;
            graphics.fillRect(16, top + lineY + (ThiefMIDlet.font.getHeight() >> 1) - 2, 4, 4);
          } else {
            graphics.setColor(15658717);
            ThiefMIDlet.views[entry].color = 15658717;
            graphics.drawRect(16, top + lineY + (ThiefMIDlet.font.getHeight() >> 1) - 2, 4, 4);
          } 
          ThiefMIDlet.views[entry].paint(graphics, 24, top + lineY);
          lineY += ThiefMIDlet.views[entry].getHeight() + 4;
        } 
        graphics.setColor(15658717);
        ThiefMIDlet.views[entry].paint(graphics, 16, top + lineY);
        if (ThiefMIDlet.views[0] != null) {
          // Scroll bar and its thumb
          ThiefMIDlet.views[0].paint(graphics, 119, 38);
          // Thumb travel is 64 minus its height: scrollPos 60, content 176 and a 26-pixel thumb
          // give 60 * 38 / 165 = 13.
          int track = 64 - (ThiefMIDlet.views[1]).getHeight();
          int thumb = ThiefMIDlet.scrollPos * track / (ThiefMIDlet.contentHeight - 8 - 3);
          if (thumb > track)
            thumb = track; 
          ThiefMIDlet.views[1].paint(graphics, 119, 50 + thumb);
        } 
        return;
    } 
    // Background of the 90-pixel play area.
    graphics.setClip(0, 21, 128, 90);
    graphics.setColor(13056);
    graphics.fillRect(0, 21, 128, 90);
    // Back tile layer: tile index in the top byte, horizontal flip in bit 7
    int rowY = ((0 - camera[10]) * tileSize >> 8) + startRow * tileSize;
    int row = startRow;
    while (row != endRow) {
      // Rows wholly above or below the play area are skipped.
      if (rowY >= -tileSize && rowY < 90) {
        int cell = row * camera[11] + startCol;
        int colX = ((0 - camera[9]) * tileSize >> 8) + startCol * tileSize;
        int col = startCol;
        while (col != endCol) {
          if (colX >= -tileSize && colX < 128) {
            // Each tileFlags cell packs the back tile in bits 24-31, the front tile in bits 16-23
            // and the attributes in the low byte. A tile value of 255 means no tile.
            int tile = tileFlags[cell] >> 24 & 0xFF;
            int attributes = tileFlags[cell] & 0xFF;
            if (tile != 255) {
              int transform = 0;
              // Bit 7 of the attribute byte mirrors back tiles; the front layer uses bit 6.
              if ((attributes >> 7 & 0x1) == 1)
                transform = DirectGraphics.FLIP_HORIZONTAL;
              if (tileImages[tile] == null) {
                // Tiles without an image are filled with a plain colour
                for (int pair = 0; pair < (tileColors.length >> 1); pair++) {
                  // Only the first matching pair counts; a tile with no image and no pair leaves
                  // the background showing.
                  if (tile == tileColors[pair << 1]) {
                    graphics.setColor(tileColors[(pair << 1) + 1]);
                    graphics.fillRect(colX, rowY + 21, tileSize, tileSize);
                    break;
                  } 
                } 
              } else if (transform != 0) {
                directGraphics.drawImage(tileImages[tile], colX, rowY + 21, Graphics.TOP | Graphics.LEFT, transform);
              } else {
                graphics.drawImage(tileImages[tile], colX, rowY + 21, Graphics.TOP | Graphics.LEFT);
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
    int layerRowY = ((0 - camera[10]) * tileSize >> 8) + startRow * tileSize;
    int layerRow = startRow;
    while (layerRow != endRow) {
      if (layerRowY >= -tileSize && layerRowY < 90) {
        int cell = layerRow * camera[11] + startCol;
        int colX = ((0 - camera[9]) * tileSize >> 8) + startCol * tileSize;
        int col = startCol;
        while (col != endCol) {
          if (colX >= -tileSize && colX < 128) {
            int tile = tileFlags[cell] >> 16 & 0xFF;
            int attributes = tileFlags[cell] & 0xFF;
            if (tile != 255) {
              int transform = 0;
              if ((attributes >> 6 & 0x1) == 1)
                transform = DirectGraphics.FLIP_HORIZONTAL;
              if (tileImages[tile] == null) {
                for (int pair = 0; pair < (tileColors.length >> 1); pair++) {
                  if (tile == tileColors[pair << 1]) {
                    graphics.setColor(tileColors[(pair << 1) + 1]);
                    graphics.fillRect(colX, layerRowY + 21, tileSize, tileSize);
                    break;
                  } 
                } 
              } else if (transform != 0) {
                directGraphics.drawImage(tileImages[tile], colX, layerRowY + 21, Graphics.TOP | Graphics.LEFT, transform);
              } else {
                graphics.drawImage(tileImages[tile], colX, layerRowY + 21, Graphics.TOP | Graphics.LEFT);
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
    // Screen position of the map origin, split into fine and whole-tile parts: camera[9] 0x380
    // gives -6 - 36 = -42.
    int originX = fineOffsetX - ((camera[9] & ~0xFF) * tileSize >> 8);
    int originY = fineOffsetY - ((camera[10] & ~0xFF) * tileSize >> 8);
    // Far edge of the view in units: (140 << 8) / 12 = 2986 past the camera; things within one
    // more tile either side are drawn.
    int viewRight = camera[9] + (128 + tileSize << 8) / tileSize;
    int viewBottom = camera[10] + (90 + tileSize << 8) / tileSize;
    // items holds four ints each: flags, x, y and the drawTile value. This pass draws items with
    // bit 0x8 clear, behind the actors; the pass after the actors draws items with it set. Bits
    // 0x1 and 0x2 hide an item, as does x of -256.
    int index = items.length - 4;
    while (index != -4) {
      int itemX = (items[index + 1] * tileSize >> 8) + originX;
      // Item images are drawn 11 pixels above their position.
      int itemY = (items[index + 2] * tileSize >> 8) + originY - 11;
      if ((items[index + 0] & 0x8) == 0 && (items[index + 0] & 0x1) == 0 && (items[index + 0] & 0x2) == 0 && items[index + 1] != -256 && items[index + 1] >= camera[9] - 256 && items[index + 1] <= viewRight + 256 && items[index + 2] >= camera[10] - 256 && items[index + 2] <= viewBottom + 256)
        drawTile(graphics, items[index + 3], itemX, itemY, true); 
      index -= 4;
    } 
    // Scenery animations with flag 1 clear, drawn with chunk 8 plus bits 16 to 23 of the cursor
    // word.
    index = animations.length - 7;
    while (index != -7) {
      if ((animations[index + 0] & 0x1) == 0 && animations[index + 1] >= camera[9] - 256 && animations[index + 1] <= viewRight + 256 && animations[index + 2] >= camera[10] - 256 && animations[index + 2] <= viewBottom + 256) {
        // The low byte of field 3 is the step s; word 4 + (s >> 2) holds four frame bytes, high
        // byte first. Java masks the shift count to 5 bits, so step 4 shifts by -8 & 31 = 24 and
        // reads the top byte of word 5. drawSprite subtracts 1, hence frame + 1.
        int frame = animations[index + 4 + (animations[index + 3] >> 2 & 0xF)] >> 24 - ((animations[index + 3] & 0xFF) << 3) & 0xFF;
        drawSprite(graphics, directGraphics, 3, 8 + (animations[index + 3] >> 16 & 0xFF), frame + 1, originX, originY, animations[index + 1], animations[index + 2], false, 0, 0, 0, 0);
      } 
      index -= 7;
    } 
    // actors holds 18 ints each and is walked last to first, so the actor at index 0 is drawn on
    // top. Only that actor gets camera[0] and [1], and it never gets the word 8 offset. Frames
    // are looked up before the visibility test, so every actor's type, animation and counters must
    // index frameTable even when off screen.
    index = actors.length - 18;
    while (index != -18) {
      boolean flipped = ((actors[index + 4] & 0x100) == 256);
      byte frame = frameTable[actors[index + 3]][(actors[index + 4] & 0xFF) << 1][actors[index + 5] >> 4 & 0xF];
      if (actors[index + 1] >= camera[9] - 256 && actors[index + 1] <= viewRight + 256 && actors[index + 2] >= camera[10] - 256 && actors[index + 2] <= viewBottom + 256 && (actors[index + 0] & 0x10000000) == 0) {
        int offset = 0;
        // Actors other than offset 0 with 0x400000 are drawn lower by field 8 >> 2 pixels, so they
        // sink as that timer grows.
        if (index != 0 && (actors[index + 0] & 0x400000) != 0)
          offset = actors[index + 8] >> 2; 
        // The frame from row 2a is drawn with chunk type*2+1, then the row 2a+1 frame with chunk
        // type*2 over it.
        drawSprite(graphics, directGraphics, actors[index + 3], (actors[index + 3] << 1) + 1, frame, originX, originY, actors[index + 1], actors[index + 2], flipped, actors[index + 14], offset, (index != 0) ? 0 : camera[0], (index != 0) ? 0 : camera[1]);
        byte upperFrame = frameTable[actors[index + 3]][((actors[index + 4] & 0xFF) << 1) + 1][actors[index + 5] & 0xF];
        if ((upperFrame & 0x7F) >= 100) {
          // Values from 100 on select a pair of frames drawn together
          drawSprite(graphics, directGraphics, actors[index + 3], actors[index + 3] << 1, framePairs[actors[index + 3]][upperFrame - 100 << 1], originX, originY, actors[index + 1], actors[index + 2], flipped, actors[index + 14], offset, (index != 0) ? 0 : camera[0], (index != 0) ? 0 : camera[1]);
          drawSprite(graphics, directGraphics, actors[index + 3], actors[index + 3] << 1, framePairs[actors[index + 3]][(upperFrame - 100 << 1) + 1], originX, originY, actors[index + 1], actors[index + 2], flipped, actors[index + 14], offset, (index != 0) ? 0 : camera[0], (index != 0) ? 0 : camera[1]);
        } else {
          drawSprite(graphics, directGraphics, actors[index + 3], actors[index + 3] << 1, upperFrame, originX, originY, actors[index + 1], actors[index + 2], flipped, actors[index + 14], offset, (index != 0) ? 0 : camera[0], (index != 0) ? 0 : camera[1]);
        } 
      } 
      index -= 18;
    } 
    index = items.length - 4;
    while (index != -4) {
      int itemX = (items[index + 1] * tileSize >> 8) + originX;
      int itemY = (items[index + 2] * tileSize >> 8) + originY - 11;
      if ((items[index + 0] & 0x8) != 0 && (items[index + 0] & 0x1) == 0 && (items[index + 0] & 0x2) == 0 && items[index + 1] != -256 && items[index + 1] >= camera[9] - 256 && items[index + 1] <= viewRight + 256 && items[index + 2] >= camera[10] - 256 && items[index + 2] <= viewBottom + 256)
        drawTile(graphics, items[index + 3], itemX, itemY, true); 
      index -= 4;
    } 
    if ((actors[0] & 0x3000) != 0) {
      // Aiming line with an arrow head
      graphics.setClip(0, 0, 128, 128);
      graphics.setColor(2230794);
      // Aim point in screen pixels; the line runs back along camera[18], [19].
      int aimX = (camera[14] * tileSize >> 8) + originX;
      int aimY = (camera[15] * tileSize >> 8) + originY;
      graphics.drawLine(aimX, aimY, aimX - camera[18], aimY - camera[19]);
      // An eighth of the direction vector and its perpendicular give the two arrowhead strokes,
      // drawn at the far end and again at the aim point in a second colour.
      int headX = camera[18] >> 3;
      int headY = camera[19] >> 3;
      graphics.drawLine(aimX + headX - camera[18], aimY + headY - camera[19], aimX - headY - camera[18], aimY + headX - camera[19]);
      graphics.drawLine(aimX + headX - camera[18], aimY + headY - camera[19], aimX + headY - camera[18], aimY - headX - camera[19]);
      graphics.setColor(7405567);
      graphics.drawLine(aimX + headX, aimY + headY, aimX - headY, aimY + headX);
      graphics.drawLine(aimX + headX, aimY + headY, aimX + headY, aimY - headX);
      // 4202496 is 0x402000, so both bits must be set. Bits 17-18 of camera[13] pick the 8x8
      // cell of images[0][34], and bits 14 up shift it down.
      if ((actors[0] & 0x402000) == 4202496) {
        graphics.setClip(aimX - 4, aimY - 4 + (camera[13] >> 14), 8, 8);
        graphics.drawImage(images[0][34], aimX - 4 - ((camera[13] >> 17 & 0x3) + 1) * 8, aimY - 4 + (camera[13] >> 14), Graphics.TOP | Graphics.LEFT);
      } 
    } 
    graphics.setClip(0, 21, 128, 90);
    // The context icon above the actor shows when slot 8 is selected with an action in the high
    // half of camera[2], unless 0x20000 or flags[0] 0x80 is set.
    if ((actors[0] & 0x20000) == 0 && (flags[0] & 0x80) == 0 && (camera[2] & 0x1F) == 8 && (camera[2] >> 16) != 0) {
      // Icon of the selected item above the player
      int iconX = (actors[1] * tileSize >> 8) - 8 + originX;
      int iconY = (actors[2] * tileSize >> 8) - 42 + originY;
      int icon = itemInfo[camera[2] >> 16] >> 8 & 0xFF;
      int iconSize = 16;
      // Icon 1 is drawn from image 45; icons 2 to 7 use 12-pixel cells and the rest 16-pixel
      // cells.
      if (icon == 1)
        icon = 45; 
      if (icon >= 2 && icon <= 7)
        iconSize = 12; 
      graphics.setClip(iconX, iconY, iconSize, iconSize);
      graphics.drawImage(images[0][icon], iconX - (itemInfo[camera[2] >> 16] & 0x1F) * iconSize, iconY, Graphics.TOP | Graphics.LEFT);
    } 
    if ((actors[0] & 0x20000) != 0) {
      // Lock pins while picking a lock
      int lockInfo = 0;
      // The high half of camera[26] is 4 for a door or 6 for a container, and the low half is
      // the record offset. Any other value leaves lockInfo at 0, so no pins are drawn.
      if (camera[26] >> 16 == 4) {
        lockInfo = doors[(camera[26] & 0xFFFF) + 4];
      } else if (camera[26] >> 16 == 6) {
        lockInfo = objects[(camera[26] & 0xFFFF) + 4];
      } 
      // Pin row position: more than 3 pins add 10 per pin beyond one, so 5 pins give x = (128 -
      // 60) >> 1 = 34, 3 pins (128 - 40) >> 1 = 44, and 2 pins 44 + 5 = 49.
      int extraWidth = (lockInfo >> 16 > 3) ? ((lockInfo >> 16) * 10 - 10) : 0;
      int pinsX = 128 - (40 + ((extraWidth != 0) ? (extraWidth - 20) : 0)) >> 1;
      Image image = images[0][32];
      if ((lockInfo >> 16) == 2)
        pinsX += 5; 
      for (int pin = 0; pin < (lockInfo >> 16); pin++) {
        graphics.setClip(pinsX + 5 + pin * 10, 28, 10, 12);
        // Entered pins, below the count in bits 16 to 23 of camera[25], show cell 5 while 0x40000
        // is set and cell 0 otherwise; the current pin cycles through cells 1 to 4 with the tick;
        // later pins show cell 0.
        if (pin < (camera[25] >> 16)) {
          graphics.drawImage(image, pinsX + 5 + (pin - (((actors[0] & 0x40000) != 0) ? 5 : 0)) * 10, 28, Graphics.TOP | Graphics.LEFT);
          continue;
        } 
        if (pin == (camera[25] >> 16)) {
          graphics.drawImage(image, pinsX + 5 + (pin - ((ThiefMIDlet.tick & 0x3) + 1)) * 10, 28, Graphics.TOP | Graphics.LEFT);
          continue;
        } 
        graphics.drawImage(image, pinsX + 5 + pin * 10, 28, Graphics.TOP | Graphics.LEFT);
      } 
    } 
    if ((actors[0] & 0x4000) != 0) {
      int markX = (camera[14] * tileSize >> 8) + originX;
      int markY = (camera[15] * tileSize >> 8) + originY;
      // tick & 7 minus 3 runs -3 to 4, so the inset pulses 3, 2, 1, 0, 1, 2, 3, 4.
      int pulse = (ThiefMIDlet.tick & 0x7) - 3;
      int inset = (pulse < 0) ? -pulse : pulse;
      if ((actors[0] & 0x18000) != 0) {
        // effects holds four records of state, x and y, and state 0 draws nothing. After the loop,
        // markX and markY hold the last live marker, or the aim point if there is none; the
        // 0x10000 cell below uses them.
        for (int marker = 0; marker < 4; marker++) {
          if (effects[marker * 3 + 0] != 0) {
            markX = (effects[marker * 3 + 1] * tileSize >> 8) + originX;
            markY = (effects[marker * 3 + 2] * tileSize >> 8) + originY;
            graphics.setClip(markX - 2, markY - 2, 8, 8);
            // Mark state 4 shows cell 1 of image 34 and state 1 shows cell 4.
            graphics.drawImage(images[0][34], markX - 2 - 8 * (5 - effects[marker * 3 + 0]), markY - 2, Graphics.TOP | Graphics.LEFT);
          } 
        } 
        if ((actors[0] & 0x10000) != 0) {
          graphics.setClip(markX, markY, 4, 4);
          graphics.drawImage(images[0][34], markX - 2, markY - 2, Graphics.TOP | Graphics.LEFT);
        } 
      } else {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(-65281);
        graphics.drawRect(markX + inset, markY + inset, tileSize - 1 - (inset << 1), tileSize - 1 - (inset << 1));
      } 
    } 
    if ((actors[0] & 0x20) != 0 && (actors[0] & 0x3000) == 0) {
      // Target box, coloured by the camera[13] level
      int boxX = (camera[20] * tileSize >> 8) + originX - (tileSize >> 1);
      int boxY = (camera[21] * tileSize >> 8) + originY - (tileSize >> 1);
      int pulse = (ThiefMIDlet.tick & 0x7) - 3;
      int inset = (pulse < 0) ? -pulse : pulse;
      // The box is green below 16 in the high half of camera[13], magenta below 40, and red
      // otherwise. setColor ignores the alpha byte.
      if ((camera[13] >> 16) < 16) {
        graphics.setColor(-16711936);
      } else if ((camera[13] >> 16) < 40) {
        graphics.setColor(-65281);
      } else {
        graphics.setColor(-65536);
      } 
      graphics.setClip(boxX, boxY, tileSize, tileSize);
      graphics.drawRect(boxX + inset, boxY + inset, tileSize - 1 - (inset << 1), tileSize - 1 - (inset << 1));
    } 
    int shade = actors[14];
    if ((actors[0] & 0x800) != 0)
      shade = camera[28]; 
    // The bars are a grey set by the low byte of actors[14], or of camera[28] in darkness.
    int barColor = 0xFF000000 | (shade & 0xFF) << 16 | (shade & 0xFF) << 8 | shade & 0xFF;
    // These equal originY and originX above, recomputed from camera[10] and [9].
    int screenOriginY = -((camera[10] & 0xFF) * tileSize >> 8) + 21 - ((camera[10] & ~0xFF) * tileSize >> 8);
    int screenOriginX = -((camera[9] & 0xFF) * tileSize >> 8) - ((camera[9] & ~0xFF) * tileSize >> 8);
    int playerY = (actors[2] * tileSize >> 8) + screenOriginY;
    int playerX = (actors[1] * tileSize >> 8) + screenOriginX;
    if ((actors[0] & 0x800) != 0) {
      // Darkness around the player with a light cone image
      Image image = images[0][31];
      // The cone image starts 28 pixels above the actor's base; black fills the area above it, the
      // columns left of 47 and from 81, and a block under the 34-pixel gap.
      playerY -= 28;
      graphics.setColor(0);
      graphics.setClip(0, 21, 128, 90);
      graphics.fillRect(0, 0, 128, playerY);
      graphics.fillRect(0, playerY, 47, 90 - playerY + 21);
      graphics.fillRect(81, playerY, 64, 90 - playerY + 21);
      graphics.fillRect(47, playerY + 34, 34, 45);
      graphics.drawImage(image, 64, playerY, Graphics.TOP | Graphics.HCENTER);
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
    // HUD bars: 21 pixels on top and 17 at the bottom, in barColor.
    graphics.fillRect(0, 0, 128, 21);
    graphics.fillRect(0, 111, 128, 17);
    // Icon 23 by default; level 0x40 gives 22 unless flag 0x2 is set, 0x80 gives 22 with it and 21
    // without, and 0xC0 gives 21.
    int stateIcon = 23;
    boolean altState = ((actors[0] & 0x2) != 0);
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
    graphics.drawImage(images[0][stateIcon], 84, 115, Graphics.TOP | Graphics.HCENTER);
    graphics.setColor(-6710887);
    graphics.drawRect(108, 1, 19, 19);
    graphics.setColor(-10066330);
    graphics.drawRect(109, 2, 17, 17);
    // Pips from the low nibble of actors[15]: 15 gives 1536 >> 8 = 6 and 8 gives 819 >> 8 = 3.
    int hitPointsFilled = 1536 * (actors[15] & 0xF) / 15 >> 8;
    int hitPointWidth = images[0][30].getWidth();
    for (int pip = 0; pip < hitPointsFilled; pip++)
      graphics.drawImage(images[0][30], 11 + pip * hitPointWidth, 113, Graphics.TOP | Graphics.LEFT); 
    // Selected item box, sliding while the selection changes
    graphics.setClip(110, 2, 16, 17);
    // camera[2] low half: bits 0 to 4 wheel slot, 5 and 6 slide counter, bit 7 slide direction;
    // its high half is the context action.
    int itemCode = camera[2] & 0xFFFF;
    byte count = counters[itemCode & 0x1F];
    // Slide counter 3, 2, 1, 0 maps to 12, 8, 4 and 0 pixels, up or down by bit 7.
    int slide = (camera[2] & 0x60) >> 3;
    int slideOffset = ((itemCode & 0x80) != 0) ? slide : -slide;
    // Slots 0 and 7 show no number.
    if ((itemCode & 0x1F) == 0 || (itemCode & 0x1F) == 7)
      count = -1; 
    if ((itemCode & 0x1F) == 8 && (camera[2] >> 16) != 0) {
      itemCode = itemInfo[camera[2] >> 16];
      // Icons 2 to 7 with cell 0 take their count from counters 9 to 14.
      if (itemCode >> 8 >= 2 && itemCode >> 8 <= 7 && (itemCode & 0xFF) == 0)
        count = counters[(itemCode >> 8) - 2 + 9]; 
    } 
    // Bits 8 to 15 of the code pick the strip, 0 meaning strip 44, and the low 5 bits the cell;
    // slot 8 with an action takes its code from itemInfo.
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
    graphics.drawImage(images[0][heldIcon], 110 - (itemCode & 0x1F) * heldIconSize, 3 + slideOffset, Graphics.TOP | Graphics.LEFT);
    // camera[4] holds the word from before the last rotation.
    int previousCode = camera[4] & 0xFFFF;
    if (slideOffset != 0) {
      if ((previousCode & 0x1F) == 8 && (camera[4] >> 16) != 0)
        previousCode = itemInfo[camera[4] >> 16]; 
      // The previous item, from its own strip and size, is offset 16 pixels against the
      // direction of this rotation so that both icons slide together.
      int previousIcon = previousCode >> 8 & 0xFF;
      int previousIconSize = previousIcon >= 2 && previousIcon <= 7 ? 12 : 16;
      if (previousIcon < 2)
        previousIcon += 44;
      graphics.drawImage(images[0][previousIcon], 110 - (previousCode & 0x1F) * previousIconSize, 3 + slideOffset + (((camera[2] & 0x80) != 0) ? -16 : 16), Graphics.TOP | Graphics.LEFT);
    } 
    graphics.setClip(0, 0, 128, 128);
    // Counter digits come from image 47, 4 pixels per digit: the high nibble of actors[15] at x 17
    // and the selected count at x 101.
    graphics.drawImage(images[0][48], 0, 3, Graphics.TOP | Graphics.LEFT);
    graphics.setClip(17, 3, 4, 8);
    graphics.drawImage(images[0][47], 17 - (actors[15] >> 4 << 2), 3, Graphics.TOP | Graphics.LEFT);
    if (count != -1) {
      graphics.setClip(101, 12, 4, 8);
      graphics.drawImage(images[0][47], 101 - (count << 2), 12, Graphics.TOP | Graphics.LEFT);
    } 
    // The banner image index is phase itself.
    byte banner = phase;
    graphics.setClip(39, 1, 49, 18);
    graphics.drawImage(images[0][banner], 39, 1, Graphics.TOP | Graphics.LEFT);
    if (messageBox != null) {
      graphics.setClip(0, 0, 128, 128);
      messageBox.paint(graphics, 0, 0);
    } 
  }

    // High byte of tile selects the image, low byte the 12-pixel column inside it
    public void drawTile(Graphics graphics, int tile, int x, int y, boolean clip) {
        if (clip) {
            // A 12x12 clip shows a single cell of the strip.
            graphics.setClip(x, y, 12, 12);
        }
        graphics.drawImage(images[0][tile >> 8 & 0xff], x - (tile & 0xff) * 12, y, Graphics.TOP | Graphics.LEFT);
    }

    // Draws a one-bit sprite frame through DirectGraphics, colouring set bits and optionally mirroring it
    public void drawSprite(Graphics graphics, DirectGraphics directGraphics, int reserved, int sprite, int frame,
            int originX, int originY, int posX, int posY, boolean flip, int shade, int offsetY, int scrollX,
            int scrollY) {
        // Chunk 12 is never loaded, so sprite 12 is a fixed image placed 6 pixels left of and 10
        // above the position.
        if (sprite == 12) {
            int x = (posX * tileSize >> 8) - 6 + originX;
            int y = (posY * tileSize >> 8) - 10 + originY;
            graphics.setClip(x + scrollX, y + scrollY, 12, 12);
            graphics.drawImage(images[0][49], x + scrollX, y + scrollY, Graphics.TOP | Graphics.LEFT);
            return;
        }
        // Bit 7 of the frame byte mirrors that frame relative to the actor's facing.
        if ((frame & 0x80) != 0) {
            flip = !flip;
        }
        // Frame numbers start at 1 in the frame rows.
        int frameIndex = (frame & 0x7f) - 1;
        int frameX = spriteInfo[sprite][2 + (frameIndex << 2)];
        int frameY = spriteInfo[sprite][2 + (frameIndex << 2) + 1] + offsetY;
        byte frameWidth = spriteInfo[sprite][2 + (frameIndex << 2) + 2];
        byte frameHeight = spriteInfo[sprite][2 + (frameIndex << 2) + 3];
        // The sprite box is centred on x, and its bottom sits 2 pixels below y.
        int left = (posX * tileSize >> 8) - (spriteInfo[sprite][0] >> 1) + originX;
        int top = (posY * tileSize >> 8) - (spriteInfo[sprite][1] - 2) + originY;
        // Clip vertically to the play area between rows 21 and 111
        int clipTop = 21 > top + scrollY ? 21 : top + scrollY;
        // Anything past row 111 is cut; a box starting below it gets a negative height and nothing
        // is drawn.
        int clipHeight = 111 > top + scrollY + spriteInfo[sprite][1] ? spriteInfo[sprite][1]
                : 111 - (top + scrollY);
        if (clipHeight < 0) {
            return;
        }
        graphics.setClip(left + scrollX, clipTop, spriteInfo[sprite][0], clipHeight);
        if (flip) {
            // Mirrors the frame within the box: box 24, frame x 3 and width 10 move it to 24 - 3 -
            // 10 = 11.
            frameX = spriteInfo[sprite][0] - frameX - frameWidth;
        }
        // ARGB4444: chunks below 8 get a grey of (shade >> 7 & 0xF) per channel with full alpha,
        // so shade 0xC080 gives 1 and 0xF111; chunks 8 to 11 and the rest use two fixed colours.
        short color = (short) (sprite < 8 ? 0xf000 | (shade >> 7 & 0xf) << 8 | (shade >> 7 & 0xf) << 4 | shade >> 7 & 0xf
                : sprite < 12 ? 65521 : 63620);
        int pixel = 0;
        // Each data byte becomes 8 pixels, most significant bit first, and clear bits give 0,
        // which is transparent; rows are frameWidth pixels, so bits run on across row ends.
        for (int row = 0; row < animData[sprite][frameIndex].length; row++) {
            for (int bit = 7; bit != -1; bit--) {
                short value = (animData[sprite][frameIndex][row] >> bit & 1) != 0 ? color : (short) 0;
                pixelBuffer[pixel++] = value;
            }
        }
        // drawPixels does the mirroring; the offset change above only moves the frame within the
        // box.
        directGraphics.drawPixels(pixelBuffer, true, 0, frameWidth, left + frameX + scrollX, top + frameY + scrollY,
                frameWidth, frameHeight, flip ? DirectGraphics.FLIP_HORIZONTAL : 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }

    /**
     * Mode 2 lists the options without a heading; fire in handleInput returns to play.
     */
    public void showObjectives() {
        flags[11] = 2;
        buildListMenu(-1);
    }

    /**
     * flags[0] bit 0x80 also blocks the wheel, item use, the context icon and the
     * stolen-percentage count.
     */
    public boolean isStateFlagSet() {
        return (flags[0] & 0x80) != 0;
    }

    /**
     * Counts a picked-up item by kind: high byte 0 raises counters[low byte], a key kind raises
     * its key counter, and 2050 raises the high nibble of actors[15]. Kinds 2 to 7 with a nonzero
     * low byte change nothing here; they are summed from item flags when the level ends.
     */
    public void addItem(int item) {
        if (item >> 8 >= 2 && item >> 8 <= 7 && (item & 0xff) == 0) {
            // Types 2 to 7 with index 0 count into counters[9] to [14].
            counters[(item >> 8) - 2 + 9]++;
        } else if (item >> 8 == 0) {
            counters[item & 0xff]++;
        } else if (item == 2050) {
            // High nibble of actors[15] counts these pickups
            int low = actors[15] & 0xf;
            int count = (actors[15] & 0xf0) >> 4;
            count++;
            // Keeps the low nibble, so 0x23 becomes 0x33 and bombCount becomes 3.
            actors[15] = (count << 4) + low;
            bombCount = count;
        }
    }

    /**
     * Builds a message box with the item icon: string 100 or 101 plus a name from 78 for kind 0,
     * 99 plus kind text from 72 and name from 66 for kinds 2 to 7, and 100 plus a name from 86 or
     * 89 for kinds 8 and 9.
     */
    public void showItemMessage(int item) {
        messageBox = new TextView(midlet);
        messageBox.setIcon(item);
        String text = null;
        switch (item >> 8) {
            case 0:
                text = new StringBuffer().append(midlet.getString(flags[11] == 7 ? 101 : 100)).append(" ")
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
        messageBox.setText(text, 1, 3, 96);
    }

    // Advances a packed pair of frame indices (high and low nibble), wrapping to 0 when both reach their ends
    public int nextFrame(byte[][] frames, int animation, int current) {
        int first = current >> 4 & 0xf;
        int second = current & 0xf;
        // With rows of 4 and 2 frames the cursor goes 0x00, 0x11, 0x21, 0x31, then back to 0x00;
        // each nibble waits at its last frame until both have arrived.
        int firstLast = frames[(animation & 0xff) << 1].length - 1;
        int secondLast = frames[((animation & 0xff) << 1) + 1].length - 1;
        if (first == firstLast && second == secondLast) {
            second = 0;
            first = 0;
        } else {
            if (first < firstLast) {
                first++;
            }
            if (second < secondLast) {
                second++;
            }
        }
        return (first & 0xf) << 4 | second & 0xf;
    }

    /**
     * Steps the larger nibble down, or both when equal: 0x31, 0x21, 0x11, 0x00. At 0x00 both
     * become 15, giving 0xFF.
     */
    public int previousFrame(byte[][] frames, int animation, int current) {
        int first = current >> 4 & 0xf;
        int second = current & 0xf;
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

    /**
     * Packs each row's last index: rows of 4 and 2 frames give 0x31. Rows longer than 16 wrap in
     * the 4-bit fields.
     */
    public int lastFrame(byte[][] frames, int animation) {
        return (frames[(animation & 0xff) << 1].length - 1 & 0xf) << 4
                | frames[((animation & 0xff) << 1) + 1].length - 1 & 0xf;
    }

    /**
     * Runs one game step: latches keys and updates the message box, then runs the death sequence,
     * a menu mode, or play. Play covers updateEntities, the offset-0 actor's animation and
     * movement, the wheel and context actions, projectiles and targeting, timers, doors, objects,
     * the other actors' sight and hit tests, pickups, scenery, runScript, the cutscene, level end
     * or reload, and updateCamera.
     */
    public void handleInput() {
        // Slots 12 to 16 are up, down, left, right and fire from setKey; keyMap adds each action's
        // remapped key.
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
        leftPressed |= upLeftPressed || downLeftPressed;
        rightPressed |= upRightPressed || downRightPressed;
        // Any of the 19 slots held counts as input.
        int noKey = 1;
        for (int key = 0; key < 19; key++) {
            if (ThiefMIDlet.keyStates[key]) {
                noKey = 0;
            }
        }
        // No key held, or a cutscene running, drops every direction and fire flag for this step;
        // climbPressed is left as it is.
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
        if (messageBox != null) {
            // scroll runs from 0 to 256 as openTicks counts frames. Example: height 2 and width 96 give
            // a divisor of (3 * 96) >> 6 = 4, so scroll reaches 256 at openTicks 4. (height + 1) * width
            // must be at least 64, or the divisor is zero.
            messageBox.scroll = (++messageBox.openTicks << 8) / ((messageBox.getHeight() + 1) * messageBox.width >> 6);
            // Fire only closes the box once openTicks is past 4, so the press that opened it does not
            // close it at once.
            if (messageBox.scroll >= 256
                    || (ThiefMIDlet.keyStates[16] || ThiefMIDlet.keyStates[ThiefMIDlet.keyMap[4]]) && messageBox.openTicks > 4) {
                // Closing also drops the fire press so it cannot act in the same step.
                firePressed = false;
                messageBox = null;
                resetKeys();
            }
            // A mode-3 box pauses play until it closes.
            if (messageBox != null && messageBox.mode == 3) {
                return;
            }
        }
        // death animation
        if ((actors[0] & 0x8000000) != 0) {
            // During the death sequence flags[0] 0x20 is cleared, the colour keeps easing, and
            // field 8 counts to 24 steps.
            flags[0] &= ~0x20;
            adjustColor(0);
            if (++actors[8] == 24) {
                actors[0] &= 0xf7ffffff;
                statistics[4]++;
                // With the high nibble of actors[15] at 0, flags[0] gets 0x40 and the midlet
                // switches to screen 36; otherwise the actor respawns.
                if ((actors[15] & 0xf0) >> 4 <= 0) {
                    flags[0] |= 0x40;
                    midlet.setScreen(36);
                } else {
                    messageBox = null;
                    actorState = null;
                    // Respawn uses the level record chosen by the low byte of flags[10], 5 ints
                    // per record.
                    int levelOffset = (flags[10] & 0xff) * 5;
                    actors[1] = levels[levelOffset + 1];
                    actors[2] = levels[levelOffset + 2];
                    camera[9] = -10000;
                    // updateCamera after the reset snaps the view, and the next lines overwrite it
                    // with fixed offsets: 1728 units above and 1365 to the left of the actor.
                    updateCamera();
                    camera[10] = actors[2] - (90 + tileSize * 6 << 7) / tileSize;
                    camera[9] = actors[1] - 16384 / tileSize;
                    actors[4] = levels[levelOffset + 3];
                    actors[5] = levels[levelOffset + 4];
                    actors[0] |= 0x400;
                    actors[0] &= ~8;
                    // Clears the trail bits 1, 2, 4 and 8 that the actor leaves in tileFlags and
                    // that chasing actors follow in updateEntities.
                    for (int tile = 0; tile < tileFlags.length; tile++) {
                        tileFlags[tile] &= ~0xf;
                    }
                    // Other actors with 0x100 and without 0x40 go back to AI state 5 with queued
                    // action 1 and a fresh timer, and type 1 drops 0x2000; 0x100 itself stays
                    // while flags[0] 0x200 is set.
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
        // In a menu mode fire advances it: 2 and 3 return to play, 3 with a sound, 4 and 5 switch
        // to screen 16, and 8 moves on to the mode-3 list. Up and down scroll by 12 only when a
        // scroll bar exists.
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
            if (ThiefMIDlet.views[0] != null) {
                if (downPressed) {
                    ThiefMIDlet.scrollPos += 12;
                }
                if (upPressed) {
                    ThiefMIDlet.scrollPos -= 12;
                }
            }
            return;
        }
        // Slot 11 (star) returns to the midlet's menu, dropping any cutscene or message.
        if (ThiefMIDlet.keyStates[11]) {
            actorState = null;
            messageBox = null;
            midlet.returnToMenu();
            return;
        }
        // statistics[0] counts play steps.
        statistics[0]++;
        updateEntities();
        int handled = 0;
        int lastFrame = lastFrame(frameTable[actors[3]], actors[4]);
        // Flag 0x2 is recomputed here each step: on while animation 13 is at its last frame; many
        // branches below test it.
        if ((actors[4] & 0xff) == 13 && actors[5] == lastFrame) {
            actors[0] |= 2;
        } else {
            actors[0] &= ~2;
        }
        // Animation 9 advances every other tick and at its last frame starts the death sequence
        // above.
        if ((actors[4] & 0xff) == 9 && (flags[0] & 0x80) == 0) {
            if ((actors[0] & 0x8000000) == 0) {
                if ((ThiefMIDlet.tick & 1) == 0) {
                    actors[5] = nextFrame(heroFrames, actors[4], actors[5]);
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
        // dir is +1 when bit 8 of actors[4] is clear and -1 when set.
        int dir = 1 - (actors[4] >> 7 & 2);
        // advance the hero's animation
        switch (actors[4] & 0xff) {
            case 0:
            case 6:
            case 7:
            case 10:
            case 23:
            case 32:
                if ((ThiefMIDlet.tick & 1) == 0) {
                    actors[5] = nextFrame(frameTable[actors[3]], actors[4], actors[5]);
                }
                break;
            case 1:
                // camera[8] is a speed factor for the step computed after this switch, 1 for
                // walking and 3 for running; it is reset to 0 afterwards.
                camera[8] = 1;
                actors[5] = nextFrame(frameTable[actors[3]], actors[4], actors[5]);
                actors[0] &= ~0x406;
                // camera[5] records the cursor at the first idle step while walking; a new press
                // within 4 frames of it turns the walk into run state 3 further down.
                if (keysIdle && camera[5] == -1) {
                    camera[5] = actors[5];
                }
                break;
            case 2:
                actors[5] = nextFrame(frameTable[actors[3]], actors[4], actors[5]);
                if (actors[5] == 0) {
                    // When the turn wraps to 0 the facing bit flips and the state returns to 10 or
                    // 0, chosen by flag 8.
                    actors[4] = actors[4] & ~0xff | ((actors[0] & 8) != 0 ? 10 : 0);
                    actors[4] ^= 0x100;
                    actors[5] = 0;
                }
                handled = 1;
                break;
            case 3:
                camera[8] = 3;
                actors[5] = nextFrame(frameTable[actors[3]], actors[4], actors[5]);
                break;
            case 4:
            case 5:
                camera[8] = 1;
                actors[5] = nextFrame(frameTable[actors[3]], actors[4], actors[5]);
                break;
            case 8:
                actors[5] = nextFrame(heroFrames, actors[4], actors[5]);
                if (actors[5] == 0) {
                    actors[4] = actors[4] & ~0xff | ((actors[0] & 8) != 0 ? 10 : 0);
                }
                handled = 1;
                break;
            case 11:
                camera[8] = 1;
                if ((ThiefMIDlet.tick & 1) == 0) {
                    actors[5] = nextFrame(heroFrames, actors[4], actors[5]);
                }
                if (keysIdle && camera[5] == -1) {
                    camera[5] = actors[5];
                }
                break;
            case 12:
                actors[5] = nextFrame(heroFrames, actors[4], actors[5]);
                if (actors[5] == 0) {
                    actors[4] = actors[4] & ~0xff | 0xa;
                    break;
                }
                handled = 1;
                // One frame before the end, other actors on the same row with nonzero type bits
                // and the reach flag 0x8000 are hit for 2; field 8 gets -2 to -5, which blocks the
                // hit-box test until it climbs back to 0.
                if ((actors[5] & 0xf) == (lastFrame & 0xf) - 1) {
                    for (int other = actors.length - 18; other != 0; other -= 18) {
                        if (actors[2] >> 8 == actors[other + 2] >> 8 && (actors[other + 3] & 3) != 0
                                && (actors[other + 0] & 0x8000) != 0) {
                            midlet.playSound(1);
                            actors[8] = -(2 + randomBelow(4));
                            if (hitActor(other, 2)) {
                                statistics[6]++;
                                statistics[11]++;
                            }
                        }
                    }
                }
                break;
            case 13:
                if ((actors[0] & 0x80400) != 0) {
                    if (actors[5] != lastFrame) {
                        actors[5] = nextFrame(frameTable[actors[3]], actors[4], actors[5]);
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
                        actors[5] = previousFrame(frameTable[actors[3]], actors[4], actors[5]);
                        if (actors[5] == 0) {
                            // Once the reverse reaches frame 0, the follow-up state is chosen by
                            // priority. 0x80 gives state 18. 0x100 gives state 19 and 0x200 state
                            // 21, with the aim point 192 toward higher columns and 352 above the
                            // hero.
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
                                actors[4] = actors[4] & ~0xff | 0x15;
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
                if ((actors[0] & 0x10) != 0) {
                    if ((actors[5] & 0xf) < 1) {
                        actors[5] = nextFrame(frameTable[actors[3]], actors[4], actors[5]);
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
                        actors[5] = nextFrame(heroFrames, actors[4], actors[5]);
                        handled = 1;
                        break;
                    }
                    actors[4] = actors[4] & ~0xff | 0xf;
                    actors[5] = 0;
                    actors[0] |= 0x20;
                    break;
                }
                if ((actors[0] & 0x40) != 0) {
                    if (actors[5] == 0) {
                        actors[4] = actors[4] & ~0xff | 0xd;
                        actors[0] |= 4;
                        actors[5] = 17;
                        camera[13] = -1;
                    } else {
                        actors[5] = previousFrame(heroFrames, actors[4], actors[5]);
                    }
                    handled = 1;
                }
                break;
            case 15:
            case 16:
            case 17:
                if ((actors[0] & 0x1000) != 0 && actors[5] != lastFrame) {
                    actors[5] = nextFrame(heroFrames, actors[4], actors[5]);
                    handled = 1;
                }
                break;
            case 18:
                actors[5] = nextFrame(heroFrames, actors[4], actors[5]);
                if (actors[5] == 0) {
                    actors[4] = actors[4] & ~0xff | ((actors[0] & 8) != 0 ? 10 : 0);
                    actors[5] = 0;
                }
                handled = 1;
                break;
            case 19:
            case 21:
                if (actors[5] != lastFrame) {
                    actors[5] = nextFrame(heroFrames, actors[4], actors[5]);
                    if ((actors[0] & 0x4000) == 0) {
                        actors[0] |= 0x4000;
                    }
                    handled = 1;
                }
                break;
            case 20:
            case 22:
                actors[5] = nextFrame(heroFrames, actors[4], actors[5]);
                if (actors[5] == 0) {
                    actors[4] = actors[4] & ~0xff | ((actors[0] & 8) != 0 ? 10 : 0);
                    actors[5] = 0;
                }
                handled = 1;
                break;
            case 24:
                actors[5] = nextFrame(heroFrames, actors[4], actors[5]);
                if (actors[5] == 0) {
                    actors[4] = actors[4] & ~0xff | 0x19;
                    actors[5] = 0;
                }
                break;
            case 25:
            case 28:
                if ((ThiefMIDlet.tick & 3) == 0) {
                    actors[5] = nextFrame(heroFrames, actors[4], actors[5]);
                }
                break;
            case 27:
                if ((ThiefMIDlet.tick & 1) == 0) {
                    actors[5] = nextFrame(heroFrames, actors[4], actors[5]);
                }
                if (actors[5] == 0) {
                    actors[4] = actors[4] & ~0xff | 0x1c;
                    actors[5] = 0;
                    phase = 17;
                }
                break;
            case 29:
                if ((ThiefMIDlet.tick & 1) == 0) {
                    actors[5] = nextFrame(heroFrames, actors[4], actors[5]);
                }
                if (actors[5] == 0) {
                    actors[0] |= 0x400;
                    actors[4] = actors[4] & ~0xff | 0xd;
                    actors[0] &= ~0x100000;
                    phase = 13;
                    int other = actors[6] & 0xff;
                    if (actors[other + 6] != -1) {
                        int itemIndex = (actors[other + 6] & 0xff) * 4;
                        items[itemIndex + 1] += actors[other + 1];
                        items[itemIndex + 2] += actors[other + 2];
                        items[itemIndex + 0] |= 1;
                        actors[other + 6] = -1;
                        addItem(items[itemIndex + 3]);
                        showItemMessage(items[itemIndex + 3]);
                        midlet.playSound(3);
                        statistics[5]++;
                    }
                    handled = 1;
                }
                break;
            case 30:
                if (actors[5] != lastFrame) {
                    actors[5] = nextFrame(heroFrames, actors[4], actors[5]);
                }
                if (actors[5] == lastFrame && (actors[0] & 0x200000) == 0) {
                    actors[0] |= 0x200000;
                    flags[0] |= 0x4000;
                    camera[9] = -10000;
                }
                handled = 1;
                break;
            case 31:
                actors[5] = nextFrame(heroFrames, actors[4], actors[5]);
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
                if (tileBytes[tilePos + dir] == 15) {
                    actors[4] = actors[4] & ~0xff | 0;
                    actors[5] = 0;
                    handled = 1;
                    break;
                }
                actors[1] += step;
                break;
            case 4:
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
        int pos = (actors[1] >> 8) + camera[11] * (actors[2] >> 8);
        int facing = 1 - (actors[4] >> 7 & 2);
        int aheadAbovePos = pos + facing - camera[11];
        int aheadAbove = aheadAbovePos >= 0 && aheadAbovePos < tileBytes.length ? tileBytes[aheadAbovePos] & 0xff : 0;
        int aheadBelowPos = pos + facing + camera[11];
        int aheadBelow = aheadBelowPos >= 0 && aheadBelowPos < tileBytes.length ? tileBytes[aheadBelowPos] & 0xff : 0;
        int behindAbovePos = pos - facing - camera[11];
        int behindAbove = behindAbovePos >= 0 && behindAbovePos < tileBytes.length ? tileBytes[behindAbovePos] & 0xff : 0;
        int behindBelowPos = pos - facing + camera[11];
        int behindBelow = behindBelowPos >= 0 && behindBelowPos < tileBytes.length ? tileBytes[behindBelowPos] & 0xff : 0;
        int onLadder = tileBytes[pos] != 16 && tileBytes[pos] != 18 && tileBytes[pos] != 17 && tileBytes[pos] != 20 && tileBytes[pos] != 19 ? 0 : 1;
        int canClimbUp = (actors[0] & 1) != 0 && onLadder != 0
                && (aheadAbove == 16 || aheadAbove == 18 || aheadAbove == 20 || behindBelow == 16 || behindBelow == 17 || behindBelow == 19) ? 1 : 0;
        int canClimbDown = (actors[0] & 1) != 0 && onLadder != 0
                && (aheadBelow == 16 || aheadBelow == 17 || aheadBelow == 19 || behindAbove == 16 || behindAbove == 18 || behindAbove == 20) ? 1 : 0;
        int onRightRamp = tileBytes[pos] != 18 && tileBytes[pos] != 20 ? 0 : 1;
        int onLeftRamp = tileBytes[pos] != 17 && tileBytes[pos] != 19 ? 0 : 1;
        if (canClimbDown != 0 && (tileBytes[pos] == 17 || tileBytes[pos] == 19) && actors[2] >= (actors[2] & ~0xff) + (tileSize << 3)) {
            actors[5] = 0;
            actors[4] = actors[4] & ~0xff | 1;
            actors[0] &= ~1;
            handled = 1;
            canClimbUp = 0;
            canClimbDown = 0;
        }
        if (handled == 0 && (actors[0] & 1) == 0 && tileBytes[pos] == 20 && aheadBelow == 16 && actors[1] >= (actors[1] & ~0xff) + 120) {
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
        if (handled == 0 && (actors[0] & 1) == 0 && tileBytes[pos] == 19 && aheadAbove == 16) {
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
        if (handled == 0 && (actors[0] & 1) != 0 && (tileBytes[pos] == 18 || tileBytes[pos] == 20)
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
        int canMountLeft = tileBytes[pos] == 17 && (actors[4] & 0xff) != 4 && (actors[0] & 1) == 0
                && tileBytes[pos + (1 - (actors[4] >> 7 & 2)) - camera[11]] == 16 ? 1 : 0;
        int canMountRight = tileBytes[pos] == 18 && (actors[4] & 0xff) != 5 && (actors[0] & 1) == 0
                && tileBytes[pos + (1 - (actors[4] >> 7 & 2)) + camera[11]] == 16 ? 1 : 0;
        if ((actors[4] & 0xff) == 0) {
            if (canClimbUp != 0) {
                actors[4] = actors[4] & ~0xff | 6;
                actors[5] = 0;
            } else if (canClimbDown != 0) {
                actors[4] = actors[4] & ~0xff | 7;
                actors[5] = 0;
            }
        }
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
        if ((camera[2] & 0x60) != 0) {
            camera[2] -= 32;
        }
        if ((phase == 15 || phase == 14) && (ThiefMIDlet.tick & 0x1f) == 0) {
            phase = 13;
        }
        // combination lock input
        if ((actors[0] & 0x20000) != 0) {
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
                    if ((code & mask) == (camera[25] & mask)) {
                        if ((code & 0xff0000) == (camera[25] & 0xff0000)) {
                            if (camera[26] >> 16 == 4) {
                                doors[(camera[26] & 0xffff) + 0] &= ~1;
                                int itemSlot = doors[(camera[26] & 0xffff) + 3] & 0xff;
                                if (itemSlot != 255) {
                                    items[itemSlot * 4 + 0] |= 1;
                                    addItem(items[itemSlot * 4 + 3]);
                                    showItemMessage(items[itemSlot * 4 + 3]);
                                    midlet.playSound(3);
                                } else {
                                    messageBox = new TextView(midlet);
                                    messageBox.setMessage(64, 1, 2, 96);
                                }
                            } else {
                                objects[(camera[26] & 0xffff) + 0] &= ~1;
                            }
                            camera[25] |= 0x8000000;
                            phase = 13;
                            statistics[2]++;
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
        if ((actors[0] & 0x100000) != 0) {
            camera[25]++;
            if (camera[25] == 16) {
                actors[4] = actors[4] & ~0xff | 0x1d;
                actors[5] = 0;
                phase = 13;
            } else {
                int other = actors[6] & 0xff;
                if ((actors[other + 4] & 0xff) != 0) {
                    actors[0] |= 0x400;
                    actors[4] = actors[4] & ~0xff | 0xd;
                    actors[0] &= ~0x100000;
                    phase = 13;
                }
            }
            handled = 1;
        }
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
        int action = camera[2] & ~0xffff;
        int selection = camera[2] & 0xff7f;
        if ((flags[0] & 0x80) == 0 && handled == 0 && (actors[0] & 0x9f000) == 0) {
            // rotate the inventory wheel
            if ((upPressed || downPressed) && (camera[2] & 0x60) == 0) {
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
            if (action == 524288 && (actors[0] & 0x80000) == 0) {
                actors[0] |= 0x80000;
                actors[4] = actors[4] & ~0xff | 0xd;
                actors[5] = 0;
                handled = 1;
            }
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
                        messageBox = new TextView(midlet);
                        byte[] text;
                        // A messageText above 65536 packs a format text in the high half and an
                        // argument text in the low half. Example: a door needing kind 3 stores (72
                        // + 1) << 16 | 0x41, which is format 73 and text 65.
                        if (messageText > 65536) {
                            int formatIndex = messageText >> 16;
                            byte[] format = new byte[ThiefMIDlet.stringOffsets[formatIndex + 1] - ThiefMIDlet.stringOffsets[formatIndex]];
                            System.arraycopy(ThiefMIDlet.stringData, ThiefMIDlet.stringOffsets[formatIndex], format, 0, format.length);
                            text = midlet.replaceArgs(ThiefMIDlet.stringData, ThiefMIDlet.stringOffsets[messageText & 0xffff],
                                    ThiefMIDlet.stringOffsets[(messageText & 0xffff) + 1], format);
                        } else {
                            int textIndex = messageText & 0xffff;
                            text = new byte[ThiefMIDlet.stringOffsets[textIndex + 1] - ThiefMIDlet.stringOffsets[textIndex]];
                            System.arraycopy(ThiefMIDlet.stringData, ThiefMIDlet.stringOffsets[textIndex], text, 0, text.length);
                        }
                        messageBox.setText(new String(text, 0, text.length), 1, 2, 96);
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
                                // 255 means no item behind the door, as in the lock path.
                                if (doorItem != 255) {
                                    items[doorItem * 4 + 0] |= 1;
                                    addItem(items[doorItem * 4 + 3]);
                                    showItemMessage(items[doorItem * 4 + 3]);
                                    midlet.playSound(3);
                                } else {
                                    messageBox = new TextView(midlet);
                                    messageBox.setMessage(64, 1, 2, 96);
                                }
                            }
                            int keySlot = list[(camera[26] & 0xffff) + 3] >> 16 & 0xff;
                            int keyType = items[keySlot * 4 + 3];
                            counters[(keyType >> 8) - 2 + 9]--;
                        }
                    } else {
                        actors[0] |= 0x20000;
                        camera[25] = 0;
                        actors[4] = actors[4] & ~0xff | 0x18;
                        actors[5] = 0;
                        phase = 18;
                    }
                } else if (counters[selection & 0xff] > 0) {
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
                            counters[4]--;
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
            if ((actors[0] & 0x8000) != 0) {
                camera[16] += camera[18];
                camera[17] += camera[19];
                camera[14] += camera[16];
                camera[15] += camera[17];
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
                        effects[k * 3 + 1] = camera[14] + (randomBelow(tileSize << 6) - (tileSize << 5));
                        effects[k * 3 + 2] = camera[15] + (randomBelow(tileSize << 5) - (tileSize << 4));
                        break;
                    }
                }
                camera[13] += 65536;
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
                                statistics[7]++;
                                statistics[11]++;
                            } else {
                                actors[other + 0] |= 0x80;
                                statistics[9]++;
                            }
                        }
                    }
                } else if (camera[13] >> 16 > 16) {
                    actors[0] &= ~0x14000;
                    camera[13] = -1;
                }
            } else {
                camera[14] += (actors[4] & 0x100) == 256 ? -160 : 160;
                int aimPos = (camera[14] >> 8) + camera[11] * (camera[15] >> 8);
                if (aimPos >= tileBytes.length) {
                    aimPos = tileBytes.length - 1;
                }
                if ((actors[4] & 0x100) == 256 && camera[14] < actors[1] - 2048
                        || (actors[4] & 0x100) == 0 && camera[14] > actors[1] + 2048 || (tileBytes[aimPos] & 0xff) == 15) {
                    actors[0] &= ~0xc000;
                    actors[4] = actors[4] & ~0xff | ((actors[0] & 8) != 0 ? 10 : 0);
                    actors[5] = 0;
                } else if (firePressed) {
                    actors[4] = actors[4] & ~0xff | ((actors[4] & 0xff) == 19 ? 20 : 22);
                    actors[5] = 0;
                    actors[0] |= 0x8000;
                    counters[(actors[4] & 0xff) == 20 ? 6 : 5]--;
                    int startX = actors[1] - 192;
                    int startY = actors[2] - 576;
                    camera[23] = camera[14];
                    camera[24] = camera[15];
                    camera[16] = camera[14] - startX >> 4;
                    camera[18] = 0;
                    camera[19] = 16;
                    camera[17] = (camera[14] - startX < 0 ? -(camera[14] - startX) : camera[14] - startX) * camera[19]
                            / (camera[16] << 1);
                    camera[17] = camera[17] < 0 ? camera[17] : -camera[17];
                    camera[14] = startX;
                    camera[15] = startY;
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
                            int dist = isqrt(dx * dx + dy * dy);
                            if (dist != 0) {
                                int stepX = dx * 16 / dist << 4;
                                int stepY = dy * 16 / dist << 4;
                                int rayX = camera[14];
                                int rayY = camera[15];
                                int targetDist = isqrt((actors[1] - enemies[t][1]) * (actors[1] - enemies[t][1])
                                        + (actors[2] - enemies[t][2]) * (actors[2] - enemies[t][2]));
                                int clear = 1;
                                int done = 0;
                                // walk the ray until it hits a wall or reaches the target
                                while (clear != 0 && done == 0) {
                                    rayX += stepX;
                                    rayY += stepY;
                                    int rayDist = isqrt((actors[1] - rayX) * (actors[1] - rayX) + (actors[2] - rayY) * (actors[2] - rayY));
                                    if (tileBytes[(rayX >> 8) + camera[11] * (rayY >> 8)] == 15) {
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
                    if (camera[13] == -1) {
                        for (int t = 0; t < enemies.length; t++) {
                            if ((enemies[t][0] & 2) != 0 && (enemies[t][0] & 4) == 0) {
                                enemies[t][0] |= 4;
                                camera[13] = t;
                                break;
                            }
                        }
                    }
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
                        counters[1]--;
                        resetKeys();
                        midlet.playSound(2);
                    }
                    if (camera[13] != -1) {
                        camera[20] = enemies[camera[13] & 0xffff][1];
                        camera[21] = enemies[camera[13] & 0xffff][2];
                        // Waiting makes the aim worse. After 40 aiming frames the point shakes by
                        // up to 128 each way. Between 17 and 40 frames it shakes when
                        // randomBelow(24) is at least 40 - n, with n the frame count. The hit check
                        // later rolls again independently.
                        if (camera[13] >> 16 > 40) {
                            camera[20] += randomBelow(256) - 128;
                            camera[21] += randomBelow(256) - 128;
                        } else if (camera[13] >> 16 > 16 && randomBelow(24) >= 40 - (camera[13] >> 16)) {
                            camera[20] += randomBelow(128) - 64;
                            camera[21] += randomBelow(128) - 64;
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
                        counters[3]--;
                        resetKeys();
                        midlet.playSound(2);
                    }
                    if (camera[13] != -1) {
                        camera[20] = actors[(camera[13] & 0xffff) + 1];
                        camera[21] = actors[(camera[13] & 0xffff) + 2] - 320;
                        if (camera[13] >> 16 > 40) {
                            camera[20] += randomBelow(256) - 128;
                            camera[21] += randomBelow(256) - 128;
                        } else if (camera[13] >> 16 > 16 && randomBelow(24) >= 40 - (camera[13] >> 16)) {
                            camera[20] += randomBelow(128) - 64;
                            camera[21] += randomBelow(128) - 64;
                        }
                    }
                } else if ((actors[0] & 0x800000) != 0) {
                    camera[20] += (actors[4] & 0x100) == 256 ? -160 : 160;
                    camera[13] = 0;
                    if ((actors[4] & 0x100) == 256 && camera[20] < actors[1] - 2048
                            || (actors[4] & 0x100) == 0 && camera[20] > actors[1] + 2048
                            || tileBytes[(camera[20] >> 8) + camera[11] * (camera[21] >> 8)] == 15) {
                        cancel = 1;
                    } else if (firePressed && (camera[16] != 0 || camera[17] != 0)) {
                        actors[0] |= 0x1000;
                        counters[2]--;
                        midlet.playSound(2);
                    }
                }
                if ((actors[0] & 0x1000) != 0) {
                    camera[22] = isqrt((actors[1] - camera[20]) * (actors[1] - camera[20])
                            + (actors[2] - camera[21]) * (actors[2] - camera[21]));
                }
            }
            if ((actors[0] & 0x3000) != 0) {
                camera[14] += camera[16];
                camera[15] += camera[17];
                int dist = isqrt((actors[1] - camera[14]) * (actors[1] - camera[14]) + (actors[2] - camera[15]) * (actors[2] - camera[15]));
                if ((actors[0] & 0x2000) == 0) {
                    int stop = 0;
                    int hitOk = 1;
                    if (tileBytes[(camera[14] >> 8) + camera[11] * (camera[15] >> 8)] == 15) {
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
                            } else if (camera[13] >> 16 > 16 && randomBelow(24) >= 40 - (camera[13] >> 16)) {
                                hitOk = 0;
                            }
                        }
                        if (hitOk != 0) {
                            if ((actors[0] & 0x400000) != 0) {
                                camera[14] = camera[20];
                                camera[15] = camera[21];
                                enemies[camera[13] & 0xffff][0] &= ~1;
                                actors[0] |= 0x2000000;
                                actors[10] = camera[14];
                                actors[11] = camera[15];
                                statistics[3]++;
                            } else if ((actors[0] & 0x1000000) != 0
                                    && actors[(camera[13] & 0xffff) + 1] >> 8 == camera[20] >> 8
                                    && actors[(camera[13] & 0xffff) + 2] - 320 >> 8 == camera[21] >> 8
                                    && hitActor(camera[13] & 0xffff, 6)) {
                                statistics[8]++;
                                statistics[11]++;
                            }
                        }
                        if ((actors[0] & 0x800000) != 0) {
                            actors[0] |= 0x2000000;
                            actors[10] = camera[14];
                            actors[11] = camera[15];
                        }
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
                int length = isqrt(camera[16] * camera[16] + camera[17] * camera[17]);
                if (length != 0) {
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
                    if (camera[13] >> 16 > 64) {
                        cancel = 1;
                    }
                } else {
                    cancel = 1;
                }
            }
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
        if ((actors[0] & 2) != 0 && (actors[0] & 0x800) == 0) {
            if (leftPressed || rightPressed | climbPressed) {
                actors[0] |= 4;
            }
            handled = 1;
            camera[5] = -1;
        }
        if (handled == 0 && (actors[0] & 0x800) != 0) {
            int camPos = (camera[14] >> 8) + (camera[15] >> 8) * camera[11];
            if (tileBytes[camPos + (rightPressed ? 1 : leftPressed ? -1 : 0)] != 15) {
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
            if (leftPressed && (actors[4] & 0x100) == 0) {
                actors[4] = actors[4] & ~0xff | 2;
                actors[5] = 0;
            } else if (rightPressed && (actors[4] & 0x100) == 256) {
                actors[4] = actors[4] & ~0xff | 2;
                actors[5] = 0;
            } else {
                if (canClimbUp == 0 && canClimbDown == 0) {
                    if ((flags[0] & 0x80) != 0) {
                        if ((actors[4] & 0xff) != 1 && (actors[4] & 0xff) != 3 && (actors[4] & 0xff) != 4 && (actors[4] & 0xff) != 5
                                && (actors[4] & 0xff) != 6 && (actors[4] & 0xff) != 7 && tileBytes[pos + facing] != 15) {
                            actors[4] = actors[4] & ~0xff | 3;
                            actors[5] = 0;
                            actors[0] &= ~1;
                        }
                    } else if ((actors[4] & 0xff) != 1 && (actors[4] & 0xff) != 3 && (actors[4] & 0xff) != 11 && (actors[4] & 0xff) != 4
                            && (actors[4] & 0xff) != 5 && (actors[4] & 0xff) != 6 && (actors[4] & 0xff) != 7 && tileBytes[pos + facing] != 15) {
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
                if (((actors[4] & 0xff) == 1 || (actors[4] & 0xff) == 11) && camera[5] != -1
                        && (actors[5] & 0xf) - (camera[5] & 0xf) < 4 && tileBytes[pos + facing] != 15) {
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
        if (tileBytes[pos] <= 15) {
            groundY = (actors[2] & ~0xff) + (14 - tileBytes[pos] << 4);
        } else if ((actors[4] & 0xff) == 1 && (tileBytes[pos] == 18 || tileBytes[pos] == 20)) {
            groundY = (actors[2] & ~0xff) + 224;
        }
        // Timers are 3-int records: flags, period and countdown. Flag 1 means running, 2
        // repeating, and 4 is set on expiry (for a one-shot timer it stays set). A period with a
        // nonzero high half reloads at random as low + randomBelow(high - low). The length must be a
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
                        timers[t + 2] = (timers[t + 1] & 0xffff) + randomBelow((timers[t + 1] >> 16) - (timers[t + 1] & 0xffff));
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
                statistics[1] = 100;
            } else {
                statistics[1] = (found << 8) * 100 / total >> 8;
            }
        }
        int doorFound = 0;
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
                            itemInfo[9] = itemType << 8;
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
                            messageText = 72 + (itemType - 2) << 16 | 0x41;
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
                    messageText = 64;
                }
                doorFound = 1;
            }
        }
        int objectFound = 0;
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
            if (objectFound == 0 && (objects[ob + 1] >> 8 == actors[1] >> 8 && objects[ob + 2] >> 8 == actors[2] >> 8
                    || objects[ob + 5] >> 8 == actors[1] >> 8 && objects[ob + 6] >> 8 == actors[2] >> 8)) {
                if ((objects[ob + 0] & 1) != 0) {
                    if ((objects[ob + 0] & 4) != 0) {
                        int itemSlot = objects[ob + 3] >> 16 & 0xff;
                        int itemType = items[itemSlot * 4 + 3] >> 8;
                        if ((items[itemSlot * 4 + 0] & 1) != 0) {
                            camera[2] = camera[2] & 0xffff | 0xa0000;
                            if ((prevCamFlags & ~0xffff) != 655360) {
                                camera[2] = camera[2] & ~0xffff | 8;
                            }
                            itemInfo[10] = itemType << 8;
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
                            messageText = 72 + (itemType - 2) << 16 | 0x41;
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
                        messageText = objects[ob + 7];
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
            // Frame index into frameBoxes: row state * 2 of frameTable, column from the cursor's
            // high nibble, and the entry's low 7 bits minus 1.
            int frame = (frameTable[actors[other + 3]][(actors[other + 4] & 0xff) << 1][actors[other + 5] >> 4 & 0xf] & 0x7f) - 1;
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
                if (isqrt(dx * dx + dy * dy) < 2048 && (actors[other + 7] == 0 || actors[other + 7] == 5)
                        && actors[other + 2] >> 8 >= (actors[11] >> 8) - 3 && actors[other + 2] >> 8 <= (actors[11] >> 8) + 3) {
                    actors[other + 0] |= 0x1000;
                }
            } else if ((actors[other + 0] & 0x40) != 0 && (actors[other + 0] & 0x400000) == 0 && (actors[other + 0] & 0x10000000) == 0) {
                actors[other + 0] |= 0x400000;
                actors[other + 8] = 0;
            } else if ((actors[other + 0] & 0x800000) != 0) {
                actors[other + 0] &= 0xef1fffbf;
                actors[other + 4] = actors[other + 4] & ~0xff | 0;
                actors[other + 5] = 0;
            }
            // Once field 8 exceeds 40 with 0x400000 set, the actor is marked once with 0x200000
            // and 0x10000000 and counted in statistics[10].
            if ((actors[other + 0] & 0x400000) != 0 && (actors[other + 0] & 0x200000) == 0 && actors[other + 8] > 40) {
                actors[other + 0] |= 0x200000;
                actors[other + 0] |= 0x10000000;
                statistics[10]++;
            }
            actors[other + 0] &= 0xfeffffff;
            int offsetX = actors[other + 1] - actors[1];
            int absOffsetX = offsetX < 0 ? -offsetX : offsetX;
            if (actors[2] >> 8 >= (actors[other + 2] >> 8) - 2 && actors[2] >> 8 <= (actors[other + 2] >> 8) + 2 && absOffsetX < (tileSize << 4) * 4) {
                actors[other + 0] |= 0x1000000;
            }
            actors[other + 0] &= ~0x4000;
            if (actorState == null && (actors[other + 0] & 0x80) == 0) {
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
            int boxLeft = frameBoxes[actors[other + 3]][frame << 1] << 4;
            int boxWidth = frameBoxes[actors[other + 3]][(frame << 1) + 1] << 4;
            // 204 / 256 is about 0.8, so the box shrinks to 80% for the hit test; 160 becomes
            // 127.
            int hitLeft = (boxLeft << 8) * 204 >> 16;
            int hitWidth = (boxWidth << 8) * 204 >> 16;
            actors[other + 0] &= ~0x8000;
            if ((actors[other + 4] & 0xff) != 8 && (actors[other + 4] & 0xff) != 16 && (actors[other + 4] & 0xff) != 11 && actors[8] >= 0
                    && hitLeft != 0) {
                int heroWidth = spriteInfo[0][0] << 4;
                int heroLeft = heroHitBox[0] << 4;
                int heroHitW = heroHitBox[1] << 4;
                int heroX;
                if ((actors[4] & 0x100) == 0) {
                    heroX = actors[1] - (heroWidth >> 1) + heroLeft;
                } else {
                    heroX = actors[1] + (heroWidth >> 1) - (heroLeft + heroHitW);
                }
                int otherWidth = spriteInfo[actors[other + 3] << 1][0] << 4;
                int otherX;
                if ((actors[other + 4] & 0x100) == 0) {
                    otherX = actors[other + 1] - (otherWidth >> 1) + hitLeft;
                } else {
                    otherX = actors[other + 1] + (otherWidth >> 1) - (hitLeft + hitWidth);
                }
                if (heroX <= otherX + hitWidth && heroX + heroHitW >= otherX && actors[2] < actors[other + 2] + 200 && actors[2] > actors[other + 2] - 200) {
                    actors[other + 0] |= 0x8000;
                }
            }
            // A type-1 actor gets bit 0x80000 when its reachBox touches the hero,
            // except while the hero is in state 9 or 30.
            if (actors[other + 3] == 1) {
                actors[other + 0] &= ~0x80000;
                if ((actors[4] & 0xff) != 9 && (actors[4] & 0xff) != 30) {
                    int heroLeft = frameBoxes[0][0] << 4;
                    int heroHitW = frameBoxes[0][1] << 4;
                    int otherWidth = spriteInfo[2][0] << 4;
                    int reachLeft = reachBox[0] << 4;
                    int reachW = reachBox[1] << 4;
                    int reachX;
                    if ((actors[other + 4] & 0x100) == 0) {
                        reachX = actors[other + 1] - (otherWidth >> 1) + reachLeft;
                    } else {
                        reachX = actors[other + 1] + (otherWidth >> 1) - (reachLeft + reachW);
                    }
                    int heroWidth = spriteInfo[0][0] << 4;
                    int heroX;
                    if ((actors[4] & 0x100) == 0) {
                        heroX = actors[1] - (heroWidth >> 1) + heroLeft;
                    } else {
                        heroX = actors[1] + (heroWidth >> 1) - (heroLeft + heroHitW);
                    }
                    if (reachX <= heroX + heroHitW && reachX + reachW >= heroX && actors[2] < actors[other + 2] + 200 && actors[2] > actors[other + 2] - 200) {
                        actors[other + 0] |= 0x80000;
                    }
                }
            }
            adjustColor(other);
        }
        int itemFound = 0;
        for (int it = items.length - 4; it != -4 && itemFound == 0; it -= 4) {
            if ((items[it + 0] & 7) == 0 && items[it + 1] >> 8 == actors[1] >> 8 && items[it + 2] >> 8 == actors[2] >> 8) {
                if ((actors[4] & 0xff) == 13 && actors[5] == lastFrame) {
                    items[it + 0] |= 1;
                    actors[0] &= ~0x80000;
                    actors[0] |= 4;
                    actors[4] = actors[4] & ~0xff | 0xd;
                    addItem(items[it + 3]);
                    showItemMessage(items[it + 3]);
                    midlet.playSound(3);
                } else {
                    camera[2] = camera[2] & 0xffff | 0x80000;
                    if ((prevCamFlags & ~0xffff) != 524288) {
                        camera[2] = camera[2] & ~0xffff | 8;
                    }
                }
                itemFound = 1;
            }
        }
        actors[0] &= 0xfdffffff;
        for (int an = animations.length - 7; an != -7; an -= 7) {
            int advance = 0;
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
        adjustColor(0);
        // The level is compared with its value from before adjustColor(0). Rising to 0xC0 raises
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
        if (tileBytes[pos] <= 15 || tileBytes[pos] == 18 || tileBytes[pos] == 20) {
            actors[2] = groundY;
        }
        if ((camera[2] & ~0xffff) == 0) {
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
                if (++actorState[1] > 0) {
                    actorState = null;
                    flags[0] &= ~8;
                }
            } else if ((actorState[0] & 0x10000000) == 0) {
                if (messageBox == null) {
                    if (6 + ((actorState[0] & 0xffff) << 1) < actorState.length) {
                        int textId = actorState[6 + ((actorState[0] & 0xffff) << 1)];
                        int rgb = actorState[7 + ((actorState[0] & 0xffff) << 1)];
                        if ((textId >> 16 & 0xffff) != 0) {
                            // A text id with a nonzero high half picks at random: high +
                            // randomBelow(low - high).
                            textId = (textId >> 16 & 0xffff) + randomBelow((textId & 0xffff) - (textId >> 16 & 0xffff));
                        }
                        messageBox = createItem(textId, null, 1, (actorState[0] & 0x40000000) != 0 ? 3 : 2, 96);
                        messageBox.color = -16777216 + ((rgb >> 8 & 0xf) * 17 << 16) + ((rgb >> 4 & 0xf) * 17 << 8)
                                + (rgb & 0xf) * 17;
                        actorState[0]++;
                    }
                    if (messageBox == null) {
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
            messageBox = null;
            actorState = null;
            lootValue = 0;
            for (int it = items.length - 4; it != -4; it -= 4) {
                int type = items[it + 3];
                if (type >> 8 >= 2 && type >> 8 <= 7 && (items[it + 0] & 1) != 0) {
                    lootValue += itemValues[((type >> 8) - 2) * 6 + (type & 0xff)];
                }
            }
            flags[11] = 4;
            buildListMenu(flags[6]);
            return;
        }
        if ((flags[0] & 4) != 0 && actorState == null) {
            flags[0] &= ~4;
            loadStage(ThiefMIDlet.progress);
            loadTables();
            flags[11] = 0;
            return;
        }
        updateCamera();
    }

    public void startLevel(int level) {
        loadStage(level);
        loadTables();
    }

    // Every actor takes 18 ints: 1/2 position (8.8 fixed point), 3 type, 4 animation and facing,
    // 5 frame cursor, 7 AI state, 8 state timer, 16 current action, 17 queued action.
    // The first actor is skipped here.
    void updateEntities() {
        for (int base = actors.length - 18; base != 0; base -= 18) {
            int lastFrame = lastFrame(frameTable[actors[base + 3]], actors[base + 4]);
            int handled = 0;
            int speed = 1;
            if ((actors[base + 0] & 0x10000000) == 0) {
                switch (actors[base + 4] & 0xff) {
                    case 0:
                    case 6:
                    case 7:
                        if ((ThiefMIDlet.tick & 1) == 0) {
                            actors[base + 5] = nextFrame(frameTable[actors[base + 3]], actors[base + 4], actors[base + 5]);
                        }
                        break;
                    case 1:
                    case 4:
                    case 5:
                        actors[base + 5] = nextFrame(frameTable[actors[base + 3]], actors[base + 4], actors[base + 5]);
                        break;
                    case 2:
                        actors[base + 5] = nextFrame(frameTable[actors[base + 3]], actors[base + 4], actors[base + 5]);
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
                        actors[base + 5] = nextFrame(frameTable[actors[base + 3]], actors[base + 4], actors[base + 5]);
                        break;
                    case 8:
                        if ((ThiefMIDlet.tick & 1) == 0) {
                            actors[base + 5] = nextFrame(frameTable[actors[base + 3]], actors[base + 4], actors[base + 5]);
                            if (actors[base + 5] == 0) {
                                actors[base + 4] = actors[base + 4] & ~0xff | 0;
                            }
                        }
                        handled = 1;
                        break;
                    case 9:
                        if (actors[base + 5] != lastFrame) {
                            actors[base + 5] = nextFrame(frameTable[actors[base + 3]], actors[base + 4], actors[base + 5]);
                        }
                        handled = 1;
                        break;
                    default:
                        break;
                }
                if (actors[base + 3] == 1 && (actors[base + 4] & 0xff) > 9) {
                    switch (actors[base + 4] & 0xff) {
                        case 10:
                            if ((ThiefMIDlet.tick & 1) == 0) {
                                if ((actors[base + 0] & 0x800) != 0) {
                                    actors[base + 5] = nextFrame(frameTable[actors[base + 3]], actors[base + 4], actors[base + 5]);
                                    if (actors[base + 5] == lastFrame) {
                                        actors[base + 0] &= ~0x800;
                                    }
                                    break;
                                }
                                actors[base + 5] = previousFrame(frameTable[actors[base + 3]], actors[base + 4], actors[base + 5]);
                                if (actors[base + 5] == 0) {
                                    actors[base + 0] |= 0x800;
                                    actors[base + 4] = actors[base + 4] & ~0xff | 0;
                                }
                            }
                            break;
                        case 11:
                            actors[base + 5] = nextFrame(frameTable[actors[base + 3]], actors[base + 4], actors[base + 5]);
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
                                actors[base + 5] = nextFrame(frameTable[actors[base + 3]], actors[base + 4], actors[base + 5]);
                            }
                            break;
                        case 13:
                            speed = 1;
                            actors[base + 5] = nextFrame(frameTable[actors[base + 3]], actors[base + 4], actors[base + 5]);
                            break;
                        case 14:
                            actors[base + 5] = nextFrame(frameTable[actors[base + 3]], actors[base + 4], actors[base + 5]);
                            if (actors[base + 5] == 0) {
                                actors[base + 4] ^= 0x100;
                                actors[base + 4] = actors[base + 4] & ~0xff | 0xc;
                                actors[base + 16] = -1;
                            }
                            handled = 1;
                            break;
                        case 15:
                            actors[base + 5] = nextFrame(frameTable[actors[base + 3]], actors[base + 4], actors[base + 5]);
                            if ((actors[base + 5] & 0xf) == 3 && (actors[base + 0] & 0x80000) != 0 && (actors[4] & 0xff) != 9) {
                                actors[4] = actors[4] & ~0xff | 8;
                                actors[5] = 0;
                                actors[0] &= 0xfe240249;
                                if ((actors[0] & 0x200000) != 0) {
                                    actors[0] &= ~0x200000;
                                    objects[(camera[26] & 0xffff) + 0] &= ~8;
                                    camera[9] = -10000;
                                }
                                phase = 13;
                                midlet.playSound(1);
                                actors[0] |= 0x2000000;
                                actors[10] = actors[1];
                                actors[11] = actors[2];
                                int charge = actors[15] & 0xf;
                                int bombs = (actors[15] & 0xf0) >> 4;
                                if (bombs > 0) {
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
                                actors[base + 5] = nextFrame(frameTable[actors[base + 3]], actors[base + 4], actors[base + 5]);
                                if (actors[base + 5] == 0) {
                                    actors[base + 4] = actors[base + 4] & ~0xff | 0xc;
                                }
                            }
                            handled = 1;
                            break;
                        case 17:
                            if (actors[base + 5] != lastFrame) {
                                actors[base + 5] = nextFrame(frameTable[actors[base + 3]], actors[base + 4], actors[base + 5]);
                            }
                            handled = 1;
                            break;
                        case 18:
                            actors[base + 5] = nextFrame(frameTable[actors[base + 3]], actors[base + 4], actors[base + 5]);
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
                int tile = (actors[base + 1] >> 8) + camera[11] * (actors[base + 2] >> 8);
                int dir = 1 - (actors[base + 4] >> 7 & 2);
                int aheadIndex = tile + dir;
                byte ahead = aheadIndex >= 0 && aheadIndex < tileBytes.length ? tileBytes[aheadIndex] : 0;
                int aheadUpIndex = tile + dir - camera[11];
                byte aheadUp = aheadUpIndex >= 0 && aheadUpIndex < tileBytes.length ? tileBytes[aheadUpIndex] : 0;
                int aheadDownIndex = tile + dir + camera[11];
                byte aheadDown = aheadDownIndex >= 0 && aheadDownIndex < tileBytes.length ? tileBytes[aheadDownIndex] : 0;
                int behindUpIndex = tile - dir - camera[11];
                byte behindUp = behindUpIndex >= 0 && behindUpIndex < tileBytes.length ? tileBytes[behindUpIndex] : 0;
                int behindDownIndex = tile - dir + camera[11];
                byte behindDown = behindDownIndex >= 0 && behindDownIndex < tileBytes.length ? tileBytes[behindDownIndex] : 0;
                int onSlope = tileBytes[tile] != 16 && tileBytes[tile] != 18 && tileBytes[tile] != 17 && tileBytes[tile] != 20 && tileBytes[tile] != 19 ? 0 : 1;
                int climbing = (actors[base + 0] & 1) != 0 ? 1 : 0;
                int slopeUp = climbing != 0 && onSlope != 0 && (aheadUp == 16 || aheadUp == 18 || aheadUp == 20 || behindDown == 16 || behindDown == 17 || behindDown == 19)
                        ? 1 : 0;
                int slopeDown = climbing != 0 && onSlope != 0 && (aheadDown == 16 || aheadDown == 17 || aheadDown == 19 || behindUp == 16 || behindUp == 18 || behindUp == 20)
                        ? 1 : 0;
                int onRightSlope = tileBytes[tile] == 18 ? 1 : 0;
                int onLeftSlope = tileBytes[tile] == 17 ? 1 : 0;
                int blocked = (actors[base + 0] & 1) == 0 && ahead == 15 ? 1 : 0;
                int facingRight = (actors[base + 4] >> 8 & 1) == 0 ? 1 : 0;
                int facingLeft = facingRight == 0 ? 1 : 0;
                int nextAction = -1;
                int queuedAction = -1;
                if (handled == 0 && (actors[base + 0] & 1) == 0 && tileBytes[tile] == 20 && aheadDown == 16
                        && actors[base + 1] >= (actors[base + 1] & ~0xff) + (tileSize - 1 << 3)) {
                    nextAction = 5;
                    handled = 1;
                }
                if (handled == 0 && (actors[base + 0] & 1) == 0 && tileBytes[tile] == 19 && aheadUp == 16) {
                    nextAction = 4;
                    handled = 1;
                }
                // A climbing actor in animation 4 reaching tile 18 or 20 steps off. It is pinned to
                // fraction 120,240 of the cell and flags 2 and 4 are set for one AI pass.
                if (handled == 0 && (actors[base + 0] & 1) != 0 && (tileBytes[tile] == 18 || tileBytes[tile] == 20) && (actors[base + 4] & 0xff) == 4) {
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
                if (handled == 0 && slopeDown != 0 && (tileBytes[tile] == 17 || tileBytes[tile] == 19) && actors[base + 2] >= (actors[base + 2] & ~0xff) + (tileSize << 3)) {
                    nextAction = 1;
                    handled = 1;
                    actors[base + 0] &= ~1;
                    actors[base + 0] |= 2;
                    actors[base + 0] |= 4;
                    slopeUp = 0;
                    slopeDown = 0;
                }
                if ((actors[base + 0] & 0x200000) == 0) {
                    actors[base + 8]++;
                }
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
                int restDone = actors[base + 16] == 7 && actors[base + 8] > (actors[base + 13] & 0xffff) * 8 ? 1 : 0;
                if ((flags[0] & 0x200) != 0) {
                    actors[base + 0] |= 0x100;
                }
                if (handled == 0 && (actors[base + 0] & 0x80) != 0 && actors[base + 7] != 7) {
                    actors[base + 7] = 7;
                    actors[base + 8] = 0;
                    handled = 1;
                }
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
                            if (actors[base + 3] == 1 && actors[base + 16] == 1 && (actors[base + 0] & 0x2000) == 0) {
                                nextAction = 8;
                                queuedAction = 1;
                            }
                            if ((actors[10] >> 8 == actors[base + 1] >> 8 || blocked != 0) && actors[base + 16] != 0) {
                                actors[base + 8] = 0;
                                nextAction = 0;
                            }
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
                                if (climbing == 0 && onSlope == 0) {
                                    if ((actors[base + 0] & 0x4000) == 0) {
                                        if (facingLeft != 0 && (tileFlags[tile] & 1) != 0 || facingRight != 0 && (tileFlags[tile] & 2) != 0) {
                                            nextAction = 2;
                                            queuedAction = 1;
                                        }
                                        if ((tileFlags[tile] & 0xf) != 0 && (tileFlags[tile + dir] & 0xf) == 0) {
                                            int onObject = 0;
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
                                if (onRightSlope != 0 && climbing == 0 && (tileFlags[tile] & 4) != 0 && (actors[base + 0] & 4) == 0) {
                                    if (aheadDown != 16) {
                                        nextAction = 2;
                                        queuedAction = 5;
                                    } else {
                                        nextAction = 5;
                                        queuedAction = -1;
                                    }
                                } else if (onLeftSlope != 0 && climbing == 0 && (tileFlags[tile] & 8) != 0 && (actors[base + 0] & 4) == 0) {
                                    if (aheadUp != 16) {
                                        nextAction = 2;
                                        queuedAction = 4;
                                    } else {
                                        nextAction = 4;
                                        queuedAction = -1;
                                    }
                                }
                                if ((actors[base + 0] & 0x80000) != 0) {
                                    if ((actors[base + 0] & 0x2000) == 0) {
                                        nextAction = 8;
                                        queuedAction = 10;
                                        break;
                                    }
                                    if (actors[base + 8] > 8 + randomBelow(6) && (actors[base + 0] & 0x2000) != 0 && (actors[base + 4] & 0xff) != 15) {
                                        nextAction = 10;
                                        queuedAction = -1;
                                        if (climbing == 0 && onSlope == 0 && randomBelow(32) > 8) {
                                            queuedAction = 1;
                                        }
                                        actors[base + 8] = 0;
                                    }
                                    break;
                                }
                                int dx = actors[base + 1] - actors[1];
                                int distance = dx < 0 ? -dx : dx;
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
                    if ((actors[base + 7] == 0 || actors[base + 7] == 5) && ((actors[base + 10] >> 31 & 1) != (actors[base + 4] >> 8 & 1)
                            && actors[base + 1] >> 8 == (actors[base + 10] >> 8 & 0xff) && actors[base + 2] >> 8 == (actors[base + 10] & 0xff)
                            || (actors[base + 11] >> 31 & 1) != (actors[base + 4] >> 8 & 1) && actors[base + 1] >> 8 == (actors[base + 11] >> 8 & 0xff)
                            && actors[base + 2] >> 8 == (actors[base + 11] & 0xff)) && actors[base + 9] != 0) {
                        nextAction = 2;
                        queuedAction = 1;
                        handled = 1;
                    }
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
                    if (actors[base + 7] == 0 && actors[base + 9] == 1 || actors[base + 7] == 5) {
                        if (facingRight != 0) {
                            if (onRightSlope != 0 && grabbing != 0) {
                                nextAction = 2;
                                queuedAction = 1;
                            }
                            if (onLeftSlope != 0 && climbing == 0 && belowLedge == 0) {
                                if (aheadUp != 16) {
                                    nextAction = 2;
                                    queuedAction = 4;
                                } else {
                                    nextAction = 4;
                                }
                            }
                        } else if (facingLeft != 0) {
                            if (onRightSlope != 0 && climbing == 0 && belowLedge == 0) {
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
                            if (onRightSlope != 0 && climbing == 0 && belowLedge == 0) {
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
                            if (onLeftSlope != 0 && climbing == 0 && belowLedge == 0) {
                                if (aheadUp != 16) {
                                    nextAction = 2;
                                    queuedAction = 4;
                                } else {
                                    nextAction = 4;
                                }
                            }
                        }
                    }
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
                // While climbing, on a slope edge, walk or run becomes climb (4) or descent (5).
                if (climbing != 0 && (nextAction == 1 || nextAction == 3)) {
                    if (slopeUp != 0) {
                        nextAction = 4;
                    } else if (slopeDown != 0) {
                        nextAction = 5;
                    }
                }
                if (nextAction != -1 && actionMap[actors[base + 3]][nextAction] != -1 && actors[base + 16] != nextAction) {
                    actors[base + 4] = actors[base + 4] & ~0xff | actionMap[actors[base + 3]][nextAction];
                    changed = 1;
                    actors[base + 16] = nextAction;
                    actors[base + 17] = queuedAction;
                }
                if (actors[base + 16] == -1 && actors[base + 17] != -1 && actionMap[actors[base + 3]][actors[base + 17]] != -1) {
                    if (climbing != 0 && (actors[base + 17] == 1 || actors[base + 17] == 3)) {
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
                    if (actors[base + 3] == 1 && (actors[base + 4] & 0xff) == 10) {
                        actors[base + 0] |= 0x800;
                    }
                    if (actors[base + 16] == 4 && climbing == 0) {
                        actors[base + 0] |= 1;
                        actors[base + 1] = (actors[base + 1] & ~0xff) + (actors[base + 4] >> 8 & 1) * 240;
                    }
                    if (actors[base + 16] == 5 && climbing == 0) {
                        actors[base + 0] |= 1;
                        actors[base + 1] = (actors[base + 1] & ~0xff) + (1 - (actors[base + 4] >> 8 & 1)) * 240;
                    }
                }
                if ((actors[base + 4] & 0xff) == 1 && (tileBytes[tile] == 18 || tileBytes[tile] == 20 || tileBytes[tile] == 17 || tileBytes[tile] == 19)) {
                    actors[base + 2] = (actors[base + 2] & ~0xff) + 224;
                }
                int newY = actors[base + 2];
                if (tileBytes[tile] <= 15) {
                    newY = (actors[base + 2] & ~0xff) + (14 - tileBytes[tile] << 4);
                } else if ((actors[base + 4] & 0xff) == 1 && (tileBytes[tile] == 18 || tileBytes[tile] == 20)) {
                    newY = (actors[base + 2] & ~0xff) + 224;
                }
                if (tileBytes[tile] <= 15 || tileBytes[tile] == 18 || tileBytes[tile] == 20) {
                    actors[base + 2] = newY;
                }
            }
        }
    }

    public void adjustColor(int actorIndex) {
        int color = actors[actorIndex + 14];
        if (actorIndex == 0 && (actors[0] & 0x800) != 0) {
            color = camera[28];
        }
        int cellIdx = (actors[actorIndex + 1] >> 8) + camera[11] * (actors[actorIndex + 2] >> 8);
        int terrain = tileBytes[cellIdx - camera[11]] & 0xFF;
        if (actorIndex == 0 && (actors[0] & 0x800) != 0) {
            terrain = tileBytes[(camera[14] >> 8) + camera[11] * (camera[15] >> 8)] & 0xFF;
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

    public boolean hitActor(int index, int amount) {
        boolean sameDir = (actors[4] & 0x100) == (actors[index + 4] & 0x100);
        boolean knockedOut = false;
        // Same direction as actor 0 quadruples the damage: always for type 2, and 44 times in 64 for
        // type 1.
        if (sameDir && (actors[index + 3] == 2
                || (actors[index + 3] == 1 && randomBelow(64) < 44))) {
            amount <<= 2;
        }
        if ((actors[index + 0] & 0x40) != 0) {
            return false;
        }

        int remaining = (actors[index + 15] >> 16) - amount;
        if (remaining <= 0) {
            remaining = 0;
            if (actors[index + 3] == 1 && (actors[index + 0] & 0x2000) != 0) {
                actors[index + 4] = (actors[index + 4] & 0xFFFFFF00) | 0x11;
            } else {
                actors[index + 4] = (actors[index + 4] & 0xFFFFFF00) | 0x09;
            }
            actors[index + 0] |= 0x40;
            knockedOut = true;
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
        return knockedOut;
    }

    static int isqrt(int value) {
        int x = value;
        if (value > 0) {
            int y;
            do {
                y = x;
                // Newton iteration for the integer square root, stopping once the estimate no
                // longer falls and returning the last one that fell; isqrt(8) goes 8, 4, 3, 2, 3
                // and returns 2. A value of zero or less is returned unchanged.
                x = (y + value / y) >> 1;
            } while (x < y && x > 0);
            return y;
        }
        return x;
    }

    static int randomBelow(int bound) {
        int r = random.nextInt() & 0x00FFFFFF;
        return r % bound;
    }

    public void paint(Graphics g) {
        midlet.paint(g);
    }

    public void syncKeys() {
        for (int i = 0; i < 19; i++) {
            if (keyJustPressed[i]) {
                keyJustPressed[i] = false;
                ThiefMIDlet.keyStates[i] = true;
            } else if (keyJustReleased[i]) {
                ThiefMIDlet.keyStates[i] = false;
            }
        }
        repaint();
        serviceRepaints();
    }

    public void resetKeys() {
        for (int i = 0; i < 19; i++) {
            keyJustPressed[i] = false;
            keyJustReleased[i] = false;
            ThiefMIDlet.keyStates[i] = false;
        }
        leftPressed = false;
        rightPressed = false;
        upPressed = false;
        downPressed = false;
        climbPressed = false;
        firePressed = false;
        keysIdle = true;
    }

    void setKey(int keyCode, boolean pressed) {
        int action = -1;
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            action = keyCode - KEY_NUM0;
        } else if (keyCode == KEY_STAR) {
            action = 11;
        } else if (keyCode == KEY_POUND) {
            action = 10;
        } else if (keyCode == KEY_SOFTKEY2) {
            action = 18;
        } else if (keyCode == KEY_SOFTKEY1) {
            action = 17;
        } else {
            int game = keyCode;
            try {
                game = getGameAction(keyCode);
            } catch (Exception e) {
                // ignore
            }
            if (game == UP) {
                action = 12;
            } else if (game == LEFT) {
                action = 14;
            } else if (game == RIGHT) {
                action = 15;
            } else if (game == DOWN) {
                action = 13;
            } else if (game == FIRE) {
                action = 16;
            }
        }
        if (action != -1) {
            keyJustReleased[action] = !pressed;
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
