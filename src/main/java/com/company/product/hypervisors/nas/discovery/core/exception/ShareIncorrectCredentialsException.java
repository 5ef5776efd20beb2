/*
 * A checked exception with no message or data, which callers must catch.
 */
package com.company.product.hypervisors.nas.discovery.core.exception;

/**
 * The share refused the user name or password.
 */
public class ShareIncorrectCredentialsException extends Exception {

    private static final long serialVersionUID = 1L;
}
