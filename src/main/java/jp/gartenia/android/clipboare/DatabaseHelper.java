/*
 * SQLiteOpenHelper whose schema is one table, mytable, built from a column list that subclasses
 * pass together with their own file name; the public constructor gives the search table.
 */
package jp.gartenia.android.clipboare;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The search table "mytable" (data = entry text, data2 = 0), which ImportActivity fills from a
 * file and writes out, and which LayerService2 reads so that a clip already in it is not stored
 * again in the history.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private final String columns;

    public DatabaseHelper(Context context) {
        this(context, "search.db", "data TEXT, data2 INTEGER");
    }

    /**
     * A table "mytable" with an _id key and the given columns, in a database file of its own.
     */
    protected DatabaseHelper(Context context, String fileName, String columns) {
        // Version 1 with an empty onUpgrade: onCreate runs only when the file does not exist yet.
        super(context, fileName, null, 1);
        this.columns = columns;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The AUTOINCREMENT _id gives insertion order, which readers sort by ascending or
        // descending.
        db.execSQL("create table mytable (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + columns + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
