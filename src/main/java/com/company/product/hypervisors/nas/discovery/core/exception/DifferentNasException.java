/*
 * A checked exception with no message or data, which callers must declare or catch.
 */
package com.company.product.hypervisors.nas.discovery.core.exception;

/**
 * The share at the item's path is not the one discovered before.
 */
public class DifferentNasException extends Exception {

    private static final long serialVersionUID = 1L;
}
