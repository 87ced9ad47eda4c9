package com.fenlarex.android.db;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Convenience methods for reflecting over active record classes
 *
 */
public final class DatabaseUtils {
    private static final String TAG = "DatabaseUtils";

    /**
     * Return the name of the table that the class maps to: the simple name of the
     * first class, starting at <code>clazz</code> and walking up the superclasses,
     * that has no @DbAugmentedTable annotation.
     * @param clazz
     * @return
     */
    public static String getTableName(final Class clazz) {
        if (clazz == null) throw new RuntimeException("Class must not be null");
        Class klazz = clazz;
        // Augmented classes share an ancestor's table, so climb until a class without the
        // annotation is found. Object has no annotation, so the loop always ends.
        while (klazz.getAnnotation(DbAugmentedTable.class) != null) {
            klazz = klazz.getSuperclass();
        }

        // Keep only the simple name, dropping package and outer classes: "a.b.Outer$Inner" gives
        // "Inner".
        String[] parts = klazz.getName().split("\\.");
        String table = parts[parts.length - 1];
        if (table.indexOf("$") != -1) {
            String[] split = table.split("\\$");
            table = split[split.length - 1];
        }
        return table;
    }

    public static String getColumnNameFromField(Field field) {
        return field.getName();
    }

    /**
     * Return a list of all object fields of <code>activeRecord</code> that have a DbColumn annotation.
     * @param activeRecord
     * @return
     */
    public static List<Field> getColumnFields(ActiveRecord activeRecord) {
        return getColumnFields(activeRecord.getClass());
    }

    /**
     * Return a list of all object fields of <code>clazz</code> that have a DbColumn
     * annotation.
     * @param clazz
     * @return
     */
    public static List<Field> getColumnFields(Class clazz) {
        List<Field> list = new ArrayList<Field>();
        // getFields returns public fields only, inherited ones included, so a non-public annotated
        // field is never treated as a column.
        for (Field field : clazz.getFields()) {
            if (field.getAnnotation(DbColumn.class) != null) {
                list.add(field);
            }
        }
        return list;
    }

    public static List<Field> getOneToManyCursorFields(ActiveRecord activeRecord) {
        List<Field> list = new ArrayList<Field>();
        for (Field field : activeRecord.getClass().getFields()) {
            // Matches the declared raw type exactly, so a field declared as a subclass of
            // OneToManyCursor is not picked up.
            if (OneToManyCursor.class.equals(field.getType())) {
                list.add(field);
            }
        }
        return list;
    }

    public static boolean shouldBeLazyLoaded(Field field) {
        DbColumn c = field.getAnnotation(DbColumn.class);
        if (c != null) return c.lazy();
        return false;
    }

    /**
     * Public fields only. A missing name surfaces as an unchecked RuntimeException wrapping
     * NoSuchFieldException.
     */
    static Field getFieldQuietly(ActiveRecord rec, String name) throws RuntimeException {
        try {
            return rec.getClass().getField(name);

        } catch (NoSuchFieldException nsfe) {
            throw new RuntimeException(nsfe);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T getObject(ActiveRecord rec, String name) throws IllegalAccessException, RuntimeException{
        Field field = getFieldQuietly(rec, name);
        return (T)field.get(rec);
    }


    @SuppressWarnings("unchecked")
    public static ActiveRecord newInstance(Class<? extends ActiveRecord> clazz) throws DatabaseException {
        // Needs an accessible no-argument constructor. Any Throwable, Errors included, is rethrown
        // as DatabaseException.
        try {
            return clazz.newInstance();
        } catch (Throwable t) {
            throw new DatabaseException(t);
        }
    }

    public static List<Field> getForeignKeyFields(Class clazz) {
        List<Field> list = new ArrayList<Field>();
        for (Field field : clazz.getFields()) {
            if (field.getAnnotation(DbColumn.class) != null) {
                // The column's kind is decided by the field's Java type name, not by anything on
                // the annotation.
                DataType dataType = DataType.getTypeForJavaType(field.getType().getName());
                if (DataType.FOREIGN_KEY == dataType) {
                    list.add(field);
                }
            }
        }
        return list;
    }


}
