/*
 * Opens the "info" SQLite database at schema version 1. When the database is first created, it
 * builds the upload table from the statement SqlStatements supplies, and it defines no upgrade
 * steps.
 */
package com.brametra.videocpature.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

public class DatabaseHelper extends SQLiteOpenHelper
{
    public DatabaseHelper(Context context)
    {
        super(context, "info", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        String sql = SqlStatements.createTableSql();
        if (!TextUtils.isEmpty(sql))
        {
            db.execSQL(sql);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {

    }
}
