/*
 * Resets the app's static fields by reflection and registers the music resource with Robolectric's
 * MediaPlayer shadow. Its helpers read private fields, drain the main looper and act as a player:
 * start an activity, tap a level, pick nine pieces, drag and win. Activities start through
 * Robolectric's setup, then the main looper is idled, so callers get a laid-out screen.
 */
package com.dalrelio.puzzleunicorn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrelio.puzzleunicorn.utils.FileUtil;
import com.dalrelio.puzzleunicorn.utils.InterstitialManager;
import com.dalrelio.puzzleunicorn.utils.MusicManager;
import com.dalrelio.puzzleunicorn.utils.Sound;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

/**
 * What the tests and the launcher share: the app's static state set back as at a fresh start,
 * and the steps a player takes from the start screen.
 */
public class AppTestSupport {

    /**
     * Robolectric keeps the app's static fields from test to test, and its MediaPlayer plays only
     * sources it has been told of.
     */
    public static void reset() {
        try {
            // Fields are found by name, so renaming any of them makes every test fail here with an
            // AssertionError.
            setStatic(MainActivity.class, "positionVP", 0);
            setStatic(MusicManager.class, "soundEnable", true);
            // A null player and a currentMusic of -1 make the next MusicManager.start build a
            // fresh player, as on a first launch.
            setStatic(MusicManager.class, "player", null);
            setStatic(MusicManager.class, "currentMusic", -1);
            // Null instances make Sound and InterstitialManager rebuild against this test's
            // application.
            setStatic(Sound.class, "instance", null);
            setStatic(InterstitialManager.class, "instance", null);
            setStatic(FileUtil.class, "permissionWriteDenied", false);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Gives the raw music a 2000 ms duration and no preparation delay, so MediaPlayer.create
        // accepts it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                        + RuntimeEnvironment.getApplication().getPackageName() + "/" + R.raw.music),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    private static void setStatic(Class<?> owner, String name, Object value) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static Object getField(Class<?> owner, Object of, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(of);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static MediaPlayer music() {
        return (MediaPlayer) getField(MusicManager.class, null, "player");
    }

    static ShadowSoundPool sounds() {
        Sound sound = Sound.getInstance(RuntimeEnvironment.getApplication());
        // Getting the instance first makes sure the pool exists; its shadow then records what was
        // played.
        return shadowOf((android.media.SoundPool) getField(Sound.class, sound, "soundPool"));
    }

    static void idle() {
        // Runs the tasks queued on the main looper that are due now, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ActivityController<MainActivity> startMain() {
        return start(MainActivity.class, null);
    }

    /**
     * Taps the cell of a level on the first page and returns the intent it starts.
     */
    static Intent openLevel(MainActivity main, int level) {
        GridView grid = main.findViewById(R.id.LMGridView);
        // Taps cell level - 1 of the first grid found, so only levels on the page now shown can be
        // opened.
        grid.getChildAt(level - 1).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * What a level's grid cell shows as its stars; null for none.
     */
    static Object stars(GridView grid, int cell) {
        return ((ImageView) grid.getChildAt(cell).findViewById(R.id.starsView)).getDrawable();
    }

    static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        // setup runs create, start, postCreate, resume and visible; idling then runs what those
        // steps posted.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller;
    }

    /**
     * From the start screen: the level's cell, then 9 pieces.
     */
    static ActivityController<PuzzleActivity> newGame(MainActivity main, int level) {
        // The puzzle gets the picker's next started intent, with whatever extras the picker set.
        NumberOfPuzzlesActivity picker = start(NumberOfPuzzlesActivity.class, openLevel(main, level)).get();
        picker.findViewById(R.id.nine).performClick();
        return start(PuzzleActivity.class, shadowOf(picker).getNextStartedActivity());
    }

    /**
     * A finger that takes the piece at its corner and lets it go with the corner at (left, top).
     */
    static void drag(PuzzlePiece piece, int left, int top) {
        int x = piece.getlParam().leftMargin;
        int y = piece.getlParam().topMargin;
        long now = SystemClock.uptimeMillis();
        // Pressing at the margins makes TouchListener's offsets zero when raw and event
        // coordinates agree, so the move puts the corner at (left, top).
        piece.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        piece.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, left, top, 0));
        piece.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, left, top, 0));
    }

    /**
     * Drops every piece beside its target, then waits for the win dialog.
     */
    static void win(PuzzleActivity puzzle) {
        for (PuzzlePiece piece : puzzle.pieces) {
            // One pixel off on each axis is about 1.41 px from the target, so each drop locks only
            // when the tolerance is at least that.
            drag(piece, piece.xCoord + 1, piece.yCoord + 1);
        }
        // Moves the clock on by 1800 ms and runs what the last drop scheduled within that time.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1800));
    }

    static boolean showsText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            // A matching view counts only if it and every ancestor are visible.
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The window must be laid out, since a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
