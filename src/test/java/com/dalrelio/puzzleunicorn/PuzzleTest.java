/*
 * Plays level 1 of the puzzle screen under Robolectric. Before each test, support state is reset,
 * the main screen starts, and a new level-1 game opens from it. The tests move pieces and check
 * margins, locking, grouping and draw order. They also check what the level-1 piece database holds
 * afterwards. Later tests go beyond one screen: resuming a game left through the level picker, a
 * database upgrade, winning and the stars on the level grid, and the retry dialog.
 */
package com.dalrelio.puzzleunicorn;

import static com.dalrelio.puzzleunicorn.AppTestSupport.drag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.dalrelio.puzzleunicorn.db.PuzzlePieceDBHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PuzzleTest {

    /**
     * Both are replaced before every test; puzzle is the level-1 game started from main.
     */
    private MainActivity main;
    private PuzzleActivity puzzle;

    @Before
    public void setUp() {
        AppTestSupport.reset();
        main = AppTestSupport.startMain().get();
        puzzle = AppTestSupport.newGame(main, 1).get();
    }

    /**
     * Builds a new handler for level 1 on each call, so assertions read the rows the game has
     * written rather than the live piece objects.
     */
    private List<PuzzlePiece> saved() {
        return new PuzzlePieceDBHandler(puzzle, 1).getAllPuzzlePieces();
    }

    @Test
    public void newGameScattersPiecesBesideTheFrameAndSavesThem() {
        assertEquals(9, puzzle.pieces.size());
        for (PuzzlePiece piece : puzzle.pieces) {
            int left = piece.getlParam().leftMargin;
            // A piece passes if it starts left of the image view or reaches past its right edge,
            // so no piece begins lying fully across the frame horizontally.
            assertTrue(left < puzzle.imageView.getLeft() || left + piece.pieceWidth > puzzle.imageView.getRight());
            assertEquals(puzzle.layout, piece.getParent());
        }
        assertEquals(9, saved().size());
        // The first log under the InterstitialAd tag must report the interstitial as shown once
        // the game starts.
        assertTrue(ShadowLog.getLogsForTag("InterstitialAd").get(0).msg.contains("interstitial shown"));
    }

    @Test
    public void pieceDroppedNearItsTargetLocks() {
        PuzzlePiece piece = puzzle.pieces.get(4);
        // A drop 3 px right and 3 px below piece 4's target must be inside the snap distance. The
        // piece is placed exactly at xCoord and moved to child index 0, so it is drawn under the
        // loose pieces. Its saved row also marks it as unmovable.
        drag(piece, piece.xCoord + 3, piece.yCoord + 3);

        assertFalse(piece.canMove);
        assertEquals(piece.xCoord, piece.getlParam().leftMargin);
        assertEquals(0, puzzle.layout.indexOfChild(piece));
        assertFalse(saved().get(4).isCanMove());
        // A locked piece no longer follows the finger
        drag(piece, 10, 10);
        assertEquals(piece.xCoord, piece.getlParam().leftMargin);
    }

    @Test
    public void neighboursJoinThenMoveTogetherAndAFarDropStaysLoose() {
        PuzzlePiece first = puzzle.pieces.get(0);
        PuzzlePiece second = puzzle.pieces.get(1);
        drag(second, 200, 150);
        // dx is the horizontal spacing between the targets of pieces 0 and 1. Dropping first at
        // 200 + dx + 2, 151 leaves it 2 px right of and 1 px below its place beside second.
        int dx = first.xCoord - second.xCoord;
        drag(first, 200 + dx + 2, 151);

        assertEquals(second.getGroupId(), first.getGroupId());
        // Joining snaps first to exactly dx from second and level with it, removing the 2 px and 1
        // px offsets.
        assertEquals(200 + dx, first.getlParam().leftMargin);
        assertEquals(150, first.getlParam().topMargin);

        // Moving second by +30, -40 carries first along at the same offset dx, and piece 0's saved
        // margin follows.
        drag(second, 230, 110);
        assertEquals(230 + dx, first.getlParam().leftMargin);
        assertEquals(110, first.getlParam().topMargin);
        assertEquals(saved().get(1).getGroupId(), saved().get(0).getGroupId());
        assertEquals(230 + dx, saved().get(0).getLastLeftMargin());

        PuzzlePiece third = puzzle.pieces.get(2);
        // Piece 2 is dropped at 20, 150, away from where it would sit beside second at 230, 110.
        // It stays movable at the drop point and keeps its own saved group.
        drag(third, 20, 150);
        assertTrue(third.canMove);
        assertEquals(20, third.getlParam().leftMargin);
        assertTrue(saved().get(2).getGroupId() != saved().get(1).getGroupId());
    }

    @Test
    public void leftGameIsRestoredFromTheLevelPicker() {
        PuzzlePiece locked = puzzle.pieces.get(4);
        // Dropped exactly on its target, piece 4 locks. Pieces 1 and 0 are then joined at the
        // exact offset, and piece 2 is left loose at 20, 150.
        drag(locked, locked.xCoord, locked.yCoord);
        drag(puzzle.pieces.get(1), 200, 150);
        drag(puzzle.pieces.get(0), 200 + puzzle.pieces.get(0).xCoord - puzzle.pieces.get(1).xCoord, 150);
        drag(puzzle.pieces.get(2), 20, 150);
        // Finishing the screen means the second screen can only get this state from the database.
        puzzle.finish();

        // With pieces saved for level 1, opening that level from the main screen leads straight to
        // the puzzle screen.
        Intent resume = AppTestSupport.openLevel(main, 1);
        assertEquals(PuzzleActivity.class.getName(), resume.getComponent().getClassName());
        PuzzleActivity again = AppTestSupport.start(PuzzleActivity.class, resume).get();

        assertEquals(9, again.pieces.size());
        assertFalse(again.pieces.get(4).canMove);
        assertEquals(again.pieces.get(1).getGroupId(), again.pieces.get(0).getGroupId());
        assertEquals(20, again.pieces.get(2).getlParam().leftMargin);
        assertEquals(150, again.pieces.get(2).getlParam().topMargin);
        // The share button stays hidden for an unfinished game; the win test shows it once the
        // level is won.
        assertEquals(View.INVISIBLE, again.findViewById(R.id.buttonShare).getVisibility());
    }

    @Test
    public void savedPiecesSurviveADatabaseUpgradeThatAddsALevel() {
        drag(puzzle.pieces.get(2), 20, 150);
        // LEVELS_COUNT is set to 9, then the same database name is opened at version 2. Level 1's
        // rows, including piece 2's margin of 20 and its group, must come through.
        MainActivity.LEVELS_COUNT = 9;
        PuzzlePieceDBHandler upgraded = new PuzzlePieceDBHandler(puzzle, "puzzlePiecesManagerUnicorns", null, 2);
        upgraded.setLevel(1);

        List<PuzzlePiece> kept = upgraded.getAllPuzzlePieces();
        assertEquals(9, kept.size());
        assertEquals(20, kept.get(2).getLastLeftMargin());
        assertEquals(puzzle.pieces.get(2).getGroupId(), kept.get(2).getGroupId());
    }

    @Test
    public void lastLockedPieceWinsAndTheLevelShowsStars() {
        // Clearing first means the win-sound check sees only sounds played during this win.
        AppTestSupport.sounds().clearPlayed();
        AppTestSupport.win(puzzle);

        assertEquals(View.VISIBLE, puzzle.findViewById(R.id.buttonShare).getVisibility());
        assertTrue(AppTestSupport.sounds().wasResourcePlayed(R.raw.win));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The home button in the win dialog finishes the puzzle screen.
        dialog.findViewById(R.id.homeButton).performClick();
        assertTrue(puzzle.isFinishing());

        MainActivity back = AppTestSupport.startMain().get();
        GridView grid = back.findViewById(R.id.LMGridView);
        // Grid position 0 is level 1, which now shows stars, while position 1 shows none.
        assertNotNull(AppTestSupport.stars(grid, 0));
        assertNull(AppTestSupport.stars(grid, 1));

        PuzzleActivity won = AppTestSupport.start(PuzzleActivity.class, AppTestSupport.openLevel(back, 1)).get();
        assertEquals(View.VISIBLE, won.findViewById(R.id.buttonShare).getVisibility());
    }

    @Test
    public void retryClearsTheLevelAndCancelKeepsIt() {
        // The retry button is found by position, as the second child of the top bar.
        View retry = ((ViewGroup) puzzle.findViewById(R.id.topBar)).getChildAt(1);
        retry.performClick();
        // Cancel leaves the screen running and all 9 saved rows untouched.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancelButton).performClick();
        assertFalse(puzzle.isFinishing());
        assertEquals(9, saved().size());

        retry.performClick();
        // OK deletes the level's rows, starts the picker with extra "level" set to 1, and finishes
        // the screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
        assertEquals(0, saved().size());
        Intent picker = shadowOf(puzzle).getNextStartedActivity();
        assertEquals(NumberOfPuzzlesActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals(1, picker.getIntExtra("level", 0));
        assertTrue(puzzle.isFinishing());
    }
}
