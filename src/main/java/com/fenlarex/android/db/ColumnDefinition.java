/*
 * Describes one database column of an ActiveRecord model, built from a field that carries a
 * DbColumn annotation. Each instance reads its field's value by reflection through
 * DatabaseUtils.getObject using the Java field name, and writes that value under the column name
 * in one of three forms: a binding on an SQLiteStatement, an entry in ContentValues, or an
 * equality or IS NULL condition in a WHERE clause. It also emits the column's CREATE TABLE
 * fragment and its FOREIGN KEY constraint fragment. The field's DataType picks the branch each of
 * these methods takes.
 */
package com.fenlarex.android.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.Date;

class ColumnDefinition implements Comparable<ColumnDefinition> {
    private static final String TAG =
        ColumnDefinition.class.getSimpleName();

    /**
     * The reflected field itself. Value reads go through fieldName, not through this object.
     */
    Field field;
    String fieldName;
    String name;
    /**
     * Chosen from the field's declared class name. Every insert and append method switches on it,
     * and it also gives the SQLite type used in CREATE TABLE.
     */
    DataType type;
    /**
     * Set only for FOREIGN_KEY columns. A non-null value is one of the conditions for
     * appendForeignKeyConstraintFragment to emit anything.
     */
    String foreignTableName;
    boolean isPrimaryKey = false;
    /**
     * When both cascade flags are true, appendForeignKeyConstraintFragment emits only ON DELETE
     * CASCADE, because cascadeDelete is tested first.
     */
    boolean cascadeDelete = false;
    boolean cascadeSetNull = false;
    
    FieldValueWriter writer;
    
    /**
     * Leaves every field at its default, so name and type stay null until setName and setType are
     * called. While either is null, appendCreateStatementFragment appends nothing.
     */
    ColumnDefinition() {
    
    }
    
    public ColumnDefinition(DbColumn dbColumn, Field field) {
        initialize(dbColumn, field);
    }

    ColumnDefinition(Field field) {
        // Fails fast with IllegalArgumentException when the field has no DbColumn annotation, so a
        // definition never exists without annotation flags.
        Annotation annotation = field.getAnnotation(DbColumn.class);
        if (annotation == null || !(annotation instanceof DbColumn)) {
            throw new IllegalArgumentException("The specified field must have a DbColumn annotation.");
        }
        initialize((DbColumn) annotation, field);
    }
    
    public boolean isPrimaryKey() {
        return isPrimaryKey;
    }

    /**
     * fieldName is the Java field name and is used for reflection reads. name is the column name
     * from DatabaseUtils and is used for ContentValues keys, WHERE clauses and CREATE TABLE.
     */
    private void initialize(DbColumn annotation, Field field) {
        this.field = field;
        fieldName = field.getName();
        name = DatabaseUtils.getColumnNameFromField(field);
        // Matches the field's class name against DataType. For example, a field of type
        // java.lang.Integer becomes INTEGER, and a field whose class is not listed, such as
        // another model class, becomes FOREIGN_KEY.
        type = DataType.getTypeForJavaType(field.getType().getName());
        if (type == DataType.FOREIGN_KEY) {
            // Resolves the referenced class's table name once, at construction, for later use in
            // constraint fragments.
            foreignTableName = getForeignKeyTableName(field);
        }
        isPrimaryKey = annotation.primaryKey();
        cascadeDelete = annotation.cascadeDelete();
        cascadeSetNull = annotation.cascadeSetNull();
    }

    @SuppressWarnings("rawtypes")
    private String getForeignKeyTableName(Field field) {
        Class type = field.getType();
        try {
            return DatabaseUtils.getTableName(type);
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to get table name for foreign key field: " + field.getName(), e);
        }
    }

    @SuppressWarnings("rawtypes")
    boolean isActiveRecord(Class type) {
        boolean result = ActiveRecord.class.isAssignableFrom(type);
        if (!result) {
            Class superClass = type.getSuperclass();
            if (superClass != null) {
                result = isActiveRecord(superClass);
            }
        }
        return result;
    }

