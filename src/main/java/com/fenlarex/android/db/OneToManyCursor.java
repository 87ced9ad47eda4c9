/*
 * Gives a parent record lazy, cursor-style access to the child rows that reference it. The
 * constructor only records the database, the parent's id and class, and the field this object is
 * assigned to; it runs no query. Each navigation or count method first calls
 * ensureCursorIsInitialized, which finds the child class from the field's type argument and calls
 * query whenever there is no cursor or the cursor is closed. getActiveRecord builds one child
 * record from the current row. releaseResources closes the cursor.
 */
package com.fenlarex.android.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;

public class OneToManyCursor<T extends ActiveRecord> {

    private Cursor cursor;

    private SQLiteDatabase db;

    Field assignedToField;

    private Class activeRecordClass;

    private Long parentRecordId;

    private Class parentRecordClass;

    /**
     * Takes the parent's id at construction, so rows are matched against the id the parent had at
     * that moment.
     */
    OneToManyCursor(final SQLiteDatabase db, Field field, final ActiveRecord parentRecord) {
        this.db = db;
        parentRecordId = parentRecord.getId();
        parentRecordClass = parentRecord.getClass();
        assignedToField = field;
    }

    private void ensureCursorIsInitialized() throws DatabaseException
    {
        if (activeRecordClass == null)
        {
            // The field must be declared with a type argument, such as OneToManyCursor<Order>, so
            // that its generic type is a ParameterizedType; element 0 names the child class.
            ParameterizedType paramType = (ParameterizedType) assignedToField.getGenericType();
            activeRecordClass = (Class) paramType.getActualTypeArguments()[0];
        }

        boolean ok;
        // Re-querying a closed cursor means navigating after releaseResources opens a fresh
        // cursor.
        if (cursor == null) {
            ok = query();
        } else if (cursor.isClosed()) {
            ok = query();
        } else ok = true;

        if (!ok) {
            throw new DatabaseException("Failed to query foreign records for " + activeRecordClass.getName());
        }
    }

    private boolean query() throws DatabaseException {
        String table = DatabaseUtils.getTableName(activeRecordClass);
        try {
            List<ColumnDefinition> columnDefinitions = new ArrayList<ColumnDefinition>();

            // A child column is treated as a link to the parent only if its declared Java type is
            // exactly the parent's runtime class.
            for (Field field : DatabaseUtils.getColumnFields(activeRecordClass)) {
                if (parentRecordClass.equals(field.getType())) {
                    columnDefinitions.add(new ColumnDefinition(field));
                }
            }

            if (columnDefinitions.size() > 0) {
                StringBuilder builder = new StringBuilder();
                int count = 0;
                // With two such columns, owner and creator, and parent id 7, the clause becomes
                // "owner = 7 OR creator = 7".
                for (ColumnDefinition columnDefinition : columnDefinitions) {

                    if (count++ > 0) builder.append(" OR ");
                    builder.append(columnDefinition.getName());
                    builder.append(" = ");
                    builder.append(parentRecordId);
                }

                // Selects all columns, with no ordering and no bound arguments, since the id is
                // written into the clause text.
                cursor = db.query(table, null, builder.toString(), null, null, null, null);

                if (cursor != null && !cursor.isClosed()) return true;
            }
            // Reached when the child class has no column of the parent's type, which makes
            // ensureCursorIsInitialized throw.
            return false;
        } catch (Exception e) {
            throw new DatabaseException(e);
        }
    }

    /**
     * Does not initialize the cursor, so call a move method first to create the cursor and place
     * it on a row; each call returns a new instance.
     */
    public T getActiveRecord() throws DatabaseException {
        try {
            T rec = (T)activeRecordClass.newInstance();
            rec.populateFromCursor(db, cursor);
            return rec;
        } catch (Exception e) {
            throw new DatabaseException(e);
        }
    }

    public int getCount() throws DatabaseException {
        ensureCursorIsInitialized();
        return cursor.getCount();
    }

    public int getPosition() throws DatabaseException {
        ensureCursorIsInitialized();
        return cursor.getPosition();
    }

    public boolean move(int offset) throws DatabaseException {
        ensureCursorIsInitialized();
        return cursor.move(offset);
    }

    public boolean moveToPosition(int position) throws DatabaseException {
        ensureCursorIsInitialized();
        return cursor.moveToPosition(position);
    }

    public boolean moveToFirst() throws DatabaseException {
        ensureCursorIsInitialized();
        return cursor.moveToFirst();
    }

    public boolean moveToLast() throws DatabaseException {
        ensureCursorIsInitialized();
        return cursor.moveToLast();
    }

    public boolean moveToNext() throws DatabaseException {
        ensureCursorIsInitialized();
        return cursor.moveToNext();
    }

    public boolean moveToPrevious() throws DatabaseException {
        ensureCursorIsInitialized();
        return cursor.moveToPrevious();
    }

    public boolean isFirst() throws DatabaseException {
        ensureCursorIsInitialized();
        return cursor.isFirst();
    }

    public boolean isBeforeFirst() throws DatabaseException {
        ensureCursorIsInitialized();
        return cursor.isBeforeFirst();
    }

    public boolean isLast() throws DatabaseException {
        ensureCursorIsInitialized();
        return cursor.isLast();
    }

    public boolean isAfterLast() throws DatabaseException {
        ensureCursorIsInitialized();
        return cursor.isAfterLast();
    }

    public boolean isClosed() throws DatabaseException {
        // Only a cursor never opened is queried first; one closed by releaseResources stays closed.
        if (cursor == null) ensureCursorIsInitialized();
        return cursor.isClosed();
    }

    public void releaseResources() {
        if (cursor != null) {
            if (!cursor.isClosed()) cursor.close();
        }
    }





}
