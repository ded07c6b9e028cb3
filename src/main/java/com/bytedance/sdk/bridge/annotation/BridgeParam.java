package com.bytedance.sdk.bridge.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds a method parameter to the param named value ("__all_params__" binds the whole params
 * object). A required param that is absent fails the call; otherwise defaultValue (as text) is used.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface BridgeParam {
    String ALL_PARAMS = "__all_params__";

    String value();

    boolean required() default false;

    String defaultValue() default "";
}
