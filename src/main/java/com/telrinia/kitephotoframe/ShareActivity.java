/*
 * Shows Global.sharedBitmap after a filter chosen by the "filId" extra and applied through
 * ImageProcessor. The result goes into a preview kept at an 8:5 ratio. From there the user can
 * save it as a JPEG in a folder on external storage that is also registered in the MediaStore,
 * share it through a chooser using one fixed file, or open store and web pages. The filtered
 * bitmap is computed once in onCreate and held in newbitmap, which both the save and the share
 * handlers compress. An interstitial ad is requested on create and shown as soon as it has loaded.
 */
package com.telrinia.kitephotoframe;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.mukesh.image_processing.ImageProcessor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ShareActivity extends AppCompatActivity {
    private ImageButton bc_btn, btnsave, btnshare, btnfb,btnshareapp;
    private ImageButton app04, app05, app06;
    private ImageView imgshare;
    /**
     * Set once in onCreate by the filter branch; every later save or share writes this same
     * bitmap.
     */
    private Bitmap newbitmap;
    private ImageProcessor imageProcessor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        // show() is called from onAdLoaded, so it runs only once the ad is ready; calling it
        // straight after loadAd would find nothing to show.
        final InterstitialAd interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
        AdRequest adRequestInt = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequestInt);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                interstitialAd.show();
            }
        });
        bc_btn = (ImageButton) findViewById(R.id.btnshare_back);
        imgshare = (ImageView) findViewById(R.id.img_save_share);
        btnsave = (ImageButton) findViewById(R.id.btn_save);
        btnshare = (ImageButton) findViewById(R.id.btn_share);
        btnfb = (ImageButton) findViewById(R.id.btn_fb);
        btnshareapp = (ImageButton)findViewById(R.id.btn_share_app);

        app04 = (ImageButton) findViewById(R.id.app_04);
        app05 = (ImageButton) findViewById(R.id.app_05);
        app06 = (ImageButton) findViewById(R.id.app_06);


        imageProcessor = new ImageProcessor();
        // Bundle.getInt returns 0 for a missing key, so a launch without "filId" gets the
        // grey-scale filter.
        int filId = getIntent().getExtras().getInt("filId");

        // Keep the preview at an 8:5 aspect ratio once it has been measured
        imgshare.post(new Runnable() {
            @Override
            public void run() {
                // Posting defers this until the view has been laid out, when getMeasuredWidth is
                // no longer 0.
                ViewGroup.LayoutParams params = imgshare.getLayoutParams();
                params.width = imgshare.getMeasuredWidth();
                // Multiplying before dividing keeps integer precision: a width of 801 gives 4005 /
                // 8 = 500.
                params.height = imgshare.getMeasuredWidth() * 5 / 8;
                imgshare.setLayoutParams(params);
            }
        });

        // Ids 0 to 5 choose a filter, and the numeric arguments are passed to ImageProcessor
        // unchanged; any other id shows the source as it is.
        if (filId == 0) {
            newbitmap = imageProcessor.doGreyScale(Global.sharedBitmap);
            imgshare.setImageBitmap(newbitmap);
        } else if (filId == 1) {
            newbitmap = imageProcessor.doInvert(Global.sharedBitmap);
            imgshare.setImageBitmap(newbitmap);
        } else if (filId == 2) {
            newbitmap = imageProcessor.doGamma(Global.sharedBitmap, 1.8, 1.8, 1.8);
            imgshare.setImageBitmap(newbitmap);
        } else if (filId == 3) {
            newbitmap = imageProcessor.applyGaussianBlur(Global.sharedBitmap);
            imgshare.setImageBitmap(newbitmap);
        } else if (filId == 4) {
            newbitmap = imageProcessor.sharpen(Global.sharedBitmap, 50.0);
            imgshare.setImageBitmap(newbitmap);
        } else if (filId == 5) {
            newbitmap = imageProcessor.smooth(Global.sharedBitmap, 50.0);
            imgshare.setImageBitmap(newbitmap);
        } else {
            // Without a filter, newbitmap is the same object as Global.sharedBitmap, not a copy,
            // so saving or sharing writes the source itself.
            newbitmap = Global.sharedBitmap;
            imgshare.setImageBitmap(newbitmap);
        }

        bc_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing returns to the activity underneath in the back stack.
                finish();
            }
        });
        btnsave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The folder is created when it is missing and then scanned, so media apps can see
                // it.
                File mSDCardDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + "KitePhotoFrames");
                if (!mSDCardDirectory.exists()) {
                    if (!mSDCardDirectory.isDirectory()) {
                        mSDCardDirectory.mkdirs();
                        mSDCardDirectory.setExecutable(true);
                        mSDCardDirectory.setReadable(true);
                        mSDCardDirectory.setWritable(true);
                        MediaScannerConnection.scanFile(getApplicationContext(), new String[]{mSDCardDirectory.toString()}, null, null);
                    }
                }
                // Names have one-second resolution, so two saves in the same second give the same
                // name and the second overwrites the first.
                SimpleDateFormat sf = new SimpleDateFormat("ddMMyyyyHHmmss");
                // The same folder as above, written with "/" rather than File.separator, which is
                // "/" on Android. The name is the prefix plus 14 digits: day, month, year, hour,
                // minute and second.
                File file = new File(Environment.getExternalStorageDirectory() + "/KitePhotoFrames", "KitePhotoFrames" + sf.format(Calendar.getInstance().getTime()) + ".jpg");
                // On a write failure the user is told and nothing is added to the MediaStore.
                try {
                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    // JPEG at quality 100, the top of compress's 0 to 100 range.
                    newbitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                    fileOutputStream.flush();
                    fileOutputStream.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "image not saved", Toast.LENGTH_SHORT).show();
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "image not saved", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The MediaStore row is built only after the file was written without an
                // exception.
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.TITLE, "KitePhotoFrames" + sf.format(Calendar.getInstance().getTime()));
                values.put(MediaStore.Images.Media.DESCRIPTION, "KitePhotoFrames" + sf.format(Calendar.getInstance().getTime()));
                values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
                // BUCKET_ID is taken from the hash of the lowercased folder path, and the bucket
                // name from the folder name, so every save lands in one album.
                values.put(MediaStore.Images.ImageColumns.BUCKET_ID, mSDCardDirectory.toString().toLowerCase(Locale.US).hashCode());
                values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, mSDCardDirectory.getName().toLowerCase(Locale.US));
                // The "_data" column holds the file path, so the row points at the JPEG just
                // written.
                values.put("_data", file.getAbsolutePath());
                ContentResolver cr = getContentResolver();
                cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                // The toast is shown after the insert call.
                Toast.makeText(getApplicationContext(), "image save", Toast.LENGTH_SHORT).show();
            }
        });
        btnshare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/jpeg");
                // The file name is fixed at the storage root, so each share overwrites the
                // previous file and only the latest image stays there.
                File file = new File(Environment.getExternalStorageDirectory() + File.separator + "kitephotoframes.jpg");
                try {
                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    newbitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                    fileOutputStream.flush();
                    fileOutputStream.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "image not shared", Toast.LENGTH_SHORT).show();
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "image not shared", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The stream extra tells the receiving app which file to read; the text extra goes
                // along as the message body.
                share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///sdcard/" + "kitephotoframes.jpg"));
                share.putExtra(Intent.EXTRA_TEXT, "Check out what i made with Kite Photo Frames https://app.example/share");
                // The chooser asks the user for a target app on every share, even if a default
                // exists.
                startActivity(Intent.createChooser(share, "Share Image"));
            }
        });
        app04.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intentPlayStore = new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + getResources().getString(R.string.strUriShareApp01)));
                    startActivity(intentPlayStore);
                } catch (android.content.ActivityNotFoundException e) {
                    Intent intentWebPlayStore = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.strUriShareApp01)));
                    startActivity(intentWebPlayStore);
                }
            }
        });
        app05.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intentPlayStore = new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + getResources().getString(R.string.strUriShareApp02)));
                    startActivity(intentPlayStore);
                } catch (android.content.ActivityNotFoundException e) {
                    Intent intentWebPlayStore = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.strUriShareApp02)));
                    startActivity(intentWebPlayStore);
                }
            }
        });
        app06.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intentPlayStore = new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + getResources().getString(R.string.strUriShareApp03)));
                    startActivity(intentPlayStore);
                } catch (android.content.ActivityNotFoundException e) {
                    Intent intentWebPlayStore = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.strUriShareApp03)));
                    startActivity(intentWebPlayStore);
                }
            }
        });
        btnfb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page opens in whatever app handles https links.
                Intent intentFB = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/exampledeveloper/"));
                startActivity(intentFB);
            }
        });
        btnshareapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Same store fallback, using the strUriApp00 resource that MainActivity's
                    // popup menu also opens.
                    Intent intentPlayStore = new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + getResources().getString(R.string.strUriApp00)));
                    startActivity(intentPlayStore);
                } catch (android.content.ActivityNotFoundException e) {
                    Intent intentWebPlayStore = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.strUriApp00)));
                    startActivity(intentWebPlayStore);
                }
            }
        });
    }
}
