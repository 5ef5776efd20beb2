package com.company.product.direct.server.rpc.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a Spring bean as the Ext Direct action of an API interface: the action is named after
 * the interface (its simple name), and its methods marked {@link RemotingApiMethod} can be called
 * through the router.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RemotingApiAction {

    /**
     * The API interface the bean implements.
     */
    Class<?> value();
}
