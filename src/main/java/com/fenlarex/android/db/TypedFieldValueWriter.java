/*
 * Reads one cursor column as the DataType chosen at construction and passes the value to the
 * matching write overload. A subclass overrides only the overload for its own type to store the
 * value in a record; the other overloads do nothing.
 */
package com.fenlarex.android.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.util.Date;

public abstract class TypedFieldValueWriter<T extends ActiveRecord> extends FieldValueWriter<T> {

    DataType type;

    public TypedFieldValueWriter(DataType type) {
        this.type = type;
    }

    @Override
    public void write(final T activeRecord, final Field field, String columnName, final int columnIndex, final Cursor cursor, SQLiteDatabase db) throws Exception
    {
        // A type with no case here, such as a foreign key, writes nothing.
        switch (type) {
            case STRING: write(activeRecord, cursor.getString(columnIndex));break;
            case INTEGER:
                write(activeRecord, cursor.getInt(columnIndex));
                break;
            case DOUBLE:
                write(activeRecord, cursor.getDouble(columnIndex));
                break;
            case LONG:
                write(activeRecord, cursor.getLong(columnIndex));
                break;
            case FLOAT:
                write(activeRecord, cursor.getFloat(columnIndex));
                break;
            case SHORT:
                write(activeRecord, cursor.getShort(columnIndex));
                break;
            // Only a stored 1 becomes TRUE; 0, 2 or -1 all become FALSE.
            case BOOLEAN:
                write(activeRecord, cursor.getInt(columnIndex) == 1 ? Boolean.TRUE : Boolean.FALSE);
                break;
            // Expects epoch milliseconds, the same form DbHelper.bindDate stores.
            case DATE:
                write(activeRecord, new Date(cursor.getLong(columnIndex)));
                break;
        }
    }

    /**
     * Empty defaults, so a type's value is silently dropped unless its overload is overridden.
     */
    public void write(final T activeRecord, final Date value) {}

    public void write(final T activeRecord, final String value) {}

    public void write(final T activeRecord, final Integer value) {}

    public void write(final T activeRecord, final Double value) {}

    public void write(final T activeRecord, final Long value) {}

    public void write(final T activeRecord, final Float value) {}

    public void write(final T activeRecord, final Short value) {}

    public void write(final T activeRecord, final Boolean value) {}

}
