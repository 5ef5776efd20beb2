/*
 * Runtime retention lets LicensedBeanPostProcessor find this annotation on the called method while
 * a call is in progress. Inherited carries a class-level use down to subclasses. How the paired
 * property and value arrays are weighed is up to LicensingService.assertCanDo.
 */
package com.company.product.services.licensing.instrumentation;

import com.company.product.api.licensing.LicensingConstants;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method that the current license must allow: each property must have the value at the
 * same index in value. LicensingService.assertCanDo(Licensed) checks it and throws
 * FeatureNotLicensed when the license does not allow the call.
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface Licensed {

    LicensingConstants.PROPERTY[] property();

    boolean[] value();
}
