/*
 * Measures and draws bitmap-font text whose glyphs are pieces cut from one sprite sheet per font.
 * load fills the static per-font tables from ResourceCache and must run before any other call.
 * Measuring and drawing map each char to a glyph index with findGlyph and sum advances plus letter
 * spacing. Drawing clips to each glyph piece's destination and draws the sheet sprite shifted
 * under it. Glyph data starts with a header whose fields sit at the GLYPH_OFF_ offsets, followed
 * at byte 12 by a sorted table of 2-byte char codes, a table of 2-byte data offsets and the glyph
 * records.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class FontRenderer {

    // layout of a font's glyph data header
    private static final int GLYPH_OFF_CAP_HEIGHT = 3;
    private static final int GLYPH_OFF_ASCENT = 4;
    private static final int GLYPH_OFF_DESCENT = 5;
    private static final int GLYPH_OFF_THIN_WIDTH = 6;
    private static final int GLYPH_OFF_LETTER_SPACING = 7;
    private static final int GLYPH_OFF_CHAR_COUNT = 8;
    private static final int GLYPH_MAGIC_WIDE = 65;

    // results of findGlyph that are not glyph indices
    private static final int GLYPH_NOT_FOUND = -1;
    private static final int GLYPH_SPACE = -2;
    private static final int GLYPH_NEWLINE = -3;

    // columns of the font resource table
    private static final int FONT_IMG_DATA = 0;
    private static final int FONT_IMG_SHEET = 1;

    private static short[][] charOffsets;   // per-font offset table for each char entry
    private static byte[][] glyphData;      // per-font raw glyph data
    private static boolean[] wideFlags;     // per-font: true if 16-bit coords (magic 'A')
    private static short[] charCounts;       // per-font number of chars in table
    private static int[] glyphImages;

    private static final short[] scratch = new short[32]; // scratch buffer for indices

    /**
     * Sum of the ascent, cap-height and descent header bytes; e.g. 8, 2 and 3 give 13.
     */
    public static final int getHeight(int fontIdx) {
        byte[] d = glyphData[fontIdx];
        return d[GLYPH_OFF_ASCENT] + d[GLYPH_OFF_CAP_HEIGHT] + d[GLYPH_OFF_DESCENT];
    }

    public static final int measureWidth(int fontIdx, String s) {
        return measureRange(fontIdx, s, 0, s.length());
    }

    public static final int measureRange(int fontIdx, String s, int start, int len) {
        int total = 0;
        int strLen = s.length();
        // Only the end is clamped; start must already lie within the string.
        int end = start + len;
        
        // Clamp end to string length
        if (end > strLen) {
            end = strLen;
        }

        byte[] d = glyphData[fontIdx];
        int charCount = charCounts[fontIdx] & 0xFFFF;
        int letterSpacing = d[GLYPH_OFF_LETTER_SPACING];
        short[] offsets = charOffsets[fontIdx];

        for (int i = start; i < end; ++i) {
            char c = s.charAt(i);
            int idx = findGlyph(charCount, d, c);

            // Unknown chars and spaces take the thin width and newlines take nothing. Spacing
            // follows every other char, including the last; e.g. 'a b' with advance 5, thin width
            // 3 and spacing 1 measures 16.
            if (idx == GLYPH_NOT_FOUND || idx == GLYPH_SPACE) {
                total += d[GLYPH_OFF_THIN_WIDTH] + letterSpacing;
            } else if (idx != GLYPH_NEWLINE) {
                total += d[offsets[idx]] + letterSpacing;
            }
        }

        return total;
    }

    /**
     * Draws the whole text with this id; drawSubstring reads the length -1 as running to the end.
     */
    public static final void drawString(Canvas2 cv, int fontIdx, int text, int x, int y, int flags) {
        drawSubstring(cv, fontIdx, text, 0, -1, x, y, flags);
    }

    public static final void drawSubstring(Canvas2 cv, int fontIdx, int text, int offset, int length, int x, int y, int flags) {
        byte[] d = glyphData[fontIdx];
        int charCount = charCounts[fontIdx] & 0xFFFF;
        int ascent = d[GLYPH_OFF_ASCENT];
        String s = Texts.getText(text);
        int strLen = s.length();
        int end;

        // A negative length runs to the end of the string, and the end is then clamped to the
        // string length.
        if (length < 0) {
            length = strLen - offset;
        }

        end = offset + length;
        if (end > strLen) {
            end = strLen;
        }

        short[] indices = null;
        int rangeLen = end - offset;

        // Ranges under 32 chars look their glyphs up once into the single static scratch buffer,
        // so the alignment measure and the drawing loop reuse them; longer ranges search again in
        // each pass.
        if (rangeLen < scratch.length) {
            indices = scratch;
            int bufIdx = 0;
            for (int i = offset; i < end; ++i) {
                char c = s.charAt(i);
                indices[bufIdx++] = (short) findGlyph(charCount, d, c);
            }
        }

        // Horizontal and vertical anchors are applied separately, and with no flags (x, y) is the
        // top left; e.g. HCENTER with a width of 40 at x=100 starts drawing at 80.
        if (flags != 0) {
            if ((flags & Graphics.HCENTER) != 0) {
                x -= measureCached(fontIdx, s, offset, end, indices) >> 1;
            } else if ((flags & Graphics.RIGHT) != 0) {
                x -= measureCached(fontIdx, s, offset, end, indices);
            }

            if ((flags & Graphics.BOTTOM) != 0) {
                y -= getHeight(fontIdx);
            } else if ((flags & Graphics.VCENTER) != 0) {
                y -= getHeight(fontIdx) >> 1;
            } else if ((flags & Graphics.BASELINE) != 0) {
                y -= getHeight(fontIdx) - glyphData[fontIdx][GLYPH_OFF_DESCENT];
            }
        }

        // Glyph pieces hang upward from this line: each piece's bottom sits offsetY above it.
        int baseY = y + ascent;
        int letterSpacing = d[GLYPH_OFF_LETTER_SPACING];
        int img = glyphImages[fontIdx];

        // The outer push and pop restore the caller's clip after all the per-piece clipToRect
        // calls.
        cv.pushClip();
        for (int i = offset; i < end; ++i) {
            int idx;
            if (indices == null) {
                char c = s.charAt(i);
                idx = findGlyph(charCount, d, c);
            } else {
                idx = indices[i - offset];
            }

            if (idx == GLYPH_SPACE) {
                x += d[GLYPH_OFF_THIN_WIDTH] + letterSpacing;
            } else if (idx == GLYPH_NOT_FOUND) {
                // An unknown char is drawn as a filled, outlined box of thin width by ascent, and
                // the previous color is restored afterwards.
                cv.pushClip();
                if (cv.clipToRect(x, baseY - ascent, d[GLYPH_OFF_THIN_WIDTH], ascent)) {
                    int oldColor = cv.getColor();
                    cv.setColor(0xFFFF0000);
                    cv.fillRect(x, baseY - ascent, d[GLYPH_OFF_THIN_WIDTH], ascent);
                    cv.setColor(0xFFFFFF00);
                    cv.drawRect(x, baseY - ascent, d[GLYPH_OFF_THIN_WIDTH] - 1, ascent - 1);
                    cv.setColor(oldColor);
                }
                cv.popClip();
                x += d[GLYPH_OFF_THIN_WIDTH] + letterSpacing;
            } else if (idx == GLYPH_NEWLINE) {
            } else {
                short[] offsets = charOffsets[fontIdx];
                int glyphOffset = offsets[idx];

                // A glyph record is its advance byte and a piece count byte, then pieces of 6
                // bytes each, or 8 when the font is wide.
                int advanceWidth = d[glyphOffset];
                int pieceCount = d[glyphOffset + 1];
                int dataOffset = glyphOffset + 2;

                boolean wide = wideFlags[fontIdx];
                int stride = wide ? 8 : 6;

                for (int j = 0; j < pieceCount; j++) {
                    int srcX;
                    int srcY;
                    int offsetX;
                    int offsetY;
                    int w;
                    int h;

                    if (wide) { 
                        // Wide fonts hold source x and y as big-endian 16-bit values with a signed
                        // high byte, and narrow fonts as unsigned single bytes; in both, offsets
                        // are signed bytes and sizes are unsigned.
                        srcX = ((d[dataOffset] << 8) | (d[dataOffset + 1] & 0xFF));
                        srcY = ((d[dataOffset + 2] << 8) | (d[dataOffset + 2 + 1] & 0xFF));
                        offsetX = d[dataOffset + 4];
                        offsetY = d[dataOffset + 5];
                        w = (d[dataOffset + 6] & 0xFF);
                        h = (d[dataOffset + 7] & 0xFF);
                    } else {
                        srcX = (d[dataOffset] & 0xFF);
                        srcY = (d[dataOffset + 1] & 0xFF);
                        offsetX = d[dataOffset + 2];
                        offsetY = d[dataOffset + 3];
                        w = (d[dataOffset + 4] & 0xFF);
                        h = (d[dataOffset + 5] & 0xFF);
                    }

                    int dstX = x + offsetX;
                    int dstY = baseY - h - offsetY;

                    if (cv.clipToRect(dstX, dstY, w, h)) {
                        // Draws the sheet so the piece's source corner lands on the destination,
                        // and the clip hides the rest; e.g. src (20,0), offset (1,0), size 6x8,
                        // x=50 and baseY=18 give destination (51,10) and sheet position (31,10).
                        cv.drawSprite(img, dstX - srcX, dstY - srcY);
                    }

                    dataOffset += stride;
                }

                x += advanceWidth + letterSpacing;
            }
        }
        cv.popClip();
    }

    /**
     * Same rules as measureRange; indices, when given, are relative to start.
     */
    private static final int measureCached(int fontIdx, String s, int start, int end, short[] indices) {
        int total = 0;
        byte[] d = glyphData[fontIdx];
        int letterSpacing = d[GLYPH_OFF_LETTER_SPACING];
        short[] offsets = charOffsets[fontIdx];

        if (indices == null) {
            int charCount = charCounts[fontIdx] & 0xFFFF;
            for (int i = start; i < end; ++i) {
                char c = s.charAt(i);
                int idx = findGlyph(charCount, d, c);

                if (idx == GLYPH_NOT_FOUND || idx == GLYPH_SPACE) {
                    total += d[GLYPH_OFF_THIN_WIDTH] + letterSpacing;
                } else if (idx != GLYPH_NEWLINE) {
                    total += d[offsets[idx]] + letterSpacing;
                }
            }
        } else {
            for (int i = start; i < end; ++i) {
                short idx = indices[i - start];
                if (idx == GLYPH_NOT_FOUND || idx == GLYPH_SPACE) {
                    total += d[GLYPH_OFF_THIN_WIDTH] + letterSpacing;
                } else if (idx != GLYPH_NEWLINE) {
                    total += d[offsets[idx]] + letterSpacing;
                }
            }
        }

        return total;
    }

    public static final void load(int fontIdx) {
        // Every per-font array is replaced and sized from ResourceCache.getHeight(fontIdx); the
        // other methods index these rows by position i, not by the argument passed here.
        int count = ResourceCache.getHeight(fontIdx);
        glyphData = new byte[count][];
        glyphImages = new int[count];
        wideFlags = new boolean[count];

        ResourceCache.getInts(fontIdx);
        charCounts = new short[count];
        charOffsets = new short[count][];

        for (int i = 0; i < count; i++) {
            int dataRef = ResourceCache.getPixel(fontIdx, i, FONT_IMG_DATA);
            // A negative data reference leaves that row's tables null.
            if (dataRef < 0) {
                continue;
            }
            ResourceCache.ensureLoaded(dataRef);
            byte[] d = ResourceCache.getBytes(dataRef);
            glyphData[i] = d;

            wideFlags[i] = (d[0] == GLYPH_MAGIC_WIDE);
            glyphImages[i] = ResourceCache.getPixel(fontIdx, i, FONT_IMG_SHEET);

            // Parse char count
            int nChars = ResourceCache.readBigEndianShort(d, GLYPH_OFF_CHAR_COUNT);
            charCounts[i] = (short) nChars;
            charOffsets[i] = new short[nChars];
            
            // Pre-calculate offsets (char entry = 2 bytes char code + 2 bytes data offset)
            int glyphBase = 12 + (nChars << 2);
            
            for (int j = 0; j < nChars; j++) {
                // Data offset relative to start of character data chunk
                int rawDataOffset = ResourceCache.readBigEndianShort(d, 12 + (nChars << 1) + (j << 1));
                charOffsets[i][j] = (short) (glyphBase + rawDataOffset);
            }
        }
    }

    /**
     * Returns a char-table index that also indexes charOffsets, or one of the negative markers.
     */
    private static final int findGlyph(int charCount, byte[] d, char c) {
        switch (c) {
            case '\n':
                return GLYPH_NEWLINE;
            case ' ':
            case (char) 0x93:
                return GLYPH_SPACE;
            default:
                // binary search over the sorted char code table
                int lo = 0;
                int hi = charCount;
                while (lo < hi) {
                    int mid = (lo + hi) >> 1;
                    // Codes are big-endian unsigned shorts at 12 + 2*mid and must be ascending;
                    // e.g. with codes 40, 50, 60 and c=60, the search tests 50, moves lo to 2,
                    // then matches index 2.
                    int pos = 12 + (mid << 1);

                    int code = ((d[pos++] & 0xFF) << 8) | (d[pos] & 0xFF);

                    if (code == c) {
                        return mid;
                    } else if (c < code) {
                        hi = mid;
                    } else {
                        lo = mid + 1;
                    }
                }
        }
        return GLYPH_NOT_FOUND;
    }
}
