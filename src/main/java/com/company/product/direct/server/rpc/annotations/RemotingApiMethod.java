package com.company.product.direct.server.rpc.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A method of an action that the router may call.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RemotingApiMethod {

    /**
     * With multitenancy on, whether the method may be called in the master tenant.
     */
    boolean isMasterTenantAllowed() default false;

    /**
     * With multitenancy on, whether the method may be called in a tenant.
     */
    boolean isTenantAllowed() default true;

    /**
     * The page must not send the call in a batch with others.
     */
    boolean disableBatching() default false;

    /**
     * The page must send the call at once, not after the usual short wait.
     */
    boolean disableBuffering() default false;

    /**
     * A file the method returns is deleted once it is sent.
     */
    boolean killFile() default false;

    /**
     * The method writes the HTTP response itself.
     */
    boolean skipResponseWrite() default false;

    /**
     * A file result is sent as a multipart response.
     */
    boolean useMultipartResponse() default false;
}
