/* Stand-in for TTNet retrofit's parameter annotation: the HTTP verb for @HTTP(method = "{value}"). */
package com.bytedance.retrofit2.http;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Method {
    String value() default "";
}
