/*
 * Lets the user pick one picture from an album picker and shows it in a preview panel. The user
 * crops it there, then turns it in 90° steps and mirrors it, and exports the result to
 * SubActivity. Rotation and mirroring only change the ImageView's transform, and Next bakes that
 * transform into a new bitmap, so the bitmap is never edited until then. The order is fixed by
 * which buttons are visible: Crop reveals Crop Done, and Crop Done reveals Rotate, Flip and Next.
 * Back while the preview is open undoes all of this instead of leaving. The chosen bitmaps sit in
 * static fields, and the export goes out through Global.bitmap.
 */
package com.telrinia.kitephotoframe;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.darsh.multipleimageselect.activities.AlbumSelectActivity;
import com.darsh.multipleimageselect.models.Image;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.util.ArrayList;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class MainActivity extends AppCompatActivity {
    private static final int PERMISSION_REQUEST_CODE = 100;
    private ImageButton btnalb, btnrotate, btnflip, btncrop, btncropdone, btnnext;
    Button adbtn1, adbtn2, adbtn3, btnright;
    /**
     * Shown after a successful pick and hidden again by back; whether it is visible is how
     * onBackPressed tells preview mode from the normal screen.
     */
    public static RelativeLayout previewLayout;
    private ImageView imgusr;
    private CropImageView cropimageview;
    /**
     * bitusr is the picture as picked, bitcropdone is the crop result and bitfinal is the
     * transformed export; the Next handler reads bitcropdone, so Crop Done has to have run before
     * it.
     */
    public static Bitmap bitusr, bitcrop, bitfinal, bitcropdone;
    /**
     * Only the first entry is ever read, because the picker is launched with a limit of 1.
     */
    public static ArrayList<Image> images;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Runtime permission requests exist only from API 23; below that, manifest permissions are
        // granted at install, and on newer devices no dialog appears if both are already held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!checkPermission())
                requestPermission();
        }
        btnalb = (ImageButton) findViewById(R.id.btn_alb);
        btnrotate = (ImageButton) findViewById(R.id.btn_rotate);
        btnflip = (ImageButton) findViewById(R.id.btn_flip);
        btncrop = (ImageButton) findViewById(R.id.btn_crop);
        btncropdone = (ImageButton) findViewById(R.id.btn_crop_done);
        btnnext = (ImageButton) findViewById(R.id.btn_next);
        adbtn1 = (Button) findViewById(R.id.add1);
        adbtn2 = (Button) findViewById(R.id.add2);
        adbtn3 = (Button) findViewById(R.id.add3);
        btnright = (Button) findViewById(R.id.btnright);
        previewLayout = (RelativeLayout) findViewById(R.id.e);
        imgusr = (ImageView) findViewById(R.id.img_usr);
        cropimageview = (CropImageView) findViewById(R.id.crop_image_view);

        btnright.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is anchored to the pressed button, so it opens next to it.
                PopupMenu popup = new PopupMenu(getBaseContext(), v);
                popup.getMenuInflater()
                        .inflate(R.menu.menu, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        // An id outside the two cases does nothing, and the method returns true
                        // either way, so every item click counts as handled.
                        switch (item.getItemId()) {
                            case R.id.item1:
                                Intent intentFB =
                                        new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/exampledeveloper/"));
                                startActivity(intentFB);
                                break;
                            case R.id.item2:
                                try {
                                    Intent intentPlayStore = new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + getResources().getString(R.string.strUriApp00)));
                                    startActivity(intentPlayStore);
                                } catch (android.content.ActivityNotFoundException e) {
                                    Intent intentWebPlayStore = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.strUriApp00)));
                                    startActivity(intentWebPlayStore);
                                }
                                break;
                        }
                        return true;
                    }
                });
                popup.show();
            }
        });

        btnalb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, AlbumSelectActivity.class);
                // The extra limits the picker to one image, and request code 2000 is what
                // onActivityResult matches on.
                intent.putExtra("limit", 1);
                startActivityForResult(intent, 2000);
            }
        });

        btnrotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Angles pile up without wrapping: four presses give 360, which draws the same as
                // 0. Only the view's transform changes here.
                imgusr.setRotation(imgusr.getRotation() + 90);
            }
        });
        btnflip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press adds 180° about the Y axis, so an odd number of presses shows a
                // mirror image and an even number restores it.
                imgusr.setRotationY(imgusr.getRotationY() + 180);
            }
        });
        btnflip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imgusr.setRotationY(imgusr.getRotationY() + 180);
            }
        });

        btncrop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Crop mode swaps the plain view for the crop view and loads it with bitusr, the
                // picture as picked, since the rotate and flip transforms live on imgusr and not
                // on the bitmap.
                btncrop.setVisibility(View.GONE);
                btncropdone.setVisibility(View.VISIBLE);
                imgusr.setVisibility(View.GONE);
                cropimageview.setVisibility(View.VISIBLE);
                cropimageview.setImageBitmap(bitusr);
            }
        });

        btncropdone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rotate, Flip and Next are revealed only here, so transforming and exporting
                // always work on a cropped image.
                btncropdone.setVisibility(View.GONE);
                btnrotate.setVisibility(View.VISIBLE);
                btnflip.setVisibility(View.VISIBLE);
                btnnext.setVisibility(View.VISIBLE);
                // The selected area comes back as a new bitmap and replaces the picked image in
                // imgusr, so later transforms apply to the crop.
                bitcropdone = cropimageview.getCroppedImage();
                cropimageview.setVisibility(View.GONE);
                imgusr.setVisibility(View.VISIBLE);
                imgusr.setImageBitmap(bitcropdone);
            }
        });

        btnnext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view's matrix carries the rotation and Y flip set by the buttons.
                // createBitmap applies it to the crop and sizes the result to the transformed
                // bounds, so a crop of 400x300 turned 90° comes out 300x400; the true flag filters
                // while transforming.
                Matrix matrix = imgusr.getMatrix();
                bitfinal = Bitmap.createBitmap(bitcropdone, 0, 0, bitcropdone.getWidth(), bitcropdone.getHeight(), matrix, true);
                // SubActivity picks the image up from this static field rather than from the
                // Intent.
                Global.bitmap = bitfinal;
                startActivity(new Intent(MainActivity.this, SubActivity.class));
            }
        });

        adbtn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intentPlayStore = new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + getResources().getString(R.string.strUriApp01)));
                    startActivity(intentPlayStore);
                } catch (android.content.ActivityNotFoundException e) {
                    Intent intentWebPlayStore = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.strUriApp01)));
                    startActivity(intentWebPlayStore);
                }
            }
        });

        adbtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intentPlayStore = new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + getResources().getString(R.string.strUriApp02)));
                    startActivity(intentPlayStore);
                } catch (android.content.ActivityNotFoundException e) {
                    Intent intentWebPlayStore = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.strUriApp02)));
                    startActivity(intentWebPlayStore);
                }
            }
        });

        adbtn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intentPlayStore = new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + getResources().getString(R.string.strUriApp03)));
                    startActivity(intentPlayStore);
                } catch (android.content.ActivityNotFoundException e) {
                    Intent intentWebPlayStore = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.strUriApp03)));
                    startActivity(intentWebPlayStore);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // All three must hold: the album request, a confirmed pick and a result Intent. A
        // cancelled picker returns without changing anything.
        if (requestCode == 2000 && resultCode == RESULT_OK && data != null) {
            images = data.getParcelableArrayListExtra("images");
            // The picked file may have gone missing since it was chosen; in that case nothing
            // happens.
            File imgFile = new File(images.get(0).path);
            if (imgFile.exists()) {
                // decodeFile returns null for a file that is not an image; that pick is ignored, as
                // a missing file is.
                Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                if (myBitmap == null) {
                    return;
                }
                // While the preview is open, the store buttons and the menu button are disabled;
                // onBackPressed enables them again.
                previewLayout.setVisibility(View.VISIBLE);
                adbtn1.setEnabled(false);
                adbtn2.setEnabled(false);
                adbtn3.setEnabled(false);
                btnright.setEnabled(false);
                bitusr = myBitmap;
                imgusr.setImageBitmap(myBitmap);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The first back press closes the preview and resets it; only a back press with the
        // preview hidden goes to super and leaves the activity.
        if (previewLayout.getVisibility() == View.VISIBLE) {
            adbtn1.setEnabled(true);
            adbtn2.setEnabled(true);
            adbtn3.setEnabled(true);
            btnright.setEnabled(true);
            bitusr = null;
            bitcrop = null;
            bitfinal = null;
            if (imgusr.getVisibility() == View.VISIBLE) {
                imgusr.setVisibility(View.GONE);
            }
            if (cropimageview.getVisibility() == View.VISIBLE) {
                cropimageview.setVisibility(View.GONE);
            }
            if (btncrop.getVisibility() == View.GONE) {
                btncrop.setVisibility(View.VISIBLE);
            }
            if (btncropdone.getVisibility() == View.VISIBLE) {
                btncropdone.setVisibility(View.GONE);
            }
            if (btnrotate.getVisibility() == View.VISIBLE) {
                btnrotate.setVisibility(View.GONE);
            }
            if (btnflip.getVisibility() == View.VISIBLE) {
                btnflip.setVisibility(View.GONE);
            }
            if (btnnext.getVisibility() == View.VISIBLE) {
                btnnext.setVisibility(View.GONE);
            }
            // Zeroing the view angles makes the next picked picture start untransformed; otherwise
            // the last rotation or mirror would carry over into the next export.
            imgusr.setRotation(0);
            imgusr.setRotationY(0);
            cropimageview.setRotation(0);
            cropimageview.setRotationY(0);
            // imgusr is shown again even if crop mode was active when back was pressed, so the
            // next pick appears in the plain view.
            imgusr.setVisibility(View.VISIBLE);
            previewLayout.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    private boolean checkPermission() {
        // Both permissions must be granted; if either is missing, the request asks for both
        // together.
        int result1 = ContextCompat.checkSelfPermission(getApplicationContext(), WRITE_EXTERNAL_STORAGE);
        int result2 = ContextCompat.checkSelfPermission(getApplicationContext(), READ_EXTERNAL_STORAGE);
        return result1 == PackageManager.PERMISSION_GRANTED && result2 == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermission() {
        // The answer arrives in onRequestPermissionsResult under this request code.
        ActivityCompat.requestPermissions(this, new String[]{WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // An empty result means the request was cancelled
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // Only the first entry, write storage in the requested order, decides the outcome;
                // a denial shows a toast and the activity carries on.
                Toast.makeText(MainActivity.this, "No Permission", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
