/*
 * Memberless parameter annotation kept at run time, so only its presence on a parameter carries
 * meaning.
 */
package com.landefen.app.library.http;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target(ElementType.PARAMETER) // 作用到参数上
@Retention(RetentionPolicy.RUNTIME) // 运行时
public @interface ParamUrl {
}
