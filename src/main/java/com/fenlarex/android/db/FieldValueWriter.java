package com.fenlarex.android.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;

/**
 * Writes the value of one cursor column into a field of an ActiveRecord.
 */
@SuppressWarnings("rawtypes")
public abstract class FieldValueWriter<T extends ActiveRecord> {

    public abstract void write(T activeRecord, Field field, String columnName, int columnIndex, Cursor cursor,
            SQLiteDatabase db) throws Exception;
}
