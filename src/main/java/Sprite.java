import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite of pack "/4" (modules, palettes, frames, animations) that is also a text font.
 *
 * Entry layout, big-endian; u8 = unsigned byte, s16 = signed 16-bit:
 * <pre>
 * u8  moduleCount
 *     moduleCount x { u8 width; u8 height }                  1..127 each, width*height <= 14000
 * u8  paletteCount
 * u8  colourCount
 *     paletteCount x colourCount x { u8 r; u8 g; u8 b }      colour 0 is transparent (its RGB is ignored)
 *     moduleCount x (width*height x u8 colour index)         rows top to bottom, index < colourCount
 * s16 frameCount
 *     frameCount x { u8 partCount (0..127);
 *                    partCount x { u8 module; s16 x; s16 y; u8 flags } }
 *                    x,y = module's top-left corner relative to the draw point;
 *                    flags bit0 = flip X, bit1 = flip Y
 * s16 animCount
 *     animCount x { u8 n (>= 1); n x s16 frame }
 * </pre>
 * Fonts (entries 0, 1, 2) use the same layout; fontSprites[1] (entry 0) needs at least 3 palettes
 * and fontSprites[0] (entry 1) at least 4. Their glyphs are drawn with the phone's own Font, sized
 * by metrics[2] and coloured by the current palette.
 */
public class Sprite {

    /** The shared 14000-int scratch buffer; prepare() writes a module's colour indexes into it. */
    static int[] sharedPixels;
    /** Part of the byte text drawn next: rangeStart..rangeEnd, -1 = the whole array. */
    static int rangeStart = -1;
    static int rangeEnd = -1;
    /** Width in pixels of the text measured or drawn last. */
    static int lastWidth;

    /** Text colour of each font palette: white, yellow, grey, orange. */
    private static final int[] TEXT_COLOURS = {0xFFFFFF, 0xFFFF00, 0xA0A0A0, 0xFF8000};
    /** drawRegion transform of the flip bits 0..3: none, mirror, mirror+rot180, rot180. */
    private static final int[] TRANSFORMS = {0, 2, 1, 3};

    /** Palette used by the next draw. */
    int palette;
    /** Font metrics from pack "/0": [0] unused, [1] line gap, [2] char height, [3] space width. */
    short[] metrics;
    byte[] glyphMap;

    byte[] widths;
    byte[] heights;
    /** ARGB colours per palette; colour 0 is 0 (transparent). */
    int[][] palettes;
    int paletteCount;
    /** Built images, [palette][module]; a palette not built yet is null. */
    Image[][] paletteImages;
    /** The raw entry, kept until finishLoading(). */
    byte[] imageData;
    byte[] frameCounts;
    short[] frameStarts;
    /** Four shorts per part: module, x, y, flags. */
    short[] parts;

    private int[] moduleStarts;
    private short[][] anims;
    private Font font;

    public void load(byte[] data, int offset, int unused1, int unused2) {
        int p = offset;
        int modules = data[p++] & 0xFF;
        widths = new byte[modules];
        heights = new byte[modules];
        for (int m = 0; m < modules; m++) {
            // Stored as bytes: sizes up to 127 stay positive, larger ones would read negative.
            widths[m] = data[p++];
            heights[m] = data[p++];
        }
        paletteCount = data[p++] & 0xFF;
        int colours = data[p++] & 0xFF;
        palettes = new int[paletteCount][colours];
        for (int i = 0; i < paletteCount; i++) {
            for (int c = 0; c < colours; c++, p += 3) {
                // Colour 0 stays 0 (alpha 0), but p still moves over its three bytes.
                if (c != 0) {
                    palettes[i][c] = 0xFF000000 | (data[p] & 0xFF) << 16 | (data[p + 1] & 0xFF) << 8 | data[p + 2] & 0xFF;
                }
            }
        }
        paletteImages = new Image[paletteCount][];
        moduleStarts = new int[modules];
        for (int m = 0; m < modules; m++) {
            // Module pixels are only located here. loadPalette and prepare read them later from
            // imageData, which is why the raw entry is kept.
            moduleStarts[m] = p;
            p += widths[m] * heights[m];
        }
        imageData = data;

        int frames = readShort(data, p);
        p += 2;
        int total = 0;
        // The first pass only counts parts to size the parts array; each frame is 1 byte plus 6
        // per part.
        for (int f = 0, q = p; f < frames; f++) {
            int n = data[q] & 0xFF;
            total += n;
            q += 1 + n * 6;
        }
        frameCounts = new byte[frames];
        frameStarts = new short[frames];
        parts = new short[total * 4];
        int k = 0;
        for (int f = 0; f < frames; f++) {
            // Read signed; this is correct only because partCount is at most 127.
            int n = data[p++];
            frameCounts[f] = (byte) n;
            // Stores the part index (k / 4); drawFrame and measure multiply by 4 again. A short
            // limits the total to 32767 parts.
            frameStarts[f] = (short) (k >> 2);
            for (; n > 0; n--) {
                parts[k++] = (short) (data[p] & 0xFF);
                parts[k++] = (short) readShort(data, p + 1);
                parts[k++] = (short) readShort(data, p + 3);
                parts[k++] = (short) (data[p + 5] & 0xFF);
                p += 6;
            }
        }

        anims = new short[readShort(data, p)][];
        p += 2;
        for (int a = 0; a < anims.length; a++) {
            anims[a] = new short[data[p++] & 0xFF];
            for (int i = 0; i < anims[a].length; i++, p += 2) {
                anims[a][i] = (short) readShort(data, p);
            }
        }
    }

