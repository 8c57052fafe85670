// Stand-in for the ActiveAndroid ORM: a small working replacement over Android's SQLite (not the original library).
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a Model field as a table column. An empty name means the field's own name. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
	/**
	 * Only name and index are offered here, whereas ActiveAndroid's Column also has attributes
	 * such as length, notNull and unique.
	 */
	String name() default "";

	boolean index() default false;
}
