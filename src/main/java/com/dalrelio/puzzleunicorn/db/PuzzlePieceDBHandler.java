/*
 * Stores puzzle pieces in SQLite, one table per level, named by appending the level number to a
 * fixed prefix, so level 3 uses puzzlePiecesKidsGirls3. Every table operation builds that name
 * from the level field, so the level must be set through the constructor or setLevel before a
 * table is created, read or written. onCreate makes nothing; createTable makes the current level's
 * table, and onUpgrade rebuilds existing level tables when moving from version 1 to 2. Pieces are
 * written column by column from PuzzlePiece getters and read back by column position, with
 * can_move stored as 1 or 0.
 */
package com.dalrelio.puzzleunicorn.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalrelio.puzzleunicorn.MainActivity;
import com.dalrelio.puzzleunicorn.PuzzlePiece;

import java.util.ArrayList;
import java.util.List;

public class PuzzlePieceDBHandler extends SQLiteOpenHelper implements IPuzzlePieceDBHandler {

    /**
     * Schema version handed to SQLiteOpenHelper; onUpgrade acts only on the step from 1 to 2.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "puzzlePiecesManagerUnicorns";

    // All Static variables
    // The table name is TABLE_PUZZLE_PIECES + level
    private static final String TABLE_PUZZLE_PIECES = "puzzlePiecesKidsGirls";

    // ID
    private static final String KEY_ID = "id";

    // Level, begins from 1;
    private static final String KEY_LEVEL = "level";
    /**
     * Level whose table every query uses; it stays 0 when the one- or four-argument constructor is
     * used, which gives the table name puzzlePiecesKidsGirls0 until setLevel is called.
     */
    private int level;

    // Width and Height
    private static final String KEY_WIDTH = "width";
    private static final String KEY_HEIGHT = "height";

    // Coordinates of piece
    private static final String KEY_X_COORD = "x_coord";
    private static final String KEY_Y_COORD = "y_coord";

    // Last coordinates of piece
    private static final String KEY_LAST_LEFT_MARGIN = "last_left_margin";
    private static final String KEY_LAST_TOP_MARGIN = "last_top_margin";

    // The group of puzzle pieces
    private static final String KEY_GROUP_ID = "group_num";

    // Can this piece move
    private static final String CAN_MOVE = "can_move";

    /**
     * Passed into each PuzzlePiece built when rows are read back.
     */
    private Context context;