    @SuppressWarnings("rawtypes")
    public void insertInstanceValueIntoPreparedStatement(ActiveRecord instance, SQLiteStatement statement, int index)
        throws DatabaseException {
        try {
            switch (type) {
                case INTEGER:
                    Integer iValue = DatabaseUtils.getObject(instance, fieldName);
                    if (iValue != null) {
                        DbHelper.bindInteger(statement, index, iValue);
                    }
                    break;
                case DOUBLE:
                    Double dValue = DatabaseUtils.getObject(instance, fieldName);
                    if (dValue != null) {
                        DbHelper.bindDouble(statement, index, dValue);
                    }
                    break;
                case DATE:
                    Date dateValue = DatabaseUtils.getObject(instance, fieldName);
                    if (dateValue != null) {
                        DbHelper.bindDate(statement, index, dateValue);
                    }
                    break;
                case LONG:
                    Long lValue = DatabaseUtils.getObject(instance, fieldName);
                    if (lValue != null) {
                        DbHelper.bindLong(statement, index, lValue);
                    }
                    break;
                case SHORT:
                    Short sValue = DatabaseUtils.getObject(instance, fieldName);
                    if (sValue != null) {
                        DbHelper.bindShort(statement, index, sValue);
                    }
                    break;
                case FLOAT:
                    Float fValue = DatabaseUtils.getObject(instance, fieldName);
                    if (fValue != null) {
                        DbHelper.bindFloat(statement, index, fValue);
                    }
                    break;
                case STRING:
                    String stringValue = DatabaseUtils.getObject(instance, fieldName);
                    if (stringValue != null) {
                        DbHelper.bindString(statement, index, stringValue);
                    }
                    break;
                case BOOLEAN:
                    Boolean bValue = DatabaseUtils.getObject(instance, fieldName);
                    if (bValue != null) {
                        DbHelper.bindBoolean(statement, index, bValue);
                    }
                    break;
                case FOREIGN_KEY:
                    // A referenced record is passed whole to DbHelper.bindActiveRecord, which
                    // decides what gets bound for it. ONE_TO_MANY_CURSOR columns bind nothing.
                    ActiveRecord other = DatabaseUtils.getObject(instance, fieldName);
                    if (other != null) {
                        DbHelper.bindActiveRecord(statement, index, other);
                    }
                    break;
                case ONE_TO_MANY_CURSOR:
                    // skip this value
                    break;
            }
        } catch (IllegalAccessException e) {
            // Reflection access failures become DatabaseException. A NullPointerException raised
            // while reading is only logged at info level, which leaves this column unbound and
            // lets the caller carry on.
            throw new DatabaseException("DbColumn fields must be publicly accessible.", e);
        } catch (NullPointerException e) {
            Log.i(TAG, "Value not found for field " + fieldName);
        }
    }
    
