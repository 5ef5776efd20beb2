/*
 * A checked exception with no message or data, which callers must catch.
 */
package com.company.product.hypervisors.nas.discovery.core.exception;

/**
 * The share cannot be reached from its transporter.
 */
public class ShareUnreachableException extends Exception {

    private static final long serialVersionUID = 1L;
}
