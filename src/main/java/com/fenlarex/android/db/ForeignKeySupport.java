package com.fenlarex.android.db;

/**
 * How far the SQLite in use handles foreign keys: not at all, declared but not enforced, or
 * enforced (PRAGMA foreign_keys is on).
 */
public enum ForeignKeySupport {
    NOT_SUPPORTED,
    DECLARATIONS,
    FULL
}
