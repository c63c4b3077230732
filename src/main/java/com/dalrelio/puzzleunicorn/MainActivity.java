/*
 * Level-selection screen. onCreate sizes the pager from the display and sets up links, banner ads
 * and the volume stream. onStart rebuilds the level pager, dot tabs and arrows each time the
 * screen becomes visible. The page position and the database handler are static, so the chosen
 * page survives recreation and other classes reach the handler through getDb. Tapping a level
 * either opens difficulty choice or resumes a saved puzzle, depending on whether that level's
 * table holds pieces. Music starts on resume and pauses on pause unless a forward navigation has
 * set continueMusic.
 */
package com.dalrelio.puzzleunicorn;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.tabs.TabLayout;
import com.dalrelio.puzzleunicorn.db.PuzzlePieceDBHandler;
import com.dalrelio.puzzleunicorn.levelselection.GameSelectPagerAdapter;
import com.dalrelio.puzzleunicorn.levelselection.OnGVItemClickListener;
import com.dalrelio.puzzleunicorn.utils.HideSystemUI;
import com.dalrelio.puzzleunicorn.utils.MusicManager;
import com.dalrelio.puzzleunicorn.utils.ScreenLockCheck;
import com.dalrelio.puzzleunicorn.utils.Sound;
import com.dalrelio.puzzleunicorn.utils.SoundType;

import java.io.IOException;

public class MainActivity extends AppCompatActivity implements OnGVItemClickListener {