    private static int readShort(byte[] data, int p) {
        return (short) (data[p] << 8 | data[p + 1] & 0xFF);
    }

    /** Builds the images of palette p for every module. The other arguments are not used. */
    public void loadPalette(int p, int unused1, int unused2, int unused3) {
        // Once finishLoading has run, no palette can be built any more; a palette out of range is
        // ignored.
        if (imageData == null || p < 0 || p >= paletteCount) {
            return;
        }
        Image[] images = new Image[widths.length];
        for (int m = 0; m < widths.length; m++) {
            int n = widths[m] * heights[m];
            int[] rgb = new int[n];
            for (int i = 0; i < n; i++) {
                // A colour index at or above colourCount throws here.
                rgb[i] = palettes[p][imageData[moduleStarts[m] + i] & 0xFF];
            }
            // processAlpha is true, so colour 0 (alpha 0) is see-through.
            images[m] = Image.createRGBImage(rgb, widths[m], heights[m], true);
        }
        paletteImages[p] = images;
    }

    /** Frees the raw entry; built images stay. */
    public void finishLoading() {
        imageData = null;
    }

    public void release() {
        finishLoading();
    }

    /** Writes the colour indexes of a module, row by row, into sharedPixels. */
    public void prepare(int module, int unusedPalette) {
        // Needs imageData, so it works only before finishLoading; sharedPixels must hold width *
        // height ints (at most 14000).
        int n = widths[module] * heights[module];
        for (int i = 0; i < n; i++) {
            sharedPixels[i] = imageData[moduleStarts[module] + i] & 0xFF;
        }
    }

    /** Frame index of frame aframe of animation anim (aframe wraps; an unknown anim gives 0). */
    public int lookupFrame(int anim, int aframe) {
        if (anim < 0 || anim >= anims.length) {
            return 0;
        }
        short[] frames = anims[anim];
        // A negative aframe gives the first frame; aframe 5 of a 3-frame animation gives
        // frames[2].
        return frames[aframe < 0 ? 0 : aframe % frames.length];
    }

    public int getFrameCount(int anim) {
        // An unknown anim counts as 1 frame, matching lookupFrame's frame 0.
        return anim < 0 || anim >= anims.length ? 1 : anims[anim].length;
    }

    public void drawAnimation(Graphics g, int anim, int aframe, int x, int y, int flags) {
        drawFrame(g, lookupFrame(anim, aframe), x, y, flags);
    }

