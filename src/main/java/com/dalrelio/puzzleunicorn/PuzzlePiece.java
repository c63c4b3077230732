/*
 * An image view for one puzzle piece that carries, alongside its drawn bitmap, its grid cell,
 * saved coordinates and margins, size, level, group and a movable flag. Most fields are public and
 * also exposed through getters and setters, so callers may use either path.
 */
package com.dalrelio.puzzleunicorn;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;

public class PuzzlePiece extends AppCompatImageView {
    public int column;
    public int row;
    private int keyId;
    private int pieceLevel;
    private Bitmap originalResource;
    public int xCoord;
    public int yCoord;
    public int pieceWidth;
    public int pieceHeight;
    public int offsetX = 0;
    public int offsetY = 0;
    public int originSizeX = 0;
    public int originSizeY = 0;
    public int lastLeftMargin;
    public int lastTopMargin;
    private int groupId;
    /**
     * Defaults to true; a piece stays movable until this is set false.
     */
    public boolean canMove = true;

    /**
     * Leaves every number at 0 and canMove true; callers fill in the rest afterward.
     */
    public PuzzlePiece(Context context) {
        super(context);
    }

    /**
     * Column, row, offsets and original sizes are not set here and keep their default of 0.
     */
    public PuzzlePiece(Context context, int keyId, int pieceLevel, int pieceWidth, int pieceHeight,
                       int xCoord, int yCoord, int lastLeftMargin, int lastTopMargin, int groupId) {
        super(context);
        this.keyId = keyId;
        this.pieceLevel = pieceLevel;
        this.pieceWidth = pieceWidth;
        this.pieceHeight = pieceHeight;
        this.xCoord = xCoord;
        this.yCoord = yCoord;
        this.lastLeftMargin = lastLeftMargin;
        this.lastTopMargin = lastTopMargin;
        this.groupId = groupId;
    }

    public boolean isCanMove() {
        return canMove;
    }

    public void setCanMove(boolean canMove) {
        this.canMove = canMove;
    }


    public int getKeyId() {
        return keyId;
    }

    public void setKeyId(int keyId) {
        this.keyId = keyId;
    }

    public int getPieceLevel() {
        return pieceLevel;
    }

    public void setPieceLevel(int pieceLevel) {
        this.pieceLevel = pieceLevel;
    }


    public Bitmap getOriginalResource() {
        return originalResource;
    }

    public void setOriginalResource(Bitmap originalResource) {
        this.originalResource = originalResource;
    }

    public int getxCoord() {
        return xCoord;
    }

    public void setxCoord(int xCoord) {
        this.xCoord = xCoord;
    }

    public int getyCoord() {
        return yCoord;
    }

    public void setyCoord(int yCoord) {
        this.yCoord = yCoord;
    }

    public int getPieceWidth() {
        return pieceWidth;
    }

    public void setPieceWidth(int pieceWidth) {
        this.pieceWidth = pieceWidth;
    }

    public int getPieceHeight() {
        return pieceHeight;
    }

    public void setPieceHeight(int pieceHeight) {
        this.pieceHeight = pieceHeight;
    }

    public double getTolerance() {
        // A tenth of the piece's diagonal: a 300 by 400 piece has a diagonal of 500, giving 50.
        return Math.sqrt(Math.pow(pieceWidth, 2) + Math.pow(pieceHeight, 2)) / 10;
    }


    public RelativeLayout.LayoutParams getlParam() {
        // The cast expects RelativeLayout params, so the piece must sit in a RelativeLayout;
        // before any params are set this returns null.
        return (RelativeLayout.LayoutParams) getLayoutParams();
    }

    public int getLastLeftMargin() {
        return lastLeftMargin;
    }

    public void setLastLeftMargin(int lastLeftMargin) {
        this.lastLeftMargin = lastLeftMargin;
    }

    public int getLastTopMargin() {
        return lastTopMargin;
    }

    public void setLastTopMargin(int lastTopMargin) {
        this.lastTopMargin = lastTopMargin;
    }


    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public int getGroupId() {
        return groupId;
    }
}
