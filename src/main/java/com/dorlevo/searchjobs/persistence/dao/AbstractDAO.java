/*
 * Base class that gives each table DAO the caller's SQLiteDatabase handle and an Android Context.
 */
package com.dorlevo.searchjobs.persistence.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public abstract class AbstractDAO {

    protected Context context;
    protected SQLiteDatabase database;

    public AbstractDAO(SQLiteDatabase database, Context context) {
        this.context = context;
        this.database = database;
    }
}
