package com.dalrelio.puzzleunicorn.utils;

import android.content.Context;
import android.media.MediaPlayer;

import com.dalrelio.puzzleunicorn.R;

/**
 * Background music shared by all screens, so it carries on from one screen to the next.
 */
public class MusicManager {

    /**
     * Music number n plays res/raw MUSIC[n].
     */
    private static final int[] MUSIC = {R.raw.music};
    private static boolean soundEnable = true;
    private static MediaPlayer player;
    /**
     * -1 means no music has been started yet.
     */
    private static int currentMusic = -1;

    public static void setSoundEnable(boolean enable) {
        soundEnable = enable;
    }

    public static boolean isSoundEnable() {
        return soundEnable;
    }

    /**
     * Plays music number music, looping; when it is already playing, it goes on undisturbed.
     */
    public static void start(Context context, int music) {
        // Resuming the same music keeps its position instead of restarting it.
        if (player != null && music == currentMusic) {
            if (!player.isPlaying()) {
                // Plays whatever isSoundEnable says; callers decide whether to call start.
                player.start();
            }
            return;
        }
        if (player != null) {
            // The old player is released before it is replaced.
            player.release();
        }
        // music indexes MUSIC, so 0 is the only value it accepts.
        player = MediaPlayer.create(context.getApplicationContext(), MUSIC[music]);
        player.setLooping(true);
        player.start();
        currentMusic = music;
    }

    public static void pause() {
        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }

    public static int getCurrentMusic() {
        return currentMusic;
    }
}
