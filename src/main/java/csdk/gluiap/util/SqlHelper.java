/*
 * Opens one database file at version 1 and creates no schema of its own. Callers make tables
 * through createTable, which also remembers each table's key column for later use by delete and
 * has. Every public method is synchronized on the helper, so calls on one instance run one at a
 * time.
 */
package csdk.gluiap.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The IAP SDK's own small database. Rows are keyed by their table's first column. Column names
 * are quoted, as short ones such as "iS" are SQL keywords. Values go in as
 * parameters; booleans are stored as 1/0 and read back as Long.
 */
public class SqlHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "csdk_gluiap.db";

    /**
     * Kept only in memory for this instance, so delete and has need createTable to have run for
     * the table first.
     */
    private final Map<String, String> mKeyColumns = new HashMap<>();

    public SqlHelper(Context context) {
        // At version 1 with empty onCreate and onUpgrade, the schema exists only through
        // createTable, and CREATE TABLE IF NOT EXISTS makes it safe to repeat on each start.
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized void createTable(String table, String[] columns, String[] types) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table).append(" (");
        for (int i = 0; i < columns.length; i++) {
            // For example, ("t", {"id","iS"}, {"TEXT","INTEGER"}) builds CREATE TABLE IF NOT
            // EXISTS t ("id" TEXT, "iS" INTEGER). types needs at least as many entries as columns.
            sql.append(i > 0 ? ", " : "").append('"').append(columns[i]).append("\" ").append(types[i]);
        }
        getWritableDatabase().execSQL(sql.append(')').toString());
        // columns[0] is recorded as the key, so at least one column is required.
        mKeyColumns.put(table, columns[0]);
    }

    public synchronized List<Map<String, Object>> query(String table, String where) {
        List<Map<String, Object>> rows = new ArrayList<>();
        // where is raw SQL with no bound arguments, and a null where returns every row.
        try (Cursor cursor = getReadableDatabase().query(table, null, where, null, null, null, null)) {
            while (cursor.moveToNext()) {
                Map<String, Object> row = new HashMap<>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    switch (cursor.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER: row.put(cursor.getColumnName(i), cursor.getLong(i)); break;
                        case Cursor.FIELD_TYPE_FLOAT: row.put(cursor.getColumnName(i), cursor.getDouble(i)); break;
                        case Cursor.FIELD_TYPE_STRING: row.put(cursor.getColumnName(i), cursor.getString(i)); break;
                        // Blob and NULL columns are both stored as null in the row map.
                        default: row.put(cursor.getColumnName(i), null); break;
                    }
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /** The rows, or null when the table holds none. */
    public synchronized List<Map<String, Object>> queryIfHasNew(String table, String where) {
        List<Map<String, Object>> rows = query(table, where);
        return rows.isEmpty() ? null : rows;
    }

    public synchronized void add(String table, Object[] row) {
        // Values are matched by position, so row must give one value per column in table order.
        // For example, three values build VALUES (?, ?, ?).
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(table).append(" VALUES (");
        for (int i = 0; i < row.length; i++) {
            sql.append(i > 0 ? ", ?" : "?");
        }
        getWritableDatabase().execSQL(sql.append(')').toString(), row);
    }

    public synchronized void delete(String table, String key) {
        // This removes every row whose key column equals key, and an absent key removes nothing.
        getWritableDatabase().delete(table, '"' + mKeyColumns.get(table) + "\" = ?", new String[] { key });
    }

    public synchronized boolean has(String table, String key) {
        // The limit of "1" stops the query at the first match, and moveToFirst is true only if
        // such a row exists.
        try (Cursor cursor = getReadableDatabase().query(table, null, '"' + mKeyColumns.get(table) + "\" = ?",
                new String[] { key }, null, null, null, "1")) {
            return cursor.moveToFirst();
        }
    }
}
