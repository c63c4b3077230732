/*
 * Lazily builds one SoundPool for the process and loads the click and win effects up front. It
 * plays them once at full volume and reads MusicManager's sound switch at each call.
 */
package com.dalrelio.puzzleunicorn.utils;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

import com.dalrelio.puzzleunicorn.R;

import java.util.EnumMap;
import java.util.Map;

/**
 * Short sound effects from res/raw, played only while sound is on.
 */
public class Sound {

    private static Sound instance;
    private final SoundPool soundPool;
    private final Map<SoundType, Integer> soundIds = new EnumMap<>(SoundType.class);

    private Sound(Context context) {
        // At most two streams, so a third overlapping effect can stop an earlier one.
        soundPool = new SoundPool.Builder()
                .setMaxStreams(2)
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).build())
                .build();
        // Loading runs in the background; a play before it finishes may be silent.
        soundIds.put(SoundType.CLICK, soundPool.load(context, R.raw.click, 1));
        soundIds.put(SoundType.WIN, soundPool.load(context, R.raw.win, 1));
    }

    public static synchronized Sound getInstance(Context context) {
        if (instance == null) {
            instance = new Sound(context.getApplicationContext());
        }
        return instance;
    }

    public void playSound(SoundType type) {
        if (MusicManager.isSoundEnable()) {
            soundPool.play(soundIds.get(type), 1f, 1f, 1, 0, 1f);
        }
    }
}
