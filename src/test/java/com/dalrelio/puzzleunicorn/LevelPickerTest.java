/*
 * Checks the start screen: paging between level grids and the closing page, which levels show
 * stars, where tapping a level leads, and the rating, share, promo and privacy links. Saved games
 * are seeded straight into a level's piece table before the activity starts. Dialogs and started
 * intents are read back from Robolectric's shadows.
 */
package com.dalrelio.puzzleunicorn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.dalrelio.puzzleunicorn.db.PuzzlePieceDBHandler;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LevelPickerTest {

    private MainActivity main;

    @Before
    public void setUp() {
        // Clears static state kept from earlier tests in the same process.
        AppTestSupport.reset();
    }

    private void start() {
        main = AppTestSupport.startMain().get();
    }

    @Test
    public void eightLevelsGiveTwoGridsAndTheClosingPage() {
        start();
        ViewPager pager = main.findViewById(R.id.pager);
        View left = main.findViewById(R.id.leftButton);
        View right = main.findViewById(R.id.rightButton);
        // Four cells on the first grid; two grids plus the closing page make three pages and three
        // dots.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, ((TabLayout) main.findViewById(R.id.tabDots)).getTabCount());
        assertEquals(4, ((GridView) main.findViewById(R.id.LMGridView)).getChildCount());
        // Only the right arrow shows on the first page.
        assertEquals(View.INVISIBLE, left.getVisibility());
        assertEquals(View.VISIBLE, right.getVisibility());

        right.performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, left.getVisibility());
        right.performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(View.INVISIBLE, right.getVisibility());
        // A further tap on the last page leaves the pager there.
        right.performClick();
        assertEquals(2, pager.getCurrentItem());
        left.performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, right.getVisibility());
    }

    @Test
    public void onlyALevelWithAllPiecesLockedShowsStars() {
        // Level 2 has both pieces locked, level 3 one of two and level 1 no rows, so only the
        // second cell shows stars.
        lockedPieces(2, true, true);
        lockedPieces(3, true, false);
        start();
        GridView grid = main.findViewById(R.id.LMGridView);
        assertNull(AppTestSupport.stars(grid, 0));
        assertNotNull(AppTestSupport.stars(grid, 1));
        assertNull(AppTestSupport.stars(grid, 2));
    }

    private void lockedPieces(int level, boolean... locked) {
        PuzzlePieceDBHandler db = new PuzzlePieceDBHandler(RuntimeEnvironment.getApplication(), level);
        // Rows are written before the start screen opens, and the screen then reads them as that
        // level's saved pieces.
        db.createTable();
        for (boolean isLocked : locked) {
            PuzzlePiece piece = new PuzzlePiece(RuntimeEnvironment.getApplication());
            // A piece stored as locked has canMove set to false.
            piece.setCanMove(!isLocked);
            db.addPuzzlePiece(piece);
        }
    }

    @Test
    public void aNewLevelOpensTheDifficultyPickerAndASavedOneResumes() {
        // Sixteen loose pieces on level 2; the resumed game is expected to be 4 by 4.
        lockedPieces(2, new boolean[16]);
        start();
        Intent fresh = AppTestSupport.openLevel(main, 1);
        assertEquals(NumberOfPuzzlesActivity.class.getName(), fresh.getComponent().getClassName());
        // A fresh level passes its asset name and number to the difficulty picker.
        assertEquals("1.jpg", fresh.getStringExtra("assetName"));
        assertEquals(1, fresh.getIntExtra("level", 0));

        Intent saved = AppTestSupport.openLevel(main, 2);
        assertEquals(PuzzleActivity.class.getName(), saved.getComponent().getClassName());
        assertEquals(4, saved.getIntExtra("rows", 0));
        assertEquals(4, saved.getIntExtra("cols", 0));

        NumberOfPuzzlesActivity picker = AppTestSupport.start(NumberOfPuzzlesActivity.class, fresh).get();
        ((ViewGroup) picker.findViewById(R.id.nine).getParent().getParent()).getChildAt(0).performClick();
        assertTrue(picker.isFinishing());
    }

    private View closingPage(int child) {
        // Two taps on the right arrow reach page index 2.
        main.findViewById(R.id.rightButton).performClick();
        main.findViewById(R.id.rightButton).performClick();
        AppTestSupport.idle();
        // Each page's view has a lastLayout, but only the closing page shows it, so the visible
        // one is used.
        for (Fragment page : main.getSupportFragmentManager().getFragments()) {
            View last = page.getView().findViewById(R.id.lastLayout);
            if (last.getVisibility() == View.VISIBLE) {
                return ((ViewGroup) last).getChildAt(child);
            }
        }
        throw new AssertionError("no closing page");
    }

    /**
     * like answers the first dialog and then answers the one that follows it. Returns the next
     * started intent, or null when none was started.
     */
    private Intent answerRating(int like, int then) {
        closingPage(0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(like).performClick();
        AppTestSupport.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(then).performClick();
        AppTestSupport.idle();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void ratingLeadsToTheMarketOrToMail() {
        start();
        // Liking, then agreeing, opens the store page for the app's package.
        Intent market = answerRating(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.dalrelio.puzzleunicorn", market.getDataString());

        // Disliking, then agreeing, starts a chooser wrapping a mailto intent with the address
        // from mail_email.
        Intent mail = answerRating(DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE);
        Intent mailto = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mailto.getAction());
        assertTrue(mailto.getDataString().startsWith("mailto:" + main.getString(R.string.mail_email) + "?subject="));

        // Liking, then declining, starts nothing.
        assertNull(answerRating(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE));
    }

    @Test
    public void shareAndPromoAndPrivacyLinks() {
        start();
        closingPage(1).performClick();
        // The share goes out as a chooser, so the send intent sits in its EXTRA_INTENT.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(
                main.getString(R.string.market_url_details_prefix) + "com.dalrelio.puzzleunicorn"));

        View promo = closingPage(2);
        promo.performClick();
        // The promo view's tag is the package id in the store link.
        assertEquals("market://details?id=" + promo.getTag(), shadowOf(main).getNextStartedActivity().getDataString());

        Spanned policy = (Spanned) ((TextView) main.findViewById(R.id.privacyPolicyLink)).getText();
        // The policy text must hold exactly one link span.
        assertEquals(1, policy.getSpans(0, policy.length(), URLSpan.class).length);
    }
}
