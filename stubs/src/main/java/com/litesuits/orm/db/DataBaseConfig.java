package com.litesuits.orm.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/** Stand-in for lite-orm's DataBaseConfig (stubs/): which database file to open, at which version. */
public class DataBaseConfig {
    public Context context;
    public String dbName;
    public boolean debugged;
    public int dbVersion = 1;
    public OnUpdateListener onUpdateListener;

    /** Called when the file on disk has an older version than dbVersion. */
    public interface OnUpdateListener {
        void onUpdate(SQLiteDatabase db, int oldVersion, int newVersion);
    }

    public DataBaseConfig(Context context, String dbName) {
        this.context = context.getApplicationContext();
        this.dbName = dbName;
    }
}
