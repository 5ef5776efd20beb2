/*
 * Options that name each non-text target by its class and name and never call the vid resolver.
 * This lets plugin-style objects appear in prefixes.
 */
package com.company.product.services.util.logging.core;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.util.logging.Options;

import java.util.function.Function;

/**
 * Options for objects that have no inventory vid, such as plugin objects: a target is named by
 * its class and its name (or its text when it has no name).
 */
public class CustomOptions extends Options {

    protected CustomOptions(Object[] prefixTargets) {
        super(prefixTargets);
    }

    public static CustomOptions prefixedBy(Object... prefixTargets) {
        return new CustomOptions(prefixTargets);
    }

    @Override
    protected String renderTarget(Object target, Function<Object, String> vidResolver) {
        // Identifiable targets give their name and anything else gives its string value; e.g. an
        // Identifiable of class Plugin named "x" renders as "Plugin:x". Null targets never reach
        // here because toPrefix drops them first.
        String name = target instanceof Identifiable ? ((Identifiable) target).getName() : String.valueOf(target);
        return target.getClass().getSimpleName() + ":" + name;
    }
}
