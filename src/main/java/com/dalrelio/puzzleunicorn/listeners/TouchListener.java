/*
 * Drags puzzle pieces as whole groups and settles them on release. Each touch collects the group
 * by scanning activity.pieces for the touched piece's group id. A down records the finger offset,
 * a move shifts every member equally, and an up either locks the group at its targets or merges it
 * into a loose neighbour's group. The members' margins are then saved and written through the
 * database handler, before the game-over check.
 */
package com.dalrelio.puzzleunicorn.listeners;

import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.dalrelio.puzzleunicorn.PuzzleActivity;
import com.dalrelio.puzzleunicorn.PuzzlePiece;
import com.dalrelio.puzzleunicorn.db.PuzzlePieceDBHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Drags a piece with its group, then on release locks the group at its target or joins it to a
 * loose neighbour, and saves what changed.
 */
public class TouchListener implements View.OnTouchListener {

    private final PuzzleActivity activity;
    private final PuzzlePieceDBHandler db;
    /**
     * The finger's distance from the touched piece's margins.
     */
    private float xDelta;
    private float yDelta;

    public TouchListener(PuzzleActivity activity, PuzzlePieceDBHandler db) {
        this.activity = activity;
        this.db = db;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        PuzzlePiece piece = (PuzzlePiece) view;
        // Locked pieces consume the touch without moving.
        if (!piece.canMove) {
            return true;
        }
        RelativeLayout.LayoutParams lParams = piece.getlParam();
        List<PuzzlePiece> group = getGroup(piece.getGroupId());

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                xDelta = event.getRawX() - lParams.leftMargin;
                yDelta = event.getRawY() - lParams.topMargin;
                for (PuzzlePiece member : group) {
                    member.bringToFront();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // The shift is where the margin should be minus where it is: a down at raw x 300
                // over leftMargin 100 gives xDelta 200, so a move to 350 gives 50 for every
                // member.
                moveGroup(group, (int) (event.getRawX() - xDelta) - lParams.leftMargin,
                        (int) (event.getRawY() - yDelta) - lParams.topMargin);
                break;
            case MotionEvent.ACTION_UP:
                drop(piece, group);
                if (activity.isGameOver()) {
                    activity.gameOver();
                }
                break;
        }
        return true;
    }

    private void drop(PuzzlePiece piece, List<PuzzlePiece> group) {
        // Only the touched piece's distance to its own target decides; when it is near enough,
        // each member goes to its own xCoord and yCoord and is locked.
        if (distanceToPlace(piece, piece.xCoord, piece.yCoord) <= piece.getTolerance()) {
            for (PuzzlePiece member : group) {
                moveTo(member, member.xCoord, member.yCoord);
                member.canMove = false;
                // Sent behind so that loose pieces are drawn over it.
                PuzzleActivity.sendViewToBack(member);
            }
        } else {
            joinNeighbour(group);
        }
        // Runs whether the group locked, joined or stayed loose.
        for (PuzzlePiece member : group) {
            member.setLastLeftMargin(member.getlParam().leftMargin);
            member.setLastTopMargin(member.getlParam().topMargin);
            db.updatePuzzlePiece(member);
        }
    }

    /**
     * Snaps the group against the first loose neighbour that one of its pieces lies close enough
     * to, and gives the group that neighbour's group id.
     */
    private void joinNeighbour(List<PuzzlePiece> group) {
        for (PuzzlePiece member : group) {
            for (PuzzlePiece neighbour : getNeighbours(member)) {
                // Skips locked pieces and the group's own members, so a group never joins itself
                // or a locked piece.
                if (!neighbour.canMove || neighbour.getGroupId() == member.getGroupId()) {
                    continue;
                }
                // Where member belongs when neighbour stays put
                int x = neighbour.getlParam().leftMargin + member.xCoord - neighbour.xCoord;
                int y = neighbour.getlParam().topMargin + member.yCoord - neighbour.yCoord;
                // A neighbour at leftMargin 400 with xCoord 300 and a member with xCoord 200 give
                // x = 300, the same 100 px gap as in the solved picture.
                if (distanceToPlace(member, x, y) <= member.getTolerance()) {
                    // Every member moves by this member's own offset, so the group keeps its shape
                    // while this member lands on (x, y).
                    moveGroup(group, x - member.getlParam().leftMargin, y - member.getlParam().topMargin);
                    for (PuzzlePiece joined : group) {
                        joined.setGroupId(neighbour.getGroupId());
                    }
                    // The first match wins, so a release joins at most one neighbour.
                    return;
                }
            }
        }
    }

    private List<PuzzlePiece> getGroup(int groupId) {
        List<PuzzlePiece> group = new ArrayList<>();
        for (PuzzlePiece piece : activity.pieces) {
            if (piece.getGroupId() == groupId) {
                group.add(piece);
            }
        }
        return group;
    }

    /**
     * The pieces one row or one column away; activity.pieces is in row order.
     */
    private List<PuzzlePiece> getNeighbours(PuzzlePiece piece) {
        List<PuzzlePiece> neighbours = new ArrayList<>();
        // With cols 3, row 1 column 2 is index 5: its neighbours are 4, 2 and, when the list is
        // long enough, 8; column 2 is the last column, so 6 is skipped.
        int index = piece.row * activity.cols + piece.column;
        if (piece.column > 0) {
            neighbours.add(activity.pieces.get(index - 1));
        }
        if (piece.column < activity.cols - 1) {
            neighbours.add(activity.pieces.get(index + 1));
        }
        if (index - activity.cols >= 0) {
            neighbours.add(activity.pieces.get(index - activity.cols));
        }
        if (index + activity.cols < activity.pieces.size()) {
            neighbours.add(activity.pieces.get(index + activity.cols));
        }
        return neighbours;
    }

    private static double distanceToPlace(PuzzlePiece piece, int x, int y) {
        // Straight-line pixel distance from the piece's current top-left margins to (x, y).
        return Math.hypot(piece.getlParam().leftMargin - x, piece.getlParam().topMargin - y);
    }

    private static void moveGroup(List<PuzzlePiece> group, int dx, int dy) {
        for (PuzzlePiece member : group) {
            moveTo(member, member.getlParam().leftMargin + dx, member.getlParam().topMargin + dy);
        }
    }

    private static void moveTo(PuzzlePiece piece, int leftMargin, int topMargin) {
        RelativeLayout.LayoutParams lParams = piece.getlParam();
        lParams.leftMargin = leftMargin;
        lParams.topMargin = topMargin;
        // Setting the params again requests a new layout, so the new margins show.
        piece.setLayoutParams(lParams);
    }
}
