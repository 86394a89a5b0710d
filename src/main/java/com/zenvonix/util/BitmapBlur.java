package com.zenvonix.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Blurs covers for the player and profile backgrounds, and remembers the album shown with the
 * last cover so the player can reuse it for the same story.
 */
public class BitmapBlur {

    /** The player's last album row and blurred cover. */
    public static final AlbumCache albumCache = new AlbumCache();

    /** Covers are shrunk by this factor before blurring; the blur hides the lost detail. */
    private static final int SCALE = 4;

    /**
     * A blurred copy of the bitmap: a box blur of the given radius, run three times in each
     * direction, which comes close to a Gaussian blur. The source is left as it is.
     */
    public static Drawable blur(Bitmap source, Context context, int radius) {
        int width = Math.max(1, source.getWidth() / SCALE);
        int height = Math.max(1, source.getHeight() / SCALE);
        Bitmap bitmap = Bitmap.createScaledBitmap(source, width, height, true).copy(Bitmap.Config.ARGB_8888, true);
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] buffer = new int[pixels.length];
        if (radius > 0) {
            for (int pass = 0; pass < 3; pass++) {
                boxBlur(pixels, buffer, width, height, radius, true);
                boxBlur(buffer, pixels, width, height, radius, false);
            }
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * One box-blur pass along rows (horizontal) or columns, from src into dst. Pixels past the
     * edge count as the edge pixel.
     */
    private static void boxBlur(int[] src, int[] dst, int width, int height, int radius, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        int window = radius * 2 + 1;
        for (int line = 0; line < lines; line++) {
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                int p = src[index(line, clamp(i, length), width, horizontal)];
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                dst[index(line, i, width, horizontal)] = ((a / window) << 24) | ((r / window) << 16)
                        | ((g / window) << 8) | (b / window);
                int out = src[index(line, clamp(i - radius, length), width, horizontal)];
                int in = src[index(line, clamp(i + radius + 1, length), width, horizontal)];
                a += (in >>> 24) - (out >>> 24);
                r += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
                g += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
                b += (in & 0xff) - (out & 0xff);
            }
        }
    }

    private static int clamp(int i, int length) {
        return i < 0 ? 0 : (i >= length ? length - 1 : i);
    }

    private static int index(int line, int i, int width, boolean horizontal) {
        return horizontal ? line * width + i : i * width + line;
    }

    /** The album row and cover last shown by the player, keyed by the story id. */
    public static class AlbumCache {
        private long gid;
        private Drawable coverDrawable;
        private String coverUrl;
        private String albumName;
        private long songCount;

        public long getGid() {
            return gid;
        }

        public void setGid(long gid) {
            this.gid = gid;
        }

        public Drawable getCoverDrawable() {
            return coverDrawable;
        }

        public void setCoverDrawable(Drawable coverDrawable) {
            this.coverDrawable = coverDrawable;
        }

        public String getCoverUrl() {
            return coverUrl;
        }

        public void setCoverUrl(String coverUrl) {
            this.coverUrl = coverUrl;
        }

        public String getAlbumName() {
            return albumName;
        }

        public void setAlbumName(String albumName) {
            this.albumName = albumName;
        }

        public long getSongCount() {
            return songCount;
        }

        public void setSongCount(long songCount) {
            this.songCount = songCount;
        }
    }
}
