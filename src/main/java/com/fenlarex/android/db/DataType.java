/*
 * Lists the column kinds the ORM supports, pairing each with the Java class name it matches and
 * the SQLite type used in CREATE TABLE. getTypeForJavaType maps a field's class name to one of
 * these constants.
 */
package com.fenlarex.android.db;

public enum DataType {
    DATE("java.util.Date", "INTEGER"),
    STRING("java.lang.String", "TEXT"),
    BOOLEAN("java.lang.Boolean", "INTEGER"),
    INTEGER("java.lang.Integer", "INTEGER"),
    DOUBLE("java.lang.Double", "REAL"),
    LONG("java.lang.Long", "INTEGER"),
    SHORT("java.lang.Short", "SHORT"),
    FLOAT("java.lang.Float", "REAL"),
    /**
     * Its Java type is null, so the name match never selects it. It is reached only as the
     * fallback in getTypeForJavaType.
     */
    FOREIGN_KEY(null, "INTEGER"),
    ONE_TO_MANY_CURSOR("com.fenlarex.android.db.OneToManyCursor", null);
    
    private String javaType;
    private String sqliteType;
    
    DataType(String typeString, String sqliteTypeString) {
        javaType = typeString;
        sqliteType = sqliteTypeString;
    }
    
    public String javaType() {
        return javaType;
    }
    
    public String sqliteType() {
        return sqliteType;
    }
    
    /**
     * Scans the constants in declaration order and returns the first exact name match. Any
     * unmatched name falls back to FOREIGN_KEY, never to null.
     */
    public static DataType getTypeForJavaType(String javaTypeString) {
        DataType result = null;
        for (DataType type : values()) {
            if ((type.javaType() != null) && 
                type.javaType().equals(javaTypeString)) {
                result = type;
                break;
            }
        }
        if (result == null) {
            result = FOREIGN_KEY;
        }
        return result;
    }
}
