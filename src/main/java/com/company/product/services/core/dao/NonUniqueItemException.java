/*
 * Unchecked, so a lookup can throw it without declaring it; it carries only a message.
 */
package com.company.product.services.core.dao;

/**
 * Thrown when a lookup that must find at most one item finds more.
 */
public class NonUniqueItemException extends RuntimeException {

    public NonUniqueItemException(String message) {
        super(message);
    }
}
