/*
 * Runs the photo-frame editor. The user's photo sits under a chosen frame image inside an 8:5
 * editing area, and text and sticker images can be placed over it. Each movable image keeps its
 * own transform state, and its touch listener turns one-finger drags and two-finger pinches and
 * twists into a Matrix that is rebuilt from a saved baseline on every move. Bottom buttons toggle
 * the frame, sticker and filter galleries and the text box, and record the open panel in flags
 * that onBackPressed reads to close it first. Sharing or picking a filter snapshots the editing
 * area into Global.sharedBitmap and starts ShareActivity with a filId extra.
 */
package com.telrinia.kitephotoframe;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SVBar;
import com.larswerkman.holocolorpicker.SaturationBar;
import com.larswerkman.holocolorpicker.ValueBar;

public class SubActivity extends AppCompatActivity {

    private ImageButton btnback, btnshr, btnfrm, btntxt, btnstk, btnfil;
    private RelativeLayout cropview;
    private ImageView imgfrm, imgusr;
    private Gallery galleryfrm, gallerystk, galleryfil;
    private GIAFrm gIAFrm;
    private GIAStk gIAStk;
    private GIAFil gIAFil;
    /**
     * Flags for the panel most recently opened from the bottom buttons. At most one is set after
     * any button click, and onBackPressed checks them in the order frame, text, sticker, filter.
     */
    private boolean onfrm, onstk, onfil = false;

    private RelativeLayout textbox;
    private EditText textUserInput;
    private ImageButton imgBtnClearText, imgBtnFont, imgBtnColor, imgBtnDoneText;
    private LinearLayout colPicMain;
    private Button colPicBack, colPicOk;

    private Typeface font01, font02, font03, font04, font05, font06, font07;
    private ImageButton imgBtnFont01, imgBtnFont02, imgBtnFont03, imgBtnFont04, imgBtnFont05, imgBtnFont06, imgBtnFont07;
    private HorizontalScrollView linFont;
    private ColorPicker colPicCP;
    private SVBar colPicSVBar;
    private OpacityBar colPicOpacityBar;
    private SaturationBar colPicSaturationBar;
    private ValueBar colPicValueBar;

