package com.company.product.services.authentication.runas.instrumentation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A bean method marked so runs in the master tenant, whatever the caller's tenant; the caller's
 * tenant is set back when it returns. The authentication stays the caller's. Applied by
 * {@link RunAsMasterTenantBeanPostProcessor} to calls that come through the bean.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RunAsMasterTenant {
}
