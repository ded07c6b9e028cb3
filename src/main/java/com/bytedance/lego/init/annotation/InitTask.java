/*
 * Marks a class as an init task. With CLASS retention the class file keeps it but reflection
 * cannot read it at run time, so only build-time tools can use it.
 */
package com.bytedance.lego.init.annotation;

import com.bytedance.lego.init.model.InitPeriod;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares an init task; TaskCollectorManager holds the table built from these declarations.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface InitTask {
    String id();

    String desc() default "";

    String moduleName() default "";

    InitPeriod earliestPeriod();

    InitPeriod latestPeriod();

    /**
     * Ids of the tasks this one waits for; empty means it waits for none.
     */
    String[] dependon() default {};

    boolean mustRunInMainThread() default true;

    int getExecutePriority() default 0;
}
