/*
 * Decodes a whole GIF up front into bitmaps scaled to one size, then steps through them by index.
 * decode must run first. size, firstFrame and getImage read the list, nextFrame moves the shared
 * index, and release drops only the decoder.
 */
package com.jalnotra.adfill.util;

import android.graphics.Bitmap;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;

import java.util.ArrayList;
import java.util.List;

/**
 * GIF 的全部帧, 按显示大小缩放, 依次轮换.
 */
public class GifFrames {
    private final List<Bitmap> frames = new ArrayList<Bitmap>();
    private StandardGifDecoder decoder;
    private int current;

    public static GifFrames decode(byte[] data, int width, int height) {
        GifFrames gif = new GifFrames();
        gif.decoder = new StandardGifDecoder(new SimpleBitmapProvider());
        gif.decoder.read(data);
        // Each pass advances and then reads, so frame 0 is taken on the first pass. Frames the
        // decoder returns as null are skipped, so size() can be less than getFrameCount().
        for (int i = 0; i < gif.decoder.getFrameCount(); i++) {
            gif.decoder.advance();
            Bitmap frame = gif.decoder.getNextFrame();
            if (frame != null) {
                // A filter of false gives nearest-neighbour scaling, which keeps hard pixel edges.
                gif.frames.add(Bitmap.createScaledBitmap(frame, width, height, false));
            }
        }
        return gif;
    }

    public int size() {
        return frames.size();
    }

    public Bitmap firstFrame() {
        return frames.isEmpty() ? null : frames.get(0);
    }

    /**
     * 释放解码所占的数据, 已解出的帧保留.
     */
    public void release() {
        if (decoder != null) {
            decoder.clear();
            decoder = null;
        }
    }

    public Bitmap getImage() {
        return frames.isEmpty() ? null : frames.get(current);
    }

    public void nextFrame() {
        if (!frames.isEmpty()) {
            // The index wraps: with 3 frames it goes 0, 1, 2, 0. With no frames it stays put and
            // getImage returns null.
            current = (current + 1) % frames.size();
        }
    }

    private static final class SimpleBitmapProvider implements GifDecoder.BitmapProvider {
        @Override
        public Bitmap obtain(int width, int height, Bitmap.Config config) {
            return Bitmap.createBitmap(width, height, config);
        }

        @Override
        public void release(Bitmap bitmap) {
        }

        @Override
        public byte[] obtainByteArray(int size) {
            return new byte[size];
        }

        @Override
        public void release(byte[] bytes) {
        }

        @Override
        public int[] obtainIntArray(int size) {
            return new int[size];
        }

        @Override
        public void release(int[] array) {
        }
    }
}
