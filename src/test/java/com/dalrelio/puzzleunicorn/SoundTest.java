/*
 * Checks the sound toggle and background music on the main screen, the level picker and the puzzle
 * screen. It also checks how the music reacts to pausing and to a locked device. toggle holds the
 * shared checks: full-screen flags, the off and on buttons swapping visibility, the music stopping
 * and restarting, and whether turning sound on plays the click. The player is read through music()
 * each time, so the first test can confirm the same player keeps playing across screen changes.
 */
package com.dalrelio.puzzleunicorn;

import static com.dalrelio.puzzleunicorn.AppTestSupport.music;
import static com.dalrelio.puzzleunicorn.AppTestSupport.sounds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;

import com.dalrelio.puzzleunicorn.utils.MusicManager;
import com.dalrelio.puzzleunicorn.utils.Sound;
import com.dalrelio.puzzleunicorn.utils.SoundType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {

    @Before
    public void setUp() {
        AppTestSupport.reset();
    }

    /**
     * Sound off and on again on one screen, which is also kept full screen.
     */
    private void toggle(Activity screen, boolean clicks) {
        // Masking the decor flags and comparing with hidden fails if either the full-screen or the
        // hide-navigation flag is missing.
        int hidden = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        assertEquals(hidden, screen.getWindow().getDecorView().getSystemUiVisibility() & hidden);
        View off = screen.findViewById(R.id.buttonSoundOff);
        View on = screen.findViewById(R.id.buttonSoundOn);
        assertTrue(music().isPlaying());

        off.performClick();
        assertEquals(View.INVISIBLE, off.getVisibility());
        assertEquals(View.VISIBLE, on.getVisibility());
        assertFalse(music().isPlaying());

        // Cleared so the click check sees only what pressing the on button played.
        sounds().clearPlayed();
        on.performClick();
        assertEquals(View.VISIBLE, off.getVisibility());
        assertTrue(music().isPlaying());
        // The expected click differs by screen; the puzzle screen is checked with false.
        assertEquals(clicks, sounds().wasResourcePlayed(R.raw.click));
    }

    @Test
    public void everyScreenTurnsSoundOffAndOnAndTheMusicCarriesOn() {
        ActivityController<MainActivity> main = AppTestSupport.startMain();
        toggle(main.get(), true);
        // Kept so the identity check after the screen change can spot a replaced player.
        MediaPlayer player = music();

        ActivityController<NumberOfPuzzlesActivity> picker =
                AppTestSupport.start(NumberOfPuzzlesActivity.class, AppTestSupport.openLevel(main.get(), 1));
        // Main is paused and stopped only after the picker has started, as when moving between
        // screens. The same player must still be playing.
        main.pause().stop();
        assertSame(player, music());
        assertTrue(player.isPlaying());
        toggle(picker.get(), true);

        picker.get().findViewById(R.id.nine).performClick();
        // The picker's nine button launches the puzzle; its intent is taken from the shadow and
        // the activity is started from it.
        PuzzleActivity puzzle = AppTestSupport.start(PuzzleActivity.class, shadowOf(picker.get()).getNextStartedActivity()).get();
        picker.pause().stop();
        assertTrue(music().isPlaying());
        toggle(puzzle, false);
    }

    @Test
    public void leavingTheAppPausesTheMusic() {
        ActivityController<MainActivity> main = AppTestSupport.startMain();
        main.pause();
        assertFalse(music().isPlaying());
        main.resume();
        assertTrue(music().isPlaying());
    }

    @Test
    public void noMusicWhileTheDeviceIsLocked() {
        Context app = RuntimeEnvironment.getApplication();
        // The keyguard is locked before the main screen starts, so no player is created and the
        // screen shows sound as off.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        MainActivity main = AppTestSupport.startMain().get();
        assertNull(music());
        assertEquals(View.VISIBLE, main.findViewById(R.id.buttonSoundOn).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.buttonSoundOff).getVisibility());
    }

    @Test
    public void soundEffectsPlayOnlyWhileSoundIsOn() {
        Sound sound = Sound.getInstance(RuntimeEnvironment.getApplication());
        // Sound effects check the static MusicManager setting, so CLICK is skipped while it is
        // false.
        MusicManager.setSoundEnable(false);
        sound.playSound(SoundType.CLICK);
        assertFalse(sounds().wasResourcePlayed(R.raw.click));
        MusicManager.setSoundEnable(true);
        sound.playSound(SoundType.WIN);
        assertTrue(sounds().wasResourcePlayed(R.raw.win));
    }
}
