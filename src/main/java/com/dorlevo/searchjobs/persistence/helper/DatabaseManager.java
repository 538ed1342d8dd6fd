package com.dorlevo.searchjobs.persistence.helper;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds the one open database that every DAO works on. MainApplication opens it when the process
 * starts.
 */
public class DatabaseManager {

	private static DatabaseManager instance;

	private final SQLiteDatabase mDatabase;

	private DatabaseManager(SQLiteOpenHelper helper) {
		mDatabase = helper.getWritableDatabase();
	}

	public static synchronized void initializeInstance(SQLiteOpenHelper helper) {
		instance = new DatabaseManager(helper);
	}

	public static synchronized DatabaseManager getInstance() {
		return instance;
	}

	public SQLiteDatabase getmDatabase() {
		return mDatabase;
	}
}
