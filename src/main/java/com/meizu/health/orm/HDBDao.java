/*
 * Provides a static data-access layer over one shared LiteOrm cascade instance that backs the
 * "health_orm_db.db" database. createDb must run first. Until it does, every operation passes the
 * checkIllegal test as false and falls back: writes log -1, counts return 0 and queries return a
 * new empty list. Insert, update, delete and lifecycle methods are synchronized on the class; the
 * query methods are not.
 */
package com.meizu.health.orm;

import android.content.Context;

import com.litesuits.orm.LiteOrm;
import com.litesuits.orm.db.DataBaseConfig;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.litesuits.orm.db.assit.WhereBuilder;
import com.litesuits.orm.db.model.ConflictAlgorithm;
import com.meizu.health.log.HLog;

import java.util.ArrayList;
import java.util.List;

public abstract class HDBDao {
    private static String DB_NAME;
    private static LiteOrm liteOrm;
    private static final String DATABASE_NAME_DEFAULT = "health_orm_db";

    /**
     * The instance is created only once. Later calls recompute the name and log it but keep the
     * first instance, and it is built from the application context rather than the given context.
     */
    public synchronized static void createDb(Context mcontext) {
        DB_NAME = DATABASE_NAME_DEFAULT + ".db";
        if (liteOrm == null) {
            DataBaseConfig config = new DataBaseConfig(mcontext.getApplicationContext(), DB_NAME);
            config.debugged = true; // open the log
            config.dbVersion = 8; //设置数据库版本，更新版本会触发数据库升级
            config.onUpdateListener = null; //设置数据库更新监听
            liteOrm = LiteOrm.newCascadeInstance(config);
        }
        HLog.d("createDb:DB_NAME:" + DB_NAME + ",sqlite"+liteOrm);
    }

    /**
     * Returns null until createDb has run.
     */
    public static LiteOrm getLiteOrm() {
        return liteOrm;
    }

    /***********************************************数据插入操作**************************************************************/
    public synchronized static <T> void save(T t) {
        // rst stays -1 when no database exists; otherwise it holds the value returned by
        // LiteOrm.save. Both this method and insert log under the "insert" tag.
        long rst = -1;
        if (checkIllegal())
            rst = liteOrm.save(t);
        HLog.d("insert:" + rst);
    }

    //add,insert,save,replace
    public synchronized static <T> void insert(T t) {
        // ConflictAlgorithm.Replace makes a row that conflicts with an existing one replace it
        // instead of failing.
        long rst = -1;
        if (checkIllegal())
            rst = liteOrm.insert(t, ConflictAlgorithm.Replace);
        HLog.d("insert:" + rst);
    }

    /**
     * 插入所有对象
     **/
    public synchronized static <T> void insertAll(List<T> list) {
        // Delegates to saveAll, so a list insert follows save semantics and not the Replace
        // conflict handling of insert.
        saveAll(list);
    }

    public synchronized static <T> void saveAll(List<T> list) {
        int count = -1;
        if (checkIllegal())
            count = liteOrm.save(list);
        HLog.d("insertAll:" + count);
    }
    /*************************************************数据查询*************************************************************/

    public static <T> List<T> getQueryAll(Class<T> cla) {
        // Callers always receive a list from this method: the LiteOrm result, or a fresh empty
        // list when there is no database.
        List<T> list;
        if (checkIllegal()) {
            HLog.d("getQueryAll:x");
            list = liteOrm.query(cla);
        } else {
            HLog.d("getQueryAll:0");
            list = new ArrayList<>();
        }
        return list;
    }

    //返回数据表中的数据总数.
    public static <T> long getQueryCount(Class<T> cla) {
        // Returns 0 both for an empty table and for a database that has not been created.
        long count = 0;
        if (checkIllegal()) {
            count = liteOrm.queryCount(cla);
        }
        return count;
    }

