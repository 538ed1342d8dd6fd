/*
 * Tracks which job offers the user has opened, storing each offer's hash and the visit time in
 * milliseconds in the visitedoffers table. Saves use insert-with-replace. Callers can fetch all
 * visits or only those among a given list of hashes. removeVisitedOffersByLimit trims the table to
 * the newest 100 visits by date, and rows map back to VisitedOffer through cursorToVisitedOffer
 * using the order in allColumns.
 */
package com.dorlevo.searchjobs.persistence.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorlevo.searchjobs.model.VisitedOffer;
import com.dorlevo.searchjobs.persistence.utils.DatabaseUtils;

import java.util.ArrayList;
import java.util.Date;

public class VisitedOffersDAO extends AbstractDAO {
    private static final String TAG = "VisitedOffersDAO";

    private String[] allColumns = {"vo_id",
            "vo_hash", "vo_date"};

    public VisitedOffersDAO(SQLiteDatabase database, Context context) {
        super(database, context);
    }

    public void saveVisitedOffer(VisitedOffer visitedOffer) {

        ContentValues values = new ContentValues();

        // The visit date must not be null; it is stored as milliseconds so the trim query can
        // order by it.
        long longDate = visitedOffer.getDate().getTime();

        values.put("vo_hash", visitedOffer.getIdHash());
        values.put("vo_date", longDate);

        // On a constraint conflict the older row is replaced, so a repeat visit can refresh the
        // stored date instead of failing.
        database.insertWithOnConflict("visitedoffers", null, values, SQLiteDatabase.CONFLICT_REPLACE);

    }

    public ArrayList<VisitedOffer> getAllVisitedOffers() {

        ArrayList<VisitedOffer> visitedOffers = new ArrayList<VisitedOffer>();

        // No ordering is requested, so rows come back in whatever order SQLite returns.
        Cursor cursor = database.query("visitedoffers", allColumns, null, null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            VisitedOffer visitedOffer = cursorToVisitedOffer(cursor);
            visitedOffers.add(visitedOffer);
            cursor.moveToNext();
        }

        cursor.close();

        return visitedOffers;
    }

    public ArrayList<VisitedOffer> getVisitedOffersWhereIdHash(ArrayList<String> visitedHashes) {

        ArrayList<VisitedOffer> visitedOffers = new ArrayList<VisitedOffer>();

        // Returning early avoids building an IN clause with nothing in it; null and empty input
        // both give an empty list.
        if (visitedHashes == null || visitedHashes.size() == 0) {
            return visitedOffers;
        }

        // The placeholder string is built from the list size so it pairs with one bound argument
        // per hash; hashes that were never visited are simply absent from the result.
        Cursor cursor = database.query("visitedoffers", allColumns, "vo_hash in (" + DatabaseUtils.makePlaceholders(visitedHashes.size()) + ")", visitedHashes.toArray(new String[visitedHashes.size()]), null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            VisitedOffer visitedOffer = cursorToVisitedOffer(cursor);
            visitedOffers.add(visitedOffer);
            cursor.moveToNext();
        }

        cursor.close();

        return visitedOffers;
    }

    /**
     * Keeps only the 100 most recently visited offers.
     */
    public void removeVisitedOffersByLimit() {
        // The subquery keeps the ids of the 100 rows with the largest vo_date and every other row
        // is deleted, so 130 rows lose their 30 oldest and 100 or fewer rows are left unchanged.
        database.execSQL("DELETE FROM visitedoffers" +
                " WHERE vo_id not in (SELECT vo_id" +
                " FROM visitedoffers ORDER BY vo_date" +
                " DESC LIMIT 100)");
    }

    /**
     * Positions follow allColumns: 0 id, 1 hash, 2 date in milliseconds turned back into a Date.
     */
    private VisitedOffer cursorToVisitedOffer(Cursor cursor) {
        VisitedOffer visitedOffer = new VisitedOffer();
        visitedOffer.setId(cursor.getInt(0));
        visitedOffer.setIdHash(cursor.getString(1));
        visitedOffer.setDate(new Date(cursor.getLong(2)));

        return visitedOffer;
    }
}
