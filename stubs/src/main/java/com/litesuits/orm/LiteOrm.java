/*
 * Caches each model class's reflected table layout, and keeps the names of tables already created
 * in this process, so a table's CREATE TABLE IF NOT EXISTS runs once per process, or again after
 * dropTable or deleteDatabase. A table that already exists is left as it is, so a field added to a
 * model later gets no column. lite-orm itself adds missing columns to an existing table.
 */
package com.litesuits.orm;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.litesuits.orm.db.DataBaseConfig;
import com.litesuits.orm.db.annotation.Check;
import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.litesuits.orm.db.assit.WhereBuilder;
import com.litesuits.orm.db.model.ConflictAlgorithm;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the litesuits lite-orm library (stubs/): objects stored in SQLite through Android's SQLiteDatabase.
 * A model class is one table, named by @Table (else the class name); each non-static field of a plain type
 * (numbers, boolean, String, byte[]) is one column, named by @Column (else the field name), with @Check as its
 * constraint; the @PrimaryKey field is the INTEGER key. Fields of other types (lists) are not stored. Tables are made
 * on first use. A key value above 0 is written as given; else the database assigns one and it is set on the object.
 */
public class LiteOrm {
    private static final String TAG = "LiteOrm";

    private final DataBaseConfig config;
    private final SQLiteOpenHelper helper;
    private final Map<Class<?>, TableInfo> tables = new HashMap<>();
    private final Set<String> created = new HashSet<>();

