/*
 * Saves, lists, checks and deletes favourite job offers in the favourites SQLite table, mapping
 * each row to a Favourite model. Rows are written from the model's getters, with the date stored
 * as epoch milliseconds. They are read back through cursorToFavourite, which depends on the column
 * order fixed in allColumns. The caller supplies an already open database, and this class never
 * opens or closes it.
 */
package com.dorlevo.searchjobs.persistence.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorlevo.searchjobs.model.Favourite;

import java.util.ArrayList;
import java.util.Date;

public class FavouritesDAO extends AbstractDAO {

    private static final String TAG = "FavouritesDAO";

    /**
     * Order matters: cursorToFavourite reads these by index 0 to 6, so adding or reordering names
     * here shifts every mapped field.
     */
    private String[] allColumns = {
            "fav_id", "fav_title",
            "fav_hash", "fav_company",
            "fav_location", "fav_country",
            "fav_date"};

    public FavouritesDAO(SQLiteDatabase database, Context context) {
        super(database, context);
    }

    public void saveFavourite(Favourite favourite) {

        ContentValues values = new ContentValues();

        // Stored as milliseconds since the epoch so the date sorts numerically; the favourite must
        // carry a non-null date.
        long longDate = favourite.getFavouriteDate().getTime();

        values.put("fav_title", favourite.getOffTitle());
        values.put("fav_hash", favourite.getIdHash());
        values.put("fav_company", favourite.getOffCompany());
        values.put("fav_location", favourite.getOffLocation());
        values.put("fav_country", favourite.getCountry());
        values.put("fav_date", longDate);

        // fav_id is left out so the database assigns it, and the passed model's id is not updated.
        database.insert("favourites", null, values);
    }

    public ArrayList<Favourite> getAllFavourites() {

        ArrayList<Favourite> favourites = new ArrayList<Favourite>();

        // Newest first: ordering by the stored milliseconds puts the most recently saved favourite
        // at index 0.
        Cursor cursor = database.query("favourites", allColumns, null, null, null, null, "fav_date DESC");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Favourite favourite = cursorToFavourite(cursor);
            favourites.add(favourite);
            cursor.moveToNext();
        }

        cursor.close();

        return favourites;

    }

    public boolean removeFavourite(Favourite favourite) {

        boolean removed = false;

        if (favourite != null) {
            long id = favourite.getId();
            // Deletes by primary key and reports true only when exactly one row went, so an id
            // already removed gives false.
            int rowsDeleted = database.delete("favourites", "fav_id = " + id, null);
            if (rowsDeleted == 1) {
                removed = true;
            }
        }
        return removed;
    }

    public boolean removeFavouriteWithIdHash(String idHash) {
        // True only for exactly one deleted row; if two rows shared the hash both would be deleted
        // and this would return false.
        int rowsDeleted = database.delete("favourites", "fav_hash = ?", new String[]{idHash});
        if (rowsDeleted == 1) {
            return true;
        } else {
            return false;
        }
    }

    public void removeAllFavourites() {
        database.delete("favourites", null, null);
    }

    public boolean isFavourite(String idHash) {

        Cursor cursor = database.query("favourites", allColumns, "fav_hash = ?", new String[]{idHash}, null, null, null);

        boolean favouriteRegistered;

        // Any row with the hash counts, so one or several matching rows both give true.
        if (cursor == null) {
            favouriteRegistered = false;
        } else if (cursor.getCount() == 0) {
            favouriteRegistered = false;
        } else {
            favouriteRegistered = true;
        }

        cursor.close();

        return favouriteRegistered;

    }

    private Favourite cursorToFavourite(Cursor cursor) {
        Favourite favourite = new Favourite();
        favourite.setId(cursor.getLong(0));
        favourite.setOffTitle(cursor.getString(1));
        favourite.setIdHash(cursor.getString(2));
        favourite.setOffCompany(cursor.getString(3));
        favourite.setOffLocation(cursor.getString(4));
        favourite.setCountry(cursor.getString(5));
        favourite.setFavouriteDate(new Date(cursor.getLong(6)));

        return favourite;
    }

}
