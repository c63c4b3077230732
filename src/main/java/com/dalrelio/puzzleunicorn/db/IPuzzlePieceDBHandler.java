/*
 * Declares the storage operations for puzzle pieces: creating, checking and clearing a table,
 * adding, updating and deleting pieces, reading them by id or all at once, and counting them.
 */
package com.dalrelio.puzzleunicorn.db;

import com.dalrelio.puzzleunicorn.PuzzlePiece;

import java.util.List;

public interface IPuzzlePieceDBHandler {

    void createTable ();

    void addPuzzlePiece(PuzzlePiece puzzlePiece);

    PuzzlePiece getPuzzlePiece(int id);

    List<PuzzlePiece> getAllPuzzlePieces();

    int updatePuzzlePiece(PuzzlePiece puzzlePiece);

    boolean isTableExist();

    boolean isTableNotEmpty();

    void deletePuzzlePiece(PuzzlePiece puzzlePiece);

    void clearTable();

    void deleteAll();

    int getPuzzlePiecesCount();

    int getPuzzlePiecesCantMove();
}