    private LiteOrm(final DataBaseConfig config) {
        this.config = config;
        helper = new SQLiteOpenHelper(config.context, config.dbName, null, config.dbVersion) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                if (config.onUpdateListener != null) {
                    config.onUpdateListener.onUpdate(db, oldVersion, newVersion);
                }
            }
        };
    }

    /** One instance over the configured database; (cascading of relations is not used by the app). */
    public static LiteOrm newCascadeInstance(DataBaseConfig config) {
        return new LiteOrm(config);
    }

    public SQLiteDatabase getReadableDatabase() {
        return helper.getReadableDatabase();
    }

    public synchronized void close() {
        helper.close();
    }

    public synchronized boolean deleteDatabase() {
        helper.close();
        created.clear();
        return config.context.deleteDatabase(config.dbName);
    }

    // ------------------------------------------------------------------ writes

    public long save(Object entity) {
        return insert(entity, ConflictAlgorithm.Replace);
    }

    public <T> int save(Collection<T> collection) {
        int count = 0;
        if (collection != null) {
            for (T t : collection) {
                if (save(t) != -1) {
                    count++;
                }
            }
        }
        return count;
    }

    public synchronized long insert(Object entity, ConflictAlgorithm algorithm) {
        TableInfo info = table(entity.getClass());
        SQLiteDatabase db = open(info);
        ContentValues values = info.values(entity, true);
        long rowId = db.insertWithOnConflict(info.name, null, values, algorithm.sqlite);
        if (rowId != -1 && info.key != null && !values.containsKey(info.key.name)) {
            info.key.set(entity, rowId);
        }
        debug("insert " + info.name + " -> " + rowId);
        return rowId;
    }

    public synchronized int update(Object entity) {
        return updateOne(entity, ConflictAlgorithm.Replace);
    }

    public <T> int update(Collection<T> collection, ConflictAlgorithm algorithm) {
        int count = 0;
        if (collection != null) {
            for (T t : collection) {
                count += updateOne(t, algorithm);
            }
        }
        return count;
    }

    private synchronized int updateOne(Object entity, ConflictAlgorithm algorithm) {
        TableInfo info = table(entity.getClass());
        if (info.key == null) {
            return 0;
        }
        SQLiteDatabase db = open(info);
        int n = db.updateWithOnConflict(info.name, info.values(entity, false), info.key.name + "=?",
                new String[]{String.valueOf(info.key.get(entity))}, algorithm.sqlite);
        debug("update " + info.name + " -> " + n);
        return n;
    }

    // ------------------------------------------------------------------ deletes

    public synchronized int delete(WhereBuilder where) {
        TableInfo info = table(where.getTableClass());
        String clause = where.getWhere();
        int n = open(info).delete(info.name, clause.isEmpty() ? null : clause, where.getWhereArgs());
        debug("delete " + info.name + " where " + clause + " -> " + n);
        return n;
    }

    public synchronized int delete(Object entity) {
        TableInfo info = table(entity.getClass());
        if (info.key == null) {
            return 0;
        }
        return open(info).delete(info.name, info.key.name + "=?", new String[]{String.valueOf(info.key.get(entity))});
    }

    public synchronized <T> int deleteAll(Class<T> claxx) {
        TableInfo info = table(claxx);
        return open(info).delete(info.name, "1", null);
    }

    public synchronized boolean dropTable(Class<?> claxx) {
        TableInfo info = table(claxx);
        helper.getWritableDatabase().execSQL("DROP TABLE IF EXISTS " + info.name);
        created.remove(info.name);
        return true;
    }

    // ------------------------------------------------------------------ queries

    public <T> ArrayList<T> query(Class<T> claxx) {
        return query(new QueryBuilder<>(claxx));
    }

    public synchronized <T> ArrayList<T> query(QueryBuilder<T> qb) {
        TableInfo info = table(qb.getQueryClass());
        ArrayList<T> list = new ArrayList<>();
        Cursor c = open(info).query(info.name, null, qb.getWhere(), qb.getWhereArgs(), null, null,
                info.key == null ? null : info.key.name + " ASC", qb.getLimit());
        try {
            while (c.moveToNext()) {
                list.add(info.read(qb.getQueryClass(), c));
            }
        } finally {
            c.close();
        }
        debug("query " + info.name + " where " + qb.getWhere() + " -> " + list.size());
        return list;
    }

    public synchronized <T> long queryCount(Class<T> claxx) {
        TableInfo info = table(claxx);
        Cursor c = open(info).rawQuery("SELECT COUNT(*) FROM " + info.name, null);
        try {
            return c.moveToFirst() ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }

    // ------------------------------------------------------------------ mapping

    private SQLiteDatabase open(TableInfo info) {
        SQLiteDatabase db = helper.getWritableDatabase();
        if (!created.contains(info.name)) {
            db.execSQL(info.createSql());
            created.add(info.name);
        }
        return db;
    }

    private TableInfo table(Class<?> claxx) {
        TableInfo info = tables.get(claxx);
        if (info == null) {
            info = new TableInfo(claxx);
            tables.put(claxx, info);
        }
        return info;
    }

    private void debug(String msg) {
        if (config.debugged) {
            Log.d(TAG, msg);
        }
    }

    private static final class ColumnInfo {
        final Field field;
        final String name;
        final String type;
        final String check;
        final boolean autoKey;

        ColumnInfo(Field field, String name, String type, String check, boolean autoKey) {
            this.field = field;
            this.name = name;
            this.type = type;
            this.check = check;
            this.autoKey = autoKey;
            field.setAccessible(true);
        }

        Object get(Object entity) {
            try {
                return field.get(entity);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        void set(Object entity, long value) {
            try {
                Class<?> t = field.getType();
                if (t == int.class || t == Integer.class) {
                    field.set(entity, (int) value);
                } else {
                    field.set(entity, value);
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        void put(ContentValues values, Object entity) {
            Object v = get(entity);
            if (v == null) {
                values.putNull(name);
            } else if (v instanceof Boolean) {
                values.put(name, (Boolean) v ? 1 : 0);
            } else if (v instanceof byte[]) {
                values.put(name, (byte[]) v);
            } else if (v instanceof Double || v instanceof Float) {
                values.put(name, ((Number) v).doubleValue());
            } else if (v instanceof Number) {
                values.put(name, ((Number) v).longValue());
            } else {
                values.put(name, v.toString());
            }
        }

        void read(Object entity, Cursor c, int i) throws IllegalAccessException {
            Class<?> t = field.getType();
            if (c.isNull(i)) {
                if (!t.isPrimitive()) {
                    field.set(entity, null);
                }
            } else if (t == int.class || t == Integer.class) {
                field.set(entity, c.getInt(i));
            } else if (t == long.class || t == Long.class) {
                field.set(entity, c.getLong(i));
            } else if (t == short.class || t == Short.class) {
                field.set(entity, c.getShort(i));
            } else if (t == byte.class || t == Byte.class) {
                field.set(entity, (byte) c.getInt(i));
            } else if (t == boolean.class || t == Boolean.class) {
                field.set(entity, c.getInt(i) != 0);
            } else if (t == double.class || t == Double.class) {
                field.set(entity, c.getDouble(i));
            } else if (t == float.class || t == Float.class) {
                field.set(entity, c.getFloat(i));
            } else if (t == byte[].class) {
                field.set(entity, c.getBlob(i));
            } else {
                field.set(entity, c.getString(i));
            }
        }
    }

    private static final class TableInfo {
        final String name;
        final List<ColumnInfo> columns = new ArrayList<>();
        ColumnInfo key;

        TableInfo(Class<?> claxx) {
            Table table = claxx.getAnnotation(Table.class);
            name = table != null ? table.value() : claxx.getSimpleName();
            for (Class<?> k = claxx; k != null && k != Object.class; k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    int mod = f.getModifiers();
                    String type = sqlType(f.getType());
                    if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic() || type == null) {
                        continue;
                    }
                    Column column = f.getAnnotation(Column.class);
                    Check check = f.getAnnotation(Check.class);
                    PrimaryKey pk = f.getAnnotation(PrimaryKey.class);
                    ColumnInfo ci = new ColumnInfo(f, column != null ? column.value() : f.getName(), type,
                            check != null ? check.value() : null, pk != null);
                    if (pk != null) {
                        key = ci;
                    }
                    columns.add(ci);
                }
            }
        }

        static String sqlType(Class<?> t) {
            if (t == int.class || t == Integer.class || t == long.class || t == Long.class || t == short.class
                    || t == Short.class || t == byte.class || t == Byte.class || t == boolean.class || t == Boolean.class) {
                return "INTEGER";
            } else if (t == double.class || t == Double.class || t == float.class || t == Float.class) {
                return "REAL";
            } else if (t == String.class || t == char.class || t == Character.class) {
                return "TEXT";
            } else if (t == byte[].class) {
                return "BLOB";
            }
            return null;
        }

        String createSql() {
            StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name).append(" (");
            for (int i = 0; i < columns.size(); i++) {
                ColumnInfo c = columns.get(i);
                sb.append(i == 0 ? "" : ", ").append(c.name).append(' ').append(c.type);
                if (c == key) {
                    sb.append(" PRIMARY KEY AUTOINCREMENT");
                }
                if (c.check != null) {
                    sb.append(" CHECK(").append(c.check).append(')');
                }
            }
            return sb.append(')').toString();
        }

        /** The row of an entity; the key only when it holds a value above 0 (and withKey). */
        ContentValues values(Object entity, boolean withKey) {
            ContentValues values = new ContentValues();
            for (ColumnInfo c : columns) {
                if (c == key) {
                    Object v = c.get(entity);
                    if (!withKey || !(v instanceof Number) || ((Number) v).longValue() <= 0) {
                        continue;
                    }
                }
                c.put(values, entity);
            }
            return values;
        }

        <T> T read(Class<T> claxx, Cursor c) {
            try {
                Constructor<T> ctor = claxx.getDeclaredConstructor();
                ctor.setAccessible(true);
                T entity = ctor.newInstance();
                for (ColumnInfo ci : columns) {
                    int i = c.getColumnIndex(ci.name);
                    if (i >= 0) {
                        ci.read(entity, c, i);
                    }
                }
                return entity;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot build " + claxx.getName(), e);
            }
        }
    }
}
