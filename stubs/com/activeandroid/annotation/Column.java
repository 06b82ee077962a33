// Stand-in for ActiveAndroid (com.activeandroid.annotation.Column), which no registry here serves.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of a model as stored in the named column of its table. On a Kotlin property the
 * FIELD target puts the annotation on the backing field.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    /** The column's name in the table. */
    String name();
}
