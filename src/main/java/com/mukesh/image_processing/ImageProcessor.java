/*
 * Each public filter follows the same path. It reads the source into an int array with pixelsOf,
 * rewrites that array, and builds the result from it with bitmapOf. Greyscale, invert and gamma
 * change each pixel on its own. Blur, sharpen and smooth pass only a kernel and a divisor to
 * convolve, which reads every pixel's 3x3 neighbourhood. The class keeps no fields, so its methods
 * can be called in any order.
 */
package com.mukesh.image_processing;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Pixel filters for the share screen. Each returns a new bitmap of the source's size, leaves the
 * source as it was and keeps every pixel's alpha; channels are clamped to 0..255.
 */
public class ImageProcessor {

    public Bitmap doGreyScale(Bitmap src) {
        int[] pixels = pixelsOf(src);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            // The weights add up to 1, so grey stays in range before clamping. For (200, 100, 50)
            // the sum is 59.8 + 58.7 + 5.7 = 124.2, which rounds to 124.
            int grey = clamp(0.299 * Color.red(p) + 0.587 * Color.green(p) + 0.114 * Color.blue(p));
            pixels[i] = Color.argb(Color.alpha(p), grey, grey, grey);
        }
        return bitmapOf(src, pixels);
    }

    public Bitmap doInvert(Bitmap src) {
        int[] pixels = pixelsOf(src);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            // Each colour channel is mirrored about 255, so running the filter twice gives back
            // the source.
            pixels[i] = Color.argb(Color.alpha(p), 255 - Color.red(p), 255 - Color.green(p), 255 - Color.blue(p));
        }
        return bitmapOf(src, pixels);
    }

    /** Each channel c becomes 255 * (c / 255)^(1 / gamma of that channel). */
    public Bitmap doGamma(Bitmap src, double red, double green, double blue) {
        // One 256-entry table per channel means Math.pow runs 768 times per call, however many
        // pixels there are. The loop below only indexes the tables by channel value.
        int[][] tables = {gammaTable(red), gammaTable(green), gammaTable(blue)};
        int[] pixels = pixelsOf(src);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            pixels[i] = Color.argb(Color.alpha(p), tables[0][Color.red(p)], tables[1][Color.green(p)], tables[2][Color.blue(p)]);
        }
        return bitmapOf(src, pixels);
    }

    public Bitmap applyGaussianBlur(Bitmap src) {
        // The weights add up to 16, so a flat area keeps its colour. A lone pixel of 160 keeps
        // 4/16 of itself, which is 40.
        return convolve(src, new double[][]{{1, 2, 1}, {2, 4, 2}, {1, 2, 1}}, 16);
    }

    public Bitmap sharpen(Bitmap src, double weight) {
        // The weights add up to weight - 8, and the same number is the divisor, so a flat area is
        // unchanged. With weight 50 the divisor is 42.
        return convolve(src, new double[][]{{0, -2, 0}, {-2, weight, -2}, {0, -2, 0}}, weight - 8);
    }

    public Bitmap smooth(Bitmap src, double value) {
        // The weights add up to value + 8, which is also the divisor, so a flat area is unchanged.
        // With value 50 the divisor is 58.
        return convolve(src, new double[][]{{1, 1, 1}, {1, value, 1}, {1, 1, 1}}, value + 8);
    }

    /** 3x3 convolution; a neighbour outside the picture reads the nearest pixel inside it. */
    private Bitmap convolve(Bitmap src, double[][] kernel, double factor) {
        int width = src.getWidth();
        int height = src.getHeight();
        int[] in = pixelsOf(src);
        int[] out = new int[in.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                double r = 0, g = 0, b = 0;
                for (int ky = 0; ky < 3; ky++) {
                    // The neighbour row is clamped into 0..height-1, so for y = 0 and ky = 0 the
                    // row -1 reads row 0 again. The result is multiplied by width to get that
                    // row's start in the packed array.
                    int row = Math.min(height - 1, Math.max(0, y + ky - 1)) * width;
                    for (int kx = 0; kx < 3; kx++) {
                        // The column is clamped into 0..width-1 in the same way.
                        int p = in[row + Math.min(width - 1, Math.max(0, x + kx - 1))];
                        r += Color.red(p) * kernel[ky][kx];
                        g += Color.green(p) * kernel[ky][kx];
                        b += Color.blue(p) * kernel[ky][kx];
                    }
                }
                // The division comes after all nine products are summed. Alpha is taken from the
                // centre pixel alone, so a transparent pixel stays transparent even when its
                // neighbours are opaque.
                out[y * width + x] = Color.argb(Color.alpha(in[y * width + x]), clamp(r / factor), clamp(g / factor), clamp(b / factor));
            }
        }
        return bitmapOf(src, out);
    }

    private static int[] gammaTable(double gamma) {
        int[] table = new int[256];
        for (int c = 0; c < 256; c++) {
            // With gamma 1.8 and c = 128: 128 / 255 = 0.502, and 0.502^0.556 = 0.682. Times 255
            // that is 173.9, which stores 174. A gamma of 1 gives back each c.
            table[c] = clamp(255 * Math.pow(c / 255.0, 1 / gamma));
        }
        return table;
    }

    private static int[] pixelsOf(Bitmap src) {
        int[] pixels = new int[src.getWidth() * src.getHeight()];
        // The stride equals the width, so rows sit back to back and pixel (x, y) is at index y *
        // width + x, as convolve expects.
        src.getPixels(pixels, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());
        return pixels;
    }

    private static Bitmap bitmapOf(Bitmap src, int[] pixels) {
        // The result is always ARGB_8888, whatever config the source has.
        Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());
        return out;
    }

    private static int clamp(double value) {
        // Math.round of a double gives a long, which is clamped before the int cast. For example,
        // 255.6 rounds to 256 and becomes 255, and -3.4 becomes 0.
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }
}
