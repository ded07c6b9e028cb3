package com.bytedance.transbridgefluimpl.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public method of a {@link com.bytedance.transbridgefluimpl.models.BridgeMethods.ComposeMethod}
 * as the sub-method named after it ("Module.method"). A sync sub-method takes
 * (IBridgeContext, String, JsonObject) and returns a Single of IBridgeResult; an async one takes a
 * fourth Calls.RCallBack argument and answers through it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SubMethod {
    boolean isAsync() default false;
}
