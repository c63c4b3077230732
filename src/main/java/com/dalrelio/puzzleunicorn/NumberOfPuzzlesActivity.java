/*
 * Lets the player choose a grid size for one level before a new puzzle starts. onCreate reads the
 * asset name and level from the launching intent, opens a database handler for that level and
 * wires four size buttons to onClick. A click wipes the level's saved pieces, starts
 * PuzzleActivity with matching rows and cols and finishes this screen. Music follows a simple
 * rule: it starts on resume and pauses on pause unless a navigation has set continueMusic.
 */
package com.dalrelio.puzzleunicorn;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.dalrelio.puzzleunicorn.db.PuzzlePieceDBHandler;
import com.dalrelio.puzzleunicorn.utils.HideSystemUI;
import com.dalrelio.puzzleunicorn.utils.MusicManager;
import com.dalrelio.puzzleunicorn.utils.ScreenLockCheck;
import com.dalrelio.puzzleunicorn.utils.Sound;
import com.dalrelio.puzzleunicorn.utils.SoundType;

public class NumberOfPuzzlesActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Defaults to 1 when the intent carries no "level" extra.
     */
    private int level = 1;
    private String assetName;
    private PuzzlePieceDBHandler db;
    private ImageView buttonSoundOff;
    private ImageView buttonSoundOn;
    /**
     * True while leaving this screen, so onPause does not pause the music; cleared once this
     * screen starts playback.
     */
    private boolean continueMusic = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_number_of_puzzles);
        initAds();
        // This must come before any click because onClick uses db and assetName; initView must run
        // before onResume, which reads the sound buttons.
        initIntentValue();
        initView();
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        HideSystemUI.hideUI(this);
        initSoundOnOff();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!continueMusic) {
            MusicManager.pause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public void onSoundOffClick(View view) {
        MusicManager.setSoundEnable(false);
        Sound.getInstance(this).playSound(SoundType.CLICK);
        initSoundOnOff();
    }

    public void onSoundOnClick(View view) {
        MusicManager.setSoundEnable(true);
        Sound.getInstance(this).playSound(SoundType.CLICK);
        initSoundOnOff();
    }

    private void initSoundOnOff() {
        // Music plays only when the screen is unlocked and sound is enabled; otherwise it pauses
        // only if this screen started it.
        if (!ScreenLockCheck.isDeviceLocked(this) && MusicManager.isSoundEnable()) {
            buttonSoundOff.setVisibility(View.VISIBLE);
            buttonSoundOn.setVisibility(View.INVISIBLE);
            continueMusic = false;
            MusicManager.start(this, 0);
        } else {
            buttonSoundOn.setVisibility(View.VISIBLE);
            buttonSoundOff.setVisibility(View.INVISIBLE);
            if (!continueMusic) {
                MusicManager.pause();
            }
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super.onBackPressed only begins finishing; onPause runs afterward, so the flag set here
        // still keeps the music from pausing.
        continueMusic = true;
    }

    private void initAds() {
        if (((MyApplication) getApplication()).getShowAds()) {
            final AdView mAdView = findViewById(R.id.adView);
            AdRequest adRequest = ((MyApplication) this.getApplication()).getAdRequest();
            mAdView.loadAd(adRequest);
        }
    }

    private void initView() {
        buttonSoundOff = findViewById(R.id.buttonSoundOff);
        buttonSoundOn = findViewById(R.id.buttonSoundOn);

        ImageView nine = findViewById(R.id.nine);
        nine.setOnClickListener(this);
        ImageView sixteen = findViewById(R.id.sixteen);
        sixteen.setOnClickListener(this);
        ImageView twenty_five = findViewById(R.id.twenty_five);
        twenty_five.setOnClickListener(this);
        ImageView thirty_six = findViewById(R.id.thirty_six);
        thirty_six.setOnClickListener(this);
    }

    private void initIntentValue() {
        Intent intent = getIntent();
        assetName = intent.getStringExtra("assetName");

        level = intent.getIntExtra("level", 1);
        // Handler bound to this level's table, the one cleared when a size is chosen.
        db = new PuzzlePieceDBHandler(this, level);
    }


    @Override
    public void onClick(View v) {
        Sound.getInstance(this).playSound(SoundType.CLICK);
        // Clearing first makes PuzzleActivity begin from an empty table, so an earlier game of
        // this level is discarded.
        db.clearTable();
        Intent intent = new Intent(getApplicationContext(), PuzzleActivity.class);
        intent.putExtra("assetName", assetName);

        intent.putExtra("level", level);
        continueMusic = true;

        // Each case sets a square grid, e.g. twenty_five gives 5 by 5; finish removes this screen
        // so it is not left on the back stack under the puzzle.
        switch (v.getId()) {
            case (R.id.nine):
                FlurryAgent.logEvent("Puzzle_" + level + "_Difficulty_9_selected");
                intent.putExtra("rows", 3);
                intent.putExtra("cols", 3);
                startActivity(intent);
                finish();
                break;
            case (R.id.sixteen):
                FlurryAgent.logEvent("Puzzle_" + level + "_Difficulty_16_selected");
                intent.putExtra("rows", 4);
                intent.putExtra("cols", 4);
                startActivity(intent);
                finish();
                break;
            case (R.id.twenty_five):
                FlurryAgent.logEvent("Puzzle_" + level + "_Difficulty_25_selected");
                intent.putExtra("rows", 5);
                intent.putExtra("cols", 5);
                startActivity(intent);
                finish();
                break;
            case (R.id.thirty_six):
                FlurryAgent.logEvent("Puzzle_" + level + "_Difficulty_36_selected");
                intent.putExtra("rows", 6);
                intent.putExtra("cols", 6);
                startActivity(intent);
                finish();
                break;

        }
    }

    /**
     * Layout click handler that acts like the system back key, keeping the music running.
     */
    public void backToStack(View view) {
        onBackPressed();
    }
}
