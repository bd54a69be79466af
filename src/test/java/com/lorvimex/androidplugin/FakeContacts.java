/*
 * Serves contacts queries in tests from in-memory tables keyed by content uri, returning each
 * match as a MatrixCursor.
 */
package com.lorvimex.androidplugin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/** The device's contacts: rows per table; a selection "col = ? or col = ?" keeps rows whose col is one of the args. */
public class FakeContacts extends ContentProvider {
    /**
     * Table uri string mapped to rows; each row maps column to value.
     */
    private final Map<String, List<Map<String, String>>> tables = new HashMap<>();

    /**
     * Registered under ContactsContract.AUTHORITY, so resolver queries on contacts uris reach this
     * provider.
     */
    public static FakeContacts install() {
        return Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
    }

    /**
     * Arguments alternate column and value, so add(uri, "a", "1", "b", "2") stores {a=1, b=2}; an
     * odd count fails at i + 1.
     */
    public void add(Uri table, String... columnsAndValues) {
        Map<String, String> row = new HashMap<>();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            row.put(columnsAndValues[i], columnsAndValues[i + 1]);
        }
        tables.computeIfAbsent(table.toString(), k -> new ArrayList<>()).add(row);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // An unknown table gives an empty cursor with no columns.
        List<Map<String, String>> rows = tables.getOrDefault(uri.toString(), List.of());
        // Columns are the union of every row's keys in first-seen order, and a row lacking a
        // column gives null there.
        LinkedHashSet<String> columns = new LinkedHashSet<>();
        rows.forEach(row -> columns.addAll(row.keySet()));
        MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]));
        for (Map<String, String> row : rows) {
            // Only the first word of the selection is used as the column, and projection and
            // sortOrder are ignored. With null args every row is kept; otherwise selection must be
            // non-null, and "contact_id = ?" with {"7"} keeps rows whose contact_id is "7".
            if (args == null || Arrays.asList(args).contains(row.get(selection.split(" ")[0]))) {
                cursor.addRow(columns.stream().map(row::get).toArray());
            }
        }
        return cursor;
    }

    /**
     * Writes are accepted and ignored.
     */
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
