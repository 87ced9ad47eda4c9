/*
 * Cascades a delete onto the referencing rows of targetTableClass. It first collects their ids,
 * then deletes each one through a new record's own delete, so the constraints on those rows are
 * applied in turn.
 */
package com.fenlarex.android.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Deletes the referencing records through their own delete, so their constraints run as well.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class CascadeDeleteForeignKeyConstraint extends Constraint {

    public CascadeDeleteForeignKeyConstraint(Class targetTableClass, Field field) {
        super(targetTableClass, field);
    }

    @Override
    public void apply(SQLiteDatabase db, ActiveRecord deleted) throws DatabaseException {
        // The ids are gathered and the cursor is closed before any delete runs, so the nested
        // deletes never run against a table this cursor is still reading.
        List<Long> ids = new ArrayList<Long>();
        Cursor cursor = db.query(tableName(), new String[] { "_id" }, referencingWhereClause(),
                referencingArgs(deleted), null, null, null);
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        } finally {
            cursor.close();
        }
        for (Long id : ids) {
            ActiveRecord record = DatabaseUtils.newInstance(targetTableClass);
            // The new instance carries only the id read from the row; its other fields keep their
            // defaults.
            record._id = id;
            record.delete(db);
        }
    }
}
