/*
 * Declares the marker that RunOneAtATimeBeanPostProcessor reads from methods at run time. Its
 * values set the lock reason and what happens on refusal.
 */
package com.company.product.services.util.lock.instrumentation;

import com.company.product.services.util.lock.LockingConstants;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A method of a Spring bean that runs in one thread at a time (per tenant). A call made while it
 * runs fails with a lock error, or returns null without running when throwException is false.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RunOneAtATime {

    /**
     * Recorded as the lock's reason, so a refused caller sees it among the blocking locks.
     */
    LockingConstants.LOCK_REASON reason();

    boolean throwException() default true;
}
