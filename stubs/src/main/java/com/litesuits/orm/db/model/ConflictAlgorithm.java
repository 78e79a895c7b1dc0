package com.litesuits.orm.db.model;

import android.database.sqlite.SQLiteDatabase;

/** Stand-in for lite-orm's ConflictAlgorithm (stubs/): SQLite's ON CONFLICT choice for a write. */
public enum ConflictAlgorithm {
    Replace(SQLiteDatabase.CONFLICT_REPLACE),
    Fail(SQLiteDatabase.CONFLICT_FAIL);

    public final int sqlite;

    ConflictAlgorithm(int sqlite) {
        this.sqlite = sqlite;
    }
}
