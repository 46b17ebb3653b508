import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Resource packs, texts, sounds, random numbers and the sine table. All members are static.
 *
 * Pack file ("/0" ... "/8" in the JAR), big-endian:
 *   int count; int offsets[count + 1]; then the data area.
 *   Offsets count from the first byte of the data area; entry n is the bytes
 *   offsets[n] .. offsets[n + 1] - 1, so offsets[count] is the length of the data area.
 *   Numbers inside entries are big-endian: readByte unsigned 8 bits, readShort signed 16 bits,
 *   readInt signed 32 bits.
 *
 * Text block (an entry of pack "/2"), big-endian:
 *   int count; int offsets[count + 1]; then the text bytes.
 *   Offsets count from the first byte after the offsets table; text id i is the bytes
 *   offsets[i] .. offsets[i + 1] - 1, ISO-8859-1, byte 10 = line break.
 *   Entry b is text block b: 0 = menu texts, 1 = in-game texts, 2 = texts of the boot screens
 *   (loaded by loadTexts(2); a copy of block 0 will do). There is one language only, so the
 *   language argument of loadBlock selects nothing.
 *
 * Sound: entry i (0..9) of pack "/6" is a WAV file (RIFF, PCM, e.g. 16-bit signed mono
 *   22050 Hz), played through Manager.createPlayer(stream, "audio/x-wav"). An empty entry
 *   plays nothing. playSound(id, loop): loop 0 repeats until stopped, any other
 *   value plays once. Every sound failure is ignored, so a machine without audio still runs.
 */
final class ResourceLoader implements PlayerListener {

    /**
     * cos(a) for a = 0..2047 (2048 steps a turn), 4096 = 1.0, filled by init(). The road code
     * steps a flat segment forward by cosTable[0], so index 0 is 4096; cosTable[(512 - a) & 2047]
     * is the sine.
     */
    static final short[] cosTable = new short[2048];

    private static byte[] data;      // data area of the open pack
    private static int[] offsets;    // entry offsets of the open pack
    private static int pos;          // read position in data

    private static byte[][] texts;   // the loaded text block

    private static final byte[][] sounds = new byte[10][];
    private static Player player;
    private static int playing = -1;
    private static boolean looping;
    private static final ResourceLoader listener = new ResourceLoader();

    private static final Random rnd = new Random();

    /**
     * 1073736771 and 3294193 are the cosine and sine of one step times 2^30, so repeated rotation
     * walks the circle without floating point.
     */
    static void init() {
        // Rotation by one step (2 pi / 2048) in 2^30 fixed point, integers only.
        long c = 1L << 30, s = 0;
        for (int i = 0; i < 2048; i++) {
            // Rescales 2^30 to 4096 with rounding: the first entry is (2^30 + 2^17) >> 18 = 4096,
            // well inside a short.
            cosTable[i] = (short) ((c + (1L << 17)) >> 18);
            // The new sine needs the old cosine, so the new cosine waits in t until both are
            // computed.
            long t = (c * 1073736771L - s * 3294193L) >> 30;
            s = (s * 1073736771L + c * 3294193L) >> 30;
            c = t;
        }
    }

    static int random(int min, int max) {
        if (min > max) {
            int t = min;
            min = max;
            max = t;
        }
        // Both bounds are inclusive and may come in either order: random(3, 1) gives 1, 2 or 3. A
        // span wider than Integer.MAX_VALUE makes the bound non-positive, and nextInt throws.
        return min + rnd.nextInt(max - min + 1);
    }

    // ---- packs ----

    static void open(String name) {
        // The old pack is dropped before reading, so a failed open leaves no pack rather than the
        // previous one.
        close();
        try {
            DataInputStream in = new DataInputStream(ResourceLoader.class.getResourceAsStream(name));
            int count = in.readInt();
            offsets = new int[count + 1];
            for (int i = 0; i <= count; i++) {
                offsets[i] = in.readInt();
            }
            // offsets[count] is the data-area length; a shorter file makes readFully throw, which
            // ends in the RuntimeException below.
            data = new byte[offsets[count]];
            in.readFully(data);
            in.close();
        } catch (IOException e) {
            throw new RuntimeException(name + ": " + e);
        }
    }

    static void close() {
        data = null;
        offsets = null;
    }

    // Drops the open pack; the texts stay.
    static void releaseAll() {
        close();
    }

    static void clearCache() {
        // Nothing is cached beyond the open pack.
    }

    static void loadGraphics(int entry, int first, int last) {
        // Nothing to prepare: cosTable is made by init().
    }

