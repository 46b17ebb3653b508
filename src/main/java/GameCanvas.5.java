import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * All game state lives in static fields, so every method here reads and writes shared state rather
 * than per-instance data.
 */
public final class GameCanvas extends Canvas implements Runnable {
    static boolean paused = false;
    static final int[] levelIds = new int[] { 22, 24, 25, 27 };
    static final int[] levelOrder = new int[] { 1, 4, 3, 2, 5, 6 };
    static final int[] bonusIndexes = new int[] { 9, 11, 12 };
    static final int[][] entryStats;
    static final int[][] hintTable;
    static Graphics screenGraphics;
    static int fadeTimer;
    static boolean busy2;
    static byte[] saveData;
    static int extraOptionCount;
    static int checkpointIndex;
    static byte[] bitFlags;
    static byte[] bonusCounts;
    static byte[] carSetup;
    static short[][] frameData2;
    static int[][] frameDelays;
    static int[][] palettes;
    static byte[] flags;
    static byte[] unlockFlags;
    static byte[] unlockFlags2;
    static byte[] laneTimers;
    static byte[][][] frameData;
    static int[][][] frameIndex;
    static int[] frameOffsets;
    static boolean altThirdLabel;
    static boolean altStartLabel;
    static boolean resultPending;
    static boolean altSecondLabel;
    static int difficulty;
    static int speed;
    static int score;
    static byte mode;
    static boolean bonusCollected;
    static boolean bonusAwarded;
    static boolean finished2;
    static int[] bestScores;
    static byte[] cellStamps;
    static byte[] keyStates2;
    static byte[] codes;
    static short[] bestTimes;
    static Sprite[] hudSprites;
    static byte[][] layerMaps;
    static short[][] layerSizes;
    static int enemyIndex;
    final static byte[] dataBlob;
    static int blobStart;
    static int blobEnd;
    public static byte[] decodeKeys;

    // Writes the number right-aligned into dataBlob, with optional label, decimal point and thousands separators.
    private static void formatNumber(int v, int textId, int decimal) {
        int j = 0;
        boolean neg = false;
        int pos;
        if (v < 0) {
            neg = true;
            v = -v;
        }
        pos = dataBlob.length - 1;
        if (textId >= 0) {
            // A text id other than 86 is placed after the number with a space between. Id 86 is
            // handled after the digits and becomes a prefix instead.
            if (textId != 86 && textId != 86) {
                byte[] text = ResourceLoader.loadText(textId);
                int len = text.length;
                pos -= len;
                System.arraycopy(text, 0, dataBlob, pos + 1, len);
                dataBlob[pos--] = 32;
            }
        }
        // Digits are written from the end of dataBlob backwards. With decimal 2, the value 12345
        // gives "123.45". With no text and decimal 0, the value 1234567 gives "1,234,567".
        do {
            j++;
            dataBlob[pos--] = (byte) ('0' + (v % 10));
            v /= 10;
            if (decimal == j) {
                dataBlob[pos--] = 46;
            }
            // Thousands separators appear only with the prefix text or with no text, and only when
            // more digits follow.
            if (v > 0 && ((textId == 86) || textId < 0) && j % 3 == 0) {
                dataBlob[pos--] = 44;
            }
        } while (pos >= 0 && v > 0);
        if (textId == 86 || textId == 86) {
            byte[] text = ResourceLoader.loadText(textId);
            int len = text.length;
            pos -= len;
            System.arraycopy(text, 0, dataBlob, pos + 1, len);
        }
        if (neg && pos >= 0) {
            dataBlob[pos--] = 45;
        }
        // The result is dataBlob[blobStart..blobEnd), and the next call overwrites it.
        blobStart = pos + 1;
        blobEnd = dataBlob.length;
    }

    private static int drawNumber(int value, int textId, int decimal, int spriteIdx, int x, int y, int anchor) {
        formatNumber(value, textId, decimal);
        // The range makes the sprite draw only the formatted slice of the shared buffer. It is
        // reset to -1 afterwards so that later drawBytes calls draw whole arrays.
        Sprite.rangeStart = blobStart;
        Sprite.rangeEnd = blobEnd;
        drawBytes(dataBlob, spriteIdx, x, y, anchor);
        Sprite.rangeStart = -1;
        Sprite.rangeEnd = -1;
        return Sprite.lastWidth;
    }