    /**
     * Set from the number of entries in the "img" asset folder on every onStart; it stays 0 until
     * the first listing succeeds.
     */
    public static int LEVELS_COUNT;
    private static final int SHOW_AD_FREQ = 2;
    /**
     * Shared handler whose current level is changed by setLevel, so the last caller of setLevel
     * decides which level's table the other calls act on.
     */
    private static PuzzlePieceDBHandler db;
    private static AssetManager am;
    /**
     * Derived from the display width in onCreate; public and static so it can be read without an
     * activity reference.
     */
    public static double pagerWidth;
    private ViewPager pager;
    private PagerAdapter pagerAdapter;
    /**
     * Static so the selected page survives recreation of this activity; onStart restores it and
     * the page listener updates it.
     */
    private static int positionVP;
    private ImageView leftArrow;
    private ImageView rightArrow;
    private ImageView buttonSoundOff;
    private ImageView buttonSoundOn;
    private int showAdCounter = 0;
    InterstitialAd mInterstitialAd;
    /**
     * True while leaving for another screen, so onPause leaves the music running; initSoundOnOff
     * clears it when it starts playback.
     */
    private boolean continueMusic = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_select);
        buttonSoundOff = findViewById(R.id.buttonSoundOff);
        buttonSoundOn = findViewById(R.id.buttonSoundOn);
        pagerWidth = getWindowSize();
        initLinks();
        initAds();
        initSound();
    }

    private void initLinks() {
        TextView privacyPolicyLink = findViewById(R.id.privacyPolicyLink);
        privacyPolicyLink.setLinkTextColor(getResources().getColor(R.color.colorStartLink));
        privacyPolicyLink.setMovementMethod(LinkMovementMethod.getInstance());
    }


    private void initAds() {
        // Ads load only when the application object reports ads enabled; the cast requires the
        // app's Application to be MyApplication.
        if (((MyApplication) getApplication()).getShowAds()) {
            MobileAds.initialize(getApplicationContext(), getString(R.string.ad_app_id));
            final AdView mAdView = findViewById(R.id.adView);
            AdRequest adRequest = ((MyApplication) this.getApplication()).getAdRequest();
            mAdView.loadAd(adRequest);
        }
    }
    private void initSound() {
        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so levels and tables are re-checked after returning from another
        // screen; the pager must exist before the tab dots and arrows read it.
        initViewPager();
        initTabDotLayout();
        initButtonArrow();
    }

    @Override
    protected void onResume() {
        super.onResume();
        HideSystemUI.hideUI(this);
        // Repeated on each resume because sound may have been toggled on another screen or the
        // device may have been locked meanwhile.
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
        // Music plays only when the screen is unlocked and sound is enabled; the button left
        // visible is the one that switches to the other state.
        if (!ScreenLockCheck.isDeviceLocked(this) && MusicManager.isSoundEnable()) {
            buttonSoundOff.setVisibility(View.VISIBLE);
            buttonSoundOn.setVisibility(View.INVISIBLE);
            // Cleared so the next onPause pauses the music started here.
            continueMusic = false;
            MusicManager.start(this, 0);
        } else {
            buttonSoundOn.setVisibility(View.VISIBLE);
            buttonSoundOff.setVisibility(View.INVISIBLE);
            // When continueMusic is still true, this screen has not started playback since the
            // last navigation, so the track is left alone.
            if (!continueMusic) {
                MusicManager.pause();
            }
        }
    }


    private void initButtonArrow() {
        leftArrow = findViewById(R.id.leftButton);
        rightArrow = findViewById(R.id.rightButton);
        // Arrows mirror the restored page: none on the left of page 0 and none on the right of the
        // last page.
        if (positionVP == 0) {
            leftArrow.setVisibility(View.INVISIBLE);
        } else {
            leftArrow.setVisibility(View.VISIBLE);
        }

        if (positionVP == MainActivity.getPageCount() - 1) {
            rightArrow.setVisibility(View.INVISIBLE);
        } else {
            rightArrow.setVisibility(View.VISIBLE);
        }
    }

    private void initViewPager() {
        am = this.getAssets();
        try {
            // Each entry in the folder counts as one level; levels are numbered from 1.
            String[] filesInAssets = this.getAssets().list("img");
            LEVELS_COUNT = filesInAssets.length;
            db = new PuzzlePieceDBHandler(this);
            // N image files create or confirm tables 1..N; setLevel must come before isTableExist
            // because the handler checks its current level.
            for (int i = 1; i <= filesInAssets.length; i++) {
                db.setLevel(i);
                if (!db.isTableExist()) {
                    db.createTable();
                    Log.i("table", "create table");
                } else {
                    Log.i("table", "already exist table");
                }
            }
        } catch (IOException e) {
            // On failure the pager is still built below, using whatever LEVELS_COUNT held before.
            Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }

        pager = findViewById(R.id.pager);
        pagerAdapter = new GameSelectPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(positionVP);
        // onStart runs again on the same pager, so the previous start's listener goes first.
        pager.clearOnPageChangeListeners();
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                // Stored statically so initButtonArrow and the next onStart see the page the user
                // left.
                positionVP = i;
                if (i == 0) {
                    leftArrow.setVisibility(View.INVISIBLE);
                } else {
                    leftArrow.setVisibility(View.VISIBLE);
                }

                if (i == MainActivity.getPageCount() - 1) {
                    rightArrow.setVisibility(View.INVISIBLE);
                } else {
                    rightArrow.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });


    }

    private double getWindowSize() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Integer division first: a 1080 px wide display gives 1080 / 4 = 270, then 270 * 1.7 =
        // 459.0.
        int width = size.x / 4;
        return width * 1.7;
    }

    public void initTabDotLayout() {
        TabLayout tabDots = findViewById(R.id.tabDots);
        // This runs on every onStart against the same view, so earlier tab listeners are removed
        // first; the true argument makes the dots follow adapter changes.
        tabDots.clearOnTabSelectedListeners();
        tabDots.setupWithViewPager(pager, true);
        tabDots.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }


    public static int getPageCount() {
            // Integer division plus one: 10 levels give 10 / 4 + 1 = 3 pages.
            return LEVELS_COUNT / 4 + 1;

        }

        @Override
        public void OnGVItemClick(String assetName) {
            // Integer.valueOf needs assetName to be a numeric string such as "7" and throws
            // NumberFormatException otherwise; the shared handler now points at that level.
            db.setLevel(Integer.valueOf(assetName));
            FlurryAgent.logEvent("Puzzle_" + assetName + "_selected");
            Log.i("PUZZLE_LOG", "OnGVItemClick: Puzzle_" + assetName + "_selected");
            Intent intent;
            // An empty table means no saved pieces, so the player picks a difficulty first;
            // otherwise the saved puzzle resumes directly.
            if (!db.isTableNotEmpty()) {
                intent = new Intent(getApplicationContext(), NumberOfPuzzlesActivity.class);
                intent.putExtra("assetName", assetName + ".jpg");
                intent.putExtra("level", Integer.valueOf(assetName));
            } else {
                intent = new Intent(getApplicationContext(), PuzzleActivity.class);
                intent.putExtra("assetName", assetName + ".jpg");
                intent.putExtra("level", Integer.valueOf(assetName));


                // The grid size comes from the saved piece count, e.g. 16 pieces gives 4 rows by 4
                // cols; any other count adds no rows or cols extras.
                switch (db.getPuzzlePiecesCount()) {
                    case 9:
                        intent.putExtra("rows", 3);
                        intent.putExtra("cols", 3);
                        break;
                    case 16:
                        intent.putExtra("rows", 4);
                        intent.putExtra("cols", 4);
                        break;
                    case 25:
                        intent.putExtra("rows", 5);
                        intent.putExtra("cols", 5);
                        break;
                    case 36:
                        intent.putExtra("rows", 6);
                        intent.putExtra("cols", 6);
                        break;
                }

            }
            // Set just before leaving so the onPause that follows keeps the music playing into the
            // next screen.
            continueMusic = true;
            startActivity(intent);

        }


    public void onLeftPageClick(View view) {
        Sound.getInstance(this).playSound(SoundType.CLICK);
        int currentPagePosition = pager.getCurrentItem();
        // Stops at page 0; passing true animates the scroll, and the page listener then updates
        // the arrows and positionVP.
        if (currentPagePosition > 0)
            pager.setCurrentItem(currentPagePosition - 1, true);
    }

    public void onRightPageClick(View view) {
        Sound.getInstance(this).playSound(SoundType.CLICK);
        int currentPagePosition = pager.getCurrentItem();
        // The last valid index is getPageCount() - 1, matching the arrow logic.
        if (currentPagePosition < MainActivity.getPageCount() - 1)
            pager.setCurrentItem(currentPagePosition + 1, true);

    }

    /**
     * Null until the first onStart has run initViewPager.
     */
    public static PuzzlePieceDBHandler getDb() {
        return db;
    }

    /**
     * Null until initViewPager has run.
     */
    public static AssetManager getAm() {
        return am;
    }


    /**
     * Two-step prompt: the first dialog asks whether the player likes the game, then "no" leads to
     * an offer to send feedback by mail and "yes" to an offer to rate in the store, with each step
     * logging its own event.
     */
    public void onRateClick(View v) {
        Sound.getInstance(this).playSound(SoundType.CLICK);
        FlurryAgent.logEvent("PromoScreen_Rate_click");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.rate_like);
        builder.setNegativeButton(R.string.rate_like_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FlurryAgent.logEvent("PromoScreen_Rate_negative");
                AlertDialog.Builder builder2 = new AlertDialog.Builder(MainActivity.this);
                builder2.setMessage(R.string.rate_mail);
                builder2.setNegativeButton(R.string.rate_mail_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FlurryAgent.logEvent("PromoScreen_Rate_negative_feedback_cancel");
                        dialog.dismiss();
                    }
                });
                builder2.setPositiveButton(R.string.rate_mail_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FlurryAgent.logEvent("PromoScreen_Rate_negative_feedback_feedback");
                        showMail();
                        dialog.dismiss();
                    }
                });
                builder2.create().show();
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.rate_like_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FlurryAgent.logEvent("PromoScreen_Rate_positive");
                AlertDialog.Builder builder2 = new AlertDialog.Builder(MainActivity.this);
                builder2.setMessage(R.string.rate_market);
                builder2.setNegativeButton(R.string.rate_market_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FlurryAgent.logEvent("PromoScreen_Rate_positive_cancel");
                        dialog.dismiss();
                    }
                });
                builder2.setPositiveButton(R.string.rate_market_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FlurryAgent.logEvent("PromoScreen_Rate_positive_rate");
                        showMarket(getPackageName());
                        dialog.dismiss();
                    }
                });
                builder2.create().show();
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    public void onShareClick(View v) {
        Sound.getInstance(this).playSound(SoundType.CLICK);
        FlurryAgent.logEvent("PromoScreen_Share_click");
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        String subject = getString(R.string.share_subject);
        // The store link is the details prefix string followed by this app's package name.
        String body = getString(R.string.share_body) + " " + getString(R.string.market_url_details_prefix) + getPackageName();
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        startActivity(Intent.createChooser(intent, getString(R.string.share_via)));
    }

    public void onPromoClick(View v) {
        // The view's tag must hold the target package name; a view without a tag makes getTag()
        // return null and this call throw.
        FlurryAgent.logEvent("PromoScreen_Promo_click_" + v.getTag().toString());
        Sound.getInstance(this).playSound(SoundType.CLICK);
        showMarket(v.getTag().toString());
    }


    private void showMail() {
        // Subject and body are percent-encoded so spaces and symbols survive in the mailto query;
        // the address is inserted as it is.
        final Uri uri = Uri.parse("mailto:" + getString(R.string.mail_email) + "?subject=" + Uri.encode(getString(R.string.mail_subject))
                + "&body=" + Uri.encode(getString(R.string.mail_body)));
        final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(uri);
        startActivity(Intent.createChooser(emailIntent, "Send email"));
    }

    private void showMarket(final String marketUrlSuffix) {
        Intent goToMarket = new Intent(Intent.ACTION_VIEW);
        // The argument becomes the id query value of a market URI, so it must be a package name.
        goToMarket.setData(Uri.parse("market://details?id=" + marketUrlSuffix));
        startActivity(goToMarket);
    }
}
