package com.bytedance.sdk.bridge.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Makes a module method callable over the bridge under value. privilege is "public", "protected"
 * (the default) or "private"; sync is "SYNC" (answers with the return value) or "ASYNC" (answers
 * through the context).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface BridgeMethod {
    String value();

    String privilege() default "protected";

    String sync() default "SYNC";
}
