/*
 * AbstractEventService reads this at runtime from the event's class. Being @Inherited, it passes
 * to a subclass of an annotated event class unless that subclass declares its own. An event class
 * without it is stored under its simple class name, and every option acts as if left at its
 * default.
 */
package com.company.product.services.event.annotations;

import com.company.product.services.event.PlatformEventConstants;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class as an event. The id becomes the stored event name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Inherited
public @interface EventObject {

    /**
     * The dismiss and query methods also match this name, through the event class. An event that
     * gives a non-null name through NameAware is stored under that name instead.
     */
    String id();

    String uuid() default "";

    /**
     * A transient event is dispatched to the listeners but never stored.
     */
    boolean isTransient() default false;

    /**
     * A silent event is neither logged nor sent as an external notification.
     */
    boolean isSilent() default false;

    /**
     * A unique alarm replaces the open alarm of the same name and parameters.
     */
    boolean unique() default false;

    /**
     * Copied to the stored record; an event without the annotation is dismissible as well.
     */
    boolean dismissible() default true;

    boolean isCritical() default false;

    /**
     * False for an event that is never tied to a job: the job info of the raising thread is not
     * stored with it.
     */
    boolean supportsJobs() default true;

    PlatformEventConstants.SEVERITY[] supportedSeverities() default {};
}
