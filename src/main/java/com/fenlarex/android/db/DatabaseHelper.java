package com.fenlarex.android.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("rawtypes")
public abstract class DatabaseHelper extends SQLiteOpenHelper {
    private final static String TAG = DatabaseHelper.class.getName();
    
    /**
     * Keyed by the referenced class's full name. Each list holds the constraints of fields in
     * other model classes that point at that class.
     */
    private static Map<String, List<Constraint>> deleteConstraints = new HashMap<String, List<Constraint>>();
    /**
     * Keyed by table name and in field order, with the _id field left out.
     */
    private static Map<String, List<ColumnDefinition>> columnDefinitions = new HashMap<String, List<ColumnDefinition>>();

    /**
     * Built lazily from columnDefinitions. The outer key is the table name and the inner key is
     * the Java field name. This class never clears it.
     */
    private static Map<String, HashMap<String, ColumnDefinition>> columnDefinitionsCache = 
    	new HashMap<String, HashMap<String, ColumnDefinition>>();
    
    /**
     * Defaults that stay in place until setSQLiteVersions overwrites them.
     */
    public static int SQLiteMajorVersion = 3, SQLiteMinorVersion = 4, SQLiteBuildVersion = 0;
    
    /**
     * Static, so each helper's initialize overwrites the value seen by all callers, including
     * ColumnDefinition fragments.
     */
    public static ForeignKeySupport foreignKeySupport = ForeignKeySupport.NOT_SUPPORTED;
    
    private boolean shouldCreateTables = false;
    
    private boolean initialized = false;
    
    Class<? extends ActiveRecord>[] activeRecordClasses;
    
    public DatabaseHelper(Context context, String dbName, int version,
            Class<? extends ActiveRecord>... activeRecordClasses) {
        super(context, dbName, null, version);
        this.activeRecordClasses = activeRecordClasses;
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        
        // Mark that the tables need to be created on open
        shouldCreateTables = true;
    }

    /**
     * Creates a throwaway instance of each class through its no-arg constructor, only to call its
     * onCreate. The first failure is wrapped in RuntimeException and stops the remaining classes.
     */
    void createActiveRecordTables(SQLiteDatabase db) throws RuntimeException {
        if (activeRecordClasses != null) {
            for (Class<? extends ActiveRecord> clazz : activeRecordClasses) {
                try {
                    clazz.newInstance().onCreate(db);
                } catch (Throwable ex) {
                    throw new RuntimeException(ex);
                }
            }
        }
    }
    
    /*
     * Hook called after the ActiveRecord tables have been created.
     */
    public void afterActiveRecordTablesCreated(SQLiteDatabase db) {        
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (activeRecordClasses != null) {
            for (Class<? extends ActiveRecord> clazz : activeRecordClasses) {
                try {
                    clazz.newInstance().onUpgrade(db, oldVersion, newVersion);
                } catch (Throwable ex) {
                    throw new RuntimeException(ex);
                }
            }
        }
        afterActiveRecordTablesUpgraded(db, oldVersion, newVersion);
    }
    