    public PuzzlePieceDBHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    public PuzzlePieceDBHandler(Context context, int level) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        this.level = level;
    }

    /**
     * Opens a database with the given name, factory and version instead of the fixed ones; level
     * is left at 0.
     */
    public PuzzlePieceDBHandler(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        this.context = context;
    }

    /**
     * Switches which level table every later call on this object uses.
     */
    public void setLevel(int level) {
        this.level = level;
    }

    // Tables are created per level in createTable()
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any other pair of versions leaves the tables untouched.
        if (oldVersion == 1 && newVersion == 2) {
            String currentTable;
            // Levels run from 1 up to and including LEVELS_COUNT, the same suffixes createTable
            // appends.
            for (int i = 1; i <= MainActivity.LEVELS_COUNT; i++) {
                currentTable = TABLE_PUZZLE_PIECES + i;
                // A level whose table was never created has nothing to keep; MainActivity creates it.
                if (DatabaseUtils.queryNumEntries(db, "sqlite_master", "tbl_name=?", new String[] {currentTable}) == 0) {
                    continue;
                }
                // Temporary table with the full column set, used as a holding area while the real
                // table is dropped and rebuilt.
                String CREATE_PUZZLE_PIECES_TABLE = "CREATE TEMPORARY TABLE " + currentTable + "_tmp" + " ("
                        + KEY_ID + " INTEGER PRIMARY KEY,"
                        + KEY_LEVEL + " INTEGER,"
                        + KEY_WIDTH + " INTEGER,"
                        + KEY_HEIGHT + " INTEGER,"
                        + KEY_X_COORD + " INTEGER,"
                        + KEY_Y_COORD + " INTEGER,"
                        + KEY_LAST_LEFT_MARGIN + " INTEGER,"
                        + KEY_LAST_TOP_MARGIN + " INTEGER,"
                        + KEY_GROUP_ID + " INTEGER,"
                        + CAN_MOVE + " INTEGER" + ")";

                // One transaction per level: if any statement throws, endTransaction runs without
                // setTransactionSuccessful and that level's table returns to its state before the
                // rebuild.
                db.beginTransaction();
                try {

                    // A query with limit 0 returns no rows, but its cursor still lists the column
                    // names, which is how the presence of the group column is checked.
                    Cursor columns = db.rawQuery("select * from " + currentTable + " limit 0", null);
                    if (columns.getColumnIndex(KEY_GROUP_ID) == -1) {
                        db.execSQL("alter table " + currentTable + " add column " + KEY_GROUP_ID + " INTEGER;");
                    }
                    columns.close();

                    // Rows whose group value is 0 have it replaced with an empty string before the
                    // copy.
                    ContentValues cv = new ContentValues();
                    cv.put(KEY_GROUP_ID, "");
                    db.update(currentTable, cv, KEY_GROUP_ID + "=?", new String[] {"0"});

                    db.execSQL(CREATE_PUZZLE_PIECES_TABLE);
                    // Columns are named explicitly so the copy lines up with the temporary table's
                    // column order, whatever order the old table held them in.
                    db.execSQL("insert into " + currentTable + "_tmp select " + KEY_ID + ", "
                        + KEY_LEVEL + ", "
                        + KEY_WIDTH + ", "
                        + KEY_HEIGHT + ", "
                        + KEY_X_COORD + ", "
                        + KEY_Y_COORD + ", "
                        + KEY_LAST_LEFT_MARGIN + ", "
                        + KEY_LAST_TOP_MARGIN + ", "
                        + KEY_GROUP_ID + ", "
                        + CAN_MOVE +
                        " from " + currentTable + ";");
                    // The old table is dropped and created again with the same columns, then
                    // refilled from the temporary copy, which is dropped last.
                    db.execSQL("drop table " + currentTable + ";");
                    String CREATE_PUZZLE_PIECES_TABLE2 = "create table " + currentTable + " ("
                        + KEY_ID + " INTEGER PRIMARY KEY,"
                        + KEY_LEVEL + " INTEGER,"
                        + KEY_WIDTH + " INTEGER,"
                        + KEY_HEIGHT + " INTEGER,"
                        + KEY_X_COORD + " INTEGER,"
                        + KEY_Y_COORD + " INTEGER,"
                        + KEY_LAST_LEFT_MARGIN + " INTEGER,"
                        + KEY_LAST_TOP_MARGIN + " INTEGER,"
                        + KEY_GROUP_ID + " INTEGER,"
                        + CAN_MOVE + " INTEGER" + ")";
                    db.execSQL(CREATE_PUZZLE_PIECES_TABLE2);
                    db.execSQL("insert into " + currentTable + " select " + KEY_ID + ", "
                        + KEY_LEVEL + ", "
                        + KEY_WIDTH + ", "
                        + KEY_HEIGHT + ", "
                        + KEY_X_COORD + ", "
                        + KEY_Y_COORD + ", "
                        + KEY_LAST_LEFT_MARGIN + ", "
                        + KEY_LAST_TOP_MARGIN + ", "
                        + KEY_GROUP_ID + ", "
                        + CAN_MOVE +
                        " from " + currentTable + "_tmp;");
                    db.execSQL("drop table " + currentTable + "_tmp;");
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        }
    }

    /**
     * Creates the table for the current level with a plain CREATE TABLE, so execSQL throws if that
     * table already exists; isTableExist can be checked first.
     */
    @Override
    public void createTable() {
        SQLiteDatabase db = this.getWritableDatabase();
        String CREATE_PUZZLE_PIECES_TABLE = "CREATE TABLE " + TABLE_PUZZLE_PIECES + level + "("
                + KEY_ID + " INTEGER PRIMARY KEY,"
                + KEY_LEVEL + " INTEGER,"
                + KEY_WIDTH + " INTEGER,"
                + KEY_HEIGHT + " INTEGER,"
                + KEY_X_COORD + " INTEGER,"
                + KEY_Y_COORD + " INTEGER,"
                + KEY_LAST_LEFT_MARGIN + " INTEGER,"
                + KEY_LAST_TOP_MARGIN + " INTEGER,"
                + KEY_GROUP_ID + " INTEGER,"
                + CAN_MOVE + " INTEGER" + ")";

        // create puzzle pieces table
        db.execSQL(CREATE_PUZZLE_PIECES_TABLE);

    }

    // Adding new puzzlePiece
    @Override
    public void addPuzzlePiece(PuzzlePiece puzzlePiece) {
        // The id column is not put, so SQLite assigns the next INTEGER PRIMARY KEY value to the
        // new row.
        final String TABLE = TABLE_PUZZLE_PIECES + level;
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_LEVEL, puzzlePiece.getPieceLevel());
        values.put(KEY_WIDTH, puzzlePiece.getPieceWidth());
        values.put(KEY_HEIGHT, puzzlePiece.getPieceHeight());
        values.put(KEY_X_COORD, puzzlePiece.getxCoord());
        values.put(KEY_Y_COORD, puzzlePiece.getyCoord());
        values.put(KEY_LAST_LEFT_MARGIN, puzzlePiece.getLastLeftMargin());
        values.put(KEY_LAST_TOP_MARGIN, puzzlePiece.getLastTopMargin());
        values.put(KEY_GROUP_ID, puzzlePiece.getGroupId());
        values.put(CAN_MOVE, puzzlePiece.isCanMove() ? 1 : 0);

        // Inserting Row
        db.insert(TABLE, null, values);
        // Closes the helper's connection; a later getWritableDatabase or getReadableDatabase call
        // opens it again.
        db.close();
    }

    // Updating puzzlePiece data
    @Override
    public int updatePuzzlePiece(PuzzlePiece puzzlePiece) {

        // Matches the row by the piece's key id and overwrites every other column; the returned
        // row count is 0 when no row in this level's table has that id.
        final String TABLE = TABLE_PUZZLE_PIECES + level;
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_LEVEL, puzzlePiece.getPieceLevel());
        values.put(KEY_WIDTH, puzzlePiece.getPieceWidth());
        values.put(KEY_HEIGHT, puzzlePiece.getPieceHeight());
        values.put(KEY_X_COORD, puzzlePiece.getxCoord());
        values.put(KEY_Y_COORD, puzzlePiece.getyCoord());
        values.put(KEY_LAST_LEFT_MARGIN, puzzlePiece.getLastLeftMargin());
        values.put(KEY_LAST_TOP_MARGIN, puzzlePiece.getLastTopMargin());
        values.put(KEY_GROUP_ID, puzzlePiece.getGroupId());
        values.put(CAN_MOVE, puzzlePiece.isCanMove() ? 1 : 0);

        // updating row
        return db.update(TABLE, values, KEY_ID + "=?",
                new String[]{String.valueOf(puzzlePiece.getKeyId())});
    }

    // Getting single puzzlePiece
    @Override
    public PuzzlePiece getPuzzlePiece(int id) {
        // Returns null when no row has the given id.
        final String TABLE = TABLE_PUZZLE_PIECES + level;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE, new String[]{KEY_ID,
                        KEY_LEVEL, KEY_WIDTH, KEY_HEIGHT, KEY_X_COORD, KEY_Y_COORD, KEY_LAST_LEFT_MARGIN, KEY_LAST_TOP_MARGIN, KEY_GROUP_ID, CAN_MOVE}, KEY_ID + "=?",
                new String[]{String.valueOf(id)}, null, null, null, null);


        PuzzlePiece puzzlePiece = null;

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Columns 0 to 8 are passed in the order of the query projection; can_move is set
                // separately, with only the value 1 read as true.
                puzzlePiece = new PuzzlePiece(context, cursor.getInt(0),
                        cursor.getInt(1), cursor.getInt(2),
                        cursor.getInt(3), cursor.getInt(4),
                        cursor.getInt(5), cursor.getInt(6),
                        cursor.getInt(7), cursor.getInt(8));
                puzzlePiece.setCanMove(cursor.getInt(9) == 1);
            }
            cursor.close();
        }
        // return puzzlePiece
        return puzzlePiece;
    }

    // Getting all puzzlePieces
    @Override
    public List<PuzzlePiece> getAllPuzzlePieces() {
        // SELECT * is read by position, so the indexes below depend on the column order fixed by
        // createTable and onUpgrade, id at 0 through can_move at 9; an empty table gives an empty
        // list.
        final String TABLE = TABLE_PUZZLE_PIECES + level;

        List<PuzzlePiece> puzzlePieceList = new ArrayList<PuzzlePiece>();
        String selectQuery = "SELECT  * FROM " + TABLE;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                PuzzlePiece puzzlePiece = new PuzzlePiece(context);
                puzzlePiece.setKeyId(cursor.getInt(0));
                puzzlePiece.setPieceLevel(cursor.getInt(1));
                puzzlePiece.setPieceWidth(cursor.getInt(2));
                puzzlePiece.setPieceHeight(cursor.getInt(3));
                puzzlePiece.setxCoord(cursor.getInt(4));
                puzzlePiece.setyCoord(cursor.getInt(5));
                puzzlePiece.setLastLeftMargin(cursor.getInt(6));
                puzzlePiece.setLastTopMargin(cursor.getInt(7));
                puzzlePiece.setGroupId(cursor.getInt(8));
                puzzlePiece.setCanMove(cursor.getInt(9) == 1);

                // Adding puzzlePiece to list
                puzzlePieceList.add(puzzlePiece);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return puzzlePieceList;
    }

    @Override
    public boolean isTableNotEmpty() {
        // A level whose table does not exist makes the query throw instead of returning false, so
        // isTableExist must hold first.
        final String TABLE = TABLE_PUZZLE_PIECES + level;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.query(
                TABLE,
                null,
                null,
                null,
                null,
                null,
                null);
        // True when the table has at least one row.
        boolean isNotEmpty = cursor.getCount() > 0;
        cursor.close();
        return  isNotEmpty;
    }

    @Override
    public boolean isTableExist() {
        SQLiteDatabase db = this.getWritableDatabase();
        final String TABLE = TABLE_PUZZLE_PIECES + level;
        // Looks up this level's table name in sqlite_master, the schema catalogue; no matching
        // entry gives false.
        Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + TABLE + "'", null);
        boolean isExist = cursor.getCount() > 0;
        cursor.close();
        return isExist;
    }

    // Deleting single puzzlePiece
    @Override
    public void deletePuzzlePiece(PuzzlePiece puzzlePiece) {
        // Removes the row matching the piece's key id; nothing changes if none matches.
        final String TABLE = TABLE_PUZZLE_PIECES + level;
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE, KEY_ID + " = ?",
                new String[]{String.valueOf(puzzlePiece.getKeyId())});
        db.close();
    }

    // Clearing table
    @Override
    public void clearTable() {
        // Deletes every row but keeps the table, so afterwards isTableExist stays true while
        // isTableNotEmpty turns false.
        final String TABLE = TABLE_PUZZLE_PIECES + level;
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE, null, null);
        db.close();
    }

    @Override
    public void deleteAll() {
        // Same effect as clearTable: all rows of the current level's table go and the table itself
        // remains.
        final String TABLE = TABLE_PUZZLE_PIECES + level;
        SQLiteDatabase db = this.getWritableDatabase();

        db.delete(TABLE, null, null);
        db.close();
    }

    @Override
    public int getPuzzlePiecesCount() {
        // Counts rows by loading them all and reading the cursor's count; an empty table gives 0.
        final String TABLE = TABLE_PUZZLE_PIECES + level;
        String countQuery = "SELECT  * FROM " + TABLE;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Override
    public int getPuzzlePiecesCantMove() {
        // Counts rows whose can_move is 0, that is pieces stored with isCanMove false;
        // LSGridViewAdapter compares this with the total to mark a level solved.
        final String TABLE = TABLE_PUZZLE_PIECES + level;
        String countQuery = "SELECT  * FROM " + TABLE + " WHERE " + CAN_MOVE + "=?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, new String[] {"0"});
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
}
