/*
 * Defines the SQLite schema for four tables (last searches, favourites, search notifications and
 * visited offers) as public table and column name constants and private CREATE statements. When
 * the database file is first made, all four tables are created in one pass. The public constants
 * give the names for queries against the database that the SQLiteOpenHelper base class opens.
 */
package com.dorlevo.searchjobs.persistence.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLite database helper class
 */
public class SearchJobsDbHelper extends SQLiteOpenHelper
{
	/**
	 * The file name under which the SQLiteOpenHelper base class keeps the database in the app's
	 * private storage.
	 */
	private static final String DB_NAME = "searchjobs.db";
	/**
	 * On open, the base class compares this with the version stored in the file; a higher value
	 * here routes to onUpgrade rather than onCreate.
	 */
	private static final int DB_VERSION = 1;

	// Last search history
	public static final String TABLE_LAST_SEARCHES = "lastsearches";
    public static final String COLUMN_LAST_SEARCHES_ID = "ls_id";
    public static final String COLUMN_LAST_SEARCHES_WHAT = "ls_what";
    public static final String COLUMN_LAST_SEARCHES_WHERE = "ls_where";
    public static final String COLUMN_LAST_SEARCHES_COUNTRY = "ls_country";
    public static final String COLUMN_LAST_SEARCHES_DATE = "ls_date";
	/**
	 * The UNIQUE constraint over what, where and country, with nocase collation on the first two,
	 * makes "Java" and "java" at the same place and country one entry, so a plain insert of such a
	 * pair fails with a constraint error.
	 */
	private static final String DB_CREATE_LAST_SEARCHES =
		"create table " + TABLE_LAST_SEARCHES + "(" +
            COLUMN_LAST_SEARCHES_ID + " integer primary key autoincrement, " +
            COLUMN_LAST_SEARCHES_WHAT + " text not null collate nocase, " +
            COLUMN_LAST_SEARCHES_WHERE + " text not null collate nocase, " +
            COLUMN_LAST_SEARCHES_COUNTRY + " text not null, " +
            COLUMN_LAST_SEARCHES_DATE + " datetime not null, " +
            "UNIQUE (" + COLUMN_LAST_SEARCHES_WHAT + ", " +
                COLUMN_LAST_SEARCHES_WHERE + ", " +
                COLUMN_LAST_SEARCHES_COUNTRY + ")" +
        ");";

	// Favourites
	public static final String TABLE_FAVOURITES = "favourites";
    public static final String COLUMN_FAVOURITES_ID = "fav_id";
    public static final String COLUMN_FAVOURITES_TITLE = "fav_title";
    public static final String COLUMN_FAVOURITES_HASH = "fav_hash";
    public static final String COLUMN_FAVOURITES_COMPANY = "fav_company";
    public static final String COLUMN_FAVOURITES_LOCATION = "fav_location";
    public static final String COLUMN_FAVOURITES_COUNTRY = "fav_country";
    public static final String COLUMN_FAVOURITES_DATE = "fav_date";
	/**
	 * Only title, country and date are required; hash, company and location may be null, and no
	 * uniqueness constraint stops the same offer from being stored twice.
	 */
	private static final String DB_CREATE_FAVOURITES =
		"create table " + TABLE_FAVOURITES + "(" +
            COLUMN_FAVOURITES_ID + " integer primary key autoincrement, " +
            COLUMN_FAVOURITES_TITLE + " text not null, " +
            COLUMN_FAVOURITES_HASH + " text, " +
            COLUMN_FAVOURITES_COMPANY + " text, " +
            COLUMN_FAVOURITES_LOCATION + " text, " +
            COLUMN_FAVOURITES_COUNTRY + " text not null, " +
            COLUMN_FAVOURITES_DATE + " datetime not null" +
        ");";

	// Search notifications
	public static final String TABLE_NOTIFICATIONS = "notifications";
    public static final String COLUMN_NOTIFICATIONS_ID = "not_id";
    public static final String COLUMN_NOTIFICATIONS_WHAT = "not_what";
    public static final String COLUMN_NOTIFICATIONS_WHERE = "not_where";
    public static final String COLUMN_NOTIFICATIONS_COU = "not_cou";
    public static final String COLUMN_NOTIFICATIONS_DATE = "not_date";
    public static final String COLUMN_NOTIFICATIONS_ACTION_DATE = "not_action_date";
	/**
	 * what and where may be null here; SQLite's UNIQUE treats nulls as distinct, so rows with a
	 * null in either column never clash with each other.
	 */
	private static final String DB_CREATE_NOTIFICATIONS =
		"create table " + TABLE_NOTIFICATIONS + "(" +
            COLUMN_NOTIFICATIONS_ID + " integer primary key autoincrement, " +
            COLUMN_NOTIFICATIONS_WHAT + " text collate nocase, " +
            COLUMN_NOTIFICATIONS_WHERE + " text collate nocase, " +
            COLUMN_NOTIFICATIONS_COU + " text not null, " +
            COLUMN_NOTIFICATIONS_DATE + " datetime not null, " +
            COLUMN_NOTIFICATIONS_ACTION_DATE + " datetime not null, " +
            "UNIQUE(" + COLUMN_NOTIFICATIONS_WHAT + ", " + COLUMN_NOTIFICATIONS_WHERE + ", " + COLUMN_NOTIFICATIONS_COU + ")" +
        ");";

	// Visited offers
	public static final String TABLE_VISITED_OFFERS = "visitedoffers";
    public static final String COLUMN_VISITED_OFFERS_ID = "vo_id";
    public static final String COLUMN_VISITED_OFFERS_HASH = "vo_hash";
    public static final String COLUMN_VISITED_OFFERS_DATE = "vo_date";
	/**
	 * The hash is UNIQUE, so each offer can be recorded only once; a repeat visit needs an update
	 * or replace rather than a plain insert.
	 */
	private static final String DB_CREATE_VISITED_OFFERS =
		"create table " + TABLE_VISITED_OFFERS + "(" +
            COLUMN_VISITED_OFFERS_ID + " integer primary key autoincrement, " +
            COLUMN_VISITED_OFFERS_HASH + " text not null UNIQUE, " +
            COLUMN_VISITED_OFFERS_DATE + " datetime not null" +
        ");";

	public SearchJobsDbHelper(Context context)
	{
		// Null selects the default cursor factory. Nothing is opened here; the file is opened, and
		// onCreate run if needed, on the first getWritableDatabase or getReadableDatabase call.
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * Runs only when the database file does not exist yet, inside a transaction the helper opens,
	 * so a failing statement leaves no partial schema.
	 */
	@Override
	public void onCreate(SQLiteDatabase database)
	{
		// Last search history
		database.execSQL(DB_CREATE_LAST_SEARCHES);

		// Favourites
		database.execSQL(DB_CREATE_FAVOURITES);

		// Search notifications
		database.execSQL(DB_CREATE_NOTIFICATIONS);

		// Visited offers
		database.execSQL(DB_CREATE_VISITED_OFFERS);
	}

	/**
	 * A rise in DB_VERSION lands here and leaves the existing tables as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}

}
