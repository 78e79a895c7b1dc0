package com.litesuits.orm.db.assit;

/** Stand-in for lite-orm's QueryBuilder (stubs/): a SELECT on one model's table with a where clause and a limit. */
public class QueryBuilder<T> {
    private final Class<T> claxx;
    private String where;
    private Object[] whereArgs;
    private String limit;

    public QueryBuilder(Class<T> claxx) {
        this.claxx = claxx;
    }

    public QueryBuilder<T> where(String where, Object... args) {
        this.where = where;
        this.whereArgs = args;
        return this;
    }

    /** Rows start .. start+length-1 of the result. */
    public QueryBuilder<T> limit(int start, int length) {
        this.limit = start + "," + length;
        return this;
    }

    public Class<T> getQueryClass() {
        return claxx;
    }

    public String getWhere() {
        return where;
    }

    public String[] getWhereArgs() {
        return WhereBuilder.toStrings(whereArgs);
    }

    public String getLimit() {
        return limit;
    }
}
