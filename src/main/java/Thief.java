import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Image;

public class Thief extends FullCanvas {

    static Random random = new Random();

    static ThiefMIDlet midlet;

    /** View state; indices 11 and 12 hold the map width and height in tiles. */
    static int[] camera = new int[29];

    static boolean actionHeld;
    static boolean altHeld;
    static boolean altLeft;
    static boolean paused;
    static boolean ended;
    static boolean altFire;
    static boolean active;
    static boolean loaded;
    static boolean gameOver;
    static boolean waiting;
    static boolean finished;

    static TextView currentSprite;
    static TextView[] dialogs;

    /** Per chunk, per entry: the raw frame bytes. */
    static byte[][][] animData;
    static short[] shortBuffer = new short[784];

    static Image[][] images;
    /** Per chunk: two header bytes followed by four bytes per entry. */
    static byte[][] frameData;
    static int[] frameOffsets;
    static int[] imageOffsets;
    /** Skip pairs into the map resources, two ints per pair of levels. */
    static int[] mapOffsets;
    static byte[][] palettes;
    static byte[][] packData;
    static int[] auxOffsets;

    static byte phase;
    static byte[][] layerBase;
    static byte[] sizesA = new byte[] { 9, 14, 9, 15, 9, 15 };
    static byte[] heightTable = new byte[] { 24, 4 };
    static byte[][] layerUpper;
    static byte[] pairTable = new byte[] { 18, 6 };
    static byte[] layerMask;
    static byte[][] pointTable = new byte[][] {
        new byte[0],
        new byte[] { 41, 40, 51, 56, 52, 57, 53, 58, 54, 59, 60, 67, 61, 68, 62, 69, 63, 70, 64, 71 },
        new byte[0]
    };

    /** Three tile planes packed into one int per cell. */
    static int[] tileFlags;
    /** One byte per map cell. */
    static byte[] tileBytes;
    static Image[] tileImages;
    static int tileSize = 12;

    /** Pairs of (tile index, ARGB colour) for tiles drawn as plain colour. */
    static int[] tileColors = new int[14];
    /** Byte pairs (from, to) applied to the loaded tile planes. */
    static byte[] paletteMap;
    static byte[][][] frameTable = new byte[4][][];
    static byte[][] frameTables = new byte[4][];

    /** Actor records: 18 ints per actor. */
    static int[] actors;

    static int[] flags;
    static int[] ranges;
    static int[] counts;
    static int[][] enemies;
    static int[] items;
    static int[] doors;
    static int[] objects;
    static int[] optionPairs;
    static int[] levels;
    static int[][] frameSets;
    static byte[] frameSizes;
    static byte[] dataA;
    static byte[] dataB;
    static int[] actorState;
    static int[] colorCache = new int[16];
    static int[] colorPlanes = new int[16];
    static int[] slotValues = new int[12];
    static int[] stateFlags;
    static byte[] auxBytes;
    static int levelIndex;
    static byte[] counters;
    static int scoreValue;
    static int timer;
    static int bombCount;

    /** Read position in script. */
    static int readPos;

    static byte[] script;
    public boolean[] keyDown;
    public boolean[] keyJustPressed;

    public Thief(ThiefMIDlet dlet) {
        Thief.midlet = dlet;
        // One slot per key code from 0 to 18.
        this.keyDown = new boolean[0x1 + 0x12];
        this.keyJustPressed = new boolean[0x1 + 0x12];
        stateFlags = new int[13];
        counters = new byte[15];
    }

    public void loadChunk(int slot) {
        int pos = frameOffsets[slot];
        if (pos == -1) {
            return;
        }
        byte[] data = ThiefMIDlet.resourceData;
        // Chunk layout: a 16-bit entry count, two header bytes, four bytes per entry, a count byte
        // of three-byte triples, then a 32-bit big-endian size and that many bytes for each entry.
        short numEntries = (short) (((data[pos++] & 0xff) << 8) + (data[pos++] & 0xff));
        int headerA = data[pos++] & 0xff;
        int headerB = data[pos++] & 0xff;
        frameData[slot] = new byte[2 + (numEntries << 2)];
        frameData[slot][0] = (byte) headerA;
        frameData[slot][1] = (byte) headerB;
        for (int i = 0; i < numEntries; i++) {
            frameData[slot][2 + (i << 2)] = data[pos++];
            frameData[slot][2 + (i << 2) + 1] = data[pos++];
            frameData[slot][2 + (i << 2) + 2] = data[pos++];
            frameData[slot][2 + (i << 2) + 3] = data[pos++];
        }
        int numTriples = (data[pos++] & 0xff) * 3;
        // the triple table is skipped; the frame data follows it
        int dataPos = pos + numTriples;
        animData[slot] = new byte[numEntries][];
        for (int i = 0; i < numEntries; i++) {
            int frameType = frameData[slot][2 + (i << 2) + 2] & 0xff;
            int size = ((data[dataPos++] & 0xff) << 24) + ((data[dataPos++] & 0xff) << 16) + ((data[dataPos++] & 0xff) << 8) + (data[dataPos++] & 0xff);
            // A size of zero leaves that entry null.
            if (size != 0) {
                animData[slot][i] = new byte[size];
                System.arraycopy(data, dataPos, animData[slot][i], 0, size);
                dataPos += size;
            }
        }
    }

