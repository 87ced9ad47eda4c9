/*
 * Clears the foreign-key column of each row of targetTableClass that references the deleted
 * record, and leaves those rows in place.
 */
package com.fenlarex.android.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;

/**
 * Sets the foreign-key column of the referencing rows to NULL.
 */
@SuppressWarnings("rawtypes")
public class CascadeSetNullForeignKeyConstraint extends Constraint {

    public CascadeSetNullForeignKeyConstraint(Class targetTableClass, Field field) {
        super(targetTableClass, field);
    }

    @Override
    public void apply(SQLiteDatabase db, ActiveRecord deleted) throws DatabaseException {
        ContentValues values = new ContentValues();
        values.putNull(columnName());
        // A single UPDATE runs with the shared where clause; when no row matches, nothing changes.
        db.update(tableName(), values, referencingWhereClause(), referencingArgs(deleted));
    }
}
