/*
 * Static bitmap slots for handing images between activities without putting them in an Intent:
 * MainActivity writes its finished image to bitmap, and ShareActivity reads sharedBitmap as its
 * source.
 */
package com.telrinia.kitephotoframe;

import android.graphics.Bitmap;

public class Global {
    static Bitmap bitmap;
    static Bitmap sharedBitmap;
}