    public void loadAssets() {
        layerBase = midlet.readByteArrays(15328, 277);
        layerUpper = midlet.readByteArrays(15605, 191);
        palettes = midlet.readByteArrays(15796, 133);
        auxBytes = midlet.readBytes(15929, 36);
        packData = midlet.readByteArrays(15965, 94);
        auxOffsets = midlet.readInts(16059, 52);
        frameSizes = midlet.readBytes(16345, 11);
        layerMask = midlet.readBytes(16203, 142);
        paletteMap = midlet.readBytes(16356, 12);
        imageOffsets = midlet.readInts(16420, 400);
        frameOffsets = midlet.readInts(16368, 52);
        mapOffsets = midlet.readInts(16820, 32);
        frameTable[0] = layerBase;
        frameTable[1] = layerUpper;
        frameTables[0] = sizesA;
        frameTables[1] = layerMask;
        System.gc();
        images = new Image[14][];
        frameData = new byte[13][];
        animData = new byte[13][][];
        // Chunk 12 is never loaded here.
        for (int i = 0; i < frameOffsets.length; i++) {
            if (i != 12) {
                loadChunk(i);
            }
        }
        images[0] = new Image[50];
        for (int i = 0; i < 50; i++) {
            if (imageOffsets[i << 1] != -1) {
                images[0][i] = midlet.loadImage(imageOffsets[i << 1], imageOffsets[(i << 1) + 1]);
            }
        }
        byte[][] bytes = (byte[][]) null;
        short[][] shorts = (short[][]) null;
        // Images 2-7 and 21-23 are built from shared pixel data with a different palette per slot,
        // replacing any image loaded above.
        for (int i = 2; i < 8; i++) {
            byte[] png = ThiefMIDlet.encodePng(72, 12, 4, ThiefMIDlet.resourceData, 11647, 242, palettes[i - 2], true, true);
            images[0][i] = midlet.imageFrom(png, 0, png.length);
        }
        // The palettes have been used and are dropped before the heap is collected.
        palettes = (byte[][]) null;
        for (int i = 21; i < 24; i++) {
            byte[] png = ThiefMIDlet.encodePng(19, 10, 4, ThiefMIDlet.resourceData, 12414, 96, packData[i - 21], true, true);
            images[0][i] = midlet.imageFrom(png, 0, png.length);
        }
        packData = (byte[][]) null;
        imageOffsets = null;
        frameOffsets = null;
        System.gc();
    }

    /** Releases the stage data so the GC can reclaim it. */
    public void clearData() {
        tileFlags = null;
        tileBytes = null;
        frameSets = (int[][]) null;
        dataA = null;
        dataB = null;
        counts = null;
        items = null;
        doors = null;
        enemies = (int[][]) null;
        objects = null;
        ranges = null;
        optionPairs = null;
        levels = null;
        script = null;
        ThiefMIDlet.sound = null;
        for (int i = 0; i < ThiefMIDlet.sprites.length; i++) {
            ThiefMIDlet.sprites[i] = null;
        }
        currentSprite = null;
        actorState = null;
        System.gc();
    }

