/* Stand-in for TTNet retrofit's HTTP method annotation: method is the verb, or a "{NAME}" filled
 * in by the @Method parameter of that name; path as for @GET/@POST. */
package com.bytedance.retrofit2.http;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface HTTP {
    String method();

    String path() default "";

    boolean hasBody() default false;
}
