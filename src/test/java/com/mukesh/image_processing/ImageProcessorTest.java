/*
 * Checks each filter against numbers worked out by hand on tiny bitmaps under Robolectric. The
 * point filters are tried on one flat colour, and the blur on a single bright pixel. Sharpen and
 * smooth are tried on a flat square and on a dark-to-bright step. A final test runs every filter
 * on one source, checking that alpha survives and the source is left as it was.
 */
package com.mukesh.image_processing;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ImageProcessorTest {
    private final ImageProcessor filters = new ImageProcessor();

    private static Bitmap filled(int width, int height, int colour) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        return bitmap;
    }

    @Test
    public void pointFiltersFollowTheirFormulas() {
        Bitmap src = filled(2, 2, Color.rgb(200, 100, 50));
        // 0.299 * 200 + 0.587 * 100 + 0.114 * 50 = 124.2, which rounds to 124.
        assertEquals(Color.rgb(124, 124, 124), filters.doGreyScale(src).getPixel(1, 1));
        // Each channel becomes 255 minus itself: 255 - 200, 255 - 100 and 255 - 50.
        assertEquals(Color.rgb(55, 155, 205), filters.doInvert(src).getPixel(1, 1));

        src.setPixel(0, 0, Color.BLACK);
        src.setPixel(1, 0, Color.WHITE);
        src.setPixel(0, 1, Color.rgb(128, 128, 128));
        Bitmap gamma = filters.doGamma(src, 1.8, 1.8, 1.8);
        assertEquals(Color.BLACK, gamma.getPixel(0, 0));
        assertEquals(Color.WHITE, gamma.getPixel(1, 0));
        // A mid grey of 128 maps to 174 through the 1.8 gamma table. Black and white are fixed
        // points of the curve.
        assertEquals(Color.rgb(174, 174, 174), gamma.getPixel(0, 1));
    }

    @Test
    public void blurSpreadsOneBrightPixelByTheKernel() {
        Bitmap src = filled(3, 3, Color.BLACK);
        src.setPixel(1, 1, Color.rgb(160, 160, 160));
        Bitmap blurred = filters.applyGaussianBlur(src);
        // The centre weight is 4, and 160 * 4 / 16 = 40. At (1, 0) the bright pixel sits below
        // with weight 2, which gives 20. At (0, 0) it is diagonal with weight 1, which gives 10.
        // Replicated border pixels are all black, so the bright pixel is counted only once.
        assertEquals(Color.rgb(40, 40, 40), blurred.getPixel(1, 1));
        assertEquals(Color.rgb(20, 20, 20), blurred.getPixel(1, 0));
        assertEquals(Color.rgb(10, 10, 10), blurred.getPixel(0, 0));
    }

    @Test
    public void sharpenAndSmoothKeepFlatAndMoveEdgesTheRightWay() {
        Bitmap flat = filled(3, 3, Color.rgb(90, 90, 90));
        // On a flat area both kernels give 90 * (sum of weights) / (sum of weights), which is 90.
        assertEquals(Color.rgb(90, 90, 90), filters.sharpen(flat, 50).getPixel(1, 1));
        assertEquals(Color.rgb(90, 90, 90), filters.smooth(flat, 50).getPixel(1, 1));

        // A dark left half beside a bright right half; the borders read the nearest pixel.
        Bitmap edge = filled(4, 3, Color.rgb(50, 50, 50));
        for (int y = 0; y < 3; y++) {
            edge.setPixel(2, y, Color.rgb(200, 200, 200));
            edge.setPixel(3, y, Color.rgb(200, 200, 200));
        }
        Bitmap sharp = filters.sharpen(edge, 50);
        // At (1, 1): 50 * 50 - 2 * (50 + 200 + 50 + 50) = 1800, and 1800 / 42 = 42.86, which
        // rounds to 43. At (2, 1): 200 * 50 - 2 * (50 + 200 + 200 + 200) = 8700, and 8700 / 42 =
        // 207.1. The corner (0, 0) sees only 50s, because its outside neighbours repeat it.
        assertEquals(43, Color.red(sharp.getPixel(1, 1)));
        assertEquals(207, Color.red(sharp.getPixel(2, 1)));
        assertEquals(50, Color.red(sharp.getPixel(0, 0)));
        Bitmap smooth = filters.smooth(edge, 50);
        // At (1, 1): the eight neighbours add up to 150 + 100 + 600 = 850, plus 50 * 50 for the
        // centre, which is 3350. Then 3350 / 58 = 57.8, which rounds to 58. At (2, 1): (1150 +
        // 10000) / 58 = 192.2.
        assertEquals(58, Color.red(smooth.getPixel(1, 1)));
        assertEquals(192, Color.red(smooth.getPixel(2, 1)));
    }

    @Test
    public void alphaIsKeptAndSourceUntouched() {
        Bitmap src = filled(3, 3, Color.argb(255, 60, 120, 180));
        src.setPixel(1, 1, Color.argb(0, 0, 0, 0));
        Bitmap copy = src.copy(Bitmap.Config.ARGB_8888, false);
        Bitmap[] results = {filters.doGreyScale(src), filters.doInvert(src), filters.doGamma(src, 1.8, 1.8, 1.8),
                filters.applyGaussianBlur(src), filters.sharpen(src, 50), filters.smooth(src, 50)};
        for (Bitmap result : results) {
            assertTrue(result != src);
            // The centre is fully transparent and keeps alpha 0 even after the convolving filters,
            // because alpha is read only from the pixel itself.
            assertEquals(0, Color.alpha(result.getPixel(1, 1)));
            assertEquals(255, Color.alpha(result.getPixel(0, 0)));
        }
        // sameAs compares size, config and pixels with the copy taken before any filter ran.
        assertTrue(src.sameAs(copy));
    }
}