    /*
     * Hook for subclasses to add custom upgrade steps.
     */
    public void afterActiveRecordTablesUpgraded(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
    
    private void buildColumnDefinitionMap() {
        for (Class c : activeRecordClasses) {
            String tableName = DatabaseUtils.getTableName(c);
            // Tables already in the static map are skipped, so a second helper over the same
            // classes does not add duplicate definitions.
            if (columnDefinitions.get(tableName) == null) {
                for (Field field : DatabaseUtils.getColumnFields(c)) { 
                    // Filter out _id.
                    if (field.getName().equals("_id")) {
                        continue;
                    } 
                    addColumnDefinition(tableName, new ColumnDefinition(field));
                }
            }
        }
    }

    private void addColumnDefinition(String tableName, ColumnDefinition definition) {
        List<ColumnDefinition> definitions = columnDefinitions.get(tableName);
        if (definitions == null) {
            definitions = new ArrayList<ColumnDefinition>();
            columnDefinitions.put(tableName, definitions);
        }
        definitions.add(definition);
    }
    
    public static List<ColumnDefinition> getColumnDefinitions(ActiveRecord instance) {
        String tableName = DatabaseUtils.getTableName(instance.getClass());
        return columnDefinitions.get(tableName);
    }
    
    /**
     * Matches the given names against column names, not field names, and keeps the table's column
     * order. Names that match no column are ignored.
     */
    public static List<ColumnDefinition> getColumnDefinitions(ActiveRecord instance, String... columnNames){
    	String tableName = DatabaseUtils.getTableName(instance.getClass());
    	List<String> nameList = Arrays.asList(columnNames);
    	List<ColumnDefinition> all = columnDefinitions.get(tableName);
    	List<ColumnDefinition> subset = new  ArrayList<ColumnDefinition>();
    	for(ColumnDefinition cd : all){
    		if(nameList.contains(cd.getName())){
    			subset.add(cd);
    		}
    	}
        return subset;
    }
    
    /**
     * Keyed by Java field name. It is built from getColumnDefinitions on the first request for a
     * table and returned from the cache afterwards.
     */
    public static HashMap<String, ColumnDefinition> getColumnDefinitionsMap(ActiveRecord instance) {
    	String tableName = DatabaseUtils.getTableName(instance.getClass());
    	HashMap<String, ColumnDefinition> columnDefMap = columnDefinitionsCache.get(tableName);
    	
    	if (columnDefMap == null)
    	{
    		columnDefMap = new HashMap<String, ColumnDefinition>();
    		List<ColumnDefinition> colDefs = getColumnDefinitions(instance);
    		
    		for (ColumnDefinition columnDef : colDefs) {
				columnDefMap.put(columnDef.fieldName, columnDef);
			}
    		
    		columnDefinitionsCache.put(tableName, columnDefMap);
    	}
    	
    	return columnDefMap;
    }

    private void buildConstraintMaps(SQLiteDatabase db) {
        // When foreignKeySupport is FULL, this helper adds no delete constraints, and
        // getDeleteConstraints returns only what earlier helpers stored.
        if (foreignKeySupport != ForeignKeySupport.FULL) {
            buildDeleteConstraintMap(db);
        } 
    }
    
    private void buildDeleteConstraintMap(SQLiteDatabase db) {
        Constraint newConstraint;
        for (Class targetTableClass : activeRecordClasses) {
            for (Field field : DatabaseUtils.getForeignKeyFields(targetTableClass)) {
                Class foreignTableClass = field.getType();
                DbColumn annotation = field.getAnnotation(DbColumn.class);
                // cascadeDelete is tested before cascadeSetNull, so a field with both flags gets a
                // cascade-delete constraint. A field with neither gets a plain
                // DeleteForeignKeyConstraint.
                if (annotation.cascadeDelete()) {
                    newConstraint = new CascadeDeleteForeignKeyConstraint(targetTableClass, field);
                } else if (annotation.cascadeSetNull()) {
                    newConstraint = new CascadeSetNullForeignKeyConstraint(targetTableClass, field);
                } else {
                    newConstraint = new DeleteForeignKeyConstraint(targetTableClass, field);
                }
                // Stored under the referenced class's name, so that deleting a record of that
                // class can look up the fields that point at it.
                addDeleteConstraint(foreignTableClass.getName(), newConstraint);
            }
        }
    }
    
    private void addDeleteConstraint(String clazzName, Constraint newConstraint) {
        List<Constraint> foreignKeys = deleteConstraints.get(clazzName);
        if (foreignKeys == null) {
            foreignKeys = new ArrayList<Constraint>();
            deleteConstraints.put(clazzName, foreignKeys);
        }
        // The map is static, so a later helper for the same classes finds its constraints there.
        for (Constraint constraint : foreignKeys) {
            // A constraint counts as a duplicate when it has the same target class and an equal
            // field, whatever its kind.
            if (constraint.targetTableClass == newConstraint.targetTableClass && constraint.field.equals(newConstraint.field)) return;
        }
        foreignKeys.add(newConstraint);
    }

    /**
     * Returns null when no model class references this instance's class.
     */
    public static List<Constraint> getDeleteConstraints(ActiveRecord instance) {
        Class clazz = instance.getClass();
        return deleteConstraints.get(clazz.getName());
    }

    @Override
    public final void onOpen(SQLiteDatabase db) {
        
        if (shouldCreateTables == true) {
            // Reset flag so table creation does not occur on every open attempt
            shouldCreateTables = false;
            if (!initialized) {
                // Initialization must precede table creation, because creation depends on the
                // introspected foreign key support.
                initialize(db);
            }
            createActiveRecordTables(db);
            
            afterActiveRecordTablesCreated(db);
        } else if (!initialized) {
            initialize(db);
        }
        
        // Set PRAGMA
        db.execSQL("PRAGMA synchronous=OFF");
        
        // SQLite's foreign_keys setting belongs to the connection, so it has to be reapplied on
        // each writable open when enforcement is available.
        if (!db.isReadOnly() && supportsForeignKeyConstraints()) {
            // Enable foreign key constraints
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }
    
    private void initialize(SQLiteDatabase db) {
        
        // buildConstraintMaps reads foreignKeySupport, so introspection has to come before it.
        initialized = true;
        
        introspectDatabaseIfRequired(db);
        
        buildConstraintMaps(db);
        
        buildColumnDefinitionMap();
    }
    
    public static boolean supportsForeignKeyConstraints() {
        return (foreignKeySupport == ForeignKeySupport.FULL);
    }
    
    /**
     * A missing major part keeps the previous major value, while missing minor or build parts
     * become 0. For example, {3, 7} sets 3.7.0.
     */
    void setSQLiteVersions(int... versionNumbers) {
        if (versionNumbers.length > 0) {
            SQLiteMajorVersion = versionNumbers[0];
        }
        if (versionNumbers.length > 1) {
            SQLiteMinorVersion = versionNumbers[1];
        } else {
            SQLiteMinorVersion = 0;
        }
        if (versionNumbers.length > 2) {
            SQLiteBuildVersion = versionNumbers[2];
        } else {
            SQLiteBuildVersion = 0;
        }
        Log.i(TAG, "Set SQLite version to: " + SQLiteMajorVersion + "." +
                SQLiteMinorVersion + "." + SQLiteBuildVersion);
    }
    
    protected void introspectDatabaseIfRequired(SQLiteDatabase db) {
        setSQLiteVersions(introspectSQLiteVersion(db));
        foreignKeySupport = introspectForeignKeySupport(db);
    }
    
    ForeignKeySupport introspectForeignKeySupport(SQLiteDatabase db) {
        ForeignKeySupport fkSupport = ForeignKeySupport.NOT_SUPPORTED;
        
        db.execSQL("PRAGMA foreign_keys=ON;");

        Cursor cursor = db.rawQuery("PRAGMA foreign_keys", null);
        boolean isFkOn = false;
        if (cursor.moveToFirst()) {
            isFkOn = cursor.getInt(0) == 1;
            if (isFkOn) {
                fkSupport = ForeignKeySupport.FULL;
            } else {
                fkSupport = ForeignKeySupport.DECLARATIONS;
            }
        }
        Log.i(TAG, "SQLite installed supports foreign keys: " + fkSupport);
        
        if (cursor.isClosed() == false) {
            cursor.close();
        }
        
        return fkSupport;
    }
    
    @Override
    public void close() {
        
        // Closes the ActiveRecord prepared statements before the database itself is closed.
        ActiveRecord.closeAllPreparedStatements();
        
        super.close();
    }
    
    int[] introspectSQLiteVersion(SQLiteDatabase db) {
        // sqlite_version() returns a single row, for example "3.7.11". Every row is concatenated
        // anyway, and an empty result parses to an empty array.
        Cursor cursor = db.rawQuery("select sqlite_version() AS sqlite_version", null);
        
        StringBuilder builder = new StringBuilder();
        while (cursor.moveToNext()) {
            builder.append(cursor.getString(0));
        }
        cursor.close();
        
        return parseVersionNumbersFromVersionString(builder.toString());
    }
    
    /**
     * Splits on dots and parses each part. For example, "3.7.11" gives {3, 7, 11}. A null or empty
     * string gives an empty array, and a non-numeric part throws NumberFormatException.
     */
    int[] parseVersionNumbersFromVersionString(String versionString) {
        int[] versionNumbers = new int[] { };
        if ((versionString != null) && (versionString.length() > 0)) {
            String[] versionNumbersStr = versionString.split("\\.");
            versionNumbers = new int[versionNumbersStr.length];
            int i = 0;
            for (String str : versionNumbersStr) {
                versionNumbers[i] = Integer.parseInt(str);
                i++;
            }
        }
        return versionNumbers;
    }
}
