/*
 * Marker annotation with no members, kept in class files and readable by reflection on methods at
 * run time.
 */
package com.landefen.app.library.http;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface MethodFormPost {
}
