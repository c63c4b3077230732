/*
 * Shows a picture, cuts it into a rows × cols grid of jigsaw-shaped piece views, and places them
 * in a RelativeLayout. The number of pieces and each piece's position and group are kept per level
 * through PuzzlePieceDBHandler, so a game resumes where it was left. onCreate reads the intent
 * extras and creates the handler before the picture is set; load() then waits for layout, calls
 * splitImage, and either scatters and saves new pieces or restores saved ones. The pieces list and
 * each piece's canMove flag drive isGameOver and gameOver, which plays the win sequence and, after
 * a delay, the win dialog with home, save and share actions. Static lifecycle flags and
 * continueMusic decide whether music and dialogs run after that delay.
 */
package com.dalrelio.puzzleunicorn;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.Snackbar;
import com.dalrelio.puzzleunicorn.db.PuzzlePieceDBHandler;
import com.dalrelio.puzzleunicorn.listeners.TouchListener;
import com.dalrelio.puzzleunicorn.utils.Common;
import com.dalrelio.puzzleunicorn.utils.FileUtil;
import com.dalrelio.puzzleunicorn.utils.HideSystemUI;
import com.dalrelio.puzzleunicorn.utils.InterstitialManager;
import com.dalrelio.puzzleunicorn.utils.MusicManager;
import com.dalrelio.puzzleunicorn.utils.ScreenLockCheck;
import com.dalrelio.puzzleunicorn.utils.Sound;
import com.dalrelio.puzzleunicorn.utils.SoundType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

public class PuzzleActivity extends AppCompatActivity implements Common.ILoaderCallack {

