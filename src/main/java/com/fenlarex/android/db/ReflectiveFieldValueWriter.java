/*
 * Fills one field of a record from a cursor column by reflection. The cursor-based write handles
 * missing columns, SQL NULL and foreign keys itself and passes every other type to the
 * superclass's write. The typed write overloads here store a value into the field held since
 * construction.
 */
package com.fenlarex.android.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.util.Date;

/**
 * Sets one field reflectively from its column. SQL NULL sets null; a foreign key is set to the
 * referenced record, loaded unless the field is lazy (then only its _id is set), or to null when
 * no such row exists. A missing column (index -1) leaves the field as it is.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
class ReflectiveFieldValueWriter extends TypedFieldValueWriter<ActiveRecord> {

    // The typed overloads set this field. The cursor-based write uses its own field parameter
    // instead, which may be a different field.
    private final Field field;

    ReflectiveFieldValueWriter(DataType type, Field field) {
        super(type);
        this.field = field;
    }

    @Override
    public void write(final ActiveRecord activeRecord, final Field field, String columnName, final int columnIndex,
            final Cursor cursor, SQLiteDatabase db) throws Exception {
        // An index of -1 means the cursor has no such column; returning here keeps whatever value
        // the field already has.
        if (columnIndex < 0) {
            return;
        }
        if (cursor.isNull(columnIndex)) {
            field.set(activeRecord, null);
        } else if (type == DataType.FOREIGN_KEY) {
            // The referenced class comes from the field's declared type, and the new instance gets
            // the column value as its _id.
            ActiveRecord other = DatabaseUtils.newInstance((Class<? extends ActiveRecord>) field.getType());
            other._id = cursor.getLong(columnIndex);
            // An eager reference is loaded now, and that load can go on into the loaded record's
            // own eager references. A lazy one keeps an instance with only _id set.
            if (!DatabaseUtils.shouldBeLazyLoaded(field)) {
                other = (ActiveRecord) other.load(db);
            }
            field.set(activeRecord, other);
        } else {
            super.write(activeRecord, field, columnName, columnIndex, cursor, db);
        }
    }

    // Wraps the checked IllegalAccessException in an unchecked one, so the typed overloads need no
    // throws clause.
    private void set(ActiveRecord activeRecord, Object value) {
        try {
            field.set(activeRecord, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("DbColumn fields must be publicly accessible.", e);
        }
    }

    @Override
    public void write(final ActiveRecord activeRecord, final Date value) {
        set(activeRecord, value);
    }

    @Override
    public void write(final ActiveRecord activeRecord, final String value) {
        set(activeRecord, value);
    }

    @Override
    public void write(final ActiveRecord activeRecord, final Integer value) {
        set(activeRecord, value);
    }

    @Override
    public void write(final ActiveRecord activeRecord, final Double value) {
        set(activeRecord, value);
    }

    @Override
    public void write(final ActiveRecord activeRecord, final Long value) {
        set(activeRecord, value);
    }

    @Override
    public void write(final ActiveRecord activeRecord, final Float value) {
        set(activeRecord, value);
    }

    @Override
    public void write(final ActiveRecord activeRecord, final Short value) {
        set(activeRecord, value);
    }

    @Override
    public void write(final ActiveRecord activeRecord, final Boolean value) {
        set(activeRecord, value);
    }
}
