package com.fenlarex.android.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.Date;

/**
 * Null-aware binding and reading helpers. Every bind method binds SQL NULL for a null value, and
 * every read method returns null for SQL NULL, so null round-trips in both directions.
 */
public class DbHelper {

    /**
     * Bind a String to a SQLiteStatement
     * @param sqLiteStatement
     * @param bindIndex
     * @param value
     */
    public static void bindString(SQLiteStatement sqLiteStatement, final int bindIndex, final String value) {
        if (value != null) {
            sqLiteStatement.bindString(bindIndex, value);
        } else {
            sqLiteStatement.bindNull(bindIndex);
        }
    }

    /**
     * Bind a Long to a SQLiteStatement
     * @param sqLiteStatement
     * @param bindIndex
     * @param value
     */
    public static void bindLong(SQLiteStatement sqLiteStatement, final int bindIndex, final Long value) {
        if (value != null) {
            sqLiteStatement.bindLong(bindIndex, value.longValue());
        } else {
            sqLiteStatement.bindNull(bindIndex);
        }
    }

    /**
     * Bind a Short to a SQLiteStatement
     * @param sqLiteStatement
     * @param bindIndex
     * @param value
     */
    public static void bindShort(SQLiteStatement sqLiteStatement, final int bindIndex, final Short value) {
        if (value != null) {
            // Shorts and Integers go through bindLong and are stored as 64-bit integers, since
            // SQLiteStatement has no narrower integer bind.
            sqLiteStatement.bindLong(bindIndex, value.shortValue());
        } else {
            sqLiteStatement.bindNull(bindIndex);
        }
    }

    /**
     * Bind a Float to a SQLiteStatement
     * @param sqLiteStatement
     * @param bindIndex
     * @param value
     */
    public static void bindFloat(SQLiteStatement sqLiteStatement, final int bindIndex, final Float value) {
        if (value != null) {
            // The float is widened to double, so 0.1f is stored as 0.10000000149011612, not 0.1.
            sqLiteStatement.bindDouble(bindIndex, value.floatValue());
        } else {
            sqLiteStatement.bindNull(bindIndex);
        }
    }

    /**
     * Bind a Double to a SQLiteStatement
     * @param sqLiteStatement
     * @param bindIndex
     * @param value
     */
    public static void bindDouble(SQLiteStatement sqLiteStatement, final int bindIndex, final Double value) {
        if (value != null) {
            sqLiteStatement.bindDouble(bindIndex, value.doubleValue());
        } else {
            sqLiteStatement.bindNull(bindIndex);
        }
    }

    /**
     * Bind a Integer to a SQLiteStatement
     * @param sqLiteStatement
     * @param bindIndex
     * @param value
     */
    public static void bindInteger(SQLiteStatement sqLiteStatement, final int bindIndex, final Integer value) {
        if (value != null) {
            sqLiteStatement.bindLong(bindIndex, value.intValue());
        } else {
            sqLiteStatement.bindNull(bindIndex);
        }
    }


    /**
     * Bind a Boolean to a SQLiteStatement
     * @param sqLiteStatement
     * @param bindIndex
     * @param value
     */
    public static void bindBoolean(SQLiteStatement sqLiteStatement, final int bindIndex, final Boolean value) {
        if (value != null) {
            // Stored as 1 or 0. booleanFromCursor and the BOOLEAN case of TypedFieldValueWriter
            // read only 1 back as true.
            sqLiteStatement.bindLong(bindIndex, value == Boolean.TRUE ? 1 : 0);
        } else {
            sqLiteStatement.bindNull(bindIndex);
        }
    }

    /**
     * Bind a Date to a SQLiteStatement
     * @param sqLiteStatement
     * @param bindIndex
     * @param value
     */
    public static void bindDate(SQLiteStatement sqLiteStatement, final int bindIndex, final Date value) {
        if (value != null) {
            // Stored as epoch milliseconds. dateFromCursor rebuilds the Date from the same long.
            sqLiteStatement.bindLong(bindIndex, value.getTime());
        } else {
            sqLiteStatement.bindNull(bindIndex);
        }
    }

    public static void bindActiveRecord(SQLiteStatement sqLiteStatement, final int bindIndex, final ActiveRecord value) {
        // A related record is stored by its _id. An unsaved record with a null _id is bound as
        // NULL, the same as no record at all.
        if (value != null && value._id != null) {
            sqLiteStatement.bindLong(bindIndex, value._id);
        } else {
            sqLiteStatement.bindNull(bindIndex);
        }
    }

    /**
     * Retrieve the String from the specified columnName in the Cursor
     * @param cursor
     * @param columnName
     * @return
     */
    public static String stringFromCursor(Cursor cursor, final String columnName) {
        // As in every read method below, columnName must be a column of the cursor's result set,
        // and the cursor must be positioned on a row.
        int columnIndex = cursor.getColumnIndex(columnName);
        if (!cursor.isNull(columnIndex)) {
            return cursor.getString(columnIndex);
        }
        return null;
    }

    /**
     * Retrieve the Integer from the specified columnName in the Cursor
     * @param cursor
     * @param columnName
     * @return
     */
    public static Integer integerFromCursor(Cursor cursor, final String columnName) {
        int columnIndex = cursor.getColumnIndex(columnName);
        if (!cursor.isNull(columnIndex)) {
            return cursor.getInt(columnIndex);
        }
        return null;
    }

    /**
     * Retrieve the Boolean from the specified columnName in the Cursor
     * @param cursor
     * @param columnName
     * @return
     */
    public static Boolean booleanFromCursor(Cursor cursor, final String columnName) {
        int columnIndex = cursor.getColumnIndex(columnName);
        if (!cursor.isNull(columnIndex)) {
            int i = cursor.getInt(columnIndex);
            // Only 1 reads as true. Any other non-null value, such as 2 or -1, reads as false.
            return i == 1 ? Boolean.TRUE: Boolean.FALSE;
        }
        return null;
    }

    /**
     * Retrieve the Long from the specified columnName in the Cursor
     * @param cursor
     * @param columnName
     * @return
     */
    public static Long longFromCursor(Cursor cursor, final String columnName) {
        int columnIndex = cursor.getColumnIndex(columnName);
        if (!cursor.isNull(columnIndex)) {
            return cursor.getLong(columnIndex);
        }
        return null;
    }

    /**
     * Retrieve the Date from the specified columnName in the cursor
     * @param cursor
     * @param columnName
     * @return
     */
    public static Date dateFromCursor(Cursor cursor, final String columnName) {
        int columnIndex = cursor.getColumnIndex(columnName);
        if (!cursor.isNull(columnIndex)) {
            return new Date(cursor.getLong(columnIndex));
        }
        return null;
    }


}