    static void openEntry(int entry) {
        // Reads after this are not checked against the entry's end; they can run into the next
        // entry.
        pos = offsets[entry];
    }

    static int readByte() {
        return data[pos++] & 0xff;
    }

    static int readShort() {
        // The high byte keeps its sign and the short cast makes the result signed, so 0xFF 0xFE
        // reads as -2.
        int v = (short) ((data[pos] << 8) | (data[pos + 1] & 0xff));
        pos += 2;
        return v;
    }

    static int readInt() {
        int v = (data[pos] << 24) | ((data[pos + 1] & 0xff) << 16) | ((data[pos + 2] & 0xff) << 8)
                | (data[pos + 3] & 0xff);
        pos += 4;
        return v;
    }

    static void readBytes(byte[] dst, int off, int len) {
        System.arraycopy(data, pos, dst, off, len);
        pos += len;
    }

    static void skip(int n) {
        pos += n;
    }

    static int readBits(int value, int bits) {
        return value << bits;
    }

    static byte[] loadEntry(int entry) {
        // offsets has count + 1 values, so entry + 1 is valid even for the last entry.
        byte[] b = new byte[offsets[entry + 1] - offsets[entry]];
        System.arraycopy(data, offsets[entry], b, 0, b.length);
        return b;
    }

    static Image loadImage(int entry) {
        return Image.createImage(data, offsets[entry], offsets[entry + 1] - offsets[entry]);
    }

    // ---- texts ----

    static void loadBlock(int block, int language) {
        openEntry(block);
        int count = readInt();
        int[] o = new int[count + 1];
        for (int i = 0; i <= count; i++) {
            o[i] = readInt();
        }
        texts = new byte[count][];
        for (int i = 0; i < count; i++) {
            texts[i] = new byte[o[i + 1] - o[i]];
            // pos stays just past the offsets table, and o[i] counts from there. With count 2 the
            // table takes 4 + 12 bytes, so text 0 starts 16 + o[0] bytes into the entry.
            System.arraycopy(data, pos + o[i], texts[i], 0, texts[i].length);
        }
    }

    // Called with pack "/2" open: it loads text block 'block'.
    static void loadTexts(int block) {
        loadBlock(block, 0);
    }

    // Frees the texts; the next loadBlock brings them back.
    static void unloadTexts() {
        texts = null;
    }

    static byte[] getText(int id) {
        // Callers get a copy, so editing it never changes the loaded block.
        byte[] b = new byte[texts[id].length];
        System.arraycopy(texts[id], 0, b, 0, b.length);
        return b;
    }

    static String getString(int id) {
        byte[] b = texts[id];
        char[] c = new char[b.length];
        for (int i = 0; i < b.length; i++) {
            // Each byte becomes the char with the same code, the ISO-8859-1 mapping; no charset
            // lookup is needed.
            c[i] = (char) (b[i] & 0xff);
        }
        return new String(c);
    }

    // ---- sounds ----

    static void loadSound(int id) {
        // The sound id is used as the entry number, so pack "/6" must be the open pack.
        sounds[id] = loadEntry(id);
    }

    static void release(int id) {
        sounds[id] = null;
    }

    static void playSound(int id, int loop) {
        // Only one Player exists at a time; any sound still playing stops even when sound is off.
        stopSound();
        if (!GameCanvas.soundOn) {
            return;
        }
        try {
            byte[] b = sounds[id];
            if (b == null || b.length == 0) {
                return;
            }
            Player p = Manager.createPlayer(new ByteArrayInputStream(b), "audio/x-wav");
            p.addPlayerListener(listener);
            looping = loop == 0;
            if (looping) {
                p.setLoopCount(-1);
            }
            // player is stored before start, so an END_OF_MEDIA that arrives at once still matches
            // in playerUpdate.
            player = p;
            playing = id;
            p.start();
        } catch (Throwable t) {
            // If start failed, the player stored above is closed and playing goes back to -1.
            stopSound();
        }
    }

    static void stopSound() {
        Player p = player;
        player = null;
        playing = -1;
        if (p != null) {
            try {
                p.close();
            } catch (Throwable t) {
            }
        }
    }

    static int getPlayingSound() {
        return playing;
    }

    public void playerUpdate(Player p, String event, Object eventData) {
        // A sound played once is over at its end; a looping one only when stopped.
        if (p == player && !looping && PlayerListener.END_OF_MEDIA.equals(event)) {
            playing = -1;
        }
    }
}
