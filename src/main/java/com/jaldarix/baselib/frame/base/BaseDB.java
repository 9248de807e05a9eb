package com.jaldarix.baselib.frame.base;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * A database helper that opens its database for writing at once. database stays null when it
 * cannot be opened, and the helpers below then do nothing.
 */
public abstract class BaseDB extends SQLiteOpenHelper
{
    protected SQLiteDatabase database;

    public BaseDB(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
    {
        super(context, name, factory, version);
        try {
            database = getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes every row of table; false when the database is not open or the delete failed.
     */
    public boolean clearTable(String table)
    {
        if (database == null) {
            return false;
        }
        try {
            database.delete(table, null, null);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public int getCount(String table)
    {
        if (database == null) {
            return 0;
        }
        return (int) DatabaseUtils.queryNumEntries(database, table);
    }

    /**
     * All rows of table, or null when the database is not open. The caller closes the cursor.
     */
    public Cursor queryAll(String table)
    {
        if (database == null) {
            return null;
        }
        return database.query(table, null, null, null, null, null, null);
    }
}
