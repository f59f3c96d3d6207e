/*
 * Drives SubActivity, the editor that shows Global.bitmap under a frame in crop_view and lets
 * stickers, typed text and filters be added. setUp fills a 160 x 100 photo with one colour before
 * building the activity, so any uncovered photo pixel can be checked against PHOTO. Gestures are
 * sent as synthetic MotionEvents through touch, and their effect is read from image matrices. The
 * share tests read the composed picture from Global.sharedBitmap. The main looper is idled
 * wherever the activity posts work that sizes or fills views.
 */
package com.telrinia.kitephotoframe;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;

import com.google.android.gms.ads.AdView;
import com.larswerkman.holocolorpicker.ColorPicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SubActivityTest {
    private static final int PHOTO = Color.rgb(30, 140, 200);

    private SubActivity sub;
    private ViewGroup cropView;

    @Before
    public void setUp() {
        // Global.bitmap must be set before the activity is built, since the photo view shows it
        // from the start.
        Global.bitmap = Bitmap.createBitmap(160, 100, Bitmap.Config.ARGB_8888);
        Global.bitmap.eraseColor(PHOTO);
        sub = Robolectric.buildActivity(SubActivity.class).setup().get();
        // Idling lets posted layout work finish, so crop_view has its final size.
        idle();
        cropView = sub.findViewById(R.id.crop_view);
    }

    @Test
    public void opensWithPhotoUnderFirstFrameInEightByFiveArea() {
        // Integer division: a width of 480 gives a height of 300.
        assertEquals(cropView.getWidth() * 5 / 8, cropView.getHeight());
        assertTrue(shown(R.id.img_usr).sameAs(Global.bitmap));
        assertTrue(shown(R.id.img_frm).sameAs(drawable(R.drawable.ic_frm_main_01)));
        assertEquals(sub.getString(R.string.banner_ad_unit_id), ((AdView) sub.findViewById(R.id.ad_view)).getAdUnitId());
    }

    @Test
    public void photoIsDraggedZoomedAndTurned() {
        ImageView photo = sub.findViewById(R.id.img_usr);
        touch(photo, MotionEvent.ACTION_DOWN, 10, 10);
        touch(photo, MotionEvent.ACTION_MOVE, 40, 30);
        touch(photo, MotionEvent.ACTION_UP, 40, 30);
        // A one-finger drag from (10, 10) to (40, 30) shifts the photo by (30, 20), so the origin
        // lands there.
        assertMaps(photo.getImageMatrix(), 0, 0, 30, 20);

        // The second finger starts 100 px right of the first and ends 200 px below it.
        touch(photo, MotionEvent.ACTION_DOWN, 100, 100);
        // The action carries pointer index 1 in its index bits, and the two coordinate pairs make
        // two pointers.
        touch(photo, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100);
        touch(photo, MotionEvent.ACTION_MOVE, 100, 100, 100, 300);
        float[] unit = {1, 0};
        // mapVectors ignores translation. The finger vector went from (100, 0) to (0, 200): twice
        // as long and a quarter turn clockwise, with y pointing down. So (1, 0) must become (0,
        // 2).
        photo.getImageMatrix().mapVectors(unit);
        assertEquals(0, unit[0], 1e-3);
        assertEquals(2, unit[1], 1e-3);
    }

    @Test
    public void frameGalleryPutsChosenFrameOn() {
        Gallery frames = sub.findViewById(R.id.gallery_frm);
        sub.findViewById(R.id.btn_frm).performClick();
        assertEquals(View.VISIBLE, frames.getVisibility());
        assertEquals(15, frames.getAdapter().getCount());
        // Gallery position 14, the fifteenth item, is expected to put ic_frm_main_15 on.
        frames.performItemClick(null, 14, 14);
        assertTrue(shown(R.id.img_frm).sameAs(drawable(R.drawable.ic_frm_main_15)));
        sub.findViewById(R.id.btn_frm).performClick();
        assertEquals(View.GONE, frames.getVisibility());
    }

    @Test
    public void stickerIsAddedByNameAndMovesOnItsOwn() {
        Gallery stickers = sub.findViewById(R.id.gallery_stk);
        sub.findViewById(R.id.btn_stk).performClick();
        assertEquals(20, stickers.getAdapter().getCount());
        int children = cropView.getChildCount();
        stickers.performItemClick(null, 12, 12);
        idle();
        assertEquals(children + 1, cropView.getChildCount());
        // The new sticker is appended after the existing children, at index children.
        ImageView sticker = (ImageView) cropView.getChildAt(children);
        Bitmap shownSticker = ((BitmapDrawable) sticker.getDrawable()).getBitmap();
        Bitmap expected = drawable(R.drawable.ic_clip_main_12);
        assertEquals(cropView.getWidth(), shownSticker.getWidth());
        // The sticker is expected to be scaled to crop_view's width, so the resource's point (50,
        // 50) lands at the middle of that square.
        assertEquals(expected.getPixel(50, 50), shownSticker.getPixel(cropView.getWidth() / 2, cropView.getWidth() / 2));

        // The matrix is copied so later changes to the view cannot alter the saved value.
        Matrix photoMatrix = new Matrix(((ImageView) sub.findViewById(R.id.img_usr)).getImageMatrix());
        touch(sticker, MotionEvent.ACTION_DOWN, 50, 50);
        touch(sticker, MotionEvent.ACTION_MOVE, 80, 60);
        // The drag from (50, 50) to (80, 60) is (30, 10).
        assertMaps(sticker.getImageMatrix(), 0, 0, 30, 10);
        // Dragging the sticker must leave the photo's matrix unchanged.
        assertEquals(photoMatrix, ((ImageView) sub.findViewById(R.id.img_usr)).getImageMatrix());
    }

    @Test
    public void typedTextBecomesMovableImageAndClearResetsIt() {
        EditText input = sub.findViewById(R.id.text_user_input);
        ImageView textImage = sub.findViewById(R.id.text_user_to_image);
        sub.findViewById(R.id.btn_txt).performClick();
        for (int id : new int[]{R.id.img_btn_done_text, R.id.img_btn_font, R.id.img_btn_color}) {
            // Resetting ensures each assert sees the toast from this click only.
            ShadowToast.reset();
            sub.findViewById(id).performClick();
            assertEquals("Enter Some Text First!", ShadowToast.getTextOfLatestToast());
        }
        // Without text the colour button only toasts and does not open the picker.
        assertEquals(View.GONE, sub.findViewById(R.id.clr_pic_main).getVisibility());

        input.setText("Kite");
        sub.findViewById(R.id.img_btn_font).performClick();
        assertEquals(View.VISIBLE, sub.findViewById(R.id.lin_font).getVisibility());
        Typeface before = input.getTypeface();
        sub.findViewById(R.id.img_btn_font_03).performClick();
        assertNotNull(input.getTypeface());
        // Font 03 must swap in a different Typeface object.
        assertNotSame(before, input.getTypeface());
        sub.findViewById(R.id.img_btn_color).performClick();
        assertEquals(View.VISIBLE, sub.findViewById(R.id.clr_pic_main).getVisibility());
        ColorPicker picker = sub.findViewById(R.id.clr_pic_1);
        picker.setColor(Color.RED);
        sub.findViewById(R.id.col_pic_ok).performClick();
        // OK copies the picker's colour to the input and closes the panel.
        assertEquals(picker.getColor(), input.getCurrentTextColor());
        assertEquals(View.GONE, sub.findViewById(R.id.clr_pic_main).getVisibility());
        idle();

        sub.findViewById(R.id.img_btn_done_text).performClick();
        assertEquals(View.GONE, sub.findViewById(R.id.text_box).getVisibility());
        assertEquals(View.VISIBLE, textImage.getVisibility());
        Bitmap text = ((BitmapDrawable) textImage.getDrawable()).getBitmap();
        // The text image is as wide as the frame view and carries the red text colour.
        assertEquals(sub.findViewById(R.id.img_frm).getWidth(), text.getWidth());
        assertTrue(contains(text, Color.RED));
        idle();
        Matrix photoMatrix = new Matrix(((ImageView) sub.findViewById(R.id.img_usr)).getImageMatrix());
        touch(textImage, MotionEvent.ACTION_DOWN, 50, 50);
        touch(textImage, MotionEvent.ACTION_MOVE, 60, 90);
        // The drag from (50, 50) to (60, 90) is (10, 40); no ACTION_UP is needed for the move to
        // apply.
        assertMaps(textImage.getImageMatrix(), 0, 0, 10, 40);
        assertEquals(photoMatrix, ((ImageView) sub.findViewById(R.id.img_usr)).getImageMatrix());

        sub.findViewById(R.id.btn_txt).performClick();
        sub.findViewById(R.id.img_btn_clear_text).performClick();
        assertEquals("", input.getText().toString());
        // Clearing restores white text and the default (null) typeface and hides the text image.
        assertEquals(Color.WHITE, input.getCurrentTextColor());
        assertNull(input.getTypeface());
        assertEquals(View.GONE, textImage.getVisibility());
        assertEquals(View.GONE, sub.findViewById(R.id.text_box).getVisibility());
    }

    @Test
    public void filterTapSharesSnapshotWithThatFilter() {
        sub.findViewById(R.id.btn_txt).performClick();
        ((EditText) sub.findViewById(R.id.text_user_input)).setText("Kite");
        idle();
        sub.findViewById(R.id.img_btn_done_text).performClick();
        idle();
        // The white text goes 100 px left, clear of the triangle sticker put on next.
        View textImage = sub.findViewById(R.id.text_user_to_image);
        touch(textImage, MotionEvent.ACTION_DOWN, 200, 50);
        touch(textImage, MotionEvent.ACTION_MOVE, 100, 50);
        ((Gallery) sub.findViewById(R.id.gallery_stk)).performItemClick(null, 2, 2);
        idle();

        Gallery filters = sub.findViewById(R.id.gallery_fil);
        sub.findViewById(R.id.btn_fil).performClick();
        assertEquals(View.VISIBLE, filters.getVisibility());
        // Six filters at positions 0 to 5, matching the filIds that ShareActivityTest covers.
        assertEquals(6, filters.getAdapter().getCount());
        filters.performItemClick(null, 3, 3);
        Intent share = shadowOf(sub).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        // The tapped position is passed on unchanged as filId.
        assertEquals(3, share.getIntExtra("filId", -1));

        Bitmap snapshot = Global.sharedBitmap;
        assertEquals(cropView.getWidth(), snapshot.getWidth());
        assertEquals(cropView.getHeight(), snapshot.getHeight());
        // The frame is drawn over the photo, so a corner pixel shows the frame's own colour.
        assertEquals(drawable(R.drawable.ic_frm_main_01).getPixel(2, 2), snapshot.getPixel(2, 2));
        // At seven eighths across and halfway down, nothing covers the photo and its colour shows.
        assertEquals(PHOTO, snapshot.getPixel(snapshot.getWidth() * 7 / 8, snapshot.getHeight() / 2));
        assertEquals(drawable(R.drawable.ic_clip_main_2).getPixel(50, 50), snapshot.getPixel(snapshot.getWidth() / 2, snapshot.getWidth() / 2));
        // The text is white by default, so some white pixel must be in the snapshot.
        assertTrue(contains(snapshot, Color.WHITE));
    }

    @Test
    public void shareButtonSharesWithoutFilter() {
        sub.findViewById(R.id.btn_shr).performClick();
        Intent share = shadowOf(sub).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        // 9999 is the filId that ShareActivity shows without a filter.
        assertEquals(9999, share.getIntExtra("filId", -1));
        assertEquals(cropView.getWidth(), Global.sharedBitmap.getWidth());
    }

    @Test
    public void backClosesOpenPanelThenLeaves() {
        sub.findViewById(R.id.btn_stk).performClick();
        // The first Back only hides the open sticker gallery.
        sub.onBackPressed();
        assertEquals(View.GONE, sub.findViewById(R.id.gallery_stk).getVisibility());
        assertFalse(sub.isFinishing());
        sub.onBackPressed();
        assertTrue(sub.isFinishing());

        // A panel that its own button closed again leaves nothing for Back to close.
        SubActivity toggled = Robolectric.buildActivity(SubActivity.class).setup().get();
        toggled.findViewById(R.id.btn_frm).performClick();
        toggled.findViewById(R.id.btn_frm).performClick();
        toggled.onBackPressed();
        assertTrue(toggled.isFinishing());

        SubActivity other = Robolectric.buildActivity(SubActivity.class).setup().get();
        // btn_back finishes the activity directly.
        other.findViewById(R.id.btn_back).performClick();
        assertTrue(other.isFinishing());
    }

    private Bitmap shown(int id) {
        return ((BitmapDrawable) ((ImageView) sub.findViewById(id)).getDrawable()).getBitmap();
    }

    private Bitmap drawable(int id) {
        // The resource is decoded the same way for comparison, so its pixels match what the
        // activity shows.
        return BitmapFactory.decodeResource(sub.getResources(), id);
    }

    private static boolean contains(Bitmap bitmap, int colour) {
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                // The scan stops at the first match; a bitmap without the colour is scanned in
                // full.
                if (bitmap.getPixel(x, y) == colour) return true;
            }
        }
        return false;
    }

    /** Checks that the matrix takes point (x, y) to (toX, toY). */
    private static void assertMaps(Matrix matrix, float x, float y, float toX, float toY) {
        float[] point = {x, y};
        // mapPoints applies the whole matrix, translation included.
        matrix.mapPoints(point);
        assertEquals(toX, point[0], 1e-3);
        assertEquals(toY, point[1], 1e-3);
    }

    private static void idle() {
        // Runs every task queued on the main looper, including posted layout work.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends a touch with one pointer per (x, y) pair. */
    static void touch(View view, int action, float... xy) {
        // The pairs give the pointer count; an odd trailing value is dropped.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids 0..count-1 match the pointer indexes, which the index bits in action
            // refer to.
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // The down time and event time are the same; the zeros and ones are meta state, button
        // state, x and y precision, device id, edge flags, source and flags.
        MotionEvent event = MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        // The event is returned to MotionEvent's pool once dispatch is done.
        event.recycle();
    }
}
