/*
 * A single-method supplier; the debugMode flag lets it return a different set of arguments.
 */
package com.company.product.api.plugin.misc.jvm;

import java.util.Collection;

/**
 * Gives a plugin the arguments of the JVMs it launches.
 */
public interface JvmArgumentsProvider {

    Collection<String> getJvmArguments(boolean debugMode);
}
