package com.fenlarex.android.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public field of an ActiveRecord class as a persisted column. The flags only matter for
 * foreign-key fields, except primaryKey.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DbColumn {
    boolean primaryKey() default false;

    /** Deleting the referenced record deletes this record too. */
    boolean cascadeDelete() default false;

    /** Deleting the referenced record sets this column to NULL. */
    boolean cascadeSetNull() default false;

    /**
     * The referenced record is set with only its _id, to be loaded later with load(db). References
     * that can form a cycle must be lazy, since eager ones are loaded recursively.
     */
    boolean lazy() default false;
}