    public static <T> List<T> getQueryByWhere(Class<T> cla, String field, String[] value) {
        List<T> list;
        if (checkIllegal()) {
            // The field name is concatenated into the clause and the value array is bound to its
            // single placeholder; for example, field "deviceId" with {"5"} gives "deviceId=?"
            // bound to 5.
            list = liteOrm.query(new QueryBuilder<>(cla).where(field + "=?", value));
        } else {
            HLog.d("getQueryByWhere:0");
            list = new ArrayList<>();
        }
        return list;
    }

    public static <T> List<T> getQueryByWhereLength(Class<T> cla, String field, String[] value, int start, int length) {
        List<T> list;
        if (checkIllegal()) {
            // limit(start, length) skips start rows and returns at most length; start 20 with
            // length 10 yields rows 21 to 30 of the match.
            list = liteOrm.query(new QueryBuilder<>(cla).where(field + "=?", value).limit(start, length));
        } else {
            list = new ArrayList<>();
        }
        return list;
    }

    //Like
    public static <T> List<T> getQueryByLike(Class<T> cla, String field, String[] value) {
        List<T> list;
        if (checkIllegal()) {
            // Only the first value is used. A null or empty array gives the pattern "%%", which
            // matches every non-null value; the keyword "run" becomes "%run%".
            String keyword = (value == null || value.length == 0) ? "" : value[0];
            QueryBuilder<T> qb = new QueryBuilder<>(cla).where(field + " LIKE ?", new String[]{ "%" + keyword + "%" });
            list = liteOrm.query(qb);
        } else {
            HLog.d("getQueryByLike:0");
            list = new ArrayList<>();
        }
        return list;
    }
    /**
     * 根据条件删除
     */
    public synchronized static <T> void deleteWhere(Class<T> cla, String field, String[] value) {
        // Only value[0] is used, as an equality condition on the field.
        int state = 0;
        if (checkIllegal())
            state = liteOrm.delete(WhereBuilder.create(cla).equals(field, value[0]));
        HLog.d("deleteWhere:" + state);
    }
    /*************************************************数据删除**************************************************************/

    public synchronized static <T> void delete(T t) {
        // This checks liteOrm directly instead of through checkIllegal, with the same effect. The
        // log tag reads "deleteAll".
        int rst = -1;
        if (liteOrm != null)
            rst = liteOrm.delete(t);
        HLog.d("deleteAll:" + rst);
    }

    public synchronized static <T> void deleteAll(Class<T> cla) {
        int rst = -1;
        if (checkIllegal())
            rst = liteOrm.deleteAll(cla);
        HLog.d("deleteAll:" + rst);
    }

    /**
     * dropTable removes the table itself, not only its rows, unlike deleteAll.
     */
    public synchronized static <T> void deleteTab(Class<T> cla) {
        if (checkIllegal())
            liteOrm.dropTable(cla);
    }

    /*************************************************数据更新**************************************************************/
    public synchronized static <T> void update(T t) {
        int rst = -1;
        if (checkIllegal())
            rst = liteOrm.update(t);
        HLog.d("update:" + rst);
    }

    public synchronized static <T> void updateALL(List<T> list) {
        int rst = -1;
        // ConflictAlgorithm.Fail makes a conflicting row fail instead of replacing the existing
        // one.
        if (checkIllegal())
            rst = liteOrm.update(list, ConflictAlgorithm.Fail);
        HLog.d("updateALL:" + rst);
    }
    /*************************************************数据更多操作**************************************************************/

    public synchronized static void closeDb() {
        // liteOrm keeps its reference after close, so checkIllegal still passes and createDb will
        // not build a new instance.
        if (checkIllegal()) {
            liteOrm.close();
        }
    }

    public synchronized static void isDbOpen() {
        if (checkIllegal()) {
            liteOrm.getReadableDatabase().isOpen();
        }
    }

    public synchronized static void openDb() {
        if (checkIllegal()) {
        }
    }

    /**
     * Deletes the database file through LiteOrm; the static reference is kept.
     */
    public synchronized static void destroyDb() {
        if (checkIllegal()) {
            liteOrm.deleteDatabase();
        }
    }

    /**
     * True exactly when createDb has created the shared instance.
     */
    private static boolean checkIllegal() {
        if (liteOrm != null) {
            return true;
        }
        return false;
    }
}