    public void loadStage(int level) {
        // Four levels share a resource file and two share an offset pair. Level 5 opens "/m1",
        // skips offsets[4] to reach its script, and later skips offsets[5].
        String path = new StringBuffer().append("/").append("m").append(level >> 2).toString();
        int[] offsets = mapOffsets;
        int entry = level >> 1;
        InputStream is = null;
        try {
            is = getClass().getResourceAsStream(path);
        } catch (Exception e) {
        }
        try {
            is.skip(offsets[entry * 2 + 0]);
        } catch (Exception e2) {
        }
        // tileImages is cleared first so that the check below builds a fresh array sized from the
        // new tile sheet.
        tileImages = null;
        dialogs = null;
        flags = null;
        actors = null;
        clearData();
        try {
            int len = readStreamInt(is);

            // The stored length is four more than the number of script bytes read.
            script = new byte[len - 4];
            readPos = 0;
            midlet.readFully(is, script);
            is.skip(offsets[entry * 2 + 1]);
        } catch (Exception e3) {
        }
        flags = new int[18];
        for (int i = 0; i < 18; i++) {
            flags[i] = readInt();
        }
        // The first 18 script ints are read before the map so that flags[1] and flags[2] can size
        // it.
        camera[(0x3 * 3) + 2] = flags[1];
        camera[(0x3 * 3) + 3] = flags[2];
        int numTiles = camera[(0x3 * 3) + 2] * camera[(0x3 * 3) + 3];
        // The unpacked map holds three planes one after another, each numTiles bytes long.
        byte[] thirds = new byte[numTiles * 3];
        tileFlags = new int[numTiles];
        try {
            readStreamInt(is);
            int len2 = readStreamInt(is);
            byte[] buf = new byte[len2];
            midlet.readFully(is, buf);
            unpackRle(thirds, buf, 0, len2);
        } catch (Exception e4) {
        }
        // Only the first two of the three planes go through paletteMap; the third is packed as
        // read.
        for (int i = 0; i < numTiles << 1; i++) {
            for (int j = 0; j < paletteMap.length; j += 2) {
                if (thirds[i] == paletteMap[j]) {
                    thirds[i] = paletteMap[j + 1];
                }
            }
        }
        for (int i = 0; i < numTiles; i++) {
            // Plane 0 lands in bits 24-31, plane 1 in bits 16-23 and plane 2 in bits 0-7. Bits
            // 8-15 are always zero here.
            tileFlags[i] = ((thirds[i] & 0xff) << 24) | ((thirds[numTiles + i] & 0xff) << 16) | (thirds[(numTiles << 1) + i] & 0xff);
        }
        byte[] flagBits = new byte[32];
        try {
            midlet.readFully(is, flagBits);
        } catch (Exception e5) {
        }
        tileBytes = new byte[camera[(0x3 * 3) + 2] * camera[(0x3 * 3) + 3]];
        try {
            readStreamInt(is);
            int len3 = readStreamInt(is);
            byte[] tileBuf = new byte[len3];
            midlet.readFully(is, tileBuf);
            unpackRle(tileBytes, tileBuf, 0, len3);
        } catch (Exception e6) {
        }
        byte[] imgData = new byte[5523];
        try {
            InputStream is2 = getClass().getResourceAsStream("/t1");
            midlet.readFully(is2, imgData);
            is2.close();
        } catch (Exception e7) {
        }
        // the tile sheet starts with a 16-bit tile count
        int imgPos = 2;
        int tileCount = ((imgData[0] & 0xff) << 8) + (imgData[1] & 0xff);
        if (tileImages == null) {
            tileImages = new Image[tileCount];
        }
        int colorEntryCount = 0;
        for (int tile = 0; tile < tileImages.length; tile++) {
            byte typeByte = imgData[imgPos++];
            if (typeByte != 0) {
                if (typeByte == 1) {
                    // Type 1 is a solid tile: three RGB bytes with alpha forced to 0xFF.
                    // tileColors holds 14 ints, which is room for seven such tiles.
                    tileColors[colorEntryCount << 1] = tile;
                    tileColors[(colorEntryCount << 1) + 1] = (-16777216) | ((imgData[imgPos++] & 0xff) << 16) | ((imgData[imgPos++] & 0xff) << 8) | (imgData[imgPos++] & 0xff);
                    colorEntryCount++;
                } else {
                    // Flag bits are read most significant bit first, so tile 10 tests flagBits[1]
                    // against 0x20. Tiles whose bit is clear get no image, but their bytes are
                    // still stepped over.
                    boolean hasMask = (flagBits[tile >> 3] & (1 << (7 - (tile % 8)))) != 0;
                    byte[] alphaMask = null;
                    // Any type other than 0 or 1 carries (typeByte & 127) three-byte entries ahead
                    // of its pixels; 5 gives 15 bytes.
                    int alphaLen = (typeByte & 127) * 3;

                    if (hasMask) {
                        alphaMask = new byte[alphaLen];
                        System.arraycopy(imgData, imgPos, alphaMask, 0, alphaLen);
                    }

                    int imgDataLen = alphaLen + imgPos;

                    // Under 16 entries the pixels take 4 bits each, so a 12x12 tile is 72 bytes;
                    // otherwise they take 8 bits, 144 bytes.
                    int pixelDataLen = (typeByte & 127) < 16 ? (tileSize >> 1) * tileSize : tileSize * tileSize;
                    if (hasMask) {
                        byte[] pngBytes = ThiefMIDlet.encodePng(tileSize, tileSize, (typeByte & 127) < 16 ? 4 : 8, imgData, imgDataLen, pixelDataLen, alphaMask, (typeByte & 128) == 128, false);
                        tileImages[tile] = midlet.imageFrom(pngBytes, 0, pngBytes.length);
                    }

                    imgPos = imgDataLen + pixelDataLen;
                }
            }
        }
    }