    // Returns the index at which the line starting at pos must break to stay within maxWidth.
    private static int findLineEnd(byte[] data, int spriteIdx, int pos, int maxWidth) {
        int end = data.length;
        boolean inWord = true;
        int width = 0;
        int lineStart = pos;
        int wordStart = pos;
        while (width < maxWidth) {
            if (pos != end && data[pos] != 10) {
                if (inWord) {
                    if (data[pos] == 32) {
                        hudSprites[spriteIdx].measure(data, wordStart, pos);
                        width += Sprite.lastWidth;
                        if (width >= maxWidth) {
                            return lineStart;
                        }
                        lineStart = pos;
                        inWord = false;
                    } else {
                        pos++;
                    }
                } else if (data[pos] == 32) {
                    // Each space between words adds metrics[3] to the width.
                    width += hudSprites[spriteIdx].metrics[3];
                    pos++;
                } else {
                    wordStart = pos;
                    inWord = true;
                }
                continue;
            }
            if (inWord) {
                hudSprites[spriteIdx].measure(data, wordStart, pos);
                width += Sprite.lastWidth;
            }
            if (width < maxWidth) {
                return pos;
            }
            return lineStart;
        }
        return lineStart;
    }

    /**
     * Wrapping is done by overwriting break positions with newline (10) in a same-length copy, so
     * no bytes are added or removed.
     */
    private static byte[] wrapText(byte[] data, int spriteIdx, int maxWidth) {
        int pos = 0;
        int length = data.length;
        byte[] wrapped = new byte[length];
        System.arraycopy(data, 0, wrapped, 0, length);
        for (; pos < length; pos++) {
            int lineEnd = findLineEnd(data, spriteIdx, pos, maxWidth);
            // If findLineEnd makes no progress, wrapping ends for the rest of the text, so a word
            // wider than maxWidth is left unbroken.
            if (lineEnd != pos) {
                pos = lineEnd;
            } else {
                pos = length;
            }
            if (pos < length) {
                wrapped[pos] = 10;
            }
        }
        return wrapped;
    }

    final static void drawText(int textId, int spriteIdx, int x, int y, int anchor) {
        byte[] text = ResourceLoader.loadText(textId);
        drawBytes(text, spriteIdx, x, y, anchor);
    }

    private static void drawString(String text, int spriteIdx, int x, int y, int anchor) {
        byte[] bytes = new byte[text.length()];
        for (int i = 0; i < text.length(); i++) {
            // Each char is narrowed to its low 8 bits.
            bytes[i] = (byte) text.charAt(i);
        }
        drawBytes(bytes, spriteIdx, x, y, anchor);
    }

    private static void drawBytes(byte[] text, int spriteIdx, int x, int y, int anchor) {
        hudSprites[spriteIdx].draw(screenGraphics, text, x, y, anchor);
    }

