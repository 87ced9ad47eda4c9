package com.fenlarex.android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base class of every persisted record. Each public field annotated with DbColumn is a column of
 * the class's table (see DatabaseUtils.getTableName); _id is the row id, null until the record is
 * saved. T is the record's own class, as in {@code class Issue extends ActiveRecord<Issue>}.
 * Subclasses need a public no-argument constructor.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public abstract class ActiveRecord<T> {

    @DbColumn(primaryKey = true)
    public Long _id;

    /**
     * Column definitions per class: the ones DatabaseHelper built for the class's table, when it
     * has, limited to the class's own fields and completed from them.
     */
    private static final Map<Class, List<ColumnDefinition>> classColumns = new HashMap<Class, List<ColumnDefinition>>();

    /**
     * One compiled INSERT per class, valid only for statementsDb; a save on another database
     * closes them all first.
     */
    private static final Map<Class, SQLiteStatement> insertStatements = new HashMap<Class, SQLiteStatement>();

    private static SQLiteDatabase statementsDb;

    private static final Field idField;

    private static final FieldValueWriter idWriter;

    static {
        try {
            idField = ActiveRecord.class.getField("_id");
        } catch (NoSuchFieldException e) {
            throw new ExceptionInInitializerError(e);
        }
        idWriter = new ReflectiveFieldValueWriter(DataType.LONG, idField);
    }

    public Long getId() {
        return _id;
    }

    String getTableName() {
        return DatabaseUtils.getTableName(getClass());
    }

    /**
     * The stored columns of this class, _id and one-to-many cursors left out.
     */
    List<ColumnDefinition> getColumns() {
        synchronized (classColumns) {
            List<ColumnDefinition> result = classColumns.get(getClass());
            if (result == null) {
                List<ColumnDefinition> known = DatabaseHelper.getColumnDefinitions(this);
                result = new ArrayList<ColumnDefinition>();
                for (Field field : DatabaseUtils.getColumnFields(this)) {
                    if (field.getName().equals("_id")) {
                        continue;
                    }
                    ColumnDefinition definition = null;
                    if (known != null) {
                        for (ColumnDefinition candidate : known) {
                            if (field.equals(candidate.field)) {
                                definition = candidate;
                            }
                        }
                    }
                    if (definition == null) {
                        definition = new ColumnDefinition(field);
                    }
                    if (definition.getType().sqliteType() != null) {
                        result.add(definition);
                    }
                }
                classColumns.put(getClass(), result);
            }
            return result;
        }
    }

    /**
     * Creates the table if it does not exist, then adds any of this class's columns it lacks (an
     * augmented class, or a class that gained fields). A column added that way carries its
     * foreign-key reference inline instead of as a table constraint. Another column marked
     * primaryKey would clash with _id.
     */
    public void onCreate(SQLiteDatabase db) {
        String table = getTableName();
        List<ColumnDefinition> columns = getColumns();
        StringBuilder builder = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
        builder.append(table).append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (ColumnDefinition column : columns) {
            builder.append(", ");
            column.appendCreateStatementFragment(builder);
        }
        for (ColumnDefinition column : columns) {
            column.appendForeignKeyConstraintFragment(builder);
        }
        builder.append(")");
        db.execSQL(builder.toString());

        Set<String> existing = new HashSet<String>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        try {
            while (cursor.moveToNext()) {
                existing.add(cursor.getString(cursor.getColumnIndex("name")));
            }
        } finally {
            cursor.close();
        }
        for (ColumnDefinition column : columns) {
            if (!existing.contains(column.getName())) {
                builder.setLength(0);
                builder.append("ALTER TABLE ").append(table).append(" ADD COLUMN ");
                column.appendCreateStatementFragment(builder);
                if (column.foreignTableName != null && DatabaseHelper.supportsForeignKeyConstraints()) {
                    builder.append(" REFERENCES ").append(column.foreignTableName).append("(_id)");
                    if (column.cascadeDelete) {
                        builder.append(" ON DELETE CASCADE");
                    } else if (column.cascadeSetNull) {
                        builder.append(" ON DELETE SET NULL");
                    }
                }
                db.execSQL(builder.toString());
            }
        }
    }

    /**
     * Keeps the rows: creates the table when missing and adds the columns it lacks.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

    /**
     * Inserts the record when _id is null or no row has that _id yet, otherwise updates its row,
     * writing nulls too. Returns the row id, which is also set in _id.
     */
    public long save(SQLiteDatabase db) throws DatabaseException {
        List<ColumnDefinition> columns = getColumns();
        try {
            if (_id != null) {
                ContentValues values = new ContentValues();
                values.put("_id", _id);
                for (ColumnDefinition column : columns) {
                    column.insertInstanceValueIntoContentValues(this, values);
                }
                if (db.update(getTableName(), values, "_id = ?", new String[] { _id.toString() }) > 0) {
                    return _id;
                }
            }
            synchronized (insertStatements) {
                SQLiteStatement statement = getInsertStatement(db, columns);
                // A null value binds nothing, so bindings left from the last insert must go.
                statement.clearBindings();
                DbHelper.bindLong(statement, 1, _id);
                int index = 2;
                for (ColumnDefinition column : columns) {
                    column.insertInstanceValueIntoPreparedStatement(this, statement, index++);
                }
                long id = statement.executeInsert();
                if (id == -1) {
                    throw new DatabaseException("Failed to insert into " + getTableName());
                }
                _id = id;
            }
            return _id;
        } catch (SQLException e) {
            throw new DatabaseException(e);
        }
    }

    private SQLiteStatement getInsertStatement(SQLiteDatabase db, List<ColumnDefinition> columns) {
        if (db != statementsDb) {
            closeAllPreparedStatements();
            statementsDb = db;
        }
        SQLiteStatement statement = insertStatements.get(getClass());
        if (statement == null) {
            StringBuilder builder = new StringBuilder("INSERT INTO ");
            builder.append(getTableName()).append(" (_id");
            for (ColumnDefinition column : columns) {
                builder.append(", ").append(column.getName());
            }
            builder.append(") VALUES (?");
            for (int i = 0; i < columns.size(); i++) {
                builder.append(", ?");
            }
            builder.append(")");
            statement = db.compileStatement(builder.toString());
            insertStatements.put(getClass(), statement);
        }
        return statement;
    }

    public static void closeAllPreparedStatements() {
        synchronized (insertStatements) {
            for (SQLiteStatement statement : insertStatements.values()) {
                statement.close();
            }
            insertStatements.clear();
            statementsDb = null;
        }
    }

    /**
     * Deletes the record's row. Unless SQLite enforces foreign keys, the delete constraints of
     * this class are then applied in the same transaction, so a refused delete (DatabaseException)
     * undoes the cascades already run. Returns false when there was no such row.
     */
    public boolean delete(SQLiteDatabase db) throws DatabaseException {
        if (_id == null) {
            return false;
        }
        db.beginTransaction();
        try {
            // The row goes first, as in SQLite, so cycles of cascades end.
            int count = db.delete(getTableName(), "_id = ?", new String[] { _id.toString() });
            if (DatabaseHelper.foreignKeySupport != ForeignKeySupport.FULL) {
                List<Constraint> constraints = DatabaseHelper.getDeleteConstraints(this);
                if (constraints != null) {
                    for (Constraint constraint : constraints) {
                        constraint.apply(db, this);
                    }
                }
            }
            db.setTransactionSuccessful();
            return count > 0;
        } catch (SQLException e) {
            throw new DatabaseException(e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Sets _id and every column from the cursor's current row, and gives each one-to-many field a
     * cursor over the records that reference this one.
     */
    public void populateFromCursor(SQLiteDatabase db, Cursor cursor) throws DatabaseException {
        try {
            idWriter.write(this, idField, "_id", cursor.getColumnIndex("_id"), cursor, db);
            for (ColumnDefinition column : getColumns()) {
                if (column.writer == null) {
                    column.writer = new ReflectiveFieldValueWriter(column.getType(), column.field);
                }
                column.writer.write(this, column.field, column.getName(), cursor.getColumnIndex(column.getName()),
                        cursor, db);
            }
            for (Field field : DatabaseUtils.getOneToManyCursorFields(this)) {
                field.set(this, new OneToManyCursor(db, field, this));
            }
        } catch (DatabaseException e) {
            throw e;
        } catch (Exception e) {
            throw new DatabaseException(e);
        }
    }

    /**
     * Reads this record's row by _id, e.g. to fill a lazily loaded reference. Returns this record,
     * or null when no row has its _id.
     */
    public T load(SQLiteDatabase db) throws DatabaseException {
        Cursor cursor = db.query(getTableName(), null, "_id = ?", new String[] { String.valueOf(_id) },
                null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            populateFromCursor(db, cursor);
            return (T) this;
        } finally {
            cursor.close();
        }
    }

    public static <R extends ActiveRecord> R findById(SQLiteDatabase db, Class<R> clazz, long id)
            throws DatabaseException {
        R record = (R) DatabaseUtils.newInstance(clazz);
        record._id = id;
        return (R) record.load(db);
    }

    public static <R extends ActiveRecord> List<R> findAll(SQLiteDatabase db, Class<R> clazz)
            throws DatabaseException {
        return find(db, clazz, null);
    }

    /**
     * The records whose columns equal every non-null column of example; its _id is ignored.
     */
    public static <R extends ActiveRecord> List<R> findAllByExample(SQLiteDatabase db, R example)
            throws DatabaseException {
        StringBuilder builder = new StringBuilder();
        for (ColumnDefinition column : (List<ColumnDefinition>) example.getColumns()) {
            column.appendWhereClauseInstanceValueIntoBuilder(example, builder, false);
        }
        return find(db, (Class<R>) example.getClass(), builder.length() > 0 ? builder.toString() : null);
    }

    /**
     * The first record found by findAllByExample, or null.
     */
    public static <R extends ActiveRecord> R findByExample(SQLiteDatabase db, R example) throws DatabaseException {
        List<R> records = findAllByExample(db, example);
        return records.isEmpty() ? null : records.get(0);
    }

    private static <R extends ActiveRecord> List<R> find(SQLiteDatabase db, Class<R> clazz, String where)
            throws DatabaseException {
        List<R> records = new ArrayList<R>();
        Cursor cursor = db.query(DatabaseUtils.getTableName(clazz), null, where, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                R record = (R) DatabaseUtils.newInstance(clazz);
                record.populateFromCursor(db, cursor);
                records.add(record);
            }
        } finally {
            cursor.close();
        }
        return records;
    }
}
