/*
 * A one-method interface, usable as a lambda, that hands code a sink for single lines of text.
 */
package com.company.product.services.util.logging;

/**
 * Writes one line of text to a log.
 */
@FunctionalInterface
public interface SimpleLogger {

    void log(String message);
}