    public int readStreamInt(InputStream is) throws IOException {
        // At end of stream read() returns -1, so each missing byte becomes 255 and a stream that
        // is already empty yields -1.
        int byte4 = is.read() & 0xff;
        int byte3 = is.read() & 0xff;
        int byte2 = is.read() & 0xff;
        return (byte4 << 24) + (byte3 << 16) + (byte2 << 8) + (is.read() & 0xff);
    }

    public int readByte() {
        return script[readPos++] & 0xff;
    }

    public int readShort() {
        return (readByte() << 8) | readByte();
    }

    public int readSignedShort() {
        int r = readShort();
        // Only values above 0xBFFF turn negative, so the result ranges from -16384 to 49151.
        return r > 0xBFFF ? r - 0x10000 : r;
    }

    public int readInt() {
        return (readShort() << 16) | readShort();
    }

    /**
     * Big-endian, the same layout readInt expects.
     */
    public void writeInt(int offset, int value) {
        script[offset++] = (byte) ((value >> 24) & 0xFF);
        script[offset++] = (byte) ((value >> 16) & 0xFF);
        script[offset++] = (byte) ((value >> 8) & 0xFF);
        script[offset] = (byte) (value & 0xFF);
    }

    public void loadTables() {
        // The first nine counters keep the larger of their stored value and the script value;
        // counters[8] is then forced to -1.
        for (int i = 0; i <= 8; i++) {
            int val = readByte();
            if (counters[i] < val) {
                counters[i] = (byte) val;
            }
        }
        counters[8] = -1;
        int optionCount = readByte();
        optionPairs = new int[optionCount * 2];
        for (int i = 0; i < optionCount * 2; i += 2) {
            optionPairs[i + 0] = readInt();
            optionPairs[i + 1] = readShort();
        }
        int levelCount = readByte();
        levels = new int[levelCount * 5];
        for (int i = 0; i < levelCount * 5; i += 5) {
            levels[i + 1] = readShort();
            levels[i + 2] = readShort();
            levels[i + 3] = readShort();
            levels[i + 4] = readByte();
        }
        int rangeCount = readByte();
        ranges = new int[rangeCount * 3];
        for (int i = 0; i < rangeCount * 3; i += 3) {
            ranges[i + 0] = readInt();
            ranges[i + 1] = readInt();
            ranges[i + 2] = ranges[i + 1] & 0xffff;
        }
        int actorCount = readByte();
        actors = new int[actorCount * 18];
        for (int i = 0; i < actorCount * 18; i++) {
            actors[i] = readInt();
        }
        // Frame-table type 2 is folded into 1, so frameTable is only ever indexed with 0 or 1.
        for (int i = 0; i < actorCount * 18; i += 18) {
            if (actors[i + 3] == 2) {
                actors[i + 3] = 1;
            }
            int repeat = actors[i + 5];
            // A repeat of 255 jumps straight to the last cursor; any other value steps the cursor
            // that many times.
            if (repeat == 255) {
                actors[i + 5] = maxCursor(frameTable[actors[i + 3]], actors[i + 4] & 0xff);
            } else {
                while (repeat > 0) {
                    actors[i + 5] = advanceCursor(frameTable[actors[i + 3]], actors[i + 4] & 0xff, actors[i + 5]);
                    repeat--;
                }
            }
        }
        int enemyCount = readByte();
        enemies = new int[enemyCount][];
        for (int i = 0; i < enemyCount; i++) {
            int kind = readInt();
            int posX = readShort();
            int posY = readShort();
            int packed = readInt();
            // The four bytes of packed add up to the number of points; 0x01020304 gives 10 points,
            // so the record holds 4 + 20 ints.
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
            // This needs tileBytes and the map width, so loadTables can only run after loadStage.
            markCollision(i);
        }
        int itemCount = readByte();
        items = new int[itemCount * 4];
        for (int i = 0; i < itemCount * 4; i += 4) {
            items[i + 3] = readInt();
            items[i + 1] = readShort();
            items[i + 2] = readShort();
            items[i + 0] = readByte();
            // Items of kind 2048 without bit 32 are turned into kind 773 and marked with bit 16.
            if (items[i + 3] == 2048 && (items[i + 0] & 32) == 0) {
                items[i + 3] = 773;
                items[i + 0] |= 16;
            }
        }
        int doorCount = readByte();
        doors = new int[doorCount * 5];
        for (int i = 0; i < doorCount * 5; i += 5) {
            doors[i + 1] = readShort();
            doors[i + 2] = readShort();
            doors[i + 3] = readInt();
            doors[i + 0] = readInt();
            doors[i + 4] = readInt();
        }
        int objectCount = readByte();
        objects = new int[objectCount * 9];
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
        int countLen = readByte();
        counts = new int[countLen * 7];
        for (int i = 0; i < countLen * 7; i++) {
            counts[i] = readInt();
        }
        int dataALen = readInt();
        dataA = new byte[dataALen];
        // dataA and dataB are length-prefixed blocks copied straight out of the script.
        System.arraycopy(script, readPos, dataA, 0, dataALen);
        readPos += dataALen;
        int dataBLen = readInt();
        dataB = new byte[dataBLen];
        System.arraycopy(script, readPos, dataB, 0, dataBLen);
        // The order of this array fixes the index each table is known by; index 5 stays null.
        frameSets = new int[][] {flags, counts, actors, items, doors, null, objects, ranges, optionPairs, levels, stateFlags};
        // This is field 15 of the first actor; bombCount 3 gives 63.
        actors[15] = (bombCount << 4) | 15;
        camera[1] = 0;
        camera[0] = 0;
        camera[3] = 8;
        camera[2] = 8;
        camera[9] = -10000;
        camera[6] = -10000;
        updateCamera();
        if ((flags[0] & 2048) != 0) {
            flags[11] = 8;
            buildResultMenu();
        } else {
            flags[11] = 3;
            buildListMenu(flags[5]);
        }
        for (int i = 0; i < stateFlags.length; i++) {
            stateFlags[i] = 0;
        }
        phase = 13;
        if ((ThiefMIDlet.maxLevel & 16) == 0) {
            flags[0] |= 16;
        }
        // The script is dropped here, so every read from it has to happen before this line.
        script = null;
        resetKeys();
        midlet.pollKey();
    }