    /** Draws frame f with its parts placed around x,y; flags bit0 flips X, bit1 flips Y. */
    public void drawFrame(Graphics g, int f, int x, int y, int flags) {
        if (f < 0 || f >= frameCounts.length) {
            return;
        }
        Image[] images = palette >= 0 && palette < paletteCount ? paletteImages[palette] : null;
        // Falls back to the first palette already built; if none is built, nothing is drawn.
        for (int p = 0; images == null && p < paletteCount; p++) {
            images = paletteImages[p];
        }
        if (images == null) {
            return;
        }
        int k = frameStarts[f] << 2;
        for (int n = frameCounts[f]; n > 0; n--, k += 4) {
            int m = parts[k];
            int px = parts[k + 1];
            int py = parts[k + 2];
            if ((flags & 1) != 0) {
                // Mirrors the part's box, not only its corner: px 2 with width 10 becomes -12, so
                // the right edge lands at -2.
                px = -px - widths[m];
            }
            if ((flags & 2) != 0) {
                py = -py - heights[m];
            }
            // A part's own flip XOR the frame's flip, so flipping an already flipped part cancels
            // out; both bits give a 180-degree turn.
            g.drawRegion(images[m], 0, 0, widths[m], heights[m], TRANSFORMS[(parts[k + 3] ^ flags) & 3],
                    x + px, y + py, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Writes the box {left, top, right, bottom} of frame f drawn at x,y with flags into rect. */
    public void measure(int[] rect, int f, int x, int y, int flags) {
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        // f is not range-checked here, unlike drawFrame. A frame with no parts gives an empty box
        // at x,y.
        int k = frameStarts[f] << 2;
        for (int n = 0; n < frameCounts[f]; n++, k += 4) {
            int m = parts[k];
            int px = parts[k + 1];
            int py = parts[k + 2];
            if ((flags & 1) != 0) {
                px = -px - widths[m];
            }
            if ((flags & 2) != 0) {
                py = -py - heights[m];
            }
            // The first part seeds the box, so the box need not contain the draw point.
            if (n == 0 || px < left) {
                left = px;
            }
            if (n == 0 || py < top) {
                top = py;
            }
            if (n == 0 || px + widths[m] > right) {
                right = px + widths[m];
            }
            if (n == 0 || py + heights[m] > bottom) {
                bottom = py + heights[m];
            }
        }
        rect[0] = x + left;
        rect[1] = y + top;
        rect[2] = x + right;
        rect[3] = y + bottom;
    }

    // ---- text ----

    /** The phone font whose height best fits metrics[2]: the largest that fits, else the small one. */
    private Font font() {
        // Chosen once per sprite, so metrics must be set before the first text call. SIZE_SMALL is
        // kept even if it is still taller than metrics[2].
        if (font == null) {
            font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
            if (font.getHeight() > metrics[2]) {
                font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            }
            if (font.getHeight() > metrics[2]) {
                font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            }
        }
        return font;
    }

    /** A space is metrics[3] wide (as wrapText counts it); other bytes are ISO-8859-1 chars. */
    private int charWidth(int c) {
        // Spaces use the pack's width so that measuring agrees with wrapText; the phone font's
        // space is never used.
        return c == 32 ? metrics[3] : font().charWidth((char) c);
    }

    /** Sets lastWidth to the width of text[start..end). */
    public void measure(byte[] text, int start, int end) {
        int w = 0;
        for (int i = start; i < end; i++) {
            w += charWidth(text[i] & 0xFF);
        }
        lastWidth = w;
    }

    public int measure(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            // Only the low byte of each char counts, as if the string were ISO-8859-1.
            w += charWidth(s.charAt(i) & 0xFF);
        }
        lastWidth = w;
        return w;
    }

    /** Draws a text line; a byte 10 in it starts a new line as in drawLines. */
    public void draw(Graphics g, byte[] text, int x, int y, int anchor) {
        drawLines(g, text, x, y, anchor);
    }

    /**
     * Draws text[rangeStart..rangeEnd) (the whole array for -1) as lines split on byte 10, a
     * line step of metrics[1] + metrics[2] apart. The MIDP anchor places the whole block; 0 is
     * TOP|LEFT. lastWidth becomes the widest line.
     */
    public void drawLines(Graphics g, byte[] text, int x, int y, int anchor) {
        // rangeStart and rangeEnd are static and are not reset here; they stay in force for later
        // calls until a caller sets them back to -1.
        int start = rangeStart < 0 ? 0 : rangeStart;
        int end = rangeEnd < 0 ? text.length : rangeEnd;
        int step = metrics[1] + metrics[2];
        int lines = 1;
        for (int i = start; i < end; i++) {
            if (text[i] == 10) {
                lines++;
            }
        }
        // The last line has no gap after it: 2 lines with gap 2 and height 10 give 2 * 12 - 2 =
        // 22.
        int height = lines * step - metrics[1];
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= height / 2;
        }
        Font f = font();
        g.setFont(f);
        // Only palettes 0..3 have a colour; higher palettes wrap, so palette 5 draws yellow.
        g.setColor(TEXT_COLOURS[palette & 3]);
        // the phone glyphs are centred in the char height of the pack's metrics
        y += (metrics[2] - f.getHeight()) / 2;
        int widest = 0;
        while (true) {
            int lineEnd = start;
            while (lineEnd < end && text[lineEnd] != 10) {
                lineEnd++;
            }
            // This overwrites lastWidth for each line; the widest is kept apart and restored at
            // the end.
            measure(text, start, lineEnd);
            int cx = x;
            if ((anchor & Graphics.RIGHT) != 0) {
                cx -= lastWidth;
            } else if ((anchor & Graphics.HCENTER) != 0) {
                cx -= lastWidth / 2;
            }
            if (lastWidth > widest) {
                widest = lastWidth;
            }
            for (int i = start; i < lineEnd; i++) {
                int c = text[i] & 0xFF;
                // Spaces are not drawn but still move the pen by metrics[3].
                if (c != 32) {
                    g.drawChar((char) c, cx, y, Graphics.TOP | Graphics.LEFT);
                }
                cx += charWidth(c);
            }
            // A trailing byte 10 ends with an empty last line, which already counts in height.
            if (lineEnd >= end) {
                break;
            }
            start = lineEnd + 1;
            y += step;
        }
        lastWidth = widest;
    }
}
