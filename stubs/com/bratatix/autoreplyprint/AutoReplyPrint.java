// Stands in for the native AutoReplyPrint library (a pure-Java replacement).
package com.bratatix.autoreplyprint;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.sun.jna.Pointer;

/**
 * Port closing and ESC/POS raster image output, working on the memory ports of NZPrivate.
 */
public class AutoReplyPrint {
    public static final AutoReplyPrint INSTANCE = new AutoReplyPrint();

    private AutoReplyPrint() {
    }

    /**
     * Closes the port and forgets its data. Returns false if the handle was not an open port.
     */
    public boolean CP_Port_Close(Pointer handle) {
        return NZPrivate.memoryPorts.remove(Pointer.nativeValue(handle)) != null;
    }

    public static class CP_Pos_PrintRasterImageFromData_Helper {
        private static final int BINARIZATION_THRESHOLD = 0;
        private static final int BINARIZATION_ORDERED_DITHER = 1;

        private static final int COMPRESSION_NONE = 0;

        /** 4x4 Bayer matrix; a pixel is dark when its luminance is below 16 * m + 8. */
        private static final int[][] BAYER_4X4 = {
                {0, 8, 2, 10},
                {12, 4, 14, 6},
                {3, 11, 1, 9},
                {15, 7, 13, 5},
        };

        /**
         * Binarises the top-left width x height pixels of bitmap and writes them to the port as
         * one ESC/POS raster command, GS v 0 0 xL xH yL yH d1...dk, where x is the number of
         * bytes per row. Each row is packed most significant bit first and a set bit is a dark
         * dot. binarizationMethod is 0 (threshold at 128), 1 (ordered dither) or 2 (error
         * diffusion); compressionMethod must be 0 (none). Returns false, writing nothing, for
         * another compression, an unknown handle, or data that does not fit in the port.
         */
        public static boolean PrintRasterImageFromBitmap(Pointer handle, int width, int height, Bitmap bitmap, int binarizationMethod, int compressionMethod) {
            NZPrivate.MemoryPort port = NZPrivate.getPort(handle);
            if (port == null) {
                return false;
            }
            if (compressionMethod != COMPRESSION_NONE) {
                return false;
            }
            int bytesPerRow = (width + 7) / 8;

            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            int[] luminance = toLuminance(pixels);

            boolean[] dark;
            if (binarizationMethod == BINARIZATION_THRESHOLD) {
                dark = threshold(luminance);
            } else if (binarizationMethod == BINARIZATION_ORDERED_DITHER) {
                dark = orderedDither(luminance, width, height);
            } else {
                dark = errorDiffusion(luminance, width, height);
            }

            byte[] command = new byte[8 + bytesPerRow * height];
            command[0] = 0x1D;
            command[1] = 0x76;
            command[2] = 0x30;
            command[3] = 0x00;
            command[4] = (byte) (bytesPerRow & 0xFF);
            command[5] = (byte) ((bytesPerRow >> 8) & 0xFF);
            command[6] = (byte) (height & 0xFF);
            command[7] = (byte) ((height >> 8) & 0xFF);
            for (int y = 0; y < height; y++) {
                int rowStart = 8 + y * bytesPerRow;
                for (int x = 0; x < width; x++) {
                    if (dark[y * width + x]) {
                        command[rowStart + x / 8] |= (byte) (0x80 >> (x % 8));
                    }
                }
            }
            return port.write(command);
        }

        /**
         * Luminance 0 (black) to 255 (white) of each ARGB pixel, drawn over white so that
         * transparent pixels count as white.
         */
        private static int[] toLuminance(int[] pixels) {
            int[] luminance = new int[pixels.length];
            for (int i = 0; i < pixels.length; i++) {
                int color = pixels[i];
                int alpha = Color.alpha(color);
                int gray = (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000;
                luminance[i] = (gray * alpha + 255 * (255 - alpha)) / 255;
            }
            return luminance;
        }

        private static boolean[] threshold(int[] luminance) {
            boolean[] dark = new boolean[luminance.length];
            for (int i = 0; i < luminance.length; i++) {
                dark[i] = luminance[i] < 128;
            }
            return dark;
        }

        private static boolean[] orderedDither(int[] luminance, int width, int height) {
            boolean[] dark = new boolean[luminance.length];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int i = y * width + x;
                    dark[i] = luminance[i] < BAYER_4X4[y % 4][x % 4] * 16 + 8;
                }
            }
            return dark;
        }

        /**
         * Floyd-Steinberg: each pixel is set to black or white and its error passed on, 7/16 to
         * the right and 3/16, 5/16, 1/16 to the lower left, below and lower right.
         */
        private static boolean[] errorDiffusion(int[] luminance, int width, int height) {
            boolean[] dark = new boolean[luminance.length];
            int[] value = luminance.clone();
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int i = y * width + x;
                    int old = value[i];
                    boolean isDark = old < 128;
                    dark[i] = isDark;
                    int error = old - (isDark ? 0 : 255);
                    if (x + 1 < width) {
                        value[i + 1] += error * 7 / 16;
                    }
                    if (y + 1 < height) {
                        if (x > 0) {
                            value[i + width - 1] += error * 3 / 16;
                        }
                        value[i + width] += error * 5 / 16;
                        if (x + 1 < width) {
                            value[i + width + 1] += error / 16;
                        }
                    }
                }
            }
            return dark;
        }
    }
}