    /**
     * Created once in load() with this activity and the level's handler, and set on every piece,
     * so all pieces share one listener.
     */
    TouchListener touchListener;
    ImageView imageView;
    RelativeLayout layout;
    Animation animScale;
    /**
     * Copy of the image view's drawing cache taken in splitImage; it is the source every piece is
     * cut from and the bitmap later shared and saved.
     */
    private Bitmap mainBitmap;
    private ImageView buttonShare, buttonSoundOn, buttonSoundOff;
    private String assetName;
    private int level = 1;
    /**
     * Grid size from the intent extras; rows times cols is the number of pieces splitImage builds.
     */
    private int rows;
    public int cols;
    /**
     * True means music may keep playing after this screen is paused; it is set false whenever this
     * screen starts the music, so onPause and initSoundOnOff pause only music this screen started.
     */
    private boolean continueMusic = true;
    private PuzzlePieceDBHandler db;
    /**
     * Lets gameOver animate on every call while playing the win sound and scheduling the win
     * dialog only once.
     */
    private boolean alreadyGameOver = false;
    /**
     * Static, so they are shared by every instance; the delayed runnable in gameOver reads them to
     * skip the dialog after onStop and skip restarting music after onPause.
     */
    private static boolean activityStop = false, activityPause = false;
    /**
     * Filled in row-major order by splitImage; the piece at index i is paired with handler record
     * i + 1 in load().
     */
    public ArrayList<PuzzlePiece> pieces;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_puzzle);

        animScale = AnimationUtils.loadAnimation(this, R.anim.enlarge_shrink);

        layout = findViewById(R.id.layout);
        imageView = findViewById(R.id.imageView);

        buttonSoundOff = findViewById(R.id.buttonSoundOff);
        buttonSoundOn = findViewById(R.id.buttonSoundOn);
        buttonShare = findViewById(R.id.buttonShare);

        // Hardware volume keys change the music stream while this screen has focus.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // initIntentValue must run before the picture is set, because it assigns assetName and
        // creates the handler that load() later uses.
        initAds();
        initIntentValue();
        showInterstitial();

        // Without an "assetName" extra no picture is set on the image view.
        if (assetName != null) {
            Common.setPicFromAsset(imageView, assetName, this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Set before super so the delayed win runnable, which runs later on the main thread, sees
        // that the screen is no longer visible.
        activityStop = true;
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both flags are cleared on every return so a pending win runnable can show the dialog and
        // restart music again.
        activityStop = false;
        activityPause = false;
        HideSystemUI.hideUI(this);
        // Re-syncs the sound buttons with the stored setting, which also restarts music when sound
        // is enabled.
        initSoundOnOff();
    }

    @Override
    protected void onPause() {
        super.onPause();
        activityPause = true;
        // When continueMusic is true, as after a back press with track 0 playing, the music keeps
        // running into the next screen.
        if (!continueMusic) {
            MusicManager.pause();
        }
    }

    /**
     * Called from the "off" button, which is the one visible while sound is on; the refresh swaps
     * the buttons and pauses music.
     */
    public void onSoundOffClick(View v) {
        MusicManager.setSoundEnable(false);
        initSoundOnOff();
    }

    public void onSoundOnClick(View v) {
        MusicManager.setSoundEnable(true);
        initSoundOnOff();
    }

    /**
     * Music plays only when the device is not locked and sound is enabled; the button shown is the
     * one that toggles the other way, so the "off" button is visible while music plays.
     */
    private void initSoundOnOff() {
        if (!ScreenLockCheck.isDeviceLocked(this) && MusicManager.isSoundEnable()) {
            buttonSoundOff.setVisibility(View.VISIBLE);
            buttonSoundOn.setVisibility(View.INVISIBLE);
            // Marks the music as started by this screen, so a later onPause pauses it.
            continueMusic = false;
            MusicManager.start(this, 0);
        } else {
            buttonSoundOn.setVisibility(View.VISIBLE);
            buttonSoundOff.setVisibility(View.INVISIBLE);
            // Pauses only music this screen started; music left running by another screen is not
            // touched.
            if (!continueMusic) {
                MusicManager.pause();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // After the screen is finished, a current track of 0 (the track this screen starts) is
        // allowed to keep playing: continueMusic true stops the coming onPause from pausing it.
        super.onBackPressed();

        if (MusicManager.getCurrentMusic() == 0) {
            continueMusic = true;
        }
    }

    private void initAds() {
        // The banner loads only when the application's ads flag is set; otherwise the AdView stays
        // empty.
        if (((MyApplication) getApplication()).getShowAds()) {
            AdView adView = findViewById(R.id.adView);
            adView.loadAd(((MyApplication) getApplication()).getAdRequest());
        }
    }

    private void showInterstitial() {
        if (MyApplication.getInstance().getShowAds()) {
            InterstitialManager.getInstance(this).showInterstitial();
        }
    }

    /**
     * Defaults when an extra is missing: level 1, rows 4, cols 8, so 32 pieces; the handler is
     * scoped to the level, so each level keeps its own saved pieces.
     */
    private void initIntentValue() {
        Intent intent = getIntent();
        assetName = intent.getStringExtra("assetName");

        level = intent.getIntExtra("level", 1);

        //get rows and cols
        rows = intent.getIntExtra("rows", 4);
        cols = intent.getIntExtra("cols", 8);

        db = new PuzzlePieceDBHandler(this, level);
    }

    /**
     * Callback of Common.ILoaderCallack; post() defers the work until the image view has been laid
     * out, so its size and image matrix are known when splitImage and the scattering read them.
     */
    @Override
    public void load() {
        imageView.post(new Runnable() {
            @Override
            public void run() {

                pieces = splitImage();

                touchListener = new TouchListener(PuzzleActivity.this, db);
                // After the picture has been cut up, the view shows only the border drawable, and
                // the pieces carry the image.
                imageView.setImageResource(R.drawable.puzzle_border);

                // 1-based counter that doubles as the handler record id for the current piece.
                int count = 0;
                int size = pieces.size();

                // An empty table means a new game: pieces are scattered and saved. Otherwise each
                // piece takes its saved state.
                if (!db.isTableNotEmpty()) {
                    for (PuzzlePiece piece : pieces) {
                        count++;

                        piece.setOnTouchListener(touchListener);
                        layout.addView(piece);
                        RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) piece.getLayoutParams();

                        //scatter pieces - right side
                        if (count >= size / 2) {
                            // Places the piece flush with the right edge, pushed inward by a
                            // random amount below a quarter of the space the image view leaves
                            // free; e.g. layout 1920 and image 1200 give a bound of 180. nextInt
                            // needs a positive bound, so the layout must be at least 4 px wider
                            // than the image view and taller than the piece.
                            lParams.leftMargin = layout.getWidth() - piece.pieceWidth - new Random().nextInt((layout.getWidth() - imageView.getWidth()) / 4);
                            // Any top margin that keeps the whole piece inside the layout height.
                            lParams.topMargin = new Random().nextInt(layout.getHeight() - piece.pieceHeight);
                        } else {
                            // Left strip: a random margin from 0 up to a quarter of the free
                            // width, measured from the left edge.
                            lParams.leftMargin = new Random().nextInt((layout.getWidth() - imageView.getWidth()) / 4);
                            lParams.topMargin = new Random().nextInt(layout.getHeight() - piece.pieceHeight);
                        }

                        piece.setLayoutParams(lParams);

                        // The scattered spot becomes the piece's last position, so it is stored
                        // with the new record.
                        piece.setLastLeftMargin(lParams.leftMargin);
                        piece.setLastTopMargin(lParams.topMargin);

                        //piece Id and Group Id;
                        piece.setGroupId(count);
                        db.addPuzzlePiece(piece);
                        piece.setKeyId(db.getPuzzlePiece(count).getKeyId());
                        piece.setGroupId(db.getPuzzlePiece(count).getGroupId());
                    }
                } else {
                    // Restore path; j is 1-based to match the record ids written in the new-game
                    // path.
                    int j = 0;

                    for (PuzzlePiece piece : pieces) {
                        j++;

                        piece.setOnTouchListener(touchListener);
                        layout.addView(piece);
                        piece.setKeyId(db.getPuzzlePiece(j).getKeyId());
                        // A stored group id below 1 means no group was saved, so the piece falls
                        // back to a group of its own key id.
                        if (db.getPuzzlePiece(j).getGroupId() < 1) {
                            piece.setGroupId(piece.getKeyId());
                        } else {
                            piece.setGroupId(db.getPuzzlePiece(j).getGroupId());
                        }
                        piece.setPieceLevel(db.getPuzzlePiece(j).getPieceLevel());

                        piece.setLastLeftMargin(db.getPuzzlePiece(j).getLastLeftMargin());
                        piece.setLastTopMargin(db.getPuzzlePiece(j).getLastTopMargin());

                        int xCoord = db.getPuzzlePiece(j).getxCoord();
                        int yCoord = db.getPuzzlePiece(j).getyCoord();

                        // The correct spot stored in the handler can differ from the one
                        // splitImage just computed, for example on a different screen size. If the
                        // piece sat on its stored correct spot, it is moved to the new one so it
                        // still counts as placed: stored (100,50) with last (100,50) and a new x
                        // of 120 gives last (120, new y).
                        if ((xCoord != piece.getxCoord() || yCoord != piece.getyCoord()) &&
                                db.getPuzzlePiece(j).getLastLeftMargin() == xCoord && db.getPuzzlePiece(j).getLastTopMargin() == yCoord) {
                            piece.setLastLeftMargin(piece.getxCoord());
                            piece.setLastTopMargin(piece.getyCoord());
                        }

                        RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) piece.getLayoutParams();

                        // A piece resting on its correct spot is locked and reinserted as the
                        // first child, so it is drawn beneath the loose pieces.
                        if (piece.lastLeftMargin == piece.getxCoord() && piece.lastTopMargin == piece.getyCoord()) {
                            piece.canMove = false;
                            sendViewToBack(piece);
                        }

                        lParams.leftMargin = piece.getLastLeftMargin();
                        lParams.topMargin = piece.getLastTopMargin();

                        piece.setLayoutParams(lParams);
                    }

                    // A restored game with every piece placed shows the share button without
                    // replaying the win sequence.
                    if (isGameOver()) {
                        buttonShare.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Cuts the image as displayed into rows × cols pieces with tabs; it returns an empty list when
     * no snapshot could be taken.
     */
    private ArrayList<PuzzlePiece> splitImage() {
        ArrayList<PuzzlePiece> pieces = new ArrayList<>(rows * cols);

        imageView.setDrawingCacheEnabled(true);
        if (imageView.isDrawingCacheEnabled()) {
            // The cache is copied before caching is turned off again, which releases it.
            mainBitmap = Bitmap.createBitmap(imageView.getDrawingCache());
        }
        imageView.setDrawingCacheEnabled(false);

        if (mainBitmap != null) {
            //get bitmap real coordinates and size
            int[] values = getBitmapPositionInsideImageView(imageView);

            // Margins and displayed size of the image inside the view; they are negative when the
            // image overflows the view, hence the abs calls.
            int left = values[0];
            int top = values[1];
            int width = values[2];
            int height = values[3];

            // Example: view 1000×800, image shown at 800×800 gives left 100 and top 0, so width =
            // 800 − 200 = 600 and height = 800; the snapshot is then scaled to 800×800 and cropped
            // at (100,0) to 600×800.
            width = width - Math.abs(left) * 2;
            height = height - Math.abs(top) * 2;

            //resize image to fit imageView
            Bitmap resizedBitmap = Bitmap.createScaledBitmap(mainBitmap, width + Math.abs(left) * 2, height + Math.abs(top) * 2, true);

            //Crop bitmap to true bitmap size - imageView
            Bitmap baseBitmap = Bitmap.createBitmap(resizedBitmap, Math.abs(left), Math.abs(top), width, height);

            //init piece width and height
            int pieceWidth = width / cols;
            int pieceHeight = height / rows;

            int yCoord = 0;

            //rows x cols = puzzle pieces
            for (int row = 0; row < rows; row++) {

                // xCoord is the left edge of the piece body in base-bitmap pixels and resets at
                // each new row.
                int xCoord = 0;

                for (int col = 0; col < cols; col++) {
                    //calculate offset for each piece
                    int offsetX = 0;
                    int offsetY = 0;

                    // Pieces after the first column or row are cut one third of a piece wider to
                    // the left or taller upward, leaving room for the knob they draw there; e.g.
                    // pieceWidth 75 gives offsetX 25, a cut starting at xCoord − 25 and 100 px
                    // wide.
                    if (col > 0)
                        offsetX = pieceWidth / 3;

                    if (row > 0)
                        offsetY = pieceHeight / 3;

                    int newPicLeft = xCoord - offsetX;
                    int newPicTop = yCoord - offsetY;
                    int newPicWidth = pieceWidth + offsetX;
                    int newPicHeight = pieceHeight + offsetY;

                    //apply the offset to each piece
                    Bitmap pieceBitmap = Bitmap.createBitmap(baseBitmap, newPicLeft, newPicTop, newPicWidth, newPicHeight);

                    PuzzlePiece piece = new PuzzlePiece(getApplicationContext());
                    piece.setImageBitmap(pieceBitmap);
                    piece.row = row;
                    piece.column = col;
                    piece.originSizeX = pieceWidth;
                    piece.originSizeY = pieceHeight;
                    piece.offsetX = offsetX;
                    piece.offsetY = offsetY;
                    // The correct spot in layout coordinates: the cut origin plus the image view's
                    // position in its parent. load() compares margins against it to decide whether
                    // a piece is placed.
                    piece.setxCoord(newPicLeft + imageView.getLeft());
                    piece.setyCoord(newPicTop + imageView.getTop());
                    piece.setPieceWidth(newPicWidth);
                    piece.setPieceHeight(newPicHeight);

                    //Create new bitmap with transparent color
                    Bitmap bitMapPiece = Bitmap.createBitmap(newPicWidth, newPicHeight, Bitmap.Config.ARGB_8888);

                    //auxiliary to draw the shape
                    int qPieceHeight = pieceHeight / 3;

                    //shape of the piece
                    Canvas canvas = new Canvas(bitMapPiece);
                    final Path path = new Path();

                    //moveTo => Sets the beginning of the next contour.
                    path.moveTo(offsetX, offsetY);

                    //draw top face
                    if (row == 0) {
                        path.lineTo(pieceBitmap.getWidth(), offsetY);
                    } else {
                        /********************** draw the top side connectors *************************/

                        path.lineTo((float) (offsetX + ((pieceBitmap.getWidth() - offsetX) / 2.5)), offsetY);
                        //draw the top-center connector
                        path.quadTo((float) (offsetX + ((pieceBitmap.getWidth() - offsetX) / 2.2)), offsetY - (qPieceHeight / 4),
                                (float) (offsetX + ((pieceBitmap.getWidth() - offsetX) / 2.5)), offsetY - (qPieceHeight / 3));
                        path.cubicTo(
                                offsetX + ((pieceBitmap.getWidth() - offsetX) / 6), offsetY - qPieceHeight, //P1 - first control point position (x-axis, y-axis)
                                offsetX + ((pieceBitmap.getWidth() - offsetX) / 6 * 5), offsetY - qPieceHeight, //P2 - second control point position ( x-axis, y-axis)
                                (float) (offsetX + ((pieceBitmap.getWidth() - offsetX) / 1.7)), offsetY - (qPieceHeight / 3));
                        path.quadTo((float) (offsetX + ((pieceBitmap.getWidth() - offsetX) / 1.9)), offsetY - (qPieceHeight / 4),
                                (float) (offsetX + ((pieceBitmap.getWidth() - offsetX) / 1.7)), offsetY);

                        path.lineTo(pieceBitmap.getWidth(), offsetY);
                    }

                    //draw right face
                    if (col == cols - 1) {
                        path.lineTo(pieceBitmap.getWidth(), pieceBitmap.getHeight());
                    } else {
                        /********************** draw the right side connectors *************************/

                        path.lineTo(pieceBitmap.getWidth(), (float) (offsetY + ((pieceBitmap.getHeight() - offsetY) / 2.5)));
                        //draw the right-center connector
                        path.quadTo(pieceBitmap.getWidth() - (qPieceHeight / 4), (float) (offsetY + ((pieceBitmap.getHeight() - offsetY) / 2.2)),
                                pieceBitmap.getWidth() - (qPieceHeight / 3), (float) (offsetY + ((pieceBitmap.getHeight() - offsetY) / 2.5)));
                        path.cubicTo(
                                pieceBitmap.getWidth() - qPieceHeight, offsetY + ((pieceBitmap.getHeight() - offsetY) / 6), //P1 - first control point position (x-axis, y-axis)
                                pieceBitmap.getWidth() - qPieceHeight, offsetY + ((pieceBitmap.getHeight() - offsetY) / 6 * 5), //P2 - second control point position ( x-axis, y-axis)
                                pieceBitmap.getWidth() - (qPieceHeight / 3), (float) (offsetY + ((pieceBitmap.getHeight() - offsetY) / 1.7)));
                        path.quadTo(pieceBitmap.getWidth() - (qPieceHeight / 4), (float) (offsetY + ((pieceBitmap.getHeight() - offsetY) / 1.9)),
                                pieceBitmap.getWidth(), (float) (offsetY + ((pieceBitmap.getHeight() - offsetY) / 1.7)));

                        path.lineTo(pieceBitmap.getWidth(), pieceBitmap.getHeight());
                    }

                    //draw bottom face
                    if (row == rows - 1) {
                        path.lineTo(offsetX, pieceBitmap.getHeight());
                    } else {
                        /********************** draw the bottom side connectors *************************/

                        path.lineTo((float) (offsetX + ((pieceBitmap.getWidth() - offsetX) / 1.7)), pieceBitmap.getHeight());
                        //draw the bottom-center connector
                        path.quadTo((float) (offsetX + ((pieceBitmap.getWidth() - offsetX) / 1.9)), pieceBitmap.getHeight() - (qPieceHeight / 4),
                                (float) (offsetX + ((pieceBitmap.getWidth() - offsetX) / 1.7)), pieceBitmap.getHeight() - (qPieceHeight / 3));
                        path.cubicTo(
                                offsetX + ((pieceBitmap.getWidth() - offsetX) / 6 * 5), pieceBitmap.getHeight() - qPieceHeight, //P1 - first control point position (x-axis, y-axis)
                                offsetX + ((pieceBitmap.getWidth() - offsetX) / 6), pieceBitmap.getHeight() - qPieceHeight, //P2 - second control point position ( x-axis, y-axis)
                                (float) (offsetX + ((pieceBitmap.getWidth() - offsetX) / 2.5)), pieceBitmap.getHeight() - (qPieceHeight / 3));
                        path.quadTo((float) (offsetX + ((pieceBitmap.getWidth() - offsetX) / 2.2)), pieceBitmap.getHeight() - (qPieceHeight / 4),
                                (float) (offsetX + ((pieceBitmap.getWidth() - offsetX) / 2.5)), pieceBitmap.getHeight());

                        path.lineTo(offsetX, pieceBitmap.getHeight());
                    }

                    //draw left face
                    if (col == 0) {
                        // For the first column, close() draws the straight left edge back to the
                        // start point.
                        path.close();
                    } else {
                        /********************** draw the left side connectors *************************/

                        path.lineTo(offsetX, (float) (offsetY + ((pieceBitmap.getHeight() - offsetY) / 1.7)));
                        //draw the left-center connector
                        path.quadTo(offsetX - (qPieceHeight / 4), (float) (offsetY + ((pieceBitmap.getHeight() - offsetY) / 1.9)),
                                offsetX - (qPieceHeight / 3), (float) (offsetY + ((pieceBitmap.getHeight() - offsetY) / 1.7)));
                        path.cubicTo(
                                offsetX - qPieceHeight, offsetY + ((pieceBitmap.getHeight() - offsetY) / 6 * 5), //P1 - first control point position (x-axis, y-axis)
                                offsetX - qPieceHeight, offsetY + ((pieceBitmap.getHeight() - offsetY) / 6), //P2 - second control point position ( x-axis, y-axis)
                                offsetX - (qPieceHeight / 3), (float) (offsetY + ((pieceBitmap.getHeight() - offsetY) / 2.5)));
                        path.quadTo(offsetX - (qPieceHeight / 4), (float) (offsetY + ((pieceBitmap.getHeight() - offsetY) / 2.2)),
                                offsetX, (float) (offsetY + ((pieceBitmap.getHeight() - offsetY) / 2.5)));

                        path.close();
                    }

                    // The opaque black fill only provides the alpha mask for the next draw.
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setColor(0xFF000000);

                    paint.setStyle(Paint.Style.FILL);

                    canvas.drawPath(path, paint);

                    //draw the image inside the shape
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                    canvas.drawBitmap(pieceBitmap, 0, 0, paint);

                    // A wide, semi-transparent light stroke and then a thin, semi-transparent dark
                    // stroke outline the shape.
                    Paint paintBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paintBorder.setColor(0x80CCCCCC);
                    paintBorder.setStyle(Paint.Style.STROKE);
                    paintBorder.setStrokeWidth(8);

                    canvas.drawPath(path, paintBorder);

                    Paint paintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paintStroke.setColor(0x80666666);

                    paintStroke.setStyle(Paint.Style.STROKE);
                    paintStroke.setStrokeWidth(3);

                    canvas.drawPath(path, paintStroke);

                    piece.setImageBitmap(bitMapPiece);
                    // MATRIX draws the bitmap at its own pixel size with no fitting, so the piece
                    // keeps the cut's exact dimensions.
                    piece.setScaleType(ImageView.ScaleType.MATRIX);

                    pieces.add(piece);

                    //keep the shaped piece bitmap
                    piece.setOriginalResource(bitMapPiece);

                    // Advances by the body width only; the next piece's offset strip overlaps this
                    // piece's area.
                    xCoord += pieceWidth;
                }
                //shift to down to the next row
                yCoord += pieceHeight;
            }
        }
        return pieces;
    }

    /**
     * Returns {left, top, width, height} of the drawable as scaled by the image matrix and assumed
     * centered in the view; all zeros when there is no view or drawable. Example: a 400×400
     * drawable at scale 2 is 800×800; in a 1000×800 view that gives left 100, top 0.
     */
    private int[] getBitmapPositionInsideImageView(ImageView imageView) {
        int[] result = new int[4];

        if (imageView == null || imageView.getDrawable() == null) {
            return result;
        }

        float[] floatMatrix = new float[9];
        imageView.getImageMatrix().getValues(floatMatrix);

        // Only the scale entries are read; the offsets are derived from the sizes, not from the
        // matrix translation.
        final float scaleX = floatMatrix[Matrix.MSCALE_X];
        final float scaleY = floatMatrix[Matrix.MSCALE_Y];

        final Drawable d = imageView.getDrawable();

        final int bitmapWidth = d.getIntrinsicWidth();
        final int bitmapHeight = d.getIntrinsicHeight();

        final int actualWidth = Math.round(bitmapWidth * scaleX);
        final int actualHeight = Math.round(bitmapHeight * scaleY);

        result[2] = actualWidth;
        result[3] = actualHeight;

        int imageViewWidth = imageView.getWidth();
        int imageViewHeight = imageView.getHeight();

        int left = (imageViewWidth - actualWidth) / 2;
        int top = (imageViewHeight - actualHeight) / 2;

        result[0] = left;
        result[1] = top;

        return result;
    }

    /**
     * Pulses every piece about the center of all pieces together; the empty listener has no
     * follow-up work.
     */
    public void gameOver() {
        buttonShare.setVisibility(View.VISIBLE);

        PuzzleActivity.Point center = findFigureCenter(pieces);
        for (PuzzlePiece piece : pieces) {
            pieceScaleAnimation(piece, center.x, center.y, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }

        // Runs once per activity: plays the win sound, then shows the dialog 1800 ms later unless
        // the screen has been stopped by then.
        if (!alreadyGameOver) {
            alreadyGameOver = true;
            Sound.getInstance(this).playSound(SoundType.WIN);

            if (MusicManager.isSoundEnable()) {

                // Music this screen started is paused for the win sound and, after the delay,
                // restarted only if sound is still enabled and the screen is not paused.
                if (!continueMusic) {
                    MusicManager.pause();
                }

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!activityStop) {
                            showDialogWin();
                        }

                        if (MusicManager.isSoundEnable() && !activityPause) {
                            MusicManager.start(getApplicationContext(), 0);
                        }
                    }
                }, 1800);
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!activityStop) {
                            showDialogWin();
                        }
                    }
                }, 1800);
            }
        }
    }

    /**
     * True only when no piece can move; an empty list also gives true.
     */
    public boolean isGameOver() {
        for (PuzzlePiece piece : pieces) {
            if (piece.canMove) {
                return false;
            }
        }

        return true;
    }

    /**
     * Plays a click and then leaves through onBackPressed, so its music handling applies.
     */
    public void backToStack(View v) {
        Sound.getInstance(this).playSound(SoundType.CLICK);
        onBackPressed();
    }

    /**
     * Non-cancelable confirmation. OK clears the level's saved pieces and opens
     * NumberOfPuzzlesActivity with an asset name built from the level (level 3 gives "3.jpg"),
     * then finishes this screen.
     */
    public void showDialogRetry(View v) {
        Sound.getInstance(this).playSound(SoundType.CLICK);

        final Dialog dialogRetry = new Dialog(this);
        dialogRetry.setCancelable(false);
        dialogRetry.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogRetry.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialogRetry.setContentView(R.layout.dialog_retry);

        ImageView cancelButton = dialogRetry.findViewById(R.id.cancelButton);
        ImageView okButton = dialogRetry.findViewById(R.id.okButton);

        // Listeners are attached after show(); the buttons already exist once setContentView has
        // run.
        dialogRetry.show();

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FlurryAgent.logEvent("PuzzleActivity_DialogRetry_cancel");
                Sound.getInstance(getApplicationContext()).playSound(SoundType.CLICK);
                dialogRetry.dismiss();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FlurryAgent.logEvent("PuzzleActivity_DialogRetry__select");
                Sound.getInstance(getApplicationContext()).playSound(SoundType.CLICK);
                dialogRetry.dismiss();
                db.clearTable();

                db.setLevel(level);

                Intent intent = new Intent(getApplicationContext(), NumberOfPuzzlesActivity.class);

                intent.putExtra("assetName", level + ".jpg");
                intent.putExtra("level", level);
                startActivity(intent);

                onBackPressed();
            }
        });
    }

    /**
     * Cancelable win dialog: home leaves the screen, save goes through the write-permission path,
     * share sends mainBitmap.
     */
    public void showDialogWin() {

        final Dialog dialogWin = new Dialog(this);
        dialogWin.setCancelable(true);
        dialogWin.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogWin.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialogWin.setContentView(R.layout.dialog_win);

        ImageView homeButton = dialogWin.findViewById(R.id.homeButton);
        ImageView saveButton = dialogWin.findViewById(R.id.saveButton);
        ImageView shareButton = dialogWin.findViewById(R.id.shareButton);

        dialogWin.show();

        homeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FlurryAgent.logEvent("PuzzleActivity_DialogWin_home_select");
                Sound.getInstance(getApplicationContext()).playSound(SoundType.CLICK);
                dialogWin.dismiss();
                onBackPressed();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FlurryAgent.logEvent("PuzzleActivity_DialogWin__save_select");
                Sound.getInstance(getApplicationContext()).playSound(SoundType.CLICK);
                initRequestPermission();
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FlurryAgent.logEvent("PuzzleActivity_DialogWin__share_select");
                Sound.getInstance(getApplicationContext()).playSound(SoundType.CLICK);
                share(mainBitmap);
            }
        });
    }

    /**
     * Click handler for the share button that is made visible when the puzzle is complete.
     */
    public void buttonShare(View v) {
        share(mainBitmap);
    }

    /**
     * The shared text is share_body, a space, then the store prefix followed by this package name.
     */
    private void share(Bitmap bitmap) {
        String shareBody = getString(R.string.share_body);

        String appUrl = getString(R.string.market_url_details_prefix) + getPackageName();

        shareBody += " " + appUrl;
        shareBitmap(bitmap, getString(R.string.app_name), shareBody);
    }

    /**
     * Writes the bitmap as PNG to cache/images/<app name>.png, replacing it each time, and offers
     * it through a chooser. The FileProvider authority "<package>.fileprovider" and the cache path
     * must be declared for getUriForFile to succeed. On IOException the trace is logged and
     * nothing is shared.
     */
    private void shareBitmap(Bitmap bitmap, String fileName, String text) {
        try {
            File file = new File(this.getCacheDir(), "images");
            file.mkdirs();
            try (FileOutputStream fOut = new FileOutputStream(file + "/" + fileName + ".png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            }

            File file2 = new File(file, fileName + ".png");
            Uri uri = FileProvider.getUriForFile(PuzzleActivity.this, getPackageName() + ".fileprovider", file2);
            if (uri != null) {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                // Lets the receiving app read the content URI without any storage permission.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                shareIntent.setDataAndType(uri, getContentResolver().getType(uri));
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(Intent.createChooser(shareIntent, getString(R.string.share_via)));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * When FileUtil's check returns true, the image is saved at once; otherwise saving continues
     * only from onRequestPermissionsResult.
     */
    private void initRequestPermission() {
        if (FileUtil.checkPermissionWRITE_EXTERNAL_STORAGE(this)) {
            FileUtil.setPermissionWriteDenied(true);
            saveImage(mainBitmap);
        }
    }

    /**
     * Saves only when FileUtil.isPermissionWriteDenied() returns true, the value this class stores
     * when permission is granted. A null file shows the error message; a null bitmap throws
     * IllegalArgumentException.
     */
    private void saveImage(Bitmap bitmap) {
        if (FileUtil.isPermissionWriteDenied()) {

            String folderName = getString(R.string.saveFolderName);
            File fileWithinMyDir = FileUtil.getNewFile(getApplicationContext(), folderName);
            if (fileWithinMyDir != null) {
                if (bitmap == null) {
                    throw new IllegalArgumentException("bmp should not be null");
                }

                try {
                    try (FileOutputStream out = new FileOutputStream(fileWithinMyDir)) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.flush();
                    }

                    // The media scanner broadcast makes the new JPEG visible to gallery apps.
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(fileWithinMyDir)));
                    showSnackBar(getString(R.string.save_image_snackbar));

                } catch (IOException e) {
                    e.printStackTrace();
                    showSnackBar(getString(R.string.save_image_error));
                }
            } else {
                showSnackBar(getString(R.string.save_image_error));
            }
        } else {
            showSnackBar(getString(R.string.permission_message));
        }
    }

    /**
     * Prefers a Snackbar on the content root and falls back to a Toast when there is no root view.
     */
    private void showSnackBar(String message) {
        View view = findViewById(android.R.id.content);
        if (view != null) {
            Snackbar.make(view, message, Snackbar.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Both outcomes store the flag and call saveImage, which saves on a grant and shows the
     * permission message on a denial; an empty result, as from a cancelled request, counts as a
     * denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case FileUtil.REQUEST_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    FileUtil.setPermissionWriteDenied(true);
                    Log.i("FileUtil", "PermissionAllowed");
                    saveImage(mainBitmap);
                } else {
                    //permission denied
                    FileUtil.setPermissionWriteDenied(false);
                    Log.i("FileUtil", "PermissionDenied");
                    saveImage(mainBitmap);
                }
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Midpoint of the bounding box of all pieces, from layout margins and view sizes; pieces
     * spanning x 100..700 and y 50..850 give (400,450). The list must not be empty.
     */
    public Point findFigureCenter(ArrayList<PuzzlePiece> pieces) {
        int xLeft = pieces.get(0).getlParam().leftMargin;
        int yTop = pieces.get(0).getlParam().topMargin;
        int xRight = pieces.get(0).getWidth() + pieces.get(0).getlParam().leftMargin;
        int yButtom = pieces.get(0).getHeight() + pieces.get(0).getlParam().topMargin;

        for (PuzzlePiece piece : pieces) {
            RelativeLayout.LayoutParams lp = piece.getlParam();
            xLeft = Math.min(xLeft, lp.leftMargin);
            yTop = Math.min(yTop, lp.topMargin);
            xRight = Math.max(xRight, lp.leftMargin + piece.getWidth());
            yButtom = Math.max(yButtom, lp.topMargin + piece.getHeight());
        }

        int x = xLeft + (xRight - xLeft) / 2;
        int y = yTop + (yButtom - yTop) / 2;
        return new PuzzleActivity.Point(x, y);
    }

    public void pieceScaleAnimation(View view, float x, float y, Animation.AnimationListener listener) {
        // The shared center is turned into a fraction of this view's own size, so every piece
        // scales about the same point and the assembled picture grows as one image.
        PuzzleActivity.Point offset = findRelativeOffset(view, x, y);
        float fromXScale = 1f;
        float toXScale = 1.1f;
        float fromYScale = 1f;
        float toYScale = 1.1f;
        float pivotX = offset.x;
        float pivotY = offset.y;

        // Grows to 110% over 300 ms, then repeats once in reverse, returning to full size after
        // 600 ms.
        Animation animation = new ScaleAnimation(fromXScale, toXScale, fromYScale, toYScale, Animation.RELATIVE_TO_SELF, pivotX, Animation.RELATIVE_TO_SELF, pivotY);
        animation.setDuration(300);
        animation.setRepeatCount(1);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setAnimationListener(listener);
        view.setAnimation(animation);
    }

    /**
     * Child index sets drawing order, so reinserting the child at index 0 draws it under its
     * siblings; nothing happens when the view has no parent.
     */
    public static void sendViewToBack(final View child) {
        final ViewGroup parent = (ViewGroup) child.getParent();
        if (null != parent) {
            parent.removeView(child);
            parent.addView(child, 0);
        }
    }

    /**
     * Inner float pair used for the figure center and for relative pivot fractions.
     */
    public class Point {
        public float x, y;

        Point(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Converts a point in parent coordinates into fractions of the view's width and height from
     * its top-left; a center of (400,450) with the view at (300,400) and size 100×200 gives (1.0,
     * 0.25).
     */
    private Point findRelativeOffset(View view, float x, float y) {
        Point offset = new Point(x, y);
        final int width = view.getWidth();
        final int height = view.getHeight();
        float viewX = view.getX();
        float viewY = view.getY();
        offset.x = (offset.x - viewX) / width;
        offset.y = (offset.y - viewY) / height;
        return offset;
    }
}