    @SuppressWarnings("rawtypes")
    public void insertInstanceValueIntoContentValues(ActiveRecord instance, ContentValues values) 
        throws DatabaseException {
        try {
            switch (type) {
                case INTEGER:
                    Integer iValue = DatabaseUtils.getObject(instance, fieldName);
                    values.put(name, iValue);
                    break;
                case DOUBLE:
                    Double dValue = DatabaseUtils.getObject(instance, fieldName);
                    values.put(name, dValue);
                    break;
                case DATE:
                    Date dateValue = DatabaseUtils.getObject(instance, fieldName);
                    if (dateValue != null) {
                        // Dates are stored as epoch milliseconds. For example, a Date one second
                        // after the epoch is stored as 1000.
                        values.put(name, dateValue.getTime());
                    } else {
                        // The cast picks the put(String, Long) overload. A bare null would match
                        // several put overloads and would not compile.
                        values.put(name, (Long) null);
                    }
                    break;
                case LONG:
                    Long lValue = DatabaseUtils.getObject(instance, fieldName);
                    values.put(name, lValue);
                    break;
                case SHORT:
                    Short sValue = DatabaseUtils.getObject(instance, fieldName);
                    values.put(name, sValue);
                    break;
                case FLOAT:
                    Float fValue = DatabaseUtils.getObject(instance, fieldName);
                    values.put(name, fValue);
                    break;
                case STRING:
                    String stringValue = DatabaseUtils.getObject(instance, fieldName);
                    values.put(name, stringValue);
                    break;
                case BOOLEAN:
                    Boolean bValue = DatabaseUtils.getObject(instance, fieldName);
                    values.put(name, bValue);
                    break;
                case FOREIGN_KEY:
                    ActiveRecord other = DatabaseUtils.getObject(instance, fieldName);
                    if (other != null) {
                        // A referenced record is stored as its id. A null reference is stored as a
                        // null Long.
                        values.put(name, other.getId());
                    } else {
                        values.put(name, (Long) null);
                    }
                    break;
                case ONE_TO_MANY_CURSOR:
                    // Do nothing, this is not stored in the DB.
                    break;
            }
        } catch (IllegalAccessException e) {
            throw new DatabaseException("DbColumn fields must be publicly accessible.", e);
        } catch (NullPointerException e) {
            Log.i(TAG, "Value not found for field " + fieldName);
        }
    }

    @SuppressWarnings("rawtypes")
    public void appendWhereClauseInstanceValueIntoBuilder(ActiveRecord instance, StringBuilder builder, boolean addNull) 
    throws DatabaseException {
        try {
            switch (type) {
                case INTEGER:
                case DOUBLE:
                case LONG:
                case SHORT:
                case FLOAT:
                    appendNonStringWhereClause(instance, builder, addNull);
                    break;
                case DATE:
                    // dates stored as ints
                    Date dateValue = DatabaseUtils.getObject(instance, fieldName);
                    String dateString = null;
                    if (dateValue != null) {
                        dateString = Long.toString(dateValue.getTime());
                    }
                    appendNonStringWhereClause(builder, addNull, dateString);
                    break;
                case STRING:
                    appendStringWhereClause(instance, builder, addNull);
                    break;
                case BOOLEAN:
                    appendBooleanWhereClause(instance, builder, addNull);
                    break;
                case FOREIGN_KEY:
                    // Both a missing referenced record and a record whose id is null are treated
                    // as a null value.
                    ActiveRecord other = DatabaseUtils.getObject(instance, fieldName);
                    Long value = null;
                    if (other != null) {
                        Long id = other.getId();
                        if (id != null) {
                            value = id.longValue();
                        }
                    }
                    String idString = null;
                    if (value != null) {
                        idString = value.toString();
                    }
                    appendNonStringWhereClause(builder, addNull, idString);
                    break;
                case ONE_TO_MANY_CURSOR:
                    // Do nothing, this is not stored in the DB.
                    break;
            }
        } catch (IllegalAccessException e) {
            throw new DatabaseException("DbColumn fields must be publicly accessible.", e);
        } catch (NullPointerException e) {
            Log.i(TAG, "Value not found for field " + fieldName);
        }
    }

    @SuppressWarnings("rawtypes")
    void appendStringWhereClause(ActiveRecord instance, StringBuilder builder, boolean addNull)
            throws IllegalAccessException {
        String stringValue = DatabaseUtils.getObject(instance, fieldName);
        if (stringValue != null) {
            String escaped = android.database.DatabaseUtils.sqlEscapeString(stringValue);
            appendAndStatementIfHasContent(builder);
            builder.append(name);
            builder.append(" = ");
            builder.append(escaped);
        } else if(addNull == true) {
            appendAndStatementIfHasContent(builder);
            builder.append(name);
            builder.append(" IS NULL");
        }
    }
    