    public void markCollision(int id) {
        int packed = enemies[id][3];
        int total = ((packed >> 24) & 255) + ((packed >> 16) & 255) + ((packed >> 8) & 255) + (packed & 255);
        boolean hasTiles = (enemies[id][0] & 1) != 0;
        for (int i = 0; i < total << 1; i += 2) {
            // Point coordinates carry the tile position in their upper bits; the cell index is row
            // times map width plus column.
            int tileId = (enemies[id][4 + i] >> 8) + camera[(0x3 * 3) + 2] * (enemies[id][4 + i + 1] >> 8);
            if (hasTiles) {
                // The four bytes of packed are counts that split the points into groups; each
                // group gets its own tile marker.
                if (i < ((packed >> 24) & 0xff)) {
                    tileBytes[tileId] = -16;
                } else if (i < ((packed >> 24) & 0xff) + ((packed >> 16) & 0xff)) {
                    tileBytes[tileId] = -15;
                } else if (i < ((packed >> 24) & 0xff) + ((packed >> 16) & 0xff) + ((packed >> 8) & 0xff)) {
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
        while (pos < offset + count) {
            byte value = src[pos];
            int pos2 = pos + 1;
            int run = 1;
            // A literal 24 can only be written as a run. 24, 5, 7 expands to five 7s, and a count
            // of 0 writes nothing.
            if ((value & 0xff) == 24) {
                run = src[pos2] & 0xff;
                value = src[pos2 + 1];
                pos2 += 2;
            }
            int run2 = run;
            while (true) {
                int remaining = run2;
                run2 = remaining - 1;
                if (remaining <= 0) {
                    break;
                }
                dst[dstPos] = (byte) (value & 255);
                dstPos++;
            }
            pos = pos2;
        }
    }

}