    private static void drawSprite(byte[] data, int spriteIdx, int x, int y, int frame) {
        hudSprites[spriteIdx].drawLines(screenGraphics, data, x, y, frame);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    private static byte[] concatString(byte[] data, String text) {
        return concat(data, text.getBytes());
    }

    /**
     * The result has the form m:ss, so 125000 ms gives "2:05".
     */
    private static String formatTime(long millis) {
        String sec = new StringBuffer().append("").append(millis / 1000L % 60L).toString();
        String min = new StringBuffer().append("").append(millis / 1000L / 60L).toString();
        String ms = new StringBuffer().append("").append(millis % 1000L / 100L).toString();
        if (sec.length() == 1) {
            sec = new StringBuffer().append("0").append(sec).toString();
        }
        return new StringBuffer().append("").append(min).append(":").append(sec).toString();
    }

    // Saves or loads the 180-byte settings and progress record.
    private static boolean persist(boolean save) {
        RecordStore store = null;
        RecordEnumeration e = null;
        try {
            final byte[] data = new byte[180];
            store = RecordStore.openRecordStore("Moto", true);
            e = store.enumerateRecords(null, null, false);
            if (save) {
                // 33 marks a valid record. On load, a record without it leaves the state untouched
                // and still returns true.
                data[0] = 33;
                data[1] = (byte) fadeTimer;
                data[2] = (byte) (altThirdLabel ? 1 : 0);
                data[5] = (byte) difficulty;
                data[6] = (byte) speed;
                data[3] = (byte) (altStartLabel ? 1 : 0);
                data[4] = (byte) (resultPending ? 1 : 0);
                data[7] = (byte) (altSecondLabel ? 1 : 0);
                data[8] = (byte) (busy2 ? 1 : 0);
                data[9] = mode;
                data[10] = (byte) (bonusCollected ? 1 : 0);
                data[12] = (byte) (bonusAwarded ? 1 : 0);
                data[11] = (byte) (finished2 ? 1 : 0);
                // Offsets 49-51 are never written and stay zero.
                System.arraycopy(saveData, 0, data, 13, 5);
                System.arraycopy(flags, 0, data, 18, 13);
                System.arraycopy(codes, 0, data, 31, 3);
                System.arraycopy(keyStates2, 0, data, 34, 5);
                System.arraycopy(unlockFlags, 0, data, 39, 5);
                System.arraycopy(laneTimers, 0, data, 44, 5);
                for (int i = 0; i < 5; i++) {
                    // The best times are stored big-endian in two bytes each at 52-61, and the
                    // score in four bytes at 62-65.
                    data[52 + 2 * i] = (byte) (bestTimes[i] >>> 8);
                    data[52 + 2 * i + 1] = (byte) (bestTimes[i] & 255);
                }
                data[62] = (byte) (score >>> 24);
                data[63] = (byte) (score >>> 16);
                data[64] = (byte) (score >>> 8);
                data[65] = (byte) (score & 255);
                System.arraycopy(bonusCounts, 0, data, 66, 5);
                System.arraycopy(bitFlags, 0, data, 71, 5);
                // Saving also updates decodeKeys: a bonus count of 4 or more yields a key of count
                // - 4, so 6 gives 2.
                for (int i = 0; i < bonusCounts.length; i++) {
                    if (bonusCounts[i] >= 4) {
                        decodeKeys[i] = (byte) (bonusCounts[i] - 4);
                    }
                }
                for (int i = 0; i < 20; i++) {
                    // The twenty best scores take four big-endian bytes each, covering offsets
                    // 76-155.
                    data[76 + (i << 2)] = (byte) (bestScores[i] >>> 24);
                    data[76 + (i << 2) + 1] = (byte) (bestScores[i] >>> 16);
                    data[76 + (i << 2) + 2] = (byte) (bestScores[i] >>> 8);
                    data[76 + (i << 2) + 3] = (byte) (bestScores[i] & 255);
                }
                System.arraycopy(cellStamps, 0, data, 156, 20);
                System.arraycopy(unlockFlags2, 0, data, 176, 2);
                data[178] = (byte) extraOptionCount;
                data[179] = (byte) checkpointIndex;
                // Only the first record is ever used. It is overwritten if present, otherwise
                // added.
                if (e.hasNextElement()) {
                    store.setRecord(e.nextRecordId(), data, 0, data.length);
                    return true;
                }
                store.addRecord(data, 0, data.length);
                return true;
            }
            try {
                // When the store is empty this throws InvalidRecordIDException, and the method
                // returns false.
                byte[] data2 = store.getRecord(e.nextRecordId());
                if (data2[0] == 33) {
                    fadeTimer = data2[1];
                    altThirdLabel = data2[2] != 0;
                    altStartLabel = data2[3] != 0;
                    resultPending = data2[4] != 0;
                    difficulty = data2[5];
                    speed = data2[6];
                    busy2 = data2[8] != 0;
                    mode = data2[9];
                    bonusCollected = data2[10] != 0;
                    bonusAwarded = data2[12] != 0;
                    finished2 = data2[11] != 0;
                    altSecondLabel = data2[7] != 0;
                    System.arraycopy(data2, 13, saveData, 0, 5);
                    System.arraycopy(data2, 18, flags, 0, 13);
                    System.arraycopy(data2, 31, codes, 0, 3);
                    System.arraycopy(data2, 34, keyStates2, 0, 5);
                    System.arraycopy(data2, 39, unlockFlags, 0, 5);
                    System.arraycopy(data2, 44, laneTimers, 0, 5);
                    for (int i = 0; i < 5; i++) {
                        // Masking with 0xFF keeps the low byte from sign-extending into the high
                        // bits.
                        bestTimes[i] = (short) (((data2[52 + 2 * i] & 0xFF) << 8) | (data2[52 + 2 * i + 1] & 0xFF));
                    }
                    score = ((data2[62] & 0xFF) << 24) | ((data2[63] & 0xFF) << 16) | ((data2[64] & 0xFF) << 8)
                            | (data2[65] & 0xFF);
                    for (int i = 0; i < 5; i++) {
                        bonusCounts[i] = data2[66 + i];
                    }
                    for (int i = 0; i < 5; i++) {
                        bitFlags[i] = data2[71 + i];
                    }
                    for (int i = 0; i < 20; i++) {
                        bestScores[i] = ((data2[76 + (i << 2)] & 0xFF) << 24) | ((data2[76 + (i << 2) + 1] & 0xFF) << 16)
                                | ((data2[76 + (i << 2) + 2] & 0xFF) << 8) | (data2[76 + (i << 2) + 3] & 0xFF);
                    }
                    System.arraycopy(data2, 156, cellStamps, 0, 20);
                    System.arraycopy(data2, 176, unlockFlags2, 0, 2);
                    extraOptionCount = data2[178];
                    checkpointIndex = data2[179];
                }
                return true;
            } catch (InvalidRecordIDException ex2) {
                ex2.printStackTrace();
                e.reset();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } finally {
            // The enumeration and store are released on every path, including the early returns.
            if (e != null) {
                e.destroy();
            }
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException ex3) {
                    ex3.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Reads must follow the entry's field order exactly. Any exception is only printed, so the
     * actor may be left partly filled, and the result stays -1 if the first byte was not reached.
     */
    private static int loadConfig(int id, Actor actor) {
        int result = -1;
        try {
            ResourceLoader.open("/8");
            ResourceLoader.openEntry(id);
            actor.setBox(0, 0, 0, 0);
            result = ResourceLoader.readByte();
            enemyIndex = ResourceLoader.readByte();
            actor.reversed = ResourceLoader.readByte() != 0;
            actor.gravity = ResourceLoader.readShort() << 12;
            actor.radius = ResourceLoader.readBits(ResourceLoader.readShort(), 8);
            for (int i = 0; i < 5; i++) {
                int kmh = ResourceLoader.readShort();
                // km/h is converted to m/s in 12-bit fixed point: 36 km/h gives (36 << 12) * 10 /
                // 36 = 40960, which is 10.0.
                actor.speeds[i] = (kmh << 12) * 10 / 36;
            }
            Actor.maxSpeed = actor.speeds[2];
            Actor.turnRate = actor.speeds[1];
            int count = ResourceLoader.readByte();
            // Slot 0 is always 0, so there are count + 1 thresholds.
            actor.thresholds = new int[count + 1];
            actor.thresholds[0] = 0;
            for (int i = 0; i < count; i++) {
                int m = ResourceLoader.readShort();
                actor.thresholds[i + 1] = (m << 12) * 10 / 36;
            }
            actor.params = new short[16];
            // Multiplication binds before the shift, so the byte becomes hundredths in 12-bit
            // fixed point: 50 gives (500 << 12) / 1000 = 2048, which is 0.5.
            actor.params[0] = (short) ((ResourceLoader.readByte() * 10 << 12) / 1000);
            actor.params[1] = (short) ((ResourceLoader.readByte() * 10 << 12) / 1000);
            actor.params[2] = (short) (ResourceLoader.readByte() * 100);
            actor.maxParam = actor.params[2];
            actor.params[4] = (short) ResourceLoader.readByte();
            actor.params[5] = (short) ResourceLoader.readByte();
            actor.params[6] = (short) ResourceLoader.readByte();
            actor.params[7] = (short) ResourceLoader.readByte();
            actor.params[8] = (short) ResourceLoader.readByte();
            actor.params[9] = (short) ResourceLoader.readByte();
            actor.params[10] = (short) ResourceLoader.readByte();
            actor.params[11] = (short) ResourceLoader.readByte();
            actor.params[12] = (short) ResourceLoader.readByte();
            int v4 = ResourceLoader.readByte();
            actor.params[13] = (short) (v4 * 10);
            actor.params[14] = (short) ResourceLoader.readByte();
            actor.params[15] = (short) ResourceLoader.readByte();
            // Only a kind 0 actor keeps the track patterns. Other kinds skip the same n * 3 bytes
            // so the lives byte stays aligned.
            if (actor.kind == 0) {
                Actor.trackPatterns = new byte[10][];
                for (int i = 0; i < 10; i++) {
                    int n = ResourceLoader.readByte();
                    Actor.trackPatterns[i] = new byte[n * 3];
                    if (n > 0) {
                        ResourceLoader.readBytes(Actor.trackPatterns[i], 0, n * 3);
                    }
                }
            } else {
                for (int i = 0; i < 10; i++) {
                    int n = ResourceLoader.readByte();
                    ResourceLoader.skip(n * 3);
                }
            }
            actor.lives = (byte) ResourceLoader.readByte();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    private static void loadTables() throws Exception {
        ResourceLoader.open("/8");
        frameDelays = new int[2][5];
        palettes = new int[2][];
        frameData2 = new short[2][6];
        carSetup = new byte[5];
        frameOffsets = new int[2];
        for (int i = 0; i < 2; i++) {
            loadFrameSet(i);
        }
        ResourceLoader.close();
    }

    private static void loadFrameSet(int set) throws Exception {
        // The skipped sizes mirror the fields loadConfig reads, through the ten track patterns.
        ResourceLoader.openEntry(hintTable[set][0]);
        frameOffsets[set] = ResourceLoader.readByte();
        ResourceLoader.skip(1);
        ResourceLoader.skip(15);
        ResourceLoader.skip(2 * ResourceLoader.readByte() + 15);
        for (int i = 0; i < 10; i++) {
            int n = ResourceLoader.readByte();
            ResourceLoader.skip(n * 3);
        }
        int count = ResourceLoader.readByte();
        palettes[set] = new int[count];
        for (int i = 0; i < count; i++) {
            // The top byte 0xFF makes every palette colour opaque ARGB.
            palettes[set][i] = 0xFF000000 | (ResourceLoader.readByte() << 16) | ((ResourceLoader.readByte() & 0xFF) << 8)
                    | (ResourceLoader.readByte() & 0xFF);
        }
        frameData2[set][0] = (short) ResourceLoader.readShort();
        frameData2[set][1] = (short) ResourceLoader.readByte();
        frameData2[set][2] = (short) ResourceLoader.readByte();
        frameData2[set][3] = (short) (ResourceLoader.readByte() * 10);
        frameData2[set][4] = (short) ResourceLoader.readShort();
        frameData2[set][5] = (short) ResourceLoader.readShort();
        int n2 = ResourceLoader.readByte();
        for (int i = 0; i < n2; i++) {
            int idx = ResourceLoader.readByte();
            // Only listed indexes are set, and each index must be below 5.
            frameDelays[set][idx] = ResourceLoader.readShort();
        }
        for (int i = 0; i < 5; i++) {
            // Forcing the low bit makes every delay odd and never zero, so 40 becomes 41 and an
            // unset 0 becomes 1.
            frameDelays[set][i] |= 1;
        }
    }

    /**
     * Entries 2..4 become the lookup tables for layers 0..2. An exception is only printed, and it
     * leaves later layers null.
     */
    private static void loadLayers() {
        layerMaps = new byte[3][];
        layerSizes = new short[3][4];
        int layer = 0;
        try {
            while (layer < 3) {
                ResourceLoader.openEntry(2 + layer);
                int used = ResourceLoader.readShort();
                // The table is sized by the largest code + 1, as read from the entry.
                layerMaps[layer] = new byte[ResourceLoader.readShort() + 1];
                for (int i = 0; i < 4; i++) {
                    layerSizes[layer][i] = (short) ResourceLoader.readShort();
                }
                for (int i = 0; i < layerMaps[layer].length; i++) {
                    layerMaps[layer][i] = 0;
                }
                for (int i = 0; i < used; i++) {
                    // Each code maps to its glyph index. Unlisted codes stay 0, which is the same
                    // as glyph 0.
                    layerMaps[layer][ResourceLoader.readShort()] = (byte) i;
                }
                layer++;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * layerMaps and layerSizes must already be loaded for this layer.
     */
    private static void initLayer(int sourceId, int layer) throws Exception {
        hudSprites[layer] = new Sprite();
        hudSprites[layer].load(ResourceLoader.loadBytes(sourceId), 0, 0, -1);
        hudSprites[layer].glyphMap = layerMaps[layer];
        hudSprites[layer].metrics = layerSizes[layer];
    }

    /**
     * Layer 0 keeps row 1 of its layers. Layer 1 keeps row 0 and then drops row 2. Any other value
     * does nothing.
     */
    private static void releaseLayer(int layer) {
        Sprite s;
        if (layer == 0) {
            s = hudSprites[0];
            if (s.layers != null) {
                for (int i = 0; i < s.layerCount; i++) {
                    if (i != 1) {
                        if (s.layers[i] != null) {
                            for (int j = 0; j < s.layers[i].length; j++) {
                                s.layers[i][j] = null;
                            }
                            s.layers[i] = null;
                        }
                    }
                }
            }
            s.release();
        } else {
            if (layer == 1) {
                s = hudSprites[1];
                if (s.layers != null) {
                    for (int i = 0; i < s.layerCount; i++) {
                        if (i != 0) {
                            if (s.layers[i] != null) {
                                for (int j = 0; j < s.layers[i].length; j++) {
                                    s.layers[i][j] = null;
                                }
                            }
                        }
                    }
                }
                s.layers[2] = null;
                s.release();
            }
        }
    }

    private static void loadTiles() throws Exception {
        frameData = new byte[5][][];
        frameIndex = new int[5][][];
        ResourceLoader.open("/1");
        for (int i = 0; i < 5; i++) {
            // Each of the five sets is read from the entry named by entryStats[i][0] in "/1".
            ResourceLoader.openEntry(entryStats[i][0]);
            int count = ResourceLoader.readByte();
            frameData[i] = new byte[count][32];
            frameIndex[i] = new int[count][11];
            for (int j = 0; j < count; j++) {
                // The read order differs from the slot order, so slots and reads must be changed
                // together.
                frameIndex[i][j][0] = ResourceLoader.readByte();
                frameIndex[i][j][7] = ResourceLoader.readShort();
                frameIndex[i][j][6] = ResourceLoader.readShort();
                frameIndex[i][j][5] = ResourceLoader.readShort();
                frameIndex[i][j][1] = ResourceLoader.readByte();
                frameIndex[i][j][2] = ResourceLoader.readShort();
                frameIndex[i][j][3] = ResourceLoader.readByte();
                frameIndex[i][j][4] = ResourceLoader.readByte();
                frameIndex[i][j][8] = ResourceLoader.readByte();
                frameIndex[i][j][9] = ResourceLoader.readByte();
                frameIndex[i][j][10] = ResourceLoader.readByte();
                ResourceLoader.readBytes(frameData[i][j], 0, 32);
                // One trailing byte per frame is read and discarded to keep the stream aligned.
                ResourceLoader.readByte();
            }
        }
        ResourceLoader.close();
    }
}
