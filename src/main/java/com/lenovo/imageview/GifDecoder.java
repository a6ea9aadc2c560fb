package com.lenovo.imageview;

import android.graphics.Bitmap;

import java.io.InputStream;

/**
 * Frames of an animated GIF, decoded by the GIF decoder of the Glide library
 * (com.github.bumptech.glide:glide). Frames are composed in order, so asking for an earlier frame
 * starts again from the first one.
 */
public class GifDecoder {

    private com.bumptech.glide.gifdecoder.GifDecoder decoder;

    /**
     * Reads the whole stream; sizeKb is the expected size in KB, the initial buffer.
     */
    public GifDecoder(InputStream in, int sizeKb) {
        decoder = new com.bumptech.glide.gifdecoder.GifDecoder(
                new com.bumptech.glide.gifdecoder.GifDecoder.BitmapProvider() {
                    @Override
                    public Bitmap obtain(int width, int height, Bitmap.Config config) {
                        return null;
                    }

                    @Override
                    public void release(Bitmap bitmap) {
                    }
                });
        decoder.read(in, sizeKb * 1024);
    }

    /**
     * 0 when the stream is not a readable GIF.
     */
    public int getFrameCount() {
        int status = decoder.getStatus();
        if (status == com.bumptech.glide.gifdecoder.GifDecoder.STATUS_FORMAT_ERROR
                || status == com.bumptech.glide.gifdecoder.GifDecoder.STATUS_OPEN_ERROR) {
            return 0;
        }
        return decoder.getFrameCount();
    }

    public Bitmap getFrame(int index) {
        if (index < 0 || index >= getFrameCount()) {
            return null;
        }
        if (index <= decoder.getCurrentFrameIndex()) {
            decoder.resetFrameIndex();
        }
        Bitmap frame = null;
        while (decoder.getCurrentFrameIndex() < index) {
            decoder.advance();
            frame = decoder.getNextFrame();
        }
        return frame;
    }

    public void free() {
        decoder.clear();
    }
}
