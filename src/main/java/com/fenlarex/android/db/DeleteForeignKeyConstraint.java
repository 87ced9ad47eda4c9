/*
 * Blocks a delete. It counts the rows of targetTableClass whose foreign-key column holds the
 * deleted record's id and throws if there are any, changing nothing.
 */
package com.fenlarex.android.db;

import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;

/**
 * Refuses the delete while any row still references the deleted record.
 */
@SuppressWarnings("rawtypes")
public class DeleteForeignKeyConstraint extends Constraint {

    public DeleteForeignKeyConstraint(Class targetTableClass, Field field) {
        super(targetTableClass, field);
    }

    @Override
    public void apply(SQLiteDatabase db, ActiveRecord deleted) throws DatabaseException {
        long count = android.database.DatabaseUtils.queryNumEntries(db, tableName(), referencingWhereClause(),
                referencingArgs(deleted));
        // For example, two referencing rows give count 2 and a message naming the table and
        // column; a count of zero lets the delete go on.
        if (count > 0) {
            throw new DatabaseException("Cannot delete " + deleted.getClass().getSimpleName() + " " + deleted.getId()
                    + ": referenced by " + count + " row(s) of " + tableName() + "." + columnName());
        }
    }
}