    /**
     * Snapshot of the text input taken by the Done button, before it is scaled to the frame's
     * size.
     */
    private Bitmap bitmapText;
    private ImageView textUserToImage;
    /**
     * True while the text box was the last panel opened, so the back button closes it instead of
     * leaving the activity.
     */
    private boolean ontxt;
    /**
     * Records which layer (photo, text or sticker) received the latest ACTION_DOWN. Each touch
     * listener sets its own flag and clears the other two, then returns its own flag as the
     * consumed result.
     */
    private boolean boolUsr, boolTxt, boolStk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub);

        // The request adds the emulator as a test device, so ads loaded on an emulator are test
        // ads.
        AdView adView = (AdView) findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .build();
        adView.loadAd(adRequest);

        btnback = (ImageButton) findViewById(R.id.btn_back);
        btnshr = (ImageButton) findViewById(R.id.btn_shr);
        btnfrm = (ImageButton) findViewById(R.id.btn_frm);
        btntxt = (ImageButton) findViewById(R.id.btn_txt);
        btnstk = (ImageButton) findViewById(R.id.btn_stk);
        btnfil = (ImageButton) findViewById(R.id.btn_fil);

        cropview = (RelativeLayout) findViewById(R.id.crop_view);
        imgfrm = (ImageView) findViewById(R.id.img_frm);
        imgusr = (ImageView) findViewById(R.id.img_usr);

        galleryfrm = (Gallery) findViewById(R.id.gallery_frm);
        gallerystk = (Gallery) findViewById(R.id.gallery_stk);
        galleryfil = (Gallery) findViewById(R.id.gallery_fil);

        textbox = (RelativeLayout) findViewById(R.id.text_box);
        textUserInput = (EditText) findViewById(R.id.text_user_input);
        imgBtnClearText = (ImageButton) findViewById(R.id.img_btn_clear_text);
        imgBtnFont = (ImageButton) findViewById(R.id.img_btn_font);
        imgBtnColor = (ImageButton) findViewById(R.id.img_btn_color);
        imgBtnDoneText = (ImageButton) findViewById(R.id.img_btn_done_text);
        textUserToImage = (ImageView) findViewById(R.id.text_user_to_image);
        colPicMain = (LinearLayout) findViewById(R.id.clr_pic_main);
        colPicBack = (Button) findViewById(R.id.col_pic_back);
        colPicOk = (Button) findViewById(R.id.col_pic_ok);
        colPicCP = (ColorPicker) findViewById(R.id.clr_pic_1);
        colPicSVBar = (SVBar) findViewById(R.id.clr_pic_2);
        colPicOpacityBar = (OpacityBar) findViewById(R.id.clr_pic_3);
        colPicSaturationBar = (SaturationBar) findViewById(R.id.clr_pic_4);
        colPicValueBar= (ValueBar) findViewById(R.id.clr_pic_5);

        linFont = (HorizontalScrollView) findViewById(R.id.lin_font);
        // Fonts are loaded once here from the assets folder and reused by the seven font buttons
        // below, rather than being loaded again on every click.
        font01 = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/ic_font_01.ttf");
        font02 = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/ic_font_02.otf");
        font03 = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/ic_font_03.ttf");
        font04 = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/ic_font_04.ttf");
        font05 = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/ic_font_05.ttf");
        font06 = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/ic_font_06.ttf");
        font07 = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/ic_font_07.ttf");
        imgBtnFont01 = (ImageButton) findViewById(R.id.img_btn_font_01);
        imgBtnFont02 = (ImageButton) findViewById(R.id.img_btn_font_02);
        imgBtnFont03 = (ImageButton) findViewById(R.id.img_btn_font_03);
        imgBtnFont04 = (ImageButton) findViewById(R.id.img_btn_font_04);
        imgBtnFont05 = (ImageButton) findViewById(R.id.img_btn_font_05);
        imgBtnFont06 = (ImageButton) findViewById(R.id.img_btn_font_06);
        imgBtnFont07 = (ImageButton) findViewById(R.id.img_btn_font_07);

        // All three layer flags start false, so no layer counts as touched until its first
        // ACTION_DOWN.
        boolStk = false;
        boolTxt = false;
        boolUsr = false;

        // Keep the editing area at an 8:5 aspect ratio
        cropview.post(new Runnable() {
            @Override
            public void run() {
                // The runnable is posted so that it runs after the first layout pass; before then
                // getMeasuredWidth would still be 0.
                ViewGroup.LayoutParams params = cropview.getLayoutParams();
                params.width = cropview.getMeasuredWidth();
                // The height is derived from the width with integer math: a measured width of 1000
                // px gives 1000 * 5 / 8 = 625 px.
                params.height = cropview.getMeasuredWidth() * 5 / 8;
                cropview.setLayoutParams(params);
            }
        });

        // The editor starts on the first frame, which is also entry 0 of the frame gallery's
        // adapter.
        imgfrm.setImageResource(R.drawable.ic_frm_main_01);
        // Shows the photo held in the shared Global.bitmap field. Its placement is then driven
        // only by the matrix built in the touch listener below.
        imgusr.setImageBitmap(Global.bitmap);

        // Drag, pinch-zoom and rotate the user's photo
        imgusr.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Masking strips the pointer-index bits, so a second finger going down or up
                // arrives as ACTION_POINTER_DOWN or ACTION_POINTER_UP whichever finger it is.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        boolUsr = true;
                        boolTxt = false;
                        boolStk = false;
                        // setImageMatrix only takes effect with the MATRIX scale type, so it is
                        // switched on at the first touch.
                        imgusr.setScaleType(ImageView.ScaleType.MATRIX);
                        // The current matrix becomes the baseline, and every ACTION_MOVE of the
                        // drag is measured from this baseline and from the start point.
                        savedMatrix.set(matrix);
                        start.set(event.getX(), event.getY());
                        mode = DRAG;
                        lastEvent = null;
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        // Fingers 10 px or less apart do not enter ZOOM. Mode then stays DRAG from
                        // ACTION_DOWN, so the image keeps following the first finger. This also
                        // keeps the later scale division away from a near-zero oldDist.
                        oldDist = spacing(event);
                        if (oldDist > 10f) {
                            savedMatrix.set(matrix);
                            midPoint(mid, event);
                            mode = ZOOM;
                        }
                        // Only whether lastEvent is null is read later: a non-null value lets
                        // ACTION_MOVE apply rotation until a finger lifts or a new gesture starts.
                        lastEvent = new float[4];
                        lastEvent[0] = event.getX(0);
                        lastEvent[1] = event.getX(1);
                        lastEvent[2] = event.getY(0);
                        lastEvent[3] = event.getY(1);
                        // The angle of the line between the two fingers when the second one lands;
                        // later angles are compared against this baseline.
                        d = rotation(event);
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        // After either finger lifts, mode is NONE, so remaining moves change
                        // nothing until a fresh ACTION_DOWN starts a new drag.
                        mode = NONE;
                        lastEvent = null;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (mode == DRAG) {
                            // Restarting from savedMatrix keeps offsets from compounding. Moving
                            // 10, 20, then 30 px from the start yields a 30 px shift, not 60.
                            matrix.set(savedMatrix);
                            // The translation is the distance from the ACTION_DOWN point, for
                            // example a touch at (100, 100) moved to (130, 90) shifts the image by
                            // (30, -10).
                            matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);

                        } else if (mode == ZOOM && event.getPointerCount() == 2) {

                            float newDist = spacing(event);
                            matrix.set(savedMatrix);
                            if (newDist > 10f) {
                                // Scale is the ratio of the current finger gap to the gap at
                                // second-finger down: 100 px growing to 150 px gives 1.5, and
                                // shrinking to 50 px gives 0.5. It is applied about the midpoint
                                // saved at that moment.
                                float scale = (newDist / oldDist);
                                matrix.postScale(scale, scale, mid.x, mid.y);
                            }
                            if (lastEvent != null) {
                                newRot = rotation(event);
                                float r = newRot - d;
                                // Rotation is the change in finger angle since second-finger down,
                                // for example from 0 to 30 degrees turns the image 30 degrees. It
                                // pivots on the view's centre, not on the finger midpoint. The
                                // centre is computed with integer division.
                                matrix.postRotate(r, imgusr.getMeasuredWidth() / 2, imgusr.getMeasuredHeight() / 2);
                            }
                        }
                        break;
                }
                // The matrix is pushed to the view after every event, including ACTION_DOWN and
                // ACTION_POINTER_UP, where it has not changed.
                imgusr.setImageMatrix(matrix);
                // Its own ACTION_DOWN has just set boolUsr to true, so the gesture is consumed and
                // its later events keep coming to this listener.
                return boolUsr;
            }
        });

        btnback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SubActivity.this.finish();
            }
        });

        btnshr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The editing area is snapshotted through its drawing cache; the bitmap handed
                // over includes the photo, frame and anything else drawn inside it.
                cropview.invalidate();
                cropview.buildDrawingCache();

                Global.sharedBitmap = cropview.getDrawingCache();

                Intent i = new Intent(SubActivity.this, ShareActivity.class);
                // 9999 is the filId sent by the share button, while the filter gallery sends its
                // item position instead.
                i.putExtra("filId", 9999);
                startActivity(i);
            }
        });

        btnfrm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the flags of the other panels are cleared here; their views keep whatever
                // visibility they already had.
                onfrm = true;
                onstk = onfil = ontxt = false;
                // The button toggles the gallery. Hiding it also clears onfrm, so the next back
                // press is not spent on an already-closed gallery.
                if (galleryfrm.getVisibility() == View.GONE) {
                    galleryfrm.setVisibility(View.VISIBLE);
                } else if (galleryfrm.getVisibility() == View.VISIBLE) {
                    galleryfrm.setVisibility(View.GONE);
                    onfrm = false;
                }
            }
        });

        btntxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ontxt = true;
                onstk = onfil = onfrm = false;
                if (textbox.getVisibility() == View.GONE) {
                    textbox.setVisibility(View.VISIBLE);
                    // After the box becomes visible, its input is resized to the same 8:5
                    // proportion as the editing area once its width has been measured.
                    textUserInput.post(new Runnable() {
                        @Override
                        public void run() {
                            ViewGroup.LayoutParams params = textUserInput.getLayoutParams();
                            params.width = textUserInput.getMeasuredWidth();
                            params.height = textUserInput.getMeasuredWidth() * 5 / 8;
                            textUserInput.setLayoutParams(params);
                        }
                    });
                    textUserInput.setCursorVisible(true);
                    // Opening the box clears the previous text image, so new text replaces the old
                    // overlay instead of adding to it.
                    textUserToImage.setImageBitmap(null);
                } else if (textbox.getVisibility() == View.VISIBLE) {
                    textbox.setVisibility(View.GONE);
                    ontxt = false;
                }
            }
        });

        btnstk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onstk = true;
                onfil = onfrm = ontxt = false;
                if (gallerystk.getVisibility() == View.GONE) {
                    gallerystk.setVisibility(View.VISIBLE);
                } else if (gallerystk.getVisibility() == View.VISIBLE) {
                    gallerystk.setVisibility(View.GONE);
                    onstk = false;
                }
            }
        });

        btnfil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onfil = true;
                onfrm = ontxt = onstk = false;
                if (galleryfil.getVisibility() == View.GONE) {
                    galleryfil.setVisibility(View.VISIBLE);
                } else if (galleryfil.getVisibility() == View.VISIBLE) {
                    galleryfil.setVisibility(View.GONE);
                    onfil = false;
                }
            }
        });

        galleryfrm.setSpacing(10);
        galleryfrm.setAnimationDuration(1000);

        gIAFrm = new GIAFrm(this);
        galleryfrm.setAdapter(gIAFrm);

        galleryfrm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // The position indexes straight into the adapter's resource array, so the frame shown
            // matches the thumbnail tapped.
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                imgfrm.setImageResource(gIAFrm.mImageIds[position]);
            }
        });

        gallerystk.setSpacing(10);
        gallerystk.setAnimationDuration(1000);

        gIAStk = new GIAStk(this);
        gallerystk.setAdapter(gIAStk);

        gallerystk.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The drawable is found by name, so position n resolves to ic_clip_main_n. This
                // lines up with GIAStk's array only while both keep the same 0-based order.
                String resName = "ic_clip_main_" + position;
                int resId = getResources().getIdentifier(resName, "drawable", getPackageName());
                // Each tap adds another sticker view, so stickers accumulate in the editing area
                // rather than replacing one another.
                setStk(resId);
            }
        });

        galleryfil.setSpacing(10);
        galleryfil.setAnimationDuration(500);

        gIAFil = new GIAFil(this);
        galleryfil.setAdapter(gIAFil);

        galleryfil.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Same snapshot as the share button, but filId carries the tapped filter's
                // position, 0 to 5 for the six filter thumbnails.
                cropview.invalidate();
                cropview.buildDrawingCache();

                Global.sharedBitmap = cropview.getDrawingCache();

                Intent i = new Intent(SubActivity.this, ShareActivity.class);
                i.putExtra("filId", position);
                startActivity(i);
            }
        });

        imgBtnClearText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing resets the text, its colour to white and its typeface to the default,
                // then hides both the input box and any text image already placed.
                textUserInput.setText("");
                textUserInput.setTextColor(Color.WHITE);
                textUserInput.setTypeface(null);
                textbox.setVisibility(View.GONE);
                if (textUserToImage.getVisibility() == View.VISIBLE)
                    textUserToImage.setVisibility(View.GONE);
                ontxt = false;
            }
        });

        imgBtnFont.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // matches("") is true only for an empty string, so any text, even a single space,
                // opens the font strip.
                if (textUserInput.getText().toString().matches("")) {
                    Toast.makeText(getApplicationContext(), "Enter Some Text First!", Toast.LENGTH_SHORT).show();
                } else {
                    if (linFont.getVisibility() == View.GONE) {
                        linFont.setVisibility(View.VISIBLE);
                    } else if (linFont.getVisibility() == View.VISIBLE) {
                        linFont.setVisibility(View.GONE);
                    }
                }
            }
        });

        imgBtnColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (textUserInput.getText().toString().matches("")) {
                    Toast.makeText(getApplicationContext(), "Enter Some Text First!", Toast.LENGTH_SHORT).show();
                } else {
                    // The font strip is hidden first so that it and the colour picker are not open
                    // at the same time.
                    if (linFont.getVisibility() == View.VISIBLE) linFont.setVisibility(View.GONE);
                    colPicMain.setVisibility(View.VISIBLE);
                }
            }
        });

        // Render the typed text into a bitmap and place it over the frame
        imgBtnDoneText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ontxt is cleared even when the text is empty, so the next back press does not
                // close the still-open text box.
                ontxt = false;
                if (textUserInput.getText().toString().matches("")) {
                    Toast.makeText(getApplicationContext(), "Enter Some Text First!", Toast.LENGTH_SHORT).show();
                } else {
                    // The cursor is hidden and the font strip closed before the snapshot, so
                    // neither ends up in the text bitmap.
                    textUserInput.setCursorVisible(false);
                    if (linFont.getVisibility() == View.VISIBLE) linFont.setVisibility(View.GONE);

                    textUserInput.invalidate();
                    textUserInput.buildDrawingCache();
                    // The text image comes from the EditText's drawing cache, so it carries the
                    // chosen typeface and colour and keeps the 8:5 size set when the box opened.
                    bitmapText = Bitmap.createBitmap(textUserInput.getDrawingCache());
                    textbox.setVisibility(View.GONE);
                    textUserToImage.setVisibility(View.VISIBLE);

                    // Scaling to the frame's current width and height makes the text bitmap the
                    // same size as the frame image. Filtering is off, so the stretch uses
                    // nearest-pixel sampling.
                    Bitmap text_in_bmp = Bitmap.createScaledBitmap(bitmapText, imgfrm.getWidth(), imgfrm.getHeight(), false);
                    textUserToImage.setImageBitmap(text_in_bmp);
                }
            }
        });

        // Attaching the bars links them to the wheel, so dragging any bar changes the colour
        // returned by getColor.
        colPicCP.addSVBar(colPicSVBar);
        colPicCP.addOpacityBar(colPicOpacityBar);
        colPicCP.addSaturationBar(colPicSaturationBar);
        colPicCP.addValueBar(colPicValueBar);

        colPicBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back only hides the picker; the text colour stays as it was.
                colPicMain.setVisibility(View.GONE);
            }
        });

        colPicOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                colPicMain.setVisibility(View.GONE);
                // The colour comes from the picker including the bars attached to it above, so
                // opacity and saturation choices carry into the text colour.
                textUserInput.setTextColor(colPicCP.getColor());
            }
        });

        // Each of the seven font buttons sets only the input's typeface. The choice reaches the
        // placed text image only when Done snapshots the input again.
        imgBtnFont01.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                textUserInput.setTypeface(font01);
            }
        });

        imgBtnFont02.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                textUserInput.setTypeface(font02);
            }
        });

        imgBtnFont03.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                textUserInput.setTypeface(font03);
            }
        });

        imgBtnFont04.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                textUserInput.setTypeface(font04);
            }
        });

        imgBtnFont05.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                textUserInput.setTypeface(font05);
            }
        });

        imgBtnFont06.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                textUserInput.setTypeface(font06);
            }
        });

        imgBtnFont07.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                textUserInput.setTypeface(font07);
            }
        });

        // Drag, pinch-zoom and rotate the text image
        textUserToImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                // Same gesture handling as the photo listener, but with the separate Text fields.
                // Moving the text image therefore never changes the photo's matrix.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        boolUsr = false;
                        boolTxt = true;
                        boolStk = false;
                        // Unlike the photo listener, this one does not set the MATRIX scale type
                        // here; the image matrix is applied to whatever scale type the view
                        // already has.
                        savedMatrixText.set(matrixText);
                        startText.set(event.getX(), event.getY());
                        modeText = DRAGText;
                        lastEventText = null;
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        oldDistText = spacingText(event);
                        if (oldDistText > 10f) {
                            savedMatrixText.set(matrixText);
                            midPointText(midText, event);
                            modeText = ZOOMText;
                        }
                        lastEventText = new float[4];
                        lastEventText[0] = event.getX(0);
                        lastEventText[1] = event.getX(1);
                        lastEventText[2] = event.getY(0);
                        lastEventText[3] = event.getY(1);
                        // Baseline finger angle for rotating the text image, compared against
                        // every later two-finger move.
                        dText = rotationText(event);
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        modeText = NONEText;
                        lastEventText = null;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (modeText == DRAGText) {
                            matrixText.set(savedMatrixText);
                            matrixText.postTranslate(event.getX() - startText.x, event.getY() - startText.y);

                        } else if (modeText == ZOOMText && event.getPointerCount() == 2) {

                            float newDist = spacingText(event);
                            matrixText.set(savedMatrixText);
                            if (newDist > 10f) {
                                // The scale comes from the gap at second-finger down. With a 200
                                // px gap narrowed to 100 px the text shrinks by half about
                                // midText.
                                float scale = (newDist / oldDistText);
                                matrixText.postScale(scale, scale, midText.x, midText.y);
                            }
                            if (lastEventText != null) {
                                newRotText = rotationText(event);
                                float r = newRotText - dText;
                                // Rotation pivots on the text view's own centre, which stays fixed
                                // however the image has been moved.
                                matrixText.postRotate(r, textUserToImage.getMeasuredWidth() / 2, textUserToImage.getMeasuredHeight() / 2);
                            }
                        }
                        break;
                }
                textUserToImage.setImageMatrix(matrixText);
                // Returns boolTxt, which this gesture's ACTION_DOWN set to true.
                return boolTxt;
            }
        });
    }

    // Adds a sticker to the editing area that can be dragged, zoomed and rotated
    private void setStk(int resId) {

        // Each sticker gets a new ImageView, and the gesture state lives in the listener object
        // attached to it, so every sticker moves independently.
        final ImageView imageView = new ImageView(this);
        Bitmap b = BitmapFactory.decodeResource(getResources(), resId);
        // The sticker bitmap is stretched to a square as wide as the editing area. A 1000 px wide
        // area gives a 1000 x 1000 sticker whatever the resource's own shape.
        Bitmap bmp2 = Bitmap.createScaledBitmap(b, cropview.getWidth(), cropview.getWidth(), false);
        imageView.setImageBitmap(bmp2);
        // MATRIX scale type is set before the view is added, so the first setImageMatrix in the
        // listener already takes effect.
        imageView.setScaleType(ImageView.ScaleType.MATRIX);

        // Added last among cropview's children, the sticker draws above the photo and frame and is
        // part of later snapshots.
        cropview.addView(imageView);
        imageView.setOnTouchListener(new View.OnTouchListener() {
            // Per-sticker transform and baseline. They live in the anonymous listener, so dragging
            // one sticker never affects another.
            Matrix matrixStk = new Matrix();
            Matrix savedMatrixStk = new Matrix();

            int NONEStk = 0;
            final int DRAGStk = 1;
            final int ZOOMStk = 2;
            int modeStk = NONEStk;

            PointF startStk = new PointF();
            PointF midStk = new PointF();
            float oldDistStk = 1f;
            float newRotStk = 0f;
            float dStk = 0f;
            float[] lastEventStk = null;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        // Touching a sticker marks the sticker layer as active and clears the
                        // photo and text flags that the other listeners return.
                        boolUsr = false;
                        boolTxt = false;
                        boolStk = true;
                        savedMatrixStk.set(matrixStk);
                        startStk.set(event.getX(), event.getY());
                        modeStk = DRAGStk;
                        lastEventStk = null;
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        oldDistStk = spacingStk(event);
                        // As for the photo, a finger gap of 10 px or less stays in DRAG, and the
                        // divisor used for scaling is always above 10 px.
                        if (oldDistStk > 10f) {
                            savedMatrixStk.set(matrixStk);
                            midPointStk(midStk, event);
                            modeStk = ZOOMStk;
                        }
                        lastEventStk = new float[4];
                        lastEventStk[0] = event.getX(0);
                        lastEventStk[1] = event.getX(1);
                        lastEventStk[2] = event.getY(0);
                        lastEventStk[3] = event.getY(1);
                        dStk = rotationStk(event);
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        modeStk = NONEStk;
                        lastEventStk = null;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (modeStk == DRAGStk) {
                            matrixStk.set(savedMatrixStk);
                            matrixStk.postTranslate(event.getX() - startStk.x, event.getY() - startStk.y);
                        } else if (modeStk == ZOOMStk && event.getPointerCount() == 2) {
                            float newDistStk = spacingStk(event);
                            matrixStk.set(savedMatrixStk);
                            if (newDistStk > 10f) {
                                // For example a 120 px starting gap stretched to 180 px scales the
                                // sticker by 1.5 about midStk.
                                float scaleStk = (newDistStk / oldDistStk);
                                matrixStk.postScale(scaleStk, scaleStk, midStk.x, midStk.y);
                            }
                            if (lastEventStk != null) {
                                newRotStk = rotationStk(event);
                                float rStk = newRotStk - dStk;
                                // The pivot is the sticker view's centre. The sticker view is not
                                // given explicit layout params here, so that centre follows
                                // whatever size cropview lays it out at.
                                matrixStk.postRotate(rStk, imageView.getMeasuredWidth() / 2, imageView.getMeasuredHeight() / 2);
                            }
                        }
                        break;
                }
                imageView.setImageMatrix(matrixStk);
                return boolStk;
            }
        });
    }

    /**
     * Rotation state for the photo gesture: d is the finger angle at second-finger down, and
     * newRot is the angle on the latest move.
     */
    float[] lastEvent = null;
    float d = 0f;
    float newRot = 0f;

    /**
     * matrix is what the photo view shows. savedMatrix is the baseline copied at ACTION_DOWN or at
     * second-finger down, and every move starts again from it.
     */
    private Matrix matrix = new Matrix();
    private Matrix savedMatrix = new Matrix();

    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    /**
     * The current photo gesture mode: NONE after a finger lifts, DRAG from ACTION_DOWN, and ZOOM
     * once two fingers are more than 10 px apart.
     */
    int mode = NONE;

    /**
     * start is the first finger's down point for drags. mid is the finger midpoint used as the
     * zoom pivot.
     */
    private PointF start = new PointF();
    private PointF mid = new PointF();
    /**
     * The finger gap at second-finger down. The starting value of 1 is replaced before ZOOM can be
     * entered.
     */
    float oldDist = 1f;

    /**
     * Angle in degrees of the line from pointer 1 to pointer 0, in the range -180 to 180. A gap of
     * dx = 0, dy = 100 gives atan2(100, 0) = 90 degrees.
     */
    private float rotation(MotionEvent event) {
        double delta_x = (event.getX(0) - event.getX(1));
        double delta_y = (event.getY(0) - event.getY(1));
        double radians = Math.atan2(delta_y, delta_x);
        return (float) Math.toDegrees(radians);
    }

    /**
     * Straight-line distance between the first two pointers: offsets of 30 and 40 px give sqrt(900
     * + 1600) = 50 px.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Writes the average of the first two pointers into point, for example (100, 200) and (300,
     * 400) give (200, 300). The caller's PointF is reused, so no object is created per gesture.
     */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * Text-layer counterparts of the photo's gesture fields. They are kept separate so the two
     * layers' gestures never share a baseline or mode.
     */
    float[] lastEventText = null;
    float dText = 0f;
    float newRotText = 0f;

    private Matrix matrixText = new Matrix();
    private Matrix savedMatrixText = new Matrix();

    private static final int NONEText = 0;
    private static final int DRAGText = 1;
    private static final int ZOOMText = 2;
    int modeText = NONEText;

    private PointF startText = new PointF();
    private PointF midText = new PointF();
    float oldDistText = 1f;

    /**
     * Same angle math as rotation, used only by the text listener.
     */
    private float rotationText(MotionEvent event) {
        double delta_x = (event.getX(0) - event.getX(1));
        double delta_y = (event.getY(0) - event.getY(1));
        double radians = Math.atan2(delta_y, delta_x);
        return (float) Math.toDegrees(radians);
    }

    /**
     * Same distance math as spacing, used only by the text listener.
     */
    private float spacingText(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Same midpoint math as midPoint, but written into midText by the text listener.
     */
    private void midPointText(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * The three Stk helpers repeat the same angle, distance and midpoint math for the sticker
     * listeners, which keep their own state inside each listener.
     */
    private float rotationStk(MotionEvent event) {
        double delta_x = (event.getX(0) - event.getX(1));
        double delta_y = (event.getY(0) - event.getY(1));
        double radians = Math.atan2(delta_y, delta_x);
        return (float) Math.toDegrees(radians);
    }

    private float spacingStk(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    private void midPointStk(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    @Override
    public void onBackPressed() {
        // Only the panel named by the set flag is considered. If that flag is set but its view is
        // already hidden, the press does nothing and the activity stays open.
        if (onfrm) {
            if (galleryfrm.getVisibility() == View.VISIBLE) {
                galleryfrm.setVisibility(View.GONE);
                onfrm = false;
            }
        } else if (ontxt) {
            if (textbox.getVisibility() == View.VISIBLE) {
                textbox.setVisibility(View.GONE);
                ontxt = false;
            }
        } else if (onstk) {
            if (gallerystk.getVisibility() == View.VISIBLE) {
                gallerystk.setVisibility(View.GONE);
                onstk = false;
            }
        } else if (onfil) {
            if (galleryfil.getVisibility() == View.VISIBLE) {
                galleryfil.setVisibility(View.GONE);
                onfil = false;
            }
        } else {
            // Only with no panel flag set does back reach the default handling and leave the
            // editor.
            super.onBackPressed();
        }
    }

    /**
     * Supplies the frame thumbnails. The item position is the index into mImageIds that the frame
     * click listener reads.
     */
    private class GIAFrm extends BaseAdapter {

        public GIAFrm(Context context) {
            ctx = context;
        }

        public int getCount() {
            return mImageIds.length;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A new ImageView is built on every call and convertView is ignored, so thumbnails are
            // never reused as the gallery scrolls.
            ImageView i = new ImageView(ctx);
            i.setImageResource(mImageIds[position]);
            i.setBackgroundColor(Color.WHITE);
            i.setPadding(2, 2, 2, 2);
            // Frame thumbnails are 166 x 100 px, with FIT_XY stretching each frame to exactly that
            // box.
            i.setLayoutParams(new Gallery.LayoutParams(166, 100));
            i.setScaleType(ImageView.ScaleType.FIT_XY);
            return i;
        }

        private Context ctx;
        /**
         * Public so the frame click listener can map a position to its resource; the order here is
         * the order shown in the gallery.
         */
        public Integer[] mImageIds = {R.drawable.ic_frm_main_01, R.drawable.ic_frm_main_02, R.drawable.ic_frm_main_03,
                R.drawable.ic_frm_main_04, R.drawable.ic_frm_main_05, R.drawable.ic_frm_main_06, R.drawable.ic_frm_main_07,
                R.drawable.ic_frm_main_08, R.drawable.ic_frm_main_09, R.drawable.ic_frm_main_10, R.drawable.ic_frm_main_11,
                R.drawable.ic_frm_main_12, R.drawable.ic_frm_main_13, R.drawable.ic_frm_main_14, R.drawable.ic_frm_main_15};
    }

    /**
     * Supplies the sticker thumbnails; a tap on position n is turned into ic_clip_main_n by the
     * gallery's click listener.
     */
    private class GIAStk extends BaseAdapter {

        public GIAStk(Context context) {
            ctx = context;
        }

        public int getCount() {
            return mImageIds.length;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView i = new ImageView(ctx);
            i.setImageResource(mImageIds[position]);
            i.setBackgroundColor(Color.WHITE);
            i.setPadding(2, 2, 2, 2);
            // Sticker thumbnails are square, 100 x 100 px, on a white background.
            i.setLayoutParams(new Gallery.LayoutParams(100, 100));
            i.setScaleType(ImageView.ScaleType.FIT_XY);
            return i;
        }

        private Context ctx;
        /**
         * Twenty entries numbered 0 to 19 in the same order as the name-based lookup, so position
         * and resource name agree.
         */
        public Integer[] mImageIds = {R.drawable.ic_clip_main_0, R.drawable.ic_clip_main_1,
                R.drawable.ic_clip_main_2, R.drawable.ic_clip_main_3, R.drawable.ic_clip_main_4,
                R.drawable.ic_clip_main_5, R.drawable.ic_clip_main_6, R.drawable.ic_clip_main_7,
                R.drawable.ic_clip_main_8, R.drawable.ic_clip_main_9, R.drawable.ic_clip_main_10,
                R.drawable.ic_clip_main_11, R.drawable.ic_clip_main_12, R.drawable.ic_clip_main_13,
                R.drawable.ic_clip_main_14, R.drawable.ic_clip_main_15, R.drawable.ic_clip_main_16,
                R.drawable.ic_clip_main_17, R.drawable.ic_clip_main_18, R.drawable.ic_clip_main_19};
    }

    /**
     * Supplies the filter thumbnails; a tapped position is forwarded as the filId extra to
     * ShareActivity.
     */
    private class GIAFil extends BaseAdapter {

        public GIAFil(Context context) {
            ctx = context;
        }

        public int getCount() {
            return mImageIds.length;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView i = new ImageView(ctx);
            i.setImageResource(mImageIds[position]);
            // Filter thumbnails use a transparent background, unlike the white one behind frames
            // and stickers.
            i.setBackgroundColor(Color.TRANSPARENT);
            i.setPadding(2, 2, 2, 2);
            i.setLayoutParams(new Gallery.LayoutParams(100, 100));
            i.setScaleType(ImageView.ScaleType.FIT_XY);
            return i;
        }

        private Context ctx;
        /**
         * Six entries, so the filter gallery only ever sends filId values 0 to 5.
         */
        public Integer[] mImageIds = {R.drawable.ic_fil_00, R.drawable.ic_fil_01, R.drawable.ic_fil_02,
                R.drawable.ic_fil_03, R.drawable.ic_fil_04, R.drawable.ic_fil_05};
    }
}
