package com.fenlarex.android.db;

import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;

/**
 * What deleting a referenced record does to the rows of targetTableClass whose foreign-key field
 * points at it. Applied by ActiveRecord.delete when SQLite does not enforce foreign keys itself.
 */
@SuppressWarnings("rawtypes")
public abstract class Constraint {

    protected final Class targetTableClass;

    protected final Field field;

    Constraint(Class targetTableClass, Field field) {
        this.targetTableClass = targetTableClass;
        this.field = field;
    }

    public abstract void apply(SQLiteDatabase db, ActiveRecord deleted) throws DatabaseException;

    String tableName() {
        return DatabaseUtils.getTableName(targetTableClass);
    }

    String columnName() {
        return DatabaseUtils.getColumnNameFromField(field);
    }

    /** Selects the referencing rows; bind with referencingArgs. */
    String referencingWhereClause() {
        return columnName() + " = ?";
    }

    String[] referencingArgs(ActiveRecord deleted) {
        return new String[] { String.valueOf(deleted.getId()) };
    }
}
