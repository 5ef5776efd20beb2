/*
 * Runtime-retained class annotation that AbstractUpdateStep reads by reflection to learn a step's
 * versions; it is not marked inherited, so it must sit on each concrete step class.
 */
package com.company.product.updater.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The versions an update step goes from and to.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface UpdateStepDefinition {

    String from();

    String to();

    String description() default "";
}
