/*
 * Decodes GIF frames into bitmaps. The constructor buffers the whole stream, and parse records one
 * Frame per image that has a colour table, with the offset of its LZW data. getFrame composes
 * frames in order onto a shared canvas, so a request at or before the current frame restarts from
 * frame 0. Each draw first applies the previous frame's disposal, then unpacks the LZW data with
 * decodeImage.
 */
package com.lenovo.imageview;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Frames of an animated GIF (GIF87a/89a: LZW image data, global and local colour tables,
 * transparency, interlacing and the three disposal methods). The stream is read whole; frames are
 * composed in order, so asking for an earlier frame starts again from the first one. A damaged
 * stream keeps the frames read before the damage.
 */
public class GifDecoder {

    /**
     * 4096 is the 12-bit limit of GIF LZW codes.
     */
    private static final int MAX_CODES = 4096;

    private static class Frame {
        int x, y, w, h;
        boolean interlace;
        int[] table;
        int dispose;
        boolean transparent;
        int transIndex;
        /**
         * Offset of the LZW minimum-code-size byte of this image.
         */
        int dataStart;
    }

    private byte[] data;
    private int pos;
    private int width;
    private int height;
    private final List<Frame> frames = new ArrayList<Frame>();
    /**
     * ARGB pixels composed up to frame current; saved is the snapshot taken before a disposal-3
     * frame drew.
     */
    private int[] canvas;
    private int[] saved;
    /**
     * -1 means nothing is composed yet.
     */
    private int current = -1;

    /**
     * sizeKb is the expected size of the stream in KB (the first buffer).
     */
    public GifDecoder(InputStream in, int sizeKb) {
        // sizeKb only sets the first capacity, and the buffer grows past it. A read error ends
        // reading, and the bytes read so far are parsed.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(sizeKb * 1024);
        byte[] chunk = new byte[16384];
        try {
            int n;
            while ((n = in.read(chunk)) > 0) {
                buffer.write(chunk, 0, n);
            }
        } catch (IOException e) {
        }
        data = buffer.toByteArray();
        try {
            // An array read past the end throws ArrayIndexOutOfBoundsException, a subclass of
            // IndexOutOfBoundsException. A frame is added only after its data is skipped, so a
            // cut-off image is not kept.
            parse();
        } catch (IndexOutOfBoundsException e) {
            // truncated: the frames found so far stay
        }
    }

    public int getFrameCount() {
        return frames.size();
    }

