/*
 * Drives MainActivity under Robolectric. The tests cover launching and asking for storage
 * permission, and the popup menu and promo buttons that start store or web pages. They also follow
 * a photo from the album picker through the crop overlay, rotate and flip, to SubActivity.
 * pickFromAlbum writes a real PNG, serves its path through a ContentProvider registered under
 * MediaStore's authority, and passes the picker's answer back to main. After btn_next the photo is
 * read from Global.bitmap, which SubActivityTest also uses.
 */
package com.telrinia.kitephotoframe;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.darsh.multipleimageselect.activities.AlbumSelectActivity;
import com.theartofdev.edmodo.cropper.CropImageView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String STORE = "https://play.google.com/store/apps/details?id=";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MainActivity main;

    @Before
    public void setUp() {
        // setup() runs the activity through create, start and resume, so its views are inflated
        // before each test.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void launcherOpensMainScreenAndAsksForStorage() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(main.getPackageName());
        // A second instance is started with the launcher intent, and its permission request is the
        // one inspected.
        Activity started = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // This checks that the manifest's launcher entry resolves to MainActivity itself.
        assertEquals(MainActivity.class.getName(), main.getPackageManager().resolveActivity(launch, 0).activityInfo.name);
        ShadowActivity.PermissionsRequest request = shadowOf(started).getLastRequestedPermission();
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE}, request.requestedPermissions);

        // Denying both permissions should lead to the "No Permission" toast.
        started.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("No Permission", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuOpensFacebookAndStorePage() {
        main.findViewById(R.id.btnright).performClick();
        // This is the popup opened by the btnright click just above.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        PopupMenu.OnMenuItemClickListener listener = shadowOf(popup).getOnMenuItemClickListener();

        listener.onMenuItemClick(popup.getMenu().findItem(R.id.item1));
        // getNextStartedActivity removes the intent it returns, so each assert sees only the
        // intent started by the click before it.
        assertEquals("https://www.facebook.com/exampledeveloper/", shadowOf(main).getNextStartedActivity().getDataString());
        listener.onMenuItemClick(popup.getMenu().findItem(R.id.item2));
        assertEquals("market://" + STORE + "com.telrinia.kitephotoframe", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void promoButtonOpensStoreThenWebWithoutMarket() {
        main.findViewById(R.id.add1).performClick();
        assertEquals("market://" + STORE + "com.example.promo.app01", shadowOf(main).getNextStartedActivity().getDataString());

        String web = STORE + "com.example.promo.app02";
        // From here on, intents that nothing resolves fail, so for app02 only the web address with
        // its registered browser can be started.
        onlyBrowserFor(web);
        main.findViewById(R.id.add2).performClick();
        assertEquals(web, shadowOf(main).getNextStartedActivity().getDataString());
    }

    /** Leaves no app for market:// and a browser for the given web address. */
    static void onlyBrowserFor(String web) {
        // With checkActivities(true), startActivity throws ActivityNotFoundException for any
        // intent that has no matching ResolveInfo.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
    }

    @Test
    public void pickedPhotoShowsInOverlayAndCancelChangesNothing() throws Exception {
        // The cancelled pick comes first, to show that it leaves overlay e hidden.
        pickFromAlbum(Activity.RESULT_CANCELED);
        assertEquals(View.GONE, main.findViewById(R.id.e).getVisibility());

        pickFromAlbum(Activity.RESULT_OK);
        assertEquals(View.VISIBLE, main.findViewById(R.id.e).getVisibility());
        assertTrue(quadrants(shown(R.id.img_usr), Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW));
        // While the overlay is up, the promo buttons and the menu button stay disabled.
        for (int id : new int[]{R.id.add1, R.id.add2, R.id.add3, R.id.btnright}) {
            assertFalse(main.findViewById(id).isEnabled());
        }
    }

    @Test
    public void cropWindowMovedGivesThatRegion() throws Exception {
        pickFromAlbum(Activity.RESULT_OK);
        main.findViewById(R.id.btn_crop).performClick();
        // Idling runs the work posted after the crop click, so the crop view has its size before
        // coordinates are taken from it.
        shadowOf(Looper.getMainLooper()).idle();
        CropImageView crop = main.findViewById(R.id.crop_image_view);
        // The 40 x 20 photo is fitted in the view: drag its top-left corner to the middle.
        float scale = Math.min(crop.getWidth() / 40f, crop.getHeight() / 20f);
        float left = (crop.getWidth() - 40 * scale) / 2, top = (crop.getHeight() - 20 * scale) / 2;
        SubActivityTest.touch(crop, MotionEvent.ACTION_DOWN, left, top);
        SubActivityTest.touch(crop, MotionEvent.ACTION_MOVE, left + 20 * scale, top + 10 * scale);
        SubActivityTest.touch(crop, MotionEvent.ACTION_UP, left + 20 * scale, top + 10 * scale);

        main.findViewById(R.id.btn_crop_done).performClick();
        Bitmap cropped = shown(R.id.img_usr);
        assertEquals(20, cropped.getWidth());
        assertEquals(10, cropped.getHeight());
        // The kept region is the bottom-right quadrant of the source, so all four sample points
        // are yellow.
        assertTrue(quadrants(cropped, Color.YELLOW, Color.YELLOW, Color.YELLOW, Color.YELLOW));
        for (int id : new int[]{R.id.btn_rotate, R.id.btn_flip, R.id.btn_next}) {
            assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
        }
    }

    @Test
    public void rotateFlipAndNextHandPhotoToEditor() throws Exception {
        pickFromAlbum(Activity.RESULT_OK);
        main.findViewById(R.id.btn_crop).performClick();
        main.findViewById(R.id.btn_crop_done).performClick();
        main.findViewById(R.id.btn_rotate).performClick();
        main.findViewById(R.id.btn_flip).performClick();
        main.findViewById(R.id.btn_next).performClick();

        // A quarter turn clockwise, then mirrored: the 40 x 20 photo comes out transposed.
        assertEquals(20, Global.bitmap.getWidth());
        assertEquals(40, Global.bitmap.getHeight());
        // Turning clockwise moves blue, red, yellow, green into the top-left, top-right,
        // bottom-left and bottom-right places. Mirroring left to right then gives red, blue,
        // green, yellow.
        assertTrue(quadrants(Global.bitmap, Color.RED, Color.BLUE, Color.GREEN, Color.YELLOW));
        // btn_next starts SubActivity, which reads the photo from Global.bitmap.
        assertEquals(SubActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backClosesOverlayThenLeaves() throws Exception {
        pickFromAlbum(Activity.RESULT_OK);
        main.findViewById(R.id.btn_crop).performClick();
        // The first Back only closes the open overlay and crop controls and re-enables the
        // buttons. The second one finishes the activity.
        main.onBackPressed();
        assertEquals(View.GONE, main.findViewById(R.id.e).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_crop).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.crop_image_view).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btn_crop_done).getVisibility());
        for (int id : new int[]{R.id.add1, R.id.add2, R.id.add3, R.id.btnright}) {
            assertTrue(main.findViewById(id).isEnabled());
        }
        assertFalse(main.isFinishing());

        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /**
     * Taps btn_alb, lets the album picker list a 40 x 20 photo with red, green, blue and yellow
     * quadrants, and picks it or backs out; the picker's answer goes back to the main screen.
     */
    private void pickFromAlbum(int resultCode) throws Exception {
        // TemporaryFolder deletes this file after the test.
        File photo = folder.newFile();
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        int[] colours = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
        for (int y = 0; y < 20; y++) {
            for (int x = 0; x < 40; x++) {
                // The row picks 0 or 2 and the column adds 0 or 1. For example, x = 25 and y = 15
                // give 2 + 1 = 3, which is yellow.
                bitmap.setPixel(x, y, colours[(y < 10 ? 0 : 2) + (x < 20 ? 0 : 1)]);
            }
        }
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // PNG is lossless, so the quadrant colours read back exactly when the photo is
            // decoded.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The single row holds the file path in the DATA column, which is all the picker is
        // served.
        final MatrixCursor images = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
        images.addRow(new Object[]{photo.getPath()});

        main.findViewById(R.id.btn_alb).performClick();
        Intent pick = shadowOf(main).getNextStartedActivity();
        // A limit of 1 means the picker returns a single photo.
        assertEquals(1, pick.getIntExtra("limit", 0));
        // The provider is registered after the click but before the picker is built, so the
        // picker's MediaStore queries get this cursor.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return images; }
            public String getType(Uri uri) { return null; }
            public Uri insert(Uri uri, ContentValues values) { return null; }
            public int delete(Uri uri, String selection, String[] args) { return 0; }
            public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
        AlbumSelectActivity picker = Robolectric.buildActivity(AlbumSelectActivity.class, pick).setup().get();
        if (resultCode == Activity.RESULT_OK) {
            ListView list = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
            // Item 0 is the only entry, since the cursor has one row.
            list.performItemClick(null, 0, 0);
        } else {
            picker.onBackPressed();
        }
        // The picker's own result code is checked before it is forwarded, so a failed pick shows
        // up here and not later.
        assertEquals(resultCode, shadowOf(picker).getResultCode());
        // The result is delivered to main as the answer to the pick intent, which reaches its
        // onActivityResult.
        shadowOf(main).receiveResult(pick, resultCode, shadowOf(picker).getResultIntent());
    }

    private Bitmap shown(int id) {
        // This assumes the view's drawable is a BitmapDrawable; any other drawable throws
        // ClassCastException.
        return ((BitmapDrawable) ((ImageView) main.findViewById(id)).getDrawable()).getBitmap();
    }

    /** Whether the centres of the bitmap's four quadrants have these colours, row by row. */
    private static boolean quadrants(Bitmap b, int topLeft, int topRight, int bottomLeft, int bottomRight) {
        int w = b.getWidth(), h = b.getHeight();
        // The samples fall at a quarter and three quarters of each side. For 40 x 20 they are (10,
        // 5), (30, 5), (10, 15) and (30, 15), well inside each 20 x 10 quadrant.
        return b.getPixel(w / 4, h / 4) == topLeft && b.getPixel(3 * w / 4, h / 4) == topRight
                && b.getPixel(w / 4, 3 * h / 4) == bottomLeft && b.getPixel(3 * w / 4, 3 * h / 4) == bottomRight;
    }
}
