/*
 * Tests ShareActivity, which shows Global.sharedBitmap through the filter chosen by the filId
 * extra and can save, share or open link pages. setUp puts a fresh 16 x 10 gradient in
 * Global.sharedBitmap before each test, so it must run before open. The displayed picture is
 * compared with ImageProcessor's own output. Saving is checked on disk and in MediaStore, and
 * sharing by the chooser intent.
 */
package com.telrinia.kitephotoframe;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.mukesh.image_processing.ImageProcessor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
    private static final String STORE = "https://play.google.com/store/apps/details?id=";

    private Bitmap snapshot;

    @Before
    public void setUp() {
        snapshot = Bitmap.createBitmap(16, 10, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 10; y++) {
            for (int x = 0; x < 16; x++) {
                // Red runs 0..240 and green 0..225 in steps of 16 and 25, so every pixel differs
                // and each filter gives a distinct result.
                snapshot.setPixel(x, y, Color.rgb(x * 16, y * 25, 128));
            }
        }
        Global.sharedBitmap = snapshot;
    }

    private ShareActivity open(int filId) {
        // filId picks the filter; any number outside 0..5, such as 9999, is expected to show the
        // snapshot unchanged.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class).putExtra("filId", filId);
        return Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
    }

    @Test
    public void showsSnapshotThroughChosenFilter() {
        ImageProcessor filters = new ImageProcessor();
        // The order matches filIds: entries 0 to 5 are the six filters, and the last is the raw
        // snapshot for 9999.
        Bitmap[] expected = {filters.doGreyScale(snapshot), filters.doInvert(snapshot), filters.doGamma(snapshot, 1.8, 1.8, 1.8),
                filters.applyGaussianBlur(snapshot), filters.sharpen(snapshot, 50), filters.smooth(snapshot, 50), snapshot};
        int[] filIds = {0, 1, 2, 3, 4, 5, 9999};
        for (int i = 0; i < filIds.length; i++) {
            ImageView shown = open(filIds[i]).findViewById(R.id.img_save_share);
            // sameAs needs equal size, config and pixels, so the filter must be the same one with
            // the same parameters.
            assertTrue("filId " + filIds[i], ((BitmapDrawable) shown.getDrawable()).getBitmap().sameAs(expected[i]));
        }
    }

    @Test
    public void saveWritesJpegAndRegistersIt() throws Exception {
        ShareActivity share = open(9999);
        File folder = new File(Environment.getExternalStorageDirectory(), "KitePhotoFrames");
        // A plain file takes the folder's name, so the directory cannot be created and saving has
        // to fail.
        assertTrue(folder.createNewFile());
        share.findViewById(R.id.btn_save).performClick();
        assertEquals("image not saved", ShadowToast.getTextOfLatestToast());
        // A failed save must not register anything with MediaStore.
        assertTrue(shadowOf(share.getContentResolver()).getInsertStatements().isEmpty());
        // Removing the file lets the second click create the folder and succeed.
        assertTrue(folder.delete());

        share.findViewById(R.id.btn_save).performClick();
        File[] saved = folder.listFiles();
        assertEquals(1, saved.length);
        // The file name is the folder name, fourteen digits and .jpg.
        assertTrue(saved[0].getName(), saved[0].getName().matches("KitePhotoFrames\\d{14}\\.jpg"));
        assertIsSnapshotJpeg(saved[0]);
        ShadowContentResolver.InsertStatement insert = shadowOf(share.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        ContentValues row = insert.getContentValues();
        // The MediaStore row points at the saved file through its _data column.
        assertEquals(saved[0].getAbsolutePath(), row.getAsString("_data"));
        assertEquals("image save", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareWritesJpegAndOpensChooser() {
        ShareActivity share = open(1);
        share.findViewById(R.id.btn_share).performClick();

        // Sharing writes to a fixed file name in the external storage root, so each share
        // overwrites the last one.
        assertIsSnapshotJpeg(new File(Environment.getExternalStorageDirectory(), "kitephotoframes.jpg"));
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share Image", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals(Uri.parse("file:///sdcard/kitephotoframes.jpg"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Check out what i made"));
    }

    @Test
    public void linkButtonsOpenTheirPagesAndBackLeaves() {
        ShareActivity share = open(9999);
        int[] buttons = {R.id.btn_share_app, R.id.app_04, R.id.app_05};
        String[] apps = {"com.telrinia.kitephotoframe", "com.example.promo.app04", "com.example.promo.app05"};
        for (int i = 0; i < buttons.length; i++) {
            share.findViewById(buttons[i]).performClick();
            assertEquals("market://" + STORE + apps[i], shadowOf(share).getNextStartedActivity().getDataString());
        }
        share.findViewById(R.id.btn_fb).performClick();
        assertEquals("https://www.facebook.com/exampledeveloper/", shadowOf(share).getNextStartedActivity().getDataString());
        // Only app06 is limited to a browser, so its market intent fails and the web page is
        // started.
        MainActivityTest.onlyBrowserFor(STORE + "com.example.promo.app06");
        share.findViewById(R.id.app_06).performClick();
        assertEquals(STORE + "com.example.promo.app06", shadowOf(share).getNextStartedActivity().getDataString());

        share.findViewById(R.id.btnshare_back).performClick();
        assertTrue(share.isFinishing());
    }

    private void assertIsSnapshotJpeg(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile returns no bitmap but fills in the MIME type and
        // size from the header.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        assertEquals("image/jpeg", options.outMimeType);
        assertEquals(snapshot.getWidth(), options.outWidth);
        assertEquals(snapshot.getHeight(), options.outHeight);
    }
}
