/*
 * Reuses DatabaseHelper's single-table schema with a third column, so a table named mytable exists
 * in two separate files.
 */
package jp.gartenia.android.clipboare;

import android.content.Context;

/**
 * The clipboard history table "mytable" (data = clip text, data2 = time in ms, data3 = 0 for a row
 * that may be evicted), kept apart from the search table in a database file of its own.
 */
public class HistoryDbHelper extends DatabaseHelper {

    public HistoryDbHelper(Context context) {
        super(context, "history.db", "data TEXT, data2 INTEGER, data3 INTEGER");
    }
}