    @SuppressWarnings("rawtypes")
    void appendNonStringWhereClause(ActiveRecord instance, StringBuilder builder, boolean addNull)
            throws IllegalAccessException {
        Object value = DatabaseUtils.getObject(instance, fieldName);
        String valueString = null;
        if (value != null) {
            valueString = value.toString();
        }
        appendNonStringWhereClause(builder, addNull, valueString);
    }

    /**
     * Shared tail of the non-string paths. valueString must already be a valid SQL literal, and
     * null means the value is absent.
     */
    private void appendNonStringWhereClause(StringBuilder builder, boolean addNull, String valueString) {
        if (valueString != null) {
            appendAndStatementIfHasContent(builder);
            builder.append(name);
            builder.append(" = ");
            builder.append(valueString);
        } else if (addNull == true) {
            appendAndStatementIfHasContent(builder);
            builder.append(name);
            builder.append(" IS NULL");
        }
    }

    @SuppressWarnings("rawtypes")
    void appendBooleanWhereClause(ActiveRecord instance, StringBuilder builder, boolean addNull)
            throws IllegalAccessException {
        Boolean bValue = DatabaseUtils.getObject(instance, fieldName);
        String valueString = null;
        if (bValue != null) {
            // Writes "1" when the value is the Boolean.TRUE instance and "0" otherwise, matching
            // the INTEGER storage of booleans.
            valueString = bValue == Boolean.TRUE ? "1" : "0";
        }
        appendNonStringWhereClause(builder, addNull, valueString);
    }

    /**
     * An empty builder means this is the first condition, so no " AND " prefix is added.
     */
    void appendAndStatementIfHasContent(StringBuilder builder) {
        if (builder.length() > 0) {
            builder.append(" AND ");
        }
    }
    
    /**
     * Appends, for example, "title TEXT", or "id INTEGER PRIMARY KEY" when the column is the
     * primary key. No separator is added, so the caller must insert the commas between columns.
     */
    public StringBuilder appendCreateStatementFragment(StringBuilder builder) {
        String columnName = this.getName();
        DataType dataType = this.getType();
        if ((columnName != null) &&
            (dataType != null)) {
            builder.append(columnName);
            builder.append(" ");
            builder.append(dataType.sqliteType());
            if (isPrimaryKey) {
                builder.append(" PRIMARY KEY");
            }
        }
        return builder;
    }

    /**
     * Emits nothing unless foreignKeySupport is FULL and this column has a foreign table. The
     * leading ", " lets the fragment follow the column list. For example, column owner referencing
     * table users with cascadeDelete gives ", FOREIGN KEY(owner) REFERENCES users(_id) ON DELETE
     * CASCADE".
     */
    public StringBuilder appendForeignKeyConstraintFragment(StringBuilder builder) {
        if(DatabaseHelper.supportsForeignKeyConstraints() 
            && (foreignTableName != null) && (name != null)) {
            builder.append(", ");
            builder.append("FOREIGN KEY(");
            builder.append(this.getName());
            builder.append(")");
            builder.append(" REFERENCES ");
            builder.append(foreignTableName);
            builder.append("(_id)");
            if (cascadeDelete) {
                builder.append(" ON DELETE CASCADE");
            } else if (cascadeSetNull) {
                builder.append(" ON DELETE SET NULL");
            }
        }
        return builder;
    }
    
    public String getName() {
        return name;
    }

    public DataType getType() {
        return type;
    }    

    @Override
    public int compareTo(ColumnDefinition another) {
        return this.name.compareTo(another.getName());
    }


    void setName(String name) {
        this.name = name;
    }

    void setType(DataType type) {
        this.type = type;
    }

    void setForeignTableName(String foreignTableName) {
        this.foreignTableName = foreignTableName;
    }

    void setPrimaryKey(boolean isPrimaryKey) {
        this.isPrimaryKey = isPrimaryKey;
    }

}