    public Bitmap getFrame(int index) {
        if (index < 0 || index >= frames.size() || width <= 0 || height <= 0) {
            return null;
        }
        // Same or earlier index recomposes from scratch: with current 5 and index 2, frames 0, 1
        // and 2 are drawn again.
        if (index <= current) {
            current = -1;
        }
        if (current < 0) {
            // A new canvas is all 0, that is fully transparent.
            canvas = new int[width * height];
        }
        while (current < index) {
            current++;
            draw(current);
        }
        return Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * After this, getFrameCount is 0 and getFrame returns null.
     */
    public void free() {
        data = null;
        canvas = null;
        saved = null;
        frames.clear();
    }

    private void parse() {
        // 13 bytes is the 6-byte signature plus the 7-byte screen descriptor; only "GIF" is
        // checked, not the version.
        if (data.length < 13 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F') {
            return;
        }
        pos = 6;
        width = readShort();
        height = readShort();
        int packed = read();
        // Skips the background colour index and the aspect-ratio byte.
        pos += 2;
        // Table size is 2 << n, e.g. n = 7 gives 256 RGB entries.
        int[] globalTable = (packed & 0x80) != 0 ? readTable(2 << (packed & 7)) : null;
        int dispose = 0;
        boolean transparent = false;
        int transIndex = 0;
        while (pos < data.length) {
            int code = read();
            if (code == 0x21) {
                // Graphic control extension: its values apply to the next image only.
                if (read() == 0xF9) {
                    read();
                    int p = read();
                    dispose = (p >> 2) & 7;
                    transparent = (p & 1) != 0;
                    readShort();
                    transIndex = read();
                }
                // Skips the remaining sub-blocks up to the 0 terminator; for a graphic control
                // extension that is just the terminator.
                skipBlocks();
            } else if (code == 0x2C) {
                Frame f = new Frame();
                f.x = readShort();
                f.y = readShort();
                f.w = readShort();
                f.h = readShort();
                int p = read();
                f.interlace = (p & 0x40) != 0;
                // A local table replaces the global one for this image.
                f.table = (p & 0x80) != 0 ? readTable(2 << (p & 7)) : globalTable;
                f.dispose = dispose;
                f.transparent = transparent;
                f.transIndex = transIndex;
                f.dataStart = pos;
                // Reads the minimum code size, then skips the image's data sub-blocks.
                read();
                skipBlocks();
                if (f.table != null) {
                    frames.add(f);
                }
                // Resets the graphic control values; transIndex is left, but it is ignored while
                // transparent is false.
                dispose = 0;
                transparent = false;
            } else {
                // The trailer or any unknown byte ends parsing.
                break;
            }
        }
    }

    private void draw(int index) {
        Frame f = frames.get(index);
        // The previous frame's disposal is undone before drawing: 2 clears its rectangle to 0,
        // clipped to the screen; 3 brings back the snapshot.
        if (index > 0) {
            Frame prev = frames.get(index - 1);
            if (prev.dispose == 2) {
                for (int y = prev.y; y < prev.y + prev.h && y < height; y++) {
                    for (int x = prev.x; x < prev.x + prev.w && x < width; x++) {
                        canvas[y * width + x] = 0;
                    }
                }
            } else if (prev.dispose == 3 && saved != null) {
                canvas = saved;
            }
        }
        // The snapshot is taken before this frame draws, so the next frame can undo it.
        if (f.dispose == 3) {
            saved = canvas.clone();
        }
        // Maps each stored row to its screen row; with interlace and h = 5 the map is 0, 4, 2, 1,
        // 3.
        int[] rows = new int[f.h];
        int k = 0;
        if (f.interlace) {
            int[] start = {0, 4, 2, 1};
            int[] step = {8, 8, 4, 2};
            for (int p = 0; p < 4; p++) {
                for (int line = start[p]; line < f.h; line += step[p]) {
                    rows[k++] = line;
                }
            }
        } else {
            for (; k < f.h; k++) {
                rows[k] = k;
            }
        }
        byte[] pixels = decodeImage(f);
        for (int r = 0; r < f.h; r++) {
            int y = f.y + rows[r];
            for (int c = 0; c < f.w && y < height; c++) {
                int x = f.x + c;
                int i = pixels[r * f.w + c] & 0xFF;
                // Transparent pixels leave what is below, and indexes beyond the table are
                // skipped.
                if (x < width && !(f.transparent && i == f.transIndex) && i < f.table.length) {
                    canvas[y * width + x] = f.table[i];
                }
            }
        }
    }

    /** LZW: colour indexes of the frame, row after row as stored; missing ones stay 0. */
    private byte[] decodeImage(Frame f) {
        byte[] pixels = new byte[f.w * f.h];
        pos = f.dataStart;
        int minSize = read();
        // With minSize 2, clear is 4, end-of-information is 5, the first free code is 6 and codes
        // start at 3 bits.
        int clear = 1 << minSize;
        short[] prefix = new short[MAX_CODES];
        byte[] suffix = new byte[MAX_CODES];
        byte[] stack = new byte[MAX_CODES + 1];
        for (int c = 0; c < clear; c++) {
            suffix[c] = (byte) c;
        }
        int codeSize = minSize + 1;
        int mask = (1 << codeSize) - 1;
        int available = clear + 2;
        int old = -1;
        int first = 0;
        int bits = 0;
        int datum = 0;
        int blockLeft = 0;
        int pi = 0;
        while (pi < pixels.length) {
            // Bytes are added low bits first, and a sub-block's length byte is read when the block
            // runs out; a 0 length ends the data.
            while (bits < codeSize) {
                if (blockLeft == 0) {
                    blockLeft = read();
                    if (blockLeft == 0) {
                        return pixels;
                    }
                }
                datum |= read() << bits;
                bits += 8;
                blockLeft--;
            }
            int code = datum & mask;
            datum >>= codeSize;
            bits -= codeSize;
            if (code == clear) {
                codeSize = minSize + 1;
                mask = (1 << codeSize) - 1;
                available = clear + 2;
                old = -1;
                continue;
            }
            // The end code, or a code beyond the next free one, stops decoding.
            if (code == clear + 1 || code > available) {
                break;
            }
            // The first code after a clear is written directly and adds no entry.
            if (old == -1) {
                pixels[pi++] = suffix[code];
                old = code;
                first = code;
                continue;
            }
            int in = code;
            int top = 0;
            // The code being defined right now stands for old's string followed by that string's
            // first character.
            if (code == available) {
                stack[top++] = (byte) first;
                code = old;
            }
            // Walks the prefix chain, pushing suffixes in reverse order.
            while (code >= clear) {
                stack[top++] = suffix[code];
                code = prefix[code];
            }
            first = suffix[code] & 0xFF;
            stack[top++] = (byte) first;
            if (available < MAX_CODES) {
                prefix[available] = (short) old;
                suffix[available] = (byte) first;
                available++;
                // When available reaches 2^codeSize the width grows: codeSize 3 with mask 7 and
                // available 8 becomes 4 and 15; growth stops at 12 bits.
                if ((available & mask) == 0 && available < MAX_CODES) {
                    codeSize++;
                    mask += available;
                }
            }
            old = in;
            // Pops in string order, stopping when the pixel buffer is full.
            while (top > 0 && pi < pixels.length) {
                pixels[pi++] = stack[--top];
            }
        }
        return pixels;
    }

    private int[] readTable(int size) {
        int[] table = new int[size];
        for (int i = 0; i < size; i++) {
            // Each RGB triple becomes an opaque ARGB value.
            table[i] = 0xFF000000 | (read() << 16) | (read() << 8) | read();
        }
        return table;
    }

    /**
     * Sub-blocks are a length byte plus that many bytes, ended by a 0 length.
     */
    private void skipBlocks() {
        int n;
        while ((n = read()) > 0) {
            pos += n;
        }
    }

    private int read() {
        // Unsigned byte; reading past the end throws.
        return data[pos++] & 0xFF;
    }

    private int readShort() {
        // Little-endian 16-bit value.
        return read() | (read() << 8);
    }
}
