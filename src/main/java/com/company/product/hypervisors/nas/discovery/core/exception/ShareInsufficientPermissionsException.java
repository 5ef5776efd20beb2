/*
 * A checked exception with no message or data, which callers must catch.
 */
package com.company.product.hypervisors.nas.discovery.core.exception;

/**
 * The share user may not read the share.
 */
public class ShareInsufficientPermissionsException extends Exception {

    private static final long serialVersionUID = 1L;
}
