/*
 * Records the user's recent searches (what, where, country) in the lastsearches table and reads
 * them back as LastSearch models. Saving uses insert-with-replace, so whether an earlier search is
 * replaced or a new row is added depends on the table's unique constraints. The execution date is
 * stored as epoch milliseconds so lists can be ordered newest first. Rows map back through
 * cursorToLastSearch by column index, which is tied to allColumns.
 */
package com.dorlevo.searchjobs.persistence.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorlevo.searchjobs.model.LastSearch;

import java.util.ArrayList;
import java.util.Date;

public class LastSearchesDAO extends AbstractDAO {

    private static final String TAG = "LastSearchesDAO";

    private String[] allColumns = {"ls_id",
            "ls_what", "ls_where",
            "ls_country", "ls_date"};

    public LastSearchesDAO(SQLiteDatabase database, Context context) {
        super(database, context);
    }

    public void saveOrUpdateLastSearch(LastSearch lastSearch) {

        ContentValues values = new ContentValues();

        // Milliseconds let ls_date DESC sort newest first; the execution date must not be null.
        long longDate = lastSearch.getExecutionDate().getTime();

        values.put("ls_what", lastSearch.getWhat());
        values.put("ls_where", lastSearch.getWhere());
        values.put("ls_country", lastSearch.getCountry());
        values.put("ls_date", longDate);

        // On a constraint conflict the old row is deleted and this one inserted, so with no ls_id
        // supplied the search may get a new id.
        database.insertWithOnConflict("lastsearches", null, values, SQLiteDatabase.CONFLICT_REPLACE);

    }

    public ArrayList<LastSearch> getAllLastSearches() {

        ArrayList<LastSearch> lastSearches = new ArrayList<LastSearch>();

        Cursor cursor = database.query("lastsearches", allColumns, null, null, null, null, "ls_date DESC");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            LastSearch lastSearch = cursorToLastSearch(cursor);
            lastSearches.add(lastSearch);
            cursor.moveToNext();
        }

        cursor.close();

        return lastSearches;

    }


    public LastSearch getLastSearch(String what, String where, String country) {

        LastSearch lastSearch = null;

        // Needs exact equality on all three fields; only the first matching row is mapped, and
        // null is returned when none match.
        Cursor cursor = database.query("lastsearches", allColumns,
                "ls_what = ? AND " +
                        "ls_where = ? AND " +
                        "ls_country = ?",
                new String[]{what, where, country}, null, null, null);

        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            lastSearch = cursorToLastSearch(cursor);
        }

        cursor.close();

        return lastSearch;

    }

    public boolean removeLastSearch(LastSearch lastSearch) {

        boolean removed = false;

        if (lastSearch != null) {
            long id = lastSearch.getId();
            // Deletes by primary key and reports true only when exactly one row was removed.
            int rowsDeleted = database.delete("lastsearches", "ls_id = " + id, null);
            if (rowsDeleted == 1) {
                removed = true;
            }
        }
        return removed;
    }

    public void removeAllLastSearches() {
        database.delete("lastsearches", null, null);
    }

    /**
     * Positions follow allColumns: 0 id, 1 what, 2 where, 3 country, 4 date in milliseconds.
     */
    private LastSearch cursorToLastSearch(Cursor cursor) {
        LastSearch lastSearch = new LastSearch();
        lastSearch.setId(cursor.getLong(0));
        lastSearch.setWhat(cursor.getString(1));
        lastSearch.setWhere(cursor.getString(2));
        lastSearch.setCountry(cursor.getString(3));
        lastSearch.setExecutionDate(new Date(cursor.getLong(4)));

        return lastSearch;
    }

}
